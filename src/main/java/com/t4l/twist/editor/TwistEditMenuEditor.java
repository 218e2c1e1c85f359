/*
 * Adds edit commands to the shared popup menu for a clicked canvas or member: paste and select all
 * for a VisualCanvas, and cut, copy, delete and duplicate for a VisualMember. The items are built
 * on the first updateContextualMenu call and reused. Each call stores the clicked object in
 * contextualArray. When one of the four member items fires, the listener first selects that object
 * and then calls the frame's matching action, so the action runs on what was clicked rather than
 * on the earlier selection. The paste and select all items come ready-made from
 * TwistActions.makeContextualMenuItem and get no listener here.
 */
package com.t4l.twist.editor;

import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.twist.TwistActions;
import com.t4l.twist.TwistFrame;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class TwistEditMenuEditor extends Editor {

	TwistFrame twistFrame;

	public TwistEditMenuEditor(SelectionModel model, TwistFrame twistFrame) {
		super(model);
		this.twistFrame = twistFrame;
	}

	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualCanvas) {
			return true;
		}
		if (obj instanceof VisualMember) {
			return true;
		}
		return false;
	}

	// Overriding the panel, as we have nothing to show.
	public JPanel getPanel() {
		return null;
	}

	public void updatePanel() {
	}

	/**
	 * Holds the object from the latest updateContextualMenu call; it starts as an empty array
	 * rather than null.
	 */
	Object[] contextualArray = new Object[0];
	JMenuItem pasteItem;
	JMenuItem selectAllItem;
	JMenuItem cutItem;
	JMenuItem copyItem;
	JMenuItem deleteItem;
	JMenuItem duplicateItem;

	public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
		// pasteItem doubles as the flag that all items and the shared listener are built, so
		// listeners are attached only once.
		if (pasteItem == null) {
			TwistActions actions = twistFrame.getActions();
			pasteItem = actions.makeContextualMenuItem(actions.paste, false);
			selectAllItem = actions.makeContextualMenuItem(actions.selectAll, false);
			cutItem = new JMenuItem(actions.getContextualMenuItemName(actions.cut, false));
			copyItem = new JMenuItem(actions.getContextualMenuItemName(actions.copy, false));
			deleteItem = new JMenuItem(actions.getContextualMenuItemName(actions.delete, false));
			duplicateItem = new JMenuItem(actions.getContextualMenuItemName(actions.duplicate, false));

			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					// The clicked object is selected before the action runs, so the action acts on
					// it even if the selection was something else when the menu opened.
					select(contextualArray, false);
					if (src == copyItem) {
						// Each action gets a new ActionEvent whose source is the action itself,
						// with id 0 and the item's component name as the command.
						twistFrame.getActions().copy.actionPerformed(
								new ActionEvent(twistFrame.getActions().copy, 0, copyItem.getName()));
					} else if (src == cutItem) {
						twistFrame.getActions().cut.actionPerformed(new ActionEvent(twistFrame.getActions().cut, 0, cutItem
								.getName()));
					} else if (src == deleteItem) {
						twistFrame.getActions().delete.actionPerformed(new ActionEvent(twistFrame.getActions().delete, 0,
								deleteItem.getName()));
					} else if (src == duplicateItem) {
						twistFrame.getActions().duplicate.actionPerformed(new ActionEvent(twistFrame.getActions().duplicate, 0,
								duplicateItem.getName()));
					}
				}
			};
			copyItem.addActionListener(actionListener);
			cutItem.addActionListener(actionListener);
			deleteItem.addActionListener(actionListener);
			duplicateItem.addActionListener(actionListener);
		}
		contextualArray = new Object[] { clickedObject };

		// Anything that is not a VisualComponent counts as locked, which disables cut, copy,
		// delete and duplicate for it.
		boolean isLocked = true;
		if (clickedObject instanceof VisualComponent) {
			isLocked = ((VisualComponent) clickedObject).isLocked();
		}
		copyItem.setEnabled(!isLocked);
		deleteItem.setEnabled(!isLocked);
		duplicateItem.setEnabled(!isLocked);
		cutItem.setEnabled(!isLocked);

		// The separator is added only when earlier editors already put items in the menu, so the
		// menu never begins with a separator.
		if (menu.getComponentCount() > 0) {
			menu.addSeparator();
		}
		// The canvas test comes first; an object that is neither a canvas nor a member adds
		// nothing here.
		if (clickedObject instanceof VisualCanvas) {
			menu.add(pasteItem);
			menu.add(selectAllItem);
		} else if (clickedObject instanceof VisualMember) {
			menu.add(cutItem);
			menu.add(copyItem);
			menu.add(deleteItem);
			menu.add(duplicateItem);

		}
	}

}
