/*
 * Android Service that keeps a chat user logged in through the TaldelorAPI held in the static api
 * field. The static login swaps in a new api for the username, tears the old one down, saves the
 * name to SharedPreferences and starts this service with ACTION_LOGIN. logout reverses these steps
 * and sends ACTION_LOGOUT. While it runs, the service listens for login results and connectivity
 * changes. It starts or stops KeepAlive, an alarm-driven receiver that calls api.login every ten
 * seconds.
 */
package com.soldeza.zuiwuxia.uc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.taldelor.api.Taldelor;
import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorLoginListener;

import java.util.UUID;

public class TaldelorService extends Service implements TaldelorLoginListener {
    /**
     * Read once, at class load, from the system display metrics; dipToPixel and pixelToDip use it.
     */
    static final float scale = Resources.getSystem().getDisplayMetrics().density;

    public final static String ACTION_LOGIN = "com.taldelor.action_login";
    public final static String ACTION_LOGOUT = "com.taldelor.action_logout";
    public final static String EXTRA_USERNAME = "extra_username";

    /**
     * Name of the SharedPreferences file that saveUser, getUser and clearUser share.
     */
    private final static String CONFIG = "login_config";

    /**
     * Shared by the static helpers, the service instance and KeepAlive. It is null before login
     * and after logout, and every reader here checks for null first.
     */
    public static TaldelorAPI api;

    private NetworkReceiver networkReceiver;

    /**
     * Registered at runtime rather than in the manifest. Its action has ACTION_STAMP appended, a
     * UUID generated once per process, so the action string differs each time the process starts.
     */
    public static class KeepAlive extends BroadcastReceiver {
        public final static String ACTION_KEEP_ALIVE = "com.taldelor.sdk.action_keep_alive";

        /**
         * Single instance shared by start and stop. stopKeepAlive unregisters it and sets it to
         * null, so the next start registers a fresh one.
         */
        private static KeepAlive keep;

        public static String ACTION_STAMP = UUID.randomUUID().toString();

        /**
         * Guards both start and stop, so repeated calls register the receiver and alarm once and
         * unregister at most once.
         */
        public static boolean isStart = false;

        public static void startKeepAlive(Context context) {
            // onHandleIntent定时执行api.login
            if (!isStart) {
                if (keep == null) {
                    keep = new KeepAlive();
                }

                isStart = true;
                AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                IntentFilter filter = new IntentFilter(ACTION_KEEP_ALIVE + "." + ACTION_STAMP);
                context.registerReceiver(keep, filter);
                Intent intent1 = new Intent();
                intent1.setAction(ACTION_KEEP_ALIVE + "." + ACTION_STAMP);
                // Request code 0 plus the same action give an equal PendingIntent, which lets
                // stopKeepAlive rebuild it and cancel this alarm.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent1, 0);
                // Fires at once and then every 10 000 ms, and RTC_WAKEUP wakes the device for each
                // firing.
                am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                        10 * 1000, pi);
                Log.d("heart", "START keepalive");
            }
        }

        public static void stopKeepAlive(Context context) {
            // 关闭重连定时器
            if (isStart) {
                isStart = false;

                if (keep != null) {
                    context.unregisterReceiver(keep);
                    keep = null;
                }

                AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                Intent intent = new Intent();
                intent.setAction(ACTION_KEEP_ALIVE + "." + ACTION_STAMP);
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
                am.cancel(pi);

                Log.d("heart", "stop keepalive");
            }
        }

