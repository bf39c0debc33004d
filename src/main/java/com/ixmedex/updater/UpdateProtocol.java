/*
 * Holds constants shared by the updater and its server: the three-byte reply signatures, the line
 * prefixes in the reply body and the relative paths of the client's state files under "update/".
 * getRandomServer picks the server address.
 */
package com.ixmedex.updater;

import com.ixmedex.config.Configuration;

public final class UpdateProtocol {
	public static final String SIG_UNKNOWN_VERSION = "UNK";
	public static final String SIG_NO_UPDATES = "UPD";
	public static final String SIG_UPDATE_AVAILABLE = "NUP";
	public static final String SIG_ERROR = "ERR";
	
	public static final String SIG_VERSION = "VNUM";
	public static final String SIG_NEW_VDATA = "VDATA";
	public static final String SIG_NO_VDATA = "NOVDATA";
	public static final String CMD_RESTART_REQUIRED = "CMDR";
	public static final String CMD_UPDATE_SCRIPT = "UPDSCR";
	
	public static final String UPDATE_DIR = "update/";
	public static final String VERSION = UPDATE_DIR + ".version";
	public static final String CLIENT_ID = UPDATE_DIR + ".client";
	public static final String VERSION_DATA = UPDATE_DIR + ".versionData";
	public static final String DOWNLOADED = UPDATE_DIR + "downloaded.lst";
	public static final String UPDATED = UPDATE_DIR + "updated.lst";
	
	public static final String[] UPDATE_SERVER = { "http://updates.example/" };

	private UpdateProtocol() { }
	
	/**
	 * A configured "updater.url" takes precedence. Otherwise a random list entry is chosen, and
	 * with one entry Math.random()*1 always gives index 0.
	 */
	public static String getRandomServer() {
		return Configuration.getInstance().getString("updater.url", UPDATE_SERVER[(int) (Math.random() * UPDATE_SERVER.length)]);
	}
}
