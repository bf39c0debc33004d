/*
 * Tags a downloaded file from the output of the getdata tool, and otherwise by splitting the
 * download's title into artist and title. execute runs the tool on the file and reads lines
 * starting with "artist" and "title" from its standard output. When both values are non-empty,
 * processInfo writes the tags, renames the file, marks it AUTOTAGGED and submits the tags to the
 * lookup service with client "M". Otherwise the title-split path writes the tags, renames the file
 * and marks it TITLE_TAGGED without submitting. buildFileName reads the artist and title fields,
 * so they must be set before it runs.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * ID3 tagging module based on audio fingerprint data, falling back to the download title.
 */
public class TitleTagging extends DownloadTask {

    private static final Logger logger = Logger.getLogger(TitleTagging.class.getName());

    private final File file;
    private String artist;
    private String title;
    /**
     * May come from an earlier ServiceTagging run; processInfo creates a client only if this is
     * still null and a URL exists.
     */
    private Id3Client id3Client;

    public TitleTagging(File file) {
        this(file, null);
    }

    /**
     * Creates new instance of tagging by title.
     *
     * @param file      file being tagged
     * @param id3Client ID3 client from previous execution or null
     */
    public TitleTagging(File file, Id3Client id3Client) {
        this.file = file;
        this.id3Client = id3Client;
    }

    @Override
    public final boolean execute() {
        try {
            DownloadEvent event = new DownloadEvent(this, 8);
            download.setState(DownloadState.AUTOTAGGING);
            download.fireEvent(event, "decoding");

            // Only the tool's standard output is read; its error stream and exit code are not
            // checked.
            final ProcessBuilder pb = new ProcessBuilder(AppUtils.getRelativeToHomeOrAppDirectory(
                    "lib/libofa/win/getdata").getAbsolutePath(), file.getAbsolutePath());
            try {
                final Process process = pb.start();
                final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));

                for (String line; (line = br.readLine()) != null; ) {
                    // Each substring skips the key plus one following character, so a line like
                    // "artist:Foo" yields "Foo". A later matching line overwrites an earlier
                    // value.
                    if (line.startsWith("artist")) {
                        artist = line.substring(7);
                    } else if (line.startsWith("title")) {
                        title = line.substring(6);
                    }
                }
                br.close();
            } catch (IOException e) {
                // Without getdata the title split below still tags the file.
                logger.error("Fingerprint lookup failed:", e);
            }

            if (artist != null && !"".equals(artist) && title != null && !"".equals(title)) {
                return processInfo(artist, title);
            } else {
                try {
                    final DownloadDescriptor dd = download.getDescriptor();
                    final String baseName = dd.getTitle();
                    // Splits at whitespace followed by one or more hyphens, into at most two
                    // parts: "Artist - Song" gives "Artist" and " Song", which are trimmed below.
                    String[] split = baseName.split("\\s[-]+", 2);
                    if (split.length != 2) {
                        // Falls back to any run of hyphens, so "Artist-Song" gives "Artist" and
                        // "Song", and "Jay-Z Song" gives "Jay" and "Z Song".
                        split = baseName.split("[-]+", 2);
                    }

                    if (split.length == 2) {
                        artist = split[0].trim();
                        title = split[1].trim();
                    } else {
                        // With no hyphen at all, the whole title becomes the title tag and no
                        // artist tag is set.
                        artist = null;
                        title = baseName;
                    }
                    String display = artist == null ? title : artist + " - " + title;
                    dd.setTitle(display);
                    if (artist != null) {
                        dd.setTag(TagType.ARTIST, artist);
                    }
                    dd.setTag(TagType.TITLE, title);
                    new TagWriter(download).save();

                    final File targetFile = new File(file.getParentFile(), buildFileName());
                    if (file.renameTo(targetFile)) {
                        download.setFinishedFile(targetFile);
                    }

                    // This path records TITLE_TAGGED and fires code 8, while processInfo records
                    // AUTOTAGGED and fires code 16.
                    download.getDescriptor().setTagState(TagState.TITLE_TAGGED);

                    event = new DownloadEvent(this, 8);
                    download.fireEvent(event, display);
                    return true;
                } catch (Exception e) {
                    logger.error("Tagging by title failed:", e);
                }
            }
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught here; an IOException from getdata is caught by
            // the inner block, after which the title split still runs.
            logger.error("Autotagging failed:", e);
        }

        return false;
    }

    /**
     * The parameters carry the same values as the fields, which buildFileName reads. The
     * submission comes after the rename and the event, so a failure in it makes the method return
     * false even though the file is already tagged.
     */
    private boolean processInfo(String artist, String title) {
        try {
            String display = artist + " - " + title;
            final DownloadDescriptor dd = download.getDescriptor();
            dd.setTitle(display);
            dd.setTag(TagType.ARTIST, artist);
            dd.setTag(TagType.TITLE, title);
            new TagWriter(download).save();

            final File targetFile = new File(file.getParentFile(), buildFileName());
            if (file.renameTo(targetFile)) {
                download.setFinishedFile(targetFile);
            }

            download.getDescriptor().setTagState(TagState.AUTOTAGGED);

            final DownloadEvent event = new DownloadEvent(this, 16);
            download.fireEvent(event, display);

            final String url = dd.getParam(DownloadDescriptor.CLEAN_URL);
            if (url != null && !url.isEmpty()) {
                if (id3Client == null) {
                    id3Client = new Id3Client(AppUtils.getClientId());
                }
                final Id3Data data = new Id3Data();
                data.setTags(dd.getTags());
                data.setUrl(url);
                data.setClient("M");
                id3Client.submit(data);
            }

            return true;
        } catch (Exception e) {
            logger.error("Autotagging failed:", e);
        }

        return false;
    }

    /**
     * Without an artist, cleanName gets "title.mp3" whole; with one, it gets "artist - title", and
     * ".mp3" is appended afterwards.
     */
    private String buildFileName() {
        return artist == null ? AppUtils.cleanName(title + ".mp3") : AppUtils.cleanName(artist + " - " + title)
                + ".mp3";
    }

    @Override
    public final String getName() {
        return Localization.translate("download.status.autotagging");
    }

}
