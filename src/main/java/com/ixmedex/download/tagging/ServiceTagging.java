/*
 * Looks up tags for a downloaded file by the download's clean URL through an Id3Client. On a hit,
 * it stores the tags in the descriptor, writes them to the file, renames the file to "artist -
 * title.mp3" and marks it AUTOTAGGED. With no URL or no lookup result it hands over to a
 * TitleTagging task and passes the client along for reuse; on any exception it hands over to
 * TitleTagging without a client. Every path except a hit returns false.
 */
package com.ixmedex.download.tagging;

import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.download.DownloadState;
import com.ixmedex.download.DownloadTask;
import com.ixmedex.download.event.DownloadEvent;
import com.ixmedex.download.tag.TagState;
import com.ixmedex.download.tag.TagType;
import com.ixmedex.download.tag.TagWriter;
import com.ixmedex.rest.id3.Id3Client;
import com.ixmedex.rest.id3.Id3Data;
import com.ixmedex.utils.AppUtils;
import com.ixmedex.utils.Localization;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Automatic tag identification via the ID3 lookup service.
 */
public class ServiceTagging extends DownloadTask {

    private static final Logger logger = Logger.getLogger(ServiceTagging.class.getName());

    private File file;

    /**
     * Creates task to autotag downloaded file.
     *
     * @param file file being tagged
     */
    public ServiceTagging(File file) {
        this.file = file;
    }

    @Override
    public final boolean execute() {
        // Stays null when the URL is missing, so the TitleTagging that follows gets a null client
        // in that case.
        Id3Client client = null;
        try {
            DownloadEvent event = new DownloadEvent(this, 8);
            download.setState(DownloadState.AUTOTAGGING);
            download.fireEvent(event, "decoding");

            final DownloadDescriptor dd = download.getDescriptor();
            final String url = dd.getParam(DownloadDescriptor.CLEAN_URL);
            if (url != null && !url.isEmpty()) {
                client = new Id3Client(AppUtils.getClientId());
                final Id3Data data = client.lookup(url);
                if (data != null) {
                    final Map<TagType, String> lookupTags = data.getTags();
                    // A missing artist or title entry in the map shows up as the text "null" in
                    // this string, for example "null - Song".
                    final String title = lookupTags.get(TagType.ARTIST) + " - " + lookupTags.get(TagType.TITLE);
                    dd.setTitle(title);
                    dd.setTags(lookupTags);
                    new TagWriter(download).save();

                    // The renamed file stays in the original's directory; if the rename fails, the
                    // finished file is left unchanged.
                    final File targetFile = new File(file.getParentFile(), AppUtils.cleanName(title) + ".mp3");
                    if (file.renameTo(targetFile)) {
                        download.setFinishedFile(targetFile);
                    }
                    download.getDescriptor().setTagState(TagState.AUTOTAGGED);

                    // A new event with code 16 replaces the code 8 event used for the "decoding"
                    // notice.
                    event = new DownloadEvent(this, 16);
                    download.fireEvent(event, title);
                    return true;
                }
            }

            replaceWith(new TitleTagging(file, client));
        } catch (Exception e) {
            logger.error("Tagging service failed. Next using auto tagging module. Stack trace:", e);
            replaceWith(new TitleTagging(file));
        }

        return false;
    }

    @Override
    public final String getName() {
        return Localization.translate("download.status.autotagging");
    }

}
