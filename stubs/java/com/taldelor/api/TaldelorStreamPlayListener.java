package com.taldelor.api;

/** Stands in for the chat SDK's voice play listener. */
public interface TaldelorStreamPlayListener {
	void onPlayStart();

	void onPlaying(float time);

	void onPlayStop();
}
