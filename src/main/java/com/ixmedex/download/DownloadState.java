package com.ixmedex.download;

import com.ixmedex.utils.Localization;

/**
 * States of a download in the queue.
 */
public enum DownloadState {
    READY, STARTING, WAITING, DOWNLOADING, CONVERTING, AUTOTAGGING, FINISHED, ERROR, ABORTED;

    /**
     * True while the download is still in progress, from STARTING to AUTOTAGGING.
     */
    public boolean isActive() {
        return this != READY && this != FINISHED && this != ERROR && this != ABORTED;
    }

    /**
     * The translated "download.status.<name in lower case>".
     */
    @Override
    public String toString() {
        return Localization.translate("download.status." + name().toLowerCase());
    }
}
