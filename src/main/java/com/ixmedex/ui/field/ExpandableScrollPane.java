/*
 * A scroll pane around an ExpandableTextArea that switches between a collapsed single-line field
 * and an expanded multi-line area. The expanded flag sets the scroll bar policies and the height
 * limits, and SingleLineDocument reads it to decide how Enter, Tab and newlines are handled. A
 * click on a small corner triangle, located through getToggleBounds and isOnToggle, flips the flag
 * via setExpanded, which notifies ExpansionListeners. fireCommit notifies the TaskListeners
 * registered as commit listeners.
 */
package com.ixmedex.ui.field;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.EventListenerList;

public final class ExpandableScrollPane extends JScrollPane implements AdjustmentListener {
    protected final JTextArea textArea;
    private EventListenerList listeners = new EventListenerList();
    /**
     * getToggleBounds fills this same Rectangle on every call, and isOnToggle then overwrites it
     * in place.
     */
    private Rectangle toggleBounds = new Rectangle();
    protected boolean expanded;
    private int fixedHeight;

    public ExpandableScrollPane() {
        this(-1);
    }

    /**
     * A height of zero or less keeps the default of 90 pixels, which is applied only while
     * expanded.
     */
    public ExpandableScrollPane(int height) {
        fixedHeight = 90;
        if (height > 0)
            fixedHeight = height;
        textArea = new ExpandableTextArea(this);
        setViewportView(textArea);
        getVerticalScrollBar().addAdjustmentListener(this);
        getHorizontalScrollBar().addAdjustmentListener(this);
    }

    /**
     * The hit area is a 9 by 9 square ending at the visible bottom-right corner, covering the
     * 6-pixel triangle plus a 3-pixel margin. For example, a corner at (200, 40) gives a square
     * from (191, 31) to (200, 40).
     */
    protected final boolean isOnToggle(Point point) {
        Rectangle rectangle = getToggleBounds();
        int i = rectangle.width;
        int j = rectangle.height;
        rectangle.setRect(i - 6 - 3, j - 6 - 3, 9D, 9D);
        return rectangle.contains(point);
    }

    /**
     * Width and height hold the bottom-right corner of the visible region in text-area
     * coordinates: the viewport size plus the scroll offset. x and y stay 0.
     */
    protected final Rectangle getToggleBounds() {
        Rectangle borderBounds = getViewportBorderBounds();
        Rectangle visibleRect = textArea.getVisibleRect();
        toggleBounds.setBounds(0, 0, borderBounds.width + visibleRect.x, borderBounds.height + visibleRect.y);
        return toggleBounds;
    }

    public final JTextArea getTextArea() {
        return textArea;
    }

    /**
     * Collapsing cuts the text at its first newline, so every later line is discarded. Listeners
     * are called from the last added to the first.
     */
    public final void setExpanded(boolean expand) {
        expanded = expand;
        if (!expand) {
            String s = textArea.getText();
            int i = s.indexOf("\n");
            if (i >= 0)
                textArea.setText(s.substring(0, i));
        }
        invalidate();
        textArea.invalidate();
        ExpansionListener[] expansionListeners = listeners.getListeners(ExpansionListener.class);
        for (int j = expansionListeners.length - 1; j >= 0; j--)
            expansionListeners[j].onExpansionChanged();
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public final void addExpansionListener(ExpansionListener listener) {
        listeners.add(ExpansionListener.class, listener);
    }

    public final void notifyTextChanged(String s) {
    	listeners.getListeners(TaskListener.class);
    }

    public final void fireCommit() {
    	TaskListener[] commitListeners = listeners.getListeners(TaskListener.class);
        for (int i = commitListeners.length - 1; i >= 0; i--)
            commitListeners[i].onComplete();
    }

    public final void addCommitListener(TaskListener listener) {
        listeners.add(TaskListener.class, listener);
    }

    /**
     * The policies are derived from expanded on every query, so setExpanded does not have to set
     * them. Collapsed mode never shows scroll bars.
     */
    public final int getHorizontalScrollBarPolicy() {
        if (expanded)
            return HORIZONTAL_SCROLLBAR_AS_NEEDED;
        else
            return HORIZONTAL_SCROLLBAR_NEVER;
    }

    public final int getVerticalScrollBarPolicy() {
        if (expanded)
            return VERTICAL_SCROLLBAR_AS_NEEDED;
        else
            return VERTICAL_SCROLLBAR_NEVER;
    }

    /**
     * Only the height is pinned, and only while expanded; the width comes from JScrollPane.
     */
    public final Dimension getMinimumSize() {
        Dimension dimension = super.getMinimumSize();
        if (expanded)
            dimension.height = fixedHeight;
        return dimension;
    }

    public final Dimension getMaximumSize() {
        Dimension dimension = super.getMaximumSize();
        if (expanded)
            dimension.height = fixedHeight;
        return dimension;
    }

    /**
     * Any scroll repaints the text area, so the triangle is redrawn at the new visible corner.
     */
    public final void adjustmentValueChanged(AdjustmentEvent e) {
        textArea.repaint();
    }
}
