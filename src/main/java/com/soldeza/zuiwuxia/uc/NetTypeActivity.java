/*
 * Names the active network's type as ConnectivityManager reports it, such as "WIFI", or returns
 * "none" when no network is active.
 */
package com.soldeza.zuiwuxia.uc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetTypeActivity {
	public static String checkNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return "none";
		}
		return info.getTypeName();
	}
}
