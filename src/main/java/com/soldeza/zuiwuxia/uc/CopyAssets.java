/*
 * Copies one asset out of the APK to a file on disk, creating the file's parent folders first; an
 * asset that cannot be opened is skipped without error.
 */
package com.soldeza.zuiwuxia.uc;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CopyAssets {
	public static void copy(Context context, String assetName, String folder, String fileName) throws IOException {
		InputStream is;
		try {
			is = context.getAssets().open(assetName);
		} catch (IOException e) {
			// A folder among the assets cannot be opened; it is passed over.
			return;
		}
		File file = new File(folder, fileName);
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buffer = new byte[7 * 1024];
		int count = 0;
		// Copies 7 KB at a time until read signals the end of the stream.
		while ((count = is.read(buffer)) > 0) {
			fos.write(buffer, 0, count);
		}
		fos.close();
		is.close();
	}
}
