package com.taldelor.gotyesdk_demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soldeza.zuiwuxia.uc.Host;
import com.taldelor.api.TaldelorServer;
import com.taldelor.gotyeapi.demo.R;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Shared setup of the demo's tests: no services yet, nobody logged in, no keep-alive, nothing playing, no rooms. */
@RunWith(RobolectricTestRunner.class)
public abstract class DemoBase {
	@Before
	public void reset() throws Exception {
		Host.clearData();
		TaldelorService.api = null;
		TaldelorService.KeepAlive.isStart = false;
		ChatAdapter.curPlayPos = -1;
		((Map<?, ?>) field(RoomChatActivity.class, null, "voiceDownloadStatusMap")).clear();
		((Map<?, ?>) field(TaldelorServer.class, null, "rooms")).clear();
	}

	/** A private field's value (o null for a static one). */
	static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Fills the login form (a new one when form is null) with user, IP and port, and presses start. */
	static LoginActivity submit(LoginActivity form, String... values) {
		LoginActivity a = form != null ? form : Robolectric.buildActivity(LoginActivity.class).setup().get();
		int[] ids = {R.id.username, R.id.ip, R.id.port};
		for (int i = 0; i < 3; i++) {
			((EditText) a.findViewById(ids[i])).setText(values[i]);
		}
		a.findViewById(R.id.start).performClick();
		idle();
		return a;
	}

	/** Runs the main looper and the services the app starts until nothing is left to do. */
	static void idle() {
		Host.idleUntil(() -> shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** The texts shown in a view and its children, each followed by "|". */
	static String text(View v) {
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += text(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}
}
