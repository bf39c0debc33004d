/*
 * One step in a chain of work that runs after a download. run calls execute, then either submits
 * the next task to DownloadExecutor's serial queue or, at the end of the chain, sets the worker's
 * final state and fires its closing event. A failed execute that was not aborted stops the chain
 * with ERROR.
 */
package com.ixmedex.download;

import com.ixmedex.core.DownloadExecutor;
import com.ixmedex.download.event.DownloadEvent;

public abstract class DownloadTask implements Runnable {

    protected DownloadWorker download;

    private DownloadTask next;

    private boolean aborted;

    public abstract boolean execute();

    @Override
    public final void run() {
        boolean successful = execute();

        if (!successful && !aborted) {
            download.setWaitingOn(null);
            download.setState(DownloadState.ERROR);
            download.fireEvent(new DownloadEvent(download, 256));

            return;
        }

        if (next != null) {
            DownloadExecutor.getInstance().submitSerial(next);
            return;
        }

        download.setWaitingOn(null);

        if (download.getState() == DownloadState.ERROR) {
            download.fireEvent(new DownloadEvent(download, 256));
            return;
        }

        download.setState(DownloadState.FINISHED);
        download.fireEvent(new DownloadEvent(download, 64));
    }

    public final DownloadWorker getDownload() {
        return download;
    }

    public final void setDownload(DownloadWorker download) {
        this.download = download;
    }

    public final void setNext(DownloadTask next) {
        this.next = next;
    }

    /**
     * The replaced task is marked aborted, so a false result from its execute does not end the
     * chain. run then submits newTask, which takes over the old successor and the worker.
     */
    public final void replaceWith(DownloadTask newTask) {
        aborted = true;

        if (this.next != null) {
            newTask.next = this.next;
        }

        newTask.download = this.download;

        this.next = newTask;
    }

    public final void notifyDone() {
        download.fireEvent(new DownloadEvent(this, 1024), getName());
    }

    public abstract String getName();

}
