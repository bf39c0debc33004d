/*
 * Context-menu action that opens the folder of each finished download in the given list in the
 * platform file manager. actionPerformed first gathers the distinct parent folders of the finished
 * files and then asks Desktop to open each one, so two downloads in one folder open it only once.
 * isEnabled needs Desktop support for the OPEN action and at least one finished worker.
 */
package com.ixmedex.ui.contextmenu;

import com.ixmedex.download.DownloadState;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.utils.Localization;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

public final class OpenFolderAction extends AbstractAction
{
   private final List<DownloadWorker> downloads;
   
   public OpenFolderAction( List<DownloadWorker> downloads ) {
      super( Localization.translate( "download.context.item.open_folder" ) );
      this.downloads = downloads;
   }

   @Override
   public final void actionPerformed( final ActionEvent event ) {
      final List<File> openedFolders = new ArrayList<>();
      
      for ( final DownloadWorker item : downloads ) {
         if ( isOpenable( item ) ) {
            final File finishedFile = item.getFinishedFile();
            final File file = finishedFile.getParentFile();
            
            // List.contains compares with File.equals, so finished files in the same folder yield
            // a single entry, kept in the order folders were first met.
            if ( openedFolders.contains( file ) == false ) {
               openedFolders.add( file );
            }
         }
      }
      
      for ( final File folder : openedFolders ) {
         final Desktop desktop = Desktop.getDesktop();
         
         // A folder that fails to open has its stack trace printed, and the loop goes on with the
         // next folder.
         try {
            desktop.open( folder );
         } catch ( final IOException ex ) {
            ex.printStackTrace();
         }
      }
   }

   @Override
   public final boolean isEnabled()
   {
      if ( Desktop.isDesktopSupported() == false ) {
         return false;
      }
      final Desktop desktop = Desktop.getDesktop();
      if ( desktop.isSupported( Desktop.Action.OPEN ) == false ) {
         return false;
      }
      
      for ( final DownloadWorker item : downloads ) {
         if ( isOpenable( item ) ) {
            return true;
         }
      }
      
      return false;
   }
   
   private static boolean isOpenable( final DownloadWorker item ) {
      return ( item != null ) && ( item.getState() == DownloadState.FINISHED ); 
   }
}
