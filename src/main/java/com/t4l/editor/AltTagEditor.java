/*
 * Lets the user set the alt-tag text of selected visual objects through an input dialog reached
 * from the object menu or a context menu item. edit fills the dialog from the leading selection's
 * stored alt tag, or its name when there is none. On OK it builds a SetAltTagAction for the whole
 * selection and performs it through the selected document editor's action manager. acceptsObject
 * decides which object types qualify, and shouldShow tests only the leading selection.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.html.HTMLUtils;
import com.t4l.html.action.SetAltTagAction;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class AltTagEditor extends Editor {
	String ALT_DIALOG_MSG = strings.getString("AltTagEditor.DialogMessage");
	String ALT_DIALOG_TITLE = strings.getString("AltTagEditor.Title");

	JMenuItem editTag;
	DocumentManager docManager;
	SelectionModel selectionModel;
	
	/**
	 * Returns without a dialog when the selection is empty or the lead is not a VisualMember; the
	 * entered text goes to every selected object, not just the lead.
	 */
	public void edit() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		Object[] objs = selectionModel.getSelection();
		
		if(objs.length<1) {
			return;
		}
		
		Object lead = selectionModel.getLeadingSelection();
		if(!(lead instanceof VisualMember)) {
			return;
		}

		String oldValue = "";
		Object oldTag = ((VisualMember)lead).getValue(HTMLUtils.KEY_ALTTAG);
		if(oldTag!=null) {
			// The stored value is cast straight to String.
			oldValue = (String)oldTag;
		}
		else {
			oldValue = ((VisualMember)lead).getName();
		}
		
		String msg = ALT_DIALOG_MSG;
		String title = ALT_DIALOG_TITLE;
		int type = JOptionPane.PLAIN_MESSAGE;
		// With no choice values the dialog shows a free text field prefilled with oldValue; Cancel
		// gives null and leaves everything as is.
		Object newValue = JOptionPane.showInputDialog(docEditor.getRootFrame(), msg, title, type, null, null, oldValue);
		
		if(newValue==null) {
			return;
		}
			
		try {
			Long key = new Long(System.currentTimeMillis());
			SetAltTagAction ta = new SetAltTagAction(docEditor, objs, newValue.toString(), key);
			docEditor.getActionManager().perform(ta);
		}
		catch(Exception e) {}
	}
	
	public AltTagEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
		this.selectionModel = selectionModel;

		editTag = makeMenuItem(strings.getString("AltTagEditor.Title"), null, true);
		editTag.addActionListener(actionListener);
		
	}

	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	/**
	 * VisualBox is tested before VisualGroup and VisualShape, so any VisualBox is refused even if
	 * it is also one of those; null matches nothing and gives false.
	 */
	public boolean acceptsObject(Object obj) {
		if(obj instanceof VisualImage) {
			return true;
		}
		if(obj instanceof VisualAnimation) {
			return true;
		}
		if(obj instanceof VisualBox) {
			return false;
		}
		if(obj instanceof VisualGroup) {
			return true;
		}
		if(obj instanceof VisualShape) {
			return true;
		}		
		return false;
	}
	
	public JPanel getPanel() {
		return null;
	}

	public void updatePanel() {
	}
	
	/**
	 * Adds the item without calling shouldShow; a separator goes first only if the menu already
	 * has items.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		if(objectMenu.getItemCount()>0) {
			objectMenu.addSeparator();
		}
		objectMenu.add(editTag);
	}
	
	JMenuItem nameContextualItem;
	Object[] contextualArray = new Object[0];
	/**
	 * The contextual item is created once and reused; it appears only for accepted objects and is
	 * disabled when the clicked object is locked.
	 */
	public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
		contextualArray = new Object[]{clickedObject};
		if(nameContextualItem==null) {
			nameContextualItem =
					makeMenuItem(strings.getString("AltTagEditor.Title"), null, true);
			nameContextualItem.addActionListener(actionListener);
		}
		if(acceptsObject(clickedObject)) {
			boolean locked = ((VisualComponent)clickedObject).isLocked();
			nameContextualItem.setEnabled(!locked);
			if(menu.getComponentCount()>0) {
				menu.addSeparator();
			}
			menu.add(nameContextualItem);
		}
	}
	
	/**
	 * Both the object-menu item and the contextual item open the same dialog over the current
	 * selection.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src==editTag || src==nameContextualItem) {
				edit();
			}
		}
	};
	

}
