package com.ixmedex.core;

import java.util.EventListener;

/**
 * Listener for copied text in clipboard is invoked by clipboard watcher.
 */
public interface ClipboardListener extends EventListener {

    /**
     * Invoked by clipboard watcher when text copied into clipboard was found.
     * 
     * @param text text
     */
    void onTextCopied(String text);
}
