/*
 * Shows a read-only scrolling text window for update progress, and its main hands the window to a
 * new Update and starts it. Appending and closing are posted to the Swing event thread, so the
 * update may call them from any thread.
 */
package com.dorrifen;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The updater's window: one line of text for each step of the update.
 */
public class UpdateDialog extends JFrame {

    private final JTextArea text = new JTextArea(12, 40);

    public UpdateDialog() {
        super("Update");
        text.setEditable(false);
        add(new JScrollPane(text));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }

    public void append(final String line) {
        // The newline is added here, so callers pass each line without a terminator.
        SwingUtilities.invokeLater(() -> text.append(line + "\n"));
    }

    public void done() {
        SwingUtilities.invokeLater(this::dispose);
    }

    public static void main(String[] args) {
        UpdateDialog dialog = new UpdateDialog();
        dialog.setVisible(true);
        new Update(dialog).start();
    }
}
