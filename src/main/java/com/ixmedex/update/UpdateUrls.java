package com.ixmedex.update;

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
	 * Returns a randomly chosen URL.
	 * @return the url
	 */
	public static String randomUrl() {
		return URLS[(int)(Math.random() * URLS.length)];
	}
}
