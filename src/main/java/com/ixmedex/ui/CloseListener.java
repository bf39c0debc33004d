package com.ixmedex.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that asks the main window to close.
 */
final class CloseListener implements ActionListener
{
    private MainWindow dialog;
    
    /**
     * Constructor.
     * @param dialog Window to be closed.
     */
    CloseListener(MainWindow dialog)
    {
        this.dialog = dialog;
    }
    
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // The event is ignored; how the close proceeds, including any confirmation, is left to the
        // window.
        this.dialog.confirmClose();
    }
}
