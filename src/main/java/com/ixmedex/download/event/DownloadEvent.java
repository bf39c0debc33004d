/*
 * Event whose source is a download and which carries an int of bit flags.
 */
package com.ixmedex.download.event;

import java.util.EventObject;

public final class DownloadEvent extends EventObject {

	private final int flags;
	
	public DownloadEvent(Object source) {
		super(source);
		flags = 1;
	}
	
	public DownloadEvent(Object source, int flags) {
		super(source);
		this.flags = flags;
	}
	
	public final int getFlags() {
		return flags;
	}

	public final boolean lacksRequiredFlags() {
		// True when any set bit lies outside mask 832: flags 1 give 1 & 832 = 0, which differs
		// from 1.
		return (flags & 832) != flags;
	}
	
}
