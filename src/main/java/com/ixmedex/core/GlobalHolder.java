package com.ixmedex.core;

/**
 * Holds the shared DownloadExecutor instance.
 */
final class GlobalHolder {
	/**
	 * Created once when the class loads, so every caller shares this one executor.
	 */
	static final DownloadExecutor shared = new DownloadExecutor();
	private GlobalHolder() {
		// hide constructor
	}
}
