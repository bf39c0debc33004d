package com.ixmedex.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Parses the checksum pair/list.
 * 
 */
public class ChecksumParser {
	/** Input text. */
	private String input;
	/** Prefix 3 characters. */
	private String prefix;
	/** The chars of the input. */
	private IndexedChar[] chars;
	/** 
	 * Creates a new parser. 
	 * @param input the input string to parse
	 */
	public ChecksumParser(String input) {
		// parse
		parse(input);
	}
	/**
	 * Creates an empty parser.
	 */
	public ChecksumParser() {
	}
	/**
	 * Dispatches the command handler to the index injected into the chars.
	 * @param handler the handler.
	 */
	public final <T> T dispatch(CommandHandler<T> handler) {
		if (chars != null && chars.length != 0) {
			for (int i = 0; i < chars.length; i++) {
				if (chars[i].getCharacter() == handler.getKey()) {
					handler.setValue(input);
					handler.setEntry(chars[i]);
					return handler.compute();
				}
			}
		}
		return null;
	}
	/**
	 * Returns the prefix of at most three characters, e.g. NUP or UNK.
	 * @return the prefix
	 */
	public final String getPrefix() {
		return prefix;
	}
	/**
	 * Parses the text.
	 * @param text the input text.
	 */
	private void parse(String text) {
		int length = text.length();
		input = text;
		if (length > 3) {
			chars = new IndexedChar[length - 3];
			int j = 0;
			// start at 3
			for (int i = 3; i < length; i++) {
				chars[j++] = new IndexedChar(text.charAt(i), i);
			}
			// obtain the first three letters
			text = text.substring(0, 3);
		}
		prefix = text;
	}
	/** @param s	string
	 *  @return		md5 of string */
	public static String md5(String s) {
		return digest(s, "md5");
	}
	/**
	 * Generates a hex representation for bytes. Useful for md5 or sha sums.
	 * 
	 * @param ba
	 *            byte array
	 * @return hex string
	 */
	public static String toHex(byte ba[]) {
		StringBuilder r = new StringBuilder();
		for (byte b : ba) {
			String s = Integer.toHexString(b & 0xFF);
			if (s.length() < 2) {
				r.append('0');
			}
			r.append(s);
		}
		return r.toString();
	}
	/**
	 * Compute the md5 sum of file.
	 * 
	 * @param file
	 *            file to process
	 * @return the hex md5 string of the file
	 */
	public static String fileMd5(File file) {
		return digestFile(file, "md5");
	}
	/**
	 * Common method to compute messageDigest.
	 * 
	 * @param file
	 *            file to process
	 * @param algorithm
	 *            algorithm to use
	 * @return hex string of file message digest
	 */
	private static String digestFile(File file, String algorithm) {
		if (file == null || !file.exists() || file.isDirectory()) {
			return null;
		}
		try {
			MessageDigest digester = MessageDigest.getInstance(algorithm);

			byte[] bytes = new byte[1024];
			int byteCount;
			// process the file bytes
			InputStream is = new FileInputStream(file);

			while ((byteCount = is.read(bytes)) >= 0) {
				digester.update(bytes, 0, byteCount);
			}
			is.close();
			byte[] digest = digester.digest();

			return toHex(digest);
		} catch (Exception ex) {
		}

		return null;
	}
	/**
	 * Computes the hex digest of a string.
	 * @param s the string, encoded as UTF-8
	 * @param algorithm algorithm to use
	 * @return hex string of the digest, or null on failure
	 */
	private static String digest(String s, String algorithm) {
		try {
			MessageDigest digester = MessageDigest.getInstance(algorithm);
			byte[] digest = digester.digest(s.getBytes(Charset.forName("UTF-8")));
			
			return toHex(digest);
			
		} catch (Exception ex) {
		}
		return null;
	}
}
