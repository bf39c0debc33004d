package com.ixmedex.ui.linkfinder;

import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.ui.MainWindow;
import com.ixmedex.ui.field.StripedTable;
import com.ixmedex.utils.IconLoader;
import com.ixmedex.utils.Localization;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

// link finder dialog
public final class LinkFinderDialog extends JDialog implements SelectionListener
{
   // the link finder table
   LinkTableModel model;
   private JTable table;
   JCheckBox selectAllBox;
   
   // the result list
   List<DownloadDescriptor> result = null;
   // worker thread to find the links
   private LinkLoadingWorker worker;
   
   /**
    * The dialog is modal, so the constructor blocks at setVisible(true) until it is hidden;
    * getResult can be read right after construction.
    */
   public LinkFinderDialog( final List<DownloadDescriptor> results )
   {
      model = new LinkTableModel( results );
      // Registered first, so checkbox edits in the table keep the select-all box in step.
      model.addSelectionListener( this );
    
      final LinkFinderDialog dialog = this;
      setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
      dialog.getContentPane().setLayout( new MigLayout( "", "[grow]", "[grow]" ) );
      setModal( true );
      setTitle( Localization.translate( "finder.app.title" ) );
      setBounds( 100, 100, 500, 400 );
      setIconImage( IconLoader.loadImage( "res/icons/tray.png" ) );
      
      // create link finder table with special stripes design
      final JScrollPane scroll = new JScrollPane();
      scroll.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
      table = new StripedTable();
      table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
      table.setRowHeight( 20 );
      table.setShowVerticalLines( false );
      table.setToolTipText( "" );
      table.setAutoResizeMode( JTable.AUTO_RESIZE_ALL_COLUMNS );
      table.setSelectionBackground( new Color( 145, 145, 145 ) );

      // set table model and refreshing user interface
      table.setModel( model );
      table.repaint();
      
      // change parameters of the columns
      final TableColumnModel columns = table.getColumnModel();
      TableColumn column;
      
      // Columns 0 and 1 hold only a checkbox and an icon, so both are fixed at 24 px and the title
      // column takes the rest.
      column = columns.getColumn( 0 );
      column.setResizable( false );
      column.setMaxWidth( 24 );
      column.setMinWidth( 24 );
      column.setPreferredWidth( 24 );
      
      column = columns.getColumn( 1 );
      column.setResizable( false );
      column.setMaxWidth( 24 );
      column.setMinWidth( 24 );
      column.setPreferredWidth( 24 );
      
      // add table to scroll pane
      scroll.setViewportView( table );
      // and layout scroll pane with border
      dialog.add( scroll, "cell 0 0, grow" );
      
      // now we add action buttons at the bottom
      final JPanel buttons = new JPanel( new MigLayout( "", "[grow]", "[grow]" ) );
      
      // add apply button
      JButton button = new JButton( Localization.translate( "dialog.button.apply" ), IconLoader.loadIcon( "res/icons/check.png" ) );
      button.addActionListener( new ActionListener() {
         @Override
         public void actionPerformed( ActionEvent e ) {
            // Hiding ends the modal wait in the constructor. The result is null when no row is
            // selected.
            dialog.result = dialog.model.getSelectedDescriptors();
            dialog.setVisible(false);
         }
      });
      buttons.add( button, "cell 1 0,alignx right" );
      
      // add cancel button
      button = new JButton( Localization.translate( "dialog.button.cancel" ), IconLoader.loadIcon( "res/icons/cancel.png" ) );
      button.addActionListener( new ActionListener() {
         @Override
         public void actionPerformed( ActionEvent e ) {
            // Cancel leaves the result null, and dispose also cancels a worker that is still
            // running.
            dialog.setVisible( false );
            dialog.dispose();
         }
      });
      buttons.add( button, "cell 1 0,alignx right" );
      
      // add select all check box
      selectAllBox = new JCheckBox( Localization.translate( "finder.checkbox.select_all" ) );
      // Starts ticked because every row starts selected.
      selectAllBox.setSelected( true );
      selectAllBox.addActionListener( new ActionListener() {
         @Override
         public void actionPerformed( ActionEvent e ) {
            dialog.model.setAllSelected( selectAllBox.isSelected() );
         }
      });
      buttons.add( selectAllBox, "cell 0 0,alignx left" );
      
      // finally add button panel to south part of dialog
      dialog.add( buttons, "dock south" );
      // and add a separator
      dialog.add( new JSeparator( JSeparator.HORIZONTAL ), "dock south" );
      
      // add a header for the dialog
      final JPanel header = new JPanel( new MigLayout( "", "[grow]", "[]" ) );
      header.setBackground( Color.WHITE );
      // header icon
      header.add(new JLabel( IconLoader.loadIcon( "res/icons/find.png" ) ), "gapx null 10" );
      // header title
      final JLabel title = new JLabel( Localization.translate( "finder.header.link_finder" ) );
      final Font f = title.getFont();
      // XOR toggles bold: a plain font becomes bold, and an already bold one loses it.
      title.setFont( f.deriveFont( f.getStyle() ^ Font.BOLD, 16.0F ) );
      header.add( title, "cell 0 0,alignx left" );
      // add the header to the frame
      dialog.add( header, "dock north" );
      // add a separator below the header
      dialog.add( new JSeparator( JSeparator.HORIZONTAL ), "dock north" );
      
      // center the dialog on main window
      dialog.setLocationRelativeTo( MainWindow.instance );
      dialog.toFront();
      
      // finally start the link finder
      worker = new LinkLoadingWorker( model );
      // The worker has to start before setVisible(true), which blocks until the dialog closes.
      worker.execute();
      
      setVisible( true );
   }

   /**
    * Closing the window or pressing Cancel interrupts a lookup that is still in progress.
    */
   @Override
   public final void dispose()
   {
      super.dispose();
      if ( worker.isDone() == false )
         worker.cancel( true );
   }

   // returns the result list after (this) dialog is closed
   public final List<DownloadDescriptor> getResult()
   {
      return result;
   }

   /**
    * setSelected fires no action event, so updating the box here does not reset every row through
    * setAllSelected.
    */
   @Override
   public final void onSelectionChanged( Object value )
   {
      final Boolean selAll = (Boolean) value;
      selectAllBox.setSelected( selAll );
   }
}
