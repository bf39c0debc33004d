/*
 * Builds update manifests from a directory of build output. main takes one directory argument, and
 * generateUpdateFile hashes each top-level .class file with MD5, sorts the hashes by class name
 * and writes them as a PHP script to plugins.php, together with an MD5 over all the hashes.
 * Separately, getUncompressedHashList walks a whole tree into the shared hashList and serializes
 * it as a PHP serialized array that also holds a checksum and a version entry.
 * getCompressedHashList deflates such a string.
 */
package com.dorrifen;

import com.ixmedex.utils.FileUtils;
import com.ixmedex.update.ChecksumParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.Deflater;

public class PluginsUpdateGenerator {
	/**
	 * FILE and HASH are the indices into each two-element hashList entry.
	 */
	private static final int FILE = 0;
	private static final int HASH = 1;

	
	/**
	 * Each entry is {path relative to the root with forward slashes, MD5 of the file}; it is
	 * filled by generateHashList and cleared at the start of every getUncompressedHashList call.
	 */
	private final List<String[]> hashList = new ArrayList<String[]>();
	
	/**
	 * Recurses depth first and collects only regular files, for example root "C:\p" and file
	 * "C:\p\lib\a.jar" becomes "\lib\a.jar", then "/lib/a.jar", then "lib/a.jar". Entries follow
	 * listFiles order, which java.io.File does not guarantee to be sorted.
	 */
	private void generateHashList(String root, File dir) {
		if(dir.isFile()) {
			String file = dir.getPath().replace(root, "").replace("\\", "/");
			while(file.startsWith("/"))
				file = file.substring(1);
			
			String hash = ChecksumParser.fileMd5(dir);
			hashList.add(new String[] { file, hash });
			
			System.out.println("    " + file);
		} else if(dir.isDirectory()) {
			// The filter drops any name that contains one of the SKIP_FILE_CONTAINS entries,
			// compared case-insensitively; directories pass through it the same way, so a skipped
			// directory hides its whole subtree.
			for(File f : dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// With no skip list, every entry is kept.
					if(SKIP_FILE_CONTAINS == null)
						return true;
					
					name = name.toLowerCase();
					for(String s : SKIP_FILE_CONTAINS) {
						if(name.contains(s.toLowerCase()))
							return false;
					}
					return true;
				}
			}))
				generateHashList(root, f);
		}
	}
	
	public String getUncompressedHashList(File rootDir, String version) {
		hashList.clear();
		
		generateHashList(rootDir.getPath(), rootDir);

		StringBuffer l = new StringBuffer(), b = new StringBuffer();
		// The element count is one key/value pair per file plus two for the CHKSUM and VNUM pairs
		// appended below.
		b.append("a:").append(hashList.size() + 2).append(":{");
		
		for(String[] s : hashList) {
			b.append("s:").append(s[FILE].length()).append(":\"").append(s[FILE]).append("\";");
			b.append("s:").append(s[HASH].length()).append(":\"").append(s[HASH]).append("\";");
			// The checksum input is every path directly followed by its hash, in list order and
			// with no separator.
			l.append(s[FILE]).append(s[HASH]);
		}

		String checksum = ChecksumParser.md5(l.toString());
		
		b.append("s:6:\"CHKSUM\";s:")
				.append(checksum.length())
				.append(":\"").append(checksum).append("\";");

		
		b.append("s:4:\"VNUM\";s:")
				.append(version.length())
				.append(":\"").append(version).append("\";");

		b.append("}");
		
		return b.toString();
	}
	
	public byte[] getCompressedHashList(String hash) {
		// Encodes the text as UTF-8 and deflates it with the default zlib-wrapped format.
		byte[] input = hash.getBytes(Charset.forName("UTF-8"));
		Deflater compr = new Deflater();
		compr.setInput(input);
		compr.finish();
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);

		byte[] buf = new byte[1024];

		// Each deflate call fills at most 1024 bytes, so the loop runs until finish() has flushed
		// all output. end() then frees the deflater's native memory.
		while (!compr.finished()) {
			int count = compr.deflate(buf);
			bos.write(buf, 0, count);
		}
		compr.end();

		try {
			bos.close();
		} catch (IOException e) { }

		return bos.toByteArray();
	}
	
	/**
	 * While this is null the filter in generateHashList accepts every name.
	 */
	private static String[] SKIP_FILE_CONTAINS = null;
	
	public static void main(String[] args) {
		// Exactly one argument is required; any other count prints usage and exits with status 1.
		if(args.length != 1) {
			System.out.println("Usage: PluginsUpdateGenerator <directory>");
			System.exit(1);
		}
		
		String dir = args[0];
		System.out.println("Starting plugins update generation...");
		System.out.println("  Directory: " + dir);

		PluginsUpdateGenerator g = new PluginsUpdateGenerator();
		String updateFile = g.generateUpdateFile(new File(dir));
		// The output is written to plugins.php in the working directory.
		FileUtils.writeText(new File("plugins.php"), updateFile);
	}
	
	/**
	 * Looks only at the directory's own entries, not subdirectories. It returns null when the path
	 * is not a directory.
	 */
	private String generateUpdateFile(File file) {
		StringBuffer update = new StringBuffer();
		
		if (!file.isDirectory()) {
			System.out.println("Failed to create update file. Cause: given path is not a directory.");
			return null;
		}
		
		SortedMap<String, String> hashes = new TreeMap<String, String>();
		
		for (File f : file.listFiles()) {
			if (f.getName().endsWith(".class")) {
				String name = f.getName();
				// Strips the 6-character ".class" suffix, so "Foo.class" becomes the key "Foo".
				String className = name.substring(0, name.length() - 6);
				
				hashes.put(className, ChecksumParser.fileMd5(f));
			}
		}
		
		StringBuffer buffer = new StringBuffer();
		// The TreeMap yields values in class-name order, so the checksum does not depend on
		// listFiles order.
		for (String s : hashes.values())
			buffer.append(s);
		
		String checksum = ChecksumParser.md5(buffer.toString());
		
		update.append("<?php\n");
		update.append("$plugins['checksum'] = '").append(checksum).append("';\n");
		for (Map.Entry<String, String> hash : hashes.entrySet())
			update.append("$plugins['plugins']['").append(hash.getKey()).append("'] = '").append(hash.getValue()).append("';\n");
		
		return update.toString();
	}
}