        /**
         * Acts only on the stamped keep-alive action, and only while api is non-null.
         */
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();
            if ((ACTION_KEEP_ALIVE + "." + ACTION_STAMP).equals(action) && api != null) {
                // 检查登录
                TaldelorService.api.login();
                Log.d("", "login alarm");
            }
        }
        
        
        @Override
        public void onReceive(Context context, Intent intent) {
            onHandleIntent(intent);
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts a sticky service, skips the action handling.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();

        // ACTION_LOGIN registers this service as a listener, so the login result reaches onLogin.
        // ACTION_LOGOUT only stops the timer, because logout has already torn down and cleared
        // api.
        if (ACTION_LOGIN.equals(action)) {
            // 执行登录操作
            if (api != null) {
                api.addLoginListener(this);
                api.login();
            }
        } else if (ACTION_LOGOUT.equals(action)) {
            KeepAlive.stopKeepAlive(this);
        }

        return super.onStartCommand(intent, flags, startId);
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Resumes a login if api was set before the service was created.
        if (api != null) {
            api.login();
            api.addLoginListener(this);
        }

        // The null check keeps this to one registration per service instance; onDestroy
        // unregisters it.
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
     * 登录Gotye
     */
    public static TaldelorAPI login(Context context, String username) {
        // If makeTaldelorAPIForUser returns the same object, nothing is torn down. Otherwise the
        // previous api loses all its listeners and is logged out before the new one is returned.
        TaldelorAPI lastApi = api;
        api = Taldelor.getInstance().makeTaldelorAPIForUser(username);
        if (lastApi != null && lastApi != api) {
            lastApi.removeAllChatListener();
            lastApi.removeAllLoginListener();
            lastApi.removeAllRoomListener();
            lastApi.removeAllUserListener();

            lastApi.logout();
        }

        // The name is saved before the service starts, so getUser returns it even while the login
        // is still pending.
        saveUser(context, username);

        Intent intent = new Intent(context, TaldelorService.class);
        intent.setAction(ACTION_LOGIN);
        intent.putExtra(EXTRA_USERNAME, username);
        context.startService(intent);
        return api;
    }

    public static void logout(Context context) {
        if (api != null) {
            api.removeAllChatListener();
            api.removeAllLoginListener();
            api.removeAllRoomListener();
            api.removeAllUserListener();

            api.logout();
            api = null;
        }

        clearUser(context);

        // Sent after api has been set to null, so the service's ACTION_LOGOUT branch only stops
        // KeepAlive.
        Intent intent = new Intent(context, TaldelorService.class);
        intent.setAction(ACTION_LOGOUT);
        context.startService(intent);
    }

    public static void clearUser(Context context) {
        SharedPreferences sp = context.getSharedPreferences(CONFIG, MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // clear removes every key in the file, not just username, and commit writes synchronously.
        ed.clear();
        ed.commit();
    }

    public static void saveUser(Context context, String username) {
        SharedPreferences sp = context.getSharedPreferences(CONFIG, MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("username", username);
        ed.commit();
    }

    /**
     * 得到缓存的username
     */
    public static String getUser(Context context) {
        SharedPreferences sp = context.getSharedPreferences(CONFIG, MODE_PRIVATE);
        // Null when no name has been saved, or after clearUser.
        return sp.getString("username", null);
    }

    /**
     * onLogin and onLogout both pass their code to checkLogin, which decides whether to start or
     * stop the timer.
     */
    @Override
    public void onLogin(String appKey, String username, int code) {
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
     * 对返回做判断，并控制定时器
     */
    private void checkLogin(int loginRet) {
        // With no network the timer stops. With a network, a code of 0 stops the timer and any
        // other code starts it; for example, onLogin with code 0 ends the ten-second retries.
        if (!isNetworkAvailable(this)) {
            KeepAlive.stopKeepAlive(this);
        }else {
            if (loginRet != 0) {
                KeepAlive.startKeepAlive(this);
            }else {
                KeepAlive.stopKeepAlive(this);
            }
        }
    }
    
    /**
     * Returns false when there is no active network; otherwise it reports whether that network is
     * available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connManager.getActiveNetworkInfo() != null) {
            return connManager.getActiveNetworkInfo().isAvailable();
        } 
        return false;
    }

    /**
     * 网络状态变化时，根据连接情况控制重连定时器
     */
    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (api != null) {
                boolean hasConnected = false;
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo.State state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                if (NetworkInfo.State.CONNECTED == state) {
                    hasConnected = true;
                }
                NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                state = mobile == null ? null : mobile.getState();
                if (NetworkInfo.State.CONNECTED == state) {
                    hasConnected = true;
                }

                // Online: stop the retries. Connected but offline: start the retries and also try
                // once immediately. No connection: stop the retries until connectivity returns.
                if (hasConnected) {
                    if (api.isOnline()) {
                        KeepAlive.stopKeepAlive(context);
                    }else {
                        KeepAlive.startKeepAlive(context);
                        api.login();
                    }
                } else {
                    KeepAlive.stopKeepAlive(context);
                }

            }
        }
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel, for example 11 dip at
     * density 1.5 gives 16.5 + 0.5 = 17.
     */
    public static int dipToPixel(int dip) {
        return (int) (dip * scale + 0.5f);
    }

    /**
     * Subtracts 0.5, then truncates after dividing, for example 17 px at density 1.5 gives 16.5 /
     * 1.5 = 11.
     */
    public static int pixelToDip(int px) {
        return (int) ((px - 0.5f) / scale);
    }
}
