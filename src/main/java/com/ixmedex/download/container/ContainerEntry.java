/*
 * Describes one container item, with its mirror URLs plus artist, title and album, and hands out
 * one download descriptor per mirror. Callers loop hasNext then next. The iterator is created on
 * the first hasNext and never reset, so the mirrors are walked once. Each next builds a fresh
 * descriptor, keeps it as current, and names it from artist and title unless auto-rename is set.
 */
package com.ixmedex.download.container;

import com.ixmedex.download.DownloadDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContainerEntry {

	private List<String> mirrors;
	private boolean autoRename;
	private String artist;
	private String title;
	private String album;

	// Run-time state, not container data: transient keeps it out of the JSON mapping, which
	// cannot reach into a descriptor's plug-in on current Java.
	private transient DownloadDescriptor current;
	private transient Iterator<String> mirrorIterator;
	
	public boolean hasNext() {
		// Mirrors must already be set through addMirror or setMirrors; once the iterator is
		// exhausted this stays false.
		if (mirrorIterator == null) {
			mirrorIterator = mirrors.iterator();
		}
		return mirrorIterator.hasNext();
	}

	public DownloadDescriptor next() {
		if (mirrorIterator == null) {
			throw new RuntimeException("Call ContainerEntry#hasNext() first to initialize mirror iterator");
		}
		String mirror = mirrorIterator.next();
		current = new DownloadDescriptor();
		current.setOriginUrl(mirror);
		if (!autoRename) {
			// For artist "A" and title "B" the descriptor title is "A - B"; with no artist it is
			// just "B".
			current.setTitle( artist == null ? title : artist + " - " + title );
		}
		return current;
	}
	

	public String getDescriptorTitle() {
		if (autoRename) return null;
		else {
			return artist == null ? title : artist + " - " + title;
		}
	}
	
	public DownloadDescriptor getCurrentDescriptor() {
		// This advances only before any iteration has begun; once hasNext has run, it returns the
		// last descriptor from next or setCurrent, which may be null.
		if (current == null && mirrorIterator == null && hasNext()) {
			current = next();
		}
		return current;
	}

	public void setCurrent(DownloadDescriptor current) {
		this.current = current;
	}

	public void addMirror(String mirror) {
		if (mirrors == null) {
			mirrors = new ArrayList<String>();
		}
		mirrors.add(mirror);
	}
	
	public List<String> getMirrors() {
		return mirrors;
	}

	public void setMirrors(List<String> mirrors) {
		this.mirrors = mirrors;
	}
	
	public boolean isAutoRename() {
		return autoRename;
	}

	
	public void setAutoRename(boolean autoRename) {
		this.autoRename = autoRename;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

}
