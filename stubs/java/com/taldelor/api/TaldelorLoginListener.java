package com.taldelor.api;

/** Stands in for the chat SDK's login listener. */
public interface TaldelorLoginListener {
	void onLogin(String appKey, String username, int code);

	void onLogout(String appKey, String username, int code);
}
