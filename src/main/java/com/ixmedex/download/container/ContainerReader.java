/*
 * Loads a Container from a URL or a file. The text is decrypted with the shared Rc4Decryptor,
 * decompressed, and mapped onto Container by Gson.
 */
package com.ixmedex.download.container;

import com.google.gson.Gson;
import com.ixmedex.utils.FileUtils;
import com.ixmedex.utils.NetUtils;
import com.ixmedex.utils.Rc4Decryptor;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public final class ContainerReader {

	private static final Logger logger = Logger.getLogger( ContainerReader.class.getName() );
	
	private static Rc4Decryptor decoder = new Rc4Decryptor();

	private ContainerReader() {}
	
	private static Container parseContainer(String s) {
		try {
			// Any failure in decrypting, decompressing or mapping is logged and yields null, so
			// callers must check the result.
			return new Gson().fromJson(Rc4Decryptor.decompress(decoder.decrypt(s)), Container.class);
		} catch (Exception e) {
			logger.error("Some error occurred while reading data from container file.");
		}
		return null;
	}

	public static Container loadFromUrl(String url) throws IOException {		
		String json = NetUtils.readUrl(url);		
		return parseContainer(json);
	}
	
	public static Container loadFromFile(File file) {
		// Trimmed so that surrounding whitespace or a trailing newline does not reach the
		// decryptor.
		String json = FileUtils.readText(file).trim();
		return parseContainer(json);
	}
	
}
