/*
 * Repeating Swing timer that, on each tick, fires a stored event and payload back through its
 * row's worker, so an indeterminate progress bar keeps being refreshed. start stores the pair and
 * starts ticking; stop halts the timer and clears both.
 */
package com.ixmedex.ui.download;

import com.ixmedex.download.event.DownloadEvent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Timer;
import javax.swing.UIManager;

final class RepaintTimer extends AbstractAction
{

    public RepaintTimer(DownloadRow row)
    {
        delay = UIManager.getInt("ProgressBar.repaintInterval");
        owner = row;
        // UIManager.getInt returns 0 when the key is missing, so the interval is never below 50
        // ms.
        if(delay < 50)
            delay = 50;
        timer = new Timer(delay, this);
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        owner.download.fireEvent(source, payload);
    }

    public final void start(DownloadEvent event, Object value)
    {
        source = event;
        payload = value;
        timer.start();
    }

    public final void stop()
    {
        timer.stop();
        source = null;
        payload = null;
    }

    private Timer timer;
    private int delay;
    private DownloadEvent source;
    private Object payload;
    private DownloadRow owner;
}
