/*
 * Checks the first-start dialog and the folder chooser's file system view against files under
 * TestApp.HOME. The first test fills in only the music folder, presses start and reads config.cfg
 * as text, so it depends on the saved "key = value" line format. It then points the shared
 * Configuration's music and temp paths back at TestApp.MUSIC for later tests.
 */
package com.ixmedex.ui.dialog;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixmedex.TestApp;
import com.ixmedex.config.Configuration;
import com.ixmedex.ui.field.CustomFileSystemView;
import com.ixmedex.utils.Localization;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first start writes the chosen settings. */
public class FirstStartDialogTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.setUp();
    }

    @Test
    public void theFirstStartWritesItsSettings() throws Exception {
        File music = new File(TestApp.HOME, "first/Music");
        SwingUtilities.invokeLater(() -> new FirstStartDialog().setVisible(true));
        FirstStartDialog dialog = TestApp.window(FirstStartDialog.class);
        TestApp.onEdt(() -> dialog.mp3PathField.setText(music.getPath()));
        TestApp.click(dialog, Localization.translate("dialog.button.start"));
        TestApp.waitFor(() -> !dialog.isShowing(), 5000);

        String saved = new String(Files.readAllBytes(new File(TestApp.HOME, "config.cfg").toPath()));
        // Only the music path was typed: the temp path must come out as music/temp and be created
        // on disk, and the language must be english.
        assertTrue(saved, saved.contains("download.path.mp3 = " + music.getPath() + "\n"));
        assertTrue(saved.contains("download.path.temp = " + new File(music, "temp").getPath() + "\n"));
        assertTrue(saved.contains("common.language = english\n"));
        assertTrue(saved.contains("common.first_start_done = true\n"));
        assertTrue(new File(music, "temp").isDirectory());
        Configuration.getInstance().setProperty("download.path.mp3", TestApp.MUSIC.getPath());
        Configuration.getInstance().setProperty("download.path.temp", new File(TestApp.MUSIC, "temp").getPath());
    }

    @Test
    public void theFolderChooserNumbersFurtherNewFolders() throws Exception {
        File parent = new File(TestApp.HOME, "chooser");
        parent.mkdirs();
        CustomFileSystemView view = new CustomFileSystemView();
        // Two folders created in the same parent must get different names and both be real
        // directories; deleting them leaves the parent empty for the next run.
        File first = view.createNewFolder(parent);
        File second = view.createNewFolder(parent);
        assertNotEquals(first, second);
        assertTrue(first.isDirectory() && second.isDirectory());
        assertTrue(first.delete() && second.delete());
    }
}
