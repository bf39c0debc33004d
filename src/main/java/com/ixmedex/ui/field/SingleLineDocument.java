/*
 * Document for ExpandableTextArea that applies the collapsed pane's single-line rules on each
 * insert and reports every change to the pane. Each insert reads the pane's expanded flag, and
 * while expanded, text goes in unchanged. Removals, inserts and attribute changes all pass the
 * full current text to pane.notifyTextChanged.
 */
package com.ixmedex.ui.field;

import java.awt.KeyboardFocusManager;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

final class SingleLineDocument extends PlainDocument implements DocumentListener {
    /**
     * Captured once at construction and reused for each Tab.
     */
    private final KeyboardFocusManager focusManager;
    private ExpandableScrollPane pane;

    public SingleLineDocument(ExpandableScrollPane pane) {
        this.pane = pane;
        addDocumentListener(this);
        focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    }

    public final void removeUpdate(DocumentEvent e) {
        pane.notifyTextChanged(pane.textArea.getText());
    }

    public final void insertUpdate(DocumentEvent e) {
        pane.notifyTextChanged(pane.textArea.getText());
    }

    public final void changedUpdate(DocumentEvent e) {
        pane.notifyTextChanged(pane.textArea.getText());
    }

    public final void insertString(int i, String s, AttributeSet attributes) throws BadLocationException {
        // collapsed: Enter commits, Tab moves focus, and only the first line is kept
        if (!pane.expanded) {
            if (s.equals("\n")) {
                pane.fireCommit();
                return;
            }
            if (s.equals("\t")) {
                focusManager.focusNextComponent();
                return;
            }
            // A lone newline or tab is handled above, but longer text is cut. For example, pasting
            // "ab\ncd" inserts only "ab", while a tab inside longer text is kept.
            int j = s.indexOf("\n");
            if (j >= 0)
                s = s.substring(0, j);
        }
        super.insertString(i, s, attributes);
    }
}
