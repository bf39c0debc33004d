/*
 * Callback interface that ExpandableScrollPane.setExpanded notifies after each change of the
 * expanded state.
 */
package com.ixmedex.ui.field;

import java.util.EventListener;

public interface ExpansionListener extends EventListener {

    public abstract void onExpansionChanged();
}
