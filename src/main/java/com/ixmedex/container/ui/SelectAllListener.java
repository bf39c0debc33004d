/*
 * Callback through which a table model reports changes in select-all state.
 */
package com.ixmedex.container.ui;

import java.util.EventListener;

public interface SelectAllListener extends EventListener
{
	void onSelectAllChanged(Object data);
}
