package com.taldelor.api.bean;

import java.io.ByteArrayOutputStream;

/** Stands in for the chat SDK's voice message: the sender holds the voice, receivers its duration and a download URL. */
public class TaldelorVoiceMessage extends TaldelorMessage {
	private ByteArrayOutputStream voiceData;
	private long duration;
	private String downloadUrl;

	public TaldelorVoiceMessage(String messageID, long createTime, TaldelorTargetable target, TaldelorUser sender) {
		super(messageID, createTime, target, sender);
	}

	public ByteArrayOutputStream getVoiceData() {
		return voiceData;
	}

	public void setVoiceData(ByteArrayOutputStream voiceData) {
		this.voiceData = voiceData;
	}

	/** Milliseconds. */
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
