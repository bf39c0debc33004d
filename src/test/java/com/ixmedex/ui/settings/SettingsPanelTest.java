/*
 * Opens the preferences dialog repeatedly over the shared Configuration and checks what pressing
 * OK writes. open posts the dialog's construction and finds the SettingsPanel inside the dialog
 * that appears, all gathers components of one type depth first, and ok presses the dialog's OK
 * button. Combo boxes, spinners and text fields are picked by their position in layout order, so a
 * change to the panel's layout shifts what each test edits. The proxy and language tests switch
 * their settings back, but the concurrent limit and encoding profile written by one test stay in
 * the configuration.
 */
package com.ixmedex.ui.settings;

import static com.ixmedex.TestApp.click;
import static com.ixmedex.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmedex.TestApp;
import com.ixmedex.config.Configuration;
import com.ixmedex.download.tagging.EncodingProfile;
import com.ixmedex.download.tagging.FfmpegConverter;
import com.ixmedex.plugins.ServicePlugin;
import com.ixmedex.ui.dialog.PreferencesDialog;
import com.ixmedex.ui.dialog.TextDialog;
import com.ixmedex.utils.JavaVersion;
import com.ixmedex.utils.Localization;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.BeforeClass;
import org.junit.Test;

/** The preferences dialog. */
public class SettingsPanelTest {

