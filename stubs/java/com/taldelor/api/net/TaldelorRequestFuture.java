package com.taldelor.api.net;

/** Stands in for the chat SDK's request handle: cancel drops the answer still owed. */
public class TaldelorRequestFuture {
	private volatile boolean cancelled;

	public boolean cancel(boolean mayInterruptIfRunning) {
		boolean was = cancelled;
		cancelled = true;
		return !was;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
