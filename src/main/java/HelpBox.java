/*
 * Shows a fixed block of usage text in a wrapped, read-only text area inside a scrolling window.
 * The window is placed and sized from the static fields, and both closing it and any action event
 * it receives only hide it, so one instance can be shown again as often as needed.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class HelpBox extends JFrame implements ActionListener {
    private static int myWidth = 600;
    private static int myHeight = 360;
    private static int myX = 400;
    private static int myY = 0;
    /**
     * Paragraphs are split by blank lines only, because the text area wraps long lines at word
     * boundaries.
     */
    private static String helpString =
"DeID is used to remove patient identification from flow cytometry standard (FCS) data files.  This is achieved by writing a copy of the data file with selected keyword values removed.\n" +
"\n" +
"Drag FCS files or folders containing them into the file list panel. The list may be trimmed by selecting a file and deleting it using the 'X' button.  \n" +
"\n" +
"Select one file as a sample and click 'Select keywords' to define the list of keywords to be cleared.  Caution: Don't remove key values provided by the cytometer; the file may become unreadable.  \n" +
"\n" +
"Enter one or more characters to be prepended to the written file names.  Leaving this field blank is allowed but not recommended as the written files may then be confused with the originals.  \n" +
"\n" +
"Optionally, browse to and select a new folder for writing the new files.  This is mandatory if no prepend text is entered.  \n" +
"\n" +
"This program copyright (c) 2013 Acme Labs. " +
"Written by Alex Sample (info@acme-labs.example).";

    public HelpBox() {
	super("DeID Help");
	JTextArea area = new JTextArea(helpString);
	area.setLineWrap(true);
	area.setWrapStyleWord(true);
	area.setEditable(false);
	JScrollPane jsp = new JScrollPane(area);
	getContentPane().add(jsp);

	// pack makes the frame displayable, and the fixed 600 by 360 size set after it replaces the
	// packed size.
	pack();
	setLocation(myX, myY);
    	setSize(myWidth, myHeight);
	setResizable(false);
	addWindowListener(new SymWindow());
    }
	
    /**
     * Hiding rather than disposing keeps the same window and text ready for a later
     * setVisible(true).
     */
    class SymWindow extends WindowAdapter {
	public void windowClosing(WindowEvent event) {
	    setVisible(false);
	}
    }
	
	/**
	 * Any action event delivered to this frame, such as a button it is registered on, closes the
	 * help by hiding it.
	 */
	public void actionPerformed(ActionEvent newEvent) { 
	    setVisible(false);
	}   
}
