package entagged.audioformats.exceptions;

/**
 * Stand-in for entagged audioformats (served by no registry): an audio file could not be read.
 */
public class CannotReadException extends Exception {

    public CannotReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
