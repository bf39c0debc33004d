/*
 * Callback through which LinkTableModel reports whether all rows are selected.
 */
package com.ixmedex.ui.linkfinder;

import java.util.EventListener;

public interface SelectionListener extends EventListener {
   void onSelectionChanged( Object value );
}
