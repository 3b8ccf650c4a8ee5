/*
 * Drives the program through its visible controls, the way a user would. Each test builds a DeID
 * through startDeID and feeds it FCS files written by fcs. Files enter through drop, which calls
 * the tree's transfer handler directly. A button that opens a modal dialog is clicked on a
 * separate thread from run, because the click blocks until the dialog closes. The test thread then
 * uses press to find and answer that dialog and joins the thread afterwards. waitUntil stops every
 * such wait after ten seconds.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job of the program, each on a DeID built as main builds it and on FCS files written
 * here; modal dialogs are answered from the test thread while another thread waits in them.
 */
public class DeIDTest {
    /**
     * TEXT keyword/value pairs. $SRCX is a keyword whose name begins with $SRC, so a match on the
     * name prefix alone would also blank "keep". Only SET2 has OPERATOR, and its values differ
     * from SET1's so the tests can tell which segment a value came from.
     */
    static final String SET1 = "$SRCX/keep/$SRC/lab1/SAMPLE ID/p1/$P1N/FSC/";
    static final String SET2 = "$SRC/lab2/SAMPLE ID/p2/$P1N/FSC/OPERATOR/bob/";

    /**
     * Creates a fresh folder for each test and deletes it afterwards, so names such as "drop" and
     * "a.fcs" can be reused from test to test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An FCS 3.0 file of one data set per text: header, "/"-delimited TEXT ending in $NEXTDATA,
     * four data bytes. $NEXTDATA and the offsets count from the data set's own start.
     */
    static File fcs(File dir, String name, String... texts) throws Exception {
	// Data sets are written back to back in one stream. Each starts with its own 58-byte header: a
	// 10-character version field and six 8-digit offsets.
	ByteArrayOutputStream all = new ByteArrayOutputStream();
	for (int i = 0; i < texts.length; i++) {
	    // The TEXT is "/" + text + "$NEXTDATA/" + eight digits + "/", which is 20 bytes more than
	    // the text. SET1 has 43 characters, so tl is 63, TEXT runs from 58 to 120, the data from
	    // 121 to 124, and the next data set starts at 125.
	    int tl = texts[i].length() + 20;
	    // The last data set gets 0, which marks the end of the chain.
	    String next = String.format("%08d", i + 1 < texts.length ? 58 + tl + 4 : 0);
	    // The header gives TEXT start and end, then DATA start and end, then two zero fields.
	    // ISO-8859-1 keeps each character to one byte, so the byte offsets match the character
	    // counts.
	    all.writeBytes(String.format("%-10s%8d%8d%8d%8d%8d%8d/%s$NEXTDATA/%s/", "FCS3.0",
					 58, 57 + tl, 58 + tl, 61 + tl, 0, 0, texts[i], next)
			   .getBytes(StandardCharsets.ISO_8859_1));
	    all.writeBytes(new byte[] {1, 2, 3, 4});
	}
	File f = new File(dir, name);
	Files.write(f.toPath(), all.toByteArray());
	return f;
    }

    static boolean drop(FileViewPanel panel, Transferable t) {
	// The TransferSupport is built from a component and a Transferable, not from a drag, so
	// isDrop() is false. canImport therefore skips setDropAction, which Swing refuses to run
	// outside a drop.
	return panel.tree.getTransferHandler().importData(new TransferHandler.TransferSupport(panel.tree, t));
    }

    static boolean drop(FileViewPanel panel, File... files) {
	return drop(panel, new Transferable() {
		public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
		public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
		// Returns the files as they are given; folders are walked by the panel, not here.
		public Object getTransferData(DataFlavor f) { return Arrays.asList(files); }
	    });
    }

