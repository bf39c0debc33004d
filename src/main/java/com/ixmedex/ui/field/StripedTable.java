/*
 * JTable that paints alternating row stripes behind its cells and continues them below the last
 * row to the bottom of the component. When the table is opaque, paintComponent works out two
 * stripe colours, fills the stripes and then paints the table non-opaquely on top. prepareRenderer
 * and prepareEditor give unselected cells their row's stripe colour, using the colours and opacity
 * recorded at the last paint. Tracking the viewport height lets the table fill the viewport, so
 * the stripes cover empty space.
 */
package com.ixmedex.ui.field;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public final class StripedTable extends JTable
{

    public StripedTable()
    {
        // stripeColors[0] is the even-row colour and [1] the odd-row colour; both stay null until
        // the first opaque paint.
        stripeColors = new Color[2];
        opaque = true;
    }

    @Override
    public final void paintComponent(Graphics g)
    {
        // An assignment, not a comparison: it records the current opacity for prepareRenderer and
        // prepareEditor.
        if(opaque = isOpaque())
        {
            if((stripeColors[0] = getBackground()) == null)
                stripeColors[0] = stripeColors[1] = Color.white;
            else
            {
                Color selectionColor;
                if((selectionColor = getSelectionBackground()) == null)
                    stripeColors[1] = stripeColors[0];
                else
                {
                    // second stripe: background with a slight brightness shift, tinted towards the selection hue
                    float backgroundHsb[] = Color.RGBtoHSB(stripeColors[0].getRed(), stripeColors[0].getGreen(), stripeColors[0].getBlue(), null);
                    float selectionHsb[] = Color.RGBtoHSB(selectionColor.getRed(), selectionColor.getGreen(), selectionColor.getBlue(), null);
                    float hue = selectionHsb[0];
                    // A gray or black selection (saturation or brightness 0) has no usable hue, so
                    // the background's hue is used. Example: a white background (saturation 0,
                    // brightness 1.0) with a selection of saturation 0.6 gives saturation 0.06 and
                    // brightness 0.95.
                    if(selectionHsb[1] == 0.0D || selectionHsb[2] == 0.0D)
                        hue = backgroundHsb[0];
                    stripeColors[1] = Color.getHSBColor(hue, 0.9F * backgroundHsb[1] + 0.1F * selectionHsb[1], backgroundHsb[2] + (backgroundHsb[2] < 0.5F ? 0.05F : -0.05F));
                }
            }
            Insets insets = getInsets();
            int width = getWidth() - insets.left - insets.right;
            int height = getHeight() - insets.top - insets.bottom;
            int x = insets.left;
            int y = insets.top;
            int rowHeight = getRowHeight();
            int rowCount = getRowCount();
            for(int row = 0; row < rowCount; row++)
            {
                // Heights are read per row, so rows of different heights are still striped
                // correctly.
                rowHeight = getRowHeight(row);
                g.setColor(stripeColors[row & 1]);
                g.fillRect(x, y, width, rowHeight);
                y += rowHeight;
            }

            // continue the stripes below the last row, using the last row's height
            int stripeCount = rowCount + ((insets.top + height) - y) / rowHeight;
            // Example: a 400-pixel table with no insets and five 16-pixel rows leaves the loop at
            // y = 80, so stripeCount is 5 + 320 / 16 = 25 and the fill reaches 400. With no rows,
            // rowHeight is the table's default height.
            for(int row = rowCount; row < stripeCount; row++)
            {
                g.setColor(stripeColors[row & 1]);
                g.fillRect(x, y, width, rowHeight);
                y += rowHeight;
            }

            // Fills any remainder shorter than one row, in the colour the next stripe would have
            // had.
            int rest = (insets.top + height) - y;
            if(rest > 0)
            {
                g.setColor(stripeColors[stripeCount & 1]);
                g.fillRect(x, y, width, rest);
            }
            // paint the table itself transparently over the stripes
            setOpaque(false);
            // While opaque, the default UI update fills the whole component with the background
            // colour and would cover the stripes, so opacity is turned off for this call and
            // restored right after.
            super.paintComponent(g);
            setOpaque(true);
        } else
        {
            super.paintComponent(g);
        }
    }

    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int column)
    {
        Component component;
        // Selected cells keep the renderer's selection colours; only unselected cells of an opaque
        // table are recoloured.
        if((component = super.prepareRenderer(renderer, row, column)) != null && opaque && !isCellSelected(row, column))
            component.setBackground(stripeColors[row & 1]);
        return component;
    }

    @Override
    public final Component prepareEditor(TableCellEditor editor, int row, int column)
    {
        Component component = super.prepareEditor(editor, row, column);
        if(opaque && !isCellSelected(row, column))
            component.setBackground(stripeColors[row & 1]);
        return component;
    }

    @Override
    public final boolean getScrollableTracksViewportHeight()
    {
        Container container;
        if(!((container = getParent()) instanceof JViewport))
            return false;
        // True when the viewport is taller than the table needs, so the table stretches to the
        // viewport and its stripes reach the bottom; outside a viewport it never tracks.
        return ((JViewport)container).getHeight() > getPreferredSize().height;
    }

    private Color stripeColors[];
    private boolean opaque;
}
