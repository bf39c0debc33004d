package com.ixmedex;

import com.ixmedex.core.DownloadManager;
import com.ixmedex.ui.MainWindow;

import it.sauronsoftware.junique.JUnique;

import java.util.Arrays;
import java.util.Vector;

/**
 * Command queue object for processing start arguments and messages from other instance of application.
 */
final class CommandQueue {

    /** queue pending for other instances of application */
    private final Vector<String> pending = new Vector<String>();

    /** flag indicates that next parameter is URL */
    private boolean awaitingUrl = false;

    /**
     * Add message to queue.
     * 
     * @param message message
     */
    public final void enqueue(final String message) {
        // Only stores the message; nothing runs until processPending is called.
        this.pending.add(message);
    }

    /**
     * Enqueue start arguments and processes pending with this new items immediately.
     * 
     * @param params start arguments
     */
    public final void enqueueAll(final String[] params) {
        this.pending.addAll(Arrays.asList(params));
        processPending();
    }

    /**
     * Process pending messages and remove it from queue.
     */
    public final void processPending() {
        // A snapshot of the size is taken, so only messages present now are processed in this
        // pass.
        final int size = this.pending.size();
        if (size == 0) {
            return;
        }

        // convert pending to array
        final String[] parameters = new String[size];
        this.pending.toArray(parameters);

        // process
        String parameter;
        for (int i = 0; i < size; i++) {
            parameter = parameters[i];

            if (parameter.equals("--to-front")) {
                // activate
                MainWindow.instance.restore();
            } else if (parameter.equals("--close")) {
                // close
                Loader.LOG.info("Received message: close application");
                // The lock is released before exit, so a newly launched instance can become the
                // primary one.
                JUnique.releaseLock(Loader.lockId);
                final MainWindow window = MainWindow.instance;
                try {
                    window.setVisible(false);
                    window.dispose();
                } catch (final Exception e) {
                }
                System.exit(0);
            } else if (parameter.equals("--add-url")) {
                // flag only, next parameter is url
                Loader.LOG.info("Received message: add url, waiting for URL parameter");
                // The flag stays set across calls until a URL parameter arrives.
                this.awaitingUrl = true;
            } else if (this.awaitingUrl) {
                // simply add url to downloads
                if (parameter.startsWith("vmload")) {
                    parameter = parameter.replaceFirst("vmload", "http");
                }

                Loader.LOG.info("Received message: URL parameter (" + parameter + ")");
                DownloadManager.getInstance().addUrl(parameter);

                this.awaitingUrl = false;
            } else if (parameter.endsWith(".vmlc")) {
                // handle direct container file
                Loader.LOG.info("Received message: container file");
                DownloadManager.getInstance().addUrl(parameter);
            }
        }

        // clear queue
        this.pending.clear();
    }
}
