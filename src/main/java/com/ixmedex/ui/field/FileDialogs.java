/*
 * Singleton that shows the application's dialogs (option prompts, link selection, container entry
 * selection, tag editing and directory choice) and returns their results to the caller. Each
 * dialog is built inside the compute method of an EdtTask, and get() returns that value. Every
 * entry point except showOptionsAsync holds the lock of the shared instance from FileDialogsHolder
 * while waiting, so those dialogs run one at a time.
 */
package com.ixmedex.ui.field;

import com.ixmedex.core.DownloadManager;
import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.download.container.Container;
import com.ixmedex.download.container.ContainerEntry;
import com.ixmedex.download.tag.TagType;
import com.ixmedex.ui.MainWindow;
import com.ixmedex.container.ui.ContainerDialog;
import com.ixmedex.ui.dialog.BaseDialog;
import com.ixmedex.ui.dialog.TagEditDialog;
import com.ixmedex.ui.dialog.TextDialog;
import com.ixmedex.ui.linkfinder.LinkFinderDialog;

import java.awt.Component;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

public final class FileDialogs {
	/**
	 * Created on the first chooseDirectory call and reused afterwards, so the chooser's state
	 * carries over between calls.
	 */
	JFileChooser chooser;

	/**
	 * Returns the single instance held by FileDialogsHolder.
	 */
	public static FileDialogs getInstance() {
		return FileDialogsHolder.instance;
	}

	/**
	 * Shows the prompt with no parent component.
	 */
	public final Integer showOptions(final String text, final String title, final ImageIcon icon, final int buttons) {
		return show(null, text, title, icon, buttons, true, -1);
	}

	public final Integer showOptionsIn(final Component component, final String text, final String title,
			final ImageIcon icon, final int buttons) {
		return show(component, text, title, icon, buttons, true, -1);
	}

	/**
	 * modal only decides whether the caller locks the shared instance; both branches build the
	 * same TextDialog. Every caller except showCountdownOptions passes a countdown of -1.
	 */
	private Integer show(
			final Component component, final String text, final String title, final ImageIcon icon,
			final int buttons, final boolean modal, final int countdown) {
		if (modal) {
			synchronized (FileDialogsHolder.instance) {
				return new EdtTask<Integer>() {
					@Override
					public final Integer compute() {
						return new TextDialog(component, text, title, icon, buttons, countdown).getResult();
					}
				}.get();
			}
		} else return new EdtTask<Integer>() {
			@Override
			public final Integer compute() {
				return new TextDialog(component, text, title, icon, buttons, countdown).getResult();
			}
		}.get();
	}

	public final Integer showOptionsAsync(
			final String text, final String title, final ImageIcon icon, final int buttons) {
		return show(null, text, title, icon, buttons, false, -1);
	}

	public final Integer showCountdownOptions(final String text, final String title, final ImageIcon icon, final int buttons, final int countdown) {
		// A countdown needs a countdown button; otherwise this throws before any dialog is built.
		if ((buttons & BaseDialog.YES_COUNTDOWN) == 0 && (buttons & BaseDialog.OK_COUNTDOWN) == 0) throw new RuntimeException("No countdown button set.");
		else return show(null, text, title, icon, buttons, true, countdown);
	}

	public final List<DownloadDescriptor> selectDescriptors(final List<DownloadDescriptor> descriptors) {
		synchronized (FileDialogsHolder.instance) {
			return new EdtTask<List<DownloadDescriptor>>() {
				@Override
				public final List<DownloadDescriptor> compute() {
					return new LinkFinderDialog(descriptors).getResult();
				}
			}.get();
		}
	}

	public final List<ContainerEntry> listEntries(final Container container) {
		synchronized (FileDialogsHolder.instance) {
			return new EdtTask<List<ContainerEntry>>() {
				@Override
				public final List<ContainerEntry> compute() {
					return new ContainerDialog(DownloadManager.getInstance(), container).getSelectedEntries();
				}
			}.get();
		}
	}

	public final Map<TagType, String> readTagMap(final DownloadWorker worker, final String path) {
		synchronized (FileDialogsHolder.instance) {
			return new EdtTask<Map<TagType, String>>() {
				@Override
				public final Map<TagType, String> compute() {
					// No initial tag map is passed, and Save and Cancel are the only buttons
					// offered.
					final TagEditDialog dialog = new TagEditDialog(worker.getDescriptor(), path, null,
							BaseDialog.SAVE_BUTTON | BaseDialog.CANCEL_BUTTON);
					// Tags come back only when Save closed the dialog; any other result yields null.
					if (dialog.getResult() != BaseDialog.SAVE_BUTTON) return null;
					else return dialog.getTags();
				}
			}.get();
		}
	}

	public final File chooseDirectory(final File dir) {
		synchronized (FileDialogsHolder.instance) {
			return new EdtTask<File>() {
				@Override
				public final File compute() {
					// If the default constructor throws, the chooser falls back to
					// CustomFileSystemView.
					if (chooser == null) try {
						chooser = new JFileChooser();
					} catch (Exception e) {
						chooser = new JFileChooser(new CustomFileSystemView());
					}
					// A null dir leaves the chooser in the directory it showed last. The selection
					// mode is set again on each call.
					if (dir != null) chooser.setCurrentDirectory(dir);
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					// Cancel or error returns null.
					if (chooser.showOpenDialog(MainWindow.instance) == JFileChooser.APPROVE_OPTION)
						return chooser.getSelectedFile();
					else return null;
				}
			}.get();
		}
	}

	/**
	 * Package-private, so FileDialogsHolder can create the single instance.
	 */
	FileDialogs() {
	}
}
