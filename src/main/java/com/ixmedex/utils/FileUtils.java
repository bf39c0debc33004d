package com.ixmedex.utils;

import com.ixmedex.download.container.ContainerEntry;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;

/**
 * This holds static file helpers and also serves as a per-entry status holder with pending and
 * finished flags.
 */
public class FileUtils {

    /**
     * With this constructor, entry stays null and both flags are false.
     */
    public FileUtils() {
    }

    /**
     * Write a plain text string into the given file.
     *
     * @param f    - file to write to.
     * @param text - string to be written to the file.
     * @return true if data has been successfully written.
     */
    public static boolean writeText(final File f, final String text) {
        // An existing file is overwritten, not appended to.
        return writeTextInternal(f, text, false);
    }


    /**
     * Write a plain text string into the given file.
     *
     * @param f       - file to write to.
     * @param text    - string to be written to the file.
     * @param encrypt - not used.
     * @return true if data has been successfully written.
     */
    private static boolean writeTextInternal(final File f, final String text, final boolean encrypt) {
        try {
            // Create parent directory if needed.
            if (f.getParent() != null && !f.getParentFile().exists()) {
                // The mkdirs result is ignored. A failure surfaces when the stream is opened and
                // yields false.
                f.getParentFile().mkdirs();
            }
            // Create a writer using UTF8.
            try (final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, false), "UTF8"))) {
                writer.write(text);
            }
        } catch (final Exception e) {
            // Any exception, including a null text, returns false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes data in byte format into a file.
     *
     * @param f    - file to write to.
     * @param data - bytes to write.
     * @return true if data has been successfully written.
     */
    public static boolean writeBytes(final File f, final byte[] data) {
        try {
            if (f.getParentFile() != null && !f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            // An existing file is truncated. Null data throws inside the try block and yields
            // false.
            try (final BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(f))) {
                writer.write(data, 0, data.length);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Read a plain string from the given file.
     *
     * @param f - file to read from.
     * @return - the text as string, null if failed.
     */
    public static String readText(final File f) {
        if (f == null || !f.exists()) {
            return null;
        }

        String encoding = "UTF-8";
        String text = "";

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), encoding))) {
            StringBuffer sb;
            String line;
            // Every line, including the last, gets the platform separator. Text without a final
            // newline gains one, and "\r\n" read on Linux comes back as "\n". An empty file gives
            // "".
            String eol = System.getProperty("line.separator");
            for (sb = new StringBuffer(); ((line = reader.readLine()) != null);) {
                sb.append(line).append(eol);
            }
            text = sb.toString();
        } catch (IOException ex) {
            return null;
        }

        return text;
    }

    /**
     * Reads a file and converts its content into byte format.
     *
     * @param f - file to read from.
     * @return the file content, null if failed.
     */
    public static byte[] readBytes(final File f) {
        if (f == null || !f.exists()) {
            return null;
        }
        // The buffer is sized from the length at this moment. A file that shrinks during the
        // read fails the check below.
        final byte[] data = new byte[(int) f.length()];
        try (final InputStream in = new FileInputStream(f)) {
            int len;
            int offset = 0;
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends.
            while (offset < data.length && (len = in.read(data, offset, data.length - offset)) >= 0) {
                offset += len;
            }
            if (offset < data.length) {
                throw new IOException("File not completely read: " + f.getName());
            }
            return data;
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * Copies a file, or all files from a source directory to a target directory.
     *
     * @param src
     * @param target
     * @return -true if copying was successful.
     */
    public static boolean copy(final File src, final File target) {
        // Directory copying stops at the first failure and leaves the already copied files in
        // place.
        if (src.isDirectory()) {
            if (target.exists() == false) {
                target.mkdirs();
            }
            String[] files = src.list();
            for (int i = 0; i < files.length; i++) {
                boolean ret = copy(new File(src, files[i]), new File(target, files[i]));
                if (ret == false) {
                    return false;
                }
            }
            return true;
        } else {
            FileChannel srcChannel = null, dstChannel = null;

            try {
                if (!target.exists()) {
                    if (target.getParentFile() != null) {
                        target.getParentFile().mkdirs();
                    }
                    target.createNewFile();
                }
                srcChannel = new FileInputStream(src).getChannel();
                // This truncates an existing target before copying.
                dstChannel = new FileOutputStream(target).getChannel();
                srcChannel.transferTo(0, srcChannel.size(), dstChannel);
            } catch (FileNotFoundException e) {
                return false;
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    // A failed close returns false even after a completed transfer.
                    if (srcChannel != null) {
                        srcChannel.close();
                    }
                } catch (IOException e) {
                    return false;
                }
                try {
                    if (dstChannel != null) {
                        dstChannel.close();
                    }
                } catch (IOException e) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Deletes a folder and all files within.
     *
     * @param dir
     * @return true if everything has been deleted.
     */
    public static boolean deleteRecursive(File dir) {
        // Children are removed first, since delete only succeeds on an empty directory. It stops
        // at the first failure.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    private ContainerEntry entry;
    private boolean pending;
    private boolean finished;

    /**
     * A new tracker starts pending and not finished.
     */
    public FileUtils(final ContainerEntry entry) {
        this.entry = entry;
        pending = true;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public ContainerEntry getEntry() {
        return entry;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * result is not kept. Every call marks the entry finished and no longer pending.
     */
    public void markFinished(final boolean result) {
        this.finished = true;
        pending = false;
    }
}
