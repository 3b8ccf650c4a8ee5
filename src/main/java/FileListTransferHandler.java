import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.TransferHandler;

/**
 * Takes files and folders dropped on the file tree and hands each to the panel, which walks
 * folders and keeps only FCS files. Other data is refused.
 */
public class FileListTransferHandler extends TransferHandler {
    private FileViewPanel panel;

    public FileListTransferHandler(FileViewPanel panel) {
	this.panel = panel;
    }

    public boolean canImport(TransferHandler.TransferSupport support) {
	if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return false;
	// The originals are only read, so a drop is taken as a copy, never a move.
	if (support.isDrop() && (support.getSourceDropActions() & COPY) != 0) support.setDropAction(COPY);
	return true;
    }

    public boolean importData(TransferHandler.TransferSupport support) {
	if (!canImport(support)) return false;
	try {
	    List files = (List) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
	    for (int i = 0; i < files.size(); i++) panel.insertFile((File) files.get(i));
	}
	catch (Exception ex) {
	    return false;
	}
	return true;
    }
}
