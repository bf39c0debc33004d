/*
 * Exercises .vmlc container handling: writing encrypted container files, reading or rejecting
 * them, resolving each entry through its mirror list, and queueing the entries chosen in the
 * container dialog with the container's tags. The shared JSON holds three entries. The first has a
 * dead mirror before a live one, plus artist, title and album; the second has autoRename set; the
 * third has only a dead mirror. Each test writes its own file from this JSON through container(),
 * and the two pages set up in setUp are what the live mirrors resolve to.
 */
package com.ixmedex.container.ui;

import static com.ixmedex.TestApp.finish;
import static com.ixmedex.TestApp.queued;
import static com.ixmedex.TestApp.waitFor;
import static com.ixmedex.TestApp.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmedex.TestApp;
import com.ixmedex.core.DownloadManager;
import com.ixmedex.download.DownloadState;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.download.container.Container;
import com.ixmedex.download.container.ContainerEntry;
import com.ixmedex.download.container.ContainerReader;
import com.ixmedex.download.tag.TagState;
import com.ixmedex.download.tagging.ContainerTagging;
import com.ixmedex.ui.dialog.TextDialog;
import com.ixmedex.utils.Localization;
import com.ixmedex.utils.Rc4Decryptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.BeforeClass;
import org.junit.Test;

/** .vmlc containers, and the rules the container dialog rests on. */
public class ContainerTest {

    /**
     * The application's download manager, shared by every test in this class.
     */
    private static DownloadManager manager;

    @BeforeClass
    public static void setUp() throws Exception {
        manager = TestApp.manager();
        // c1.html links a WAV and c2.html links a tagged MP3, so the first entry's file must end
        // up as an MP3 while the second already carries its own tags.
        TestApp.page("c1.html", "Mirror Page", "<a href=\"plain.wav\">x</a>");
        TestApp.page("c2.html", "Plugin Title", "<a href=\"tagged.mp3\">x</a>");
    }

    /** A container file as the format has it: hex of RC4 (the format's key) over the deflated JSON. */
    static File container(String name, String json) throws Exception {
        // Deflates the UTF-8 JSON into memory in 1 KB pieces until the deflater reports that it
        // has emitted everything.
        Deflater deflater = new Deflater();
        deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            deflated.write(buffer, 0, deflater.deflate(buffer));
        }
        // The cipher takes its input as hex text, so each deflated byte is written as two
        // lowercase hex digits.
        StringBuilder hex = new StringBuilder();
        for (byte b : deflated.toByteArray()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        StringBuilder rc4 = new StringBuilder();
        // RC4 XORs its input with a keystream, so running the decryptor over plain data encrypts
        // it. Each output char becomes two hex digits, which holds only while every char is below
        // 256.
        for (char c : new Rc4Decryptor().decrypt(hex.toString())) {
            rc4.append(String.format("%02x", (int) c));
        }
        // The file goes into the test home under the given name and overwrites any earlier file of
        // that name.
        File file = new File(TestApp.HOME, name);
        Files.write(file.toPath(), rc4.toString().getBytes());
        return file;
    }

    static String json(String info) {
        // The info value names the container and makes the first entry's title "<info> Title", so
        // each test gets its own expected name. The autoRename entry's title "ignored" is meant to
        // be overridden, and the unreachable "Never" entry is meant to be disabled.
        return "{\"info\":\"" + info + "\",\"entries\":["
                        + "{\"mirrors\":[\"" + web + "dead.html\",\"" + web + "c1.html\"],\"autoRename\":false,"
                        + "\"artist\":\"Cont Artist\",\"title\":\"" + info + " Title\",\"album\":\"Cont Album\"},"
                        + "{\"mirrors\":[\"" + web + "c2.html\"],\"autoRename\":true,\"title\":\"ignored\"},"
                        + "{\"mirrors\":[\"" + web + "dead.html\"],\"autoRename\":false,\"title\":\"Never\"}]}";
    }

    @Test
    public void queuesTheChosenEntriesWithTheContainersTags() throws Exception {
        File file = container("songs.vmlc", json("Songs"));
        manager.addUrl(file.getPath());
        ContainerDialog dialog = TestApp.window(ContainerDialog.class);
        // The third row's name column shows the disabled label only after its only mirror has
        // failed, so this waits for resolution to reach the last entry before pressing Apply.
        waitFor(() -> Localization.translate("container.label.disabled").equals(dialog.tableModel.getValueAt(2, 2)), 20000);
        TestApp.click(dialog, Localization.translate("dialog.button.apply"));

        // Queued workers are looked up by the mirror each entry resolved to, not by its first
        // mirror.
        waitFor(() -> queued(web + "c1.html") != null && queued(web + "c2.html") != null, 20000);
        DownloadWorker tagged = queued(web + "c1.html");
        DownloadWorker renamed = queued(web + "c2.html");
        manager.startAll();
        assertEquals(DownloadState.FINISHED, finish(tagged));
        // Although c1.html is titled Mirror Page and serves a WAV, the file is named from the
        // container's artist and title, ends in .mp3, and gets its tags from the container.
        assertEquals(new File(TestApp.MUSIC, "Cont Artist - Songs Title.mp3"), tagged.getFinishedFile());
        assertEquals(TagState.AUTOTAGGED, tagged.getDescriptor().getTagState());
        assertEquals("Cont Album", AudioFileIO.read(tagged.getFinishedFile()).getTag().getFirst(FieldKey.ALBUM));
        assertEquals("Songs Title", AudioFileIO.read(tagged.getFinishedFile()).getTag().getFirst(FieldKey.TITLE));
        assertEquals(DownloadState.FINISHED, finish(renamed));
        // With autoRename set, the container's "ignored" title gives way to the tag read from
        // tagged.mp3.
        assertTrue(renamed.getDescriptor().getTitle().contains("Tagged Song"));
    }

