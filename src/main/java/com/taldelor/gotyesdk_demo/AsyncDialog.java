/*
 * Shows a non-cancelable progress dialog while a task runs on a new thread, then posts after, if
 * one is given, to the main looper. The dialog stays up until dismissDialog.
 */
package com.taldelor.gotyesdk_demo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 进度对话框，后台线程执行任务，完成后在主线程执行after<br>
 * 对话框一直显示，直到调用dismissDialog
 */
public class AsyncDialog {

	private Context context;
	private ProgressDialog dialog;
	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncDialog(Context context) {
		this.context = context;
	}

	public void runAsync(final Runnable task, final Runnable after, int messageId) {
		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(messageId));
		dialog.setCancelable(false);
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				task.run();
				if (after != null) {
					handler.post(after);
				}
			}
		}).start();
	}

	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			// Nulling the field makes a second dismissDialog call do nothing.
			dialog = null;
		}
	}
}
