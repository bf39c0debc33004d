package com.ixmedex.container.ui;

import com.ixmedex.download.container.Container;
import com.ixmedex.download.container.ContainerEntry;
import com.ixmedex.utils.FileUtils;
import com.ixmedex.utils.Localization;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

/**
 * One FileUtils row per container entry. Columns are 0 pending, 1 plugin icon, 2 title and 3
 * auto-rename.
 */
public final class ContainerTableModel extends AbstractTableModel {
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}
	@Override
	public int getRowCount() {
		return rows.size();
	}
	private EventListenerList listenerList = new EventListenerList();
	private List<FileUtils> rows;
	/**
	 * Headers are translated once, when the class loads.
	 */
	private static final String[] columnNames =new String[]{"", "", Localization.translate("container.table.column.videotitle"), Localization.translate("container.table.column.autorename")};
	
	@Override
	public String getColumnName(int column)
	{
		return columnNames[column];
	}
	
	public ContainerTableModel()
	{
		this(null);
	}
	/**
	 * Constructs a new model from the provided container
	 */
	public ContainerTableModel(Container container)
	{
		rows = new ArrayList<FileUtils>();
		if(container!=null)
		{
			for(ContainerEntry entry : container.getEntries())
				rows.add(new FileUtils(entry));
			if(rows.size()>0) fireTableDataChanged();
		}
	}
	
	public List<FileUtils> getRows()
	{
		// Returns the live list, not a copy; EntryResolver iterates it directly.
		return this.rows;
	}
	
	/**
	 * Performs a reference lookup on a row
	 * @return the index of the row, or -1 if it is not in this model
	 */
	public int indexOfRow(FileUtils row)
	{
		int count = rows.size();
		for(int i = 0;i < count;++i)
		{
			// Compares by identity, not equals().
			if(row==rows.get(i))
				return i;
		}
		return -1;
	}
	@Override
	public Object getValueAt(int row, int column) {
		FileUtils fUtil = rows.get(row);
		ContainerEntry entry = fUtil.getEntry();
		switch(column)
		{
		case 0:
			return fUtil.isPending();
		case 2:
			// If the entry cannot be pursued, return "disabled" as the title to visually indicate that
			if(fUtil.isFinished())
				return Localization.translate("container.label.disabled");
			return entry.getCurrentDescriptor().getTitle();
		case 1:
			// Do not return anything if the service plugin has not yet been assigned
			if(entry.getCurrentDescriptor()==null||entry.getCurrentDescriptor().getPlugin()==null)
				return null;
			return entry.getCurrentDescriptor().getPlugin().getIcon();
		case 3:
			return entry.isAutoRename();
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		FileUtils fUtil = rows.get(row);
		switch(column)
		{
		case 3:
			fUtil.getEntry().setAutoRename((Boolean)value);
			break;
		case 0:
			fUtil.setPending((Boolean)value);
			// Evaluate whether or not all entries are selected. If they are at that point,
			// data also shall be sent to check or uncheck the select all box on the north panel
			boolean allSelected = true;
			for(int i = 0, len = rows.size();i<len;i++)
			{
				FileUtils cUtil = rows.get(i);
				// Finished rows are skipped, so the result is true when every unfinished row is
				// pending, including when no unfinished rows exist.
				if(cUtil.isFinished()||cUtil.isPending()) continue;
				allSelected = false;
				break;
			}
			Boolean allSelectedFlag = allSelected;
			// Notify the listeners, last added first
			SelectAllListener[] listeners = listenerList.getListeners(SelectAllListener.class);
			for(int i = listeners.length - 1; i >= 0; i--)
				listeners[i].onSelectAllChanged(allSelectedFlag);
			break;
		}
	}
	
	@Override
	public boolean isCellEditable(int row, int column) {
		FileUtils entry = rows.get(row);
		// Disable every type of editing if the current entry can't be downloaded
		if(!entry.isFinished())
		{
			// It is safe to check columns now
			switch(column)
			{
			case 0:
			case 3:
				return true;
			}
		}
		return false;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {

		switch(columnIndex)
		{
		case 0: return Boolean.class;
		case 1: return ImageIcon.class;
		case 2: return String.class;
		case 3: return Boolean.class;
		}
		return null;
	}
	
	/**
	 * Sets whether or not all the items on this table should be selected
	 */
	public void setAllSelected(boolean value)
	{
		for(FileUtils row : rows)
		{
			// Finished rows keep whatever pending state they had.
			if(row.isFinished()) continue;
			row.setPending(value);
		}
		fireTableRowsUpdated(0, rows.size()-1);
	}
	
	/**
	 * Returns a list consisting of the selected {@link ContainerEntry}s
	 */
	public List<ContainerEntry> getSelectedEntries()
	{
		// Returns null rather than an empty list when no row is checked.
		List<ContainerEntry> entries = null;
		int count = rows.size();
		for(int i = 0;i < count;++i)
		{
			FileUtils row = rows.get(i);
			// If the row has been checked
			if(row.isPending())
			{
				// Create the slot entry collection upon demand
				if(entries==null)
					entries = new ArrayList<ContainerEntry>();
				// Append entry to collection
				entries.add(row.getEntry());
			}
		}
		return entries;
	}
	
	/**
	 * Adds a new {@link SelectAllListener} to this model
	 */
	public void addSelectAllListener(SelectAllListener listener)
	{
		listenerList.add(SelectAllListener.class, listener);
	}
}
