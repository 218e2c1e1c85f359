package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Flippable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.FlipAction;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public abstract class FlippableEditor extends Editor {

	/** flip the objects horizontally */
	public void flipHorizontal() {

		VisualTransformControls vtcontrols = getVisualTransformControls();
		// A true result from the transform controls means they did the flip themselves, so no
		// FlipAction is posted and the flip is not applied twice.
		if (vtcontrols != null && vtcontrols.flipHorizontal()) {
			return;
		}
		// A LockedException is swallowed, so flipping a locked selection does nothing and reports
		// nothing.
		try {
			FlipAction action = new FlipAction(docManager.getSelectedDocumentEditor(),
					selectionModel.getSelection(), true);

			docManager.getSelectedDocumentEditor().getActionManager().perform(action);
		} catch (LockedException e) {
		}

	}

	/** flip the objects vertically */
	public void flipVertical() {

		VisualTransformControls vtcontrols = getVisualTransformControls();
		if (vtcontrols != null && vtcontrols.flipVertical()) {
			return;
		}

		try {
			FlipAction action = new FlipAction(docManager.getSelectedDocumentEditor(),
					selectionModel.getSelection(), false);
			docManager.getSelectedDocumentEditor().getActionManager().perform(action);
		} catch (LockedException e) {
		}

	}

	/**
	 * Creates a new flipped editor.
	 * 
	 * @param selectionModel the selection model
	 * @param docManager the document manager
	 * @param includeMenuItems true if the the menu items should be made part of the menu.
	 *            Contextual items are always included.
	 */
	public FlippableEditor(SelectionModel selectionModel, DocumentManager docManager, boolean includeMenuItems) {
		super(selectionModel);
		this.selectionModel = selectionModel;
		this.docManager = docManager;
		this.includeMenuItems = includeMenuItems;

		if (includeMenuItems) {

			// The menu items exist only when includeMenuItems is true; updateObjectMenu returns
			// before touching them otherwise, so they are never added while null.
			flipHorizontalItem = new JMenuItem(strings.getString( "FlippableEditor.Horizontal"));
			flipVerticalItem = new JMenuItem(strings.getString( "FlippableEditor.Vertical"));

			flipHorizontalItem.addActionListener(actionListener);
			flipVerticalItem.addActionListener(actionListener);
		}
	}

	private VisualTransformControls getVisualTransformControls() {
		DocumentEditor d = docManager.getSelectedDocumentEditor();
		if (d == null) {
			return null;
		}
		return (VisualTransformControls) d.get("visualTransformControls", null);
	}

	/** the document manager */
	DocumentManager docManager;

	/** the selection model */
	SelectionModel selectionModel;

	/**
	 * true if the flip items are added to the object menu
	 */
	public final boolean includeMenuItems;

	JMenuItem flipHorizontalItem;
	JMenuItem flipVerticalItem;

	/**
	 * Any source other than flipVerticalItem flips horizontally, so a third item wired to this
	 * listener would flip horizontally.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == flipVerticalItem) {
				flipVertical();
			} else {
				flipHorizontal();
			}
		}
	};

	public void updateObjectMenu(JMenu objectMenu) {

		// The object menu gets no flip items in marquee mode or when any selected object is not
		// Flippable.
		if (!shouldShow()) { return; }

		if (!includeMenuItems) { return; }

		if (objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}
		objectMenu.add(flipHorizontalItem);
		objectMenu.add(flipVerticalItem);
	}

	public void updatePanel() {
	}

	public JPanel getPanel() {
		return null;
	}

	public boolean shouldShow() {
		if (docManager.getRootFrame() instanceof ApplicationFrame) {
			VisualCanvasPanel vcp = ((ApplicationFrame) docManager.getRootFrame())
					.getVisualCanvasPanel();

			if (vcp != null) {
				int mode = vcp.getMode();
				if (mode == VisualCanvasPanel.MARQUEE_MODE) { return false; }
			}
		}

		// An empty selection passes the loop, so the editor shows with nothing selected.
		Object[] obj = getSelectionModel().getSelection();

		for (int a = 0; a < obj.length; a++) {
			if (!acceptsObject(obj[a])) { return false; }
		}

		return true;
	}

	/**
	 * Filters out an object.
	 * 
	 * @param obj the object that you are checking
	 * @return true if the editor can operate on the object; false otherwise.
	 */
	public boolean acceptsObject(Object obj) {
		return obj instanceof Flippable;
	}

	JMenuItem horizontalContextualItem;
	JMenuItem verticalContextualItem;

	Object[] contextualArray = new Object[0];

	/**
	 * Updates a contextual menu. If you right click on a visual component that this editor
	 * handles, the items will be added to the menu.
	 * 
	 * @param menu The menu to add the items to
	 * @param clickedObject The object that was clicked.
	 */
	public void updateContextualMenu(final JPopupMenu menu,
			final Object clickedObject) {

		// contextualArray is shared with the listener below, which reads it when an item is
		// chosen, so it must hold the objects of the latest popup.
		contextualArray = new Object[] { clickedObject };

		// only create once
		if (horizontalContextualItem == null) {
			horizontalContextualItem = new JMenuItem(strings.getString( "FlippableEditor.Horizontal"));
			verticalContextualItem = new JMenuItem(strings.getString( "FlippableEditor.Vertical"));

			ActionListener actionListener = new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();

					// The targets are selected before flipping because flipHorizontal and
					// flipVertical act on the selection model, not on contextualArray.
					select(contextualArray, true);
					if (src == horizontalContextualItem) {
						flipHorizontal();
					} else if (src == verticalContextualItem) {
						flipVertical();
					}
				}
			};

			horizontalContextualItem.addActionListener(actionListener);
			verticalContextualItem.addActionListener(actionListener);
		}

		boolean shouldShow;
		SelectionModel s = getSelectionModel();

		// if it's contained, we want to include all the objects in the menu.
		// otherwise, if it's not, we only want to add this particular object.
		if (s.contains(contextualArray)) {
			contextualArray = s.getSelection();

			shouldShow = false;

			for (int a = 0; a < contextualArray.length; a++) {
				Object obj = contextualArray[a];
				if (obj instanceof Flippable) {
					shouldShow = true;
				}
			}
		} else {
			// The canvas is excluded here only; when the canvas is part of the selection the
			// branch above does not exclude it.
			shouldShow = (clickedObject instanceof Flippable)
					&& !(clickedObject instanceof VisualCanvas);

		}

		if (!shouldShow) { return; }

		if (menu.getComponentCount() > 0 && isIncludingContextualMenuSeparator()) {
			menu.addSeparator();
		}

		// The items are enabled when at least one target is an unlocked VisualComponent; locked
		// ones among them are left to the flip action.
		boolean enabled = false;
		for (int a = 0; a < contextualArray.length; a++) {
			if (contextualArray[a] instanceof VisualComponent) {
				VisualComponent vc = (VisualComponent) contextualArray[a];
				if (!vc.isLocked()) {
					enabled = true;
				}
			}
		}

		horizontalContextualItem.setEnabled(enabled);
		verticalContextualItem.setEnabled(enabled);

		menu.add(horizontalContextualItem);
		menu.add(verticalContextualItem);
	}

	/**
	 * Indicates whether a separator should be included before flip contextual menu items.
	 * 
	 * @return true if a separator should be included; false if othewise.
	 */
	abstract public boolean isIncludingContextualMenuSeparator();
}
