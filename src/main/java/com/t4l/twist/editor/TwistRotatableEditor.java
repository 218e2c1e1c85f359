/*
 * Adds a rotate item to the object menu that asks for a number and rotates by it. rotate() shows
 * an input dialog, ignores a cancel or an empty answer, parses the text as a float and passes it
 * to the inherited three-argument rotate with false and null. Text that does not parse brings up
 * an error dialog quoting the input. There is no panel: getPanel returns null and updatePanel does
 * nothing.
 */
package com.t4l.twist.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.RotatableEditor;
import com.t4l.swing.MessageDialog;
import com.t4l.twist.Twist;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TwistRotatableEditor extends RotatableEditor {
	ApplicationFrame frame;
    Strings strings = Twist.editorStrings;
	public TwistRotatableEditor(ApplicationFrame frame) {
		super(frame);
		this.frame = frame;
		rotateItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					rotate();
				}
			}
		);
	}
	/**
	 * Although declared after the constructor, this initializer runs before the constructor body,
	 * so the listener added there has an item to attach to.
	 */
	JMenuItem rotateItem = new JMenuItem(strings.get("ROTATE_MENU_ITEM"));

	public void rotate() {
		String title = strings.get("ROTATE_DIALOG_TITLE");
		String prompt = strings.get("ROTATE_DIALOG_PROMPT");
		String inputValue = JOptionPane.showInputDialog(
			frame,
			prompt,
			title,
			JOptionPane.QUESTION_MESSAGE
		);
		// A null value means the dialog was cancelled; that and an empty string both end without
		// rotating.
		if(inputValue == null || inputValue.length()==0) {
		} else {
			try {
				// For example, "45" gives 45.0f and " 45 " parses the same because surrounding
				// whitespace is trimmed, but "45deg" throws and reaches the error dialog.
				float f = Float.parseFloat(inputValue);
				rotate(f, false, null);
			} catch(NumberFormatException e) {
				MessageDialog.showErrorDialog(frame, "The text \"" + inputValue + "\" was not a recognizable number.");
			}
		}
	}

	public JPanel getPanel() {
		return null;
	}
	public void updatePanel() {}

	public void updateObjectMenu(JMenu objectMenu) {
		// A separator goes in only when the menu already has items, so an otherwise empty menu
		// does not start with one.
		if(objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}
		objectMenu.add(rotateItem);
	}
}
