/*
 * Builds the text box editor panel: a row of four alignment buttons, plus a "convert to shape"
 * item for the object menu. A single action listener handles the buttons and the menu item. A
 * button press calls setAlignment with 0 to 3 and marks only that button as selected. It then
 * queues updatePanel on the event thread, so the buttons are re-read from the text box once the
 * current event is done. updatePanel records the leading selection through recordAlignment. If
 * that selection is a VisualTextBox, it sets the buttons from its alignment while isAdjusting
 * makes the listener ignore any events.
 */
package com.t4l.twist.editor;

import com.t4l.OSTricks;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.VisualTextBoxEditor;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.twist.Twist;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicToolBarUI;

public class TwistVisualTextBoxEditor extends VisualTextBoxEditor {

	Strings strings = Twist.editorStrings;
	
	public TwistVisualTextBoxEditor(SelectionModel sm, DocumentManager dm) {
		super(sm, dm);
		this.docManager = dm;
		selectionModel = sm;
		// This assignment runs after super, but strings is a field initializer and is already set,
		// so SimplePanel can read ed.strings.
		simplePanel = new TwistVisualTextBoxEditor.SimplePanel(this);
	}
	
	TwistVisualTextBoxEditor.SimplePanel simplePanel;
	SelectionModel selectionModel;
	DocumentManager docManager;
	
	public void updatePanel() {
		simplePanel.updatePanel();
	}
	
	/**
	 * Adds the same convertToShape item each time this is called, and that item shares the panel's
	 * action listener.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		simplePanel.adjustObjectMenu(objectMenu);
	}
	
	static class SimplePanel extends JPanel {
	
		Runnable updateRunnable;
		ActionListener actionListener;
		/**
		 * Set only while updatePanel changes the buttons' selected state, so any action events
		 * this causes do not call setAlignment again.
		 */
		boolean isAdjusting;
		JMenuItem convertToShape;

		ToolbarButton leftButton;
		ToolbarButton rightButton;
		ToolbarButton centerButton;
		ToolbarButton justifyButton;
		Toolbar toolbar;
		
		final TwistVisualTextBoxEditor editor;
	
		public SimplePanel(final TwistVisualTextBoxEditor ed) {
			super(new GridBagLayout());
			editor = ed;
			
			updateRunnable = new Runnable() {
				public void run() {
					updatePanel();
				}
			};
			
			// alignment values: 0 = left, 1 = center, 2 = right, 3 = justified
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (isAdjusting) return;
					// Only the alignment buttons set runLater; the convert item does not trigger a
					// refresh.
					boolean runLater = false;
					if (leftButton == e.getSource()) {
						editor.setAlignment(0);
						leftButton.setSelected(true);
						centerButton.setSelected(false);
						rightButton.setSelected(false);
						justifyButton.setSelected(false);
						runLater = true;
					}
					else if (centerButton == e.getSource()) {
						editor.setAlignment(1);
						leftButton.setSelected(false);
						centerButton.setSelected(true);
						rightButton.setSelected(false);
						justifyButton.setSelected(false);
						runLater = true;
					}
					else if (rightButton == e.getSource()) {
						editor.setAlignment(2);
						leftButton.setSelected(false);
						centerButton.setSelected(false);
						rightButton.setSelected(true);
						justifyButton.setSelected(false);
						runLater = true;
					}
					else if (justifyButton == e.getSource()) {
						editor.setAlignment(3);
						leftButton.setSelected(false);
						centerButton.setSelected(false);
						rightButton.setSelected(false);
						justifyButton.setSelected(true);
						runLater = true;
					}
					// This is a separate if, not part of the else chain, so the convert item is
					// checked even after the button tests fail.
					if (e.getSource() == convertToShape) {
						editor.convertToShape();
					}
					// The refresh is deferred rather than run here, so it reads the alignment
					// after the current event has been handled. If the model rejected or changed
					// the value, the buttons then show what the text box actually holds.
					if (runLater) SwingUtilities.invokeLater(updateRunnable);
				}
			};
			
			isAdjusting = false;			
			
			convertToShape = new JMenuItem(ed.strings.get("TEXT_CONVERT_TO_SHAPE_MENU"));
			convertToShape.addActionListener(actionListener);
			
			int inset = 1;
			// The usingMac flag is inherited. When it is set, the buttons get an inset of 4
			// instead of 1.
			if (usingMac) {
				inset = 4;
			}
			leftButton = new ToolbarButton("editor/resources/leftalign.png", null, ed.strings.get("TEXT_LEFT_ALIGNMENT"), inset, false, true);
			centerButton = new ToolbarButton("editor/resources/centeralign.png", null, ed.strings.get("TEXT_CENTER_ALIGNMENT"), inset, false, true);
			rightButton = new ToolbarButton("editor/resources/rightalign.png", null, ed.strings.get("TEXT_RIGHT_ALIGNMENT"), inset, false, true);
			justifyButton = new ToolbarButton("editor/resources/justifyalign.png", null, ed.strings.get("TEXT_JUSTIFIED_ALIGNMENT"), inset, false, true);
			leftButton.addActionListener(actionListener);
			centerButton.addActionListener(actionListener);
			rightButton.addActionListener(actionListener);
			justifyButton.addActionListener(actionListener);
			
			toolbar = new Toolbar();
			// On Windows the toolbar gets the basic toolbar UI in place of the one the look and
			// feel supplies.
			if (OSTricks.usingWindows) {
				toolbar.setUI(new BasicToolBarUI());
			}
			// The toolbar is made non-opaque with no background of its own, so the panel behind it
			// shows through.
			toolbar.setOpaque(false);
			toolbar.setBackground(null);
			toolbar.add(leftButton);
			toolbar.add(centerButton);
			toolbar.add(rightButton);
			toolbar.add(justifyButton);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(ed.strings.get("TEXT_ALIGNMENT_LABEL")), c);
			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.anchor = GridBagConstraints.WEST;
			add(toolbar, c);
		}
		
		public void adjustObjectMenu(JMenu objectMenu) {
			objectMenu.add(convertToShape);
		}
		
		public void updatePanel() {
			Object obj = editor.selectionModel.getLeadingSelection();
			// Runs for every leading selection, including null and objects that are not text
			// boxes, before the type check.
			editor.recordAlignment(obj);
			if (obj instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox)obj;
				int i = t.getAlignment();
				isAdjusting = true;
				// An alignment outside 0 to 3 matches no branch and leaves the buttons as they
				// were.
				if (i == 0) {
					leftButton.setSelected(true);
					centerButton.setSelected(false);
					rightButton.setSelected(false);
					justifyButton.setSelected(false);
				}
				else if (i == 1) {
					leftButton.setSelected(false);
					centerButton.setSelected(true);
					rightButton.setSelected(false);
					justifyButton.setSelected(false);
				}
				else if (i == 2) {
					leftButton.setSelected(false);
					centerButton.setSelected(false);
					rightButton.setSelected(true);
					justifyButton.setSelected(false);
				}
				else if (i == 3) {
					leftButton.setSelected(false);
					centerButton.setSelected(false);
					rightButton.setSelected(false);
					justifyButton.setSelected(true);
				}
				isAdjusting = false;
			}
		}
	
	}
	
	public JPanel getPanel() {
		return simplePanel;
	}
}
