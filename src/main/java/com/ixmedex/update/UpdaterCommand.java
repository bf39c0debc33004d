package com.ixmedex.update;

/**
 * Command to update the updater.
 *
 */
final class UpdaterCommand extends CommandHandler {

	/**
	 * Creates the command.
	 * @param host Linked update checker
	 */
	UpdaterCommand(UpdateChecker host, char c) {
		super('u');
		this.checker = host;
	}
	/** Linked checker. */
	private UpdateChecker checker;
	@Override
	protected final Object compute() {
		checker.updateUpdater();
		return null;
	}

}
