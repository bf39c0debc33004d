/*
 * Renders cells whose values are buttons as plain labels that carry the button's text and icon, so
 * the table draws no live buttons.
 */
package com.ixmedex.ui.download;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a button cell value as a plain label with the button's text and icon.
 */
public final class LabelCellRenderer extends DefaultTableCellRenderer
{

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // Passing null rather than the value stops the default renderer from showing the button's
        // toString, while it still applies the selection and focus colours. A value that is not a
        // button gets empty text.
        JLabel label = (JLabel)super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        if(value instanceof AbstractButton)
        {
            label.setText(((AbstractButton)value).getText());
            label.setIcon(((AbstractButton)value).getIcon());
        }
        return label;
    }
}
