package com.taldelor.gotyesdk_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taldelor.api.TaldelorAPI;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The demo's TaldelorService keeps logging in while a network is there and nobody is logged in. */
public class ServiceTest extends DemoBase {
	private final Context app = RuntimeEnvironment.getApplication();

	/** Plays the OS of a device without a mobile radio: wifi connected or not. */
	private void network(boolean up) {
		NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, up, state);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	// A failed login starts the keep-alive alarm, every 10 s; the logout after a failed form login stops it; another user's login ends the last one's.
	@Test
	public void keepAlive() {
		network(true);
		TaldelorService.login(app, "");
		idle();
		assertEquals(10000, alarms().get(0).getIntervalMs());
		submit(null, "", "", "");
		assertTrue(alarms().isEmpty());
		TaldelorAPI ann = TaldelorService.login(app, "ann");
		idle();
		TaldelorService.login(app, "bob");
		idle();
		assertFalse(ann.isOnline());
	}

	// A failed login stops the keep-alive without network and starts it with one, a good one stops it; when the network comes back an offline user logs in again.
	@Test
	public void network() {
		network(true);
		TaldelorService.login(app, "");
		idle();
		network(false);
		TaldelorService.api.login();
		idle();
		assertTrue(alarms().isEmpty());
		network(true);
		TaldelorService.api.login();
		idle();
		assertEquals(1, alarms().size());
		TaldelorAPI ann = TaldelorService.login(app, "ann");
		idle();
		assertTrue(alarms().isEmpty());
		ann.logout(); // the session ends
		idle();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(ann.isOnline());
	}
}
