/*
 * Context-menu item that copies the selected text of the menu's text component to the clipboard.
 * It counts as enabled only while that component is enabled and has a selection.
 */
package com.ixmedex.ui.field;

import com.ixmedex.utils.Localization;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CopyAction extends AbstractAction {
    private TextContextMenuListener menu;

    public CopyAction(TextContextMenuListener menu) {
        super(Localization.translate("textfield.context.item.copy"));
        this.menu = menu;
    }

    public final void actionPerformed(ActionEvent e) {
        menu.textComponent.copy();
    }

    public final boolean isEnabled() {
        return menu.textComponent.isEnabled() && menu.textComponent.getSelectedText() != null;
    }
}
