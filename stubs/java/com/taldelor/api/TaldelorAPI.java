package com.taldelor.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;
import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.utils.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stands in for the chat SDK's per-user client. Requests go to the in-process TaldelorServer;
 * every answer reaches the listeners through the main looper, and a cancelled future drops it.
 */
public class TaldelorAPI {
	/** The microphone and speaker stand-ins: silence as 16-bit PCM at 8 kHz, 16 bytes a millisecond. */
	static final int BYTES_PER_MS = 16;
	private static final int CHUNK = 4096;

	private final String username;
	private final Handler main = new Handler(Looper.getMainLooper());
	final CopyOnWriteArrayList<TaldelorChatListener> chatLs = new CopyOnWriteArrayList<TaldelorChatListener>();
	final CopyOnWriteArrayList<TaldelorLoginListener> loginLs = new CopyOnWriteArrayList<TaldelorLoginListener>();
	final CopyOnWriteArrayList<TaldelorRoomListener> roomLs = new CopyOnWriteArrayList<TaldelorRoomListener>();
	final CopyOnWriteArrayList<TaldelorUserListener> userLs = new CopyOnWriteArrayList<TaldelorUserListener>();

	/** The answer to a login that has not reached the listeners yet. */
	TaldelorRequestFuture loginOwed;

	private TaldelorTargetable talkTarget;
	private WhineMode talkMode;
	private boolean talkRealtime;
	private long talkMax, talkStart;
	private Runnable playStop;

