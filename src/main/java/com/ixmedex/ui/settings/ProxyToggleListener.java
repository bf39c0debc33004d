package com.ixmedex.ui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for toggle the proxy components.
 */
final class ProxyToggleListener implements ActionListener {
    private SettingsPanel panel;

    /**
     * Constructor.
     * 
     * @param panel panel reference.
     */
    ProxyToggleListener(SettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Reads the box's state after the click. Calling setSelected in code does not trigger this
        // listener.
        panel.setProxyFieldsEnabled(panel.proxyCheckBox.isSelected());
    }
}
