/*
 * Modal dialog for choosing keywords from the text segments of a file, where each segment's first
 * byte is a delimiter and the following fields alternate key and value. set must be called before
 * showing, since it fills the sorted, unique key names on the left, the preselected keys with
 * their values on the right, and the header bytes that addOutKey later searches. The arrow button
 * moves a key right and the delete button removes right-hand rows. After Set or Cancel hides the
 * dialog, getKeysList returns the right-hand names, or the keys passed to set when cancelled.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class KeywordSelector extends JDialog implements ActionListener {
    public static final Dimension SIZE = new Dimension(200, 200);
    JButton okB, canB, enterKey, deleteSelect;
    /**
     * inList holds plain key names; outList holds Keyword rows with name and value.
     */
    JList inList, outList;
    DefaultListModel inListModel, outListModel;

    Container mycp;

    private DeID di;
    private FileSpec fs;

    /**
     * Upper bound on outList rows, enforced only by addOutKey.
     */
    private int maxCount;

    private String[] inKeys;
    private boolean cancelled = false;

    /**
     * One byte row per text segment from the last set call, in segment order.
     */
    private byte[][] headers;

    public KeywordSelector(DeID di) {
	// Modal, so showing the dialog blocks the caller until Set or Cancel hides it.
	super(di,"Keyword Selector",true);
	JScrollPane inScroller, outScroller;
	mycp=getContentPane();
	mycp.setLayout(new BorderLayout());

	JPanel centreP = new JPanel();
	centreP.setLayout(new FlowLayout(FlowLayout.LEFT,0,1));
	inListModel = new DefaultListModel();
	inList = new JList(inListModel);
	inList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	inScroller = new JScrollPane(inList);
	inScroller.setMinimumSize(SIZE);
	inScroller.setPreferredSize(SIZE);

	// Falls back to a text arrow when the image resource is absent.
	URL forwardImageURL = DeID.class.getResource("images/forward.gif");
	if (forwardImageURL != null) 
	    enterKey = new JButton(new ImageIcon(forwardImageURL));
	else
	    enterKey = new JButton(">");

	enterKey.addActionListener(this);
	enterKey.setToolTipText("Add selected keyword to the list");

	outListModel = new DefaultListModel();
	outList = new JList(outListModel);
	outList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	outScroller = new JScrollPane(outList);
	outScroller.setMinimumSize(SIZE);
	outScroller.setPreferredSize(SIZE);

	URL deleteImageURL = DeID.class.getResource("images/delete.gif");
	deleteSelect = new JButton(new ImageIcon(deleteImageURL));
	
	deleteSelect.addActionListener(this);
	deleteSelect.setToolTipText("Delete the selected keyword from the list");


	centreP.add(inScroller);
	centreP.add(enterKey);
	centreP.add(outScroller);
	centreP.add(deleteSelect);
	JPanel butP = new JPanel();
	butP.setLayout(new BoxLayout(butP, BoxLayout.X_AXIS));
	okB = new JButton("Set");
	okB.addActionListener(this);
	canB = new JButton("Cancel");
	canB.addActionListener(this);

	butP.add(Box.createHorizontalGlue());
	butP.add(okB);
	butP.add(canB);

	mycp.add("Center",centreP);
	mycp.add("South",butP);
	// Repaints both lists each time the dialog gains focus.
	addWindowListener(new WindowAdapter() {
	    public void windowActivated(WindowEvent e) {repaintLists();}
	});
    }

    /**
     * Both lists and headers are rebuilt only when fs has at least one text segment; otherwise the
     * previous contents stay.
     */
    public void set(FileSpec fs, String[] keys, int max) {
	int l, m, n, index;

	maxCount = max;
	this.fs = fs;


	Vector segs;
	if ((segs = fs.getTextSegments()) != null && segs.size() > 0){
	    headers = new byte[segs.size()][];
	    inListModel.clear();
	    outListModel.clear();
	    Vector found = new Vector();	// keys already in the output list
	    for (index = 0; index < segs.size(); index++) {
		TextSegment aSeg = (TextSegment) segs.get(index);
		headers[index] = aSeg.getText();
		
		int lngth = headers[index].length;
		byte dlt = headers[index][0];
		l = 0;
		// With "/A/1/B/2/" and '/' as delimiter, m stops at 2 giving key "A", n stops at 4 past
		// value "1", l becomes 4, the next pass gives "B" and stops at 8, and the last pass finds
		// no delimiter and ends.
		while (l < lngth) {
		    for (m = ++l; m < lngth && headers[index][m] != dlt; m++)
			;
		    // A trailing key with no closing delimiter is skipped.
		    if (m < lngth) {
			boolean done = false;
			String keyName = new String(headers[index], l, m-l).trim();
			if (keyName != null && keyName.length() > 0) {
			    if (inListModel != null) {
				// Insertion sort: the key goes before the first larger entry, is dropped when
				// equal, and is appended when none is larger, so inList stays sorted and free of
				// duplicates across all segments.
				for (int i = 0; i < inListModel.size(); i++) {
				    if (done = keyName.compareTo((String)inListModel.get(i)) < 0) { // insert key
					inListModel.insertElementAt(keyName, i);
					break;
				    } else if (done = keyName.compareTo((String)inListModel.get(i)) == 0) {
					break;
				    }
				}
				if (!done) {
				    inListModel.addElement(keyName);
				}
			    }
			}
			  
		    } 
		    // look for end of value
		    for (n = ++m; n < lngth && headers[index][n] != dlt; n++)
			;
		    l = n;
		}
		// set up output list: each key found is listed once, with its value from the first
		// segment that holds it.
		String k;
		// Rows follow the order of keys per segment; a key that extractS finds in no segment gets
		// no row and so drops out.
		if (keys != null) {
		    for (l = 0; l < keys.length; l++) {
			if (keys[l] != null && keys[l].length() > 0 && !found.contains(keys[l])) 
			    if ((k = FileSpec.extractS(headers[index], keys[l].getBytes(), dlt)) != null) {
				outListModel.addElement(new Keyword(keys[l], k));
				found.add(keys[l]);
			    }
		    }
		}
	    }
	} 
	// Cancel hands back the keys passed in, so the list in effect before stays as it was.
	cancelled = false;
	// Kept as the same array reference.
	inKeys = keys;
	pack();
	
    }


    private void repaintLists() {
	inList.repaint();
	outList.repaint();
    }

    public void actionPerformed(ActionEvent evt) {
	Object target = evt.getSource();
	// Both buttons only hide the dialog; the caller reads the outcome afterwards through
	// getKeysList.
	if (target==okB) {
	    cancelled = false;
	    setVisible(false);
	} else if (target==canB) {
	    cancelled = true;
	    setVisible(false);
	} else if (target==enterKey) {
	    addOutKey((String) inList.getSelectedValue());
	} else if (target==deleteSelect) {
	    deleteSelection();
	}
    }

    /**
     * Keeps outList sorted by name: the loop returns on a duplicate or stops at the first larger
     * name, leaving i as the insert position; with "A" and "C" listed, adding "B" stops at i = 1.
     * A null key or a full list does nothing.
     */
    public void addOutKey(String k) {
	int i;
	if (k != null && outListModel.getSize() < maxCount) {
	    for (i = 0; i < outListModel.getSize(); i++) {
		int compare;
		if ((compare = k.compareTo(((Keyword) outListModel.elementAt(i)).name)) == 0) {
		    return;
		} else if (compare < 0) break;
	    }
	    int n;
	    String kv = null;
	    // Takes the value from the first header that holds the key; null if none does.
	    for (n = 0; n < headers.length && (kv = FileSpec.extractS(headers[n], k.getBytes(), headers[n][0])) == null; n++) {
	    }
	    outListModel.add(i, new Keyword(k, kv));
	}
    }
    

    /**
     * Removes from the highest index down so each removal leaves lower indices unchanged; with no
     * selection both indices are -1 and nothing is removed.
     */
    public void deleteSelection() {
	// loop through outlist and choose selected rows
	int max = outList.getMaxSelectionIndex();
	int min = outList.getMinSelectionIndex();
	for (int i = max; i >= min && i >= 0; i--) {
	    outListModel.remove(i);
	}
    }


    public String[] getKeysList() {
	if (cancelled) return inKeys;
	if (outListModel != null) {
	    int size = outListModel.getSize();
	    String[] list  = new String[size];
	    for (int i = 0; i < size; i++) list[i] = 
		((Keyword) (outListModel.elementAt(i))).name;
	    return list;
	}
	return null;
    }

    
}
