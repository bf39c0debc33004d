/*
 * Writes a download's tag map into its finished audio file through entagged. saveTags merges the
 * given values into the descriptor's map, then runs run on a new thread and waits for it, so the
 * caller blocks until the file is committed. run fires the constructor-built event only when at
 * least one written value is non-empty.
 */
package com.ixmedex.download.tag;

import com.ixmedex.download.DownloadWorker;
import com.ixmedex.download.event.DownloadEvent;

import entagged.audioformats.AudioFile;
import entagged.audioformats.AudioFileIO;
import entagged.audioformats.Tag;
import entagged.audioformats.exceptions.CannotReadException;
import entagged.audioformats.exceptions.CannotWriteException;

import java.util.Map;

import org.apache.log4j.Logger;

public class TagWriter implements Runnable {

	private static final Logger logger = Logger.getLogger(TagWriter.class.getName());

	private DownloadWorker download;
	private DownloadEvent event;

	public TagWriter(DownloadWorker download) {
		this.download = download;
		// One event with flags 0x020 is built here and reused for every write.
		event = new DownloadEvent(download, 0x020);
	}
	
	public final void save() {
		saveTags(null);
	}
		
	/**
	 * Updates the audio file's tags from a map of tag types
	 * 
	 * @param tags
	 *            {@link TagType} and {@link String}-Value
	 */
	public final void saveTags(Map<TagType, String> tags) {
		try {
			if (tags != null) {
				// Given values overwrite existing ones of the same type; types absent from the map
				// keep their old values.
				download.getDescriptor().getTags().putAll(tags);
			}
			Thread t = new Thread(this);
			t.start();
			// Joining makes the call synchronous; an interrupt while waiting is only logged.
			t.join();
		} catch (InterruptedException e) {
			logger.error("Waiting for tag thread falied:", e);
		}
	}

	@Override
	public void run() {
		Map<TagType, String> tags = download.getDescriptor().getTags();
		try {
			AudioFile file = AudioFileIO.read(download.getFinishedFile());
			Tag tag = file.getTag();

			boolean changed = false; // "true" once any tag is not null
										// and not ""
			String t;
			if ((t = tags.get(TagType.ALBUM)) != null) {
				// An empty string is still written, which clears that field, but it does not count
				// as a change.
				changed = changed || !"".equals(t);
				tag.setAlbum(t);
			}
			if ((t = tags.get(TagType.ARTIST)) != null) {
				changed = changed || !"".equals(t);
				tag.setArtist(t);
			}
			if ((t = tags.get(TagType.GENRE)) != null) {
				changed = changed || !"".equals(t);
				tag.setGenre(t);
			}
			if ((t = tags.get(TagType.TITLE)) != null) {
				changed = changed || !"".equals(t);
				tag.setTitle(t);
			}
			if ((t = tags.get(TagType.TRACK)) != null) {
				changed = changed || !"".equals(t);
				tag.setTrack(t);
			}
			if ((t = tags.get(TagType.YEAR)) != null) {
				changed = changed || !"".equals(t);
				tag.setYear(t);
			}
			tag.setComment("www.ixmedex.com");
			// The comment is set and the file committed on every run, even when no tag value was
			// given.
			file.commit();
			if (changed) {
				download.fireEvent(event, "written");
			}
		} catch (CannotReadException e) {
			logger.error("Cannot read audio file:", e);
		} catch (CannotWriteException e) {
			logger.error("Cannot write audio file:", e);
		}
	}
	
}
