/*
 * A close-shape editor that sets whether the selected shape is closed, using a panel checkbox and
 * a contextual menu item that share one listener. updatePanel copies the closed state of the
 * shape's first path into both controls while adjustingControls is raised, so the listener skips
 * them. A user toggle calls setShapesClosed on the selected document editor only when the
 * requested state differs from the first path's current state.
 */
package com.t4l.twist.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.CloseShapeEditor;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.twist.Twist;
import com.t4l.util.Strings;
import com.t4l.visual.VisualShape;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;

/**
 * <p>
 * Our version of the generic CloseShapeEditor, which pops up two controls to
 * close shapes, one in the controls panel and another in the contextual menu.
 * We change that by getting strings from our strings bundle.
 * </p>
 * 
 * 
 */
public class TwistCloseShapeEditor extends CloseShapeEditor {
	public static final Strings strings = Twist.editorStrings;

	JCheckBoxMenuItem menuItem = new BetterCheckBoxMenuItem(strings
			.get("SHAPE_CLOSED_MENU")); //$NON-NLS-1$
	JCheckBox checkbox;
	JPanel panel;

	public TwistCloseShapeEditor(SelectionModel selectionModel,
			DocumentManager docManager) {
		super(selectionModel, docManager);
		menuItem.addItemListener(listener);
		checkbox = new JCheckBox(strings.get("SHAPE_CLOSED_BUTTON")); //$NON-NLS-1$
		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = normalInsets;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		panel.add(checkbox, c);
		checkbox.addItemListener(listener);
	}

	public JPanel getPanel() {
		return panel;
	}

	public void updatePanel() {
		VisualShape shape = getShape();
		if (shape == null)
			return;
		adjustingControls++;
		// A shape with no paths shows both controls unchecked.
		if (shape.getPathCount() > 0) {
			checkbox.setSelected(shape.isPathClosed(0));
			menuItem.setState(shape.isPathClosed(0));
		} else {
			checkbox.setSelected(false);
			menuItem.setSelected(false);
		}
		adjustingControls--;
	}

	/**
	 * Above zero while updatePanel sets the controls, so the listener ignores those changes.
	 */
	int adjustingControls = 0;

	ItemListener listener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			if (adjustingControls > 0)
				return;
			VisualShape shape = getShape();
			if (null == shape)
				return;
			// Only path 0 is checked: if it is open and the checkbox is ticked, closed is true and
			// differs from false, so setShapesClosed(true) runs. A toggle that matches the current
			// state changes nothing.
			boolean shouldBeActive = shape.isPathClosed(0);
			boolean closed;
			if (e.getSource() == checkbox)
				closed = checkbox.isSelected();
			else
				closed = menuItem.getState();
			if (closed == shouldBeActive)
				return;
			setShapesClosed(closed, getDocumentManager()
					.getSelectedDocumentEditor());
		}
	};
}
