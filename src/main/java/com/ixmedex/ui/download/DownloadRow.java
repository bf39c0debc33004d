/*
 * Represents one download as a table row and supplies the values DownloadTableModel shows in its
 * columns: icon, service name, title, status text, progress bar and tag icon. Most of these values
 * are read through the worker's descriptor. The progress bar is a JProgressBar that the row owns,
 * and the row returns it as the cell value. An optional RepaintTimer keeps firing an event on the
 * worker, and DownloadTableModel.removeRow calls stopUpdates when the row leaves the table.
 */
package com.ixmedex.ui.download;

import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.download.DownloadListener;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.download.event.DownloadEvent;
import com.ixmedex.download.tag.TagState;
import com.ixmedex.utils.Localization;

import javax.swing.ImageIcon;
import javax.swing.JProgressBar;

public class DownloadRow implements DownloadListener
{

    public DownloadRow(DownloadWorker worker)
    {
        this(worker, false);
    }

    public DownloadRow(DownloadWorker worker, boolean indeterminate)
    {
        contentLength = 0L;
        download = worker;
        descriptor = worker.getDescriptor();
        // Reports itself as displayable, so the bar behaves as if it were on screen even though it
        // is only painted through a cell renderer.
        progressBar = new JProgressBar() {

            @Override
            public final boolean isDisplayable()
            {
                return true;
            }

        };
        progressBar.setStringPainted(false);
        if(indeterminate)
        {
            progressBar.setIndeterminate(true);
            // Starts re-firing an event with flag 0x80000000 and value "on" through the worker at
            // the repaint interval; this base row's own onDownloadEvent does nothing with it.
            updater = new RepaintTimer(this);
            updater.start(new DownloadEvent(worker, 0x80000000), "on");
        }
    }

    /**
     * updater is set only on the indeterminate path here, or by ProgressRow; a plain row has none.
     */
    public final void stopUpdates()
    {
        if(updater != null)
            updater.stop();
    }

    public final DownloadWorker getDownload()
    {
        return download;
    }

    /**
     * Ignores every event; ProgressRow overrides this to drive the bar.
     */
    @Override
    public void onDownloadEvent(DownloadEvent event, Object value)
    {
    }

    public final ImageIcon getIcon()
    {
        return descriptor.getPlugin().getIcon();
    }

    public final String getTitle()
    {
        return descriptor.getTitle();
    }

    /**
     * Fixed text whatever the worker's state; ProgressRow returns the worker's own status text
     * instead.
     */
    public String getStatusText()
    {
        return Localization.translate("download.status.connecting");
    }

    public final String getServiceName()
    {
        return descriptor.getPlugin().getServiceName();
    }

    public final ImageIcon getTagIcon()
    {
        return TagState.getIcon(descriptor.getTagState());
    }

    public JProgressBar getProgressBar()
    {
        return progressBar;
    }

    protected DownloadWorker download;
    private DownloadDescriptor descriptor;
    protected JProgressBar progressBar;
    protected RepaintTimer updater;
    /**
     * Byte length of the download, 0 until ProgressRow reads it on flag 2; ProgressRow divides by
     * it to get the percentage.
     */
    protected long contentLength;
}
