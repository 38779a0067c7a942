package com.soldeza.zuiwuxia.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the host's part that Robolectric leaves out: next activities, started services, the main looper. */
public final class Host {
	private static final Map<Class<?>, Service> services = new HashMap<>();

	/** Clears the folder the code's fixed paths write to, and the services of an earlier test. */
	public static void clearData() {
		delete(new File("/data/data/com.soldeza.zuiwuxia.uc"));
		services.clear();
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	/** The game as its first play leaves it: GameConfig filled as at launch, libgame.so copied out of the assets. */
	public static void installGame() throws IOException {
		clearData();
		GameConfig.package_name = "com.soldeza.zuiwuxia.uc";
		GameConfig.check_storage();
		FileSizeUtil.show_connect_tip = FileSizeUtil.strace_on_stop = false;
		new File(GameConfig.SRC_PATH).mkdirs();
		Files.copy(Paths.get("target/assets/libgame.so"), Paths.get(GameConfig.SRC_PATH, "libgame.so"));
	}

	/** Gives the device this much free memory. */
	public static void setFreeMemory(long bytes) {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = bytes;
		shadowOf(am).setMemoryInfo(mi);
	}

	/** Runs the main looper and the started services, letting worker threads go on, until done holds and no start waits (10 s at most). */
	public static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			startServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void idle() {
		idleUntil(() -> true);
	}

	/** The activity the app last asked for, or null. */
	public static Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity the app asked for next, as the OS would, and checks its class. */
	public static <T extends Activity> T startNext(Class<T> expected) {
		Intent next = nextActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(expected, next).setup().get();
		idle();
		return activity;
	}

	/** Runs each recorded service start: created once, then given the intent. */
	public static void startServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Service service = services.get(cls);
				if (service == null) {
					service = Robolectric.buildService(cls, intent).get();
					service.onCreate(); // the OS queues the create and the first start together
					services.put(cls, service);
				}
				service.onStartCommand(intent, 0, 1);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
