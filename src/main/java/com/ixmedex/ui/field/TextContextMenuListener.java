/*
 * Mouse listener for a text component that builds a fresh Cut, Copy, Paste, Delete and Select All
 * popup on each right click. The actions reach the component through the package-visible
 * textComponent field.
 */
package com.ixmedex.ui.field;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

final class TextContextMenuListener extends MouseAdapter {
    private JPopupMenu popup;
    JTextComponent textComponent;

    public TextContextMenuListener(JTextComponent component) {
        textComponent = component;
    }

    public final void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            // Rebuilt on each click, so each item reads its enabled state from its action at that
            // moment.
            popup = new JPopupMenu();
            popup.add(new CutAction(this));
            popup.add(new CopyAction(this));
            popup.add(new PasteAction(this));
            popup.add(new DeleteAction(this));
            popup.addSeparator();
            popup.add(new SelectAllAction(this));
            Point point = e.getPoint();
            // The event may come from another component, so the point is converted into
            // textComponent coordinates before the popup is shown there.
            Point converted = SwingUtilities.convertPoint(e.getComponent(), point, textComponent);
            popup.show(textComponent, converted.x, converted.y);
        }
    }
}
