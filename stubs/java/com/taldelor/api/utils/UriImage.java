package com.taldelor.api.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stands in for the chat SDK's image reader: an image behind a Uri as JPEG, scaled to fit and under a byte count. */
public class UriImage {
	private final Context context;
	private final Uri uri;

	public UriImage(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	/**
	 * The image subsampled to fit width x height, as JPEG with the quality lowered (down to 10)
	 * until it is at most maxBytes; an empty array when the Uri holds no readable image.
	 */
	public byte[] getResizedImage(int width, int height, int maxBytes) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(options);
			options.inSampleSize = 1;
			while (options.outWidth / options.inSampleSize > width
					|| options.outHeight / options.inSampleSize > height) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			Bitmap bitmap = decode(options);
			if (bitmap == null) {
				return new byte[0];
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int quality = 90;; quality -= 10) {
				out.reset();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
				if (out.size() <= maxBytes || quality <= 10) {
					return out.toByteArray();
				}
			}
		} catch (IOException e) {
			return new byte[0];
		}
	}

	private Bitmap decode(BitmapFactory.Options options) throws IOException {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}
}
