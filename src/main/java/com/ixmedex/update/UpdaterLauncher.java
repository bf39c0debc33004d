package com.ixmedex.update;

import java.io.IOException;

/**
 * Updater launcher.
 *
 */
final class UpdaterLauncher implements Runnable {
	
	/**
	 * Creates a new updater launcher.
	 * @param pb process builder
	 */
	UpdaterLauncher(UpdateChecker host, ProcessBuilder pb) {
		this.pb = pb;
	}

	/** The builder. */
	private ProcessBuilder pb;

	
	@Override
	public final void run() {
		try {
			pb.start();
		} catch (IOException ex) {
			UpdateChecker.log.error("Starting updater failed:", ex);
		}
	}

}
