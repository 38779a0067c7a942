/*
 * Static helpers and a background service share one TaldelorAPI in the static api field. login and
 * logout replace or clear that field, remember or forget the username in the "login_config"
 * preferences, and start this service with ACTION_LOGIN or ACTION_LOGOUT; appStart logs in the
 * remembered user. While running, the service follows login results and connectivity changes. When
 * the network is up but the api is not logged in, it runs the KeepAlive alarm that calls login
 * every 10 seconds, and stops the alarm once login succeeds or the network drops. KeepAlive keeps
 * its state in static fields, so start and stop calls from any context act on one alarm.
 */
package com.taldelor.gotyesdk_demo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.taldelor.api.Taldelor;
import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorLoginListener;

import java.util.UUID;

/**
 * 后台服务类
 * 1.维持后台服务稳定<br>
 * 2.网络状态变化时，已联网但未登录则启动keepalive保持心跳连接，已登录或断网后停止keepalive<br>
 * 3.向LoginActivity提供登录接口<br>
 * 4.提供appStart接口，APP启动时自动登录上一个用户
 * 
 */
public class TaldelorService extends Service implements TaldelorLoginListener{
	
	public static final String ACTION_LOGIN = "com.taldelor.action_login";
	public static final String ACTION_LOGOUT = "com.taldelor.action_logout";
	public static final String EXTRA_USERNAME = "extra_username";
	/**
	 * LoginActivity reads this field to decide whether a session already exists.
	 */
	public static TaldelorAPI api = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only driven through startService intents.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		} else {
			String action = intent.getAction();
			if (ACTION_LOGIN.equals(action)) {
				// ACTION_LOGIN registers the service for login results before calling login, so
				// checkLogin can react to the outcome.
				if (api != null) {
					api.addLoginListener(this);
					api.login();
				}
			} else if (ACTION_LOGOUT.equals(action)) {
				KeepAlive.stopKeepAlive(this);
			}
			return super.onStartCommand(intent, flags, startId);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// If the service is created while an api already exists, for example after a restart, the
		// login is resumed at once.
		if (api != null) {
			api.login();
			api.addLoginListener(this);
		}
		// The connectivity receiver is registered once per service instance and unregistered in
		// onDestroy.
		if (networkReceiver == null) {
			networkReceiver = new NetworkReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkReceiver, filter);
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (api != null) {
			api.removeLoginListener(this);
		}
		KeepAlive.stopKeepAlive(this);
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
	}
	
	/**
	 * APP启动时自动登录上一个用户
	 * @param context 上下文对象
	 */
	public static void appStart(final Context context) {
		// getUser returns null when nothing is saved. isEmpty treats null and "" alike, so no
		// login starts in either case.
		final String lastUser = getUser(context);
		if (!TextUtils.isEmpty(lastUser)) {
			login(context, lastUser);
		}
	}

	/**
	 * 登录用户
	 * @param context 上下文对象
	 * @param username 用户名
	 */
	public static TaldelorAPI login(Context context, String username) {
		// The new api replaces the static field before the old one is shut down. The old instance
		// is cleared and logged out unless it is the new one.
		TaldelorAPI lastApi = api;
		api = Taldelor.getInstance().makeTaldelorAPIForUser(username);
		// If the factory hands back the same instance, it is kept and not logged out.
		if (lastApi != null && lastApi != api) {
			lastApi.removeAllChatListener();
			lastApi.removeAllLoginListener();
			lastApi.removeAllRoomListener();
			lastApi.removeAllUserListener();
			lastApi.logout();
		}
		
		// The name is saved so that appStart can log the same user in again later.
		saveUser(context, username);

		Intent intent = new Intent(context, TaldelorService.class);
		intent.setAction(ACTION_LOGIN);
		intent.putExtra(EXTRA_USERNAME, username);
		context.startService(intent);
		
		return api;
	}
	
	/**
	 * 登出并清空记录的用户信息
	 * @param context 上下文对象
	 */
	public static void logout(Context context) {
		// Every listener is removed, including those registered by activities, so open screens
		// stop receiving callbacks from this instance.
		if (api != null) {
			api.removeAllChatListener();
			api.removeAllLoginListener();
			api.removeAllRoomListener();
			api.removeAllUserListener();
			api.logout();
			api = null;
		}
		
		clearUser(context);
		
		Intent intent = new Intent(context, TaldelorService.class);
		intent.setAction(ACTION_LOGOUT);
		context.startService(intent);
	}
	
	
	/**
	 * 清空记忆的用户名
	 * @param context 上下文对象
	 */
	public static void clearUser(Context context) {
		SharedPreferences sp = context.getSharedPreferences(CONFIG, MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// clear removes every key in this preferences file, not only the username.
		ed.clear();
		ed.commit();
	}
	
	/**
	 * 记忆用户名
	 * @param context 上下文对象
	 * @param username 用户名
	 */
	public static void saveUser(Context context, String username) {
		SharedPreferences sp = context.getSharedPreferences(CONFIG, MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("username",username);
		ed.commit();
	}
	
	/**
	 * 获取记忆的用户名
	 * @param context 上下文环境
	 * @return 记录的用户名
	 */
	public static String getUser(Context context) {
		SharedPreferences sp = context.getSharedPreferences(CONFIG, MODE_PRIVATE);
		return sp.getString("username", null);
	}
	
	private static final String CONFIG = "login_config";
	private NetworkReceiver networkReceiver;
	
	@Override
	public void onLogin(String appKey, String username, int code) {
		// Callbacks are ignored while no api is held.
		if (api != null) {
			checkLogin(code);
		}
	}

	@Override
	public void onLogout(String appKey, String username, int code) {
		if (api != null) {
			checkLogin(code);
		}
	}
	
	
	/**
	 * When offline, the alarm stops. When online, a non-zero code starts it and code 0 stops it.
	 * Example: a failed login with code 1 while on Wi-Fi starts the 10-second retries.
	 */
	private void checkLogin(int code) {
		if (!TaldelorService.isNetworkAvailable(this)) {
			KeepAlive.stopKeepAlive(this);
		} else {
			if (code != 0) {
				KeepAlive.startKeepAlive(this);
			} else {
				KeepAlive.stopKeepAlive(this);
			}
		}
	}
	
	private class NetworkReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The network counts as up when either Wi-Fi or mobile data reports CONNECTED.
			if (api != null) {
				boolean success = false;
				
				ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
				
				// 检测wifi网络  
				NetworkInfo.State state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();  
				if (NetworkInfo.State.CONNECTED == state) {  
					success = true;
				}  
				
				// 检测3G网络  
		        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		        // Devices without mobile data can return null here, which the code treats as not
		        // connected.
		        state = mobile == null ? null : mobile.getState();
		        if (NetworkInfo.State.CONNECTED == state) {  
		        	success = true;
		        }  
				
		        if (success) {
		        	// If already online, the alarm is not needed. Otherwise the alarm starts and
		        	// login is also tried at once, without waiting for the first tick.
		        	if (api.isOnline()) {
						TaldelorService.KeepAlive.stopKeepAlive(context);
					} else {
			        	TaldelorService.KeepAlive.startKeepAlive(context);
			        	api.login();
			        }
		        } else {
		        	TaldelorService.KeepAlive.stopKeepAlive(context);
		        }
		        
			}
		}
	}

	/**
	 * 检测当前网络是否可用
	 * @param context 上下文对象
	 * @return 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
	      ConnectivityManager connectivity = (ConnectivityManager) context
	                      .getSystemService(Context.CONNECTIVITY_SERVICE);
	      // getActiveNetworkInfo is null when there is no default network, which gives false.
	      if (connectivity.getActiveNetworkInfo() != null) {
	          return connectivity.getActiveNetworkInfo().isAvailable(); 
	      }
	      return false;
	  } 
	
	/**
	 * 心跳连接
	 */
	public static class KeepAlive extends BroadcastReceiver 
	{
		/**
		 * The random suffix is chosen each time the class is loaded, so the alarm action is unique
		 * to this process. Start and stop rebuild the same string so their intents match.
		 */
		public static String ACTION_STAMP = UUID.randomUUID().toString();
		public static final String ACTION_KEEP_ALIVE = "com.taldelor.sdk.action_keep_alive";

		private static KeepAlive keep;

		/**
		 * isStart keeps repeated start calls from registering the receiver twice, and makes stop
		 * do nothing when the alarm is not running.
		 */
		public static boolean isStart = false;
		
		/**
		 * 开始心跳连接
		 * @param context
		 */
		public static void startKeepAlive(Context context) {
			if (!isStart) {
				if (keep == null) {
					keep = new KeepAlive();
				}
				isStart = true;
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		        
		        IntentFilter filter = new IntentFilter(ACTION_KEEP_ALIVE + "." + ACTION_STAMP);
		        context.registerReceiver(keep,filter);

		        Intent i = new Intent();
		        i.setAction(ACTION_KEEP_ALIVE+"." + ACTION_STAMP);
		        PendingIntent pi=PendingIntent.getBroadcast(context, 0, i, 0);
		        // The first alarm is due immediately, then it repeats every 10,000 ms and can wake
		        // the device.
		        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() ,10000, pi);
		        Log.d("heart", "START keepalive");
			}
		}
		
		/**
		 * 停止心跳连接
		 * @param context 
		 */
		public static void stopKeepAlive(Context context) {
			if (isStart) {
				isStart = false;
				if (keep != null) {
					context.unregisterReceiver(keep);
					keep = null;
				}
				
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent i = new Intent();
				i.setAction(ACTION_KEEP_ALIVE+"." + ACTION_STAMP);
				// An intent with the same action and request code 0 matches the PendingIntent
				// given to setRepeating, so cancel removes that alarm.
				PendingIntent pi=PendingIntent.getBroadcast(context, 0, i, 0);
				am.cancel(pi);
				
				Log.d("heart", "stop keepalive");
			}
		}

		protected void onHandleIntent(Intent intent) {
			String action = intent.getAction();
			// Only the stamped action of this process triggers a login attempt, and only while an
			// api exists.
			if ((ACTION_KEEP_ALIVE + "." + ACTION_STAMP).equals(action)) {
				if(api != null) {
					api.login();
					Log.d("", "login alarm");
				}
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			onHandleIntent(intent);
		}
	

	}
}
