/*
 * Mutable table row that pairs a download descriptor with a check-box flag. Rows start selected,
 * and the descriptor can be replaced later, including with null.
 */
package com.ixmedex.ui.linkfinder;

import com.ixmedex.download.DownloadDescriptor;

public final class LinkRow
{
   private DownloadDescriptor descriptor;
   private boolean selected;
   
   public LinkRow( final DownloadDescriptor descriptor )
   {
      this.descriptor = descriptor;
      this.selected = true;
   }
   
   public final DownloadDescriptor getDescriptor()                {  return descriptor;      }
   public final void setDescriptor( final DownloadDescriptor d )  {  this.descriptor = d;    }
   
   public final boolean isSelected()                  {  return selected;     }
   public final void setSelected( final boolean sel ) {  this.selected = sel; }
}
