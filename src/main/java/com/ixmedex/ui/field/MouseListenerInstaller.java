/*
 * Property change listener that attaches a TextContextMenuListener to the event's new value
 * whenever that value is a text component. It first scans the component's mouse listeners, so a
 * component that already has one is left alone even when the same component is reported many
 * times.
 */
package com.ixmedex.ui.field;

import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.text.JTextComponent;

public final class MouseListenerInstaller implements PropertyChangeListener {
    public MouseListenerInstaller() {
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event) {
        if (event.getNewValue() instanceof JTextComponent) {
            MouseListener mouseListeners[];
            JTextComponent textComponent = (JTextComponent) event.getNewValue();
            mouseListeners = textComponent.getMouseListeners();
            boolean installed = false;
            for (int i = 0; i < mouseListeners.length; i++) {
                if (!(mouseListeners[i] instanceof TextContextMenuListener))
                    continue;
                installed = true;
                break;
            }

            if (!installed)
                textComponent.addMouseListener(new TextContextMenuListener(textComponent));
        }
    }
}
