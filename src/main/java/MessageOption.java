/*
 * Modal two-button question dialog that shows itself from its constructor and blocks until hidden,
 * beeping on each showing. ok is reset to false whenever it is shown and turns true only when the
 * OK button is pressed, so closing the window counts as a refusal. The same instance can ask again
 * after setMessage and setVisible(true).
 */
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MessageOption extends JDialog implements ActionListener {
    JFrame deID;
    JButton cancelButton;
    JButton okButton;
    JLabel label;
    boolean ok = false;

    public MessageOption(JFrame deID, String msg) {
	this(deID, msg, "Cancel", "OK");
    }

    public MessageOption(JFrame deID, String msg, String canS, String okS) {
	super(deID,"message",true);
	this.deID = deID;
	JPanel p1 = new JPanel();
	label = new JLabel(msg);
	p1.add(label);
	cancelButton = new JButton(canS);
	cancelButton.addActionListener(this);
	p1.add(cancelButton);
	okButton = new JButton(okS);
	okButton.addActionListener(this);
	p1.add(okButton);
	// Pressing Enter answers OK.
	getRootPane().setDefaultButton(okButton);
	getContentPane().add("North", p1);
	pack();
	setVisible(true);
    }

    /**
     * Repacks so the dialog fits the new text.
     */
    public void setMessage(String msg) { label.setText(msg); pack(); }

    public void setVisible(boolean visible) {
	if (visible) { 
	    ok = false;
	    setLocation(deID.getLocation());
	    Toolkit.getDefaultToolkit().beep();
	} else {
	    try {
		Thread.sleep(100);
	    } catch (Exception e) {}
	}
	super.setVisible(visible);
	// Pauses of 100 ms run both before and after hiding.
	if (!visible) {
	    try {
		Thread.sleep(100);
	    } catch (Exception e) {}
	}
    }

    public boolean ok() { return ok; }

    /**
     * Cancel and OK both hide the dialog; only the source decides the answer.
     */
    public void actionPerformed(ActionEvent e) {
	ok = (e.getSource() == okButton);
	setVisible(false);      
    }
    
}
