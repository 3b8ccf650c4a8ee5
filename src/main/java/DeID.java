/*
 * Builds a Swing window for blanking chosen TEXT header keywords in a list of FCS files and
 * writing edited copies under a prefixed name or into another folder. The constructor assembles
 * the menus and three side-by-side panels, then shows the frame. Every button and menu item
 * reports to actionPerformed, which works out which control fired. The keys array is shared state:
 * setKeywords seeds it, the keyword selector replaces it, setList mirrors it in the visible list,
 * and wipeEm applies it. The Proceed button checks the prefix and folder, then wipeEm clears and
 * writes each file through FileSpec.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * Frame in which just text (TEXT) header keywords of FCS files
 * are edited with the intent of preventing accidental revelation
 * of associated data.
 */


public class DeID extends JFrame
    implements ActionListener
{
    public static final String BLANK = "";
    public static final String DEFPRETEXT = "dI";
    /**
     * Its 32 entries set both the capacity of keys and the maximum count passed to the selector;
     * the three named keywords are the defaults, and the BLANK slots are left out of the visible
     * list and skipped by FileSpec's matcher.
     */
    public static final String[] KEYCOLNAMES = {"$SRC", "SAMPLE ID", "CASE NUMBER",
						BLANK, BLANK, BLANK, BLANK, BLANK,
						BLANK, BLANK, BLANK, BLANK,
						BLANK, BLANK, BLANK, BLANK, BLANK,
						BLANK, BLANK, BLANK, BLANK, BLANK,
						BLANK, BLANK, BLANK, BLANK, BLANK,
						BLANK, BLANK, BLANK, BLANK, BLANK};
    public static final Dimension SIZE = new Dimension(170, 160);
    public static final int PRETEXTSIZE = 10;
    public static final int FOLDERSIZE = 22;
    public static final String FILEHINT = "Select or Create Folder";

    private KeywordSelector kSel;
    private Message msg;

    JButton bStart;		// the buttons
    JButton keySelect;
    JButton deleteSelect;
    JButton browseB;
    FileViewPanel fileView;
    Container mycp;
    DefaultListModel keyListModel;
    JList keyList;
    JTextField preTextA;
    JTextField folderA;
    FileDialog fd;
    JFileChooser fc;
    HelpBox helper;
    /**
     * Static, so all DeID frames share one bar; each constructor adds its own File and Help menus
     * to it.
     */
    static final JMenuBar mainMenuBar = new JMenuBar( );
    protected JMenu fileMenu;
    protected JMenu helpMenu;
    protected JMenuItem quitItem;
    protected JMenuItem helpItem;

    private String [] keys;
    private String preText;
    private String outFolder;


    public DeID() {
	super("FCS file de-Identifier v2.0");

	setJMenuBar( mainMenuBar );
	fileMenu = new JMenu( "File" );
	mainMenuBar.add( fileMenu );
	fileMenu.addSeparator();
	quitItem = new JMenuItem( "Quit" );
	// actionPerformed tests both this command and the item text "Quit", so renaming either one
	// makes the item do nothing.
	quitItem.setActionCommand( "File" );
	quitItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) );
	quitItem.addActionListener( this );
	fileMenu.add( quitItem );
	helpMenu = new JMenu( "Help" );
	mainMenuBar.add( helpMenu );
	helpItem = new JMenuItem( "deID Help..");
	helpItem.setActionCommand( "Help" );
	helpItem.addActionListener( this );
	helpMenu.add( helpItem );
	mycp = getContentPane();
	JPanel centre = new JPanel();
	centre.setLayout(new BoxLayout(centre, BoxLayout.X_AXIS));

	// the centre is a horizontal box of three panels
	// ==============================================

	// left panel is file-view panel plus delete button
	fileView = new FileViewPanel();
	fileView.setAlignmentY(JComponent.TOP_ALIGNMENT);
	centre.add(fileView);
	JPanel delPan = new JPanel();
	delPan.setBorder(BorderFactory.createEmptyBorder(50, 0, 0, 0));
	delPan.setAlignmentY(JComponent.TOP_ALIGNMENT);
	URL deleteImageURL = DeID.class.getResource("images/delete.gif");
	deleteSelect = new JButton(new ImageIcon(deleteImageURL));
	deleteSelect.addActionListener( this );
	deleteSelect.setToolTipText("Delete the selected file from the list");
	deleteSelect.setAlignmentY(JComponent.TOP_ALIGNMENT);
	delPan.add(deleteSelect);
	centre.add(delPan);
	centre.add(Box.createRigidArea(new Dimension(20, 0)));

	// centre-left panel is list of keywords and select button
	JPanel keyView = new JPanel();
	keyView.setLayout(new BoxLayout(keyView, BoxLayout.Y_AXIS));
	JLabel keyL = new JLabel("Keywords to be scrubbed:");
	keyL.setAlignmentX(JComponent.LEFT_ALIGNMENT);
	keyView.add(keyL);
	// keys must be allocated before setKeywords, because that method copies only as many entries
	// as keys can hold.
	keys = new String [KEYCOLNAMES.length];
	setKeywords(KEYCOLNAMES);
	// The model must exist before setList fills it and before the JList is built on it.
	keyListModel = new DefaultListModel();
	setList();
	keyList = new JList(keyListModel);
	keyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	JScrollPane keyScroller = new JScrollPane(keyList);
	keyScroller.setMinimumSize(SIZE);
	keyScroller.setPreferredSize(SIZE);
	keyScroller.setAlignmentX(JComponent.LEFT_ALIGNMENT);
	keyView.add(keyScroller);
	keySelect = new JButton("Select keywords");
	keySelect.addActionListener( this );
	keySelect.setAlignmentX(JComponent.LEFT_ALIGNMENT);
	keyView.add(keySelect);
	keyView.setAlignmentY(JComponent.TOP_ALIGNMENT);
	centre.add(keyView);
	centre.add(Box.createRigidArea(new Dimension(20, 0)));

	// right panel has prepend text and output folder editors
	JPanel prependP = new JPanel();
	prependP.setLayout(new BoxLayout(prependP, BoxLayout.Y_AXIS));
	JLabel prependL = new JLabel("To prepend to scrubbed file name:");
	prependL.setAlignmentX(JComponent.LEFT_ALIGNMENT);
	prependP.add(prependL);
	preTextA = new JTextField(PRETEXTSIZE);
	preTextA.setText(DEFPRETEXT);
	// Capping the maximum at the preferred size stops BoxLayout from stretching the field across
	// the panel.
	preTextA.setMaximumSize(preTextA.getPreferredSize());
	preTextA.setAlignmentX(JComponent.LEFT_ALIGNMENT);
	prependP.add(preTextA);
	prependP.add(Box.createRigidArea(new Dimension(0,10)));
	JLabel folderL = new JLabel("Alternative folder to write scrubbed files:");
	folderL.setAlignmentX(JComponent.LEFT_ALIGNMENT);
	prependP.add(folderL);
	JPanel folderP = new JPanel();
	folderP.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	folderA = new JTextField(FOLDERSIZE);
	// Read-only, so the field is either empty or holds a path chosen through the Browse dialog.
	folderA.setEditable(false);
	folderA.setMaximumSize(folderA.getPreferredSize());
	folderP.add(folderA);
	browseB = new JButton("Browse..");
	browseB.addActionListener(this);
	folderP.add(browseB);
	folderP.setAlignmentX(JComponent.LEFT_ALIGNMENT);
	prependP.add(folderP);
	prependP.add(Box.createVerticalGlue());
	prependP.setAlignmentY(JComponent.TOP_ALIGNMENT);
	centre.add(prependP);
	centre.add(Box.createRigidArea(new Dimension(10, 0)));

	mycp.add(centre, BorderLayout.CENTER);

	JPanel south = new JPanel();
	south.setLayout(new FlowLayout(FlowLayout.LEFT));
	bStart = new JButton("Proceed with de-identification");
	bStart.addActionListener( this );
	south.add(bStart);
	mycp.add(south, BorderLayout.SOUTH);
	pack();
	setVisible(true);
	showMessage("Caution: It is good practice to back up all files before processing with DeID.");
    }

    public void actionPerformed(ActionEvent evt) {
	MessageOption option = null;
	boolean ok = true;
	Object target = evt.getSource();
	// Menu items are handled first and return early, so they never reach the button comparisons
	// below.
	if (target instanceof JMenuItem) {
	    JMenuItem mi = (JMenuItem) target;
	    String menuCommand = mi.getActionCommand();
	    if ( menuCommand.compareTo( "File" ) == 0 ) {
		if ( mi.getText().compareTo("Quit") == 0 ) System.exit(0);
	    }
	    else if (menuCommand.compareTo("Help") == 0) {
		if (mi.getText().compareTo("deID Help..") == 0) {
		    showHelp();
		}
	    }
	    return;		// done
	}
	if (target == bStart) {
	    File [] allFiles;
	    if ((allFiles = fileView.getAllFiles()) == null) return;
	    if (keys == null || keys.length <= 0) return;
	    ok = true;
	    preText = preTextA.getText().trim();
	    outFolder = folderA.getText().trim();
 	    // An empty folder becomes null, which makes FileSpec.writeNew write beside the original
 	    // file.
 	    if (outFolder != null && outFolder.length() == 0) outFolder = null;
	    // With no prefix and no folder, the new path would equal the original path; writeNew
	    // refuses an existing target, so this case is stopped with a message instead.
	    if (preText == null || preText.length() == 0) {
		if (outFolder == null) {
		    showMessage("If no text is prepended, files must be written to a new folder");
		    ok = false;
		}
		else {
		    option = new MessageOption(this, "CAUTION! If no text is prepended, " +
					       "the new files will have the original names. " +
					       "If this is your intention, press 'Continue'",
					       "Cancel", "Continue");
		    // Processing goes ahead only if the user presses Continue in the confirmation dialog.
		    ok = option.ok();
		}
	    }
	    if (ok) {
		// wipeEm reports false if any existing file failed to clear or write, but it still tries
		// every file in the list.
		if (!wipeEm(allFiles)) {
		    showMessage("Not all files were processed. Output files must " +
				"be have prepended names or be written to an accessible new folder");
		}
	    }
	}
	else if (target == keySelect) {
	    File selFile = fileView.getSingleSelectedFile();
	    if (selFile != null) {
		String path;
		if ((path = selFile.getPath()) != null) {
		    // The current keys are passed in so the selector can start from them, and its result
		    // replaces keys completely.
		    keys = selectKeywords(new FileSpec(path), keys, KEYCOLNAMES.length);
		    setList();
		}
	    }
	    else showMessage("Select a single FCS file");  // display
	}
	else if (target == deleteSelect) {
	    fileView.deleteSelectedFile();
	}
	else if (target == browseB) {
	    // The chooser is created once and reused, so later dialogs open in the folder used last
	    // time.
	    if (fc == null) {
		fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    }
	    File selFile;
	    if (fc.showSaveDialog (this) == JFileChooser.APPROVE_OPTION
		&& (selFile = fc.getSelectedFile()) != null) {
		String folder = null;
		if ((folder = selFile.getPath()) != null) {
		    folderA.setText(folder);
		}
	    }
	}
    }

    private void showHelp() {
	if (helper == null) helper = new HelpBox();
	helper.setVisible(true);
    }

    /**
     * Copies at most keys.length entries and drops any extras; slots past the end of inKeys keep
     * their old values. A null array leaves keys unchanged.
     */
    public void setKeywords(String[] inKeys) {
	if (inKeys == null) return;
	for (int i = 0; i < inKeys.length; i++) {
	    if (i < keys.length) keys[i] = inKeys[i];
	}
    }

    /**
     * Empties the model from the last index down, then adds only the non-empty keys; the defaults,
     * for example, give three rows.
     */
    private void setList() {
	int i = keyListModel.getSize();
	while (--i >= 0) keyListModel.remove(i);
	for (i = 0; i < keys.length; i++)
	    if (keys[i] != null && keys[i].length() > 0)
		keyListModel.addElement(keys[i]);
    }

    /**
     * The selector is built once and reused; it has to be set before it is shown, and its list is
     * read after setVisible returns.
     */
    public String [] selectKeywords(FileSpec fs, String[] keys, int maxCount) {
	if (kSel == null) kSel = new KeywordSelector(this);
	kSel.set(fs, keys, maxCount);
	kSel.setVisible(true);
	return kSel.getKeysList();
    }

    /**
     * Files that no longer exist are skipped and do not count as failures. Any other file that
     * fails stays in the list so it can be retried.
     */
    private boolean wipeEm(File [] files) {
	boolean selected;
	boolean ok = true;
	for(int i = 0; i < files.length; i++) {
	    if (!files[i].exists()) continue;
	    // The return value records whether the file was found in the view, so only a file that was
	    // selected gets removed after it succeeds.
	    selected = fileView.selectFile(files[i]);
	    FileSpec fs;
	    if ((fs = new FileSpec(files[i].getPath())) != null) {
		// The && means nothing is written when clearKeys returns false, which it does when a
		// header segment was not fully read. writeNew also fails if the target file already
		// exists.
		if (fs.clearKeys(keys) && fs.writeNew(preText, outFolder)) {
		    if (selected) fileView.deleteSelectedFile();
		}
		else ok = false;
	    }
	}
	return ok;
    }

    private void showMessage(String msgText) {
	// Each call makes a new Message and overwrites the reference to the previous one.
	msg = new Message(this, msgText);
    }


    public static void main(String[] args)
    {
	// The constructor builds and shows the window, so nothing more is needed here.
	new DeID();
    }

}
