package com.taldelor.api.bean;

import java.io.Serializable;

/** Stands in for the chat SDK's room, as the server describes it; rooms are equal by room id. */
public class TaldelorRoom implements TaldelorTargetable, Serializable {
	private final long roomID;
	private final String roomName;
	private final int userLimit;
	private final String icon;
	private final boolean top;
	private final int curUserCount;

	public TaldelorRoom(long roomID, String roomName, int userLimit, String icon, boolean top, int curUserCount) {
		this.roomID = roomID;
		this.roomName = roomName;
		this.userLimit = userLimit;
		this.icon = icon;
		this.top = top;
		this.curUserCount = curUserCount;
	}

	public long getRoomID() {
		return roomID;
	}

	public String getRoomName() {
		return roomName;
	}

	public int getUserLimit() {
		return userLimit;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isTop() {
		return top;
	}

	public int getCurUerCount() {
		return curUserCount;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TaldelorRoom && ((TaldelorRoom) o).roomID == roomID;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(roomID);
	}
}
