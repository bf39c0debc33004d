package com.ixmedex.ui.field;

import com.ixmedex.utils.Localization;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Context-menu item that copies the selection to the clipboard.
 */
final class CopyAction extends AbstractAction {
    private TextContextMenuListener menu;

    public CopyAction(TextContextMenuListener menu_) {
        super(Localization.translate("textfield.context.item.copy"));
        menu = menu_;
    }

    public final void actionPerformed(ActionEvent actionevent) {
        menu.textComponent.copy();
    }

    public final boolean isEnabled() {
        // Enabled only for an enabled component with a selection; getSelectedText is null when
        // nothing is selected.
        if (menu.textComponent.isEnabled() && menu.textComponent.getSelectedText() != null)
            return true;
        else
            return false;
    }
}