    private static Configuration config;

    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.manager();
        config = Configuration.getInstance();
    }

    static SettingsPanel open() throws Exception {
        // Nothing calls setVisible, so the constructor is expected to show the dialog that
        // TestApp.window then waits for.
        SwingUtilities.invokeLater(PreferencesDialog::new);
        return TestApp.find(TestApp.window(PreferencesDialog.class), SettingsPanel.class, null);
    }

    static <T extends Component> List<T> all(Container in, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : in.getComponents()) {
            // A JFormattedTextField, such as a spinner's editor, is never collected itself, so
            // text field indexes count only plain fields; a collected component is not searched
            // further.
            if (type.isInstance(c) && !(c instanceof JFormattedTextField)) {
                found.add(type.cast(c));
            } else if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    static void ok(SettingsPanel panel) throws Exception {
        PreferencesDialog dialog = (PreferencesDialog) SwingUtilities.getWindowAncestor(panel);
        click(dialog, Localization.translate("dialog.button.ok"));
    }

    @Test
    public void readsTheRuntimeVersionInEachForm() {
        // The old 1.x form gives 1.8, a three-part form gives 17.0 and a bare 21 gets .0 added;
        // 22-ea must compare above 21, with compareTo giving exactly 1.
        assertEquals("1.8", new JavaVersion("1.8.0_292").toString());
        assertEquals("17.0", new JavaVersion("17.0.15").toString());
        assertEquals("21.0", new JavaVersion("21").toString());
        assertEquals(1, new JavaVersion("22-ea").compareTo(new JavaVersion("21")));
    }

    @Test
    public void rejectsAnEmptyFolderAndSavesNothing() throws Exception {
        SettingsPanel panel = open();
        String before = config.getString("download.path.mp3");
        TestApp.onEdt(() -> {
            // An empty music folder must make OK raise an error dialog, keep the panel open and
            // leave download.path.mp3 unchanged; cancel then closes it.
            panel.mp3DirField.setText("");
            panel.proxyCheckBox.setSelected(true);
        });
        ok(panel);
        TextDialog errors = TestApp.window(TextDialog.class);
        click(errors, Localization.translate("dialog.button.ok"));
        waitFor(() -> !errors.isShowing(), 5000);
        assertTrue(panel.isShowing());
        assertEquals(before, config.getString("download.path.mp3"));
        click(SwingUtilities.getWindowAncestor(panel), Localization.translate("dialog.button.cancel"));
        waitFor(() -> !panel.isShowing(), 5000);
    }

    @Test
    public void savesEverySettingAndTheProfileRoundTrips() throws Exception {
        SettingsPanel panel = open();
        List<JComboBox> combos = all(panel, JComboBox.class);
        TestApp.onEdt(() -> {
            // Spinner 0 is taken as the concurrent download limit and combos 1 to 4 as encoding
            // type, sample rate, bitrate and channel mode; combo 0 is the language.
            all(panel, JSpinner.class).get(0).setValue(3);
            combos.get(1).setSelectedItem(EncodingProfile.CUSTOM);
            combos.get(2).setSelectedItem("48000");
            combos.get(3).setSelectedItem("256");
            combos.get(4).setSelectedItem(EncodingProfile.CHANNEL_MODES[1]);
        });
        ok(panel);
        waitFor(() -> !panel.isShowing(), 5000);
        assertEquals(3, config.getInt("download.limit.concurrent", 0));
        // The temp-file box is left untouched, so getBoolean must return the stored true, not the
        // false default.
        assertTrue("the untouched box keeps temp files deleted", config.getBoolean("download.tempfile.delete", false));
        EncodingProfile profile = FfmpegConverter.loadProfile(config);
        assertEquals("custom", profile.getType());
        assertEquals("48000", profile.getSampleRate());
        assertEquals("256", profile.getBitrate());
        // The second entry, CHANNEL_MODES[1], must have code 3.
        assertEquals(3, profile.getChannelMode().getCode());
        // OK already set the values in memory; save writes them to config.cfg so the file's lines
        // can be checked.
        config.save();
        String saved = new String(Files.readAllBytes(new File(TestApp.HOME, "config.cfg").toPath()));
        assertTrue(saved.contains("convert.encoding.type = custom\n"));
        assertTrue(saved.contains("download.limit.concurrent = 3\n"));

        // A fresh panel must show the saved custom profile, and choosing preset 1 must turn the
        // type back to predefined.
        SettingsPanel again = open();
        List<JComboBox> shown = all(again, JComboBox.class);
        assertEquals(EncodingProfile.CUSTOM, shown.get(1).getSelectedItem());
        assertEquals("48000", shown.get(2).getSelectedItem());
        assertEquals("256", shown.get(3).getSelectedItem());
        assertEquals(EncodingProfile.CHANNEL_MODES[1], shown.get(4).getSelectedItem());
        TestApp.onEdt(() -> shown.get(1).setSelectedItem(FfmpegConverter.getPresets()[1]));
        ok(again);
        waitFor(() -> !again.isShowing(), 5000);
        assertEquals("predefined", FfmpegConverter.loadProfile(config).getType());
    }

    @Test
    public void theProxySwitchRebuildsThePluginsClients() throws Exception {
        ServicePlugin plugin = TestApp.manager().getPluginManager().getPlugins().iterator().next();
        // Reads ServicePlugin's private field client by reflection from the first loaded plug-in,
        // so at least one plug-in must be loaded.
        Field client = ServicePlugin.class.getDeclaredField("client");
        client.setAccessible(true);
        Object before = client.get(plugin);

        SettingsPanel panel = open();
        List<JTextField> fields = all(panel, JTextField.class);
        TestApp.onEdt(() -> {
            panel.proxyCheckBox.setSelected(true);
            fields.get(2).setText("127.0.0.9");
            fields.get(3).setText("3128");
        });
        ok(panel);
        waitFor(() -> !panel.isShowing(), 5000);
        DefaultHttpClient proxied = (DefaultHttpClient) client.get(plugin);
        assertNotSame(before, proxied);
        assertEquals("127.0.0.9:3128", proxied.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY).toString().replace("http://", ""));

        SettingsPanel off = open();
        TestApp.onEdt(() -> off.proxyCheckBox.setSelected(false));
        ok(off);
        waitFor(() -> !off.isShowing(), 5000);
        // Unticking the box must leave the rebuilt client with no default proxy at all.
        assertNull(((DefaultHttpClient) client.get(plugin)).getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
    }

    @Test
    public void anotherLanguageShowsTheRestartNotice() throws Exception {
        try {
            SettingsPanel panel = open();
            TestApp.onEdt(() -> all(panel, JComboBox.class).get(0).setSelectedItem("German"));
            ok(panel);
            TextDialog notice = TestApp.window(TextDialog.class);
            // The notice title is looked up in English, so the running texts must not switch until
            // the language is set again.
            assertEquals(Localization.translate("config.message.title.restart_required"), notice.getTitle());
            click(notice, Localization.translate("dialog.button.ok"));
            waitFor(() -> !panel.isShowing(), 5000);
            assertEquals("german", config.getString("common.language"));
            // as the next start loads it
            Localization.setLanguage(config.getString("common.language"));
            assertEquals("Einstellungen", Localization.translate("main.button.preferences"));
        } finally {
            // Resetting both the configuration and Localization keeps later tests finding buttons
            // by their English labels.
            config.setProperty("common.language", "english");
            Localization.setLanguage("english");
        }
    }
}
