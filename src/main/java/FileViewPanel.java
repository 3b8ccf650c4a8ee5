import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree of dropped files and folders under a root node titled "Files". Every other node holds a
 * File as its user object, and leaves are the files that can be read back out.
 */
public class FileViewPanel extends JPanel implements TreeSelectionListener {
    public static final Dimension FCSSIZE = new Dimension(360, 200);
    final String TITLE = "Files";
    public int type;
    public JTree tree;
    public DefaultTreeModel treeModel;
    public DefaultMutableTreeNode top;

    public FileViewPanel() {
	super();
	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	JLabel tip = new JLabel("Drag folder or FCS data files here:");
	tip.setAlignmentX(Component.LEFT_ALIGNMENT);
	add(tip);
	top = new DefaultMutableTreeNode(TITLE);
	treeModel = new DefaultTreeModel(top);
	tree = new JTree(treeModel);
	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	tree.addTreeSelectionListener(this);
	tree.setTransferHandler(new FileListTransferHandler(this));
	JScrollPane fileViewScroller = new JScrollPane(tree);
	fileViewScroller.setMinimumSize(FCSSIZE);
	fileViewScroller.setPreferredSize(FCSSIZE);
	fileViewScroller.setAlignmentX(Component.LEFT_ALIGNMENT);
	add(fileViewScroller);
    }

    /**
     * The selected node is looked up but not used, so selection changes have no side effect here.
     */
    public void valueChanged(TreeSelectionEvent e) {

	DefaultMutableTreeNode node = (DefaultMutableTreeNode)
	    tree.getLastSelectedPathComponent();
    }

    public DefaultMutableTreeNode insertFile(File file) {
	return insertFile(file, false, true);
    }

    /**
     * Nodes for missing parent folders are made first, so the file always lands under its own
     * folder's node.
     */
    public DefaultMutableTreeNode insertFile(File file, boolean restricted, boolean cleanup) {
	DefaultMutableTreeNode node = null;
	File parentF = null;
	// A file with no parent, or the file-system root itself, hangs straight off the root node.
	if ((parentF = file.getParentFile()) != null && !file.getPath().equals(File.separator)) {
	    TreePath tp; 
	    // findPath looks for the row that holds this very folder.
	    if ((tp = findPath(parentF)) != null) {
		// found a matching node for the parent
		node = (DefaultMutableTreeNode) tp.getLastPathComponent();
	    } else {
		// didn't find one - make a node for the parent - recursively
		node = insertFile(parentF, true, false);
	    }
	} else {
	    node = top;
	}
	// now add a new node for the new file under the parent node
	return addFile(node, file, restricted, cleanup);
    }

