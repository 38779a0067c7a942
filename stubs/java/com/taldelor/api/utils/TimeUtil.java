package com.taldelor.api.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stands in for the chat SDK's time helper; times are in seconds. */
public class TimeUtil {
	public static long getCurrentTime() {
		return System.currentTimeMillis() / 1000;
	}

	public static String secondsToStringFromServer(long seconds, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
	}
}
