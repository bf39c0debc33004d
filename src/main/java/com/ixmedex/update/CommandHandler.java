package com.ixmedex.update;

/**
 * Handler class for commands.
 *
 */
public abstract class CommandHandler<T> {
	/**
	 * Creates a new handler.
	 * @param name the character key.
	 */
	public CommandHandler(char name) {
		this.key = name;
	}
	/** Key character. */
	private char key;
	/** The computation target. */
	protected String value;
	/** The indexed char related. */
	protected IndexedChar entry;
	/** Performs the computation. */
	protected abstract T compute();
	/**
	 * Sets the computation target.
	 * @param value value to set
	 */
	public final void setValue(String value) {
		this.value = value;
	}
	/**
	 * Sets the indexed char entry of this handler.
	 * @param entry the character entry.
	 */
	public final void setEntry(IndexedChar entry) {
		this.entry = entry;
	}
	/**
	 * Getter for the key character.
	 * 
	 * @return the key character
	 */
	public final char getKey() {
		return key;
	}
}
