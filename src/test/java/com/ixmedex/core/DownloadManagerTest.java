/*
 * Runs whole downloads through the live manager: adding URLs, fetching over HTTP and from a local
 * nginx RTMP server, converting and tagging the results, and the abort, reset and remove actions.
 * Workers are queued with TestApp.queue, started with manager.start, and awaited with
 * TestApp.finish, which returns their end state. The tests check three sources of tags: the
 * downloaded file itself, the page title, and a record pushed to the ID3 service beforehand. All
 * tests share one manager and its table, so checks on the table compare against a row count taken
 * first.
 */
package com.ixmedex.core;

import static com.ixmedex.TestApp.finish;
import static com.ixmedex.TestApp.queue;
import static com.ixmedex.TestApp.queued;
import static com.ixmedex.TestApp.waitFor;
import static com.ixmedex.TestApp.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmedex.TestApp;
import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.download.DownloadState;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.download.RtmpDownload;
import com.ixmedex.download.tag.TagState;
import com.ixmedex.download.tag.TagType;
import com.ixmedex.rest.id3.Id3Client;
import com.ixmedex.rest.id3.Id3Data;
import com.ixmedex.ui.contextmenu.AbortAction;
import com.ixmedex.ui.contextmenu.RemoveAction;
import com.ixmedex.ui.contextmenu.ResetAction;
import com.ixmedex.ui.dialog.TextDialog;
import com.ixmedex.ui.download.DownloadRow;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.BeforeClass;
import org.junit.Test;

/** Adding, downloading over HTTP and RTMP, and the queue actions, through the download manager as the program joins it. */
public class DownloadManagerTest {

    private static DownloadManager manager;

    @BeforeClass
    public static void setUp() throws Exception {
        manager = TestApp.manager();
    }

    /**
     * Reads the first value of one tag field from a finished file with jaudiotagger.
     */
    static String tag(File mp3, FieldKey key) throws Exception {
        return AudioFileIO.read(mp3).getTag().getFirst(key);
    }

    @Test
    public void addsResolvedUrlsOnlyAndAsksBeforeQueueingTwice() throws Exception {
        DownloadWorker worker = queue(web + "tagged.html");
        assertEquals("Page Title", worker.getDescriptor().getTitle());
        assertEquals(DownloadState.READY, worker.getState());
        assertTrue(manager.getTableModel().indexOf(worker) >= 0);

        int rows = manager.getTableModel().getRowCount();
        // An unsupported host is refused without a row, while a URL that is already queued brings
        // up a question. Answering No leaves the queue as it was.
        manager.addUrl("http://unsupported.invalid/page.html");
        manager.addUrl(web + "tagged.html");
        TestApp.click(TestApp.window(TextDialog.class), "No");
        // The pause gives a wrongly added row time to appear before the row count is compared.
        Thread.sleep(1000);
        assertEquals(rows, manager.getTableModel().getRowCount());
        assertNull(queued("http://unsupported.invalid/page.html"));
    }

    @Test
    public void downloadsConvertsTagsAndRenames() throws Exception {
        // A record for known.html is pushed to the ID3 service first, so the manager can find tags
        // there for a page whose own title says nothing useful.
        Map<TagType, String> known = new EnumMap<>(TagType.class);
        known.put(TagType.ARTIST, "Known Artist");
        known.put(TagType.TITLE, "Known Title");
        Id3Data data = new Id3Data();
        data.setTags(known);
        data.setUrl(web + "known.html");
        new Id3Client("1").submit(data);
        TestApp.page("known.html", "Whatever", "<a href=\"plain.wav\">x</a>");

        // The replace yields tagged2.html, a URL the earlier test has not queued.
        DownloadWorker fromFile = queue(web + "tagged.html".replace("tagged", "tagged2"));
        DownloadWorker fromTitle = queue(web + "plain.html");
        DownloadWorker fromService = queue(web + "known.html");
        DownloadWorker missing = queue(web + "missing.html");
        // All four downloads are started together, and each is then awaited on its own.
        for (DownloadWorker w : List.of(fromFile, fromTitle, fromService, missing)) {
            manager.start(w);
        }

        assertEquals(DownloadState.FINISHED, finish(fromFile));
        // Tags already present in the downloaded file name it and mark it AUTOTAGGED.
        assertEquals(new File(TestApp.MUSIC, "Tagged Artist - Tagged Song.mp3"), fromFile.getFinishedFile());
        assertEquals(TagState.AUTOTAGGED, fromFile.getDescriptor().getTagState());
        assertEquals("Tagged Artist", tag(fromFile.getFinishedFile(), FieldKey.ARTIST));

        assertEquals(DownloadState.FINISHED, finish(fromTitle));
        // The file has no tags, so the artist and title come from the page title, and the state is
        // TITLE_TAGGED.
        assertEquals(new File(TestApp.MUSIC, "Band X - Song Y.mp3"), fromTitle.getFinishedFile());
        assertEquals(TagState.TITLE_TAGGED, fromTitle.getDescriptor().getTagState());
        assertEquals("Song Y", tag(fromTitle.getFinishedFile(), FieldKey.TITLE));
        assertEquals("Band X", tag(fromTitle.getFinishedFile(), FieldKey.ARTIST));

        assertEquals(DownloadState.FINISHED, finish(fromService));
        // The page titled Whatever is named from the service record instead.
        assertEquals(new File(TestApp.MUSIC, "Known Artist - Known Title.mp3"), fromService.getFinishedFile());
        assertEquals("Known Title", tag(fromService.getFinishedFile(), FieldKey.TITLE));

        // A failed download ends in ERROR and leaves no temp file behind under either name.
        assertEquals(DownloadState.ERROR, finish(missing));
        assertFalse(new File(TestApp.MUSIC, "temp/Missing.tmp").exists());
        assertFalse(new File(TestApp.MUSIC, "temp/Page Title.tmp").exists());
    }

