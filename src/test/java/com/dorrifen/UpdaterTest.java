/*
 * Runs the updater end to end. setUp places a release file and a compiled update script in the
 * stub server's release tree, and run builds an Update on the event thread and calls doUpdate
 * against either the configured server or a given one. The tests check which files are swapped in,
 * which state files remain in the update directory, whether the version file is written, and what
 * PluginsUpdateGenerator produces. All tests share HOME, so files written by one test stay for the
 * next.
 */
package com.dorrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmedex.TestApp;
import com.ixmedex.update.ChecksumParser;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;

import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/** The updater against the stub server, and the plug-ins update file. */
public class UpdaterTest {

    static final File HOME = TestApp.HOME;

    @BeforeClass
    public static void setUp() throws Exception {
        // TestApp.setUp does its work once per JVM and starts the stub server whose release
        // directory the following lines fill.
        TestApp.setUp();
        File files = new File(TestApp.RELEASE, "files");
        new File(files, "data").mkdirs();
        // data/notes.txt is the changed file that the first test expects to find swapped into
        // HOME.
        Files.write(new File(files, "data/notes.txt").toPath(), "release notes".getBytes());
        File source = new File(HOME, "script/update/HelloScript.java");
        source.getParentFile().mkdirs();
        // The script's afterUpdate writes script-ran.txt in the working directory, which is HOME,
        // so a test can see that the script ran.
        Files.write(source.toPath(), ("package update; public class HelloScript extends com.dorrifen.UpdateScript {"
                        + " public HelloScript(java.io.File me) { super(me); }"
                        + " public void afterUpdate() { try { java.nio.file.Files.write(java.nio.file.Paths.get(\"script-ran.txt\"),"
                        + " new byte[0]); } catch (java.io.IOException e) { throw new RuntimeException(e); } } }").getBytes());
        // The class is written to files/update/HelloScript.class, a path that follows its package,
        // so it is served beside the data file.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d",
                        files.getPath(), source.getPath());
    }

    static Update run() throws Exception {
        return run(null);
    }

    /** Runs an update against the given updater server, or the configured one when null. */
    static Update run(String server) throws Exception {
        UpdateDialog[] dialog = new UpdateDialog[1];
        // The dialog is a Swing component, so it is built on the event thread. invokeAndWait makes
        // sure it exists before Update gets it, and the one-element array carries it out of the
        // lambda.
        SwingUtilities.invokeAndWait(() -> dialog[0] = new UpdateDialog());
        Update update = new Update(dialog[0]);
        if (server != null) {
            update.updateServer = server;
        }
        // doUpdate is called directly rather than through start, and the assertions follow right
        // after it returns.
        update.doUpdate();
        return update;
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(HOME, path).toPath()));
    }

    @Test
    public void changedFilesAreSwappedInAndTheVersionWritten() throws Exception {
        // Deleting .versionData first means the assertion below can only pass if this run writes
        // the file.
        new File(HOME, "update/.versionData").delete();
        run();
        assertEquals("release notes", read("data/notes.txt"));
        // The .up copy is the staging file of a download; it must be gone once its content has
        // replaced the real file.
        assertFalse(new File(HOME, "data/notes.txt.up").exists());
        assertTrue("the update script ran", new File(HOME, "script-ran.txt").exists());
        assertFalse("and deleted itself", new File(HOME, "update/HelloScript.class").exists());
        assertEquals("2.0", read("update/.version"));
        // Each .versionData line holds a path, a bar and the MD5 of the file's content.
        assertTrue(read("update/.versionData").contains("data/notes.txt|" + ChecksumParser.md5("release notes") + "\n"));
        assertFalse(new File(HOME, "update/downloaded.lst").exists());

        // The second run starts at version 2.0, so the local edit surviving shows that nothing was
        // fetched again.
        Files.write(new File(HOME, "data/notes.txt").toPath(), "local".getBytes());
        run();
        assertEquals("nothing new is downloaded", "local", read("data/notes.txt"));
    }

    @Test
    public void aMismatchedFileOrAFailedScriptLeavesTheVersionUnwritten() throws Exception {
        File script = new File(HOME, "script/update/FailScript.java");
        Files.write(script.toPath(), ("package update; public class FailScript extends com.dorrifen.UpdateScript {"
                        + " public FailScript(java.io.File me) { super(me); }"
                        + " public void afterUpdate() { throw new IllegalStateException(); } }").getBytes());
        // Compiling into served rather than the release tree keeps the failing script away from
        // the other tests.
        TestApp.compile(new File(HOME, "served"), script);
        Map<String, byte[]> served = new HashMap<>();
        served.put("/files/update/FailScript.class", Files.readAllBytes(new File(HOME, "served/update/FailScript.class").toPath()));
        // The served content is "tampered" while the listing expects the MD5 of "release", so this
        // download can never match.
        served.put("/files/checked.txt", "tampered".getBytes());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = served.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        new File(HOME, "update").mkdirs();
        Files.write(new File(HOME, "update/.version").toPath(), "2.0".getBytes());
        new File(HOME, "checked.txt").delete();
        try {
            // Each listing runs once: first a file with a checksum that cannot match, then an
            // UPDSCR line naming the script that throws. The listing doubles as the assertion
            // message, so a failure names its case.
            for (String listing : new String[] { "checked.txt|" + ChecksumParser.md5("release"), "UPDSCR update/FailScript.class" }) {
                served.put("/", ("NUPVNUM 3.0\n" + listing + "\nNOVDATA\n").getBytes());
                run("http://127.0.0.1:" + server.getAddress().getPort() + "/");
                assertEquals(listing, "2.0", read("update/.version"));
            }
            // The mismatched download never appears under its real name.
            assertFalse(new File(HOME, "checked.txt").exists());
        } finally {
            server.stop(0);
            // The failed runs may leave these lists behind, and deleting them keeps later tests
            // from resuming from this state.
            new File(HOME, "update/downloaded.lst").delete();
            new File(HOME, "update/updated.lst").delete();
        }
    }

    @Test
    public void aDownloadedFileOfAnEarlierRunIsNotFetchedAgain() throws Exception {
        // The server now holds other content than the earlier .up file, but downloaded.lst records
        // the .up file with the server's checksum.
        Files.write(new File(TestApp.RELEASE, "files/resume.txt").toPath(), "from the server".getBytes());
        Files.write(new File(HOME, "resume.txt.up").toPath(), "downloaded before".getBytes());
        new File(HOME, "update").mkdirs();
        Files.write(new File(HOME, "update/downloaded.lst").toPath(),
                        ("resume.txt.up|" + ChecksumParser.md5("from the server") + "\n").getBytes());
        try {
            run();
            // The earlier content wins, which shows the file was taken from the earlier run and
            // not fetched again.
            assertEquals("downloaded before", read("resume.txt"));
            assertFalse(new File(HOME, "update/downloaded.lst").exists());
        } finally {
            new File(TestApp.RELEASE, "files/resume.txt").delete();
        }
    }

    @Test
    public void writesThePluginsUpdateFile() throws Exception {
        File dir = new File(HOME, "generator");
        dir.mkdirs();
        Files.write(new File(dir, "A.class").toPath(), "a".getBytes());
        Files.write(new File(dir, "B.class").toPath(), "b".getBytes());
        // main takes a directory of class files and writes plugins.php to the working directory.
        // The overall checksum is the MD5 of the per-file MD5s joined in name order, A then B.
        PluginsUpdateGenerator.main(new String[] { dir.getPath() });
        String md5a = ChecksumParser.md5("a");
        String md5b = ChecksumParser.md5("b");
        assertEquals("<?php\n$plugins['checksum'] = '" + ChecksumParser.md5(md5a + md5b) + "';\n$plugins['plugins']['A'] = '" + md5a
                        + "';\n$plugins['plugins']['B'] = '" + md5b + "';\n", read("plugins.php"));

        PluginsUpdateGenerator generator = new PluginsUpdateGenerator();
        // The list is in PHP serialized form: a:4 opens an array of four entries, and each s:N is
        // a string of N bytes, for example s:7 for "A.class". The list ends with the VNUM entry
        // holding the version.
        String list = generator.getUncompressedHashList(dir, "2.0");
        assertTrue(list, list.startsWith("a:4:{"));
        assertTrue(list.contains("s:7:\"A.class\";s:32:\"" + md5a + "\";"));
        assertTrue(list.contains("s:6:\"CHKSUM\";s:32:\""));
        assertTrue(list.endsWith("s:4:\"VNUM\";s:3:\"2.0\";}"));
        // The compressed list is zlib data, and inflating it must give back the exact text.
        Inflater inflater = new Inflater();
        inflater.setInput(generator.getCompressedHashList(list));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        while (!inflater.finished()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        assertEquals(list, out.toString("UTF-8"));

        // Running with no arguments in a separate JVM lets the test read its exit status, which
        // must be 1, and its usage text.
        Process usage = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), PluginsUpdateGenerator.class.getName())
                        .redirectErrorStream(true).start();
        assertTrue(usage.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, usage.exitValue());
        assertTrue(new String(usage.getInputStream().readAllBytes()).contains("Usage"));
    }
}
