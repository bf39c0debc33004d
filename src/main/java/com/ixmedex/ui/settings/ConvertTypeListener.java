/*
 * Reacts to selections in the encoding profile combo box and shows the sample rate, bitrate and
 * channel controls only when the chosen profile's type is "custom".
 */
package com.ixmedex.ui.settings;

import com.ixmedex.download.tagging.EncodingProfile;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Shows the audio options only while the custom profile is selected.
 */
final class ConvertTypeListener implements ItemListener {
    private SettingsPanel panel;

    ConvertTypeListener(SettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        // Deselection events are ignored so each change acts once, on the newly selected item.
        if (e.getStateChange() != ItemEvent.SELECTED)
            return;

        final EncodingProfile item = (EncodingProfile) e.getItem();
        panel.setAudioOptionsVisible("custom".equals(item.getType()));
    }
}
