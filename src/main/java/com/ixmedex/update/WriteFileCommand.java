package com.ixmedex.update;

import com.ixmedex.utils.FileUtils;

import java.io.File;

/**
 * Write a file.
 *
 */
final class WriteFileCommand extends CommandHandler {
	/** File to write. */
	private File updateFile;
	/**
	 * Creates a new command writing the raw data into the file.
	 * @param host the linked update checker
	 */
	WriteFileCommand(UpdateChecker host, char c, File file) {
		super('v');
		this.updateFile = file;
	}

	@Override
	protected final Object compute() {
		// take the text from the command character on
		String v = value.substring(entry.getIndex());
		FileUtils.writeText(updateFile, v);
		return null;
	}

}
