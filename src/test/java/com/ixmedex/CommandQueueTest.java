/*
 * Starts the application as separate JVMs in the directory APP. The checks are that a second start
 * hands its arguments to the running instance instead of opening a window, that --close ends that
 * instance and lets a new one start, and that CommandQueue pairs --add-url with a URL arriving in
 * a later message. Progress is watched through each process's log file and the paths the media
 * site was asked for.
 */
package com.ixmedex;

import static com.ixmedex.TestApp.queued;
import static com.ixmedex.TestApp.waitFor;
import static com.ixmedex.TestApp.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** One instance, and the commands a second start sends it. */
public class CommandQueueTest {

    static final File APP = new File(TestApp.HOME, "second-app");

    @BeforeClass
    public static void setUp() throws Exception {
        // This prepares the shared environment and the download manager in this JVM, which the
        // in-process CommandQueue test relies on through queued.
        TestApp.manager();
        TestApp.copyTree(new File(TestApp.HOME, "res").toPath(), new File(APP, "res").toPath());
        TestApp.copyTree(new File(TestApp.HOME, "plugins").toPath(), new File(APP, "plugins").toPath());
        // The started processes get this directory as java.io.tmpdir, which keeps their temporary
        // files apart from the test JVM's.
        new File(APP, "tmp").mkdirs();
        // no update.url: the update check never reaches a server
        Files.write(new File(APP, "config.cfg").toPath(), ("common.first_start_done = true\ncommon.language = english\n"
                        + "download.path.mp3 = " + TestApp.MUSIC + "\ndownload.path.temp = " + TestApp.MUSIC + "/temp\n").getBytes());
        TestApp.page("first.html", "First", "<a href=\"tagged.mp3\">x</a>");
        TestApp.page("second.html", "Second", "<a href=\"tagged.mp3\">x</a>");
        TestApp.page("third.html", "Third", "<a href=\"tagged.mp3\">x</a>");
        TestApp.page("fourth.html", "Fourth", "<a href=\"tagged.mp3\">x</a>");
    }

    static Process start(String name, String... args) throws Exception {
        // Five fixed entries come before the arguments: java, the tmpdir property, -cp, the class
        // path and the Loader class.
        String[] command = new String[5 + args.length];
        command[0] = "java";
        command[1] = "-Djava.io.tmpdir=" + new File(APP, "tmp");
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = Loader.class.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        // Output goes to NAME.log in APP, which log reads back while the process is still running.
        return new ProcessBuilder(command).directory(APP).redirectErrorStream(true)
                        .redirectOutput(new File(APP, name + ".log")).start();
    }

    static String log(String name) throws Exception {
        return new String(Files.readAllBytes(new File(APP, name + ".log").toPath()));
    }

    @Test
    public void aSecondStartHandsItsCommandsToTheFirst() throws Exception {
        // One start carries several commands, with --to-front between the URLs, so every argument
        // must be handled in order.
        Process first = start("first", "--minimized", "--add-url", web + "first.html", "--to-front", "--add-url", web + "third.html",
                        "--add-url", web + "fourth.html");
        try {
            // The instance counts as ready once its log shows the GUI start and all three pages
            // have been fetched.
            waitFor(() -> log("first").contains("Start VMLoad GUI") && TestApp.REQUESTED.contains("/first.html")
                            && TestApp.REQUESTED.contains("/third.html") && TestApp.REQUESTED.contains("/fourth.html"), 30000);
            assertFalse("every start argument is handled", log("first").contains("Exception"));

            // The URL uses the vmload scheme, yet the first instance's log must show the http
            // form.
            Process second = start("second", "--add-url", web.replace("http", "vmload") + "second.html");
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            assertFalse("the second start opens no window", log("second").contains("Start VMLoad GUI"));
            waitFor(() -> TestApp.REQUESTED.contains("/second.html"), 20000);
            assertTrue(log("first").contains("Received message: URL parameter (" + web + "second.html)"));

            Process close = start("close", "--close");
            assertTrue(close.waitFor(30, TimeUnit.SECONDS));
            // --close, sent from yet another process, must end the first instance with status 0.
            assertTrue("--close ends the first", first.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, first.exitValue());

            // A fresh start that reaches the GUI after the close shows the single-instance lock
            // was released.
            Process again = start("again", "--minimized");
            waitFor(() -> log("again").contains("Start VMLoad GUI"), 30000);
            assertTrue(start("close2", "--close").waitFor(30, TimeUnit.SECONDS));
            assertTrue("the lock was free again", again.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // This stops the first instance even when an assertion fails; a process that has
            // already ended is not affected.
            first.destroyForcibly();
        }
    }

    @Test
    public void theUrlAfterAddUrlMayComeInALaterMessage() throws Exception {
        TestApp.page("queued.html", "Queued", "<a href=\"tagged.mp3\">x</a>");
        TestApp.page("ignored.html", "Ignored", "<a href=\"tagged.mp3\">x</a>");
        CommandQueue queue = new CommandQueue();
        // A bare URL without a preceding --add-url must be ignored.
        queue.enqueue(web + "ignored.html");
        queue.processPending();
        // --add-url alone is held until a later message supplies its URL.
        queue.enqueue("--add-url");
        queue.processPending();
        queue.enqueue(web.replace("http", "vmload") + "queued.html");
        queue.processPending();
        waitFor(() -> queued(web + "queued.html") != null, 20000);
        // The pause gives the ignored URL time to show up had it been queued, before the test
        // asserts that it is absent.
        Thread.sleep(500);
        assertNull("a URL without --add-url is no command", queued(web + "ignored.html"));
    }
}
