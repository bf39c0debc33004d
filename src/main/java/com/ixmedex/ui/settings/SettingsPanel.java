/*
 * Builds the settings form from Configuration values and writes the edited values back. The
 * constructor lays out the controls with MigLayout and fills them from the configuration; the
 * sibling listeners read the package-visible fields and call setAudioOptionsVisible and
 * setProxyFieldsEnabled to show the custom audio controls or enable the proxy inputs. The owning
 * dialog calls saveSettings, which validates the form, creates missing directories and, only when
 * no check failed, stores the values. The Adjustable dialog is resized whenever the audio controls
 * change visibility.
 */
package com.ixmedex.ui.settings;

import com.ixmedex.Loader;
import com.ixmedex.config.Configuration;
import com.ixmedex.download.tagging.ChannelMode;
import com.ixmedex.download.tagging.EncodingProfile;
import com.ixmedex.download.tagging.FfmpegConverter;
import com.ixmedex.ui.dialog.Adjustable;
import com.ixmedex.ui.dialog.BaseDialog;
import com.ixmedex.ui.field.FileDialogs;
import com.ixmedex.utils.IconLoader;
import com.ixmedex.utils.Localization;
import com.ixmedex.utils.OperatingSystem;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog panel used for the application settings.
 */
public final class SettingsPanel extends JPanel {
    /**
     * Shared configuration instance that both seeds the controls and receives the saved values.
     */
    private Configuration   configuration   = Configuration.getInstance();
    
    /**
     * Package-visible so the browse listeners can read and replace the paths.
     */
    JTextField              mp3DirField;
    JTextField              tempDirField;
    private JTextField      proxyHostField;
    private JTextField      proxyPortField;
    private JTextField      proxyUserField;
    private JTextField      proxyPasswordField;
    private JSpinner        concurrentSpinner;
    private JCheckBox       hqCheckBox;
    /**
     * Package-visible so ProxyToggleListener can read its state.
     */
    JCheckBox               proxyCheckBox;
    private JLabel          proxyHostLabel;
    private JLabel          proxyPortLabel;
    private JLabel          proxyUserLabel;
    private JLabel          proxyPasswordLabel;
    private JLabel          languageLabel;
    private JSeparator      separator;
    private JComboBox       languageCombo;
    private JCheckBox       deleteTempCheckBox;
    
    private JLabel          convertLabel;
    private JComboBox       convertCombo;
    private JComboBox       sampleRateCombo;
    private JLabel          sampleRateLabel;
    private JComboBox       bitrateCombo;
    private JLabel          bitrateLabel;
    private JComboBox       channelsCombo;
    private JLabel          channelsLabel;
    
    /**
     * Starts true because Swing components are visible when created; setAudioOptionsVisible
     * compares against it to skip redundant work.
     */
    private boolean         audioOptionsVisible = true;
    private Adjustable      dialog;
    
    /**
     * Constructor.
     * 
     * @param dialog the dialog that holds the panel.
     */
    public SettingsPanel(Adjustable dialog) {
        // The dialog must be stored before buildLayout runs, because buildLayout calls
        // setAudioOptionsVisible, which may call dialog.adjustSize.
        this.dialog = dialog;
        buildLayout();
    }

