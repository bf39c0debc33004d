package com.ixmedex.ui.dialog;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTextPane;

/**
 * A dialog with just a text and buttons. Use instead of JOptionPane when
 * you want a dialog with longer texts than usual (split with \n).
 */
public final class TextDialog extends BaseDialog
{
    /**
     * Text displayed.
     */
    private String text;
    
    /**
     * Default constructor.
     * @param owner Parent of the dialog.
     * @param text Text to display in the content area.
     * @param title Title to display in the title area.
     * @param icon Icons shown in the icon area.
     * @param buttonFlags Flags for buttons as in BaseDialog.
     * @param countdownSeconds Countdown seconds.
     */
    public TextDialog(Component owner, String text, String title, ImageIcon icon, int buttonFlags, int countdownSeconds)
    {
        super(owner, title, icon, buttonFlags, countdownSeconds);
        // Must be assigned before init(), which calls createContentPanel() and reads it.
        this.text = text;
        this.setResizable(false);
        // init() blocks until the dialog closes, so getResult() is meaningful once the constructor
        // returns.
        this.init();
    }

    @Override
    public final JComponent createContentPanel()
    {
        JTextPane textBox = new JTextPane();
        textBox.setOpaque(false);
        // Read-only text and no opaque background, so the pane blends into the dialog rather than
        // looking like an input field.
        textBox.setEditable(false);
        textBox.setMaximumSize(new Dimension(350, 600));
        textBox.setText(this.text);
        return textBox;
    }
}
