package com.taldelor.api;

/** Stands in for the chat SDK's download listener: one onProgressUpdate per chunk, then onDownloadRes. */
public interface TaldelorProgressListener {
	void onProgressUpdate(String appKey, String username, String url, String path, long totalBytes,
			long downloadedBytes, byte[] data, int offset, int length);

	void onDownloadRes(String appKey, String username, String url, String path, int code);
}
