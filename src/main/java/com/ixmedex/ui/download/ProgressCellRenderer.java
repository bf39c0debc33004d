/*
 * Table cell renderer for the progress column: it runs the default label setup, then returns the
 * cell value itself, which must be a JProgressBar, so each row's own bar is painted.
 */
package com.ixmedex.ui.download;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public final class ProgressCellRenderer extends DefaultTableCellRenderer
{

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        return (JProgressBar)value;
    }
}
