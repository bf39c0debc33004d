/*
 * Extends DownloadRow into a row that listens to its worker and turns download events into
 * progress-bar updates. Depending on the flag, the value argument carries a speed, a percentage or
 * a mode string. In the byte modes the bar counts kB against the content length. The indeterminate
 * modes start the inherited RepaintTimer, which feeds the same event back through the worker with
 * the payload "indeterminate", and the bar keeps animating until some other string arrives.
 */
package com.ixmedex.ui.download;

import com.ixmedex.download.DownloadWorker;
import com.ixmedex.download.event.DownloadEvent;

import java.text.DecimalFormat;

import javax.swing.JProgressBar;

public final class ProgressRow extends DownloadRow
{

    public ProgressRow(DownloadWorker worker)
    {
        super(worker);
        // Registers this row as the worker's listener; the timer is created here but started only
        // by the 0x80000000 and 8 cases below.
        worker.addListener(this);
        progressBar.setStringPainted(true);
        updater = new RepaintTimer(this);
    }

    @Override
    public final void onDownloadEvent(DownloadEvent event, Object value)
    {
        // Matches exact flag values, so an event carrying several bits at once hits no case and
        // changes nothing.
        switch(event.getFlags())
        {
        case 64:
            progressBar.setString("100%");
            return;

        case 128:
            progressBar.setValue(0);
            progressBar.setString("0%");
            return;

        case 16:
            progressBar.setIndeterminate(false);
            progressBar.setString("");
            updater.stop();
            return;

        case 1:
            // Example: contentLength 2,048,000 and bytesDone 1,024,000 give percent 50.00 and a
            // bar value of 1000 against a maximum of 2000 kB; a speed of 51,200 shows as
            // "50.00kB/s".
            long bytesDone = download.getBytesDone();
            double speed = ((Double)value).doubleValue();
            double percent = ((double)100 / contentLength) * (double)bytesDone;
            // The bar counts kB, so lengths past 2 GB still fit its int range.
            progressBar.setValue((int)(bytesDone / 1024));
            progressBar.setString(TWO_DECIMAL_FORMAT.format(percent) + "% - " + TWO_DECIMAL_FORMAT.format(speed / 1024D) + "kB/s");
            return;

        case 2:
            // The content length sets both the bar maximum (in kB) and the divisor used by flag 1.
            // This event must arrive before progress events for the percentage to mean anything.
            contentLength = download.getContentLength();
            progressBar.setMaximum((int)(contentLength / 1024));
            progressBar.setString(TWO_DECIMAL_FORMAT.format((double)contentLength / 1024D) + "kB");
            return;

        case 0x80000000: 
            // With a numeric value, which must be a Double, only the text changes, showing
            // megabytes loaded and the speed; any other value must be a String.
            if(value instanceof Number)
            {
                long loadedBytes = download.getBytesDone();
                double currentSpeed = ((Double)value).doubleValue();
                progressBar.setString(TWO_DECIMAL_FORMAT.format((double)loadedBytes / 1024D / 1024D) + "MB" + " - " + TWO_DECIMAL_FORMAT.format(currentSpeed / 1024D) + "kB/s");
                return;
            }
            // "indeterminate" is the timer's own echo and leaves the bar as it is; "on" switches
            // to indeterminate mode and starts the timer; any other string turns that mode off and
            // stops the timer.
            if(!((String)value).equals("indeterminate"))
            {
                if(((String)value).equals("on"))
                {
                    progressBar.setString("");
                    progressBar.setIndeterminate(true);
                    updater.start(event, "indeterminate");
                    return;
                }
                progressBar.setString("");
                progressBar.setIndeterminate(false);
                updater.stop();
                return;
            }
            break;

        case 8:
            if(value instanceof String)
            {
                String s = (String)value;
                // Same scheme as flag 0x80000000: "decoding" starts the animation, the
                // "indeterminate" echo is ignored, other strings end it, and values that are not
                // Strings do nothing.
                if("decoding".equals(s))
                {
                    progressBar.setIndeterminate(true);
                    progressBar.setString("");
                    updater.start(event, "indeterminate");
                    return;
                }
                if(!"indeterminate".equals(s))
                {
                    progressBar.setIndeterminate(false);
                    progressBar.setString("");
                    updater.stop();
                }
                return;
            }
            break;

        case 4:
            // "max", and any value that is neither a String nor a Double, reset the bar to 0 of
            // 100.
            if((value instanceof String) && "max".equals(value))
            {
                progressBar.setMaximum(100);
                progressBar.setValue(0);
                progressBar.setString("0%");
                return;
            }
            if(value instanceof Double)
            {
                // Clamped so the bar never passes 100: 42.567 shows "42.57%" with value 42, and
                // 150.0 shows "100.00%" with value 100.
                double progress = Math.min(100D, ((Double)value).doubleValue());
                progressBar.setString(TWO_DECIMAL_FORMAT.format(progress) + "%");
                progressBar.setValue((int)progress);
                return;
            }
            progressBar.setMaximum(100);
            progressBar.setValue(0);
            progressBar.setString("0%");
            return;
        }
    }

    @Override
    public final String getStatusText()
    {
        return download.getStatusText();
    }

    @Override
    public final JProgressBar getProgressBar()
    {
        return progressBar;
    }

    private static final DecimalFormat TWO_DECIMAL_FORMAT = new DecimalFormat("0.00");

}
