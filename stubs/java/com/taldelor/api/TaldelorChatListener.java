package com.taldelor.api;

import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;

import java.util.List;

/** Stands in for the chat SDK's chat listener. */
public interface TaldelorChatListener {
	void onReceiveMessage(String appKey, String username, TaldelorMessage message);

	void onSendMessage(String appKey, String username, TaldelorMessage message, int code);

	void onGetHistoryMessages(String appKey, String username, TaldelorTargetable target, String recordID,
			List<TaldelorMessage> messages, boolean isEnd, int code);

	void onReceiveVoiceMessage(String appKey, String username, TaldelorTargetable sender, TaldelorTargetable target);

	void onVoiceMessageEnd(String appKey, String username, TaldelorTargetable sender, TaldelorTargetable target);

	void onStartTalkTo(String appKey, String username, TaldelorTargetable target, WhineMode mode, boolean realtime);

	void onStopTalkTo(String appKey, String username, TaldelorTargetable target, WhineMode mode, boolean realtime,
			TaldelorVoiceMessage voiceMessage, long duration, int code);
}
