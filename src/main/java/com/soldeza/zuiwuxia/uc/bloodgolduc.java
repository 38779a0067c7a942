/*
 * Hosts the game's native engine in an activity and connects it to a payment and account SDK, a
 * room-based text chat service, video playback, analytics, push and a conversation screen. The
 * native side, through JniGuHelper, posts numbered messages to mHandler, which runs login,
 * payment, input dialogs, video, chat sends and restarts on the UI thread. Results flow back to
 * native code through JniGuHelper calls (inputFinish, videoFinish, getReceiveMessage) and its
 * chat_state field. Static state (instance, uid, target) is shared between static entry points and
 * the SDK callbacks, so onCreate must run before any of them are used. Chat runs in order: login,
 * room list search by zone id, enter room, then history and live messages.
 */
package com.soldeza.zuiwuxia.uc;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.soldeza.bloodgold.JniGuHelper;
import com.taldelor.api.Taldelor;
import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;
import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.utils.TimeUtil;
import com.igexin.sdk.PushManager;
import com.mechat.mechatlibrary.MCClient;
import com.mechat.mechatlibrary.MCOnlineConfig;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class bloodgolduc extends Cocos2dxActivity implements
		GuVideoView.OnFinishListener, TaldelorLoginListener, TaldelorRoomListener,TaldelorChatListener {
	/**
	 * Set in onCreate; static methods such as chat_login and enterRoom use it as listener and
	 * context, so they need onCreate to have run first.
	 */
	public static bloodgolduc instance;
	protected static final String TAG = null;
	GuVideoView videoView;
	boolean islogined = true;
	/**
	 * Filled from the GET_USERINFO message as decimal strings, then read by payment, chat room
	 * lookup and the conversation screen.
	 */
	public String app_user_id = "";
	public String app_zone_id = "";
	public String charname = "";
	public String zone_name = "";
	public String vip_level = "";
	public String char_level = "";
	public String char_balance = "";
	private String token = "";
	private int amount = 0;
	/**
	 * Set by converttoJson from the token reply, and cleared on the logout callbacks with status 0
	 * and -11; find_env_by_key reports can_login as true only while it is non-empty.
	 */
	private static String uid = "";
	static String versionName;
	ViewGroup group;
	private EditText edit;
	/**
	 * Values written to JniGuHelper.chat_state so native code can read the chat connection state;
	 * leaveRoom checks for enter_room.
	 */
	public static final int unlogin = 0;
	public static final int login_failed = 1;
	public static final int login_out = 2;
	public static final int get_roomlist_failed = 3;
	public static final int enter_room = 4;
	public static final int leave_room = 5;
	public static final int send_message_failed = 6;
	
	/**
	 * Codes in Message.what posted by the native side to mHandler; each case in handleMessage
	 * handles one code.
	 */
	public static final int SHOW_INPUT = 1;
	public static final int PLAY_VIDEO = 2;
	public static final int CHONGZHI = 3;
	public static final int BAD_SYSTEM_DATA = 4;
	public static final int GET_USERINFO = 5;
	public static final int SEND_TOKEN = 6;
	public static final int LOGIN_OUT = 7;
	public static final int SEND_CHAT_MESSAGE = 8;
	public static final int LOGIN_GAME = 9; 
	public static final int MECHAT_START = 16;

	private final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
	private final int FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT;

	static {
		// When external storage is mounted, the library is first copied from external storage into
		// the app's cache directory and loaded from there. Otherwise a copy left by an earlier run
		// is loaded directly.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {

			String so_path = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/"
					+ GameConfig.package_name
					+ "/res/libgame.so";
			String cache_path = "/data/data/"+GameConfig.package_name+"/cache/res/";

			String libgame = cache_path
					+ "libgame.so";
			// An IOException during the copy is only printed; System.load still runs on whatever
			// file is at the cache path, and throws if there is none.
			try {
				File file = new File(so_path);
				InputStream is = new FileInputStream(file);
				
				File dir = new File(cache_path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(libgame);
				// The file is copied in 7 KiB chunks until read returns a count of zero or less.
				byte[] buffer = new byte[7 * 1024];
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			System.load(libgame);
		} else {
			System.load("/data/data/"+GameConfig.package_name+"/cache/res/"
					+ "libgame.so");
		}

	}

	/**
	 * Created during activity construction, so it runs on the main thread; onCreate passes it to
	 * JniGuHelper.init, and native code posts the codes above to it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_INPUT:
				// Stored in the edit field so that the dialog's OK button, and sendTextMessage
				// when it clears the field, work on this same view.
				edit = new EditText(bloodgolduc.this);
				edit.setGravity(Gravity.CENTER);
				FrameLayout fl = new FrameLayout(bloodgolduc.this);

				fl.addView(edit, new FrameLayout.LayoutParams(FILL_PARENT,
						WRAP_CONTENT));

				String title = msg.getData().getString("title");
				String content = msg.getData().getString("content");
				edit.setText(content);

				AlertDialog alerdialog = dialogCreate(title);

				alerdialog.setView(fl);
				alerdialog.show();
				Window window = alerdialog.getWindow();
				// Opens the soft keyboard as soon as the dialog shows, so the player can type
				// without tapping the field.
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				break;

			// The handler already runs on the main thread; runOnUiThread on instance adds the
			// video view to that activity's window.
			case PLAY_VIDEO:
				if (instance != null) {

					final String videoPath = (String) msg.obj;
					instance.runOnUiThread(new Runnable() {
						public void run() {
							instance.playVideo(videoPath);
						}
					});

				}
				break;

			case GET_USERINFO:

				// The switch has only a default branch, so every GET_USERINFO message runs this
				// block no matter what its _id is.
				switch (msg.getData().getInt("_id")) {
				default:
					app_user_id = Integer.toString(msg.getData().getInt("userid"));
					charname = msg.getData().getString("charname");
					
					char_level = Integer.toString(msg.getData().getInt("level"));
					int zone_id = msg.getData().getInt("zoneid");
					
					app_zone_id = Integer.toString(zone_id);
					zone_name = msg.getData().getString("zonename");
				
					
					// Numeric bundle values are kept as decimal strings; a missing key gives
					// getInt's default 0, and so the string "0".
					char_balance = Integer.toString(msg.getData().getInt("balance"));
					
					
					vip_level = Integer.toString(msg.getData().getInt("vip"));
					// 告知SDK 当前用户已进入游戏并上报相关接口
					try {
						// Any JSON or SDK exception here is swallowed, so notifyZone below still
						// runs.
						JSONObject jsonExData = new JSONObject();
						jsonExData.put("roleId", app_user_id); // 设置角色id
						jsonExData.put("roleName", charname); // 角色名称
						jsonExData.put("roleLevel", char_level); // 角色等级
						jsonExData.put("zoneId", zone_id); // 分区id
						jsonExData.put("zoneName", zone_name); // 分区名称
						// 登录游戏分区角色信息提交
						UCGameSDK.defaultSDK().submitExtendData(
								"loginGameRole", jsonExData);
					} catch (Exception e) {
					}
					// 通知SDK当前分区与角色
					UCGameSDK.defaultSDK().notifyZone(zone_name, app_user_id, charname);

					// Returns early so super.handleMessage is not called a second time at the end
					// of the method.
					super.handleMessage(msg);
					return;
				}

			// 拿到客户端的token并解析出uid
			case SEND_TOKEN:
				// converttoJson stores the parsed uid in the static uid field; the toast only
				// confirms that a token arrived.
				token = (String) msg.obj;
				converttoJson(token);
		        Toast t_login = Toast.makeText(bloodgolduc.this,R.string.token,Toast.LENGTH_LONG);
		        t_login.setGravity(Gravity.CENTER, 0, -70);
		        t_login.show();
				break;

			case CHONGZHI:
			{
				if (islogined) 
				{
					// The bundle key "rmb" gives the amount used by ucSdkPay for both setAmount
					// and the custom info string.
					amount = msg.getData().getInt("rmb");
					ucSdkPay();
				} 
				else 
				{
					// Once a logout callback has cleared islogined, a recharge request goes to
					// LoginActivity and this activity finishes.
					Intent login = new Intent(bloodgolduc.this, LoginActivity.class);
					startActivity(login);
					bloodgolduc.this.finish();
				}
				// Read and cleared by onResume, which then shows the connect tip toast once.
				FileSizeUtil.show_connect_tip = true;
			}
				break;

			case BAD_SYSTEM_DATA :
			{	
				// The dialog cannot be cancelled, so only its OK button, which resets the version
				// and restarts the app, closes it.
				systemdialog().show();
			}
				break;

			case LOGIN_OUT :
			{
				ucSdkLogout();
				
			}
				break;
			case SEND_CHAT_MESSAGE:
			{
				String message = (String)msg.obj;
				sendTextMessage(message);
			}
				 break;
			case LOGIN_GAME:
				startActivity(new Intent(bloodgolduc.this, LoginActivity.class));
				bloodgolduc.this.finish();
				break;
				// Runs into default, which only breaks, so super.handleMessage below still runs
				// once.
				case MECHAT_START:
				{
					mechatsdkstart();
				}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Built with setCancelable(false), and the key listener consumes the search key; every other
	 * key passes through.
	 */
	public AlertDialog systemdialog() {
		return new AlertDialog.Builder(bloodgolduc.this)
				.setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH)
							return true;
						else
							return false;
					}
				})
				.setTitle(R.string.system_dialog_title)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Resets the patch part of the version file before the restart, so
								// that the next start sees an older version.
								File file = new File(GameConfig.version_filepath);
								if (file.exists()) {
									try {
										change_version(GameConfig.version_filepath);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// Creates the update marker file only if it is missing; the
								// restarted app can use its presence as a flag.
								File update_sign_file = new File(GameConfig.update_sign_filepath);
								if (!update_sign_file.exists()) {
									try {
										update_sign_file.createNewFile();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}

								bloodgolduc.this.restartApp();

							}
						}).create();
	}

	/**
	 * Reads the file line by line, sets the last dotted part of a "vserion <number>" line to 0,
	 * and writes every kept line back to GameConfig.version_filepath, not to strFilePath. For
	 * example, "vserion 1.2.7" becomes "vserion 1.2.0". A directory path only logs a message and
	 * writes nothing.
	 */
	public void change_version(String strFilePath) throws Exception {

		ArrayList<String> line_list = new ArrayList<String>();
		File file = new File(strFilePath);
		if (file.isDirectory()) {
			Log.d("TestFile", "The File doesn't not exist.");
		} else {
			try {
				InputStream instream = new FileInputStream(file);
				if (instream != null) {
					InputStreamReader inputreader = new InputStreamReader(
							instream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					String line = "";
					while ((line = buffreader.readLine()) != null) {
						// Empty lines are kept as they are; lines made only of whitespace skip the
						// add below and are dropped from the rewritten file.
						if (line.isEmpty()) {

						} else {
							String new_string = line.trim();
							if (new_string.length() <= 0) {
								continue;
							}
							// Only a line that splits on single spaces into exactly two parts,
							// with the first part "vserion", is changed; any other line is kept
							// unchanged.
							String[] s = line.split(" ");
							if (s.length == 2 && s[0].equals("vserion")) {
								int w = s[1].lastIndexOf(".");
								String s1 = s[1].substring(0, w + 1);

								String ver_last = s[1].substring(w + 1,
										s[1].length());
								// Replaces the whole last part with "0". With no dot, w is -1, s1
								// is empty, and "vserion 12" becomes "vserion 0".
								String s2 = ver_last.replace(ver_last, "0");
								line = s[0] + " " + s1 + s2;

							}
						}
						line_list.add(line);
					}
					instream.close();
				}
			} catch (FileNotFoundException e) {
				Log.d("TestFile", "The File doesn't not exist.");
			} catch (IOException e) {
				Log.d("TestFile", e.getMessage());
			}

			FileWriter fw = null;
			BufferedWriter bw = null;
			try {
				// Rewrites the file from line_list, so if reading failed part way, only the lines
				// read before the failure are written back.
				fw = new FileWriter(GameConfig.version_filepath);
				bw = new BufferedWriter(fw);
				for (String linetext : line_list) {
					bw.write(linetext + "\n");
				}

			} catch (Exception ep) {
				System.out.println("写入文件出错");
			} finally {
				if (bw != null) {
					bw.flush();
					bw.close();
				}
				if (fw != null) {
					fw.close();
				}

			}
		}

	}

	/**
	 * Schedules WelcomeActivity 500 ms later with AlarmManager, then kills this process, so the
	 * app starts again in a new process.
	 */
	public void restartApp() {
		Intent intent = new Intent();
		intent.setClassName(this.getPackageName(), this.getPackageName()
				+ ".WelcomeActivity");
		PendingIntent restartIntent = PendingIntent.getActivity(
				this.getApplicationContext(), 0, intent,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500,
				restartIntent); // 0.5秒后重启应用
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * OK passes the text of the shared edit field to native code; Cancel only closes the dialog
	 * and does not call back.
	 */
	public AlertDialog dialogCreate(String title) {
		return new AlertDialog.Builder(this).setTitle(title)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						JniGuHelper.inputFinish(edit.getText().toString());
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						
					}
				})
				.create();
	}

	/**
	 * The order matters: chat init and JniGuHelper.init come before native calls that may post to
	 * mHandler, and the logout listener is set before any logout can happen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		instance = this;

		Properties properties = new Properties();
		properties.put("taldelor.app.appkey", GameConfig.chat_sdk_key);
		Taldelor.getInstance().init(instance,properties);
		
		JniGuHelper.init(mHandler);

		// 启动登出监听
		LoginOutListener();
		// Passes the auth code and a URL that ends with the same code to native code.
		JniGuHelper.token2Server(GameConfig.authcode, GameConfig.token_url
				+ GameConfig.authcode);
		JniGuHelper.getResPath(GameConfig.log_rootPath, GameConfig.root,
				GameConfig.sd_status);
		// Both calls post to the UI thread in order, so the float button is created before it is
		// shown.
		ucSdkCreateFloatButton();
		ucSdkShowFloatButton();
		PushManager.getInstance().initialize(this.getApplicationContext());
		// The decor view is the parent that playVideo and onVideoFinish use to add and remove the
		// video overlay.
		group = (ViewGroup) getWindow().getDecorView();
		try {

			PackageInfo pinfo = getPackageManager().getPackageInfo(GameConfig.package_name,
					PackageManager.GET_CONFIGURATIONS);

			// If the package lookup throws, versionName stays null, and find_env_by_key then
			// returns null for "gameversion".
			versionName = pinfo.versionName;
			JniGuHelper.gameVersion(versionName);

			JniGuHelper.phoneinfo = getHandSetInfo();

			JniGuHelper.netinfo = NetTypeActivity.checkNetworkType(instance);

		} catch (PackageManager.NameNotFoundException e) {

		}

	}

	/**
	 * Must run after versionName is set, which is why onCreate calls it only after reading the
	 * package info.
	 */
	private String getHandSetInfo() {
		return "手机型号:" + android.os.Build.MODEL + ",SDK版本:"
				+ android.os.Build.VERSION.SDK + ",系统版本:"
				+ android.os.Build.VERSION.RELEASE + ",软件版本:" + versionName;
	}

	/**
	 * Opens the named file from assets and lays a GuVideoView over the whole decor view. If the
	 * asset fails to open, the view is still added without a video.
	 */
	private void playVideo(String name) 
	{
		Log.i("", "name="+name);
		videoView = new GuVideoView(this);
		videoView.setOnFinishListener(this);

		try {
			AssetFileDescriptor afd = getAssets().openFd(name);
			videoView.setVideo(afd);
		} catch (IOException e) {
			e.printStackTrace();
		}

		group.addView(videoView);
		videoView.setZOrderMediaOverlay(true);
	}

	/**
	 * Called by GuVideoView when playback ends; removes the overlay and tells native code to
	 * continue.
	 */
	public void onVideoFinish() 
	{
		group.removeView(videoView);
		videoView = null;
		JniGuHelper.videoFinish();
	}

	/**
	 * Only the first back-key press, without repeats, starts the SDK exit flow and is consumed;
	 * every other key event goes to the base class.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			ucSdkExit();
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	/**
	 * Builds a map of five fixed entries and returns the entry for key, or null for a key not in
	 * it. The loop only repeats the same lookup once per entry.
	 */
	public static String find_env_by_key(String key) {

		String sep_key = key;
		String value = "";
		HashMap<String, String> hash;
		hash = new HashMap<String, String>();
		hash.clear();
		// can_login is "false" until converttoJson has stored a non-empty uid.
		if (uid.compareTo("") == 0) {
			hash.put("can_login", "false");
		} else {
			hash.put("can_login", "true");
		}
		hash.put("userid", uid);
		hash.put("platform_id", GameConfig.platform_id);
		hash.put("gonggao_url",
				String.format(GameConfig.gonggao_url, GameConfig.platform_id));
		hash.put("gameversion", versionName);

		// Each pass sets key back to sep_key and looks it up again, so the result is the same as
		// one hash.get(sep_key).
		Iterator<String> iter = hash.keySet().iterator();

		while (iter.hasNext()) {
			key = sep_key;
			iter.next();
			value = hash.get(key);
		}

		return value;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	/**
	 * When FileSizeUtil.strace_on_stop is set, the next stop opens straceActivity once, clears the
	 * flag and finishes this activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (FileSizeUtil.strace_on_stop) {
			Intent intent = new Intent();
			intent.setClass(bloodgolduc.this, straceActivity.class);
			startActivity(intent);
			FileSizeUtil.strace_on_stop = false;

			bloodgolduc.this.finish();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		TalkingDataGA.onPause(instance);
	}

	/**
	 * Shows the connect tip once after a recharge request, with the image inserted before the
	 * toast's own text, then clears the flag. Exits the process if a logout callback has cleared
	 * islogined.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		TalkingDataGA.onResume(instance);
		if (FileSizeUtil.show_connect_tip) {
			Toast toast = Toast.makeText(getApplicationContext(),R.string.connect_server, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			LinearLayout toastView = (LinearLayout) toast.getView();
			ImageView imageCodeProject = new ImageView(getApplicationContext());
			imageCodeProject.setImageResource(R.drawable.bagua);
			toastView.addView(imageCodeProject, 0);
			toast.show();
			FileSizeUtil.show_connect_tip = false;
		}
		if (!islogined) {
			System.exit(0);
		}
	}

	/**
	 * True only if a running process with this app's package name reports foreground importance; a
	 * null process list gives false.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	// UCSDK监听登出
	private void LoginOutListener() {
		// Registers one callback that acts on these status codes: -10 opens login, -11 clears
		// state and exits, 0 removes the float button and opens login after 500 ms, and -2 starts
		// the exit flow. Other codes are only logged.
		try {
			UCGameSDK.defaultSDK().setLogoutNotifyListener(new UCCallbackListener<String>() {

				@Override
				public void callback(int statuscode, String msg) {
					String s = "游戏接收到用户退出通知。" + msg + statuscode;
					Log.e("UCGameSDK", s);
					if (statuscode == -10) {
						Intent login = new Intent(bloodgolduc.this,LoginActivity.class);
						startActivity(login);
						bloodgolduc.this.finish();
					}
					if (statuscode == -11) {
						islogined = false;
						uid = "";
						System.exit(0);
					}

					// 销毁创建的悬浮按钮，延时跳转到帐号登入界面
					if (statuscode == 0) {
						// The 500 ms delay lets the float button removal, posted to the UI thread,
						// run before this activity finishes.
						ucSdkDestoryFloatButton();
						islogined = false;
						uid = "";
						new android.os.Handler().postDelayed(
								new Runnable() {
									public void run() {
										// 跳转到登录界面
										Intent login = new Intent(bloodgolduc.this, LoginActivity.class);
										startActivity(login);
										bloodgolduc.this.finish();
									}
								}, 500);
					}
					if (statuscode == -2) {
						ucSdkExit();
					}
				}
			});
		} catch (UCCallbackListenerNullException e) {
		}
	}

	/**
	 * Opens the SDK exit flow. Code -703 goes back to LoginActivity only when logged out, and code
	 * -702 removes the float button and ends the process; other codes do nothing.
	 */
	private void ucSdkExit() {
		UCGameSDK.defaultSDK().exitSDK(instance,
				new UCCallbackListener<String>() {
					@Override
					public void callback(int code, String msg) {
						if (-703 == code) {
							if (!islogined) {
								Intent login = new Intent(bloodgolduc.this,LoginActivity.class);
								startActivity(login);
								bloodgolduc.this.finish();
							}
						} else if (-702 == code) {
							// The float button removal is only posted to the UI thread, and
							// System.exit follows right after it.
							Log.e("UCGameSDK", "退出SDK");
							ucSdkDestoryFloatButton();
							System.exit(0);
						}
					}
				});
	}

	private void ucSdkLogout() {
		try {
			UCGameSDK.defaultSDK().logout();
		} catch (UCCallbackListenerNullException e) {
		}
	}

	// 在显示悬浮按钮前先创建悬浮按钮
	private void ucSdkCreateFloatButton() {
		// Creation errors are only printed, so the show call posted afterwards may find no button.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					UCGameSDK.defaultSDK().createFloatButton(instance,
							new UCCallbackListener<String>() {
								@Override
								public void callback(int statusCode, String data) {
									Log.d("SelectServerActivity`floatButton Callback","statusCode == " + statusCode+ "  data == " + data);
								}
							});
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				} catch (UCFloatButtonCreateException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 展示悬浮按钮
	private void ucSdkShowFloatButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Shows the button at position 100, 50 with the last argument set to true, as
					// the SDK call defines it.
					UCGameSDK.defaultSDK().showFloatButton(instance, 100, 50,
							true);
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 销毁悬浮按钮
	private void ucSdkDestoryFloatButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UCGameSDK.defaultSDK().destoryFloatButton(instance);
			}
		});
	}

	// UCSDK充值接口
	private void ucSdkPay() {

		PaymentInfo pInfo = new PaymentInfo();
		// Custom info is zone_user_amount times 12; for example zone 3, role 1001 and amount 6
		// give "3_1001_72".
		pInfo.setCustomInfo(app_zone_id + "_" + app_user_id + "_" + amount * 12); // 自定义字符串：分区id_角色id_金额*12
		pInfo.setServerId(UCSdkConfig.serverId);
		pInfo.setRoleId(app_user_id);
		pInfo.setRoleName(charname);
		pInfo.setGrade(char_level);
		pInfo.setNotifyUrl(GameConfig.pay_callback_url);
		pInfo.setAmount(amount);
		try {
			UCGameSDK.defaultSDK().pay(getApplicationContext(), pInfo,
					payResultListener);
		} catch (UCCallbackListenerNullException e) {
		}
	}

	/**
	 * Status -10 sends the player to LoginActivity; status 0 with an order only prints the order
	 * fields. Other statuses are ignored.
	 */
	private UCCallbackListener<OrderInfo> payResultListener = new UCCallbackListener<OrderInfo>() {
		@Override
		public void callback(int statudcode, OrderInfo orderInfo) {
			if (statudcode == -10) {
				Intent login = new Intent(bloodgolduc.this,LoginActivity.class);
				startActivity(login);
				bloodgolduc.this.finish();
			}
			if (statudcode == 0 && orderInfo != null) {
				String ordereId = orderInfo.getOrderId();
				float orderAmount = orderInfo.getOrderAmount();
				int payWay = orderInfo.getPayWay();
				String payWayName = orderInfo.getPayWayName();
				System.out.print(ordereId + "," + orderAmount + "," + payWay
						+ "," + payWayName);
			}
		}
	};

	private Handler handler = new Handler();

	/**
	 * Expects a reply of the form {"state":{"code":"1"},"data":{"ucid":...}}, and stores ucid in
	 * uid only when code is 1. A null or empty string returns early, and JSON errors are printed.
	 */
	public static void converttoJson(String jsonString) {
		
		// Strips a leading byte order mark, which would otherwise make the JSON parse fail.
		if (jsonString != null && jsonString.startsWith("\ufeff")) {
		      jsonString = jsonString.substring(1); // Work around for UTF-8 BOM
		}
		
		if(TextUtils.isEmpty(jsonString))
			return;
		
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			// getString also turns a numeric code into text, so a code of 1 or "1" both parse. A
			// non-numeric code throws NumberFormatException, which this catch does not handle.
			String code_str = jsonObj.getJSONObject("state").getString("code");
			int code = Integer.parseInt(code_str);
			JSONObject dataJsonObj = jsonObj.getJSONObject("data");
			if (code == 1) {
				uid = dataJsonObj.getString("ucid");
			
			}
		} catch (JSONException e) {
			e.printStackTrace();					
		}
	}

	public TaldelorAPI getApi() {
		return TaldelorService.api;
	}

	/**
	 * Leaves the chat room and removes the listeners only if a room was found; the exit flow
	 * starts in every case.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ucSdkExit();
		if(getApi() != null && target != null)
		{
			getApi().leaveRoom(target);
			getApi().removeChatListener(this);
			getApi().removeLoginListener(this);
			getApi().removeRoomListener(this);
		}
	}

	/**
	 * Static entry point for native code. If a session and room already exist, it enters the room
	 * again; otherwise it logs in under username and registers login and room listeners, and
	 * onLogin continues the flow.
	 */
	public static void chat_login(String username) {
		if (TaldelorService.api != null && target!=null) {
			enterRoom(target);
		 } else {
			 TaldelorService.api = TaldelorService.login(instance, username);
		     TaldelorService.api.addLoginListener(instance);
		     TaldelorService.api.addRoomListener(instance);
		}
	}
	
	/**
	 * On success it starts the room search; on failure it records login_failed and retries the
	 * login under charname on the main-thread handler.
	 */
	@Override
	public void onLogin(String appKey, String username, int code) {
		if (code == 0) {
			getroomlist();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					JniGuHelper.chat_state = login_failed;
					 TaldelorService.api = TaldelorService.login(instance, charname);
				}
			});
		}
	}
	
	@Override
	public void onLogout(String appKey, String username, int code) {
	}

	private TaldelorRequestFuture loadRoomListFuture;
	private int curPage;

	/**
	 * Cancels any list request still running and starts again from page 0; onGetRoomList ignores
	 * replies for any other page.
	 */
	private void getroomlist() {
		if (loadRoomListFuture != null) {
			loadRoomListFuture.cancel(true);
		}
		curPage = 0;
		setProgressBarIndeterminateVisibility(true);
		loadRoomListFuture = getApi().getRoomList(curPage);
	}

	/**
	 * Looks for the room whose name equals app_zone_id. If a page has 16 or more rooms and no
	 * match, it asks for the next page; on an error code it records the failure and restarts from
	 * page 0.
	 */
	@Override
	public void onGetRoomList(String appKey, String username, int pageNo,
			List<TaldelorRoom> list, int code) {
		// Replies for a page other than curPage are stale and are dropped.
		if (curPage == pageNo) {
			if (code == 0) {

				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getRoomName().equals(app_zone_id)) {
						target = list.get(i);
						enterRoom(target);
						break;
					}
				}
				// A page with fewer than 16 rooms is taken as the last one, so the search stops
				// there without a match.
				if( list.size() >= 16 && target == null)
				{
					curPage++;
					loadRoomListFuture = getApi().getRoomList(curPage);
				}
			} else {
				JniGuHelper.chat_state = get_roomlist_failed;
				getroomlist();
			}
			setProgressBarIndeterminateVisibility(false);
			loadRoomListFuture = null;

		} else {
			return;
		}
	}

	/**
	 * The zone's chat room, shared by static and instance methods; onEnterRoom and
	 * onReceiveMessage call equals on it, so it must be set before they run.
	 */
	private static TaldelorRoom target;

	/**
	 * Adds the chat, login and room listeners before entering, so the enter and message callbacks
	 * reach this activity.
	 */
	private static void enterRoom(TaldelorRoom room) {
		TaldelorService.api.addChatListener(instance);
		TaldelorService.api.addLoginListener(instance);
		TaldelorService.api.addRoomListener(instance);
		TaldelorService.api.enterRoom(room);
	}

	/**
	 * On success for the target room, records enter_room and requests up to 50 history messages
	 * starting at the room's first message id.
	 */
	@Override
	public void onEnterRoom(String appKey, String username, TaldelorRoom room, String firstMessageID,
			int code) {
		if (target.equals(room)) {
			if (code == 0) {
				JniGuHelper.chat_state = enter_room;
				curMessageID = firstMessageID;
				setProgressBarIndeterminateVisibility(true);
				loadHistoryFu = getApi().getHistoryMessage(target, curMessageID,
						50, true);
				if (msgList != null) {
					msgList.clear();
				}

			}
		}

	}
	

	@Override
	public void onGetRoomUserList(String appKey, String username, TaldelorRoom room,
			int page, List<TaldelorUser> users, int code) {

	}

	/**
	 * Removes the listeners that enterRoom and chat_login added, so no more callbacks reach this
	 * activity.
	 */
	@Override
	public void onLeaveRoom(String appKey, String username, TaldelorRoom room, int code) {
		getApi().removeChatListener(this);
		getApi().removeLoginListener(this);
		getApi().removeRoomListener(this);
	}


	/**
	 * Only messages for the target room are passed to native code; each one is cast to a text
	 * message, so only text messages are expected here.
	 */
	@Override
	public void onReceiveMessage(String appKey, String username, TaldelorMessage message) {
		if (target.equals(message.getTarget())) {
			TaldelorTextMessage textmessage = (TaldelorTextMessage) message;
			String sender = message.getSender().getUsername();
			long createtime = message.getCreateTime();
			String content = textmessage.getText();
			// 切换到Cocos的getReceiveMessage()函数
			JniGuHelper.getReceiveMessage(sender, content, createtime);
		}
	}
		
	/**
	 * A sent message is echoed to native code only when the server accepts it; otherwise the error
	 * code is shown and send_message_failed is recorded.
	 */
	@Override
	public void onSendMessage(String appKey, String username,
			TaldelorMessage msg, int code) {
		if (code == 0) {
			TaldelorTextMessage message = (TaldelorTextMessage) msg;
			// get sender info
			String sender = msg.getSender().getUsername();
			long createtime = msg.getCreateTime();
			String content = message.getText();
			JniGuHelper.getReceiveMessage(sender, content, createtime);
		} else {
			// cocos2dx 返回异常消息状态
			Toast.makeText(this, getString(R.string.send_message_failed) + code, Toast.LENGTH_SHORT)
					.show();
			JniGuHelper.chat_state = send_message_failed;
		}
	}
	
	private TaldelorRequestFuture loadHistoryFu;
	private String curMessageID;
	private ArrayList<TaldelorMessage> msgList = new ArrayList<TaldelorMessage>();

	/**
	 * Only the reply for the current request id is used. Each message is inserted at index 0,
	 * which reverses the page, and then all of msgList is sent to native code.
	 */
	@Override
	public void onGetHistoryMessages(String appKey, String username,
			TaldelorTargetable target, String messageId, List<TaldelorMessage> messages,
			boolean isEnd, int code) {
		if (TextUtils.equals(curMessageID, messageId)) {
			loadHistoryFu = null;
			setProgressBarIndeterminateVisibility(false);
			if (code == 0) {
				if (messages.size() != 0) {
					for (int i = 0; i < messages.size(); i++) {
						msgList.add(0, messages.get(i));
					}
					// Sends the whole list, so messages kept from sendTextMessage or an earlier
					// page are sent to native code again along with the new ones.
					for (int idx = 0; idx < msgList.size(); idx++) {
						TaldelorTextMessage textMessage = (TaldelorTextMessage) msgList.get(idx);
						String sender = msgList.get(idx).getSender()
								.getUsername();
						long createtime = msgList.get(idx).getCreateTime();
						String content = textMessage.getText();
						JniGuHelper.getReceiveMessage(sender, content,
								createtime);
					}

					try {
						// Keeps the record id of the first list entry as the id for a later
						// history request; an error here is ignored.
						curMessageID = msgList.get(0).getRecordID();
					} catch (Exception e) {

					}
					return;
				} else {
					// An empty page clears the id, so a later reply can only match if its id is
					// also null.
					curMessageID = null;
				}
			} else {
				Toast.makeText(this, getString(R.string.get_history_failed) + code, Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	/**
	 * Static entry point; does nothing unless chat_state shows the room was entered.
	 */
	public static void leaveRoom() {
		if (JniGuHelper.chat_state == enter_room) {
			TaldelorService.api.leaveRoom(target);
		}
	}

	/**
	 * Builds a text message with a random UUID, the current time, the target room and the current
	 * user, and sends it; empty or null text is ignored.
	 */
	private void sendTextMessage(String text) {
		if (!TextUtils.isEmpty(text)) {

			TaldelorTextMessage message = new TaldelorTextMessage(UUID
					.randomUUID().toString(), TimeUtil.getCurrentTime(),target,
					new TaldelorUser(getApi().getUsername()));
			message.setText(text);
			getApi().sendMessageToTarget(message);
			// Kept locally as well, so the next history refresh includes it; native code gets it
			// from onSendMessage.
			msgList.add(message);
			if (edit != null) {
				edit.setText("");
			}
		}
	}

	@Override
	public void onReceiveVoiceMessage(String appKey, String username,
			TaldelorTargetable sender, TaldelorTargetable target) {

	}

	@Override
	public void onStartTalkTo(String appKey, String username, TaldelorTargetable target,
			WhineMode mode, boolean isRealTime) {

	}

	@Override
	public void onStopTalkTo(String appKey, String username, TaldelorTargetable target,
			WhineMode mode, boolean isRealTime, TaldelorVoiceMessage voiceMessage, long duration,
			int code) {

	}

	@Override
	public void onVoiceMessageEnd(String appKey, String username,
			TaldelorTargetable sender, TaldelorTargetable target) {

	}

	/**
	 * Opens the conversation screen with the platform channel and the character name, zone name
	 * and VIP level, each keyed by a localized string resource.
	 */
	public void mechatsdkstart() {
		MCOnlineConfig onlineConfig = new MCOnlineConfig();
		onlineConfig.setChannel(GameConfig.platform_value);
		Map<String, String> extraParams = new HashMap<String, String>();
		
		extraParams.put(getResources().getString(R.string.char_name), charname);
		extraParams.put(getResources().getString(R.string.zone_name), zone_name);
		extraParams.put(getResources().getString(R.string.vip_level), vip_level);
		onlineConfig.setExtraParams(extraParams);
		MCClient.startMCConversationActivity(onlineConfig);

	}
}
