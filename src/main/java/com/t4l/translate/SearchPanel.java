/*
 * Builds a one-row search bar and turns its clicks and keystrokes into ActionEvents whose source
 * is the panel and whose id says what happened, then hands each event to every registered
 * listener. All button presses go through one shared listener, which maps the source button to
 * CLOSE_EVENT, NEXT_EVENT or PREVIOUS_EVENT. Each key release in the find field fires
 * CHANGE_SEARCH_EVENT. The panel does no searching itself: listeners read the query with getText
 * and report results through setAlertMessage and setAlertVisible.
 */
package com.t4l.translate;

import com.t4l.swing.ToolbarButton;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

// A search bar with a find field, next/previous buttons and an alert label.
public class SearchPanel extends JPanel {
	/**
	 * A counter used by the event ids below in declaration order, giving CLOSE_EVENT 0, NEXT_EVENT
	 * 1, PREVIOUS_EVENT 2 and CHANGE_SEARCH_EVENT 3.
	 */
	private static int idctr = 0;
	
	public static int CLOSE_EVENT = idctr++;
	public static int NEXT_EVENT = idctr++;
	public static int PREVIOUS_EVENT = idctr++;
	public static int CHANGE_SEARCH_EVENT = idctr++;
	
	ToolbarButton closeButton;
	JLabel findLabel = new JLabel("Find:");
	JTextField findField = new JTextField(10);
	ToolbarButton nextButton;
	ToolbarButton prevButton;
	JLabel alertLabel = new JLabel("Alert Message");
	
	Vector actionListeners = new Vector();
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			
			ActionEvent evt = null;
			
			if(obj == closeButton) {
				evt = new ActionEvent(SearchPanel.this, CLOSE_EVENT, "close");
			} else if(obj == nextButton) {
				evt = new ActionEvent(SearchPanel.this, NEXT_EVENT, "next");
			} else if(obj == prevButton) {
				evt = new ActionEvent(SearchPanel.this, PREVIOUS_EVENT, "previous");
			}
			
			// A source other than the three buttons produces no event.
			if(evt != null) {
				fireActionListeners(evt);
			}
			
		}
	};
	
	public SearchPanel() {
		super(new GridBagLayout());
		
		setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		
		alertLabel.setIcon( new ImageIcon( SearchPanel.class.getResource("resources/icon_alert.gif") ) );
		alertLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
		// Stays hidden until a listener calls setAlertVisible(true), and its placeholder text is
		// replaced through setAlertMessage.
		alertLabel.setVisible(false);
		
		// Pins the minimum to the ten-column preferred size, so GridBagLayout keeps the field at
		// full width instead of shrinking it when the bar is squeezed.
		findField.setMinimumSize(findField.getPreferredSize());
		
		String closeDesc = "Close search.";
		closeButton = new ToolbarButton( new ImageIcon( SearchPanel.class.getResource("resources/icon_close.gif") ), closeDesc );
		
		String nextDesc = "Find the next occurance.";
		nextButton = new ToolbarButton( new ImageIcon( SearchPanel.class.getResource("resources/icon_down.gif") ), nextDesc );
		nextButton.setText("Find Next");
		nextButton.setHorizontalTextPosition(SwingConstants.TRAILING);
		
		String prevDesc = "Find the previous occurance.";
		prevButton = new ToolbarButton( new ImageIcon( SearchPanel.class.getResource("resources/icon_up.gif") ), prevDesc );
		prevButton.setText("Find Previous");
		prevButton.setHorizontalTextPosition(SwingConstants.TRAILING);
		
		closeButton.addActionListener( actionListener );
		nextButton.addActionListener( actionListener );
		prevButton.addActionListener( actionListener );
		
		findField.addKeyListener( new KeyListener() {
			public void keyTyped(KeyEvent e) { }
			public void keyPressed(KeyEvent e) { }
			public void keyReleased(KeyEvent e) {
				// Fires on every release, including arrows or a lone modifier. The command string
				// is the numeric key code and the modifiers are passed along, so a listener can
				// tell Enter (10) from ordinary typing.
				ActionEvent evt = new ActionEvent(SearchPanel.this, CHANGE_SEARCH_EVENT, ""+e.getKeyCode(), e.getModifiers());
				fireActionListeners(evt);
			}
		} );
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.anchor  	 = GridBagConstraints.WEST;
        gbc.fill    	 = GridBagConstraints.NONE;
        gbc.gridheight   = 1;
        gbc.gridwidth    = 1;
        gbc.gridx        = 0;
        gbc.gridy        = 0;
        gbc.insets		 = new Insets(2, 2, 2, 2);
        gbc.ipadx        = 0;
        gbc.ipady        = 0;
        gbc.weightx      = 0;
        gbc.weighty      = 0;
		
		// Columns 0 to 5 hold close, label, field, next, previous and alert, and only the field
		// fills its cell horizontally.
		add( closeButton, gbc );
		gbc.gridx++;
		add( findLabel, gbc );
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx++;
		add( findField, gbc );
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx++;
		add( nextButton, gbc );
		gbc.gridx++;
		add( prevButton, gbc );
		gbc.gridx++;
		add( alertLabel, gbc );
		
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 4;
		gbc.weightx = 1;
		// An empty filler placed in column 4; it has the only nonzero weightx, so all spare width
		// goes to that column.
		add( new JPanel(), gbc );
		
	}
	
	public void addActionListener( ActionListener a ) {
		// Duplicate registrations are ignored, so a listener is never notified twice for one
		// event.
		if( actionListeners.contains( a ) == false ) {
			actionListeners.add( a );
		}
	}
	
	public void fireActionListeners(ActionEvent e) {
		// Listeners run in registration order on the caller's thread. The size is re-read on each
		// pass, so a listener added during dispatch is also called for the current event.
		for(int i = 0; i < actionListeners.size(); i++) {
			ActionListener a = (ActionListener)actionListeners.get(i);
			a.actionPerformed(e);
		}
	}
	
	public void setText( String txt ) {
		findField.setText( txt );
	}
	
	public String getText() {
		return findField.getText();
	}
	
	/**
	 * Sets the alert message.
	 */
	public void setAlertMessage(String message) {
		alertLabel.setText(message);
	}
	
	public void setAlertVisible(boolean b) {
		alertLabel.setVisible( b );
	}
}
