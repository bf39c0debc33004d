/*
 * Callback that receives each download event together with an untyped extra value chosen by the
 * sender.
 */
package com.ixmedex.download;

import com.ixmedex.download.event.DownloadEvent;

import java.util.EventListener;

public interface DownloadListener extends EventListener {

    public void onDownloadEvent(DownloadEvent event, Object params);

}