	TaldelorAPI(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	String key() {
		return Taldelor.getInstance().appKey;
	}

	public boolean isOnline() {
		return TaldelorServer.isOnline(this);
	}

	public TaldelorRequestFuture login() {
		return TaldelorServer.login(this);
	}

	public TaldelorRequestFuture logout() {
		return TaldelorServer.logout(this);
	}

	public void addChatListener(TaldelorChatListener l) {
		chatLs.addIfAbsent(l);
	}

	public void removeChatListener(TaldelorChatListener l) {
		chatLs.remove(l);
	}

	public void removeAllChatListener() {
		chatLs.clear();
	}

	public void addLoginListener(TaldelorLoginListener l) {
		loginLs.addIfAbsent(l);
	}

	public void removeLoginListener(TaldelorLoginListener l) {
		loginLs.remove(l);
	}

	public void removeAllLoginListener() {
		loginLs.clear();
	}

	public void addRoomListener(TaldelorRoomListener l) {
		roomLs.addIfAbsent(l);
	}

	public void removeRoomListener(TaldelorRoomListener l) {
		roomLs.remove(l);
	}

	public void removeAllRoomListener() {
		roomLs.clear();
	}

	public void addUserListener(TaldelorUserListener l) {
		userLs.addIfAbsent(l);
	}

	public void removeUserListener(TaldelorUserListener l) {
		userLs.remove(l);
	}

	public void removeAllUserListener() {
		userLs.clear();
	}

	/** Page numbers start at 0, 16 rooms a page. */
	public TaldelorRequestFuture getRoomList(int page) {
		return TaldelorServer.roomList(this, page);
	}

	public TaldelorRequestFuture enterRoom(TaldelorRoom room) {
		return TaldelorServer.enter(this, room);
	}

	public TaldelorRequestFuture leaveRoom(TaldelorRoom room) {
		return TaldelorServer.leave(this, room);
	}

	public TaldelorRequestFuture getHistoryMessage(TaldelorTargetable target, String recordID, int count,
			boolean include) {
		return TaldelorServer.history(this, target, recordID, count, include);
	}

	public TaldelorRequestFuture sendMessageToTarget(TaldelorMessage message) {
		return TaldelorServer.send(this, message);
	}

	public TaldelorRequestFuture report(TaldelorUser user, int type, String text, TaldelorMessage message) {
		return TaldelorServer.report(this, user, type, text, message);
	}

	/**
	 * Streams a resource the server keeps, an http(s) URL (read on a worker thread) or a file URL
	 * or path, in chunks, also writing it to path when that is not null.
	 */
	public TaldelorRequestFuture downloadRes(final String url, final String path,
			final TaldelorProgressListener listener) throws IOException {
		if (url == null) {
			throw new IOException("no url");
		}
		final TaldelorRequestFuture f = new TaldelorRequestFuture();
		final URL http = url.startsWith("http://") || url.startsWith("https://") ? new URL(url) : null;
		Runnable job = () -> {
			int code = 0;
			try {
				InputStream in;
				long total;
				if (http != null) {
					HttpURLConnection c = (HttpURLConnection) http.openConnection();
					in = c.getInputStream();
					total = c.getContentLengthLong();
				} else if (url.startsWith(TaldelorServer.RES)) {
					byte[] data = TaldelorServer.resource(url);
					if (data == null) {
						throw new FileNotFoundException(url);
					}
					in = new ByteArrayInputStream(data);
					total = data.length;
				} else {
					File file = new File(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
					in = new FileInputStream(file);
					total = file.length();
				}
				try (InputStream s = in; OutputStream out = path == null ? null : new FileOutputStream(path)) {
					byte[] buf = new byte[CHUNK];
					long done = 0;
					for (int n; (n = s.read(buf)) > 0 && !f.isCancelled();) {
						if (out != null) {
							out.write(buf, 0, n);
						}
						final byte[] chunk = Arrays.copyOf(buf, n);
						final long sofar = done += n;
						post(f, () -> listener.onProgressUpdate(key(), username, url, path, total, sofar, chunk, 0,
								chunk.length));
					}
				}
			} catch (IOException e) {
				code = 1;
			}
			final int result = code;
			post(f, () -> listener.onDownloadRes(key(), username, url, path, result));
		};
		if (http != null) {
			new Thread(job, "download").start();
		} else {
			job.run();
		}
		return f;
	}

	/** The microphone stand-in records silence from now until stopTalk. */
	public void startTalkTo(final TaldelorTargetable target, final WhineMode mode, final boolean realtime,
			long maxMillis) {
		if (talkTarget != null) {
			return;
		}
		talkTarget = target;
		talkMode = mode;
		talkRealtime = realtime;
		talkMax = maxMillis;
		talkStart = SystemClock.uptimeMillis();
		post(chatLs, l -> l.onStartTalkTo(key(), username, target, mode, realtime));
		if (realtime) {
			TaldelorServer.talk(this, target, true);
		}
	}

	public void stopTalk() {
		final TaldelorTargetable target = talkTarget;
		if (target == null) {
			return;
		}
		talkTarget = null;
		final WhineMode mode = talkMode;
		final boolean realtime = talkRealtime;
		long held = SystemClock.uptimeMillis() - talkStart;
		final int code = held > talkMax ? 504 : 0;
		final long duration = Math.min(held, talkMax);
		TaldelorVoiceMessage voice = null;
		if (realtime) {
			TaldelorServer.talk(this, target, false);
		} else {
			voice = new TaldelorVoiceMessage(UUID.randomUUID().toString(), TimeUtil.getCurrentTime(), target,
					new TaldelorUser(username));
			int size = (int) duration * BYTES_PER_MS;
			ByteArrayOutputStream data = new ByteArrayOutputStream(size);
			data.write(new byte[size], 0, size);
			voice.setVoiceData(data);
			voice.setDuration(duration);
		}
		final TaldelorVoiceMessage message = voice;
		post(chatLs, l -> l.onStopTalkTo(key(), username, target, mode, realtime, message, duration, code));
	}

	/** The speaker stand-in reads the stream, then plays it for its length as 8 kHz 16-bit PCM. */
	public void startPlayStream(InputStream in, final TaldelorStreamPlayListener listener) {
		stopPlayStream();
		long bytes = 0;
		try {
			byte[] buf = new byte[CHUNK];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes += n;
			}
		} catch (IOException e) {
			// plays what was read
		}
		playStop = new Runnable() {
			@Override
			public void run() {
				if (playStop == this) {
					playStop = null;
				}
				listener.onPlayStop();
			}
		};
		main.post(listener::onPlayStart);
		main.postDelayed(playStop, bytes / BYTES_PER_MS);
	}

	public void stopPlayStream() {
		if (playStop != null) {
			main.removeCallbacks(playStop);
			main.post(playStop);
			playStop = null;
		}
	}

	/** Posts r to the main looper unless f is cancelled by then. */
	void post(final TaldelorRequestFuture f, final Runnable r) {
		main.post(() -> {
			if (!f.isCancelled()) {
				r.run();
			}
		});
	}

	/** Posts c for each of the listeners there are when it runs. */
	<L> TaldelorRequestFuture post(final List<L> listeners, final Consumer<L> c) {
		return post(new TaldelorRequestFuture(), listeners, c);
	}

	/** The same, answering f. */
	<L> TaldelorRequestFuture post(final TaldelorRequestFuture f, final List<L> listeners, final Consumer<L> c) {
		post(f, () -> {
			for (L l : listeners) {
				c.accept(l);
			}
		});
		return f;
	}
}
