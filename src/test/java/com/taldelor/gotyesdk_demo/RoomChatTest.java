package com.taldelor.gotyesdk_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldeza.zuiwuxia.uc.Host;
import com.taldelor.api.Taldelor;
import com.taldelor.api.TaldelorServer;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.gotyeapi.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Chatting in a room, ann on the app's side, bob on a second device. */
public class RoomChatTest extends DemoBase {
	private final ShadowLooper main = shadowOf(Looper.getMainLooper());

	/** user's chat in room, on a session of its own as on a device of its own (the service keeps one). */
	private static RoomChatActivity chat(String user, long room) {
		TaldelorService.api = Taldelor.getInstance().makeTaldelorAPIForUser(user);
		TaldelorService.api.login();
		idle();
		Intent intent = new Intent().putExtra("extra_target", new TaldelorRoom(room, "r", 9, null, false, 0));
		RoomChatActivity a = Robolectric.buildActivity(RoomChatActivity.class, intent).setup().get();
		TaldelorService.api = null; // the screen keeps its session
		return entered(a);
	}

	/** Waits for the answer to the chat's entering the room (asked from a worker thread). */
	private static RoomChatActivity entered(RoomChatActivity a) {
		Host.idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		idle();
		return a;
	}

	private static ListView list(RoomChatActivity a) {
		return a.findViewById(R.id.chatList);
	}

	/** The rows on screen, one a line, the sender line cut to the name: "bob|hello|". */
	private static String rows(RoomChatActivity a) {
		ListView l = list(a);
		String s = "";
		for (int i = l.getFirstVisiblePosition() == 0 ? 1 : 0; i < l.getChildCount(); i++) {
			s += text(l.getChildAt(i)).replaceAll("发送者 ： (\\w+)  时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "$1") + "\n";
		}
		return s;
	}

	private static void say(RoomChatActivity a, String text) {
		((EditText) a.findViewById(R.id.sendTextEdit)).setText(text);
		a.findViewById(R.id.sendTextBtn).performClick();
		idle();
	}

	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	// Through the app: ann enters a room from the list; bob's text reaches her and hers reaches bob.
	@Test
	public void chatInRoom() {
		TaldelorServer.createRoom(1, "大厅", 9, null, false);
		RoomChatActivity bob = chat("bob", 1);
		submit(null, "ann", "", "");
		ListView rooms = Host.startNext(RoomListActivity.class).findViewById(R.id.roomList);
		rooms.performItemClick(rooms.getChildAt(1), 1, 1);
		RoomChatActivity ann = entered(Host.startNext(RoomChatActivity.class));
		assertEquals("正在进入房间…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		say(bob, "hello");
		say(ann, "hi");
		assertEquals("bob|hello|\nann|hi|\n", rows(ann));
		assertEquals(rows(ann), rows(bob));
	}

	// History: the newest 2 on entering, then 10 a page from the header button until none are left.
	@Test
	public void history() {
		TaldelorServer.createRoom(2, "r", 9, null, false);
		RoomChatActivity bob = chat("bob", 2);
		for (int i = 1; i <= 13; i++) {
			say(bob, "m" + i);
		}
		RoomChatActivity ann = chat("ann", 2);
		assertEquals("bob|m12|\nbob|m13|\n", rows(ann));
		for (int count : new int[] {12, 13, 13}) {
			((ViewGroup) list(ann).getChildAt(0)).getChildAt(0).performClick();
			idle();
			assertEquals(count, list(ann).getCount() - 1);
		}
		assertTrue(rows(ann).startsWith("bob|m1|\nbob|m2|\n"));
	}

	/** Plays the OS's media scanner, which the camera intent asks: the file keeps its file:// Uri. */
	public static class Media extends ContentProvider {
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private static File jpeg(File f, int width, int height) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static int width(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	// A picture from the gallery and one from the camera are sent; bob sees thumbnails, and a click shows the full picture.
	@Test
	public void pictures() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		TaldelorServer.createRoom(3, "r", 9, null, false);
		RoomChatActivity bob = chat("bob", 3);
		RoomChatActivity ann = chat("ann", 3);
		ann.findViewById(R.id.pannelBtn).performClick();
		Intent gallery = shadowOf(ann).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(ann).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(File.createTempFile("pic", ".jpg"), 400, 300))));
		ann.findViewById(R.id.pannelBtn).performLongClick();
		Intent camera = shadowOf(ann).getNextStartedActivityForResult().intent;
		jpeg(new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()), 200, 300);
		shadowOf(ann).receiveResult(camera, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals("ann|\nann|\n", rows(bob));
		ImageView thumb = (ImageView) ((ViewGroup) list(bob).getChildAt(1)).getChildAt(1);
		assertEquals(120, width(thumb));
		assertEquals(80, width((ImageView) ((ViewGroup) list(bob).getChildAt(2)).getChildAt(1)));
		thumb.performClick();
		idle();
		Dialog pic = ShadowDialog.getLatestDialog();
		assertEquals(200, width((ImageView) ((ViewGroup) pic.findViewById(android.R.id.content)).getChildAt(0)));
	}