    static void waitUntil(BooleanSupplier done) throws Exception {
	// Polls every 50 ms and fails the test after ten seconds, so a dialog that never appears
	// cannot hang the run.
	for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(50))
	    assertTrue("timed out", System.currentTimeMillis() < end);
    }

    static Thread run(Runnable r) {
	Thread t = new Thread(r);
	t.start();
	return t;
    }

    static <T> T find(Container c, Class<T> type, String text) {
	for (Component k : c.getComponents()) {
	    // The text is compared only on buttons, so labels are looked up with a null text and the
	    // first one found wins.
	    if (type.isInstance(k) && (text == null || text.equals(((JButton) k).getText()))) return type.cast(k);
	    // Searches depth-first through nested containers, because a dialog's buttons sit inside
	    // panels.
	    T found = (k instanceof Container) ? find((Container) k, type, text) : null;
	    if (found != null) return found;
	}
	return null;
    }

    /**
     * Presses the button of that text in the showing dialog and returns the dialog's message.
     */
    static String press(String text) throws Exception {
	JButton[] b = new JButton[1];
	Dialog[] d = new Dialog[1];
	waitUntil(() -> {
		for (Window w : Window.getWindows())
		    if (w instanceof Dialog && w.isShowing() && (b[0] = find((Dialog) w, JButton.class, text)) != null) {
			d[0] = (Dialog) w;
			return true;
		    }
		return false;
	    });
	// The label is read before the click, because clicking closes the dialog.
	JLabel label = find(d[0], JLabel.class, null);
	// The click runs on the event thread, which lets the modal dialog return its result to the
	// waiting thread.
	SwingUtilities.invokeAndWait(b[0]::doClick);
	return label == null ? null : label.getText();
    }

    static DeID startDeID() throws Exception {
	DeID[] deid = new DeID[1];
	// The constructor shows a modal caution dialog before it returns, so it runs off the test
	// thread until press answers it.
	Thread t = run(() -> deid[0] = new DeID());
	assertTrue(press("OK?").startsWith("Caution"));
	t.join();
	return deid[0];
    }

    @Test
    public void startShowsMainWindowWithDefaultKeywords() throws Exception {
	DeID deid = startDeID();
	assertTrue(deid.isShowing());
	assertEquals("[$SRC, SAMPLE ID, CASE NUMBER]", deid.keyListModel.toString());
    }

    @Test
    public void dropListsOnlyFcsFilesOnce() throws Exception {
	DeID deid = startDeID();
	File plain = tmp.newFolder("plain");
	new File(plain, "notes.txt").createNewFile();
	assertTrue(drop(deid.fileView, plain));
	// a folder without FCS files leaves nothing listed, not even the folders above it
	assertNull(deid.fileView.getAllFiles());
	File dir = tmp.newFolder("drop");
	File a = fcs(dir, "a.fcs", SET1);
	// Has the right extension-less content shape but starts with "X", so the version is not at
	// offset 0 and the file must not be taken.
	Files.write(new File(dir, "notes.txt").toPath(), "XFCS3.0   ".getBytes());
	File c = fcs(tmp.newFolder("drop", "sub"), "c.fcs", SET1);
	new File(tmp.newFolder("drop", "empty"), "x.txt").createNewFile();
	assertTrue(drop(deid.fileView, dir));
	// Dropping a file that is already listed, via its folder, must not list it twice.
	assertTrue(drop(deid.fileView, a));
	assertEquals(Arrays.asList(a, c), Arrays.asList(deid.fileView.getAllFiles()));
	// Plain text is refused even when it holds a file path.
	assertFalse(drop(deid.fileView, new StringSelection(a.getPath())));
	// a folder or file goes under its own folder's node, not under a sibling whose name begins the same
	File x = fcs(tmp.newFolder("ab"), "x.fcs", SET1), y = fcs(tmp.newFolder("a"), "y.fcs", SET1);
	File z = fcs(tmp.newFolder("bc"), "z.fcs", SET1), w = fcs(tmp.newFolder("b"), "w.fcs", SET1);
	drop(deid.fileView, x, y.getParentFile(), z, w);
	for (File f : new File[] {x, y, z, w}) {
	    deid.fileView.selectFile(f);
	    TreePath tp = deid.fileView.tree.getSelectionPath();
	    assertEquals(f, ((DefaultMutableTreeNode) tp.getLastPathComponent()).getUserObject());
	    assertEquals(f.getParentFile(), ((DefaultMutableTreeNode) tp.getParentPath().getLastPathComponent()).getUserObject());
	}
    }

    @Test
    public void deleteRemovesFileAndEmptiedFolders() throws Exception {
	DeID deid = startDeID();
	File dir = tmp.newFolder("drop");
	File a = fcs(dir, "a.fcs", SET1);
	File c = fcs(tmp.newFolder("drop", "sub"), "c.fcs", SET1);
	drop(deid.fileView, dir);
	deid.fileView.selectFile(c);
	deid.deleteSelect.doClick();
	assertArrayEquals(new File[] {a}, deid.fileView.getAllFiles());
	// The emptied "sub" folder node is gone, so it can no longer be selected.
	assertFalse(deid.fileView.selectFile(c.getParentFile()));
	deid.fileView.selectFile(a);
	deid.deleteSelect.doClick();
	// Only the root row is left once the last file goes.
	assertEquals(1, deid.fileView.tree.getRowCount());
    }

    @Test
    public void selectKeywordsFromOneFile() throws Exception {
	DeID deid = startDeID();
	Thread t = run(deid.keySelect::doClick);
	// With nothing listed, the selector refuses to open and says so in a one-button dialog.
	assertEquals("Select a single FCS file", press("OK?"));
	t.join();
	// SET2 comes first, so the values shown come from the first segment: lab2 and p2.
	drop(deid.fileView, fcs(tmp.getRoot(), "a.fcs", SET2, SET1));
	t = run(deid.keySelect::doClick);
	press("Cancel");
	t.join();
	// Cancel keeps the list as it was, CASE NUMBER too, though the file has no such keyword
	assertEquals("[$SRC, SAMPLE ID, CASE NUMBER]", deid.keyListModel.toString());
	t = run(deid.keySelect::doClick);
	KeywordSelector[] ks = new KeywordSelector[1];
	waitUntil(() -> Arrays.stream(Window.getWindows())
		  .anyMatch(w -> w instanceof KeywordSelector && w.isShowing() && (ks[0] = (KeywordSelector) w) != null));
	// Keywords are sorted and merged from both segments.
	assertEquals("[$NEXTDATA, $P1N, $SRC, $SRCX, OPERATOR, SAMPLE ID]", ks[0].inListModel.toString());
	// keywords come from every segment, and one that no segment holds is still taken
	ks[0].addOutKey("OPERATOR");
	ks[0].addOutKey("CASE NUMBER");
	// A keyword that no segment holds is listed with a null value.
	assertEquals("[$SRC = lab2, CASE NUMBER = null, OPERATOR = bob, SAMPLE ID = p2]", ks[0].outListModel.toString());
	ks[0].outList.setSelectedIndex(1);
	ks[0].deleteSelect.doClick();
	ks[0].outList.setSelectedIndex(0);
	// Removes $SRC and then CASE NUMBER; index 1 is chosen first so that index 0 still points at
	// $SRC after the removal.
	ks[0].deleteSelect.doClick();
	press("Set");
	t.join();
	assertEquals("[OPERATOR, SAMPLE ID]", deid.keyListModel.toString());
	// OPERATOR, found only in the first segment, stays chosen when the selector opens again
	t = run(deid.keySelect::doClick);
	press("Set");
	t.join();
	assertEquals("[OPERATOR, SAMPLE ID]", deid.keyListModel.toString());
    }

    @Test
    public void browseFillsFolderField() throws Exception {
	DeID deid = startDeID();
	File dir = tmp.newFolder("out");
	Thread t = run(deid.browseB::doClick);
	// fc is created by the click, so the wait checks for null before it checks that the chooser is
	// showing.
	waitUntil(() -> deid.fc != null && deid.fc.isShowing());
	// The chooser is driven on the event thread, and approving it ends the modal wait in the
	// clicking thread.
	SwingUtilities.invokeAndWait(() -> {
		deid.fc.setSelectedFile(dir);
		deid.fc.approveSelection();
	    });
	t.join();
	assertEquals(dir.getPath(), deid.folderA.getText());
    }

    @Test
    public void proceedWritesScrubbedCopyBesideOriginalOnce() throws Exception {
	DeID deid = startDeID();
	File in = fcs(tmp.getRoot(), "a.fcs", SET1, SET2);
	String original = new String(Files.readAllBytes(in.toPath()), StandardCharsets.ISO_8859_1);
	drop(deid.fileView, in);
	// Processes the files without a dialog when every file succeeds, so this click runs on the
	// test thread.
	deid.bStart.doClick();
	File out = new File(tmp.getRoot(), "dIa.fcs");
	// Blanking replaces each value with spaces of the same length, so every offset in the file
	// stays valid.
	assertEquals(original.replace("/lab1/", "/    /").replace("/p1/", "/  /")
		     .replace("/lab2/", "/    /").replace("/p2/", "/  /"),
		     new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1));
	assertNull(deid.fileView.getAllFiles());
	// an existing target is kept as it is, and its original stays listed
	Files.write(out.toPath(), "kept".getBytes());
	drop(deid.fileView, in);
	Thread t = run(deid.bStart::doClick);
	assertTrue(press("OK?").startsWith("Not all files were processed"));
	t.join();
	assertEquals("kept", new String(Files.readAllBytes(out.toPath())));
	assertArrayEquals(new File[] {in}, deid.fileView.getAllFiles());
	// a file cut short within its second data set is not written, and stays listed
	File cut = new File(tmp.getRoot(), "b.fcs");
	// The 252-byte file is cut to 242, losing its last four data bytes and the end of the second
	// TEXT.
	Files.write(cut.toPath(), Arrays.copyOf(original.getBytes(StandardCharsets.ISO_8859_1), original.length() - 10));
	// Removes the still-listed original, so only the cut file is processed.
	deid.fileView.deleteSelectedFile();
	drop(deid.fileView, cut);
	t = run(deid.bStart::doClick);
	assertTrue(press("OK?").startsWith("Not all files were processed"));
	t.join();
	assertFalse(new File(tmp.getRoot(), "dIb.fcs").exists());
	assertArrayEquals(new File[] {cut}, deid.fileView.getAllFiles());
    }

    @Test
    public void emptyPrefixNeedsFolderAndConfirmation() throws Exception {
	DeID deid = startDeID();
	File in = fcs(tmp.newFolder("in"), "a.fcs", SET1);
	File outDir = tmp.newFolder("out");
	drop(deid.fileView, in);
	deid.preTextA.setText("");
	Thread t = run(deid.bStart::doClick);
	// With no prefix and no folder, the copy would replace the original, so the program refuses to
	// start.
	assertTrue(press("OK?").startsWith("If no text is prepended"));
	t.join();
	deid.folderA.setText(outDir.getPath());
	t = run(deid.bStart::doClick);
	assertTrue(press("Cancel").startsWith("CAUTION!"));
	t.join();
	// Cancel at the confirmation writes nothing.
	assertEquals(0, outDir.list().length);
	t = run(deid.bStart::doClick);
	press("Continue");
	t.join();
	// The copy keeps the original's name in the other folder, and blanking keeps its size.
	assertEquals(Files.size(in.toPath()), new File(outDir, "a.fcs").length());
	assertNull(deid.fileView.getAllFiles());
    }

    @Test
    public void isFCSNeedsVersionAtStart() throws Exception {
	assertTrue(FileSpec.isFCS(fcs(tmp.getRoot(), "a.fcs", SET1).getPath()));
	Files.write(tmp.newFile("b").toPath(), " FCS3.0   ".getBytes());
	Files.write(tmp.newFile("c").toPath(), "FCSthree  ".getBytes());
	assertFalse(FileSpec.isFCS(new File(tmp.getRoot(), "b").getPath()));
	assertFalse(FileSpec.isFCS(new File(tmp.getRoot(), "c").getPath()));
	// A folder is rejected as well.
	assertFalse(FileSpec.isFCS(tmp.getRoot().getPath()));
    }

    @Test
    public void helpOpensAgainAfterClosing() throws Exception {
	DeID deid = startDeID();
	deid.helpItem.doClick();
	assertTrue(deid.helper.isShowing());
	// Sends the same event as the title bar's close button, which only hides the help window, so
	// it can be shown again.
	deid.helper.dispatchEvent(new WindowEvent(deid.helper, WindowEvent.WINDOW_CLOSING));
	assertFalse(deid.helper.isVisible());
	deid.helpItem.doClick();
	assertTrue(deid.helper.isShowing());
    }

    @Test
    public void quitEndsTheProgram() throws Exception {
	DeID deid = startDeID();
	System.setSecurityManager(new SecurityManager() {
		// Allows every other check, so that setSecurityManager(null) in finally can still remove
		// this manager.
		public void checkPermission(Permission p) {}
		// Turns System.exit into an exception that carries the status.
		public void checkExit(int status) { throw new SecurityException("exit " + status); }
	    });
	try {
	    deid.quitItem.doClick();
	    fail("Quit did not exit");
	}
	catch (SecurityException ex) {
	    assertEquals("exit 0", ex.getMessage());
	}
	finally {
	    System.setSecurityManager(null);
	}
    }
}
