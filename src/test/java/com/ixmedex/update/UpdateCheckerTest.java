/*
 * Exercises UpdateChecker, ChecksumParser and PluginManager against the update server at
 * update.url and plug-in files under TestApp.HOME and TestApp.RELEASE. setUp writes 2.0 into
 * update/.version as the local version. check calls the private checkForUpdates by reflection, and
 * two tests compile Java sources at run time with the system compiler, so they need a JDK.
 */
package com.ixmedex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmedex.TestApp;
import com.ixmedex.config.Configuration;
import com.ixmedex.core.DownloadManager;
import com.ixmedex.plugins.PluginManager;
import com.ixmedex.plugins.ServicePlugin;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/** The update check against the stub server. */
public class UpdateCheckerTest {

    private static DownloadManager manager;

    @BeforeClass
    public static void setUp() throws Exception {
        manager = TestApp.manager();
        new File(TestApp.HOME, "update").mkdirs();
        Files.write(new File(TestApp.HOME, "update/.version").toPath(), "2.0".getBytes());
    }

    static boolean check(UpdateChecker checker) throws Exception {
        Method check = UpdateChecker.class.getDeclaredMethod("checkForUpdates");
        check.setAccessible(true);
        // Looks up checkForUpdates with no parameters by its exact name and unboxes the Boolean it
        // returns.
        return (Boolean) check.invoke(checker);
    }

    @Test
    public void aChangedPluginIsDeliveredTestedAndReloaded() throws Exception {
        File release = new File(TestApp.RELEASE, "plugins/LocalMedia.class");
        File build = new File(TestApp.HOME, "release-build");
        // Compiles the LocalMedia source with -g:none, which leaves out debug information, and
        // copies the class into the release's plugins folder; the assertFalse below checks that
        // its md5 differs from the one the manager holds.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g:none", "-cp", System.getProperty("java.class.path"), "-d",
                        build.getPath(), new File(TestApp.BASE, "stubs/plugins/services/LocalMedia.java").getPath());
        Files.copy(new File(build, "plugins/services/LocalMedia.class").toPath(), release.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PluginManager plugins = manager.getPluginManager();
        ServicePlugin before = plugins.getPlugin(TestApp.web);
        assertFalse(ChecksumParser.fileMd5(release).equals(plugins.getPluginsHashMap().get("LocalMedia")));

        new UpdateChecker(manager).updatePlugins();

        // After updatePlugins the plug-in folder must hold a file with the release's md5, the test
        // site must map to a new plug-in instance, there must still be exactly one plug-in, and a
        // URL must still find it.
        assertEquals(ChecksumParser.fileMd5(release), ChecksumParser.fileMd5(new File(plugins.getPluginDir(), "LocalMedia.class")));
        ServicePlugin after = plugins.getPlugin(TestApp.web);
        assertNotSame(before, after);
        assertEquals(1, plugins.getPlugins().size());
        // The replace turns the page name into plain.html.
        assertTrue(TestApp.queue(TestApp.web + "tagged.html".replace("tagged", "plain")).getDescriptor().getPlugin() != null);
    }

    @Test
    public void aNewClientGetsItsIdAndAnUnknownAnswerMeansUpdate() throws Exception {
        File client = new File(TestApp.HOME, "update/.client");
        client.delete();
        // With update/.client removed, the checker must store a new id of the form v plus digits
        // and report no update.
        assertFalse("the release's version is the client's", check(new UpdateChecker(manager)));
        assertTrue(new String(Files.readAllBytes(client.toPath())).matches("v\\d+"));

        Configuration config = Configuration.getInstance();
        String stub = config.getString("update.url");
        Files.write(new File(TestApp.SITE, "2.0").toPath(), "<html>no update server</html>".getBytes());
        // Points update.url at the test site, where the file 2.0 is a plain HTML page, so the
        // version request gets an answer that is not a checksum reply and must count as an update;
        // finally restores the previous URL.
        config.setProperty("update.url", TestApp.web);
        client.delete();
        try {
            assertTrue("an unreadable answer counts as UNK", check(new UpdateChecker(manager)));
        } finally {
            config.setProperty("update.url", stub);
        }
    }

