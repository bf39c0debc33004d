package com.ixmedex.core;

/**
 * Abstract thread aware of application shutdown. Implement {@link #onShutdown()} to cleanup resources.
 */
public abstract class ShutdownAwareThread extends Thread {

    /**
     * Implement clean task to be done when application shutdown.
     */
    public abstract void onShutdown();

    @Override
    public void run() {
        // Lets an instance be registered with Runtime.addShutdownHook, with the hook's run doing
        // the cleanup. A subclass that overrides run loses this.
        onShutdown();
    }
}