    public void deleteSelectedFile() { 
	// get selected node in list and delete it,
	// then delete each parent folder left without children
	// back up towards the root

	TreePath currentSelection = tree.getSelectionPath();
	if (currentSelection != null) {
	    DefaultMutableTreeNode currentNode = 
		(DefaultMutableTreeNode) currentSelection.getLastPathComponent();
	    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) (currentNode.getParent());
	    if (parent != null) {
		treeModel.removeNodeFromParent(currentNode);

		// Walks upward removing folders that this removal left empty. The root has no parent, so
		// it is never removed.
		while (parent != null && parent.getChildCount() == 0) {
		    // delete this parent because it has no children
		    currentNode = parent;
		    if ((parent = (DefaultMutableTreeNode) (currentNode.getParent())) != null) {
			treeModel.removeNodeFromParent(currentNode);
		    }
		}
	    }
	}
    }
    
    /**
     * Returns the path of the sibling inc places away, for example 1 for next or -1 for previous,
     * or null past either end. path must match a row whose node has a parent.
     */
    public String nextFile(String path, int inc) {
	TreePath tp = findPath(new File(path));
	DefaultMutableTreeNode node = (DefaultMutableTreeNode) tp.getLastPathComponent();
	DefaultMutableTreeNode parent = 
	    (DefaultMutableTreeNode) node.getParent();
	int numKids = parent.getChildCount();
	int index = parent.getIndex(node);
	DefaultMutableTreeNode sibling;
	if (index + inc >= 0 && index + inc < numKids) {
	    sibling = (DefaultMutableTreeNode) parent.getChildAt(index+inc);
	    if (sibling != null) {
		return ((File) sibling.getUserObject()).getPath();
	    } 
	} 
	return null;
    }

    private boolean validFile(File f) { 
	return FileSpec.isFCS(f.getPath()); // add other tests here as needed
    }


    public DefaultMutableTreeNode addFile(DefaultMutableTreeNode node, File file, boolean restricted, boolean cleanup) {

	File[] list = null;
	DefaultMutableTreeNode item = new DefaultMutableTreeNode(file);

	// Only folders and FCS files get nodes. A rejected file with cleanup set prunes ancestor nodes
	// that are left empty.
	if (!file.isDirectory() && !validFile(file)) {
	    if (cleanup) pruneFolders(file.getParentFile());
	    return null;
	} else {
	    TreePath tp;
	    // Reuses an existing node, so dropping the same file twice adds no duplicate.
	    if ((tp = findPath(file)) != null) {
		// found a matching node for the current file
		item = (DefaultMutableTreeNode) tp.getLastPathComponent();
	    } else {
		// make a new node for the current file
		treeModel.insertNodeInto(item, node, node.getChildCount());
	    }

	    // scroll so that the file is visible
	    tp = new TreePath(item.getPath());
	    tree.scrollPathToVisible(tp);
	    // expand the node
	    if (file.isDirectory() && !restricted) {
		list = file.listFiles();
		// list is null for a folder that cannot be read, which then gets no children.
		for (int i = 0; list != null && i < list.length; i++) {
		    // Children are added without cleanup, so a rejected entry does not prune the folder
		    // being filled.
		    addFile(item, list[i], restricted, false);
		}
		
		// cleanup - delete any dir which has no file leaves, and with cleanup set the folders
		// above it that it leaves empty
		if (treeModel.getChildCount(item) <= 0) {
		    treeModel.removeNodeFromParent(item);
		    if (cleanup) pruneFolders(file.getParentFile());
		    return item;
		}
		
		return item;
	    } else {
		// mark node as selected
		if (validFile(file)) {
		    tree.setSelectionPath(tp);
		}
		return item;
	    }
	}
    } // end of addFile

    /**
     * Removes the node of folder and of each folder above it while they have no children.
     */
    private void pruneFolders(File folder) {
	// look up to parent
	TreePath tp; 
	while ((tp = findPath(folder)) != null) {
	    // found a matching node for the current file
	    DefaultMutableTreeNode item = (DefaultMutableTreeNode) tp.getLastPathComponent();
	    
	    // Stops at the first ancestor that still has children.
	    if (treeModel.getChildCount(item) > 0) {
		return;
	    }
	    treeModel.removeNodeFromParent(item);
	    // Stops once the file-system root is passed.
	    if ((folder = folder.getParentFile()) == null) return;
	}
    }

    
    /**
     * Returns the path of the shown row whose node holds file, or null.
     */
    private TreePath findPath(File file) {
	for (int i = 0; i < tree.getRowCount(); i++) {
	    TreePath tp = tree.getPathForRow(i);
	    if (file.equals(((DefaultMutableTreeNode) tp.getLastPathComponent()).getUserObject())) return tp;
	}
	return null;
    }

    public boolean selectFile(File file) { // mark node as selected
	TreePath tp;
	if ((tp = findPath(file)) != null) {
	    tree.setSelectionPath(tp);
	    return true;
	} else return false;
    }


    public File[] getAllSelectedFiles() {
	Vector fileV = new Vector();
	int i, count, min, max;
	TreePath tp;
	DefaultMutableTreeNode node;
	File file[];

	min = tree.getMinSelectionRow();
	max = tree.getMaxSelectionRow();
	// Covers every row between the first and last selected rows. With no selection the row is -1,
	// no path is found, and null is returned.
	for (i = min; i <= max; i++) {
	    if ((tp = tree.getPathForRow(i)) == null) return null;
	    node = 
		(DefaultMutableTreeNode) tp.getLastPathComponent();
	    // Only non-root leaves count as files.
	    if (node != top && node != null && node.isLeaf()) {
		fileV.add(node.getUserObject());
	    }
	}
	if ((count = fileV.size()) > 0) {
	    file = new File[count];
	    for (i = 0; i < count; i++) {
		file[i] = (File) fileV.elementAt(i);
	    }
	    return file;
	} 
	return null;
    }

    public File[] getAllFiles() {
	Vector fileV = new Vector();
	int i, count, max;
	TreePath tp;
	DefaultMutableTreeNode node;
	File file[];

	max = tree.getRowCount();
	if (max <= 0) return null;
	i = 0;
	// Expanding each row as it is visited adds its children as later rows, so the whole tree is
	// walked. Expanded rows stay open.
	while ((tp = tree.getPathForRow(i)) != null) {
	    node = (DefaultMutableTreeNode) tp.getLastPathComponent();
	    if (node != top && node != null && node.isLeaf()) {
		fileV.add(node.getUserObject());
	    }
	    tree.expandRow(i++);
	}
	if ((count = fileV.size()) > 0) {
	    file = new File[count];
	    for (i = 0; i < count; i++) {
		file[i] = (File) fileV.elementAt(i);
	    }
	    return file;
	} 
	return null;
    }

    /**
     * Null unless the selection is a file leaf.
     */
    public File getSingleSelectedFile() {
	DefaultMutableTreeNode node = 
	    (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
	if (node != top && node != null && node.isLeaf()) {
	    return (File) node.getUserObject();
	} else return null;
    }
}
