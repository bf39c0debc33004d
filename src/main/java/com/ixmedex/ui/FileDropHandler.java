/*
 * Lets the window accept dragged file lists. canImport admits any transfer that offers the Java
 * file-list flavor. importData, for actual drops only, passes each file whose name ends in .vmlc
 * to the shared download manager as a container.
 */
package com.ixmedex.ui;

import com.ixmedex.core.DownloadManager;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.TransferHandler;

/**
 * Accepts dropped .vmlc container files and hands them to the download manager.
 */
public final class FileDropHandler extends TransferHandler {
	
	@Override
	public final boolean canImport (TransferHandler.TransferSupport support) {
		if(!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			return false;
		}
		return true;
	}
	
	@Override
	public final boolean importData (TransferHandler.TransferSupport support) {
		if(!support.isDrop()) {
			return false;
		}
		if(!canImport(support)) {
			return false;
		}
		try {
			List<File> files = (List<File>)support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			for(File file : files) {
				// Other files in the drop are skipped without notice, yet the drop still reports
				// success.
				if(file.getName().endsWith(".vmlc")) {
					DownloadManager.getInstance().addContainer(file.getAbsolutePath(),true);
				}
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
