package com.mechat.mechatlibrary;

// Stand-in for the MeChat support chat SDK's client.
public class MCClient {
	public static MCOnlineConfig startedConfig;

	public static void startMCConversationActivity(MCOnlineConfig config) {
		startedConfig = config;
	}
}
