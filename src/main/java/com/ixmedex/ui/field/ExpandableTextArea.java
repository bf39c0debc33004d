/*
 * Text area inside an ExpandableScrollPane that draws the expand/collapse triangle and reacts to
 * the mouse over it. Its document is a SingleLineDocument bound to the same pane, so the input
 * rules follow the pane's expanded flag. Moving the pointer switches between hand and text cursors
 * over the toggle area, and a click there flips the pane's state.
 */
package com.ixmedex.ui.field;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JTextArea;

final class ExpandableTextArea extends JTextArea implements MouseListener, MouseMotionListener {
    /**
     * True while the pointer is off the toggle. updateCursor sets the hand cursor only when this
     * changes from true to false and the text cursor only on the change back, so each crossing
     * sets the cursor once.
     */
    private boolean handCursor = true;
    private ExpandableScrollPane pane;

    public ExpandableTextArea(ExpandableScrollPane pane) {
        super(new SingleLineDocument(pane));
        this.pane = pane;
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    public final void setText(String s) {
        super.setText(s);
        repaint();
    }

    /**
     * The triangle is painted after the text so it sits on top. Its position includes the scroll
     * offset, so it stays in the visible corner.
     */
    protected final void paintComponent(Graphics g) {
        super.paintComponent(g);
        Rectangle r = pane.getToggleBounds();
        int x = r.width;
        int y = r.height;
        g.setColor(Color.BLACK);
        // small triangle in the lower right corner that toggles the expanded state
        g.translate(x - 6, y - 6);
        g.fillPolygon(new int[]{6, 0, 6}, new int[]{0, 6, 6}, 3);
    }

    private void updateCursor(Point point) {
        if (pane.isOnToggle(point)) {
            if (handCursor)
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            handCursor = false;
            return;
        }
        if (!handCursor) {
            handCursor = true;
            setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        }
    }

    public final void mouseEntered(MouseEvent e) {
        updateCursor(e.getPoint());
    }

    public final void mouseMoved(MouseEvent e) {
        updateCursor(e.getPoint());
    }

    public final void mouseExited(MouseEvent e) {
        updateCursor(e.getPoint());
    }

    /**
     * Repainting after the toggle redraws the text and the triangle for the new state.
     */
    public final void mouseClicked(MouseEvent e) {
        if (pane.isOnToggle(e.getPoint())) {
            pane.setExpanded(!pane.isExpanded());
            repaint();
        }
    }

    public final void mouseDragged(MouseEvent e) {
    }

    public final void mousePressed(MouseEvent e) {
    }

    public final void mouseReleased(MouseEvent e) {
    }
}
