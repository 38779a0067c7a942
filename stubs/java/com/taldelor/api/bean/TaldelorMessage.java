package com.taldelor.api.bean;

/** Stands in for the chat SDK's message: the server gives it a record id when it is sent. */
public abstract class TaldelorMessage implements Cloneable {
	private final String messageID;
	private final long createTime;
	private final TaldelorTargetable target;
	private final TaldelorUser sender;
	private String recordID;

	protected TaldelorMessage(String messageID, long createTime, TaldelorTargetable target, TaldelorUser sender) {
		this.messageID = messageID;
		this.createTime = createTime;
		this.target = target;
		this.sender = sender;
	}

	public String getMessageID() {
		return messageID;
	}

	/** Seconds. */
	public long getCreateTime() {
		return createTime;
	}

	public TaldelorTargetable getTarget() {
		return target;
	}

	public TaldelorUser getSender() {
		return sender;
	}

	public String getRecordID() {
		return recordID;
	}

	public void setRecordID(String recordID) {
		this.recordID = recordID;
	}

	@Override
	public TaldelorMessage clone() {
		try {
			return (TaldelorMessage) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
