package it.sauronsoftware.junique;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the JUnique library (served by no registry). A lock is an exclusive file lock in
 * the temporary directory, so only one process on this machine holds an id at a time; the
 * operating system frees it when that process ends. The holder listens on a loopback port, written
 * beside the lock file, and hands every message it receives to its {@link MessageHandler}.
 */
public final class JUnique {

    private static final Map<String, Holder> HELD = new HashMap<>();

    private JUnique() {
    }

    private static File file(String id, String suffix) {
        File dir = new File(System.getProperty("java.io.tmpdir"), "junique");
        dir.mkdirs();
        return new File(dir, id + suffix);
    }

    public static synchronized void acquireLock(String id, MessageHandler handler) throws AlreadyLockedException {
        if (HELD.containsKey(id)) {
            throw new AlreadyLockedException(id);
        }
        try {
            FileChannel channel = new RandomAccessFile(file(id, ".lock"), "rw").getChannel();
            FileLock lock = channel.tryLock();
            if (lock == null) {
                channel.close();
                throw new AlreadyLockedException(id);
            }
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Files.write(file(id, ".port").toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
            Holder holder = new Holder(channel, lock, server, handler);
            HELD.put(id, holder);
            holder.start();
        } catch (IOException | java.nio.channels.OverlappingFileLockException e) {
            throw new AlreadyLockedException(id);
        }
    }

    public static synchronized void releaseLock(String id) {
        Holder holder = HELD.remove(id);
        if (holder != null) {
            holder.close();
            file(id, ".port").delete();
        }
    }

    /**
     * Sends a message to the process holding the lock.
     *
     * @return its reply, or null when there is none or no process holds the lock
     */
    public static String sendMessage(String id, String message) {
        try {
            int port = Integer.parseInt(new String(Files.readAllBytes(file(id, ".port").toPath()), StandardCharsets.UTF_8).trim());
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                new DataOutputStream(socket.getOutputStream()).writeUTF(message);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                return in.readBoolean() ? in.readUTF() : null;
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    /** Accepts the messages of other processes while the lock is held. */
    private static final class Holder extends Thread {
        private final FileChannel channel;
        private final FileLock lock;
        private final ServerSocket server;
        private final MessageHandler handler;

        Holder(FileChannel channel, FileLock lock, ServerSocket server, MessageHandler handler) {
            super("JUnique");
            setDaemon(true);
            this.channel = channel;
            this.lock = lock;
            this.server = server;
            this.handler = handler;
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    String message = new DataInputStream(socket.getInputStream()).readUTF();
                    String reply = null;
                    try {
                        reply = handler == null ? null : handler.handle(message);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeBoolean(reply != null);
                    if (reply != null) {
                        out.writeUTF(reply);
                    }
                } catch (IOException e) {
                    // a closed server ends the loop; a broken connection is dropped
                }
            }
        }

        void close() {
            try {
                server.close();
                lock.release();
                channel.close();
            } catch (IOException e) {
                // the process ends soon and frees the lock anyway
            }
        }
    }
}
