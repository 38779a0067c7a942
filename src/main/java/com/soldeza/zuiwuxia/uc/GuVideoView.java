/*
 * A SurfaceView that plays one video from an asset file descriptor and reports when it ends.
 * setVideo only stores the descriptor, and the MediaPlayer is built and started in surfaceCreated,
 * so both setVideo and setOnFinishListener must be called before the surface exists. On completion
 * the player is released before the listener hears of it.
 */
package com.soldeza.zuiwuxia.uc;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class GuVideoView extends SurfaceView implements SurfaceHolder.Callback {
	public interface OnFinishListener {
		void onVideoFinish();
	}

	private OnFinishListener listener;
	private AssetFileDescriptor afd;
	private MediaPlayer player;

	public GuVideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setOnFinishListener(OnFinishListener l) {
		listener = l;
	}

	// The video starts once the surface exists.
	public void setVideo(AssetFileDescriptor fd) {
		afd = fd;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				listener.onVideoFinish();
			}
		});
		try {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			player.setDisplay(holder);
			player.prepare();
			player.start();
		} catch (IOException e) {
			// A failure to open or prepare is only logged, and no finish is reported.
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
