/*
 * Shows the application settings in a modal dialog built around a SettingsPanel, with a header bar
 * on top and OK and Cancel buttons at the bottom. OK asks the panel to save and closes only when
 * saveSettings reports success; Cancel closes without saving. The constructor sizes, places and
 * shows the dialog itself, and because the dialog is modal, the constructor does not return until
 * the dialog is closed.
 */
package com.ixmedex.ui.dialog;

import com.ixmedex.ui.MainWindow;
import com.ixmedex.ui.settings.SettingsPanel;
import com.ixmedex.utils.IconLoader;
import com.ixmedex.utils.Localization;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Preferences dialog.
 */
public final class PreferencesDialog extends JDialog implements Adjustable
{
    /**
     * Package-private so the OK listener can call saveSettings on it through self.
     */
    SettingsPanel settingsPanel;
    /**
     * Default constructor.
     */
    public PreferencesDialog()
    {
        final PreferencesDialog self = this;
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.getContentPane().setLayout(new MigLayout("", "[grow]", "[grow]"));
        this.setModal(true);
        this.setResizable(false);
        this.setTitle(Localization.translate("config.app.title"));
        this.settingsPanel = new SettingsPanel(this);
        this.getContentPane().add(this.settingsPanel, "cell 0 0, grow");
        
        JPanel p = new JPanel(new MigLayout("", "[grow]", "[grow]"));
        JButton ok = new JButton(Localization.translate("dialog.button.ok"), IconLoader.load("res/icons/check.png"));
        ok.addActionListener(new ActionListener()
		{
			@Override
            public final void actionPerformed(ActionEvent e)
            {
				// A false result keeps the dialog open with the user's entries in place.
				if (self.settingsPanel.saveSettings())
				{
		            self.setVisible(false);
		            self.dispose();
				}
            }
		});
        p.add(ok, "cell 0 0,alignx right");
        JButton cancel = new JButton(Localization.translate("dialog.button.cancel"), IconLoader.load("res/icons/cancel.png"));
        cancel.addActionListener(new ActionListener()
		{
			@Override
            public final void actionPerformed(ActionEvent e)
            {
				self.setVisible(false);
		        self.dispose();
            }
		});
        p.add(cancel, "cell 0 0,alignx right");
        // The button panel is docked first and so takes the bottom edge, with the separator docked
        // just above it.
        self.add(p, "dock south"); 
        self.add(new JSeparator(SwingConstants.HORIZONTAL), "dock south");
        
        JPanel bar = new JPanel(new MigLayout("", "[grow]", "[]"));
        bar.setBackground(Color.WHITE);
        bar.add(new JLabel(IconLoader.load("res/icons/settings.png")));
        JLabel label = new JLabel(Localization.translate("config.header.preferences"));
        Font font = label.getFont();
        label.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD, 16f));
        bar.add(label, "cell 0 0,alignx left");
        self.add(bar, "dock north");
        self.add(new JSeparator(SwingConstants.HORIZONTAL), "dock north");
        
        // Sizing goes through adjustSize rather than pack() alone, so the first layout gets the
        // same minimum width as any later adjustment.
        this.adjustSize();
        // If MainWindow.instance is null, Swing centres the dialog on the screen instead.
        this.setLocationRelativeTo(MainWindow.instance);
        this.toFront();
        this.setVisible(true);
    }

    @Override
    public final void adjustSize()
    {
        // pack() settles the height; the width is then 600, or more where the content asks for it,
        // as the custom encoding row with its channel mode does.
        this.pack();
        Dimension size = this.getSize();
        // For example, a packed width of 540 becomes 600, while a packed width of 720 is kept.
        size.width = Math.max(600, size.width);
        this.setSize(size);
    }
}
