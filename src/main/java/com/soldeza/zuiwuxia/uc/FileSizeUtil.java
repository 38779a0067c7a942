package com.soldeza.zuiwuxia.uc;

import java.io.File;

public class FileSizeUtil {
	public static boolean a = false;
	public static boolean b = false;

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
