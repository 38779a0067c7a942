/*
 * Robolectric tests of the UC login and of the requests the native game makes to bloodgolduc
 * through JniGuHelper. setUp installs the game files and clears the static state in bloodgolduc,
 * TaldelorService and JniGuHelper. It also resets the UC exit answer to -703 and redirects
 * System.err and System.out into buffers before building the activity; tearDown restores both
 * streams. Tests play the game's side through request and read what reached the game through
 * reached.
 */
package com.soldeza.zuiwuxia.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.info.OrderInfo;

import com.mechat.mechatlibrary.MCClient;
import com.soldeza.bloodgold.JniGuHelper;
import com.taldelor.api.Taldelor;
import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorServer;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game login and the native game's requests to bloodgolduc (jobs 4 and 5). */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private final PrintStream err = System.err, out = System.out;
	/** What reached the native game (the libgame stand-in prints each call on System.err), and System.out. */
	private final ByteArrayOutputStream game = new ByteArrayOutputStream(), printed = new ByteArrayOutputStream();
	private ActivityController<bloodgolduc> controller;
	private bloodgolduc activity;

	@Before
	public void setUp() throws Exception {
		// Runs before the activity is built, so GameConfig's paths and libgame.so are in place
		// when it starts.
		Host.installGame();
		ReflectionHelpers.setStaticField(bloodgolduc.class, "uid", "");
		ReflectionHelpers.setStaticField(bloodgolduc.class, "target", null);
		TaldelorService.api = null;
		JniGuHelper.chat_state = bloodgolduc.unlogin;
		UCGameSDK.defaultSDK().setExitAnswer(-703);
		// The streams are swapped before setup, so output from the activity's own start is
		// captured too.
		System.setErr(new PrintStream(game, true, "UTF-8"));
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		controller = Robolectric.buildActivity(bloodgolduc.class).setup();
		activity = controller.get();
		Host.idle();
	}

	@After
	public void tearDown() {
		System.setErr(err);
		System.setOut(out);
	}

	/** The native game calls one of JniGuHelper's private methods. */
	private static Object request(String name, Object... args) throws Exception {
		// Matches by name only and takes the first declared method found; null works as the
		// receiver only because these methods are static.
		for (Method m : JniGuHelper.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				Object result = m.invoke(null, args);
				// Idles after the call, so dialogs, toasts and started activities exist before the
				// test looks.
				Host.idle();
				return result;
			}
		}
		throw new AssertionError(name);
	}

	private String reached() throws Exception {
		return game.toString("UTF-8");
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void expectNext(Class<?> cls) {
		assertEquals(cls.getName(), Host.nextActivity().getComponent().getClassName());
	}

	/** The UC sign-in gives the session id to the game's login and opens the game. */
	@Test
	public void ucSignInOpensTheGameWithTheSessionId() throws Exception {
		// Building the activity runs both UC callbacks, which answer at once here, so on return
		// the sid is already in GameConfig.authcode and the screen is finishing.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String sid = UCGameSDK.defaultSDK().getSid();
		assertFalse(sid.isEmpty());
		assertEquals(sid, GameConfig.authcode);
		assertTrue(login.isFinishing());
		Host.startNext(bloodgolduc.class);
		// The game's token2Server must receive the sid and GameConfig.token_url with the sid
		// appended.
		assertTrue(reached().contains("token2Server(" + sid + ", " + GameConfig.token_url + sid + ")"));
	}

	/** The game's input dialog passes the text typed to the game on OK. */
	@Test
	public void inputDialogReturnsTheTextToTheGame() throws Exception {
		// The dialog starts with the given text, hero, in an EditText that is the first child of
		// the dialog's FrameLayout.
		request("showInputDialog", "name", "hero");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0);
		assertEquals("hero", edit.getText().toString());
		edit.setText("wolf");
		// OK sends the edited text, not the starting text, to the game's inputFinish.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(reached().contains("inputFinish(wolf)"));
	}

	/** The video's view is added, and its end removes it and tells the game. */
	@Test
	public void videoEndRemovesTheViewAndTellsTheGame() throws Exception {
		// The GuVideoView is taken as the decor view's last child, the one videoPlay just added.
		request("videoPlay", "intro.mp4");
		ViewGroup group = (ViewGroup) activity.getWindow().getDecorView();
		GuVideoView video = (GuVideoView) group.getChildAt(group.getChildCount() - 1);
		// Calling onVideoFinish directly takes the place of the player's completion, after which
		// the view must leave the decor view and the game must receive videoFinish().
		activity.onVideoFinish();
		assertEquals(-1, group.indexOfChild(video));
		assertTrue(reached().contains("videoFinish()"));
	}

	/** Bad system data: OK zeroes the last number of the version, writes the sign file and restarts the app. */
	@Test
	public void badSystemDataResetsTheVersionAndRestarts() throws Exception {
		File version = new File(GameConfig.version_filepath);
		// Starting from 1.2.7, OK must zero the last number to give 1.2.0 and keep the other line
		// byte for byte.
		Files.write(version.toPath(), "vserion 1.2.7\nplatform uc\n".getBytes());
		request("badsystemdata");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.system_dialog_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("vserion 1.2.0\nplatform uc\n", new String(Files.readAllBytes(version.toPath())));
		assertTrue(new File(GameConfig.update_sign_filepath).exists());
		// The restart is an alarm whose pending intent targets WelcomeActivity under the package
		// name.
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		assertEquals(activity.getPackageName() + ".WelcomeActivity", shadowOf(shadowOf(alarms).getNextScheduledAlarm()
				.operation).getSavedIntent().getComponent().getClassName());
	}

	/** find_env: values before a token, after a token with a BOM, and kept on another code or bad JSON. */
	@Test
	public void findEnvFollowsTheToken() throws Exception {
		assertEquals("false", JniGuHelper.find_env("can_login"));
		assertEquals("", JniGuHelper.find_env("userid"));
		// A code-1 token with a leading BOM is still parsed: the token toast shows, can_login
		// turns true and userid takes ucid 77.
		request("sendtoken", "\ufeff{\"state\":{\"code\":\"1\"},\"data\":{\"ucid\":\"77\"}}");
		assertEquals(string(R.string.token), ShadowToast.getTextOfLatestToast());
		assertEquals("true", JniGuHelper.find_env("can_login"));
		assertEquals("77", JniGuHelper.find_env("userid"));
		// A code-2 token and a truncated JSON string must both leave userid at 77.
		request("sendtoken", "{\"state\":{\"code\":\"2\"},\"data\":{\"ucid\":\"88\"}}");
		request("sendtoken", "{\"state\":");
		assertEquals("77", JniGuHelper.find_env("userid"));
		// gonggao_url is GameConfig.gonggao_url formatted with platform_id, here 31.
		GameConfig.platform_id = "31";
		assertEquals(String.format(GameConfig.gonggao_url, "31"), JniGuHelper.find_env("gonggao_url"));
		assertEquals("1.0.0", JniGuHelper.find_env("gameversion"));
	}

	/** Recharge: unpaid changes nothing but the toast on return; paid gives the order; -10 goes to the login. */
	@Test
	@SuppressWarnings("unchecked")
	public void rechargeGoesThroughTheUcPay() throws Exception {
		// Unpaid: no activity starts, and only pausing and resuming the game shows the toast,
		// whose first child is an image and whose text is connect_server.
		request("chongzhi", 6, false, "hero", 30, 42, 7, "1700000000", 1);
		assertNull(Host.nextActivity());
		controller.pause().resume();
		LinearLayout toast = (LinearLayout) ShadowToast.getLatestToast().getView();
		assertTrue(toast.getChildAt(0) instanceof ImageView);
		assertEquals(string(R.string.connect_server), ShadowToast.getTextOfLatestToast());

		// Once the next payment is marked paid, the order printed on System.out must contain
		// ,6.0,1,.
		UCGameSDK.defaultSDK().setNextPaymentPaid();
		request("chongzhi", 6, false, "hero", 30, 42, 7, "1700000000", 1);
		assertTrue(printed.toString("UTF-8").contains(",6.0,1,"));

		((UCCallbackListener<OrderInfo>) ReflectionHelpers.getField(activity, "payResultListener")).callback(-10, null);
		// A -10 result from payResultListener must open LoginActivity and finish the game screen.
		expectNext(LoginActivity.class);
		assertTrue(activity.isFinishing());
	}

	/** The game's logout goes through the UC SDK and back to the login. */
	@Test
	public void logoutLeadsToTheLogin() throws Exception {
		// A token is sent first, so can_login is true and the logout has something to clear.
		request("sendtoken", "{\"state\":{\"code\":\"1\"},\"data\":{\"ucid\":\"77\"}}");
		request("loginout");
		// Moves the main looper clock on by 500 ms, so work the logout posted with a delay of up
		// to that long also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		expectNext(LoginActivity.class);
		assertEquals("false", JniGuHelper.find_env("can_login"));
	}

	/** Chat: the room named after the zone on a later page is entered, history and messages reach the game, one is sent, then left. */
	@Test
	public void chatRelaysTheZoneRoom() throws Exception {
		// Sixteen filler rooms come first, so room 9917 lies on a later page and the room lookup
		// must page on.
		for (int i = 0; i < 16; i++) {
			TaldelorServer.createRoom(9000 + i, "filler" + i, 10, null, false);
		}
		TaldelorServer.createRoom(9917, "9917", 10, null, false);
		TaldelorRoom room = new TaldelorRoom(9917, "9917", 10, null, false, 0);
		// bob posts two messages before hero joins, and these must reach the game as history.
		TaldelorAPI bob = Taldelor.getInstance().makeTaldelorAPIForUser("bob");
		bob.login();
		bob.enterRoom(room);
		say(bob, room, "first");
		say(bob, room, "second");

		// The fifth argument, 9917, names the room the chat must enter.
		request("userinfo", 0, 42, "hero", 30, 9917, "zone", 100, 2);
		bloodgolduc.chat_login("hero"); // what chatlogin asks, counting the answers before the service runs
		// The listener is added after chat_login but before any idle, so the one login counted is
		// the service's.
		int[] logins = {0};
		TaldelorService.api.addLoginListener(new TaldelorLoginListener() {
			public void onLogin(String appKey, String username, int code) {
				logins[0]++;
			}

			public void onLogout(String appKey, String username, int code) {
			}
		});
		// Waits until chat_state reaches enter_room, then idles once more so the queued history
		// reaches the game.
		Host.idleUntil(() -> JniGuHelper.chat_state == bloodgolduc.enter_room);
		Host.idle();
		assertEquals(1, logins[0]);
		assertTrue(reached().contains("getReceiveMessage(bob, first, "));
		assertTrue(reached().contains("getReceiveMessage(bob, second, "));
		say(bob, room, "third");
		assertTrue(reached().contains("getReceiveMessage(bob, third, "));

		request("sendchatmessage", "hello"); // no input dialog shown yet
		// hero's own message comes back to the game like any other.
		assertTrue(reached().contains("getReceiveMessage(hero, hello, "));
		assertEquals(bloodgolduc.enter_room, request("getchatstate"));

		// After leaving, bob's next message must no longer reach the game.
		request("leavechatroom");
		say(bob, room, "gone");
		assertFalse(reached().contains("gone"));
	}

	/**
	 * Sends the text from api's user into room with an id built from the text, then idles so
	 * delivery runs.
	 */
	private static void say(TaldelorAPI api, TaldelorRoom room, String text) {
		TaldelorTextMessage message = new TaldelorTextMessage("m" + text, 1700000000, room, new TaldelorUser(api.getUsername()));
		message.setText(text);
		api.sendMessageToTarget(message);
		Host.idle();
	}

	/** User info and support chat reach their SDKs, phone info is ready, back exits through the UC SDK, message 9 logs in. */
	@Test
	public void gameRequestsReachTheSdks() throws Exception {
		// The zone and role names must reach the UC SDK, and mechatstart must pass the zone to
		// MCClient's config under the zone_name string.
		request("userinfo", 0, 42, "hero", 30, 7, "zone7", 100, 2);
		assertEquals("zone7", UCGameSDK.defaultSDK().zoneName);
		assertEquals("hero", UCGameSDK.defaultSDK().extendData.getString("roleName"));
		request("mechatstart");
		assertEquals("zone7", MCClient.startedConfig.extraParams.get(string(R.string.zone_name)));
		assertTrue(JniGuHelper.getphoneinfo().endsWith(":1.0.0"));
		assertEquals(NetTypeActivity.checkNetworkType(activity), JniGuHelper.getnetinfo());

		// With the exit answer -703 from setUp, back is consumed and the app keeps running.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.dispatchKeyEvent(back));
		UCGameSDK.defaultSDK().setExitAnswer(-702);
		// With -702, back must call System.exit. A SecurityManager that throws in checkExit turns
		// the exit into a catchable exception, and checkPermission allows everything else so
		// installing it works.
		SecurityManager none = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.dispatchKeyEvent(back);
			fail("back did not exit");
		} catch (SecurityException expected) {
		} finally {
			// Restores the old manager and the -703 answer, so later tests are not affected.
			System.setSecurityManager(none);
			UCGameSDK.defaultSDK().setExitAnswer(-703);
		}

		request("gamelogin");
		expectNext(LoginActivity.class);
		assertTrue(activity.isFinishing());
	}
}
