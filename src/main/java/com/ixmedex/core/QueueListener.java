package com.ixmedex.core;

import java.util.EventListener;

/**
 * Listener for {@link DownloadManager} for receiving notifications about changes and events.
 */
public interface QueueListener extends EventListener {

    /**
     * Is invoked when change occurs inside downloads queue.
     */
    void onChanged();
}
