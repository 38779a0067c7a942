/*
 * Lets native update code and the Java UI talk both ways: Java starts the updater through
 * getupdateinfo and update, and the updater reports back through sendMessage.
 */
package com.soldeza.bloodgold;

import android.os.Handler;
import android.os.Message;

public class JniInterFace {

    private static Handler mHandler;
    /**
     * Must run before the updater reports anything, since sendMessage posts through the Handler
     * stored here.
     */
    public static void init(Handler handler) {
        mHandler = handler;
    }

    // Called by the native updater to post its reports to updateActivity's handler.
    private static void sendMessage(int what, int arg1, int arg2, String obj) {
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        msg.sendToTarget();
    }

    public static native void getupdateinfo(String platform, String listUrl, String root, String downloadInfoPath, String versionFilePath);
    public static native void update();
}