    @Test
    public void checksumAnswersSplitIntoPrefixAndCommands() {
        ChecksumParser parser = new ChecksumParser("NUPpov123");
        assertEquals("NUP", parser.getPrefix());
        // v's handler returns the answer from its own letter on: v sits at index 5 of "NUPpov123",
        // so substring(5) gives "v123".
        CommandHandler<String> v = new CommandHandler<String>('v') {
            @Override
            protected String compute() {
                return value.substring(entry.getIndex());
            }
        };
        assertEquals("v123", parser.dispatch(v));
        assertEquals(Boolean.TRUE, parser.dispatch(new ForceUpdateCommand(null, 'o')));
        // A letter that is absent, as v in "UPDp" or o in "UPD", makes dispatch give null, while a
        // present o makes ForceUpdateCommand give TRUE.
        assertNull(new ChecksumParser("UPDp").dispatch(v));
        assertNull(new ChecksumParser("UPD").dispatch(new ForceUpdateCommand(null, 'o')));
        assertEquals("UP", new ChecksumParser("UP").getPrefix());
    }

    @Test
    public void aPluginWithoutResponsibilityOrAMissingFolderStopsNoLoading() throws Exception {
        File source = new File(TestApp.HOME, "plugin-test/Unmarked.java");
        source.getParentFile().mkdirs();
        // Writes and compiles a plug-in that subclasses ServicePlugin directly and adds nothing
        // else; loading must still yield exactly one plug-in rather than fail.
        Files.write(source.toPath(), ("package plugins.services; import com.ixmedex.download.DownloadDescriptor; import java.util.List;"
                        + " public class Unmarked extends com.ixmedex.plugins.ServicePlugin {"
                        + " public DownloadDescriptor getDownloadDescriptor(String url) { return null; }"
                        + " public List<DownloadDescriptor> getGrabbedLinks(String c) { return null; } }").getBytes());
        TestApp.compile(TestApp.HOME, source);
        File unmarked = new File(TestApp.HOME, "plugins/services/Unmarked.class");
        File plugins = new File(TestApp.HOME, "plugins");
        File away = new File(TestApp.HOME, "plugins-away");
        try {
            PluginManager loaded = new PluginManager();
            loaded.loadPlugins();
            assertEquals(1, loaded.getPlugins().size());
            // With that class deleted and the whole plugins folder renamed away, loading must end
            // with no plug-ins; finally moves the folder back.
            assertTrue(unmarked.delete() && plugins.renameTo(away));
            loaded = new PluginManager();
            loaded.loadPlugins();
            assertTrue(loaded.getPlugins().isEmpty());
        } finally {
            unmarked.delete();
            away.renameTo(plugins);
        }
    }

    @Test
    public void onlyDirectPluginClassesPassTheTest() throws Exception {
        File dir = new File(TestApp.HOME, "plugin-test");
        File source = new File(dir, "SubMedia.java");
        dir.mkdirs();
        // SubMedia subclasses LocalMedia rather than ServicePlugin, and LocalMedia.class is copied
        // next to it so the test folder holds both classes.
        Files.write(source.toPath(), "package plugins.services; public class SubMedia extends LocalMedia { }".getBytes());
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path") + ":" + TestApp.HOME,
                        "-d", dir.getPath(), source.getPath());
        Files.copy(new File(TestApp.HOME, "plugins/services/LocalMedia.class").toPath(),
                        new File(dir, "plugins/services/LocalMedia.class").toPath(), StandardCopyOption.REPLACE_EXISTING);

        // Results are read by position in the order the names are given: SubMedia fails,
        // LocalMedia passes, and Missing, which has no class file, fails.
        List<PluginManager.PluginLoadTest> tests = manager.getPluginManager().testPluginFiles(dir, List.of("SubMedia", "LocalMedia", "Missing"));
        assertFalse(tests.get(0).isValid());
        assertTrue(tests.get(1).isValid());
        assertFalse(tests.get(2).isValid());
    }
}
