package com.ixmedex.update;

import com.ixmedex.config.Configuration;

/**
 * URL list for update functions.
 *
 */
public final class UpdateUrls {
	private UpdateUrls() {
		
	}
	private static String[] URLS = {
		"http://update.example/",
	};
	/**
	 * Returns the URL set as "update.url" in the configuration, else a randomly chosen one.
	 * @return the url
	 */
	public static String randomUrl() {
		return Configuration.getInstance().getString("update.url", URLS[(int)(Math.random() * URLS.length)]);
	}
}