    private void buildLayout() {
        // Three columns with the middle one growing: labels sit in column 0, inputs stretch in
        // column 1 and buttons or extras go in column 2.
        setLayout(new MigLayout("", "[][grow][]", ""));
        
        languageLabel = new JLabel(Localization.translate("config.item.language"));
        add(languageLabel, "cell 0 0,alignx trailing");
        
        languageCombo = new JComboBox(Localization.getAvailableLanguages().toArray());
        // The combo lists capitalized language names, so the current language is capitalized to
        // match; saveSettings lowercases the choice again.
        languageCombo.setSelectedItem(Localization.capitalize(Localization.getCurrentLanguage()));
        add(languageCombo, "cell 1 0,growx");
        
        separator = new JSeparator();
        // Column 0, row 1, spanning three columns and one row, so the separator crosses the full
        // width.
        add(separator, "cell 0 1 3 1,growx");
        
        add(new JLabel(Localization.translate("config.item.common.mp3dir")), "cell 0 2,alignx trailing");
        
        mp3DirField = new JTextField();
        add(mp3DirField, "cell 1 2,growx");
        mp3DirField.setText(configuration.getString("download.path.mp3"));
        
        JButton mp3Button = new JButton(Localization.translate("config.button.browse"));
        mp3Button.addActionListener(new BrowseMp3DirListener(this));
        add(mp3Button, "cell 2 2,growx");
        
        add(new JLabel(Localization.translate("config.item.common.tempdir")), "cell 0 3,alignx trailing");
        
        tempDirField = new JTextField();
        tempDirField.setText(configuration.getString("download.path.temp"));
        add(tempDirField, "cell 1 3,growx");
        
        JButton tempButton = new JButton(Localization.translate("config.button.browse"));
        tempButton.addActionListener(new BrowseTempDirListener(this));
        add(tempButton, "cell 2 3,growx");
        
        add(new JSeparator(), "cell 0 4 3 1,growx");
        
        add(new JLabel(Localization.translate("config.item.common.concurrent")), "cell 0 5,alignx trailing");
        
        concurrentSpinner = new JSpinner();
        // Defaults to 2 when the key is absent; SpinnerNumberModel throws IllegalArgumentException
        // if the stored start value lies outside 1 to 10.
        concurrentSpinner.setModel(new SpinnerNumberModel(configuration.getInt("download.limit.concurrent", 2), 1, 10, 1));
        add(concurrentSpinner, "cell 1 5 2 1,alignx left");
        
        final boolean hqPreferred = configuration.getBoolean("download.hq.prefer");
        hqCheckBox = new JCheckBox(Localization.translate("config.item.common.hq"));
        hqCheckBox.setSelected(hqPreferred);
        // Shares the spinner's cell, pushed to the right with a 50 pixel gap.
        add(hqCheckBox, "cell 1 5 2 1,alignx right,gapx 50 null");
        
        add(new JLabel(Localization.translate("config.item.common.delete_tempfile")), "cell 0 6,alignx trailing");
        
        // Temp file deletion defaults to true when the key is absent.
        final boolean deleteTemp = configuration.getBoolean("download.tempfile.delete", true);
        deleteTempCheckBox = new JCheckBox();
        deleteTempCheckBox.setSelected(deleteTemp);
        add(deleteTempCheckBox, "cell 1 6,alignx left");
        
        convertLabel = new JLabel(Localization.translate("config.item.common.convert_options"));
        add(convertLabel, "cell 0 7,alignx trailing");
        
        convertCombo = new JComboBox();
        // Only the AUTO and CUSTOM presets get a translated display name; other presets keep their
        // own.
        for (EncodingProfile p : FfmpegConverter.getPresets()) {
            if (p.equals(EncodingProfile.AUTO)) {
                p.setDisplayName(Localization.translate("config.item.common.convert.auto"));
            } else if (p.equals(EncodingProfile.CUSTOM)) {
                p.setDisplayName(Localization.translate("config.item.common.convert.custom"));
            }
            
            convertCombo.addItem(p);
        }
        // The listener is attached before the stored profile is selected below, so that selection
        // may already toggle the audio controls.
        convertCombo.addItemListener(new ConvertTypeListener(this));
        
        add(convertCombo, "cell 1 7 2 1,growx");
        
        sampleRateLabel = new JLabel("Sample rate");
        // All six audio controls flow into row 8; hidemode 3 makes them take no space while
        // hidden, so the dialog can shrink.
        add(sampleRateLabel, "cell 1 8 5 1,alignx left,hidemode 3");
        sampleRateCombo = new JComboBox(EncodingProfile.SAMPLE_RATES);
        add(sampleRateCombo, "cell 1 8 2 1,alignx left, growx,hidemode 3");
        
        bitrateLabel = new JLabel("Bitrate");
        add(bitrateLabel, "cell 1 8 5 1,alignx left,gapx 20 null,hidemode 3");
        bitrateCombo = new JComboBox(EncodingProfile.BITRATES);
        add(bitrateCombo, "cell 1 8 2 1,alignx left, growx,hidemode 3");
        
        channelsLabel = new JLabel("Channels");
        add(channelsLabel, "cell 1 8 5 1,alignx left,gapx 20 null,hidemode 3");
        channelsCombo = new JComboBox(EncodingProfile.CHANNEL_MODES);
        add(channelsCombo, "cell 1 8 2 1,alignx left, growx,hidemode 3");
        
        // For a custom profile the CUSTOM entry is selected and the stored sample rate, bitrate
        // and channel mode go into the three audio combos; any other profile is selected in the
        // combo as loaded.
        final EncodingProfile profile = FfmpegConverter.loadProfile(configuration);
        if (profile.getType().equals("custom")) {
            convertCombo.setSelectedItem(EncodingProfile.CUSTOM);
            sampleRateCombo.setSelectedItem(profile.getSampleRate());
            bitrateCombo.setSelectedItem(profile.getBitrate());
            channelsCombo.setSelectedItem(profile.getChannelMode());
        } else {
            convertCombo.setSelectedItem(profile);
        }
        // Called again in case the selection above fired no item change; the visibility guard
        // turns a repeat call into a no-op.
        setAudioOptionsVisible("custom".equals(profile.getType()));
        
        add(new JSeparator(), "cell 0 9 3 1,growx");
        
        add(new JLabel(Localization.translate("config.item.common.proxy.enable")), "cell 0 10,alignx trailing");
        proxyCheckBox = new JCheckBox();
        // The listener reacts to user clicks only; setSelected does not fire an action event,
        // hence the explicit setProxyFieldsEnabled call once the proxy controls exist.
        proxyCheckBox.addActionListener(new ProxyToggleListener(this));
        
        final boolean proxyEnabled = configuration.getBoolean("network.proxy.enabled");
        proxyCheckBox.setSelected(proxyEnabled);
        add(proxyCheckBox, "cell 1 10,alignx left");
        
        proxyHostLabel = new JLabel(Localization.translate("config.item.common.proxy.host"));
        add(proxyHostLabel, "cell 0 11,alignx trailing");
        
        proxyHostField = new JTextField(configuration.getString("network.proxy.hostname"));
        add(proxyHostField, "cell 1 11,growx");
        
        proxyPortLabel = new JLabel(Localization.translate("config.item.common.proxy.port"));
        // flowx lets the port label and field share column 2 of row 11.
        add(proxyPortLabel, "flowx,cell 2 11,gapx 20 null");
        
        proxyPortField = new JTextField(configuration.getString("network.proxy.port"));
        add(proxyPortField, "cell 2 11,growx");
        
        proxyUserLabel = new JLabel(Localization.translate("config.item.common.proxy.username"));
        add(proxyUserLabel, "cell 0 12,alignx trailing");
        
        proxyUserField = new JTextField(configuration.getString("network.proxy.cred.username"));
        // Username and password flow side by side in column 1 of row 12.
        add(proxyUserField, "flowx,cell 1 12,growx");
        
        proxyPasswordLabel = new JLabel(Localization.translate("config.item.common.proxy.password"));
        add(proxyPasswordLabel, "cell 1 12,gapx 20 null");
        
        proxyPasswordField = new JTextField(configuration.getString("network.proxy.cred.password"));
        add(proxyPasswordField, "cell 1 12,growx");
        
        // The runtime warning is added only when comparing the required Java version with the
        // running one returns exactly 1.
        if (Loader.javaRequirement.compareTo(OperatingSystem.getJavaVersion()) == 1) {
            add(new JSeparator(), "cell 0 13 3 1,growx");
            
            final JLabel updateLabel = new JLabel();
            // The requirement's variant string serves as the link target the label opens.
            updateLabel.addMouseListener(new LinkMouseHandler(this, Loader.javaRequirement.getVariant()));
            updateLabel.setText(Localization.format("config.item.runtime.update", OperatingSystem.getJavaVersion(), Loader.javaRequirement, Loader.javaRequirement.getVariant()));
            updateLabel.setIcon(IconLoader.loadIcon("res/icons/warning.png"));
            add(updateLabel, "cell 0 14 3 1,alignx trailing");
        }
        
        // Applies the stored proxy state once all proxy labels and fields exist.
        setProxyFieldsEnabled(proxyEnabled);
    }