    @Test
    public void downloadsRtmpStreams() throws Exception {
        File dir = new File(TestApp.HOME, "rtmp");
        new File(dir, "media").mkdirs();
        // Makes a 4-second 300 Hz sine encoded as MP3 inside an FLV, the file that nginx will
        // serve.
        TestApp.ffmpeg("-f", "lavfi", "-i", "sine=frequency=300:duration=4", "-c:a", "libmp3lame", "-ar", "44100", "-f", "flv",
                        new File(dir, "media/song.flv").getPath());
        int port = TestApp.freePort();
        // With daemon and master_process off, nginx stays a single child process, so destroy in
        // the finally block stops it. It listens only on loopback at a free port and plays files
        // from media under the vod application.
        Files.write(new File(dir, "nginx.conf").toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                        + "daemon off;\nmaster_process off;\npid " + dir + "/nginx.pid;\nevents { worker_connections 16; }\n"
                        + "rtmp { server { listen 127.0.0.1:" + port + "; application vod { play " + dir + "/media; } } }\n").getBytes());
        Process nginx = new ProcessBuilder("nginx", "-p", dir.getPath(), "-e", dir + "/error.log", "-c", dir + "/nginx.conf")
                        .inheritIO().start();
        try {
            TestApp.page("rtmp.html", "Rtmp Song", "<a href=\"rtmp://127.0.0.1:" + port + "/vod/song.flv\">x</a>");
            // Gives nginx a moment to start listening before the page is resolved.
            Thread.sleep(500);
            // The plugin marks the descriptor as rtmp and createDownload returns an RtmpDownload
            // for it. This worker does not go through queue, so it is added to the table by hand.
            DownloadDescriptor descriptor = manager.getPluginManager().getPlugin(web).getDownloadDescriptor(web + "rtmp.html");
            assertTrue(descriptor.is("rtmp"));
            DownloadWorker worker = manager.createDownload(descriptor);
            assertTrue(worker instanceof RtmpDownload);
            manager.getTableModel().addDownload(worker);
            manager.start(worker);

            assertEquals(DownloadState.FINISHED, finish(worker));
            assertEquals(new File(TestApp.MUSIC, "Rtmp Song.mp3"), worker.getFinishedFile());
            assertTrue(worker.getFinishedFile().length() > 0);
            // The final assertion checks that the descriptor's tags were also stored in the ID3
            // service under the page URL.
            assertEquals(TagState.AUTOTAGGED, worker.getDescriptor().getTagState());
            assertNotNull("the descriptor's tags went to the ID3 service", new Id3Client("1").lookup(web + "rtmp.html"));
        } finally {
            // nginx is stopped even when an assertion fails, so no server is left holding the
            // port.
            nginx.destroy();
        }
    }

    @Test
    public void abortsResetsAndRemoves() throws Exception {
        TestApp.page("slow.html", "Slow", "<a href=\"/slow/long.mp3\">x</a>");
        DownloadWorker slow = queue(web + "slow.html");
        List<DownloadWorker> selection = List.of(slow);
        // Before it starts, a queued download can be removed but not aborted.
        assertFalse(new AbortAction(selection).isEnabled());
        assertTrue(new RemoveAction(selection).isEnabled());

        manager.start(slow);
        // Waits until bytes arrive so that the download is surely running when the actions are
        // checked.
        waitFor(() -> slow.getBytesDone() > 0, 20000);
        assertTrue(new AbortAction(selection).isEnabled());
        // While the download runs, abort is enabled and reset and remove are not.
        assertFalse(new ResetAction(selection).isEnabled());
        assertFalse(new RemoveAction(selection).isEnabled());
        new AbortAction(selection).actionPerformed(null);
        File partial = new File(TestApp.MUSIC, "temp/Slow.tmp");
        // The partial temp file may disappear only after a delay, hence the wait before the state
        // is checked.
        waitFor(() -> !partial.exists(), 10000);
        assertEquals(DownloadState.ABORTED, slow.getState());

        assertTrue(new ResetAction(selection).isEnabled());
        new ResetAction(selection).actionPerformed(null);
        // Reset returns the download to READY, and remove then takes it out of both the queue and
        // the table.
        assertEquals(DownloadState.READY, slow.getState());
        new RemoveAction(selection).actionPerformed(null);
        assertNull(queued(web + "slow.html"));
        assertEquals(-1, manager.getTableModel().indexOf(slow));

        // A DownloadRow built directly from the worker, not through the manager, must also be
        // removable. Both table changes run on the Swing event thread.
        DownloadRow plain = new DownloadRow(slow);
        TestApp.onEdt(() -> manager.getTableModel().addRow(plain));
        TestApp.onEdt(() -> assertTrue("a plain row is removed too", manager.getTableModel().removeRow(plain)));
    }
}
