package com.ixmedex.core;

import com.ixmedex.config.Configuration;
import com.ixmedex.config.Configuration.ConfigurationChangeListener;
import com.ixmedex.download.DownloadState;
import com.ixmedex.download.DownloadTask;
import com.ixmedex.download.DownloadWorker;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads provider threads executor.<br>
 */
public final class DownloadExecutor extends ShutdownAwareThread implements ConfigurationChangeListener {

    /**
     * Singleton access method.<br>
     * 
     * @return instance
     */
    public static DownloadExecutor getInstance() {
        return ExecutorHolder.INSTANCE;
    }

    /** map of dedicated single thread executors */
    private final HashMap<Class<?>, ExecutorService> serviceByClass = new HashMap<Class<?>, ExecutorService>();

    /** application configuration */
    private final Configuration configuration;

    /** pooling threads executor */
    private final ThreadPoolExecutor pool;

    /** runnable queue */
    private final BlockingQueue<Runnable> queue;

    /**
     * Construct application task executor/provider.
     */
    DownloadExecutor() {
        this.configuration = Configuration.getInstance();
        // Registered as a listener so the pool size follows "download.limit.concurrent" at
        // runtime.
        this.configuration.addConfigurationChangeListener(this);

        // configure pool
        final int size = poolSize();
        this.queue = new LinkedBlockingQueue<Runnable>();
        // Core size equals maximum size and the queue is unbounded. Extra downloads wait in the
        // queue instead of getting threads; with the default 2, at most two run at once.
        this.pool = new ThreadPoolExecutor(size, size, Long.MAX_VALUE, TimeUnit.NANOSECONDS, this.queue,
                        new NamedThreadFactory(new ThreadGroup("pool"), "download"));
    }

    /**
     * Submit download worker to the shared download pool.
     * 
     * @param task download worker
     */
    public final void submit(final DownloadWorker task) {
        // Workers beyond the pool size wait in the queue in submission order.
        this.pool.execute(task);
    }

    /**
     * Submit new download task to pool of serial executors. In case that task of same class is already in
     * executors pool, the new download task is queued to execute after any previous task is done.
     */
    public final void submitSerial(final DownloadTask task) {
        // A null task is ignored.
        if (task == null) {
            return;
        }

        // set obligatory state
        task.getDownload().setState(DownloadState.WAITING);
        task.getDownload().setWaitingOn(task);
        task.notifyDone();

        // pick up executor service
        ExecutorService service;
        // One single-thread executor per concrete task class. Tasks of the same class run one
        // after another in submission order, while different classes run in parallel.
        if ((service = this.serviceByClass.get(task.getClass())) == null) {
            service = Executors.newSingleThreadExecutor();
            this.serviceByClass.put(task.getClass(), service);
        }

        // run the task
        service.execute(task);
    }

    /**
     * Returns size of thread pool as defined in configuration.
     * 
     * @return size of thread pool
     */
    private int poolSize() {
        return this.configuration.getInt("download.limit.concurrent", 2);
    }

    @Override
    public final void onShutdown() {
        // Interrupts running workers and drops queued ones from the shared pool and the serial
        // executors.
        this.pool.shutdownNow();
        for (final ExecutorService service : this.serviceByClass.values()) {
            service.shutdownNow();
        }
    }

    @Override
    public final void propertyChanged(final String key, final Object newValue) {
        if ("download.limit.concurrent".equals(key)) {
            // Core and maximum are set to the same value so the pool stays fixed-size. When
            // shrinking, surplus threads exit once idle. The core size may never pass the
            // maximum, so a growing pool raises the maximum first.
            final int size = poolSize();
            this.pool.setMaximumPoolSize(Math.max(size, this.pool.getCorePoolSize()));
            this.pool.setCorePoolSize(size);
            this.pool.setMaximumPoolSize(size);
        }
    }
}
