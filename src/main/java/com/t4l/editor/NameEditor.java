package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetNameAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The NameEditor is simply a way to edit the name of a VisualComponent.
 * It should show whenever the leading selection is a VisualComponent.
 * 
 */
public class NameEditor extends Editor {

	/**
	 * These three strings are read once at construction; the setters below replace them per
	 * instance.
	 */
	String DIALOG_MSG = strings.getString("NameEditor.EditNameDialogLabel"); //$NON-NLS-1$

	String DIALOG_TITLE = strings.getString("NameEditor.EditNameDialogTitle"); //$NON-NLS-1$

	String editMemberMenu = strings.getString("NameEditor.EditNameMenu"); //$NON-NLS-1$
	
	JMenuItem editTag;

	DocumentManager docManager;

	SelectionModel selectionModel;

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == editTag) {
				changeName();
			}

		}
	};

	/**
	 * Renames every selected object with the name typed for the leading one; returns without a
	 * dialog when the selection is empty or the leading selection is not a VisualComponent.
	 */
	public void changeName() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		Object[] objs = selectionModel.getSelection();
		if (objs.length < 1) {
			return;
		}
		Object lead = selectionModel.getLeadingSelection();
		if (!(lead instanceof VisualComponent)) {
			return;
		}
		String oldValue = ((VisualComponent) lead).getName();

		String msg = DIALOG_MSG;
		String title = DIALOG_TITLE;
		// A message type of -1 is JOptionPane.PLAIN_MESSAGE, so the dialog shows no icon.
		int type = -1;

		Object newValue = JOptionPane.showInputDialog(docEditor.getRootFrame(),
				msg, title, type, null, null, oldValue);
		// Null means the user cancelled the dialog; nothing is changed.
		if (newValue == null) {
			return;
		}

		try {
			// The current time is passed as the action's key, so two renames started in different
			// milliseconds get different keys.
			Long key = new Long(System.currentTimeMillis());
			SetNameAction action = new SetNameAction(docEditor, objs, newValue
					.toString(), key);
			docEditor.getActionManager().perform(action);
		} catch (Exception exception) {

		}

	}

	public NameEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);

		this.docManager = docManager;
		this.selectionModel = selectionModel;
		editTag = makeMenuItem(editMemberMenu, null, true);
		editTag.addActionListener(actionListener);

		// Listens for ChangeOrderAction, although updatePanel here does nothing.
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof ChangeOrderAction) {
					NameEditor.this.updatePanel();
				}

			}
		});

	}

	/*
	 * Shows whenever the leading selection
	 * is a VisualComponent
	 * @see com.t4l.editor.Editor#shouldShow()
	 */
	public boolean shouldShow() {
		Object obj = this.getLeadingSelection();
		return this.acceptsObject(obj);
	}
	
	/**
	 * 
	 * @param o
	 * @return true if o is an instance of VisualComponent,
	 * false otherwise
	 */
	public boolean acceptsObject(Object o){
		if (o instanceof VisualComponent){
			return true;
		} else {
			return false;
		}
	}
	
	public JPanel getPanel() {
		return null;
	}

	/*
	 * Does nothing, because there is no panel.
	 * @see com.t4l.editor.Editor#updatePanel()
	 */
	public void updatePanel() {
	}

	/*
	 * Adds the rename action to the object menu
	 * @see com.t4l.editor.Editor#updateObjectMenu(javax.swing.JMenu)
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		// Separates this item from entries other editors have already added.
		if (objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}
		objectMenu.add(editTag);
	}

	/**
	 * This is just an accessor method
	 * 
	 * @return Returns the dIALOG_MSG.
	 */
	public String getDialogMessage() {
		return DIALOG_MSG;
	}

	/**
	 * This is just an accessor method
	 * 
	 * @param dialog_msg
	 *            The Dialog_Msg to set.
	 */
	public void setDialogMessage(String dialog_msg) {
		DIALOG_MSG = dialog_msg;
	}

	/**
	 * This is just an accessor method
	 * 
	 * @return Returns the dIALOG_TITLE.
	 */
	public String getDialogTitle() {
		return DIALOG_TITLE;
	}

	/**
	 * This is just an accessor method
	 * 
	 * @param dialog_title
	 *            The Dialog_Title to set.
	 */
	public void setDialogTitle(String dialog_title) {
		DIALOG_TITLE = dialog_title;
	}

	/**
	 * @return Returns the string of this action in the menu.
	 */
	public String getMenuString() {
		return editMemberMenu;
	}

	/**
	 * @param editMemberMenu
	 *            The string in the menu for this action to set.
	 */
	public void setMenuString(String editMemberMenu) {
		// Also relabels the existing menu item; the null check covers calls made before the
		// constructor has assigned it.
		this.editMemberMenu = editMemberMenu;
		if (editTag != null) {
			editTag.setText(this.editMemberMenu);
		}
	}

}