    /**
     * Show or hide the audio properties.
     * 
     * @param visible TRUE for visible.
     */
    protected final void setAudioOptionsVisible(boolean visible) {
        // Skips repeat calls so the dialog is resized only on a real change.
        if (audioOptionsVisible == visible)
            return;
        
        sampleRateLabel.setVisible(visible);
        sampleRateCombo.setVisible(visible);
        bitrateLabel.setVisible(visible);
        bitrateCombo.setVisible(visible);
        channelsLabel.setVisible(visible);
        channelsCombo.setVisible(visible);
        // The owning dialog resizes to fit the rows that just appeared or vanished.
        dialog.adjustSize();
        
        this.audioOptionsVisible = visible;
    }  
    
    /**
     * Enable or disable the proxy settings.
     * 
     * @param enabled TRUE for enabled.
     */
    protected final void setProxyFieldsEnabled(boolean enabled) {
        // Labels are disabled too, so the whole proxy section greys out; field contents stay
        // untouched.
        proxyHostLabel.setEnabled(enabled);
        proxyPortLabel.setEnabled(enabled);
        proxyUserLabel.setEnabled(enabled);
        proxyPasswordLabel.setEnabled(enabled);
        proxyHostField.setEnabled(enabled);
        proxyPortField.setEnabled(enabled);
        proxyUserField.setEnabled(enabled);
        proxyPasswordField.setEnabled(enabled); 
    }

