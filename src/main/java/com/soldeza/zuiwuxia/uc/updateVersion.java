/*
 * Downloads a new APK and hands it to the system installer. onCreate reads the url and target
 * folder from the intent extras and starts a worker thread. download streams the file into that
 * folder and posts KB progress to the UI thread after each chunk. At the end it opens the file
 * with the package-archive MIME type and finishes; an IOException shows the download error text
 * instead.
 */
package com.soldeza.zuiwuxia.uc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class updateVersion extends Activity {
	private ProgressBar pb;
	private TextView tv;
	private TextView tv1;
	private String url;
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pb = (ProgressBar) findViewById(R.id.down_pb);
		tv = (TextView) findViewById(R.id.tv);
		tv1 = (TextView) findViewById(R.id.tv1);
		Bundle bundle = getIntent().getExtras();
		url = bundle.getString("url");
		path = bundle.getString("path");
		new Thread(new Runnable() {
			public void run() {
				download();
			}
		}).start();
	}

	private void download() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Length in whole KB, so 5000 bytes gives 4; an unknown length of -1 gives 0 by
			// integer division.
			final int total = conn.getContentLength() / 1024;
			InputStream is = conn.getInputStream();
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The file name is whatever follows the last slash, so a/b/c.apk gives c.apk.
			final File file = new File(dir, url.substring(url.lastIndexOf("/") + 1));
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[7 * 1024];
			int count = 0;
			int done = 0;
			while ((count = is.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
				done += count;
				// A final copy of the count for each chunk, so each posted Runnable shows the
				// progress at its own chunk.
				final int kb = done / 1024;
				runOnUiThread(new Runnable() {
					public void run() {
						pb.setMax(total);
						pb.setProgress(kb);
						tv1.setText(getResources().getString(R.string.cur_process) + kb + "KB/" + total + "KB");
					}
				});
			}
			fos.close();
			is.close();
			conn.disconnect();
			runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					startActivity(intent);
					updateVersion.this.finish();
				}
			});
		} catch (IOException e) {
			runOnUiThread(new Runnable() {
				public void run() {
					tv.setText(getResources().getString(R.string.download_error));
					tv1.setText("");
				}
			});
		}
	}
}
