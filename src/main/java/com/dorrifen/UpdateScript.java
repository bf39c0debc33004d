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
		} finally {
			if(!me.delete()) {
				me.deleteOnExit();
			}
		}
	}
	
	public abstract void afterUpdate();
}
