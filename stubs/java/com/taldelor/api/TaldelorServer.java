package com.taldelor.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.taldelor.api.bean.TaldelorImageMessage;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.net.TaldelorRequestFuture;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the chat SDK's cloud server: one in-process server shared by every TaldelorAPI,
 * holding the rooms (created by its operator), their members and history, the resources it
 * serves under res://&lt;id&gt; URLs and the reports. Codes: 0 done, 1 failed, 400 no such room,
 * 401 room full.
 */
public final class TaldelorServer {
	static final String RES = "res://";
	private static final int PAGE = 16;
	private static final int THUMB = 120;

	private static final Map<Long, Room> rooms = new LinkedHashMap<Long, Room>();
	private static final Set<TaldelorAPI> online = new HashSet<TaldelorAPI>();
	private static final Map<String, byte[]> resources = new HashMap<String, byte[]>();
	static final List<Report> reports = new ArrayList<Report>();
	private static long lastRecord, lastRes;

	private static final class Room {
		final long id;
		final String name, icon;
		final int limit;
		final boolean top;
		final Set<TaldelorAPI> members = new LinkedHashSet<TaldelorAPI>();
		final List<TaldelorMessage> history = new ArrayList<TaldelorMessage>();

		Room(long id, String name, int limit, String icon, boolean top) {
			this.id = id;
			this.name = name;
			this.limit = limit;
			this.icon = icon;
			this.top = top;
		}

		TaldelorRoom bean() {
			return new TaldelorRoom(id, name, limit, icon, top, members.size());
		}
	}

	static final class Report {
		final String reporter;
		final TaldelorUser user;
		final int type;
		final String text;
		final TaldelorMessage message;

		Report(String reporter, TaldelorUser user, int type, String text, TaldelorMessage message) {
			this.reporter = reporter;
			this.user = user;
			this.type = type;
			this.text = text;
			this.message = message;
		}
	}

	private TaldelorServer() {
	}

	/** The operator creates a room; an id already there gets a new, empty room. */
	public static synchronized void createRoom(long roomId, String name, int userLimit, String icon, boolean top) {
		rooms.put(roomId, new Room(roomId, name, userLimit, icon, top));
	}

	static synchronized boolean isOnline(TaldelorAPI api) {
		return online.contains(api);
	}

	/** One login, one answer: a login asked while the session's last one is still on its way gets that answer. */
	static synchronized TaldelorRequestFuture login(final TaldelorAPI api) {
		final int code = TextUtils.isEmpty(api.getUsername()) ? 1 : 0;
		if (code == 0 && api.loginOwed != null && !api.loginOwed.isCancelled()) {
			return api.loginOwed;
		}
		final TaldelorRequestFuture f = new TaldelorRequestFuture();
		if (code == 0) {
			online.add(api);
			api.loginOwed = f;
			api.post(f, () -> answered(api, f));
		}
		return api.post(f, api.loginLs, l -> l.onLogin(api.key(), api.getUsername(), code));
	}

	private static synchronized void answered(TaldelorAPI api, TaldelorRequestFuture login) {
		if (api.loginOwed == login) {
			api.loginOwed = null;
		}
	}

	static synchronized TaldelorRequestFuture logout(final TaldelorAPI api) {
		api.loginOwed = null;
		online.remove(api);
		for (Room r : rooms.values()) {
			r.members.remove(api);
		}
		return api.post(api.loginLs, l -> l.onLogout(api.key(), api.getUsername(), 0));
	}

	static synchronized TaldelorRequestFuture roomList(final TaldelorAPI api, final int page) {
		final List<TaldelorRoom> list = new ArrayList<TaldelorRoom>();
		int i = 0;
		for (Room r : rooms.values()) {
			if (i++ / PAGE == page) {
				list.add(r.bean());
			}
		}
		return api.post(api.roomLs, l -> l.onGetRoomList(api.key(), api.getUsername(), page, list, 0));
	}

	private static Room room(TaldelorTargetable target) {
		return target instanceof TaldelorRoom ? rooms.get(((TaldelorRoom) target).getRoomID()) : null;
	}

	static synchronized TaldelorRequestFuture enter(final TaldelorAPI api, TaldelorRoom room) {
		Room r = room(room);
		final int code = r == null ? 400 : r.members.size() >= r.limit && !r.members.contains(api) ? 401 : 0;
		if (code == 0) {
			r.members.add(api);
		}
		final String newest = code != 0 || r.history.isEmpty() ? null : r.history.get(r.history.size() - 1).getRecordID();
		final TaldelorRoom answer = r == null ? room : r.bean();
		return api.post(api.roomLs, l -> l.onEnterRoom(api.key(), api.getUsername(), answer, newest, code));
	}

