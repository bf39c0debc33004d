/*
 * Table model for the link finder. Each row wraps one descriptor in a LinkRow and is shown in
 * three columns: an editable selection check box, the plugin icon and the title. Toggling a check
 * box recomputes whether every row is selected and passes that Boolean to the registered
 * SelectionListeners, while setAllSelected changes all rows at once. The row list is exposed
 * directly so a background loader can find, update and remove rows by identity.
 */
package com.ixmedex.ui.linkfinder;

import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.utils.Localization;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

public final class LinkTableModel extends AbstractTableModel
{
   /**
    * Only the title column has header text; the check-box and icon columns are blank. The array
    * length fixes the column count at three.
    */
   private static final String[] columnNames = {
      "",
      "",
      Localization.translate("finder.table.column.videotitle")
   };
   
   // list of link finder rows
   private List<LinkRow> rows;
   private EventListenerList listeners;
   
   public LinkTableModel() {
      this( null );
   }
   
   public LinkTableModel( final List<DownloadDescriptor> videos )
   {
      this.listeners = new EventListenerList();
      this.rows = new ArrayList<>();
      
      // A null list leaves the model empty.
      if ( videos != null ) {
         for ( final DownloadDescriptor item : videos )
            rows.add( new LinkRow( item ) );
   
         if ( rows.size() > 0 )
            fireTableDataChanged();
      }
   }
   
   // row API
   public final List<LinkRow> getRows() {
      return rows;
   }
   
   public final LinkRow removeRow( final int index ) {
      return rows.remove( index );
   }
   
   /**
    * Compares by reference rather than equals, so only the very same LinkRow object matches; -1
    * means the row is no longer in the list.
    */
   public final int indexOfRow( final LinkRow row ) {
      final int size = rows.size();
      
      for ( int i = 0; i < size; i++ ) {
         if ( row == rows.get( i ) )
            return i;
      }
      
      return -1;
   }
   
   // JTable interfacings

   @Override
   public final String getColumnName( final int column )   { return columnNames[ column ];  }

   @Override
   public final int  getColumnCount()                     { return columnNames.length;     }

   @Override
   public final int  getRowCount()                        { return rows.size();      }

   @Override
   public final Object getValueAt( final int row, final int col )
   {
      final LinkRow entry = rows.get( row );
      
      // A row whose descriptor is null renders as empty cells in every column.
      if ( entry == null || entry.getDescriptor() == null )
         return null;
      
      switch ( col )
      {
         case 0:
            return entry.isSelected();
            
         case 1:
            return entry.getDescriptor().getPlugin().getIcon();
            
         case 2:
            return entry.getDescriptor().getTitle();
      }
      
      return null;
   }
   
   @Override
   public final void setValueAt( final Object obj, final int row, final int col )
   {
      final LinkRow item = rows.get( row );
      
      // Only the check-box column is written; values for other columns are ignored.
      if ( col == 0 )
      {
         item.setSelected( (Boolean) obj );
         
         final Boolean selAll = isAllRowsSelected();
         final SelectionListener[] selectionListeners = listeners.getListeners( SelectionListener.class );
         // Listeners are notified from last added to first. Each receives true only when no row is
         // unchecked.
         for ( int i = selectionListeners.length - 1; i >= 0; i-- ) {
            selectionListeners[ i ].onSelectionChanged( selAll );
         }
         return;
      }
   }
   
   private Boolean isAllRowsSelected()
   {
      boolean selAll = true;
      
      final int size = rows.size();
      for ( int i = 0; i < size; i++ ) {
         final LinkRow tmpRow = rows.get( i );
         if ( tmpRow.isSelected() == false ) {
            selAll = false;
            break;
         }
      }
      return selAll;
   }

   @Override
   public final boolean isCellEditable( final int row, final int col ) {
      // only first column editable
      if ( col == 0 )
         return true;

      return false;
   }

   @Override
   public final Class<?> getColumnClass( final int col )
   {
      // Reporting Boolean for column 0 lets JTable draw and edit it as a check box.
      switch ( col )
      {
         case 0:
            return Boolean.class;
            
         case 1:
            return ImageIcon.class;
            
         case 2:
            return String.class;
      }
      
      return null;
   }
   
   // set all rows selected / unselected
   public final void setAllSelected( final boolean selected )
   {
      // set on all
      for ( final LinkRow row : rows ) {
         row.setSelected( selected );
      }

      fireTableRowsUpdated( 0, rows.size() - 1 );
   }
   
   // get a list of all selected descriptors
   public final List<DownloadDescriptor> getSelectedDescriptors()
   {
      // The list stays null until a match is found, so a model with no checked row that has a
      // descriptor returns null, not an empty list. For example, rows [checked, unchecked, checked
      // with null descriptor] yield a one-element list.
      List<DownloadDescriptor> list = null;
      
      final int size = rows.size();
      for ( int i = 0; i < size; i++ )
      {
         final LinkRow entry = rows.get( i );
         // A row whose link failed to resolve has no descriptor to hand on.
         if ( entry.isSelected() && entry.getDescriptor() != null )
         {
            if ( list == null )
               list = new ArrayList<>();
            
            list.add( entry.getDescriptor() );
         }
      }
      
      return list;
   }

   public final void addSelectionListener(SelectionListener listener)
   {
      listeners.add( SelectionListener.class, listener );
   }
}