    @Test
    public void anEntryWithoutArtistIsShownAndNamedByItsTitle() throws Exception {
        // Entry 2 has a title but no artist.
        ContainerEntry entry = ContainerReader.loadFromFile(container("lone.vmlc", json("Lone"))).getEntries().get(2);
        File mp3 = new File(TestApp.MUSIC, "lone.mp3");
        // Copies an MP3 into the music folder so that the tagging step has a real file to tag and
        // rename.
        Files.copy(new File(TestApp.SITE, "tagged.mp3").toPath(), mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DownloadWorker worker = new DownloadWorker(entry.getCurrentDescriptor(), mp3);
        worker.setFinishedFile(mp3);
        ContainerTagging tagging = new ContainerTagging(entry);
        // Enqueuing ties the step to the worker whose descriptor and finished file the assertions
        // read afterwards.
        worker.enqueue(tagging);
        assertTrue(tagging.execute());
        assertEquals("Never", worker.getDescriptor().getTitle());
        // With no artist, the name is just the title, "Never.mp3", rather than "artist - title".
        assertEquals(new File(TestApp.MUSIC, "Never.mp3"), worker.getFinishedFile());
    }

    @Test
    public void aFileWithoutContainerDataIsReported() throws Exception {
        File broken = new File(TestApp.HOME, "broken.vmlc");
        Files.write(broken.toPath(), "this is no container".getBytes());
        // The row count is taken first so the test can show that the bad file added no row.
        int rows = manager.getTableModel().getRowCount();
        manager.addUrl(broken.getPath());
        TextDialog message = TestApp.window(TextDialog.class);
        assertEquals(Localization.translate("container.message.title.no_container_data"), message.getTitle());
        TestApp.click(message, Localization.translate("dialog.button.ok"));
        assertEquals(rows, manager.getTableModel().getRowCount());
    }

    @Test
    public void readsGoodAndRejectsCorruptFiles() throws Exception {
        Container read = ContainerReader.loadFromFile(container("good.vmlc", json("Good")));
        assertEquals("Good", read.getInfo());
        assertEquals(3, read.getEntries().size());
        assertEquals("Cont Album", read.getEntries().get(0).getAlbum());
        assertTrue(read.getEntries().get(1).isAutoRename());

        File corrupt = new File(TestApp.HOME, "corrupt.vmlc");
        String good = new String(Files.readAllBytes(new File(TestApp.HOME, "good.vmlc").toPath()));
        // Keeping only the first half of the hex text leaves a truncated cipher stream, and the
        // reader must return null rather than throw.
        Files.write(corrupt.toPath(), good.substring(0, good.length() / 2).getBytes());
        assertNull(ContainerReader.loadFromFile(corrupt));
    }

    @Test
    public void resolvesThroughTheMirrorsAndDisablesDeadEntries() throws Exception {
        // EntryResolver.run is called directly on this thread, so the model is complete as soon as
        // run returns.
        ContainerTableModel model = new ContainerTableModel(ContainerReader.loadFromFile(container("rules.vmlc", json("Rules"))));
        List<Object> heard = new ArrayList<>();
        model.addSelectAllListener(heard::add);
        EntryResolver resolver = new EntryResolver(manager, model);
        resolver.run();
        assertTrue(resolver.isFinished());

        // The dead first mirror is skipped, and the descriptor points at the second one.
        assertEquals(web + "c1.html", model.getRows().get(0).getEntry().getCurrentDescriptor().getOriginUrl());
        assertEquals("Cont Artist - Rules Title", model.getValueAt(0, 2));
        // An autoRename entry shows the plugin's page title instead of the container's.
        assertEquals("Plugin Title", model.getValueAt(1, 2));
        assertEquals(Localization.translate("container.label.disabled"), model.getValueAt(2, 2));
        // Column 0 holds the tick box, and a disabled entry cannot be ticked.
        assertFalse(model.isCellEditable(2, 0));
        assertTrue(model.isCellEditable(0, 0));

        // With two enabled rows, unticking one makes the select-all state false and ticking it
        // again makes it true, so the listener hears exactly false and then true.
        model.setValueAt(false, 0, 0);
        model.setValueAt(true, 0, 0);
        assertEquals(List.of(false, true), heard);
        model.setAllSelected(false);
        // With nothing ticked, the model returns null rather than an empty list.
        assertNull(model.getSelectedEntries());
        model.setAllSelected(true);
        assertEquals("a disabled entry stays unticked", 2, model.getSelectedEntries().size());
    }
}
