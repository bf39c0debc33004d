package com.ixmedex.update;

/**
 * Plugin update command.
 * 
 */
final class PluginsUpdateCommand extends CommandHandler {
	
	private UpdateChecker checker;
	/**
	 * Creates a new command.
	 * @param host
	 */
	PluginsUpdateCommand(UpdateChecker host, char c) {
		super('p');
		this.checker = host;
	}

	@Override
	protected final Object compute() {
		checker.updatePlugins();
		return null;
	}

}
