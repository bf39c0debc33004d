/*
 * Starts the application only when no other instance holds the JUnique lock named after this
 * class; otherwise the start arguments are sent to the running instance as messages. The first
 * instance reads configuration, shows the first-start dialog when needed, sets the language, gives
 * the plugin manager to the download manager, registers shutdown hooks and loads plugins. It then
 * queues three tasks on the Swing event thread in order: build the main window, install the focus
 * listener, process its own arguments. Messages from later launches reach a CommandQueue held by
 * the lock's handler.
 */
package com.ixmedex;

import com.ixmedex.config.Configuration;
import com.ixmedex.core.DownloadExecutor;
import com.ixmedex.core.DownloadManager;
import com.ixmedex.plugins.PluginManager;
import com.ixmedex.ui.MainWindow;
import com.ixmedex.ui.dialog.BaseDialog;
import com.ixmedex.ui.dialog.FirstStartDialog;
import com.ixmedex.ui.field.FileDialogs;
import com.ixmedex.ui.field.MouseListenerInstaller;
import com.ixmedex.update.UpdateChecker;
import com.ixmedex.utils.IconLoader;
import com.ixmedex.utils.JavaVersion;
import com.ixmedex.utils.Localization;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;
import it.sauronsoftware.junique.MessageHandler;

import java.awt.KeyboardFocusManager;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Loader of application. This class start application if has not started already.
 */
public class Loader {

    /** logger for class */
    static final Logger LOG = Logger.getLogger(Loader.class.getName());

    /** version requirement from java */
    public static final JavaVersion javaRequirement = new JavaVersion("1.6", "http://java.com/download");

    /** instance lock id, using class name */
    public static final String lockId = Loader.class.getName();

    /**
     * Program entry point.
     * 
     * @param args GUI parameters
     */
    public static void main(final String[] args) {
        // Becomes true only when another instance already holds the lock; any other failure to get
        // the lock is ignored and the application still loads.
        boolean preventLoading = false;

        try {
            JUnique.acquireLock(lockId, new MessageHandler() {

                /** paring command queue */
                private final CommandQueue queue = new CommandQueue();

                // One CommandQueue serves all received messages, so a "--add-url" flag set by one
                // message applies to the URL sent in the next message.
                @Override
                public final String handle(final String message) {
                    this.queue.enqueue(message);
                    this.queue.processPending();
                    // Null is the reply returned to the sending instance.
                    return null;
                }
            });
        } catch (final AlreadyLockedException e) {
            preventLoading = true;
        } catch (final Exception e) {
            // do nothing
        }

        if (!preventLoading) {
            final Loader loader = new Loader();

            // start minimized check
            boolean startMinimized = false;
            // The null check lets the loop skip a missing argument array; one "--minimized"
            // anywhere among the arguments is enough.
            if (args != null) {
                for (String argument : args) {
                    if ("--minimized".equals(argument)) {
                        startMinimized = true;
                        break;
                    }
                }
            }
            // Copied into a final local so the GUI Runnable below can read it.
            final boolean minimized = startMinimized;

            // set look&feel
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (final Exception e) {
                e.printStackTrace();
            }

            // first run dialog
            if (!loader.configuration.getBoolean("common.first_start_done", false)) {
                // A missing "common.first_start_done" key counts as a first start, because the
                // default is false.
                final FirstStartDialog firstStart = new FirstStartDialog();
                firstStart.setVisible(true);
            }

            // load language
            LOG.info("Initialize application language.");
            // When no language is stored, the current value of Localization.languageCode is used.
            Localization.setLanguage(loader.configuration.getString("common.language", Localization.languageCode));
            LOG.info("Language: " + Localization.getCurrentLanguage());

            // plugin manager
            LOG.info("Initialize plugin manager");
            loader.pluginManager = new PluginManager();

            // download dispatcher
            loader.downloadManager = DownloadManager.getInstance();
            // Must come before any URL is processed, because DownloadManager resolves URLs through
            // this plugin manager.
            loader.downloadManager.setPluginManager(loader.pluginManager);

            // save configuration on exit hook
            Runtime.getRuntime().addShutdownHook(loader.configuration);

            // add downloads executor shutdown hook
            Runtime.getRuntime().addShutdownHook(DownloadExecutor.getInstance());

            // load plug-ins
            loader.pluginManager.loadPlugins();

            // start GUI
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public final void run() {
                    try {
                        LOG.info("Start VMLoad GUI");
                        final MainWindow window = new MainWindow(loader.downloadManager);
                        // With "--minimized" the window is still built but left hidden.
                        if (!minimized) {
                            window.setVisible(true);
                        }

                        final UpdateChecker checker = new UpdateChecker(loader.downloadManager);
                        checker.start();
                    } catch (final Exception e) {
                        LOG.error("Unexpected error occurred:", e);
                        // Any failure while building the window or starting the update check is
                        // logged and shown in a dialog with a 20 countdown.
                        FileDialogs.getInstance().showCountdownOptions(
                                        Localization.format("main.message.error.unexpected", e.getMessage()),
                                        Localization.translate("main.message.title.error.unexpected"),
                                        IconLoader.loadIcon("res/icons/cancel.png"), BaseDialog.OK_COUNTDOWN, 20);
                    }
                }

            });

            // context menu for js components
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public final void run() {
                    final KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                    // Runs the installer each time the permanent focus owner changes.
                    manager.addPropertyChangeListener("permanentFocusOwner", new MouseListenerInstaller());
                }
            });

            // process available message queue
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public final void run() {
                    // Queued after the GUI task, so it runs on the event thread only after the
                    // main window has been built; this queue is separate from the lock handler's
                    // queue.
                    new CommandQueue().enqueueAll(args);
                }
            });

        } else {
            // send arguments to existing instance
            for (String argument : args) {
                // The finally block exits after "--close" even if sending fails, so no later
                // argument and no "--to-front" message is sent.
                try {
                    JUnique.sendMessage(lockId, argument);
                } finally {
                    if ("--close".equals(argument)) {
                        System.exit(0);
                    }
                }
            }

            // activate main frame
            JUnique.sendMessage(lockId, "--to-front");
        }
    }

    /** static configuration */
    private final Configuration configuration;

    /** manager for download plug-ins */
    private PluginManager pluginManager;

    /** downloads dispatcher */
    DownloadManager downloadManager;

    /**
     * Constructs loader and initialize configuration.
     */
    public Loader() {
        LOG.info("Initialize application configuration.");
        this.configuration = Configuration.getInstance();
    }
}
