package com.ixmedex.update;

/**
 * Update checking command.
 *
 */
final class ForceUpdateCommand extends CommandHandler<Boolean> {
	/**
	 * Creates a new command.
	 * @param host
	 */
	ForceUpdateCommand(UpdateChecker host, char c) {
		super('o');
	}

	@Override
	protected final Boolean compute() {
		// force the update
		return true;
	}

}
