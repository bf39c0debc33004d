/*
 * A FileSystemView built only from java.io.File calls and UIManager resources. FileDialogs uses it
 * when the default JFileChooser cannot be created. Roots come from File.listRoots, and isRoot,
 * isFileSystemRoot and createFileObject build on them, so a path naming a root comes back wrapped
 * as a FileSystemRootFile. Every file counts as part of the file system, and none counts as a
 * drive, floppy or computer node. The default directory is derived lazily from the temp directory
 * and cached in the only instance field.
 */
package com.ixmedex.ui.field;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

public final class CustomFileSystemView extends FileSystemView {
	/**
	 * Both strings are read from the look and feel once, at class load. The subsequent form is a
	 * MessageFormat pattern that createNewFolder fills with a number.
	 */
	private static final String newFolderName = UIManager.getString("FileChooser.other.newFolder");
	private static final String newFolderNextName = UIManager.getString("FileChooser.other.newFolder.subsequent");
	private File defaultDirectory;

	public CustomFileSystemView() {
		this(null);
	}

	private CustomFileSystemView(final File defaultDirectory) {
		this.defaultDirectory = null;
	}

	/**
	 * Relative paths and null are rejected before any roots are listed. Otherwise File.equals
	 * compares the path against each root.
	 */
	public final boolean isRoot(final File f) {
		if (f == null || !f.isAbsolute()) return false;
		else {
			final File[] arr = getRoots();
			for (int i = 0; i < arr.length; i++)
				if (arr[i].equals(f)) return true;
		}
		return false;
	}

	public final Boolean isTraversable(final File f) {
		return Boolean.valueOf(f.isDirectory());
	}

	/**
	 * A root shows its absolute path because it has no last name element. Other files show their
	 * last name element, and null gives null.
	 */
	public final String getSystemDisplayName(final File f) {
		String collatedName = null;
		if (f != null) {
			if (isRoot(f)) collatedName = f.getAbsolutePath();
			else collatedName = f.getName();
		}
		return collatedName;
	}

	public final String getSystemTypeDescription(final File f) {
		return null;
	}

	/**
	 * Chooses the look-and-feel directory or file icon by File.isDirectory. A null file gets no
	 * icon.
	 */
	public final Icon getSystemIcon(final File f) {
		if (f != null) {
			final String iconKey;
			if (f.isDirectory()) iconKey = "FileView.directoryIcon";
			else
				iconKey = "FileView.fileIcon"; //$NON-NLS-1$
			return UIManager.getIcon(iconKey);
		}
		return null;
	}

	/**
	 * File.equals compares abstract paths, so a relative folder and the absolute parent of the
	 * same place do not match.
	 */
	public final boolean isParent(final File folder, final File file) {
		if (folder == null || file == null) return false;
		else {
			return folder.equals(file.getParentFile());
		}
	}

	public final File getChild(final File parent, final String fileName) {
		return createFileObject(parent, fileName);
	}

	public final boolean isFileSystem(final File f) {
		return true;
	}

	public final boolean isHiddenFile(final File f) {
		return f.isHidden();
	}

	public final boolean isFileSystemRoot(final File dir) {
		return isRoot(dir);
	}

	public final boolean isDrive(final File dir) {
		return false;
	}

	public final boolean isFloppyDrive(final File dir) {
		return false;
	}

	public final boolean isComputerNode(final File dir) {
		return false;
	}

	public final File[] getRoots() {
		return File.listRoots();
	}

	public final File getHomeDirectory() {
		return createFileObject(System.getProperty("user.home")); //$NON-NLS-1$
	}

	/**
	 * A temp file is created only to learn its parent directory, and it is set to be deleted on
	 * exit. If creation fails, the stack trace is printed and null is returned, and the next call
	 * tries again.
	 */
	public final File getDefaultDirectory() {
		if (defaultDirectory == null) try {
			// the temp directory serves as default directory
			final File f = File.createTempFile("filesystemview", "restricted"); //$NON-NLS-1$ //$NON-NLS-2$
			f.deleteOnExit();
			defaultDirectory = f.getParentFile();
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
		return defaultDirectory;
	}

	public final File createFileObject(final File dir, final String filename) {
		if (dir == null) return new File(filename);
		else
			return new File(dir, filename);
	}

	/**
	 * Wrapping a root makes it report itself as a directory and use its whole path as its name.
	 */
	public final File createFileObject(final String path) {
		final File f = new File(path);
		if (isFileSystemRoot(f)) return createFileSystemRoot(f);
		else
			return f;
	}

	/**
	 * An unreadable directory, where listFiles gives null, yields an empty array. An interrupt of
	 * the current thread stops the scan and returns what was gathered so far. Hidden files are
	 * dropped only when useFileHiding is set.
	 */
	public final File[] getFiles(final File dir, final boolean useFileHiding) {
		final Vector<File> result = new Vector<File>();
		final File[] files = dir.listFiles();			
        for (int i=0, n=files == null ? 0 : files.length; i<n; i++) {
        	if (Thread.currentThread().isInterrupted()) break;
        	final File f = files[i];
        	if (!useFileHiding || !isHiddenFile(f)) result.addElement(f);
        }
        return result.toArray(new File[result.size()]);
	}

	/**
	 * Returns null for null or nonexistent input and for a root. Because isFileSystem is always
	 * true, the parent is returned as is, unless it does not exist and has no parent; in that case
	 * it is wrapped as a root.
	 */
	public final File getParentDirectory(final File dir) {
		if (dir == null || !dir.exists()) return null;
		final File psf = dir.getParentFile();
		if (psf == null) return null;
		if (isFileSystem(psf)) {
			File ret = psf;
			if (psf != null && !ret.exists()) {
				final File parent = psf.getParentFile();
				if (parent == null || !isFileSystem(parent))
					ret = createFileSystemRoot(ret);
			}
			return ret;
		} else return psf;
	}

	protected final File createFileSystemRoot(final File f) {
		return new FileSystemRootFile(f);
	}

	public final File createNewFolder(final File containingDir) throws IOException {
		if (containingDir == null) throw new IOException("Containing directory is null:"); //$NON-NLS-1$
		File newFolder = null;
		// Tries the look-and-feel's new-folder name, then its numbered form with 2 up to 99: 99
		// names in all, and throws if every one exists.
		newFolder = createFileObject(containingDir, newFolderName);
		// If the plain name and the forms numbered 2 and 3 all exist, the loop tries 2, 3 and 4
		// and stops with the folder numbered 4.
		int i = 2;
		while (newFolder.exists() && i < 100) {
			newFolder = createFileObject(containingDir, MessageFormat.format(newFolderNextName, new Object[] {
					Integer.valueOf(i)
			}));
			i++;
		}
		if (newFolder.exists()) throw new IOException("Directory already exists:" + newFolder.getAbsolutePath());
		else {
			// mkdirs also creates any missing ancestors. A false result becomes an IOException.
			if (!newFolder.mkdirs()) throw new IOException("Directory not created:" + newFolder.getAbsolutePath());
			return newFolder;
		}
	}	
}
