package com.ixmedex.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named thread factory for executor services.
 */
public final class NamedThreadFactory implements ThreadFactory {

    /** thread group for new threads */
    private ThreadGroup group;

    /** atomic counter to named threads with incremented numbers */
    private AtomicInteger counter = new AtomicInteger(1);

    /** thread names prefix */
    private String prefix;

    /**
     * Construct naming thread factory for specified group and name.
     * 
     * @param group group for threads
     * @param prefix name prefix for threads
     */
    public NamedThreadFactory(final ThreadGroup group, final String prefix) {
        this.group = group;
        this.prefix = prefix;
    }

    @Override
    public final Thread newThread(final Runnable task) {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.prefix);
        sb.append('-');
        // The counter starts at 1, so prefix "download" yields threads "download-1", "download-2",
        // and so on.
        sb.append(this.counter.getAndIncrement());

        // A stack size of 0 leaves the size to the VM default.
        final Thread thread = new Thread(this.group, task, sb.toString(), 0);
        // Non-daemon threads keep the JVM alive until the pool is shut down.
        thread.setDaemon(false);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}