	// A voice held 1.5 s is sent, downloaded by bob with progress and played on his click; 0.5 s is too short; real-time talk shows who speaks.
	@Test
	public void voice() {
		TaldelorServer.createRoom(4, "r", 9, null, false);
		RoomChatActivity bob = chat("bob", 4);
		RoomChatActivity ann = chat("ann", 4);
		ann.findViewById(R.id.msgModeBtn).performClick();
		TextView talk = ann.findViewById(R.id.voiceSendBtn);
		for (int held : new int[] {500, 1500}) {
			touch(talk, MotionEvent.ACTION_DOWN);
			assertEquals("松开 结束", talk.getText());
			main.idleFor(Duration.ofMillis(held));
			touch(talk, MotionEvent.ACTION_UP);
		}
		List<String> seen = new ArrayList<>();
		while (!main.isIdle()) {
			main.runOneTask();
			ListView l = list(bob);
			seen.add(l.getCount() < 2 ? "" : text(l.getAdapter().getView(1, null, l)));
		}
		assertTrue(String.join("\n", seen).matches("(?s).*秒正在下载 --> 0%.*秒正在下载 --> [1-9]\\d\\.\\d+ %.*秒正在下载 --> 100.0 %.*"));
		assertEquals("录音时间过短", ShadowToast.getTextOfLatestToast());
		assertEquals("ann|语音消息:  时间长度-> 1 秒|\n", rows(ann));
		TextView voice = (TextView) ((ViewGroup) list(bob).getChildAt(1)).getChildAt(1);
		voice.performClick();
		idle();
		assertEquals("语音消息:  时间长度-> 1 秒  正在播放", voice.getText().toString());
		main.idleFor(Duration.ofMillis(1500));
		assertEquals("语音消息:  时间长度-> 1 秒", voice.getText().toString());
		ann.findViewById(R.id.voiceModeBtn).performClick();
		TextView speaking = bob.findViewById(R.id.speakList);
		touch(talk, MotionEvent.ACTION_DOWN);
		idle();
		assertEquals("ann 正在讲话\n", speaking.getText().toString());
		touch(talk, MotionEvent.ACTION_UP);
		idle();
		assertEquals("", speaking.getText().toString());
	}

	// A long press on bob's message offers a report, which the server answers; on her own message nothing opens.
	@Test
	public void report() {
		TaldelorServer.createRoom(5, "r", 9, null, false);
		RoomChatActivity bob = chat("bob", 5);
		RoomChatActivity ann = chat("ann", 5);
		say(bob, "spam");
		say(ann, "no");
		int dialogs = ShadowDialog.getShownDialogs().size();
		list(ann).getChildAt(2).performLongClick();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		list(ann).getChildAt(1).performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		menu.clickOnItem(0);
		idle();
		assertEquals("举报结果 0", ShadowToast.getTextOfLatestToast());
	}

	// A full room (401) and a missing one (400) show their dialog; closing it ends the screen.
	@Test
	public void enterErrors() {
		TaldelorServer.createRoom(6, "r", 1, null, false);
		chat("bob", 6);
		for (long room : new long[] {6, 7}) {
			RoomChatActivity ann = chat("ann", room);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(room == 6 ? "房间已满" : "房间不存在", shadowOf(d).getMessage());
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(ann.isFinishing());
		}
	}
}
