package it.sauronsoftware.junique;

/**
 * Stand-in for the JUnique library: thrown when another process already holds the lock.
 */
public class AlreadyLockedException extends Exception {

    public AlreadyLockedException(String id) {
        super("Lock already held by another process: " + id);
    }
}
