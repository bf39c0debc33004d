/*
 * Gives a label link behaviour: a click opens the stored URL in the system browser and hovering
 * switches the cursor to a hand, both only when java.awt.Desktop is supported, so elsewhere the
 * label stays inert.
 */
package com.ixmedex.ui.settings;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * MouseListener provide link behavior.
 */
final class LinkMouseHandler extends MouseAdapter {
    private String url;
    
    /**
     * Constructor.
     * 
     * @param panel the owning settings panel.
     * @param url the link target.
     */
    public LinkMouseHandler(SettingsPanel panel, String url) {
        this.url = url;
    }
  
    @Override
    public final void mouseClicked(MouseEvent e) {
        if (Desktop.isDesktopSupported()) {
            try {
                // A malformed URL or a browser failure is only printed to standard error, and the
                // click then does nothing.
                Desktop.getDesktop().browse(new URI(url));
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
        if (Desktop.isDesktopSupported()) {
            e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }
  }
