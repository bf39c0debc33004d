/*
 * Builds the test environment once per JVM. It copies resources, links tool paths to system
 * binaries, makes media with ffmpeg, serves a local site, starts the stub server from compiled
 * source, and writes a config.cfg that points at both servers. Other helpers add URLs to the
 * download manager, poll for conditions, and find and press buttons in Swing windows. setUp and
 * manager are synchronized and guarded, so tests may call them again and again.
 */
package com.ixmedex;

import com.ixmedex.core.DownloadManager;
import com.ixmedex.download.DownloadState;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.plugins.PluginManager;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

/**
 * Lays out the tests' application directory (the working directory, target/app) as vmload.sh
 * does, serves a media site and runs the stub server; helpers answer dialogs as a user would.
 */
public final class TestApp {

    /**
     * Without the basedir property, the project root is taken as two directories above the working
     * directory.
     */
    public static final File BASE = new File(System.getProperty("basedir", "../.."));
    /**
     * HOME is the same working directory that AppUtils resolves against, so the application sees
     * the files placed here.
     */
    public static final File HOME = new File(System.getProperty("user.dir"));
    public static final File MUSIC = new File(HOME, "music");
    public static final File SITE = new File(HOME, "site");
    public static final File RELEASE = new File(HOME, "release");
    /**
     * web and stub stay null until setUp has run.
     */
    public static String web;
    /** The paths asked of the media site. */
    public static final java.util.Set<String> REQUESTED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public static String stub;
    /**
     * ready is set only at the end, so a setUp that fails is tried again on the next call.
     */
    private static boolean ready;

    private TestApp() {
    }

    public static synchronized void setUp() throws Exception {
        if (ready) {
            return;
        }
        // copyTree replaces existing files, so stale resources in HOME are overwritten.
        copyTree(new File(BASE, "res").toPath(), new File(HOME, "res").toPath());
        compile(HOME, new File(BASE, "stubs/plugins/services/LocalMedia.java"));
        // Each tool path under lib becomes a symbolic link to a system binary or a stub, replacing
        // any earlier link.
        link("lib/ffmpeg/win/ffmpeg", "/usr/bin/ffmpeg");
        link("lib/rtmpdump/win/rtmpdump", "/usr/bin/rtmpdump");
        link("lib/libofa/win/getdata", new File(BASE, "stubs/getdata").getAbsolutePath());

        SITE.mkdirs();
        // A three-second 440 Hz tone gets artist and title metadata so tag tests have tags to
        // read; plain.wav carries none.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-metadata", "artist=Tagged Artist", "-metadata",
                        "title=Tagged Song", new File(SITE, "tagged.mp3").getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=660:duration=2", new File(SITE, "plain.wav").getPath());
        page("tagged.html", "Page Title", "<a href=\"tagged.mp3\">x</a>");
        page("tagged2.html", "Page Title", "<a href=\"tagged.mp3\">x</a>");
        // plain.html links with an absolute path and a "Band X - Song Y" title, missing.html links
        // a file that does not exist, and the playlist includes dead.html, which has no media.
        page("plain.html", "Band X - Song Y", "<a href=\"/plain.wav\">x</a>");
        page("missing.html", "Missing", "<a href=\"gone.mp3\">x</a>");
        page("playlist.html", "Playlist", "<a href=\"tagged.html\">1</a><a href=\"plain.html\">2</a><a href=\"dead.html\">3</a>");
        page("dead.html", "Dead", "no media here");
        web = "http://127.0.0.1:" + serveSite() + "/";

        new File(RELEASE, "plugins").mkdirs();
        Files.write(new File(RELEASE, "version").toPath(), "2.0".getBytes());
        int port = freePort();
        File stubClasses = new File(HOME, "stubserver");
        compile(stubClasses, new File(BASE, "stubs/StubServer.java"));
        // The stub classes load through a new class loader whose parent is the test's loader. The
        // (Object) cast passes the array as the single main argument instead of spreading it as
        // varargs.
        Method main = new URLClassLoader(new URL[] { stubClasses.toURI().toURL() }, TestApp.class.getClassLoader())
                        .loadClass("StubServer").getMethod("main", String[].class);
        main.invoke(null, (Object) new String[] { String.valueOf(port), RELEASE.getPath() });
        stub = "http://127.0.0.1:" + port + "/";

        MUSIC.mkdirs();
        // The config marks the first start as done, sets English, puts the download and temp paths
        // under MUSIC, and points both update URLs at the stub, the updater one under updater/.
        Files.write(new File(HOME, "config.cfg").toPath(), ("common.first_start_done = true\ncommon.language = english\n"
                        + "download.path.mp3 = " + MUSIC.getAbsolutePath() + "\ndownload.path.temp = " + MUSIC.getAbsolutePath()
                        + "/temp\nupdate.url = " + stub + "\nupdater.url = " + stub + "updater/\n").getBytes());
        ready = true;
    }

