/*
 * Collects the music folder and interface language on first start and stores them in the
 * configuration. The constructor builds a header bar, a form with a path field, a browse button
 * and a language box, and a bottom bar with a start button. It leaves the dialog modal but hidden,
 * so the caller must make it visible, and that call then blocks until the dialog is disposed. The
 * start button runs validateAndSave. On errors it shows a message and keeps the dialog open;
 * otherwise it writes the settings, marks the first start done and saves, and the dialog closes.
 */
package com.ixmedex.ui.dialog;

import com.ixmedex.config.Configuration;
import com.ixmedex.ui.field.FileDialogs;
import com.ixmedex.utils.IconLoader;
import com.ixmedex.utils.Localization;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * First start dialog.
 */
public final class FirstStartDialog extends JDialog
{
    /**
     * MP3 path field.
     */
    JTextField mp3PathField;
    
    /**
     * Default music dir.
     */
    private static final String defaultMusicDir = System.getProperty("user.home") + 
        System.getProperty("file.separator") + "Music"; 
    
    /**
     * Language box.
     */
    private JComboBox languageBox;
    
    /**
     * MP3 directory path.
     */
    private String mp3Path;
    
    /**
     * Temporary files directory.
     */
    private String tempPath;
    
    /**
     * Configuration object.
     */
    private Configuration config = Configuration.getInstance();
    
