package com.taldelor.api;

import android.content.Context;

import java.util.Properties;

/** Stands in for the chat SDK's entry point; the server it talks to is the in-process TaldelorServer. */
public class Taldelor {
	private static final Taldelor instance = new Taldelor();

	Context context;
	String appKey;
	String loginIP;
	int loginPort;

	public static Taldelor getInstance() {
		return instance;
	}

	public void init(Context context, Properties properties) {
		this.context = context;
		appKey = properties.getProperty("taldelor.app.appkey");
	}

	public void setLoginIP(String ip) {
		loginIP = ip;
	}

	public void setLoginPort(int port) {
		loginPort = port;
	}

	public TaldelorAPI makeTaldelorAPIForUser(String username) {
		return new TaldelorAPI(username);
	}
}
