/*
 * Static bridge between native code and the Android side. Most methods pack their arguments into a
 * Message whose what code comes from bloodgolduc, then post it to the Handler given to init, so
 * the work runs on that Handler's thread. chatlogin, leavechatroom and find_env call bloodgolduc
 * directly instead. The public static fields hold values that other classes assign and the getters
 * return. init must run before any posting method, because each one calls mHandler.obtainMessage.
 * The native declarations carry results back the other way.
 */
package com.soldeza.bloodgold;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.soldeza.zuiwuxia.uc.bloodgolduc;

public class JniGuHelper {
    	
    /**
     * Set only by init; every posting method calls obtainMessage on it, so it must be set first or
     * the call throws NullPointerException.
     */
    private static Handler mHandler;
    /**
     * phoneinfo and netinfo are not assigned in this class; getphoneinfo and getnetinfo only read
     * them back.
     */
    public static String phoneinfo;
    public static String netinfo;
    /**
     * Holds the most recent result of find_env.
     */
    public static String select_value;
    /**
     * Returned by getchatstate; nothing in this class writes it.
     */
    public static int chat_state;
    public static void init(Handler handler) {
        mHandler = handler;
    }

    private static void showInputDialog(String title, String text) {
        Message msg = mHandler.obtainMessage();
        msg.what = bloodgolduc.SHOW_INPUT;
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", text);
        msg.setData(bundle);
        msg.sendToTarget();
    }
    /**
     * The path travels as msg.obj rather than in a Bundle, so the handler must read it from obj.
     */
    private static void videoPlay(String videoPath) {
    	Message msg = mHandler.obtainMessage();
        msg.what = bloodgolduc.PLAY_VIDEO;
        msg.obj = videoPath;
        msg.sendToTarget();
    }
    
    /**
     * Some Bundle keys differ from the parameter names, for example char_level is stored under
     * "level", so the handler must use the key names shown here.
     */
    private static void chongzhi(int rmb, boolean firstcharge, String charname, int char_level, int userid, int zoneid, String servertime, int waresid)
    {
    	Message msg = mHandler.obtainMessage();
    	msg.what = bloodgolduc.CHONGZHI;
    	Bundle bundle = new Bundle();
    	bundle.putInt("rmb", rmb);
    	bundle.putString("charname", charname);
    	bundle.putInt("level", char_level);
    	bundle.putInt("userid", userid);
    	bundle.putInt("zoneid", zoneid);
    	bundle.putBoolean("firstcharge", firstcharge);
    	bundle.putString("servertime", servertime);
    	bundle.putInt("waresid", waresid);
    	msg.setData(bundle);
    	msg.sendToTarget();
    }
    
    private static void badsystemdata()
    {
    	Message msg = mHandler.obtainMessage();
    	msg.what = bloodgolduc.BAD_SYSTEM_DATA;
    	msg.sendToTarget();
    }
    
    /**
     * flag is stored under "_id" and cur_gold under "balance", so the receiving handler reads
     * those keys, not the parameter names.
     */
    private static void userinfo(int flag, int user_id, String char_name, int level, int zone_id, String zone_name, int cur_gold, int vip_level)
    {
    	Message msg = mHandler.obtainMessage();
    	msg.what = bloodgolduc.GET_USERINFO;
    	Bundle bundle = new Bundle();
    	bundle.putInt("_id", flag);
    	bundle.putInt("userid", user_id);
    	bundle.putString("charname", char_name);
    	bundle.putInt("level", level);
    	bundle.putInt("zoneid", zone_id);
    	bundle.putString("zonename", zone_name);
    	bundle.putInt("balance", cur_gold);
    	bundle.putInt("vip", vip_level);
    	
        msg.setData(bundle);
        msg.sendToTarget();
    }
    
    
    /**
     * Like videoPlay, the token rides in msg.obj with no Bundle.
     */
    private static void sendtoken(String token)
    {
    	Message msg = mHandler.obtainMessage();
    	msg.what = bloodgolduc.SEND_TOKEN;
    	msg.obj = token;
    	msg.sendToTarget();
    }
    
    private static void loginout()
    {
    	Message msg = mHandler.obtainMessage();
    	msg.what = bloodgolduc.LOGIN_OUT;
    	msg.sendToTarget();
    }
    
    public static String getphoneinfo()
    {
    	return phoneinfo;
    }

    public static String getnetinfo()
    {
    	return netinfo;
    }
    
    /**
     * Looks the key up through bloodgolduc, keeps the answer in select_value and returns that same
     * value.
     */
    public static String find_env(String key)
    {
    	select_value = bloodgolduc.find_env_by_key(key);
    	return select_value;     	    	
    }
    
    /**
     * Calls bloodgolduc on the caller's own thread instead of posting to the handler, unlike most
     * methods here.
     */
    private static void chatlogin(String username, int zoneid)
    {
    	bloodgolduc.chat_login(username);
    }
    
    private static void sendchatmessage(String message)
    {
    	Message msg = mHandler.obtainMessage();
    	msg.what = bloodgolduc.SEND_CHAT_MESSAGE;
    	msg.obj = message;
    	msg.sendToTarget();
    }
    
    private static int getchatstate()
    {
    	return chat_state;
    }
    
    /**
     * Also a direct call on the caller's thread, not routed through mHandler.
     */
    private static void leavechatroom()
    {
    	bloodgolduc.leaveRoom();
    }
    
    private static void mechatstart()
    {
    	Message msg = mHandler.obtainMessage();
    	msg.what = bloodgolduc.MECHAT_START;
    	msg.sendToTarget();
    }
    
    private static void gamelogin()
    {
    	Message msg = mHandler.obtainMessage();
    	msg.what = bloodgolduc.LOGIN_GAME;
    	msg.sendToTarget();
    }

    /**
     * Declared native, so their bodies are implemented in native code; they carry finished
     * actions, input text, resource paths, the version, received chat messages and tokens back to
     * it.
     */
    public static native void gameFinish();
    public static native void videoFinish();
    public static native void inputFinish(String value);
    public static native void getResPath(String srcPath, String dstPath, boolean sd_useable);
    public static native void gameVersion(String version);
    public static native void getReceiveMessage(String sendname, String message, long time);
    public static native void token2Server(String token, String user);
}
