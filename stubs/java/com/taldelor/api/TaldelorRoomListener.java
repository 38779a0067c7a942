package com.taldelor.api;

import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;

import java.util.List;

/** Stands in for the chat SDK's room listener. */
public interface TaldelorRoomListener {
	void onEnterRoom(String appKey, String username, TaldelorRoom room, String lastRecordID, int code);

	void onGetRoomList(String appKey, String username, int page, List<TaldelorRoom> rooms, int code);

	void onGetRoomUserList(String appKey, String username, TaldelorRoom room, int page, List<TaldelorUser> users, int code);

	void onLeaveRoom(String appKey, String username, TaldelorRoom room, int code);
}
