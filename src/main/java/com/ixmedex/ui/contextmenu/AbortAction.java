/*
 * Context-menu action that aborts the given downloads. It acts only on workers whose state is
 * DOWNLOADING or STARTING, and it reports itself enabled whenever at least one such worker is in
 * the list.
 */
package com.ixmedex.ui.contextmenu;

import com.ixmedex.download.DownloadState;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.utils.Localization;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

public final class AbortAction extends AbstractAction
{
   private final List<DownloadWorker> downloads;
   
   public AbortAction( final List<DownloadWorker> downloads ) {
      super( Localization.translate( "download.context.item.abort" ) );
      this.downloads = downloads;
   }

   @Override
   public final void actionPerformed( final ActionEvent event ) {
      // Workers in any other state are skipped, so a mixed selection aborts only the running or
      // starting ones and leaves the rest untouched.
      for ( final DownloadWorker item : downloads ) {
         if ( isAbortable( item ) ) {
            item.abort();
         }
      }
   }

   private static boolean isAbortable( final DownloadWorker item ) {
      return ( item.getState() == DownloadState.DOWNLOADING ) || ( item.getState() == DownloadState.STARTING );
   }

   @Override
   public final boolean isEnabled() {
      for ( final DownloadWorker item : downloads ) {
         if ( isAbortable( item ) ) {
            return true;
         }
      }
      return false;
   }
}
