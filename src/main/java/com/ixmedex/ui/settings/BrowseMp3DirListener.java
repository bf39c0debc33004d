/*
 * Lets the MP3 directory browse button pick a folder: the field's current text seeds a directory
 * chooser, and the chosen folder's absolute path replaces the text in the panel's package-visible
 * mp3DirField.
 */
package com.ixmedex.ui.settings;

import com.ixmedex.ui.field.FileDialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Action listener for Mp3 directory browse button.
 */
final class BrowseMp3DirListener implements ActionListener {
    private SettingsPanel panel;
    
    /**
     * Constructor.
     * 
     * @param panel settings panel.
     */
    BrowseMp3DirListener(SettingsPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public final void actionPerformed(ActionEvent e) {
        final String path = panel.mp3DirField.getText();
        File currentPath = null;
        
        // An empty or nonexistent path is turned into null, so the chooser opens at its default
        // start.
        if (!"".equals(path)) {
            currentPath = new File(path);
            if (!currentPath.exists())
                currentPath = null;
        }
        
        File selected = FileDialogs.getInstance().chooseDirectory(currentPath);
        
        if (selected != null)
            panel.mp3DirField.setText(selected.getAbsolutePath());
    }
}
