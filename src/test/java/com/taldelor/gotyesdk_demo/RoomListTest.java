package com.taldelor.gotyesdk_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.soldeza.zuiwuxia.uc.Host;
import com.sun.net.httpserver.HttpServer;
import com.taldelor.api.TaldelorServer;
import com.taldelor.gotyeapi.demo.R;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The room list. */
public class RoomListTest extends DemoBase {
	private ListView list;

	/** Logs ann in on the form and opens the room list it leads to. */
	private RoomListActivity open() {
		submit(null, "ann", "", "");
		RoomListActivity a = Host.startNext(RoomListActivity.class);
		list = a.findViewById(R.id.roomList);
		return a;
	}

	/** Presses the header's reload (0) or next page (1) button. */
	private void press(int button) {
		((ViewGroup) list.getChildAt(0)).getChildAt(button).performClick();
		idle();
	}

	private Drawable icon(int row) {
		return ((TextView) list.getChildAt(row)).getCompoundDrawablesRelative()[0];
	}

	// The server's rooms are listed, and a click on one opens its chat.
	@Test
	public void listAndEnter() {
		TaldelorServer.createRoom(1, "大厅", 100, null, true);
		TaldelorServer.createRoom(2, "新手区", 20, null, false);
		open();
		assertEquals("刷新|下一页|  [ Top ]大厅(roomID:1)   [ 0/100 ]|  新手区(roomID:2)   [ 0/20 ]|", text(list));
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("新手区", Host.startNext(RoomChatActivity.class).getTitle());
	}

	// 16 rooms a page: the next page adds the rest, one past the end adds none, reload starts again.
	@Test
	public void pages() {
		for (int i = 0; i < 20; i++) {
			TaldelorServer.createRoom(i, "r" + i, 9, null, false);
		}
		open();
		for (int rooms : new int[] {16, 20, 20}) {
			assertEquals(rooms, list.getCount() - 1);
			press(1);
		}
		press(0);
		assertEquals(16, list.getCount() - 1);
	}

	// An icon from 127.0.0.1 is downloaded once and kept for later rows, but not painted on a row reused for another room meanwhile; a room without one shows the default.
	@Test
	public void icons() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		AtomicInteger gets = new AtomicInteger();
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			gets.incrementAndGet();
			try {
				answer.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			x.sendResponseHeaders(200, png.size());
			x.getResponseBody().write(png.toByteArray());
			x.close();
		});
		http.start();
		try {
			TaldelorServer.createRoom(1, "a", 9, "http://127.0.0.1:" + http.getAddress().getPort() + "/a.png", false);
			TaldelorServer.createRoom(2, "b", 9, null, false);
			Map<?, ?> cache = (Map<?, ?>) field(RoomListActivity.class, open(), "iconMap");
			list.getAdapter().getView(2, list.getChildAt(1), list); // scrolled: a's row now shows b
			answer.countDown();
			Host.idleUntil(() -> !cache.isEmpty());
			assertEquals(R.drawable.taldelor_default_icon, shadowOf(icon(1)).getCreatedFromResId());
			assertEquals(R.drawable.taldelor_default_icon, shadowOf(icon(2)).getCreatedFromResId());
			press(0);
			assertEquals(8, icon(1).getIntrinsicWidth());
			assertEquals(1, gets.get());
		} finally {
			answer.countDown();
			http.stop(0);
		}
	}

	// Logged out, the list shows the offline tip and logs in again when shown; exit logs out and opens the form.
	@Test
	public void offlineAndExit() {
		RoomListActivity a = open();
		View tip = a.findViewById(R.id.onlineState);
		TaldelorService.api.logout(); // the session ends
		idle();
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals("logout0", ShadowToast.getTextOfLatestToast());
		a.onResume(); // shown again
		idle();
		assertEquals(View.GONE, tip.getVisibility());
		a.findViewById(R.id.exit).performClick();
		assertTrue(a.isFinishing());
		assertNull(TaldelorService.api);
		Host.startNext(LoginActivity.class);
	}
}
