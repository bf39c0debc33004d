/*
 * Saves an RTMP stream to the target file by running an external rtmpdump process, built from the
 * descriptor's URL and optional parameters, and reading its stderr to track progress. Each line is
 * checked for a start marker, a completion marker and a leading kB count. The run counts as
 * finished only if both markers appeared and no abort happened. Events with code Integer.MIN_VALUE
 * open and close the run with "on" and "off" and carry speed values in between. The final state
 * handling matches DownloadWorker, including deleting the file on error or abort.
 */
package com.ixmedex.download;

import com.ixmedex.download.event.DownloadEvent;
import com.ixmedex.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Manages download streaming using RTMP.
 */
public class RtmpDownload extends DownloadWorker {

    private static final Logger LOG = Logger.getLogger(RtmpDownload.class.getName());

    public RtmpDownload(DownloadDescriptor descriptor, File targetFile) {
        super(descriptor, targetFile);
    }

    @Override
    public final void download() {
        try {
            state = DownloadState.DOWNLOADING;
            fireEvent(new DownloadEvent(this, Integer.MIN_VALUE), "on");

            // Pattern for parsing progress messages
            Pattern progressPattern = Pattern.compile("^(\\d+\\.\\d+)\\s*kB", Pattern.CASE_INSENSITIVE);

            List<String> command = new ArrayList<String>();
            // The executable path is resolved through AppUtils.getRelativeToHomeOrAppDirectory. If
            // the program is missing, start throws and the general handler sets ERROR.
            command.add(AppUtils.getRelativeToHomeOrAppDirectory("lib/rtmpdump/win/rtmpdump").getAbsolutePath());
            command.add("-r");
            command.add(descriptor.getUrl());
            command.add("-l");
            // The -l protocol value defaults to "3" when the rtmpProtocol parameter is not set.
            command.add(descriptor.is("rtmpProtocol") ? descriptor.getParam("rtmpProtocol") : "3");
            command.add("-o");
            command.add(targetFile.getAbsolutePath());

            if (descriptor.getParam("swfVfy") != null) {
                command.add("--swfVfy");
                command.add(descriptor.getParam("swfVfy"));
            }

            if (descriptor.is("rtmpPlayPath")) {
                command.add("-y");
                command.add(descriptor.getParam("rtmpPlayPath"));
            }

            if (descriptor.is("rtmpApp")) {
                command.add("-a");
                command.add(descriptor.getParam("rtmpApp"));
            }

            // Initialize process
            ProcessBuilder builder = new ProcessBuilder(command);

            // Read stderr to process streaming message updates
            Process rtmpDump = builder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    rtmpDump.getErrorStream()));

            // Processing of message updates
            String line;
            Matcher m;
            double avgSpeed = 0;
            long startTime = System.currentTimeMillis();
            boolean downloadStarted = false;
            boolean downloadCompleted = false;

            // The abort flag is checked only after a stderr line arrives, so an abort takes effect
            // at the next line or at the end of output.
            while (((line = reader.readLine()) != null) && !aborted) {
                // Marker lines skip the progress match, so a line containing either marker never
                // updates bytesDone.
                if (line.contains("Starting")) {
                    downloadStarted = true;
                    continue;
                } else if (line.contains("Download complete")) {
                    downloadCompleted = true;
                    continue;
                }

                // The count must start the line. "1536.250 kB / 12.3 sec" gives 1536.250 × 1024 =
                // 1,573,120 bytes, and the speed divides that by the seconds since the process
                // started.
                if ((m = progressPattern.matcher(line)).find()) {
                    bytesDone = (long) (Double.valueOf(m.group(1)) * 1024);
                    avgSpeed = (bytesDone * 1d / ((System.currentTimeMillis() - startTime) / 1000d));
                    fireEvent(new DownloadEvent(this, Integer.MIN_VALUE), Double.valueOf(avgSpeed));
                }
            }

            fireEvent(new DownloadEvent(this, Integer.MIN_VALUE), Double.valueOf(avgSpeed));

            reader.close();

            if (!aborted) {
                if (downloadStarted && downloadCompleted) {
                    state = DownloadState.FINISHED;
                } else {
                    state = DownloadState.ERROR;
                }
            } else {
                // rtmpdump would go on writing the target file
                rtmpDump.destroy();
                state = DownloadState.ABORTED;
            }
        } catch (SecurityException e) {
            state = DownloadState.ERROR;
            LOG.error("Opening download target file failed; access denied:", e);
        } catch (Exception e) {
            state = DownloadState.ERROR;
            LOG.error("General error occurred while downloading:", e);
        } finally {
            // close() runs even though no HTTP connection was made here, so it shuts down the
            // client the constructor created.
            close();

            fireEvent(new DownloadEvent(this, Integer.MIN_VALUE), "off");
        }

        if (state == DownloadState.FINISHED) {
            finishedFile = targetFile;
            onSuccess();
            return;
        }

        if (state == DownloadState.ERROR) {
            try {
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

}
