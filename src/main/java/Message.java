/*
 * Modal one-button acknowledgement dialog that shows itself from its constructor, so construction
 * blocks until it is hidden. ok turns true only when the button is pressed; closing the window
 * leaves it false.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Message extends JDialog implements ActionListener {
    JFrame deID;
    JButton ackButton;
    boolean ok = false;

    public Message(JFrame deID, String msg) {
	this(deID, msg, "OK?");
    }

    Message(JFrame deID, String msg, String ack) {
	super(deID,"message",true);
	this.deID = deID;
	JPanel p1 = new JPanel();
	JLabel label = new JLabel(msg);
	p1.add(label);
	ackButton = new JButton(ack);
	ackButton.addActionListener(this);
	p1.add(ackButton);
	getRootPane().setDefaultButton(ackButton);
	getContentPane().add("North", p1);
	pack();
	setVisible(true);
    }

    /**
     * Each showing places the dialog at the owner's top-left corner, so deID must not be null.
     */
    public void setVisible(boolean visible) {
	if (visible) { 
	    setLocation(deID.getLocation());
	}
	super.setVisible(visible);
    }

    public boolean ok() { return ok; }

    /**
     * Short pauses bracket the hide on the event thread.
     */
    public void actionPerformed(ActionEvent e) {
	ok = true;
	try {
	    Thread.sleep(100);
	} catch (Exception e1) {}
	setVisible(false);      
	try {
	    Thread.sleep(100);
	} catch (Exception e1) {}
    }
    
}
