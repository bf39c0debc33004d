package entagged.audioformats.exceptions;

/**
 * Stand-in for entagged audioformats (served by no registry): tags could not be written.
 */
public class CannotWriteException extends Exception {

    public CannotWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
