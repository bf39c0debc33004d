package com.ixmedex.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that asks the main window to hide to the tray.
 */
final class HideToTrayListener implements ActionListener
{
    private MainWindow dialog;
    
    /**
     * Constructor.
     * @param dialog Window to be hidden to the tray.
     */
    HideToTrayListener(MainWindow dialog)
    {
        this.dialog = dialog;
    }
    
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // The event and its source are ignored; this listener only forwards the request to the
        // window it was given.
        this.dialog.hideToTray();
    }
}