    /**
     * Save the settings from panel into {@link Configuration}.
     * 
     * @return TRUE for success.
     */
    public final boolean saveSettings() {
        // Errors are gathered as newline-separated lines so every problem is reported in one
        // message.
        String errors = "";
        
        final String mp3Path = mp3DirField.getText();
        if ("".equals(mp3Path)) {
            errors += "download.path.mp3 missing\n";
        } else {
            // Missing directories are created right away, even if a later check fails and nothing
            // is saved.
            File dir = new File(mp3Path);
            if (!dir.exists()) {
                if (!dir.mkdirs())
                    errors += "download.path.mp3 could not be created.\n";
            }
        }
        
        final String tempPath = tempDirField.getText();
        if ("".equals(tempPath)) {
            errors += "download.path.temp missing\n";
        } else {
            File dir = new File(tempPath);
            if (!dir.exists()) {
                if (!dir.mkdirs())
                    errors += "download.path.temp could not be created.\n";
            }
        }
        
        // Host and port are required only when the proxy is enabled; username and password may be
        // empty.
        if (proxyCheckBox.isSelected()) {
            if ("".equals(proxyHostField.getText()))
                errors += "network.proxy.hostname missing\n";
            
            if ("".equals(proxyPortField.getText()))
                errors += "network.proxy.port missing\n";
        }
        
        // On any error the message is shown, false is returned and no configuration value is
        // written.
        if (!"".equals(errors)) {
            FileDialogs.getInstance().showOptions("Errors due configuration:\n\n" + errors, "", null, 
                    BaseDialog.OK_BUTTON);
            return false;
        }
        
        final boolean proxyEnabled = proxyCheckBox.isSelected(); 
        final EncodingProfile profile = (EncodingProfile) convertCombo.getSelectedItem();
        // Presets other than AUTO and CUSTOM are stored as type "predefined" with their values
        // written below; AUTO and CUSTOM store their own type.
        String profileType = "predefined";
        
        if (profile.equals(EncodingProfile.AUTO) || profile.equals(EncodingProfile.CUSTOM)) {
            profileType = profile.getType();
        }
        
        configuration.setProperty("convert.encoding.type", profileType);
        
        final EncodingProfile p;
        // For CUSTOM a fresh profile is built from the three audio combos, so the values saved are
        // the ones shown in the form.
        if (profile.equals(EncodingProfile.CUSTOM)) {
            p = new EncodingProfile((String) sampleRateCombo.getSelectedItem(),
                    (String) bitrateCombo.getSelectedItem(), 
                    (ChannelMode) channelsCombo.getSelectedItem());
        } else {
            p = profile;
        }
        
        // All three encoding values are written for every profile type, AUTO included.
        configuration.setProperty("convert.encoding.samplerate", p.getSampleRate());
        configuration.setProperty("convert.encoding.bitrate", p.getBitrate());
        // The channel mode is stored by its code rather than as the enum object.
        configuration.setProperty("convert.encoding.channel", p.getChannelMode().getCode());
        
        configuration.setProperty("download.hq.prefer", hqCheckBox.isSelected());
        configuration.setProperty("download.path.mp3", mp3DirField.getText());
        configuration.setProperty("download.path.temp", tempDirField.getText());
        // The spinner value is stored as the model's number object, bounded 1 to 10.
        configuration.setProperty("download.limit.concurrent", concurrentSpinner.getValue());
        configuration.setProperty("download.tempfile.delete", deleteTempCheckBox.isSelected());
        
        if (proxyEnabled) {
            // on disabled there is no change
            configuration.setProperty("network.proxy.hostname", proxyHostField.getText());
            configuration.setProperty("network.proxy.port", proxyPortField.getText());
            configuration.setProperty("network.proxy.cred.username", proxyUserField.getText());
            configuration.setProperty("network.proxy.cred.password", proxyPasswordField.getText());
        }
        // Set after the proxy fields: its listeners build new HTTP clients from them.
        configuration.setProperty("network.proxy.enabled", proxyEnabled);
        
        // Lowercasing undoes the capitalization used for display, so that German becomes german
        // and compares with the current language.
        final String language = ((String) languageCombo.getSelectedItem()).toLowerCase();
        
        // A language is stored only when it changed, and the user is then told a restart is
        // required.
        if (!language.equals(Localization.getCurrentLanguage())) {
            configuration.setProperty("common.language", language);

            FileDialogs.getInstance()
                    .showOptions(Localization.translate("config.message.restart_required"),
                            Localization.translate("config.message.title.restart_required"), null,
                            BaseDialog.OK_BUTTON);
        }
        
        // True means validation passed and every value was written.
        return true;
    }
}
