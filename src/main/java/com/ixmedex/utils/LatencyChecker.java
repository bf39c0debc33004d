package com.ixmedex.utils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;

public final class LatencyChecker {
    /**
     * Connection port for latency measurement and connection test.
     */
    private int port = 80;

    /**
     * Measures the connection latency.
     * -1 means no connection.
     *
     * @param host host to connect to
     * @return latency in milliseconds, or -1
     */
    public int measureLatency(final String host) {
        // The measured time includes host name resolution, because the Socket constructor resolves
        // the host.
        long startTime = System.currentTimeMillis();

        // A refused connection still means the host answered, so it counts as reachable.
        try {
            Socket testSocket = new Socket(host, port);
            testSocket.close();
        } catch (ConnectException e) {
            String msg = e.toString();
            // A refusal is recognised only by the message text. Any other ConnectException, such
            // as a timeout, yields -1.
            return msg.contains("Connection refused") ? (int) (System.currentTimeMillis() - startTime) : -1;
        } catch (UnknownHostException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        }
        // The elapsed milliseconds are narrowed to int.
        return (int) (System.currentTimeMillis() - startTime);
    }
}
