/*
 * execute runs the subclass's afterUpdate and wraps any exception in an IllegalStateException that
 * names the script file. Whether or not it fails, it deletes that file, or schedules deletion at
 * JVM exit.
 */
package com.dorrifen;

import java.io.File;

public abstract class UpdateScript {
	protected File me;
	
	public UpdateScript(File me) {
		this.me = me;
	}
	
	public void execute() {
		try {
			afterUpdate();
		} catch(Exception e) {
			throw new IllegalStateException("update script " + me.getName() + " failed", e);
		} finally {
			if(!me.delete()) {
				me.deleteOnExit();
			}
		}
	}
	
	public abstract void afterUpdate();
}
