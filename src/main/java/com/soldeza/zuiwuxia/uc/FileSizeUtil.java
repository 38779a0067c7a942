package com.soldeza.zuiwuxia.uc;

import java.io.File;

public class FileSizeUtil {
	// Set by a recharge request: back in the game, the connect-server tip shows once.
	public static boolean show_connect_tip = false;
	// When set, the game opens straceActivity as it stops.
	public static boolean strace_on_stop = false;

	// Size of a file or, counted through its subfolders, a folder, in MB.
	public static double getAutoFileOrFilesSize(String path) {
		return getSize(new File(path)) / 1024.0 / 1024.0;
	}

	private static long getSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] list = file.listFiles();
		if (list != null) {
			for (File f : list) {
				size += getSize(f);
			}
		}
		return size;
	}
}
