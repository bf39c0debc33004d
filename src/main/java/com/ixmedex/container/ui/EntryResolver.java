package com.ixmedex.container.ui;

import com.ixmedex.core.DownloadManager;
import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.download.container.ContainerEntry;
import com.ixmedex.plugins.PluginManager;
import com.ixmedex.plugins.ServicePlugin;
import com.ixmedex.utils.FileUtils;
import com.ixmedex.utils.Localization;
import com.ixmedex.utils.TextUtils;

import java.util.List;

/**
 * Iterates over the entires of a table-model, resolving each one of them to a download
 * descriptor from the plugin system
 *
 */
final class EntryResolver implements Runnable {
	/**
	 * This is the model's own list, so rows are updated in place.
	 */
	private final List<FileUtils> rows;
	private final DownloadManager manager;
	private final ContainerTableModel model;
	private volatile boolean cancelled;
	private volatile boolean finished;
	
	public EntryResolver(DownloadManager manager, ContainerTableModel model) {
		this.manager = manager;
		this.model = model;
		this.rows = model.getRows();
	}

	/**
	 * Cancels all outstanding resolving requests
	 */
	public void cancel(boolean signalMayInterruptIfRunning)
	{
		// The argument is ignored. The flag is checked only between rows.
		this.cancelled = true;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// First pass: all rows show the loading title before any slow plugin lookup begins. Each
		// entry's current descriptor must be non-null here.
		for (int i = 0, len = rows.size(); i < len; i++) {
			if(cancelled)
				break;
			FileUtils row = rows.get(i);
			ContainerEntry entry = row.getEntry();
			// Show the loading title on the first descriptor
			DownloadDescriptor descriptor = entry.getCurrentDescriptor();
			descriptor.setTitle(Localization.translate("container.label.loading_title"));
			// Refresh the row
			refreshRow(row);
		}
		// Retrieve the object that handles plugins
		PluginManager pluginManager = manager.getPluginManager();
		// Iterate over the collection and find a suitable plugin for the current URLs
		for (int i = 0, len = rows.size(); i < len; i++) {
			if(cancelled)
				break;
			ServicePlugin plugin = null;
			FileUtils row = rows.get(i);
			ContainerEntry entry = row.getEntry();
			// Start with the current descriptor
			DownloadDescriptor descriptor = entry.getCurrentDescriptor();
			// Traverse all available links
			do {
				// Tries each of the entry's URLs until a plugin returns a descriptor. If a plugin
				// returns null on the last URL, the current descriptor becomes null and the row is
				// marked finished. If no plugin matches, the last unresolved descriptor is kept.
				String link = descriptor.getOriginUrl();
				// Scan for a plugin
				try {
					plugin = pluginManager.getPlugin(link);
				} catch (Exception e) {
					// Log the error; no plugin takes this link
					e.printStackTrace();
					plugin = null;
				}
				// If a plugin was found, then get the descriptor from that plugin. Then, since we have made sure that we could retrieve a download descriptor, we can exit the loop.
				if (plugin != null
						&& (descriptor = plugin.getDownloadDescriptor(link)) != null) {
					// Set the origin URL on the resolved descriptor
					descriptor.setOriginUrl(link);
					// If auto-renaming is enabled, then use the title coming from the plugin, else use the one provided by the container
					descriptor.setTitle(TextUtils
							.sanitize(entry.isAutoRename() ? descriptor
									.getTitle() : entry
							.getDescriptorTitle()));
					break;
				}
				// Iterate over to the next URL entry
			} while (entry.hasNext() && (descriptor = entry.next()) != null);
			// Set the new descriptor
			entry.setCurrent(descriptor);
			refreshRow(row);
		}
		// Also set when the loop stops because of cancel().
		finished = true;
	}

	/**
	 * Returns true if the task's run() method has returned
	 */
	public boolean isFinished()
	{
		return finished;
	}
	
	private void refreshRow(FileUtils row) {
		int index = model.indexOfRow(row);
		// A null descriptor marks the row finished, which disables editing and shows the disabled
		// label.
		if (row.getEntry().getCurrentDescriptor() == null)
			// This entry cannot be downloaded
			row.markFinished(true);
		// Update the row
		model.fireTableRowsUpdated(index, index);
	}
}
