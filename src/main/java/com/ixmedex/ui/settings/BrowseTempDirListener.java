/*
 * Lets the temp directory browse button pick a folder: the field's current text seeds a directory
 * chooser, and the chosen folder's absolute path replaces the text in the panel's package-visible
 * tempDirField.
 */
package com.ixmedex.ui.settings;

import com.ixmedex.ui.field.FileDialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Action listener for temp directory browse button.
 */
final class BrowseTempDirListener implements ActionListener {
    private SettingsPanel panel;
    
    /**
     * Constructor.
     * 
     * @param panel settings panel.
     */
    BrowseTempDirListener(SettingsPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public final void actionPerformed(ActionEvent e) {
        final String path = panel.tempDirField.getText();
        File currentPath = null;
        
        if (!"".equals(path)) {
            currentPath = new File(path);
            if (!currentPath.exists())
                currentPath = null;
        }
        
        File selected = FileDialogs.getInstance().chooseDirectory(currentPath);
        
        // A cancelled chooser returns null and leaves the field's text unchanged.
        if (selected != null)
            panel.tempDirField.setText(selected.getAbsolutePath());
    }
}
