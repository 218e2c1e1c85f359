/*
 * Gives a lock editor that shows no contextual canvas items and offers an unlock panel, with a
 * read-only wrapped message above a button that calls setLocked(false). A listener on the document
 * manager watches for actions whose source class name contains "setlockaction", ignoring case, and
 * then asks the editing panel to rebuild its main contents, so the view follows lock changes.
 */
package com.t4l.twist.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.LockEditor;
import com.t4l.twist.Twist;
import com.t4l.twist.TwistEditingPanel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class TwistLockEditor extends LockEditor {

	Strings strings = Twist.editorStrings;
	public boolean showContextualItemsForCanvas () {
		return false;
	}
	TwistEditingPanel tep;
	public TwistLockEditor(SelectionModel model, DocumentManager docManager, TwistEditingPanel tep) {
		super(model, docManager);
		this.tep = tep;
		docManager.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					if(src != null) {
						// The match is a case-insensitive substring test on the source's class
						// name, so any class whose name contains "SetLockAction" triggers the
						// refresh.
						if(src.getClass().getName().toLowerCase().indexOf("setlockaction") != -1) {
							TwistLockEditor.this.tep.updateMainContents();
						}
					}
				}
			}
		);
	}
	/**
	 * Field initializers run in textual order, so strings is already set when the panel reads its
	 * labels here.
	 */
	UnlockPanel unlockPanel = new UnlockPanel(this);

	static class UnlockPanel extends JPanel {
		JButton unlockButton;
		JTextArea textBox;
		ActionListener actionListener;
		final TwistLockEditor editor;
		public UnlockPanel(final TwistLockEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			unlockButton = new JButton(editor.strings.get("LOCK_UNLOCK_BUTTON"));
			textBox = new JTextArea(editor.strings.get("LOCK_DISPLAY_TEXT"));
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editor.setLocked(false);
				}
			};
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets = normalInsets;
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			add(textBox, c);
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			add(unlockButton, c);
			// Non-editable and non-opaque make the text area read as a label over the panel
			// background, while wrapping by word lets a long message span lines.
			textBox.setEditable(false);
			textBox.setOpaque(false);
			textBox.setLineWrap(true);
			textBox.setWrapStyleWord(true);
			textBox.setFont(new Font("Default", Font.PLAIN, 12));
			// A fixed 200 by 50 minimum and preferred size gives the wrapping text a set width to
			// wrap against in the grid layout.
			Dimension d = new Dimension(200, 50);
			textBox.setMinimumSize(d);
			textBox.setPreferredSize(d);
			unlockButton.addActionListener(actionListener);
		}
	}

	public JPanel getUnlockPanel() {
		return unlockPanel;
	}
}
