package com.taldelor.api.media;

/** Stands in for the chat SDK's voice effect mode. */
public enum WhineMode {
	DEFAULT
}
