/*
 * Context-menu action that calls reset on each given worker whose state is ABORTED or ERROR. It is
 * enabled when at least one such worker is present, and the other workers in the list are left
 * unchanged.
 */
package com.ixmedex.ui.contextmenu;

import com.ixmedex.download.DownloadState;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.utils.Localization;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

public final class ResetAction extends AbstractAction
{
   private final List<DownloadWorker> downloads;
   
   public ResetAction( List<DownloadWorker> downloads ) {
      super( Localization.translate( "download.context.item.reset" ) );
      this.downloads = downloads;
   }

   @Override
   public final void actionPerformed( ActionEvent event ) {
      for ( final DownloadWorker item : downloads ) {
         if ( isResettable( item ) ) {
            item.reset();
         }
      }
   }

   /**
    * Only ABORTED and ERROR qualify, and a worker in either state also passes
    * RemoveAction.isRemovable.
    */
   private static boolean isResettable( final DownloadWorker item ) {
      return ( item.getState() == DownloadState.ABORTED ) || ( item.getState() == DownloadState.ERROR );
   }

   @Override
   public final boolean isEnabled() {
      for ( final DownloadWorker item : downloads ) {
         if ( isResettable( item ) ) {
            return true;
         }
      }
      return false;
   }
}
