/*
 * Context-menu item that cuts the selection of the menu's text component to the clipboard. Unlike
 * copy, it needs the component to be editable as well as enabled with a selection.
 */
package com.ixmedex.ui.field;

import com.ixmedex.utils.Localization;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CutAction extends AbstractAction {
    private TextContextMenuListener menu;

    public CutAction(TextContextMenuListener menu) {
        super(Localization.translate("textfield.context.item.cut"));
        this.menu = menu;
    }

    public final void actionPerformed(ActionEvent e) {
        menu.textComponent.cut();
    }

    public final boolean isEnabled() {
        return menu.textComponent.isEditable() && menu.textComponent.isEnabled() && menu.textComponent.getSelectedText() != null;
    }
}
