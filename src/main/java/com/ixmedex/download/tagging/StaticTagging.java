/*
 * Tags a download from the lookup service when its clean URL gives a result; otherwise it sends
 * the descriptor's current tags to the service with client "S". On both paths, TagWriter saves the
 * tags into the file, the descriptor is marked AUTOTAGGED and event code 16 is fired. Any
 * exception is logged, and execute returns false.
 */
package com.ixmedex.download.tagging;

import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.download.DownloadTask;
import com.ixmedex.download.event.DownloadEvent;
import com.ixmedex.download.tag.TagState;
import com.ixmedex.download.tag.TagWriter;
import com.ixmedex.rest.id3.Id3Client;
import com.ixmedex.rest.id3.Id3Data;
import com.ixmedex.utils.AppUtils;
import com.ixmedex.utils.Localization;

import org.apache.log4j.Logger;

/**
 * Static tagging module: takes tags from the lookup service, otherwise submits the download's own tags.
 */
public class StaticTagging extends DownloadTask {

    private static final Logger logger = Logger.getLogger(StaticTagging.class.getName());
    /**
     * One client per task object, created with it and used for both the lookup and the submit.
     */
    private Id3Client id3Client = new Id3Client(AppUtils.getClientId());
    /**
     * Cleared only on a lookup hit and never reset, so once it is false it stays false for this
     * object.
     */
    private boolean needsLookup = true;

    @Override
    public final boolean execute() {
        try {
            DownloadDescriptor dd = download.getDescriptor();
            final String url = dd.getParam(DownloadDescriptor.CLEAN_URL);
            if (url != null && !url.isEmpty()) {
                final Id3Data data = id3Client.lookup(url);
                if (data != null) {
                    dd.setTags(data.getTags());
                    needsLookup = false;
                }
            }

            // Without a URL, neither the lookup nor the submission happens, but the file is still
            // written with whatever tags the descriptor holds.
            if (needsLookup) {
                dd = download.getDescriptor();
                final String songUrl = dd.getParam(DownloadDescriptor.CLEAN_URL);
                if (songUrl != null && !songUrl.isEmpty()) {
                    final Id3Data data = new Id3Data();
                    data.setTags(dd.getTags());
                    data.setUrl(songUrl);
                    data.setClient("S");
                    id3Client.submit(data);
                }
            }

            // Runs on every path that does not throw, so the file is tagged even when the lookup
            // found nothing.
            new TagWriter(download).save();

            download.getDescriptor().setTagState(TagState.AUTOTAGGED);
            final DownloadEvent event = new DownloadEvent(this, 16);
            download.fireEvent(event);
            return true;
        } catch (Exception e) {
            logger.error("Static tagging failed:", e);
        }

        return false;
    }

    @Override
    public final String getName() {
        return Localization.translate("download.status.autotagging");
    }

}
