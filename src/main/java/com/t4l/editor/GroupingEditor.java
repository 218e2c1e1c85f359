package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.UngroupAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class GroupingEditor extends Editor {

	/**
	 * the group menu item
	 */
	JMenuItem group;

	/**
	 * the ungroup menu item
	 */
	JMenuItem ungroup;

	/** the repaintable object passed to the constructor */
	Repaintable repaintable;

	/** the document manager object */
	DocumentManager docManager;

	/**
	 * Groups all the objects in the selection.
	 * <p>
	 * Locked objects will not be included in the grouping. If fewer than two unlocked objects
	 * remain, an error dialog will appear and the grouping will not take place.
	 * </p>
	 */
	public void group() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		Object[] obj = docEditor.getSelectionModel().getSelection();

		// keep only the unlocked members

		int ctr = 0;

		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualMember) {
				VisualMember m = (VisualMember) obj[a];
				if (!m.isLocked()) {
					ctr++;
				}
			}
		}

		// Locked members and objects that are not VisualMember are both dropped, so the filter
		// runs only when some were left out.
		if (obj.length != ctr) {

			Object[] t = new Object[ctr];
			ctr = 0;

			for (int a = 0; a < obj.length; a++) {
				if (obj[a] instanceof VisualMember) {
					VisualMember m = (VisualMember) obj[a];
					if (!m.isLocked()) {
						t[ctr++] = m;
					}
				}
			}

			obj = t;

			if (obj.length == 0) {
				MessageDialog
						.showErrorDialog(
								docEditor.getRootFrame(),
								"All the objects in the selection are locked.  You cannot group locked objects.");
				return;
			} else if (obj.length == 1) {
				MessageDialog
						.showErrorDialog(
								docEditor.getRootFrame(),
								"Only 1 of the selected objects were not locked; you cannot make a group from 1 object.");
				return;
			} else {
				// The warning still lets the grouping go ahead with only the unlocked members.
				MessageDialog
						.showWarningDialog(
								docEditor.getRootFrame(),
								"Some objects in the selection are locked.  These objects will not be grouped.",
								"locked.group.objects");
			}
		}

		// The selection is narrowed to the grouped members before grouping.
		docEditor.getSelectionModel().setSelection(obj);
		VisualGroup.group(docEditor, obj);
	}

	/**
	 * Ungroups all the objects in the selection.
	 */
	public void ungroup() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		try {
			UngroupAction action = new UngroupAction(docEditor, docEditor.getSelectionModel()
					.getSelection());

			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}

	/**
	 * This listener is installed in each of the items that are part of the menu. We use ==
	 * instead of instanceof.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == group) {
				group();
			} else if (e.getSource() == ungroup) {
				ungroup();
			}
		}
	};

	/**
	 * Creates a new group/ungroup objects editor.
	 * 
	 * @param selectionModel The selection model to watch
	 * @param docManager the document manager
	 * @param repaintable the repaintable object to use when repainting grouped objects.
	 */
	public GroupingEditor(SelectionModel selectionModel, DocumentManager docManager,
			Repaintable repaintable) {
		super(selectionModel);
		// create the menu item objects
		group = makeMenuItem("Group", "G");
		// Group and Ungroup share the key G, and Ungroup adds Shift.
		ungroup = makeMenuItem("Ungroup", "G-SHIFT");

		group.addActionListener(actionListener);
		ungroup.addActionListener(actionListener);

		this.repaintable = repaintable;
		this.docManager = docManager;
	}

	public void updateObjectMenu(JMenu objectMenu) {
		if (objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}

		objectMenu.add(group);
		objectMenu.add(ungroup);
	}

	/**
	 * Shows this editor when the leading selection is accepted by {@link #acceptsObject(Object)}.
	 */
	public boolean shouldShow() {
		// Only the leading selection is checked, so the menu shows even when other selected
		// objects are not VisualMember.
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	/**
	 * Indicates whether or not the object can be handled. This method only checks for a
	 * <code>VisualMember</code> instance.
	 */
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualMember) { return true; }

		return false;
	}

	public void updatePanel() {
		Object[] obj = selectionModel.getSelection();
		int eligibleCount = 0;
		int groupCount = 0;

		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualMember && !((VisualMember) obj[a]).isLocked()) {
				eligibleCount++;
			}
			if (obj[a] instanceof VisualGroup) {
				groupCount++;
			}
		}

		// Group needs two unlocked members, and Ungroup needs at least one VisualGroup in the
		// selection.
		group.setEnabled(eligibleCount > 1);
		ungroup.setEnabled(groupCount > 0);
	}

	public JPanel getPanel() {
		return null;
	}

	JMenuItem groupContextualItem;
	JMenuItem ungroupContextualItem;

	// the objects the contextual items act on
	Object[] contextualArray = new Object[0];

	/**
	 * Updates a contextual menu. If you right click on a visual component that this editor
	 * handles, the items will be added to the menu.
	 * 
	 * @param menu The menu to add the items to
	 * @param clickedObject The object that was clicked.
	 */
	public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {

		contextualArray = new Object[] { clickedObject };

		// only create once
		if (groupContextualItem == null) {
			groupContextualItem = new JMenuItem("Group");
			ungroupContextualItem = new JMenuItem("Ungroup");

			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					Object src = e.getSource();
					// The targets are selected first because group and ungroup read the document
					// editor's selection.
					select(contextualArray, true);

					if (src == groupContextualItem) {
						group();
					} else {
						ungroup();
					}
				}
			};

			groupContextualItem.addActionListener(actionListener);
			ungroupContextualItem.addActionListener(actionListener);
		}

		boolean canGroup;
		boolean canUngroup;

		// if it's contained, we want to include all the objects in the menu.
		// otherwise, if it's not, we only want to add this particular object.
		SelectionModel s = getSelectionModel();

		if (s.contains(contextualArray)) {
			contextualArray = s.getSelection();
			Object[] selection = contextualArray;

			int eligible = 0;
			canUngroup = false;

			for (int a = 0; a < selection.length; a++) {
				if (selection[a] instanceof VisualComponent) {
					VisualComponent c = (VisualComponent) selection[a];

					if (c instanceof VisualGroup) {
						canUngroup = true;
					}
				}

				if (selection[a] instanceof VisualMember
						&& !((VisualMember) selection[a]).isLocked()) {
					eligible++;
				}
			}

			canGroup = eligible > 1;
		} else {
			// The cast assumes every clicked object outside the selection is a VisualComponent;
			// any other type throws ClassCastException. A single object outside the selection can
			// never be grouped.
			VisualComponent c = (VisualComponent) clickedObject;
			canUngroup = c instanceof VisualGroup;
			canGroup = false;
		}

		// we can only show the contextual menu if there is something we can actually do.
		boolean shouldShow = canGroup || canUngroup;

		// The canvas never gets these items, even when the selection beside it has groups.
		if (clickedObject instanceof VisualCanvas) {
			shouldShow = false;
		}

		if (!shouldShow) { return; }

		groupContextualItem.setEnabled(canGroup);
		ungroupContextualItem.setEnabled(canUngroup);

		if (menu.getComponentCount() > 0) {
			menu.addSeparator();
		}

		menu.add(groupContextualItem);
		menu.add(ungroupContextualItem);
	}
}
