/*
 * Holds the FileDialogs singleton, which is created when this class is first used.
 */
package com.ixmedex.ui.field;

final class FileDialogsHolder {
	static final FileDialogs instance = new FileDialogs();

	private FileDialogsHolder() {
	}
}
