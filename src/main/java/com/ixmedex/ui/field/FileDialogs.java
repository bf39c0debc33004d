package com.ixmedex.ui.field;

import com.ixmedex.core.DownloadManager;
import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.download.container.Container;
import com.ixmedex.download.container.ContainerEntry;
import com.ixmedex.download.tag.TagType;
import com.ixmedex.ui.MainWindow;
import com.ixmedex.container.ui.ContainerDialog;
import com.ixmedex.ui.dialog.TagEditDialog;
import com.ixmedex.ui.dialog.TextDialog;
import com.ixmedex.ui.linkfinder.LinkFinderDialog;

import java.awt.Component;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

/**
 * Singleton that runs dialogs through EdtTask and hands each result back to the caller.
 */
public final class FileDialogs {
	JFileChooser chooser;

	public static FileDialogs getInstance() {
		return FileDialogsHolder.instance;
	}

	public final Integer showOptions(final String message, final String text, final ImageIcon icon, final int buttons) {
		return show(null, message, text, icon, buttons, true, -1);
	}

	public final Integer showOptionsIn(final Component component, final String title, final String message,
			final ImageIcon icon, final int buttons) {
		return show(component, title, message, icon, buttons, true, -1);
	}

	private Integer show(
			final Component component, final String title, final String message, final ImageIcon icon,
			final int buttons, final boolean modal, final int countdown) {
		// Modal requests hold the singleton's lock around get(), so they run one at a time across
		// threads; non-modal ones do not take it.
		if (modal) {
			synchronized (FileDialogsHolder.instance) {
				return (Integer)new EdtTask() {
					@Override
					public final Object compute() {
						return new TextDialog(component, title, message, icon, buttons, countdown).getResult();
					}
				}.get();
			}
		} else return (Integer)new EdtTask() {
												@Override
												public final Object compute() {
													return new TextDialog(component, title, message, icon, buttons, countdown).getResult();
												}
											}.get();
	}

	public final Integer showOptionsAsync(
			final String title, final String message, final ImageIcon icon, final int buttons) {
		return show(null, title, message, icon, buttons, false, -1);
	}

	public final Integer showCountdownOptions(final String title, final String message, final ImageIcon icon, final int buttons, final int countdown) {
		// A countdown needs button bit 32 or 64; otherwise this throws before any dialog is built.
		if ((buttons & 32) == 0 && (buttons & 64) == 0) throw new RuntimeException("No countdown button set.");
		else return show(null, title, message, icon, buttons, true, countdown);
	}

	public final List<DownloadDescriptor> selectDescriptors(final List<DownloadDescriptor> descriptors) {
		synchronized (FileDialogsHolder.instance) {
			return (List<DownloadDescriptor>)new EdtTask() {
				@Override
				public final Object compute() {
					return new LinkFinderDialog(descriptors).getResult();
				}
			}.get();
		}
	}

	public final List<ContainerEntry> listEntries(final Container container) {
		synchronized (FileDialogsHolder.instance) {
			return (List<ContainerEntry>)new EdtTask() {
				@Override
				public final Object compute() {
					return new ContainerDialog(DownloadManager.getInstance(), container).getSelectedEntries();
				}
			}.get();
		}
	}

	public final Map<TagType, String> readTagMap(final DownloadWorker worker, final String path) {
		synchronized (FileDialogsHolder.instance) {
			return (Map<TagType, String>)new EdtTask() {
				@Override
				public final Object compute() {
					final TagEditDialog dialog = new TagEditDialog(worker.getDescriptor(), path, null, 18);
					// Tags come back only when the dialog result is 16; any other result yields
					// null.
					if (dialog.getResult() != 16) return null;
					else return dialog.getTags();
				}
			}.get();
		}
	}

	public final File chooseDirectory(final File dir) {
		synchronized (FileDialogsHolder.instance) {
			return (File)new EdtTask() {
				@Override
				public final Object compute() {
					// The chooser is built once and reused; if the platform's default view throws,
					// it falls back to CustomFileSystemView.
					if (chooser == null) try {
						chooser = new JFileChooser();
					} catch (Exception e) {
						chooser = new JFileChooser(new CustomFileSystemView());
					}
					if (dir != null) chooser.setCurrentDirectory(dir);
					// 1 is DIRECTORIES_ONLY, so only folders can be picked.
					chooser.setFileSelectionMode(1);
					// 0 is APPROVE_OPTION; cancel or error returns null.
					if (chooser.showOpenDialog(MainWindow.instance) == 0)
						return chooser.getSelectedFile();
					else return null;
				}
			}.get();
		}
	}

	/**
	 * Package-private; callers go through getInstance.
	 */
	FileDialogs() {
	}
}
