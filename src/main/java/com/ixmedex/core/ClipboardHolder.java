package com.ixmedex.core;

/**
 * Clipboard watcher holder singleton implementation.
 * 
 * @see ClipboardWatcher#getInstance()
 */
final class ClipboardHolder {

    /** instance */
    static final ClipboardWatcher INSTANCE = new ClipboardWatcher();

    /**
     * Hidden constructor prevents instancing.
     */
    private ClipboardHolder() {
    }
}
