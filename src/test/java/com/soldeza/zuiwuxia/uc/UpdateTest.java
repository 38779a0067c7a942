/*
 * Drives the launch screen, the update screen and the client download screen through Robolectric,
 * checking the texts they show, the files left on disk and the next activity each one starts.
 * Every test starts from setUp's installed game with libgame.so removed and 2 GiB free. open()
 * clears data and writes the cached version and sign files before building the update screen, so
 * the version check reads them on start. Updater reports are injected through JniInterFace's
 * private static sendMessage, and the download is served by a local HttpServer on a port the
 * system picks.
 */
package com.soldeza.zuiwuxia.uc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.soldeza.bloodgold.JniInterFace;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch, the update screen and the new client's download (jobs 1 to 3). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Before
	public void setUp() throws Exception {
		Host.installGame();
		// Removing libgame.so after the install makes its presence a sign that the update screen
		// copied the assets again.
		new File(GameConfig.SRC_PATH, "libgame.so").delete();
		// 2L << 30 is 2,147,483,648 bytes, 2 GiB, enough for the check to go on; the version check
		// test lowers it to 0 to reach memory_not_enough.
		Host.setFreeMemory(2L << 30);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Opens the update screen over a cached version file (none when null) and, if asked, the sign file. */
	private static updateActivity open(String cachedVersion, boolean sign) throws Exception {
		// Clearing first matters because one test calls open several times, and a version or sign
		// file left from the round before would change the check.
		Host.clearData();
		new File(GameConfig.DST_PATH).mkdirs();
		if (cachedVersion != null) {
			Files.write(new File(GameConfig.version_filepath).toPath(), cachedVersion.getBytes(StandardCharsets.UTF_8));
		}
		if (sign) {
			new File(GameConfig.update_sign_filepath).createNewFile();
		}
		// setup() runs create, start and resume, so the check has begun before the screen is
		// returned.
		return Robolectric.buildActivity(updateActivity.class).setup().get();
	}

	/** Runs until the update screen hands over to the next screen, which must be the game's. */
	private static void expectGame(updateActivity update) {
		Host.idleUntil(update::isFinishing);
		assertEquals(bloodgolduc.class.getName(), Host.nextActivity().getComponent().getClassName());
	}

	/** As the native updater reports to the update screen. */
	private static void report(int what, int arg1, int arg2, String obj) throws Exception {
		// sendMessage is private and static, hence the reflection and the null receiver; the idle
		// afterwards lets the posted message reach the screen before the caller asserts.
		Method send = JniInterFace.class.getDeclaredMethod("sendMessage", int.class, int.class, int.class, String.class);
		send.setAccessible(true);
		send.invoke(null, what, arg1, arg2, obj);
		Host.idle();
	}

	/** The launch fills GameConfig from the app and opens the update screen. */
	@Test
	public void launchFillsConfigAndOpensTheUpdateScreen() {
		// Blanked so the assertion below proves that the launch screen set it.
		GameConfig.package_name = "";
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals("com.soldeza.zuiwuxia.uc", GameConfig.package_name);
		// The version path is built from the package name, under /data/data/<package>/cache.
		assertEquals("/data/data/com.soldeza.zuiwuxia.uc/cache/version.txt", GameConfig.version_filepath);
		assertEquals(updateActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	/** The first play copies the assets, then the updater, finding no update, opens the game. */
	@Test
	public void firstPlayCopiesTheAssetsThenOpensTheGame() throws Exception {
		updateActivity update = open(null, false);
		assertEquals(string(R.string.first_play), text(update, R.id.tv));
		expectGame(update);
		// trim() drops the line end written after the version; the version file is in the cache
		// and is not left in SRC_PATH.
		assertEquals("vserion 1.0.1", new String(Files.readAllBytes(new File(GameConfig.version_filepath).toPath())).trim());
		assertTrue(new File(GameConfig.SRC_PATH, "libgame.so").exists());
		assertFalse(new File(GameConfig.SRC_PATH, "version.txt").exists());
	}

	/** The version check: a newer bundled version copies again, the same one only updates; no key, sign file, no memory. */
	@Test
	public void versionCheckChoosesCopyOrUpdate() throws Exception {
		// An older cached version, 1.0.0 against the bundled 1.0.1, copies the assets again, so
		// libgame.so comes back.
		expectGame(open("vserion 1.0.0\n", false));
		assertTrue(new File(GameConfig.SRC_PATH, "libgame.so").exists());

		// The same version skips the copy and only runs the update, so libgame.so stays absent.
		expectGame(open("vserion 1.0.1\n", false));
		assertFalse(new File(GameConfig.SRC_PATH, "libgame.so").exists());

		// This text does not start with the exact "vserion" key, so the screen shows
		// file_not_exist and opens nothing; expectGame can't be used because the screen never
		// finishes.
		updateActivity update = open("version 1.0.1\n", false);
		Host.idle();
		assertEquals(string(R.string.file_not_exist), text(update, R.id.tv));
		assertNull(Host.nextActivity());

		// No version file but a sign file: the game opens without a copy, and the sign file is
		// deleted.
		expectGame(open(null, true));
		assertFalse(new File(GameConfig.update_sign_filepath).exists());
		assertFalse(new File(GameConfig.SRC_PATH, "libgame.so").exists());

		Host.setFreeMemory(0);
		updateActivity starved = open(null, false);
		// The text is awaited instead of finishing, since with no memory the screen stays open.
		Host.idleUntil(() -> text(starved, R.id.tv).equals(string(R.string.memory_not_enough)));
		assertNull(Host.nextActivity());
	}

	/** Each report of the updater: status texts, sizes, file name, the new client prompt and the update's end. */
	@Test
	public void updaterReportsShowOrMoveOn() throws Exception {
		// A cached text without the key stops the screen's own progress, as in the version check
		// test, so only the injected reports change its views.
		updateActivity update = open("no key\n", false);
		int[] states = { R.string.check, R.string.update, R.string.open_error, R.string.connect_error,
				R.string.download_error, R.string.version_error, R.string.updatelist };
		// Codes 0 to 6 index the states array; for example, code 2 shows open_error.
		for (int code = 0; code < states.length; code++) {
			report(updateActivity.STATE_INFO, code, 0, null);
			assertEquals(string(states[code]), text(update, R.id.tv));
		}
		// Code 7 appends arg2 to the unzip_error text, so 12 gives that text followed by "12".
		report(updateActivity.STATE_INFO, 7, 12, null);
		assertEquals(string(R.string.unzip_error) + 12, text(update, R.id.tv));

		// The maximum of 300 and the downloaded 120 are shown together in tv1 as "120KB/300KB"
		// after cur_process.
		report(updateActivity.RES_MAXSIZE, 300, 0, null);
		report(updateActivity.RES_DOWNLOADSIZE, 120, 0, null);
		assertEquals(string(R.string.cur_process) + "120KB/300KB", text(update, R.id.tv1));
		report(updateActivity.RES_DOWNLOADNAME, 0, 0, "ui.pak");
		assertEquals(string(R.string.update_res) + "ui.pak", text(update, R.id.tv));

		// A client url brings up a prompt; its positive button starts updateVersion with the url
		// and DOWN_APK_PATH as extras.
		report(updateActivity.APK_DOWNLOAD, 0, 0, "http://127.0.0.1/client.apk");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.wifi_dialog_title), shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent download = Host.nextActivity();
		assertEquals(updateVersion.class.getName(), download.getComponent().getClassName());
		assertEquals("http://127.0.0.1/client.apk", download.getStringExtra("url"));
		assertEquals(GameConfig.DOWN_APK_PATH, download.getStringExtra("path"));

		// The update's end hands over to LoginActivity.
		report(updateActivity.UPDATE_SUCCESS, 0, 0, null);
		assertEquals(LoginActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
	}

	/** The new client is downloaded from the url into the path and handed to the installer. */
	@Test
	public void newClientIsDownloadedAndHandedToTheInstaller() throws Exception {
		// The last byte is set to 7, so a file that is cut short or left zeroed fails the array
		// compare.
		byte[] apk = new byte[5000];
		apk[4999] = 7;
		// Port 0 lets the system choose a free port, which is read back below to build the url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/client.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		try {
			String path = GameConfig.DST_PATH + "/Download";
			Intent intent = new Intent().putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/client.apk")
					.putExtra("path", path);
			Activity download = Robolectric.buildActivity(updateVersion.class, intent).setup().get();
			Host.idleUntil(download::isFinishing);
			// The saved file is named after the url's last path segment, inside the given path.
			File file = new File(path, "client.apk");
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			Intent install = Host.nextActivity();
			// The installer is asked with ACTION_VIEW, the package archive MIME type and the saved
			// apk's path.
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(file.getAbsolutePath(), install.getData().getPath());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the port bound.
			server.stop(0);
		}
	}

	/** A download that can't connect shows its error. */
	@Test
	public void deadAddressShowsDownloadError() {
		// Nothing is expected to listen on port 1, so the connection fails.
		Intent intent = new Intent().putExtra("url", "http://127.0.0.1:1/client.apk").putExtra("path", GameConfig.DST_PATH);
		Activity download = Robolectric.buildActivity(updateVersion.class, intent).setup().get();
		Host.idleUntil(() -> text(download, R.id.tv).equals(string(R.string.download_error)));
		// On failure the screen stays open with download_error in tv instead of finishing.
		assertFalse(download.isFinishing());
	}
}
