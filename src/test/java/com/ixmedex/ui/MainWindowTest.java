/*
 * Drives one shared MainWindow, built on the event dispatch thread over the test application's
 * DownloadManager, through three scenarios: editing a finished download's tags, picking URLs up
 * from the system clipboard, and answering no to the close question. The helpers fields and labels
 * walk the Swing component tree to find the editor's text fields and its clickable icon label, and
 * openEditor reaches the editor through a synthetic click on the queue table. window and manager
 * are static and shared, and no test closes the window, so each test finds it showing.
 */
package com.ixmedex.ui;

import static com.ixmedex.TestApp.click;
import static com.ixmedex.TestApp.waitFor;
import static com.ixmedex.TestApp.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixmedex.TestApp;
import com.ixmedex.core.DownloadManager;
import com.ixmedex.download.DownloadState;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.download.tag.TagState;
import com.ixmedex.download.tag.TagType;
import com.ixmedex.rest.id3.Id3Client;
import com.ixmedex.ui.dialog.TagEditDialog;
import com.ixmedex.ui.dialog.TextDialog;
import com.ixmedex.utils.Localization;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tag editor, the clipboard watch and closing, in the main window. */
public class MainWindowTest {

    /**
     * Set once in setUp and shared by every test; queueModel, queueTable and urlArea are read
     * straight from window, so they must stay visible to this package.
     */
    private static DownloadManager manager;
    private static MainWindow window;

    @BeforeClass
    public static void setUp() throws Exception {
        // The window is created and shown inside TestApp.onEdt, on the Swing event thread, before
        // any test reads its components.
        manager = TestApp.manager();
        TestApp.onEdt(() -> {
            window = new MainWindow(manager);
            window.setVisible(true);
        });
    }

    /**
     * Collects text fields depth first in layout order, so indexes 0, 1 and 2 in the tests are the
     * first three JTextFields the editor lays out, which the asserts treat as artist, title and
     * album. A found JTextField is not searched further; every other Container, such as a panel,
     * is descended into.
     */
    static List<JTextField> fields(Container in) {
        List<JTextField> found = new ArrayList<>();
        for (Component c : in.getComponents()) {
            if (c instanceof JTextField) {
                found.add((JTextField) c);
            } else if (c instanceof Container) {
                found.addAll(fields((Container) c));
            }
        }
        return found;
    }

    /**
     * Finds the download's row, then posts a left single click 5 pixels inside that row's cell in
     * column 5, and TestApp.window waits for the TagEditDialog it opens. invokeLater returns at
     * once, so the test thread does not wait while the click's handling opens a dialog.
     */
    static TagEditDialog openEditor(DownloadWorker download) throws Exception {
        int row = window.queueModel.indexOf(download);
        Rectangle cell = window.queueTable.getCellRect(row, 5, true);
        SwingUtilities.invokeLater(() -> window.queueTable.dispatchEvent(new MouseEvent(window.queueTable, MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1)));
        return TestApp.window(TagEditDialog.class);
    }

