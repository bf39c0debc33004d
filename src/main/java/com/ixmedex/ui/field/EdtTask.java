/*
 * Runs compute on the Swing event dispatch thread and hands the result to whoever calls get. On
 * the EDT the work runs inline; from another thread it is queued with invokeLater, and the caller
 * blocks on a private lock until run sets done and notifies.
 */
package com.ixmedex.ui.field;

import javax.swing.SwingUtilities;

public abstract class EdtTask<T> implements Runnable
{
    private final Object lock;
    private boolean started;
    private boolean done;
    private T result;

    public EdtTask()
    {
        lock = new Object();
        started = false;
    }

    public abstract T compute();

    public final T get()
    {
        // Only the first get schedules the work; later calls wait for, or return, the same result.
        if(!started)
        {
            started = true;
            if(SwingUtilities.isEventDispatchThread())
                run();
            else
                SwingUtilities.invokeLater(this);
        }
        if(!SwingUtilities.isEventDispatchThread())
            synchronized(lock)
            {
                try
                {
                    // the task may already have finished before we got here
                    while(!done)
                        lock.wait();
                }
                catch(InterruptedException e)
                {
                    // An interrupted wait comes out as an unchecked exception that wraps the
                    // InterruptedException.
                    throw new RuntimeException(e);
                }
            }
        return result;
    }

    @Override
    public void run()
    {
        result = compute();
        synchronized(lock)
        {
            done = true;
            lock.notify();
        }
    }
}
