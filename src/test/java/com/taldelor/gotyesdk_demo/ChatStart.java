/*
 * Seeds TaldelorServer with three rooms, logs in as guest on the login form, then prints the rows
 * of the room list that follows and checks that at least one room arrived.
 */
package com.taldelor.gotyesdk_demo;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soldeza.zuiwuxia.uc.Host;
import com.taldelor.api.TaldelorServer;
import com.taldelor.gotyeapi.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the chat demo: log in on the form, then list the rooms that the server holds. */
@RunWith(RobolectricTestRunner.class)
public class ChatStart {
	@Test
	public void start() {
		Host.clearData();
		// The room created with true is the one the list marks as Top.
		TaldelorServer.createRoom(1, "大厅", 100, null, true);
		TaldelorServer.createRoom(2, "聊天室", 50, null, false);
		TaldelorServer.createRoom(3, "新手区", 20, null, false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText("guest");
		((EditText) login.findViewById(R.id.ip)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.port)).setText("8080");
		login.findViewById(R.id.start).performClick();
		// The login screen finishes once the login succeeds; startNext then builds the activity it
		// started.
		Host.idleUntil(login::isFinishing);
		RoomListActivity rooms = Host.startNext(RoomListActivity.class);
		ListView list = (ListView) rooms.findViewById(R.id.roomList);
		System.out.println("screen RoomListActivity:");
		// Starting at the header count skips the header row, which holds the reload and next page
		// buttons, so only room rows are printed.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			System.out.println(((TextView) list.getAdapter().getView(i, null, list)).getText());
		}
		// getCount includes the one header row, so more than 1 means at least one room is listed.
		assertTrue(list.getCount() > 1);
	}
}
