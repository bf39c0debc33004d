/*
 * Stand-in for the maker's servers, which cannot be had here: the update server, the updater
 * server and the ID3 service, served from one release folder on 127.0.0.1.
 *
 * Start (from the repository root, after the build):
 *   java -cp target/VMLoad.jar stubs/StubServer.java PORT RELEASE_FOLDER
 * and point config.cfg at it:
 *   update.url = http://127.0.0.1:PORT/
 *   updater.url = http://127.0.0.1:PORT/updater/
 *
 * The release folder holds:
 *   version       the release version (text)
 *   forced        present when the update is forced
 *   updater.jar   the release's updater
 *   plugins/      the release's plug-in class files
 *   files/        the application files the updater hands out, by their path in the application
 *                 directory; class files under files/update/ are update scripts
 * Every md5 is computed from these files at each request.
 */

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class StubServer {

    private static final Gson GSON = new Gson();
    private static final Map<String, String> ID3 = new ConcurrentHashMap<>();
    private static final AtomicLong CLIENTS = new AtomicLong(System.currentTimeMillis());
    private static File release;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.out.println("Usage: StubServer <port> <release folder>");
            System.exit(1);
        }
        release = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StubServer::update);
        server.createContext("/updater/", StubServer::updater);
        server.start();
        System.out.println("Stub server on http://127.0.0.1:" + args[0] + "/ for release " + release.getAbsolutePath());
    }

    /** The update server and the ID3 service. */
    private static void update(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        if (path.equals("/id3/lookup")) {
            String stored = ID3.get(query.getOrDefault("url", ""));
            send(ex, stored == null ? 404 : 200, stored == null ? new byte[0] : bytes(stored));
        } else if (path.equals("/id3/submit")) {
            String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ID3.put(GSON.fromJson(json, JsonObjectWithUrl.class).url, json);
            send(ex, 200, bytes("OK"));
        } else if (path.equals("/pluginscheck/compare/")) {
            Map<String, String> client = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() { }.getType());
            List<String> changed = new ArrayList<>();
            for (Map.Entry<String, String> plugin : plugins().entrySet()) {
                if (client == null || !plugin.getValue().equals(client.get(plugin.getKey()))) {
                    changed.add(plugin.getKey());
                }
            }
            send(ex, 200, bytes(GSON.toJson(changed)));
        } else if (path.startsWith("/pluginscheck/files/")) {
            sendFile(ex, new File(release, "plugins/" + path.substring("/pluginscheck/files/".length()) + ".class"));
        } else if (path.equals("/updater.jar")) {
            sendFile(ex, new File(release, "updater.jar"));
        } else {
            // /{version}/ or /{version}/{clientId}/{updaterMd5}/{pluginsHash}/
            String[] parts = path.substring(1).split("/");
            StringBuilder reply = new StringBuilder(parts[0].equals(text("version")) ? "UPD" : "NUP");
            if (parts.length == 4) {
                if (!parts[3].equals(pluginsHash())) {
                    reply.append('p');
                }
                String updater = md5(new File(release, "updater.jar"));
                if (updater != null && !parts[2].equals(updater)) {
                    reply.append('u');
                }
            }
            if (new File(release, "forced").exists()) {
                reply.append('o');
            }
            if (parts.length < 2) {
                reply.append('v').append(CLIENTS.incrementAndGet());
            }
            send(ex, 200, bytes(reply.toString()));
        }
    }

    /** The updater server. */
    private static void updater(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/updater/".length());
        System.out.println(ex.getRequestMethod() + " /updater/" + path);
        if (path.startsWith("files/")) {
            sendFile(ex, new File(release, path));
            return;
        }
        String version = text("version");
        if (version == null) {
            send(ex, 200, bytes("ERR\nthe release has no version\n"));
            return;
        }
        Map<String, String> client = new HashMap<>();
        for (String line : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            int split = line.lastIndexOf('|');
            if (split > 0) {
                client.put(line.substring(0, split), line.substring(split + 1).trim());
            }
        }
        StringBuilder head = new StringBuilder("VNUM " + version + "\n");
        StringBuilder versionData = new StringBuilder();
        boolean changed = false;
        for (Map.Entry<String, String> file : releaseFiles().entrySet()) {
            versionData.append(file.getKey()).append('|').append(file.getValue()).append('\n');
            if (!file.getValue().equals(client.get(file.getKey()))) {
                changed = true;
                head.append(file.getKey().startsWith("update/") && file.getKey().endsWith(".class")
                        ? "UPDSCR " + file.getKey() : file.getKey() + "|" + file.getValue()).append('\n');
            }
        }
        // the offset of the version data counts the bytes after the signature, its own line included
        int offset = 0;
        while (offset != bytes(head + "VDATA " + offset + "\n").length) {
            offset = bytes(head + "VDATA " + offset + "\n").length;
        }
        send(ex, 200, bytes((changed ? "NUP" : "UPD") + head + "VDATA " + offset + "\n" + versionData));
    }

    /** The release's application files, path to md5. */
    private static Map<String, String> releaseFiles() {
        Map<String, String> files = new TreeMap<>();
        collect(new File(release, "files"), "", files);
        return files;
    }

    private static void collect(File dir, String prefix, Map<String, String> into) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.isDirectory()) {
                    collect(f, prefix + f.getName() + "/", into);
                } else {
                    into.put(prefix + f.getName(), md5(f));
                }
            }
        }
    }

    /** The release's plug-ins, class name to md5, sorted by name. */
    private static Map<String, String> plugins() {
        Map<String, String> plugins = new TreeMap<>();
        File[] files = new File(release, "plugins").listFiles((d, n) -> n.endsWith(".class"));
        if (files != null) {
            for (File f : files) {
                plugins.put(f.getName().substring(0, f.getName().length() - 6), md5(f));
            }
        }
        return plugins;
    }

    /** The md5 of the plug-ins' md5s joined in name order, as the client computes it. */
    private static String pluginsHash() {
        return md5(bytes(String.join("", plugins().values())));
    }

    private static String text(String name) throws IOException {
        File f = new File(release, name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : null;
    }

    private static String md5(File f) {
        try {
            return f.isFile() ? md5(Files.readAllBytes(f.toPath())) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.getCanonicalPath().startsWith(release.getCanonicalPath() + File.separator) || !f.isFile()) {
            send(ex, 404, new byte[0]);
        } else {
            send(ex, 200, Files.readAllBytes(f.toPath()));
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The part of a submitted Id3Data that keys it. */
    private static final class JsonObjectWithUrl {
        String url;
    }
}
