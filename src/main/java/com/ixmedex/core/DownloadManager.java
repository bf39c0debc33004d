package com.ixmedex.core;

import com.ixmedex.config.Configuration;
import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.download.DownloadListener;
import com.ixmedex.download.DownloadState;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.download.RtmpDownload;
import com.ixmedex.download.container.Container;
import com.ixmedex.download.container.ContainerEntry;
import com.ixmedex.download.container.ContainerReader;
import com.ixmedex.download.event.DownloadEvent;
import com.ixmedex.download.tagging.ContainerTagging;
import com.ixmedex.download.tagging.EncodingProfile;
import com.ixmedex.download.tagging.FfmpegConverter;
import com.ixmedex.download.tagging.ServiceTagging;
import com.ixmedex.download.tagging.StaticTagging;
import com.ixmedex.plugins.PluginManager;
import com.ixmedex.plugins.ServicePlugin;
import com.ixmedex.ui.MainWindow;
import com.ixmedex.ui.dialog.BaseDialog;
import com.ixmedex.ui.download.DownloadRow;
import com.ixmedex.ui.download.DownloadTableModel;
import com.ixmedex.ui.field.FileDialogs;
import com.ixmedex.utils.AppUtils;
import com.ixmedex.utils.IconLoader;
import com.ixmedex.utils.Localization;
import com.ixmedex.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;

/**
 * Dispatcher for downloads tasks. This component aggregates downloads tasks and manages them continuously. All
 * needed permanent references for downloads are kept here.<br>
 * <br>
 * Downloads tasks can be added to queue using {@link #addUrl(String)} method or processing containers using
 * {@link #addContainer(String, boolean)} method. They are started automatically only when auto-start is
 * enabled.<br>
 * <br>
 * Listeners for queue changes can be set using {@link #addListener(QueueListener)}.
 * 
 * @see QueueListener
 * @see ClipboardWatcher
 * @see DownloadTableModel
 */
public class DownloadManager implements DownloadListener {

    /** logger for class */
    static final Logger LOG = Logger.getLogger(DownloadManager.class.getName());

    /**
     * Singleton holder access method Using singleton pattern {@link ManagerHolder}.
     * 
     * @return instance
     */
    public static DownloadManager getInstance() {
        // The holder creates the single manager the first time it is accessed.
        return ManagerHolder.INSTANCE;
    }

    /** manager for plug-ins */
    private PluginManager pluginManager;

    /** downloads tasks */
    private final List<DownloadWorker> downloads;

    /** table model of the tasks */
    final DownloadTableModel tableModel;

    /** static configuration */
    private final Configuration configuration;

    /** downloads tasks executor */
    private final DownloadExecutor executor;

    /** flag indicates automatic downloads start launching */
    boolean autoStart;

    /** listeners for queue modifications */
    private EventListenerList listeners = new EventListenerList();

    /**
     * Constructor used by the singleton holder.
     */
    DownloadManager() {
        this.configuration = Configuration.getInstance();
        // The same instance that DownloadExecutor.getInstance returns, so creating the manager
        // also creates the executor.
        this.executor = ExecutorHolder.INSTANCE;
        this.downloads = new CopyOnWriteArrayList<DownloadWorker>();
        this.tableModel = new DownloadTableModel(this);
    }

    /**
     * Get the table model of the manager's downloads.
     * 
     * @return table model for manager
     */
    public final DownloadTableModel getTableModel() {
        return this.tableModel;
    }

    /**
     * Launch all managed downloads that are in state ready to download. Downloads in other states are
     * omitted.
     */
    public final void startAll() {
        // Iterates the live list; start skips every task that is not READY.
        for (final DownloadWorker task : this.downloads) {
            start(task);
        }
    }

