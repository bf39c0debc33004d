/*
 * Listener interface with one no-argument callback, onComplete.
 */
package com.ixmedex.ui.field;

import java.util.EventListener;

public interface TaskListener extends EventListener
{

    public abstract void onComplete();
}
