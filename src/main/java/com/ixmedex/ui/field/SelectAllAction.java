/*
 * Context-menu item that selects all text of the menu's text component.
 */
package com.ixmedex.ui.field;

import com.ixmedex.utils.Localization;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

final class SelectAllAction extends AbstractAction {
    final TextContextMenuListener menu;

    public SelectAllAction(TextContextMenuListener menu) {
        super(Localization.translate("textfield.context.item.select_all"));
        this.menu = menu;
    }

    public final void actionPerformed(ActionEvent e) {
        menu.textComponent.selectAll();
        // select again once the popup has closed, so the selection is not lost
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                menu.textComponent.selectAll();
            }
        });
    }

    /**
     * The only menu action that checks for a null component. The item is also disabled when the
     * component is disabled or its text is empty, so Select All never appears for an empty field.
     */
    public final boolean isEnabled() {
        return menu.textComponent != null && menu.textComponent.isEnabled() && menu.textComponent.getText().length() > 0;
    }
}
