/*
 * Renders the status column as a default label. While a download is in the DOWNLOADING state and
 * its descriptor is not rtmp, it replaces the text with the state followed by the content length
 * in megabytes.
 */
package com.ixmedex.ui.download;

import com.ixmedex.download.DownloadState;
import com.ixmedex.download.DownloadWorker;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public final class StatusCellRenderer extends DefaultTableCellRenderer
{

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        DownloadWorker download = ((DownloadTableModel)table.getModel()).getDownload(row);
        // Example: a content length of 5,242,880 bytes gives 5.0, so the label reads the state's
        // text followed by " (5.0MB)".
        if(column == 3 && download.getState() == DownloadState.DOWNLOADING && !download.getDescriptor().is("rtmp"))
            ((JLabel)component).setText(download.getState().toString() + " (" + DownloadTableModel.DECIMAL_FORMAT.format((double)download.getContentLength() / 1024D / 1024D) + "MB)");
        return component;
    }
}