    @Test
    public void theTagEditorWritesTagsAndRenames() throws Exception {
        TestApp.page("edit.html", "Before Artist - Before Title", "<a href=\"plain.wav\">x</a>");
        DownloadWorker download = TestApp.queue(web + "edit.html");
        manager.startAll();
        assertEquals(DownloadState.FINISHED, TestApp.finish(download));
        File before = download.getFinishedFile();

        // Typing into the first field and then cancelling must leave both the file name and the
        // descriptor's artist as they were.
        TagEditDialog cancelled = openEditor(download);
        fields(cancelled).get(0).setText("Not Saved");
        click(cancelled, Localization.translate("dialog.button.cancel"));
        waitFor(() -> !cancelled.isShowing(), 5000);
        // waitFor only shows the dialog has hidden; the extra 300 ms lets a late save land before
        // the unchanged state is checked.
        Thread.sleep(300);
        assertEquals(before, download.getFinishedFile());
        assertEquals("Before Artist", download.getDescriptor().getTag(TagType.ARTIST));

        TagEditDialog editor = openEditor(download);
        List<JTextField> f = fields(editor);
        assertEquals("Before Artist", f.get(0).getText());
        assertEquals("Before Title", f.get(1).getText());
        // Searches one level below the content pane for clickable icon labels and clicks each; two
        // such labels would swap the fields back, so the asserts after the loop need exactly one.
        for (Component c : editor.getContentPane().getComponents()) {
            for (JLabel swap : c instanceof Container ? labels((Container) c) : new ArrayList<JLabel>()) {
                TestApp.onEdt(() -> swap.dispatchEvent(new MouseEvent(swap, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
            }
        }
        assertEquals("Before Title", f.get(0).getText());
        assertEquals("Before Artist", f.get(1).getText());
        f.get(0).setText("Edited Artist");
        f.get(1).setText("Edited Title");
        f.get(2).setText("Edited Album");
        // The fields keep their order after the swap, so index 0 now holds the artist and index 1
        // the title.
        click(editor, Localization.translate("dialog.button.save"));

        // The page linked plain.wav, yet saving is expected to produce an mp3 named "artist -
        // title" under TestApp.MUSIC.
        File after = new File(TestApp.MUSIC, "Edited Artist - Edited Title.mp3");
        // The rename is awaited by polling getFinishedFile for up to 10 seconds, as it need not be
        // done when click returns.
        waitFor(() -> after.equals(download.getFinishedFile()), 10000);
        assertFalse(before.exists());
        assertEquals("Edited Album", AudioFileIO.read(after).getTag().getFirst(FieldKey.ALBUM));
        assertEquals("Edited Title", AudioFileIO.read(after).getTag().getFirst(FieldKey.TITLE));
        // Column 2 of the queue model must show the new "artist - title" text.
        assertEquals("Edited Artist - Edited Title", window.queueModel.getValueAt(window.queueModel.indexOf(download), 2));
        assertEquals(TagState.TAGGED, download.getDescriptor().getTagState());
        // The edit must also reach the ID3 service: a lookup of the page URL through an Id3Client
        // built with "1" must return a record whose getClient() is "U".
        assertEquals("U", new Id3Client("1").lookup(web + "edit.html").getClient());
    }

    /** The labels that react to clicks: the editor's swap button. */
    static List<JLabel> labels(Container in) {
        // Unlike fields, this searches only the direct children of in; a label counts when it has
        // at least one mouse listener and an icon.
        List<JLabel> found = new ArrayList<>();
        for (Component c : in.getComponents()) {
            if (c instanceof JLabel && c.getMouseListeners().length > 0 && ((JLabel) c).getIcon() != null) {
                found.add((JLabel) c);
            }
        }
        return found;
    }

    @Test
    public void copiedUrlsOfAPluginReachTheUrlField() throws Exception {
        String url = web + "clip.html";
        // waitFor polls for up to 10 seconds, since the test has no event that tells it when the
        // window has read the clipboard.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url), null);
        waitFor(() -> window.urlArea.getText().contains(url), 10000);

        // "plain words" is not a URL any plug-in takes; an absence can only be checked after a
        // fixed wait, here 2 seconds.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("plain words"), null);
        Thread.sleep(2000);
        assertFalse("text no plug-in takes stays out", window.urlArea.getText().contains("plain words"));

        // The clipboard toggle must start selected; one doClick turns watching off, so a URL
        // copied afterwards must not appear, and the toggle is left off for later use of the
        // window.
        JToggleButton toggle = TestApp.find(window, JToggleButton.class, Localization.translate("main.checkbox.clipboard"));
        assertTrue(toggle.isSelected());
        TestApp.onEdt(toggle::doClick);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(web + "off.html"), null);
        Thread.sleep(2000);
        assertFalse(window.urlArea.getText().contains("off.html"));
    }

    @Test
    public void closingWithoutATrayAsksAndNoKeepsTheWindow() throws Exception {
        // The close is posted with invokeLater so the test thread stays free to find and answer
        // the question dialog.
        SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        TextDialog question = TestApp.window(TextDialog.class);
        assertEquals(Localization.translate("main.message.title.close"), question.getTitle());
        click(question, Localization.translate("dialog.button.no"));
        waitFor(() -> !question.isShowing(), 5000);
        // Answering no must keep the window showing and MainWindow.instance set, which leaves the
        // shared window usable by the other tests.
        assertTrue(window.isShowing());
        assertNotNull(MainWindow.instance);
    }
}
