/*
 * A dialog holding one ImageView that shows image bytes decoded as a bitmap. The thumbnail and the
 * full image both go through showImage, so a later call replaces what is shown, and null data
 * leaves the view as it is. setDownloadUrl gathers the downloaded chunks in memory and shows them
 * only if the download ends with code 0.
 */
package com.taldelor.gotyesdk_demo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 查看图片对话框：先显示缩略图，再显示原图（本地数据或下载）
 */
public class ShowPicDialog extends Dialog {

	private ImageView imageView;

	public ShowPicDialog(Context context) {
		super(context);
		imageView = new ImageView(context);
		setContentView(imageView);
	}

	public void setThumbData(byte[] thumbData) {
		showImage(thumbData);
	}

	public void setImageData(byte[] imageData) {
		showImage(imageData);
	}

	/**
	 * 下载原图，下载成功后显示
	 */
	public void setDownloadUrl(TaldelorAPI api, String url) {
		try {
			api.downloadRes(url, null, new TaldelorProgressListener() {
				// The buffer belongs to this listener, so each download collects into its own
				// buffer.
				ByteArrayOutputStream bout = new ByteArrayOutputStream();

				@Override
				public void onProgressUpdate(String appKey, String username,
						String resUrl, String resPath, long totalByte,
						long downloadByte, byte[] data, int offset, int length) {
					// Chunks are appended in the order they arrive, building the whole image.
					bout.write(data, offset, length);
				}

				@Override
				public void onDownloadRes(String appKey, String username,
						String resUrl, String resPath, int code) {
					if (code == 0) {
						setImageData(bout.toByteArray());
					}
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void showImage(byte[] data) {
		if (data != null) {
			imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0,
					data.length));
		}
	}
}