    /**
     * Default constructor.
     */
    public FirstStartDialog()
    {
        // The anonymous listeners below reach the dialog and its fields through this reference.
        final FirstStartDialog self = this;
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.getContentPane().setLayout(new MigLayout("", "[grow]", "[grow]"));
        this.setResizable(false);
        this.setTitle(Localization.translate("first.app.title"));
        
        Container parent = this.getContentPane();
        
        JPanel p = new JPanel();
        p.setLayout(new MigLayout("", "[][grow][]", "[]"));
        JLabel lbl = new JLabel(Localization.translate("config.item.common.mp3dir"));
        p.add(lbl, "cell 0 0,alignx trailing");
        
        this.mp3PathField = new JTextField();
        p.add(this.mp3PathField, "cell 1 0,growx");
        
        // The field starts at the user's home folder plus "Music"; growx can widen it beyond the
        // preferred width of 200.
        this.mp3PathField.setText(defaultMusicDir);
        this.mp3PathField.setPreferredSize(new Dimension(200, 0));
        
        JButton browse = new JButton(Localization.translate("config.button.browse"));
        browse.addActionListener(new ActionListener()
        {
            @Override
            public final void actionPerformed(ActionEvent e)
            {
                String currentPath = self.mp3PathField.getText();
                File dir = null;
                // An empty path, or one that does not exist, gives the chooser null instead of a
                // start folder; a null result from the chooser leaves the field unchanged.
                if (!"".equals(currentPath))
                {
                    dir = new File(currentPath);
                    if (!dir.exists())
                        dir = null;
                }
                
                FileDialogs fd = FileDialogs.getInstance();
                File chosen = fd.chooseDirectory(dir);
                if (chosen != null)
                    self.mp3PathField.setText(chosen.getAbsolutePath());
            }
        });
        p.add(browse, "cell 2 0");
        
        JLabel languageLabel = new JLabel(Localization.translate("config.item.language"));
        p.add(languageLabel, "cell 0 1,alignx trailing");
        
        this.languageBox = new JComboBox(Localization.getAvailableLanguages().toArray());
        // The current language is selected in capitalized form to match the entries of the box;
        // validateAndSave lowercases the choice again before storing it.
        this.languageBox.setSelectedItem(Localization.capitalize(Localization.getCurrentLanguage()));
        p.add(this.languageBox, "cell 1 1,growx");

        p.setOpaque(false);
        parent.add(p, "cell 0 0, grow");
        
        JPanel panel = new JPanel(new MigLayout("", "[grow]", "[grow]"));
        JButton ok = new JButton(Localization.translate("dialog.button.start"));
        ok.addActionListener(new ActionListener()
		{
			@Override
            public final void actionPerformed(ActionEvent e)
            {
				// When validation fails the dialog stays open, so the user can correct the entries
				// after the error message.
				if (self.validateAndSave())
				{
		            self.setVisible(false);
		            self.dispose();
				}
            }
		});
        panel.add(ok, "cell 0 0,alignx right");
        
        // MigLayout docks components in the order added, each taking the outermost free edge, so
        // the button panel sits at the very bottom with the separator above it; likewise the
        // header bar is on top with its separator below.
        self.add(panel, "dock south");
        self.add(new JSeparator(SwingConstants.HORIZONTAL), "dock south");
        
        JPanel bar = new JPanel(new MigLayout("", "[grow]", "[]"));
        bar.setBackground(Color.WHITE);
        bar.add(new JLabel(IconLoader.load("res/icons/tray.png", 42, 42)));
        JLabel label = new JLabel(Localization.translate("first.header.first_steps"));
        Font font = label.getFont();
        // XOR toggles the bold bit: a plain font (style 0) becomes bold (0 ^ 1 = 1), while an
        // already bold font would turn plain.
        label.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD, 16f));
        bar.add(label, "cell 0 0,alignx left");
        self.add(bar, "dock north");
        self.add(new JSeparator(SwingConstants.HORIZONTAL), "dock north");
    
        this.pack();
        this.setLocationRelativeTo(null);
        this.setModal(true);
    }
    
    /**
     * Performs validation of the user's options, saves them if validation has
     * been successfull.
     * @return true if successfull, false otherwise.
     */
    protected final boolean validateAndSave()
    {
        // Each failed check appends one localized line ending in a newline; a non-empty string at
        // the end means failure.
        String errors = "";
        boolean successfull = true;

        // MP3 path check
        String mp3Path = this.mp3PathField.getText();
        if ("".equals(mp3Path))
        {
            successfull = false;
            errors += Localization.translate("first.error.mp3path.missing") + "\n";
        }
        else
        {
            successfull = true;
            // Check if it exists, if not, try to make it
            File mp3Dir = new File(mp3Path);
            // mkdirs() also creates any missing parent directories.
            // An existing regular file is no folder; mkdirs() fails on it.
            if (!mp3Dir.isDirectory())
                if (!mp3Dir.mkdirs())
                {
                    errors += Localization.translate("first.error.mp3path.io") + "\n";
                    successfull = false;
                }
            
            if (successfull)
            {
                this.mp3Path = mp3Path;
                File temp = new File(mp3Path, "temp");
                successfull = true;
                if (!temp.exists())
                    if (!temp.mkdirs())
                    {
                        // If the "temp" subfolder cannot be made, the temp path falls back to the
                        // MP3 folder itself; no error line is added, so saving still goes ahead
                        // with that fallback.
                        this.tempPath = this.mp3Path;
                        successfull = false;
                    }
                if (successfull)
                    this.tempPath = temp.getAbsolutePath();
            }
        }
        
        // If there were any errors, say so and break
        if (!"".equals(errors))
        {
            // The message is a localized header, a blank line and the collected error lines, shown
            // over this dialog with only an OK button.
            FileDialogs.getInstance().showOptionsIn(this, 
                    Localization.translate("first.error.message") + "\n\n" + errors, 
                    "", null, BaseDialog.OK_BUTTON);
            return false;
        }
        
        // Save options
        this.config.setProperty("download.path.mp3", this.mp3Path);
        this.config.setProperty("download.path.temp", this.tempPath);
        
        // Check if language has been changed, then set it
        String lang = ((String)this.languageBox.getSelectedItem()).toLowerCase();
        this.config.setProperty("common.language", lang);
        // The comparison ignores case, so the language is switched only when the choice differs
        // from the current one; the setting itself is stored either way.
        if (!lang.equalsIgnoreCase(Localization.getCurrentLanguage()))
            Localization.setLanguage(lang);
        
        // Mark the first start as done
        this.config.setProperty("common.first_start_done", true);
        this.config.save(true);
        
        return true;
    }
}
