/*
 * Context-menu item that removes the selected text without using the clipboard, by replacing the
 * selection with null. It needs an editable, enabled component with a selection.
 */
package com.ixmedex.ui.field;

import com.ixmedex.utils.Localization;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class DeleteAction extends AbstractAction {
    private TextContextMenuListener menu;

    public DeleteAction(TextContextMenuListener menu) {
        super(Localization.translate("textfield.context.item.delete"));
        this.menu = menu;
    }

    public final void actionPerformed(ActionEvent e) {
        menu.textComponent.replaceSelection(null);
    }

    public final boolean isEnabled() {
        return menu.textComponent.isEditable() && menu.textComponent.isEnabled() && menu.textComponent.getSelectedText() != null;
    }
}
