package com.mechat.mechatlibrary;

import java.util.Map;

// Stand-in for the MeChat support chat SDK's conversation settings.
public class MCOnlineConfig {
	public String channel;
	public Map<String, String> extraParams;

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setExtraParams(Map<String, String> extraParams) {
		this.extraParams = extraParams;
	}
}
