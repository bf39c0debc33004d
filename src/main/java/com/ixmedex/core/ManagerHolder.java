package com.ixmedex.core;

/**
 * Downloads dispatcher singleton holder implementation.
 * 
 * @see DownloadManager#getInstance()
 */
final class ManagerHolder {

    /** instance */
    static final DownloadManager INSTANCE = new DownloadManager();

    /**
     * Hidden constructor prevents instancing.
     */
    private ManagerHolder() {
    }
}