    /** Serves SITE; /slow/NAME sends 2 MB slowly, for downloads to abort. */
    private static int serveSite() throws Exception {
        // Port 0 lets the system pick a free port, which serveSite returns at the end.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Each path is recorded before it is served, including paths that get a 404, so tests
            // can check what was requested.
            REQUESTED.add(ex.getRequestURI().getPath());
            File f = new File(SITE, ex.getRequestURI().getPath());
            boolean slow = ex.getRequestURI().getPath().startsWith("/slow/");
            if (!slow && !f.isFile()) {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // 2 << 20 is 2,097,152 zero bytes. Sent in 16,384-byte chunks with a 50 ms pause after
            // each, that is 128 chunks and about 6.4 seconds.
            byte[] body = slow ? new byte[2 << 20] : Files.readAllBytes(f.toPath());
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < body.length; i += 16384) {
                    out.write(body, i, Math.min(16384, body.length - i));
                    if (slow) {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A cached thread pool lets a slow download run alongside other requests instead of
        // blocking them.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    /** The download manager as the Loader joins it, with the plug-ins loaded. */
    public static synchronized DownloadManager manager() throws Exception {
        setUp();
        DownloadManager manager = DownloadManager.getInstance();
        // The manager is a single shared instance, and plug-ins are loaded only while it has no
        // plug-in manager.
        if (manager.getPluginManager() == null) {
            PluginManager plugins = new PluginManager();
            plugins.loadPlugins();
            manager.setPluginManager(plugins);
        }
        return manager;
    }

    /** Adds a URL as the URL field does and waits for its row. */
    public static DownloadWorker queue(String url) throws Exception {
        manager().addUrl(url);
        // The row may appear after addUrl returns, so the method polls for up to 20 seconds.
        waitFor(() -> queued(url) != null, 20000);
        return queued(url);
    }

    public static DownloadWorker queued(String url) throws Exception {
        // The loop runs over a copy, so rows added meanwhile do not disturb it. The first worker
        // whose origin URL matches is returned, and null if none does.
        for (DownloadWorker w : new ArrayList<>(manager().getDownloads())) {
            if (url.equals(w.getDescriptor().getOriginUrl())) {
                return w;
            }
        }
        return null;
    }

    /**
     * Waits until the download and its steps have ended, and gives its state. A worker is FINISHED
     * for a moment before its first step is queued, so the state is read again after a pause.
     */
    public static DownloadState finish(DownloadWorker w) throws Exception {
        // Each pass waits up to 60 seconds, so the worst case is two minutes plus both pauses.
        for (int look = 0; look < 2; look++) {
            waitFor(() -> w.getState() == DownloadState.FINISHED || w.getState() == DownloadState.ERROR
                            || w.getState() == DownloadState.ABORTED, 60000);
            Thread.sleep(300);
        }
        return w.getState();
    }

    public static void page(String name, String title, String body) throws Exception {
        Files.write(new File(SITE, name).toPath(),
                        ("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>").getBytes());
    }

    public static void ffmpeg(String... args) throws Exception {
        // -y overwrites existing output. waitFor makes the file complete before the method
        // returns.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList("ffmpeg", "-y", "-loglevel", "quiet"));
        command.addAll(java.util.Arrays.asList(args));
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    /** Compiles sources against the test class path into dir. */
    public static void compile(File dir, File... sources) {
        dir.mkdirs();
        // Four fixed arguments, -cp, the class path, -d and the target directory, come before the
        // source paths.
        String[] args = new String[4 + sources.length];
        args[0] = "-cp";
        args[1] = System.getProperty("java.class.path");
        args[2] = "-d";
        args[3] = dir.getPath();
        for (int i = 0; i < sources.length; i++) {
            args[4 + i] = sources[i].getPath();
        }
        // A nonzero result means compilation failed. With null streams, javac's messages go to the
        // standard streams.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) {
            throw new IllegalStateException("compilation failed");
        }
    }

    private static void link(String path, String target) throws Exception {
        Path link = new File(HOME, path).toPath();
        Files.createDirectories(link.getParent());
        // The old link is deleted first because createSymbolicLink refuses to replace an existing
        // file.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, new File(target).toPath());
    }

    public static void copyTree(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits each directory before its contents, so directories exist before
            // files are copied into them.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public static int freePort() throws Exception {
        // Port 0 gets a free port, and the socket is closed on return so the caller can bind that
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is always checked at least once. After the deadline passes, the next false
        // result throws an AssertionError, and an exception from the condition itself propagates.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + millis + " ms");
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a showing window of the given type. */
    public static <T extends Window> T window(Class<T> type) throws Exception {
        Window[] found = new Window[1];
        waitFor(() -> {
            // All windows are scanned on each poll, and the last showing match wins.
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found[0] = w;
                }
            }
            return found[0] != null;
        }, 20000);
        return type.cast(found[0]);
    }

    /** Finds the first component of a type in a container. */
    public static <T extends Component> T find(Container in, Class<T> type, String text) {
        for (Component c : in.getComponents()) {
            // A null text matches any component of the type; otherwise the component must be a
            // button whose text is exactly equal. The search is depth-first in component order.
            if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T inner = find((Container) c, type, text);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** Presses the button with that text in the window, as a click does. */
    public static void click(Window window, String text) {
        AbstractButton button = find(window, AbstractButton.class, text);
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        // The click is queued on the event thread, so this returns before the button's listeners
        // run.
        SwingUtilities.invokeLater(button::doClick);
    }

    public static void onEdt(Runnable r) throws Exception {
        // This blocks until r has run on the event thread, and invokeAndWait throws an Error if it
        // is called from that thread.
        SwingUtilities.invokeAndWait(r);
    }
}
