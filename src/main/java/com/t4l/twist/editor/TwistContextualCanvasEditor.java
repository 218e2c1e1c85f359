/*
 * Adds canvas commands to the shared popup menu when the leading selection is a VisualCanvas, and
 * shows no panel of its own. The six menu items and their single listener are built on the first
 * updateContextualMenu call and reused after that. The zoom, ruler and guide items click the
 * frame's own menu items, the select item puts the frame's canvas into the selection model, and
 * the grid item drives the grid editor directly. Each call reads enabled and checked states again
 * from the frame and the grid editor before the menu opens.
 */
package com.t4l.twist.editor;

import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.twist.Twist;
import com.t4l.twist.TwistFrame;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class TwistContextualCanvasEditor extends Editor {

	/**
	 * Menu labels are looked up by key in the editor string table held by Twist.
	 */
	public static final Strings strings = Twist.editorStrings;

	TwistFrame twistFrame;
	TwistCanvasGridEditor gridEditor;

	JMenuItem editItem;
	JMenuItem zoomInItem;
	JMenuItem zoomOutItem;
	JCheckBoxMenuItem rulersItem;
	JCheckBoxMenuItem guidesItem;

	JCheckBoxMenuItem gridsItem;

	public TwistContextualCanvasEditor(SelectionModel model, TwistFrame twistFrame, TwistCanvasGridEditor gridEditor) {
		super(model);
		this.twistFrame = twistFrame;
		this.gridEditor = gridEditor;
	}

	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(Object obj) {
		return (obj instanceof VisualCanvas);
	}

	// Overriding the panel, as we have nothing to show.
	public JPanel getPanel() {
		return null;
	}

	public void updatePanel() {
	}

	public void updateContextualMenu(JPopupMenu menu, Object lastClicked) {
		// zoomInItem also serves as the flag that every item and the listener already exist, so
		// the items are created once and listeners are never added twice.
		if (zoomInItem == null) {
			editItem = new JMenuItem(strings.get("CANVAS_CONTEXTUAL_SELECT"));
			zoomInItem = new JMenuItem(strings.get("CANVAS_CONTEXTUAL_ZOOM_IN"));
			zoomOutItem = new JMenuItem(strings.get("CANVAS_CONTEXTUAL_ZOOM_OUT"));
			rulersItem = new JCheckBoxMenuItem(strings.get("CANVAS_CONTEXTUAL_SHOW_RULERS"));
			guidesItem = new JCheckBoxMenuItem(strings.get("CANVAS_CONTEXTUAL_SHOW_GUIDES"));
			gridsItem = new JCheckBoxMenuItem(strings.get("CANVAS_CONTEXTUAL_SHOW_GRID"));

			// One listener serves all six items and dispatches on the event source; clicking the
			// frame's items runs the frame's own handlers and keeps its check marks in charge.
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					if (src == zoomInItem) {
						twistFrame.zoomInItem.doClick();
					} else if (src == zoomOutItem) {
						twistFrame.zoomOutItem.doClick();
					} else if (src == guidesItem) {
						twistFrame.guidesItem.doClick();
					}

					else if (src == rulersItem) {
						twistFrame.rulersItem.doClick();
					} else if (src == editItem) {
						getSelectionModel().setSelection(new Object[] { twistFrame.getCanvas() });
					} else if (src == gridsItem) {
						// A JCheckBoxMenuItem toggles before firing its action, so isSelected
						// already holds the new grid state here.
						gridEditor.setGridVisible(gridsItem.isSelected());
					}
				}
			};
			editItem.addActionListener(actionListener);
			zoomInItem.addActionListener(actionListener);
			zoomOutItem.addActionListener(actionListener);
			rulersItem.addActionListener(actionListener);
			guidesItem.addActionListener(actionListener);
			gridsItem.addActionListener(actionListener);
		}

		// Select is disabled while the canvas is already selected, and the grid toggle is disabled
		// while the canvas is locked.
		editItem.setEnabled(!twistFrame.getCanvas().isSelected());
		gridsItem.setEnabled(!twistFrame.getCanvas().isLocked());

		menu.add(editItem);
		menu.add(zoomInItem);
		menu.add(zoomOutItem);
		menu.addSeparator();
		menu.add(rulersItem);
		menu.add(guidesItem);
		menu.add(gridsItem);

		// Check marks are copied on every call because rulers, guides and grid can also change
		// elsewhere between popups.
		rulersItem.setSelected(twistFrame.rulersItem.isSelected());
		guidesItem.setSelected(twistFrame.guidesItem.isSelected());
		gridsItem.setSelected(gridEditor.isGridVisible());

	}

}
