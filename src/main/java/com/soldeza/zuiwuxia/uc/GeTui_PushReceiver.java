/*
 * Handles broadcasts from the push SDK. For a payload message, it sends a delivery receipt through
 * PushManager, logs the payload and then brings the game forward. If no process named
 * GameConfig.package_name is running, it launches WelcomeActivity. If that process is running but
 * its package is not on top of the task stack, it starts bloodgolduc with flags that reuse the
 * existing task. isRunning and isAppOnForeground both query ActivityManager and rely on
 * GameConfig.package_name having been set.
 */
package com.soldeza.zuiwuxia.uc;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.igexin.sdk.PushManager;

import java.util.List;

/**
 *  继承BroadcastReceiver，自定义接受个推透传消息广播
 */
public class GeTui_PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
        // Only action values 10001 and 10002 have branches; any other value falls to default and
        // does nothing.
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传（payload）数据
                byte[] payload = bundle.getByteArray("payload");
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // smartPush第三方回执调用接口
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                // Only the outcome of the receipt call is printed, and a false result does not
                // stop the launch logic below.
                System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));

                if (payload != null) {
                    // Decoded with the platform default charset and only logged, so the payload
                    // content has no effect on which activity starts.
                    String data = new String(payload);
                    Log.d("GetuiSdkDemo", "Got Payload:" + data);
                }
                
                if(!isRunning(context, GameConfig.package_name))
                {
                	Intent intent1 = new Intent();
            		intent1.setClass(context, WelcomeActivity.class);
            		// NEW_TASK is required because startActivity is called from a receiver's
            		// Context rather than from an Activity.
            		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		context.startActivity(intent1);
                	
                }else
                {
                	if(!isAppOnForeground(context))
                	{
                		Intent intent1 = new Intent();
                		intent1.setClass(context, bloodgolduc.class);
                		// NEW_TASK combined with RESET_TASK_IF_NEEDED brings the app's existing
                		// task to the front.
                		intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
                		context.startActivity(intent1);
                	}
                }
                break;
            case 10002:
                // 获取ClientID(CID)
                bundle.getString("clientid");
                break;
            default:
                break;
        }
    }
    
    /**
     * Compares each running process name for exact equality with packageName, so a process named
     * with a suffix such as ":push" does not count as a match.
     */
    public static boolean isRunning(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);        
        boolean isAppRunning = false;
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo rapi : infos){
            if(rapi.processName.equals(packageName)){
                isAppRunning = true;
            }
        }
        return isAppRunning;
    }
    
    /**
     * Asks for only the top task through getRunningTasks(1) and compares the package of its top
     * activity with GameConfig.package_name. An empty list yields false.
     */
    public boolean isAppOnForeground(Context context) {  
        ActivityManager activityManager = (ActivityManager) context  
                .getSystemService(Context.ACTIVITY_SERVICE);  
  
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);  
        if (tasksInfo.size() > 0) {  
            // 应用程序位于堆栈的顶层  
            if ((GameConfig.package_name).equals(tasksInfo.get(0).topActivity.getPackageName())) {  
                return true;  
            }  
        }  
        return false;  
    }  
}
