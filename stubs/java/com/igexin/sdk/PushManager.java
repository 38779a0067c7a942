package com.igexin.sdk;

import android.content.Context;

// Stand-in for the GeTui push SDK's manager.
public class PushManager {
	private static PushManager instance = new PushManager();
	public String taskid;
	public String messageid;
	public int actionid;

	public static PushManager getInstance() {
		return instance;
	}

	/**
	 * Empty here; GeTui's initialize starts the push service.
	 */
	public void initialize(Context context) {
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		this.taskid = taskid;
		this.messageid = messageid;
		this.actionid = actionid;
		return true;
	}
}
