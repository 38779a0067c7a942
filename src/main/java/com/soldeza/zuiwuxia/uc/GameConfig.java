/*
 * Holds global settings as public static fields: fixed server endpoints and keys, plus storage
 * paths that check_storage fills in at startup. check_storage builds its paths from package_name,
 * so package_name must be set before it is called. When external storage is mounted, the paths
 * point there and sd_status becomes true. Otherwise they fall under the app's /data/data cache
 * directory and sd_status becomes false.
 */
package com.soldeza.zuiwuxia.uc;

import android.os.Build;
import android.os.Environment;

public class GameConfig 
{
	public static String root_url = "http://203.0.113.10:8800/Game/";
	public static String log_urlPath = "http://203.0.113.20:11240/log.php";
	public static int log_number = 50;
	public static String token_url = "https://order.example:11240/xzwx/xuc/login.php?sid=";
	/**
	 * These start empty. package_name in particular is concatenated into almost every path that
	 * check_storage builds.
	 */
	public static String authcode = "";
	public static String platform_value = "";
	public static String platform_id = "";
	public static String package_name = "";
	public static String updatelist_url = "http://203.0.113.10:8800/xzwx/update/updateVersion.php";
	/**
	 * Contains a %s placeholder, so callers must fill it in with String.format before use.
	 */
	public static String gonggao_url = "http://203.0.113.10:8800/xzwx/notice/list/%s.txt";
	/**
	 * Read once, from Build.MODEL, when the class is first initialized.
	 */
	public static String mobile_model = Build.MODEL;
	public static String chat_sdk_key = "YOUR_CHAT_SDK_KEY";
	public static String pay_callback_url = "https://order.example:11240/xzwx/xuc/pay_notify.php";
	
	//dynamic init config by startup;
	//game root path;
	public static String root = "";
	/**
	 * Start empty and receive their values only from check_storage.
	 */
	public static String download_info_path = "";
	public static String version_filepath = "";
	public static String update_sign_filepath = "";
	public static String SRC_PATH = "";
	public static String DST_PATH = "";
	public static String DOWN_APK_PATH = "";
	public static String log_rootPath = "";
	public static String log_filePath = "";
	/**
	 * True only after check_storage has found external storage mounted.
	 */
	public static boolean  sd_status = false;
	static String diskInternal;
    static String diskExternal;
    static String diskUSB;
    
	public static void check_storage()
	{
		// Only the exact MEDIA_MOUNTED state counts. Any other state, such as read-only or
		// removed, takes the internal-cache branch.
		if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
			// root and the three .txt paths sit under the external root plus package_name. root
			// alone ends with a slash, for example package_name "a.b" gives ".../a.b/res/".
			root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + package_name + "/res/";
			download_info_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + package_name + "/" + "downinfo.txt";
			version_filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + package_name + "/" + "version.txt";
			update_sign_filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + package_name + "/" + "update_sign.txt";
			// SRC_PATH and DST_PATH come from getExternalStoragePublicDirectory and carry no
			// trailing slash, unlike root. DOWN_APK_PATH is the shared Downloads directory.
			SRC_PATH = Environment.getExternalStoragePublicDirectory(package_name + "/res").getAbsolutePath();
			DST_PATH = Environment.getExternalStoragePublicDirectory(package_name).getAbsolutePath();
			DOWN_APK_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			log_rootPath = Environment.getExternalStoragePublicDirectory("gamelog").getAbsolutePath();
			log_filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.txt";
			sd_status = true;
		}else
		{
			// Fallback puts the paths under /data/data/<package_name>/cache. DOWN_APK_PATH is the
			// one value here not built from package_name.
			root = "/data/data/" + package_name + "/cache/res/";
			download_info_path = "/data/data/" + package_name + "/cache/downinfo.txt";
			version_filepath = "/data/data/" + package_name + "/cache/version.txt";
			update_sign_filepath = "/data/data/" + package_name + "/cache/update_sign.txt";
			SRC_PATH = "/data/data/" + package_name + "/cache/res";
			DST_PATH = "/data/data/" + package_name + "/cache";
			DOWN_APK_PATH = "sdcard/Download";
			log_rootPath = "/data/data/" + package_name + "/cache/gamelog";
			log_filePath = "/data/data/" + package_name + "/cache/test.txt";
			sd_status = false;
		}
	}
}
