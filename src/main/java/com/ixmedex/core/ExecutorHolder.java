package com.ixmedex.core;

/**
 * Holds the shared DownloadExecutor instance.
 */
final class ExecutorHolder {
	/**
	 * Created once when the class loads, so every caller shares this one executor.
	 */
	static final DownloadExecutor INSTANCE = new DownloadExecutor();
	private ExecutorHolder() {
		// hide constructor
	}
}
