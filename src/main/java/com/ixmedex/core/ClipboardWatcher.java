package com.ixmedex.core;

import com.ixmedex.config.Configuration;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;

import javax.swing.event.EventListenerList;

/**
 * Clipboard watcher thread.<br>
 * <br>
 * Thread is running independently with low priority and before monitoring it wait for launch. Once it starts
 * it run until program ends or until it stopped.<br>
 * <br>
 * Monitoring can be paused using {@link ClipboardWatcher#setEnabled(boolean)} method passing false as
 * argument. When monitoring restarts it continue from last position.<br>
 * <br>
 * Checking for changes in clipboard is executed every 750 ms, and found usable text is dispatched to
 * listeners.
 * 
 * @see ClipboardListener
 */
public final class ClipboardWatcher extends ShutdownAwareThread {

    /**
     * Using singleton pattern {@link ClipboardHolder}.
     * 
     * @return instance
     */
    public static ClipboardWatcher getInstance() {
        // The holder class creates the watcher, and starts its thread, on the first call only.
        // Class initialization makes this thread-safe.
        return ClipboardHolder.INSTANCE;
    }

    /** listeners of watcher notifications with found text */
    private EventListenerList listeners = new EventListenerList();

    /** system clipboard */
    private final Clipboard clipboard;

    /** last examined text */
    private String lastText;

    /** flag indicates that thread is paused (or waiting to resume) */
    private boolean paused;

    /** flag indicates that watching is enabled */
    private volatile boolean enabled;

    /** synchronized access lock object */
    private final Object lock = new Object();

    /**
     * Constructs and starts clipboard watcher thread. Watching waits until it is enabled.
     */
    ClipboardWatcher() {
        this.clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        // Runs at minimum priority as a daemon, so the watcher never keeps the JVM alive.
        setName("ClipboardWatcher");
        setPriority(MIN_PRIORITY);
        setDaemon(true);
        // Started from the constructor. run immediately waits until setEnabled(true) wakes it.
        start();
    }

    /**
     * Add listener for new found text in clipboard.
     * 
     * @param listener listener
     */
    public final void addListener(final ClipboardListener listener) {
        this.listeners.add(ClipboardListener.class, listener);
    }

    /**
     * Remove specified listener.
     * 
     * @param listener listener
     */
    public final void removeListener(final ClipboardListener listener) {
        this.listeners.remove(ClipboardListener.class, listener);
    }

    @Override
    public final void run() {
        while (true) {
            synchronized (this) {
                // Each outer round pauses unless already enabled. Once enabled turns false the
                // polling loop ends and the thread waits for the next setEnabled.
                this.paused = !this.enabled;
                while (this.paused) {
                    try {
                        wait();
                    } catch (final Exception e) {
                        // An interrupt while waiting, as sent by onShutdown, ends the thread.
                        return;
                    }
                }
            }

            while (this.enabled) {
                try {
                    synchronized (this.lock) {
                        // getData throws when the clipboard holds no text or is busy. The
                        // exception is swallowed and the next poll retries.
                        final String newText = (String) this.clipboard.getData(DataFlavor.stringFlavor);
                        // lastText survives pauses, so text already dispatched is not sent again
                        // after resuming.
                        if (newText != null && !newText.equals(this.lastText)) {
                            this.lastText = newText;

                            // dispatch
                            final ClipboardListener[] listeners = this.listeners
                                            .getListeners(ClipboardListener.class);
                            // Listeners are notified in reverse order of registration.
                            for (int i = (listeners.length - 1); i >= 0; i--) {
                                listeners[i].onTextCopied(newText);
                            }
                        }
                    }
                } catch (final Exception e) {
                }

                try {
                    // Poll interval of 750 ms.
                    Thread.sleep(750);
                } catch (final InterruptedException e) {
                }
            }
        }
    }

    /**
     * Enable or disable watcher. Once it has been launched can continue or can be paused. Enter true to
     * awake and false to pause.
     * 
     * @param enabled true to make watcher continue, or false to pause
     * @return changed result
     */
    public final boolean setEnabled(final boolean enabled) {
        // Returns false without touching the configuration when the state is unchanged.
        if (this.enabled == enabled) {
            return false;
        }
        this.enabled = enabled;

        // modify configuration
        Configuration.getInstance().setProperty("common.clipboard.enabled", enabled);

        // update status
        synchronized (this) {
            // notify is needed only while the thread is waiting. While it polls, the enabled flag
            // alone ends the loop.
            if (this.paused) {
                this.paused = false;
                notify();
            }
        }
        return true;
    }

    @Override
    public final void onShutdown() {
        // Interrupts the thread; a paused watcher then leaves run.
        interrupt();
    }
}
