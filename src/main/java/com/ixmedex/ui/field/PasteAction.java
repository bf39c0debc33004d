/*
 * Context-menu item that pastes clipboard text into the menu's text component.
 */
package com.ixmedex.ui.field;

import com.ixmedex.utils.Localization;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PasteAction extends AbstractAction {
	private TextContextMenuListener menu;

	public PasteAction(TextContextMenuListener menu) {
		super(Localization.translate("textfield.context.item.paste"));
		this.menu = menu;
	}

	public final void actionPerformed(ActionEvent e) {
		menu.textComponent.paste();
	}

	/**
	 * The component must be editable and enabled, and the system clipboard must hold something
	 * readable as a string. An empty clipboard returns null contents, which disables the item.
	 */
	public final boolean isEnabled() {
		if (menu.textComponent.isEditable() && menu.textComponent.isEnabled()) {
			Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard()
					.getContents(this);
			if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)) return true;
			return false;
		} else {
			return false;
		}
	}
}
