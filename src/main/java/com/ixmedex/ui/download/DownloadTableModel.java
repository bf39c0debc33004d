/*
 * Table model that holds an ordered list of DownloadRow objects, one per table row, and maps six
 * columns onto each row's getters. A row is added either ready-made or built as a ProgressRow for
 * a worker, and is removed either by row or by worker. Every change fires a full
 * table-data-changed event rather than a per-row insert or delete. Lookups by worker compare by
 * identity, so a worker held by several rows matches only the first.
 */
package com.ixmedex.ui.download;

import com.ixmedex.core.DownloadManager;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.utils.Localization;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JProgressBar;
import javax.swing.table.AbstractTableModel;

public final class DownloadTableModel extends AbstractTableModel
{

    public DownloadTableModel(DownloadManager manager)
    {
        this(new ArrayList<DownloadRow>());
    }

    private DownloadTableModel(List<DownloadRow> list)
    {
        // Falls back to a new list on null, so rows is never null afterwards.
        if(list != null)
            rows = list;
        else
            rows = new ArrayList<DownloadRow>();
    }

    public final void addRow(DownloadRow row)
    {
        rows.add(row);
        fireTableDataChanged();
    }

    public final void addDownload(DownloadWorker worker)
    {
        // Wraps the worker in a ProgressRow, which registers itself as the worker's listener, so
        // the row updates as events arrive.
        rows.add(new ProgressRow(worker));
        fireTableDataChanged();
    }

    public final boolean removeRow(DownloadRow row)
    {
        // stopUpdates runs only when the row was in the list, halting its repaint timer; a row
        // that is not present changes nothing and fires no event.
        if(rows.remove(row))
        {
            row.stopUpdates();
            fireTableDataChanged();
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean removeDownload(DownloadWorker worker)
    {
        DownloadRow downloadRow = null;
        Iterator<DownloadRow> iterator = rows.iterator();
        // Linear search for the first row whose worker is the same instance (==, not equals); with
        // no match the method returns false without firing an event.
        do
        {
            if(!iterator.hasNext())
                break;
            DownloadRow candidate;
            if((candidate = iterator.next()).getDownload() == worker)
            {
                downloadRow = candidate;
                break;
            }
        } while(true);
        return downloadRow != null ? removeRow(downloadRow) : false;
    }

    public final DownloadWorker getDownload(int row)
    {
        DownloadRow downloadRow;
        // rows.get throws IndexOutOfBoundsException for an index outside 0..size-1; the null check
        // covers only a null entry in the list.
        if((downloadRow = rows.get(row)) != null)
            return downloadRow.getDownload();
        else
            return null;
    }

    public final List<DownloadWorker> getDownloads(int[] rowIndices)
    {
        ArrayList<DownloadWorker> downloads = new ArrayList<DownloadWorker>();
        int count = rowIndices.length;
        // Indices are resolved in the given order, so the result follows rowIndices and keeps
        // duplicates; for example {2, 0, 2} gives three workers, with the row-2 worker twice.
        for(int n = 0; n < count; n++)
        {
            int row = rowIndices[n];
            DownloadWorker worker;
            if((worker = getDownload(row)) != null)
                downloads.add(worker);
        }

        return downloads;
    }

    public final int indexOf(DownloadWorker worker)
    {
        int size = rows.size();
        for(int row = 0; row < size; row++)
        {
            DownloadRow downloadRow;
            // Returns the first index whose worker is this instance, or -1 when no row holds it.
            if((downloadRow = rows.get(row)).getDownload() == worker)
                return row;
        }

        return -1;
    }

    @Override
    public final String getColumnName(int column)
    {
        return COLUMN_NAMES[column];
    }

    @Override
    public final int getColumnCount()
    {
        return COLUMN_NAMES.length;
    }

    @Override
    public final int getRowCount()
    {
        return rows.size();
    }

    @Override
    public final Object getValueAt(int row, int column)
    {
        int size = rows.size();
        // A row past the end gives null instead of throwing, but a negative row still reaches
        // rows.get and throws.
        if(row > size - 1 || size == 0)
            return null;
        DownloadRow downloadRow = rows.get(row);
        // Column numbers match COLUMN_NAMES and getColumnClass; any column outside 0..5 gives
        // null.
        switch(column)
        {
        case 0:
            return downloadRow.getIcon();

        case 1:
            return downloadRow.getServiceName();

        case 2:
            return downloadRow.getTitle();

        case 3:
            return downloadRow.getStatusText();

        case 4:
            // Returns the row's live JProgressBar itself, which ProgressCellRenderer paints
            // directly.
            return downloadRow.getProgressBar();

        case 5:
            return downloadRow.getTagIcon();
        }
        return null;
    }

    @Override
    public final Class<?> getColumnClass(int column)
    {
        switch(column)
        {
        case 0:
            return ImageIcon.class;

        case 1:
            return String.class;

        case 2:
            return String.class;

        case 3:
            return String.class;

        case 4:
            return JProgressBar.class;

        case 5:
            return ImageIcon.class;
        }
        return null;
    }

    /**
     * One decimal place, for example 3.14159 becomes "3.1"; it is package-private so
     * StatusCellRenderer can use it.
     */
    static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");
    /**
     * Translated once when the class loads. The first header is empty and the last is the fixed
     * label ID3, and the array's length sets the column count.
     */
    private static final String[] COLUMN_NAMES = {
        "", Localization.translate("download.table.column.service"), Localization.translate("download.table.column.videotitle"), Localization.translate("download.table.column.status"), Localization.translate("download.table.column.progress"), "ID3"
    };
    private List<DownloadRow> rows;

}