    /**
     * Check if is any active running download in the queue.
     * 
     * @return true if there is some downloading
     */
    public final boolean hasActiveDownloads() {
        DownloadState state;
        for (final DownloadWorker task : this.downloads) {
            state = task.getState();
            if (state.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Activate download task to run download.
     * 
     * @param task
     */
    protected final void start(final DownloadWorker task) {
        // Only READY tasks start. STARTING is set before submission, so a second call on the same
        // thread does not submit the task twice.
        final DownloadState state = task.getState();
        if (state == DownloadState.READY) {
            task.setState(DownloadState.STARTING);
            task.fireEvent(new DownloadEvent(task, 1024));
            this.executor.submit(task);
        }
    }

    /**
     * Add new download task to queue. Manager checks if VMLC file. In this case read entries
     * automatically. Otherwise newly added task only record URL, data are resolved later in concurrent thread.
     * After resolving, new instance of download task is created and is substituted by parsed one.
     * 
     * @param url origin webpage url address, or VMLC file
     */
    public final void addUrl(final String url) {
        // Null and empty URLs are ignored without starting a background worker.
        if (url == null) return;
        if ("".equals(url)) return;

        // launch in thread-safe worker immediately
        new SwingWorker<DownloadWorker, Void>() {

            /** virtual row added as pending */
            private DownloadRow pending = null;

            // Resolution runs off the event thread; done runs back on it.
            @Override
            protected final DownloadWorker doInBackground() {
                return resolveUrl();
            }

            /**
             * Resolves URL in background.
             * 
             * @return worker if was resolved or null otherwise
             */
            private DownloadWorker resolveUrl() {
                // resolve container file
                try {
                    // Only an existing, readable local ".vmlc" file is read here. Any other
                    // ".vmlc" URL falls through and may later be read as a remote container.
                    if (url.endsWith(".vmlc")) {
                        final File file = new File(url);
                        if (file.exists() && file.canRead()) {
                            addContainer(url, true);
                            return null;
                        }
                    }
                } catch (final Exception e) {
                    LOG.error("Error due adding container to download:", e);
                }

                // confirm not in queue
                if (!confirmNotQueued(url)) {
                    return null;
                }

                // try plugin for identification
                try {
                    // Throws when no plug-in matches, which leads to the grabbed-links branch.
                    final DownloadDescriptor descriptor = createDescriptor(url);
                    // The URL serves as a temporary title for the placeholder row.
                    descriptor.setTitle(url);

                    // virtual row
                    this.pending = new DownloadRow(new DownloadWorker(descriptor, null), true);
                    this.pending.getDownload().addListener(MainWindow.instance);
                    DownloadManager.this.tableModel.addRow(this.pending);

                    // create worker with resolved download
                    final DownloadWorker worker = createDownload(descriptor);
                    worker.addListener(MainWindow.instance);
                    DownloadManager.this.tableModel.removeRow(this.pending);
                    // Cleared after removal so done does not remove the row again.
                    this.pending = null;
                    DownloadManager.this.tableModel.addDownload(worker);
                    return worker;
                } catch (final Exception e) {
                    // no plugin or resolving problem occurred
                    try {
                        // Both outcomes yield no worker. Only an exception here falls through to
                        // reading the URL as a remote container.
                        addGrabbedLinks(url);
                        return null;
                    } catch (final Exception e1) {
                        // addContainer returns at once unless the URL ends with ".vmlc".
                        addContainer(url, false);
                    }
                }

                return null;
            }

            @Override
            protected final void done() {
                try {
                    // Still set only when resolution threw after the placeholder was added.
                    if (this.pending != null) {
                        DownloadManager.this.tableModel.removeRow(this.pending);
                    }

                    DownloadWorker downloadWorker;
                    // get rethrows failures from the background step. These are logged, and a
                    // worker starts only when auto-start is on.
                    if ((downloadWorker = get()) != null && DownloadManager.this.autoStart) {
                        start(downloadWorker);
                    }
                } catch (final Exception e) {
                    LOG.error("Error due adding URL to queue:", e);
                }
            }
        }.execute();
    }

    /**
     * Assign grabbed links collected by plug-in to queue.
     * 
     * @param url origin url address of collection page
     * @return true if plug-in grabbed links, otherwise false.
     */
    protected final boolean addGrabbedLinks(final String url) {
        ServicePlugin plugin;
        try {
            plugin = this.pluginManager.getPlugin(url);
        } catch (final Exception e) {
            // Any lookup failure counts as "no grabbed links".
            return false;
        }

        // grabbed data
        final List<DownloadDescriptor> links;
        // A plug-in without grabbed links makes this return false without showing a dialog.
        if ((links = plugin.getGrabbedLinks(url)) == null) {
            return false;
        }

        final List<DownloadDescriptor> chosen;
        // A null selection adds nothing but still returns true.
        if ((chosen = FileDialogs.getInstance().selectDescriptors(links)) != null) {
            // process valid downloads
            for (final DownloadDescriptor descriptor : chosen) {
                try {
                    // Each link is checked for duplicates separately, so the user may be asked
                    // once per link.
                    if (!confirmNotQueued(descriptor.getOriginUrl())) {
                        continue;
                    }

                    final DownloadWorker task = createDownload(descriptor);
                    task.addListener(MainWindow.instance);
                    task.addListener(this);
                    this.tableModel.addDownload(task);
                    if (this.autoStart) {
                        start(task);
                    }
                } catch (final Exception e) {
                    // One failing link is logged, and the remaining links are still processed.
                    LOG.error("Error due adding grabbed link to queue:", e);
                }
            }
        }
        return true;
    }

    /**
     * Add container queue entries to download queue after validation.
     * 
     * @param url HTTP or local File URL address of core VMLC
     * @param fromFile true to read container from local file, false to read it from URL
     */
    public final void addContainer(final String url, final boolean fromFile) {
        try {
            // Non-container URLs are ignored.
            if (!url.endsWith(".vmlc")) {
                return;
            }

            // load data
            final Container container;
            if ((container = (fromFile ? ContainerReader.loadFromFile(new File(url))
                            : ContainerReader.loadFromUrl(url))) == null) {
                // A container that yields no data only produces an information dialog.
                FileDialogs.getInstance()
                                .showOptions(Localization.translate("container.message.no_container_data"),
                                                Localization.translate("container.message.title.no_container_data"),
                                                IconLoader.loadIcon("res/icons/information.png"), BaseDialog.OK_BUTTON);
                return;
            }

            // validate and get
            final List<ContainerEntry> entries;
            // A null or empty selection adds nothing.
            if ((entries = FileDialogs.getInstance().listEntries(container)) == null || entries.size() == 0) {
                return;
            }

            for (final ContainerEntry entry : entries) {
                try {
                    DownloadDescriptor descriptor;
                    // Entries without a descriptor are skipped, as are duplicates the user
                    // declines.
                    if ((descriptor = entry.getCurrentDescriptor()) == null) {
                        continue;
                    } else if (!confirmNotQueued(descriptor.getOriginUrl())) {
                        continue;
                    }

                    // settings
                    descriptor = entry.getCurrentDescriptor();
                    final boolean autoScheme = entry.isAutoRename();

                    // create with HQ preference
                    final DownloadWorker task = buildDownload(descriptor);

                    // Container tagging is attached only when automatic renaming is off.
                    if (!autoScheme) {
                        task.enqueue(new ContainerTagging(entry));
                    }
                    task.addListener(MainWindow.instance);
                    // The manager listens to each task for auto-start and queue-change
                    // notifications.
                    task.addListener(this);
                    this.tableModel.addDownload(task);
                    if (this.autoStart) {
                        start(task);
                    }
                } catch (final Exception e) {
                    LOG.error("Error due adding container entry to queue:", e);
                }
            }
        } catch (final ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so its catch must stay before
            // the IOException one.
            LOG.error("Error due reading container from URL:", e);
        } catch (final IOException e) {
            LOG.error("Error due reading container from file:", e);
        }
    }

    /**
     * Confirm whether is occurrence of specified URL in download queue. If found duplicity, user is asked
     * whether continue or not.
     * 
     * @param url origin URL address
     * @return true if URL is not queued or user chose to continue, otherwise false
     */
    protected final boolean confirmNotQueued(final String url) {
        DownloadWorker worker = null;

        // check duplicity
        for (final DownloadWorker task : this.downloads) {
            // Origin URLs are compared exactly, and the first match wins.
            if (task.getDescriptor().getOriginUrl().equals(url)) {
                worker = task;
                break;
            }
        }

        if (worker != null) {
            // info dialog
            final FileDialogs dialogs = FileDialogs.getInstance();
            final Integer choice = dialogs.showOptions(
                            String.format(Localization.translate("main.message.already_in_queue"), worker
                                            .getDescriptor().getTitle()),
                            Localization.translate("main.message.title.already_in_queue"),
                            IconLoader.loadIcon("res/icons/information.png"), BaseDialog.YES_BUTTON | BaseDialog.NO_BUTTON);

            // Only Yes allows the duplicate; any other answer rejects it.
            if (choice.intValue() == BaseDialog.YES_BUTTON) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Create initialized download descriptor as suitable plug-in has assigned.
     * 
     * @param url origin url of media page (can be same as direct)
     * @return initialized download descriptor
     * @throws RuntimeException if there is no suitable plug-in for specified url
     */
    public final DownloadDescriptor createDescriptor(final String url) {
        // ask plug-in manager to parse URL
        final ServicePlugin plugin;
        // Callers rely on this exception, not on a null return, to detect unsupported URLs.
        if ((plugin = this.pluginManager.getPlugin(url)) == null) {
            throw new RuntimeException("No plugin found!");
        }
        // The high-quality preference is read on every call, so configuration changes apply to the
        // next descriptor.
        plugin.setPreferHighQuality(this.configuration.getBoolean("download.hq.prefer"));

        // create descriptor
        final DownloadDescriptor descriptor = new DownloadDescriptor();
        descriptor.setOriginUrl(url);
        descriptor.setPlugin(plugin);
        return descriptor;
    }

    /**
     * Create download task worker fitting to provided descriptor. Check if descriptor origin is RTMP stream and
     * prepare converter to MP3
     * 
     * @param descriptor input download descriptor, it must be initialized immediately or to invoke plug-in
     *            scanning for direct url
     * @return prepared download worker ready to start, or null if descriptor is not properly initialized
     */
    public final DownloadWorker createDownload(final DownloadDescriptor descriptor) {
        DownloadDescriptor dd;

        // RTMP descriptors are always re-resolved by their plug-in and get StaticTagging. The
        // manager does not register itself as a listener here, unlike buildDownload.
        if (descriptor.is("rtmp")) {
            // file name and title
            descriptor.setTitle(TextUtils.sanitize(descriptor.getTitle()));

            // get initialized download descriptor
            final ServicePlugin plugin = descriptor.getPlugin();
            dd = plugin.getDownloadDescriptor(descriptor.getOriginUrl());
            final boolean remove = this.configuration.getBoolean("download.tempfile.delete", true);
            final EncodingProfile profile = FfmpegConverter.loadProfile(this.configuration);

            // directories
            final File pdir = new File(this.configuration.getString("download.path.temp"));
            final File targetdir = new File(this.configuration.getString("download.path.mp3"));
            // The results of mkdirs are ignored; directories that already exist are fine.
            pdir.mkdirs();
            targetdir.mkdirs();

            // aquire result file names
            final String name = AppUtils.cleanName(dd.getTitle());
            // For a cleaned name N, data goes to N.tmp in the temp directory and the converter
            // writes N.mp3 in the mp3 directory.
            final String filename = name + ".tmp";
            final File result = new File(pdir, filename);
            final File targetfile = new File(targetdir, name + ".mp3");

            // build task worker
            final DownloadWorker task = new RtmpDownload(dd, result);
            // conversion and tagging steps
            task.enqueue(new FfmpegConverter(result.getAbsolutePath(), targetfile.getAbsolutePath(), remove,
                            profile));
            task.enqueue(new StaticTagging());
            // Recorded in the list so confirmNotQueued detects later duplicates.
            this.downloads.add(task);
            return task;
        }

        return buildDownload(descriptor);
    }

    /**
     * Build download task with recognized type from descriptor stored media URLs.
     * 
     * @param descriptor descriptor to resolve
     * @return built download task
     */
    private DownloadWorker buildDownload(final DownloadDescriptor descriptor) {
        // descriptor without origin cannot be resolved
        if (descriptor.getOriginUrl() == null) {
            // Returns null, not an exception, for a descriptor without an origin.
            return null;
        }

        // ask plug-in manager to parse URL
        ServicePlugin plugin;
        // The descriptor's own plug-in is preferred; lookup by origin happens only when it has
        // none.
        if ((plugin = descriptor.getPlugin()) == null
                        && (plugin = this.pluginManager.getPlugin(descriptor.getOriginUrl())) == null) {
            throw new RuntimeException("No plugin found!");
        }
        plugin.setPreferHighQuality(this.configuration.getBoolean("download.hq.prefer"));

        // resolve incomplete descriptor by plug-in
        DownloadDescriptor dd;
        // A descriptor missing its title or media URL is replaced by the plug-in's resolved one.
        // The origin is copied back so duplicate checks by origin URL keep matching.
        if (descriptor.getTitle() == null || descriptor.getUrl() == null) {
            // ensure preserved origin URL
            final String origin = descriptor.getOriginUrl();
            dd = plugin.getDownloadDescriptor(descriptor.getOriginUrl());
            dd.setOriginUrl(origin);
        } else {
            dd = descriptor;
        }

        // sanitize file name
        dd.setTitle(TextUtils.sanitize(dd.getTitle()));

        // properties
        final boolean deleteTemp = this.configuration.getBoolean("download.tempfile.delete",
                        true);
        final EncodingProfile profile = FfmpegConverter.loadProfile(this.configuration);

        // directories
        final File pdir = new File(this.configuration.getString("download.path.temp"));
        final File mp3dir = new File(this.configuration.getString("download.path.mp3"));
        pdir.mkdirs();
        mp3dir.mkdirs();

        // aquire input / output files
        final String name = AppUtils.cleanName(dd.getTitle());
        final String filename = name + ".tmp";
        final File inputFile = new File(pdir, filename);
        final File outputFile = new File(mp3dir, name + ".mp3");

        // build worker task
        DownloadWorker task;
        // RTMP streams need a dedicated worker; everything else uses the generic one.
        if (dd.is("rtmp")) {
            task = new RtmpDownload(dd, inputFile);
        } else {
            task = new DownloadWorker(dd, inputFile);
        }

        // conversion and tagging steps, then the manager as listener
        task.enqueue(new FfmpegConverter(inputFile.getAbsolutePath(), outputFile.getAbsolutePath(),
                        deleteTemp, profile));
        // The service tagging step tags the converted mp3 file, not the temporary file.
        task.enqueue(new ServiceTagging(outputFile));
        task.addListener(this);
        // Recorded in the list so confirmNotQueued detects later duplicates.
        this.downloads.add(task);
        return task;
    }

    /**
     * Remove download task from queue and table models.
     * 
     * @param task download task
     */
    public final boolean remove(final DownloadWorker task) {
        // Removed from the table first. Returns whether the task was in the managed list.
        this.tableModel.removeDownload(task);
        return this.downloads.remove(task);
    }

    /**
     * List of downloads.
     * 
     * @return downloads
     */
    public final List<DownloadWorker> getDownloads() {
        // The manager's own list is returned, not a copy.
        return this.downloads;
    }

    /**
     * Get plug-ins manager.
     * 
     * @return plug-ins manager
     */
    public final PluginManager getPluginManager() {
        return this.pluginManager;
    }

    /**
     * Set plug-ins manager.
     * 
     * @param pluginManager plug-ins manager
     */
    public final void setPluginManager(final PluginManager pluginManager) {
        // Must be set before addUrl, createDescriptor or buildDownload run, since they use it
        // without a null check.
        this.pluginManager = pluginManager;
    }

    /**
     * Set auto-start enabled.
     * 
     * @param autoStart true to enable auto-starting
     */
    public final void setAutoStart(final boolean autoStart) {
        // Affects only later additions and events; tasks already READY are not started by this
        // call.
        this.autoStart = autoStart;
    }

    /**
     * Register listener for queue changes.
     * 
     * @param listener listener
     */
    public final void addListener(final QueueListener listener) {
        this.listeners.add(QueueListener.class, listener);
    }

    /**
     * Remove listener from queue changes.
     * 
     * @param listener listener
     */
    public final void removeListener(final QueueListener listener) {
        this.listeners.remove(QueueListener.class, listener);
    }

    @Override
    public final void onDownloadEvent(final DownloadEvent event, final Object params) {
        if (event.getSource() instanceof DownloadWorker) {
            final DownloadWorker task = (DownloadWorker) event.getSource();

            // check for automatic download launch
            if (event.getFlags() == 128 && this.autoStart) {
                start(task);
            }

            // Queue listeners hear only events carrying the required flags, notified in reverse
            // registration order.
            if (!event.lacksRequiredFlags()) {
                final QueueListener[] listeners = this.listeners.getListeners(QueueListener.class);
                for (int i = (listeners.length - 1); i >= 0; i--) {
                    listeners[i].onChanged();
                }
            }
        }
    }
}
