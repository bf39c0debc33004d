package com.ixmedex.ui.dialog;

/**
 * Implemented by dialogs that adjust their own size.
 */
public interface Adjustable
{
    /**
     * Adjusts the size of this dialog.
     */
    public void adjustSize();
}
