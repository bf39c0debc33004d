/*
 * Context-menu action that removes downloads through the DownloadManager singleton. Only workers
 * that are READY, FINISHED, ERROR or ABORTED qualify, and the menu item is enabled when the list
 * holds at least one of them.
 */
package com.ixmedex.ui.contextmenu;

import com.ixmedex.core.DownloadManager;
import com.ixmedex.download.DownloadState;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.utils.Localization;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

public final class RemoveAction extends AbstractAction
{
   private final List<DownloadWorker> downloads;
   
   public RemoveAction( List<DownloadWorker> downloads ) {
      super( Localization.translate( "download.context.item.remove" ) );
      this.downloads = downloads;
   }

   @Override
   public final void actionPerformed( ActionEvent event )
   {
      for ( final DownloadWorker item : downloads ) {
         if ( isRemovable( item ) ) {
            DownloadManager.getInstance().remove( item );
         }
      }
   }

   @Override
   public final boolean isEnabled()
   {
      for ( final DownloadWorker item : downloads ) {
         if ( isRemovable( item ) ) {
            return true;
         }
      }
      
      return false;
   }

   /**
    * Public and static so other code can apply the same test. Workers in any other state, such as
    * DOWNLOADING or STARTING, are never removed by this action.
    */
   public static boolean isRemovable( final DownloadWorker d )
   {
      final DownloadState state = d.getState();
      return ( ( state == DownloadState.READY ) || ( state == DownloadState.FINISHED ) || ( state == DownloadState.ERROR ) || ( state == DownloadState.ABORTED ) );
   }
}