	static synchronized TaldelorRequestFuture leave(final TaldelorAPI api, TaldelorRoom room) {
		Room r = room(room);
		if (r != null) {
			r.members.remove(api);
		}
		final TaldelorRoom answer = r == null ? room : r.bean();
		final int code = r == null ? 400 : 0;
		return api.post(api.roomLs, l -> l.onLeaveRoom(api.key(), api.getUsername(), answer, code));
	}

	/** Up to count messages newest first, at (include) or before recordID, or from the newest when it is null. */
	static synchronized TaldelorRequestFuture history(final TaldelorAPI api, final TaldelorTargetable target,
			final String recordID, int count, boolean include) {
		Room r = room(target);
		final List<TaldelorMessage> list = new ArrayList<TaldelorMessage>();
		int i = r == null ? -1 : r.history.size() - 1;
		if (recordID != null) {
			long id = Long.parseLong(recordID);
			while (i >= 0 && Long.parseLong(r.history.get(i).getRecordID()) >= (include ? id + 1 : id)) {
				i--;
			}
		}
		for (; i >= 0 && list.size() < count; i--) {
			list.add(r.history.get(i).clone());
		}
		final boolean end = i < 0;
		final int code = r == null ? 400 : 0;
		return api.post(api.chatLs,
				l -> l.onGetHistoryMessages(api.key(), api.getUsername(), target, recordID, list, end, code));
	}

	/**
	 * Gives the message its record id and keeps it; an image gets a thumbnail and a download URL,
	 * a voice a download URL, and the room's other members get copies without the full data.
	 */
	static synchronized TaldelorRequestFuture send(final TaldelorAPI api, final TaldelorMessage message) {
		Room r = room(message.getTarget());
		if (!online.contains(api) || r == null || !r.members.contains(api)) {
			return api.post(api.chatLs, l -> l.onSendMessage(api.key(), api.getUsername(), message, 1));
		}
		message.setRecordID(String.valueOf(++lastRecord));
		TaldelorMessage kept = message.clone();
		if (message instanceof TaldelorImageMessage) {
			TaldelorImageMessage image = (TaldelorImageMessage) message;
			image.setThumbnailData(thumbnail(image.getImageData()));
			image.setDownloadUrl(store(image.getImageData()));
			kept = image.clone();
			((TaldelorImageMessage) kept).setImageData(null);
		} else if (message instanceof TaldelorVoiceMessage) {
			TaldelorVoiceMessage voice = (TaldelorVoiceMessage) message;
			voice.setDownloadUrl(store(voice.getVoiceData() == null ? null : voice.getVoiceData().toByteArray()));
			kept = voice.clone();
			((TaldelorVoiceMessage) kept).setVoiceData(null);
		}
		r.history.add(kept);
		TaldelorRequestFuture f = api.post(api.chatLs, l -> l.onSendMessage(api.key(), api.getUsername(), message, 0));
		for (final TaldelorAPI other : others(r, api)) {
			final TaldelorMessage copy = kept.clone();
			other.post(other.chatLs, l -> l.onReceiveMessage(other.key(), other.getUsername(), copy));
		}
		return f;
	}

	/** Real-time talk: the room's other members hear it start and end. */
	static synchronized void talk(TaldelorAPI api, final TaldelorTargetable target, final boolean start) {
		Room r = room(target);
		if (r == null || !r.members.contains(api)) {
			return;
		}
		final TaldelorUser sender = new TaldelorUser(api.getUsername());
		for (final TaldelorAPI other : others(r, api)) {
			other.post(other.chatLs, l -> {
				if (start) {
					l.onReceiveVoiceMessage(other.key(), other.getUsername(), sender, target);
				} else {
					l.onVoiceMessageEnd(other.key(), other.getUsername(), sender, target);
				}
			});
		}
	}

	static synchronized TaldelorRequestFuture report(final TaldelorAPI api, final TaldelorUser user, int type,
			String text, TaldelorMessage message) {
		reports.add(new Report(api.getUsername(), user, type, text, message));
		return api.post(api.userLs, l -> l.onReport(api.key(), api.getUsername(), user, 0));
	}

	static synchronized byte[] resource(String url) {
		return resources.get(url);
	}

	private static List<TaldelorAPI> others(Room r, TaldelorAPI api) {
		List<TaldelorAPI> list = new ArrayList<TaldelorAPI>();
		for (TaldelorAPI member : r.members) {
			if (!TextUtils.equals(member.getUsername(), api.getUsername())) {
				list.add(member);
			}
		}
		return list;
	}

	private static String store(byte[] data) {
		if (data == null) {
			return null;
		}
		String url = RES + ++lastRes;
		resources.put(url, data);
		return url;
	}

	private static byte[] thumbnail(byte[] image) {
		Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min(1f, THUMB / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 70, out);
		return out.toByteArray();
	}
}
