/*
 * Unchecked exception that carries a download failure message and an optional cause, so callers
 * need not declare it.
 */
package com.ixmedex.download;

public final class DownloadException extends RuntimeException {

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }

}
