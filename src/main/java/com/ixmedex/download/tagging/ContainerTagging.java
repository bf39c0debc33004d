/*
 * Tags a finished download with the artist, title and album taken from a container entry, then
 * renames the file after them. execute writes the tags into the download's descriptor and saves
 * them with TagWriter. It then renames the file to "artist - title.mp3" or "title.mp3", marks the
 * descriptor AUTOTAGGED and fires event code 16 with the display name. When the entry's title is
 * the empty string, the task hands over to a ServiceTagging task on the finished file and returns
 * false.
 */
package com.ixmedex.download.tagging;

import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.download.DownloadTask;
import com.ixmedex.download.container.ContainerEntry;
import com.ixmedex.download.event.DownloadEvent;
import com.ixmedex.download.tag.TagState;
import com.ixmedex.download.tag.TagType;
import com.ixmedex.download.tag.TagWriter;
import com.ixmedex.utils.AppUtils;
import com.ixmedex.utils.Localization;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Container tagging service.
 */
public class ContainerTagging extends DownloadTask {

    private static final Logger logger = Logger.getLogger(ContainerTagging.class.getName());

    private String artist;
    private String title;
    private String album;

    /**
     * Only the three values are copied here; the entry itself is not kept.
     */
    public ContainerTagging(ContainerEntry entry) {
        this.artist = entry.getArtist();
        this.title = entry.getTitle();
        this.album = entry.getAlbum();
    }

    @Override
    public final boolean execute() {
        // Only an empty title triggers the handover; a null title passes this check and goes on to
        // tagging.
        if ("".equals(title)) {
            replaceWith(new ServiceTagging(download.getFinishedFile()));
            return false;
        }

        try {
            // Example: artist "A" and title "B" give "A - B"; with a null artist the display is
            // just "B".
            final String display = artist == null ? title : artist + " - " + title;
            final DownloadDescriptor descriptor = this.download.getDescriptor();
            descriptor.setTitle(display);
            descriptor.setTag(TagType.TITLE, title);
            if (artist != null) {
                descriptor.setTag(TagType.ARTIST, artist);
            }
            if (album != null) {
                descriptor.setTag(TagType.ALBUM, album);
            }
            new TagWriter(this.download).save();

            final File sourceFile = download.getFinishedFile();
            // Without an artist, cleanName gets the whole name including ".mp3"; with an artist it
            // gets "artist - title", and ".mp3" is appended after cleaning.
            final File targetFile = new File(sourceFile.getParentFile(),
                    artist == null ? AppUtils.cleanName(title + ".mp3") : AppUtils.cleanName(artist + " - " + title) + ".mp3");
            // If the rename fails, the finished file stays as it was, yet the task still marks the
            // descriptor and returns true.
            if (sourceFile.renameTo(targetFile)) {
                this.download.setFinishedFile(targetFile);
            }

            download.getDescriptor().setTagState(TagState.AUTOTAGGED);
            final DownloadEvent event = new DownloadEvent(this, 16);
            download.fireEvent(event, display);

            return true;
        } catch (Exception e) {
            // Any exception, including one from TagWriter, ends here, and execute returns false
            // without queueing a replacement task.
            logger.error("Tagging from container failed:", e);
        }

        return false;
    }

    @Override
    public final String getName() {
        return Localization.translate("download.status.autotagging");
    }

}
