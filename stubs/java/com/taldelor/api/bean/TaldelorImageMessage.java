package com.taldelor.api.bean;

/** Stands in for the chat SDK's image message: the sender holds the image, receivers a thumbnail and a download URL. */
public class TaldelorImageMessage extends TaldelorMessage {
	private byte[] imageData;
	private byte[] thumbnailData;
	private String downloadUrl;

	public TaldelorImageMessage(String messageID, long createTime, TaldelorTargetable target, TaldelorUser sender) {
		super(messageID, createTime, target, sender);
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public byte[] getThumbnailData() {
		return thumbnailData;
	}

	public void setThumbnailData(byte[] thumbnailData) {
		this.thumbnailData = thumbnailData;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
