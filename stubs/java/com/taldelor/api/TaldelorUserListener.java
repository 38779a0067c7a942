package com.taldelor.api;

import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;

/** Stands in for the chat SDK's user listener. */
public interface TaldelorUserListener {
	void onModifyUser(String appKey, String username, TaldelorUser user, int code);

	void onGetUser(String appKey, String username, TaldelorUser user, int code);

	void onReport(String appKey, String username, TaldelorUser user, int code);

	void onGagged(String appKey, String username, TaldelorUser user, boolean gagged, TaldelorRoom room, long validDate);
}
