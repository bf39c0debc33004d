package it.sauronsoftware.junique;

/**
 * Stand-in for the JUnique library (served by no registry): receives the messages that other
 * processes send to the holder of a lock.
 */
public interface MessageHandler {

    /**
     * @param message the message sent by another process
     * @return the reply handed back to the sender, or null
     */
    String handle(String message);
}
