package com.ixmedex.update;

public final class IndexedChar {
	private final char character;
	private final int index;
	/**
	 * Creates a new entry.
	 * @param c character
	 * @param i character index
	 */
	public IndexedChar(char c, int i) {
		character = c;
		index = i;
	}
	/**
	 * Getter for character.
	 * @return the character
	 */
	public final char getCharacter() {
		return character;
	}
	/**
	 * Getter for index.
	 * @return the index
	 */
	public final int getIndex() {
		return index;
	}
}
