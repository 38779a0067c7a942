package com.taldelor.gotyesdk_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;

import com.soldeza.zuiwuxia.uc.Host;
import com.taldelor.api.Taldelor;
import com.taldelor.api.TaldelorServer;
import com.taldelor.gotyeapi.demo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login form, and the last user's login at app start. */
public class LoginTest extends DemoBase {
	// A login from the form reaches one room list; at the next app start the saved user is logged in and the form skipped.
	@Test
	public void loginThenAppStart() {
		TaldelorServer.createRoom(1, "大厅", 100, null, true);
		assertTrue(submit(null, "ann", "127.0.0.1", "9000").isFinishing());
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在登录…", shadowOf(loading).getMessage());
		assertFalse(loading.isShowing());
		Host.startNext(RoomListActivity.class);
		assertNull(Host.nextActivity()); // one login, one room list
		TaldelorService.api = null; // the process ends
		((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
		assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
		RoomListActivity rooms = Host.startNext(RoomListActivity.class);
		assertEquals(View.GONE, rooms.findViewById(R.id.onlineState).getVisibility());
		ListView list = rooms.findViewById(R.id.roomList);
		assertEquals("  [ Top ]大厅(roomID:1)   [ 0/100 ]|", text(list.getChildAt(1)));
	}

	// An empty user name toasts the failure and logs out; a port that is not a number keeps the previous server values.
	@Test
	public void loginErrors() throws Exception {
		LoginActivity form = submit(null, "", "127.0.0.1", "9000");
		assertEquals(form.getString(R.string.toast_login_failed), ShadowToast.getTextOfLatestToast());
		assertNull(TaldelorService.api);
		assertFalse(form.isFinishing());
		assertTrue(submit(form, "ann", "127.0.0.2", "x").isFinishing());
		assertEquals("127.0.0.1", field(Taldelor.class, Taldelor.getInstance(), "loginIP"));
		assertEquals(9000, field(Taldelor.class, Taldelor.getInstance(), "loginPort"));
	}
}
