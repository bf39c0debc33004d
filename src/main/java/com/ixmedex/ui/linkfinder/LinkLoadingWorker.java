package com.ixmedex.ui.linkfinder;

import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.utils.Localization;
import com.ixmedex.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * Resolves each row's descriptor again through its plugin in the background, and publishes every
 * changed row so the table updates on the event thread.
 */
final class LinkLoadingWorker extends SwingWorker<Void, LinkRow>
{
   private final LinkTableModel owner;
   private final List<LinkRow> rows;
   
   public LinkLoadingWorker( final LinkTableModel model )
   {
      this.owner = model;
      // A copy of the model's rows: process() removes from the model's list on the event thread
      // while this worker iterates.
      this.rows = new ArrayList<>( model.getRows() );
   }

   private Void resolveLinks() {
      final List<LinkRow> downloads = new ArrayList<>();
      
      // collect all rows without a title or without an URL or RTMP link
      for ( final LinkRow item : rows ) {
         if ( isCancelled() )
            break;
         
         final DownloadDescriptor d = item.getDescriptor();
         // Rows with no title, or with no URL unless they are RTMP, get a loading title right
         // away.
         if ( ( d.getTitle() == null ) || ( !d.is( "rtmp" ) && d.getUrl() == null ) ) {
            downloads.add( item );
            // set loading title for this link
            d.setTitle( Localization.translate( "finder.label.loading_title" ) );
            publish( item );
         }
      }
      
      // resolve each row again through its plugin
      for ( final LinkRow item : rows ) {
         if ( isCancelled() )
            break;

         final DownloadDescriptor d = item.getDescriptor();
         // The origin URL is carried over so the new descriptor still points at the same source.
         final String origin = d.getOriginUrl();
         
         // get url by origin url and plugin
         DownloadDescriptor d2;
         try {
            d2 = d.getPlugin().getDownloadDescriptor( d.getOriginUrl() );
            if ( d2 != null ) {
               d2.setOriginUrl( origin );
               d2.setTitle( TextUtils.normalize( d2.getTitle() ) );
            }
         } catch ( final Exception ex ) {
            // Any plugin failure is treated like a null result: the row loses its descriptor and
            // process() drops it from the table.
            d2 = null;
         }
         item.setDescriptor( d2 );
         publish( item );
      }
      
      return null;
   }

   @Override
   protected final void process( List<LinkRow> chunks ) {
      for ( final LinkRow item : chunks ) {
         final int index = owner.indexOfRow( item );
         // row may already have been removed by an earlier chunk
         if ( index < 0 )
            continue;
         
         // A null descriptor marks a link that failed to resolve.
         if ( item.getDescriptor() == null ) {
            owner.removeRow( index );
            owner.fireTableRowsDeleted( index, index );
         } else {
            owner.fireTableRowsUpdated( index, index );
         }
      }
   }

   @Override
   protected final Void doInBackground() {
      return resolveLinks();
   }
}
