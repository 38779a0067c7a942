/*
 * Robolectric tests of push payload handling, the Taldelor chat login with its keep-alive, and
 * GameConfig's storage paths. setUp resets shared static state before each test. Host.clearData
 * empties the data folder and the remembered services, and TaldelorService's api and keep-alive
 * flag are cleared so an earlier login does not carry over. Queued work runs only when a test
 * calls Host.idle, so each assertion on async results comes after an idle.
 */
package com.soldeza.zuiwuxia.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.igexin.sdk.PushManager;
import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorLoginListener;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Push, the game's chat service and where the game keeps its files (jobs 6 and 7). */
@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {
	private static final String PACKAGE = "com.soldeza.zuiwuxia.uc";
	private Application app;
	private ActivityManager am;

	@Before
	public void setUp() {
		Host.clearData();
		app = RuntimeEnvironment.getApplication();
		am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		GameConfig.package_name = PACKAGE;
		TaldelorService.api = null;
		TaldelorService.KeepAlive.isStart = false;
	}

	/**
	 * Sends a payload broadcast, action 10001 with message id m1, then idles so the receiver and
	 * whatever it starts have run.
	 */
	private void push() {
		app.sendBroadcast(new Intent("com.igexin.sdk.action.payload").putExtra("action", 10001)
				.putExtra("payload", "notice".getBytes()).putExtra("taskid", "t1").putExtra("messageid", "m1"));
		Host.idle();
	}

	/** A payload sends the feedback and, the game not running, starts it from WelcomeActivity. */
	@Test
	public void payloadStartsTheGameWhenNotRunning() {
		// Only a foreign process is running, so the game counts as not running.
		shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo("com.other", 1, null)));
		push();
		assertEquals("m1", PushManager.getInstance().messageid);
		assertEquals(90001, PushManager.getInstance().actionid);
		Intent start = Host.nextActivity();
		assertEquals(WelcomeActivity.class.getName(), start.getComponent().getClassName());
		// The start comes from outside an activity, which needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** A running game in the background comes to the front; in the foreground nothing starts. */
	@Test
	public void payloadBringsTheRunningGameForward() {
		// The game's process runs, but another app's activity is on top of the task list, so the
		// game is in the background.
		shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(PACKAGE, 1, null)));
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName("com.other", "com.other.Main");
		shadowOf(am).setTasks(Collections.singletonList(top));
		push();
		assertEquals(bloodgolduc.class.getName(), Host.nextActivity().getComponent().getClassName());
		// With bloodgolduc on top the game is in front, and the second payload must start nothing.
		top.topActivity = new ComponentName(PACKAGE, bloodgolduc.class.getName());
		push();
		assertNull(Host.nextActivity());
	}

	/** The chat login keeps the user and logs in through the service; another user's login ends it; logout forgets both. */
	@Test
	public void chatServiceLogsInAndOut() {
		TaldelorAPI hero = TaldelorService.login(app, "hero");
		Host.idle();
		assertTrue(hero.isOnline());
		// A second login as bob must take hero offline, and getUser must report bob even before
		// idling.
		TaldelorAPI api = TaldelorService.login(app, "bob");
		assertEquals("bob", TaldelorService.getUser(app));
		Host.idle();
		assertFalse(hero.isOnline());
		assertTrue(api.isOnline());
		// Logout takes the api offline and clears both TaldelorService.api and the stored user.
		TaldelorService.logout(app);
		Host.idle();
		assertFalse(api.isOnline());
		assertNull(TaldelorService.api);
		assertNull(TaldelorService.getUser(app));
	}

	/** The keep-alive: started by a failed login, its alarm logs in again; stopped by a login, a logout or without network; a network change logs in. */
	@Test
	public void keepAliveFollowsLoginAndNetwork() {
		// The empty name is expected to fail the login, and that failure starts the keep-alive.
		TaldelorService.login(app, "");
		AtomicInteger logins = new AtomicInteger();
		TaldelorService.api.addLoginListener(new TaldelorLoginListener() {
			@Override
			public void onLogin(String appKey, String username, int code) {
				logins.incrementAndGet();
			}

			@Override
			public void onLogout(String appKey, String username, int code) {
			}
		});
		Host.idle();
		assertTrue(TaldelorService.KeepAlive.isStart);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The keep-alive alarm repeats every 10000 ms.
		assertEquals(10000, alarm.interval);
		int before = logins.get();
		// Broadcasting the alarm's saved intent acts as the alarm going off, and it must log in
		// again.
		app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		Host.idle();
		assertTrue(logins.get() > before);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a login attempt must stop the keep-alive and cancel its alarm.
		shadowOf(cm).setActiveNetworkInfo(null);
		TaldelorService.api.login();
		Host.idle();
		assertFalse(TaldelorService.KeepAlive.isStart);
		assertNull(alarms.peekNextScheduledAlarm());

		// Wi-Fi is connected and there is no mobile network, so the connectivity broadcast must
		// restart the keep-alive and log in.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // no mobile radio
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertTrue(TaldelorService.KeepAlive.isStart);
		assertTrue(logins.get() > before + 1);

		TaldelorService.logout(app);
		Host.idle();
		assertFalse(TaldelorService.KeepAlive.isStart);
		assertNull(alarms.peekNextScheduledAlarm());
		// A new failing login restarts the keep-alive, and a login as hero stops it again.
		TaldelorService.login(app, "");
		Host.idle();
		assertTrue(TaldelorService.KeepAlive.isStart);
		TaldelorService.login(app, "hero");
		Host.idle();
		assertFalse(TaldelorService.KeepAlive.isStart);
	}

	/** GameConfig puts the game on external storage when mounted, else under the app's data folder. */
	@Test
	public void storageStateDecidesThePaths() {
		// Mounted storage puts root under the external directory, in a folder named for the
		// package; removed storage falls back to /data/data/<package>/cache/res/.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GameConfig.check_storage();
		assertTrue(GameConfig.sd_status);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + PACKAGE + "/res/", GameConfig.root);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		GameConfig.check_storage();
		assertFalse(GameConfig.sd_status);
		assertEquals("/data/data/" + PACKAGE + "/cache/res/", GameConfig.root);
	}
}
