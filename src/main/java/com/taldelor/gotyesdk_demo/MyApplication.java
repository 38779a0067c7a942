/*
 * Starts the chat service through TaldelorService.appStart as the process starts, and offers a
 * helper that builds an error AlertDialog whose one button just closes it.
 */
package com.taldelor.gotyesdk_demo;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;

import com.taldelor.gotyeapi.demo.R;

/**
 * Demo的Application，启动时自动登录上一个用户
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		TaldelorService.appStart(this);
	}

	/**
	 * 创建错误提示对话框
	 * @param messageId 提示文字
	 */
	public static AlertDialog createErrorDialog(Context context, int messageId) {
		return new AlertDialog.Builder(context).setMessage(messageId)
				.setPositiveButton(R.string.sure, null).create();
	}
}
