/*
 * Downloads one URL with an HTTP GET into a target file and reports progress and state to the
 * registered DownloadListeners. download opens the connection and copies the body in 4 KB reads
 * while reporting average speed. It then closes the stream and the client and ends in FINISHED,
 * ERROR or ABORTED. On FINISHED, onSuccess submits the first enqueued DownloadTask to
 * DownloadExecutor's serial queue; on ERROR or ABORTED the partial file is deleted. abort sets a
 * volatile flag that the read loop polls, and reset puts the worker back to READY for another run.
 */
package com.ixmedex.download;

import com.ixmedex.core.DownloadExecutor;
import com.ixmedex.download.event.DownloadEvent;
import com.ixmedex.utils.NetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;

import javax.swing.event.EventListenerList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class DownloadWorker implements Runnable {

    private static final Logger LOG = Logger.getLogger(DownloadWorker.class.getName());

    protected DownloadDescriptor descriptor;

    /**
     * Negative when the response gives no length, as HttpEntity reports it.
     */
    private long contentLength;

    /**
     * Adds up across runs until reset clears it. RtmpDownload instead sets it from parsed progress
     * lines.
     */
    protected long bytesDone;

    private boolean connected;

    /**
     * Volatile, so an abort from another thread is seen by the read loop.
     */
    protected volatile boolean aborted;

    protected DownloadState state;

    protected File targetFile;

    protected File finishedFile;

    private DownloadTask nextTask;

    private DownloadTask lastTask;

    private DownloadTask waitingOn;

    private HttpClient httpClient;

    private InputStream inputStream;

    private EventListenerList listeners = new EventListenerList();

    /**
     * Built on first use and reused for every event fired without one, such as speed updates.
     */
    private DownloadEvent defaultEvent = null;

    public DownloadWorker(DownloadDescriptor descriptor, File targetFile) {
        this.descriptor = descriptor;
        this.targetFile = targetFile;
        this.httpClient = NetUtils.getHttpClient();
        this.state = DownloadState.READY;
        this.aborted = false;
    }

    public final void abort() {
        this.aborted = true;
        this.state = DownloadState.ABORTED;
    }

    public final void reset() {
        this.aborted = false;
        this.state = DownloadState.READY;
        this.bytesDone = 0;

        fireEvent(new DownloadEvent(this, 128), null);
    }

    private boolean connect() {
        try {
            if (httpClient == null) {
                httpClient = NetUtils.getHttpClient();
            }

            ((DefaultHttpClient) httpClient).getCookieStore().clear();

            HttpGet httpget = new HttpGet(descriptor.getUrl());

            HttpResponse response = httpClient.execute(httpget);

            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();

            // Any status other than 200 throws DownloadException. It is unchecked, so it passes
            // the catches below and reaches download's general handler.
            if (statusCode != 200) {
                throw new DownloadException("Connection not estabilished. Request status code: "
                        + statusCode);
            }

            connected = true;
            inputStream = entity.getContent();
            contentLength = entity.getContentLength();

            fireEvent(new DownloadEvent(this, 2));
        } catch (ClientProtocolException e) {
            throw new DownloadException("Connection not estabilished.", e);
        } catch (IOException e) {
            throw new DownloadException("Connection not estabilished.", e);
        }

        return true;
    }

    @Override
    public void run() {
        download();
    }

    public void download() {
        OutputStream outputStream = null;

        try {
            // close() always resets connected, so each download call connects again with a fresh
            // client.
            if (!connected) {
                connect();
            }

            // An earlier abort is overwritten here only briefly: the flag stops the loop before
            // any read, and the state is set back to ABORTED.
            state = DownloadState.DOWNLOADING;
            outputStream = new FileOutputStream(targetFile);

            // 1% of the length: 5,000,000 bytes gives 50,000, so speed is reported about every 1%.
            // An unknown (-1) or under-100-byte length gives 0, and then every read reports.
            long onePercent = contentLength / 100;
            long bytesNotified = 0;

            double totalDl = 0d;
            int read;

            byte[] buffer = new byte[4096];

            long startTime = System.currentTimeMillis();
            double avgSpeed = 0d;

            while (!aborted && (read = inputStream.read(buffer)) != -1) {
                totalDl += read;

                outputStream.write(buffer, 0, read);

                bytesDone += read;

                if (bytesDone >= (bytesNotified + onePercent)) {
                    bytesNotified = bytesDone;
                    // Speed counts only this run. For example, 1,000,000 bytes after 2,000 ms
                    // gives 500,000 bytes per second; with 0 ms elapsed the double division gives
                    // infinity.
                    avgSpeed = (totalDl / ((System.currentTimeMillis() - startTime) / 1000d));
                    fireValue(Double.valueOf(avgSpeed));
                }
            }

            // A final speed event is sent even if no read crossed the threshold.
            fireValue(Double.valueOf(avgSpeed));

            if (!aborted) {
                state = DownloadState.FINISHED;
            } else {
                state = DownloadState.ABORTED;
            }
        } catch (FileNotFoundException e) {
            state = DownloadState.ERROR;
            LOG.error("Opening download target file failed; file not found:", e);
        } catch (SecurityException e) {
            state = DownloadState.ERROR;
            LOG.error("Opening download target file failed; access denied:", e);
        } catch (UnknownHostException e) {
            state = DownloadState.ERROR;
            LOG.error("Could not read from URL:", e);
        } catch (IOException e) {
            state = DownloadState.ERROR;
            LOG.error("I/O error occurred while downloading:", e);
        } catch (Exception e) {
            state = DownloadState.ERROR;
            LOG.error("General error occurred while downloading:", e);
        } finally {
            // The output is closed first. close() then releases the input stream and shuts down
            // the client, and nulls the client so connect builds a new one next time.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }

            close();
        }

        if (state == DownloadState.FINISHED) {
            finishedFile = targetFile;
            onSuccess();
            return;
        }

        if (state == DownloadState.ERROR) {
            try {
                // A partial file that cannot be deleted now is scheduled for deletion when the JVM
                // exits.
                if (!targetFile.delete()) {
                    targetFile.deleteOnExit();
                }
            } catch (Exception e) {
            }

            fireEvent(new DownloadEvent(this, 256));
            return;
        }

        if (state == DownloadState.ABORTED) {
            try {
                if (!targetFile.delete()) {
                    targetFile.deleteOnExit();
                }
            } catch (Exception e) {
            }

            fireEvent(new DownloadEvent(this, 512));
        }
    }

    public final void close() {
        connected = false;

        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
        }

        if (httpClient != null) {
            try {
                httpClient.getConnectionManager().shutdown();
            } finally {
                httpClient = null;
            }
        }
    }

    protected final void onSuccess() {
        // Only the head of the chain is submitted. Each task submits its successor and the last
        // one fires the closing event, so the code-64 event fires here only when no tasks were
        // enqueued.
        if (nextTask != null) {
            DownloadExecutor.getInstance().submitSerial(nextTask);
            return;
        }

        fireEvent(new DownloadEvent(this, 64), null);
    }

    public final void addListener(DownloadListener listener) {
        listeners.add(DownloadListener.class, listener);
    }

    public final void fireEvent(DownloadEvent event) {
        fireEvent(event, null);
    }

    private void fireValue(Object value) {
        fireEvent(null, value);
    }

    public final void fireEvent(DownloadEvent event, Object value) {
        DownloadListener[] downloadListeners = listeners.getListeners(DownloadListener.class);

        // Value-only updates use the shared default event.
        if (event == null) {
            if (defaultEvent == null) {
                defaultEvent = new DownloadEvent(this);
            }

            event = defaultEvent;
        }

        // Listeners are called from the newest to the oldest.
        for (int i = downloadListeners.length - 1; i >= 0; i--) {
            downloadListeners[i].onDownloadEvent(event, value);
        }
    }

    public final long getContentLength() {
        return contentLength;
    }

    public final long getBytesDone() {
        return bytesDone;
    }

    /**
     * The first task becomes head and tail; any later task is linked as successor of lastTask and
     * becomes the tail.
     */
    public final void enqueue(DownloadTask task) {
        task.setDownload(this);

        if (nextTask == null) {
            nextTask = task;
            lastTask = task;
        }

        // For the first task, lastTask already equals it, so no link is made. Enqueuing the
        // current tail again is also ignored.
        if (lastTask != task) {
            lastTask.setNext(task);
            lastTask = task;
        }
    }

    public final DownloadDescriptor getDescriptor() {
        return descriptor;
    }

    public final DownloadState getState() {
        return state;
    }

    public final void setState(DownloadState state) {
        this.state = state;
    }

    public final File getFinishedFile() {
        return finishedFile;
    }

    public final void setFinishedFile(File finishedFile) {
        this.finishedFile = finishedFile;
    }

    public final void setWaitingOn(DownloadTask waitingOn) {
        this.waitingOn = waitingOn;
    }

    public final String getStatusText() {
        String text = state.toString();

        // WAITING with a waitingOn task shows the state text followed by the task name in
        // parentheses. STARTING is shown as WAITING followed by DOWNLOADING in parentheses.
        if (waitingOn != null && state == DownloadState.WAITING) {
            text += " (" + waitingOn.getName() + ")";
        } else if (state == DownloadState.STARTING) {
            text = DownloadState.WAITING.toString() + " ("
                    + DownloadState.DOWNLOADING.toString() + ")";
        }

        return text;
    }

}
