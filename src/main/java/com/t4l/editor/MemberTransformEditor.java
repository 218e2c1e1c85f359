package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetTransformAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * A nice little editor to remove rotation and skewing from VisualMember objects
 * 
 */
public class MemberTransformEditor extends Editor {
	/**
	 * Single menu item that triggers SetTransformAction; its enabled state is recomputed by
	 * updatePanel.
	 */
	JMenuItem menuItem;

	DocumentManager docManager;

	ActionListener actionListener = new ActionListener() {

		// Acts on the whole selection, not only the leading object; a LockedException means the
		// action is silently not performed.
		public void actionPerformed(ActionEvent e) {
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			Object[] selection = selectionModel.getSelection();
			try {
				SetTransformAction action = new SetTransformAction(docEditor,
						selection);
				docEditor.getActionManager().perform(action);
			} catch (LockedException lockedException) {

			}
		}
	};

	public MemberTransformEditor(SelectionModel selectionModel,
			DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
		menuItem = new JMenuItem("Remove Rotation/Skewing");
		menuItem.addActionListener(actionListener);
		// Re-evaluates enablement after each SetTransformAction, since a member that lost its
		// rotation may now have rectangular bounds.
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof SetTransformAction) {
					MemberTransformEditor.this.updatePanel();
				}

			}
		});
	}

	/*
	 * This editor does not have any submenus,
	 * so this method does not do anything.
	 * @see com.t4l.editor.Editor#updateObjectMenu(javax.swing.JMenu)
	 */
	public void updateObjectMenu(JMenu objectMenu) {

	}
	
	/**
	 * This Editor should show whenever the leading selection
	 * is a VisualMember.
	 * @return true if the leading selection is a VisualMember, false
	 * otherwise.
	 */
	public boolean shouldShow(){
		Object obj = this.getLeadingSelection();
		return this.acceptsObject(obj);
	}
	
	/**
	 * @return true if o is a VisualMember, false otherwise
	 */
	public boolean acceptsObject(Object o){
		if (o instanceof VisualMember){
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.t4l.editor.Editor#updatePanel()
	 */
	public void updatePanel() {
		//default
		boolean enable = false;
		
		//no selection means disable 
		Object[] obj = selectionModel.getSelection();

		
		//enable if it contains one or more VisualMember that does not
		//have rectangular bounds
		for(int i = 0; i < obj.length; i++){
			// Non-VisualMember entries are ignored, so a mixed selection enables the item if any
			// one member is rotated or skewed; an empty selection leaves it disabled.
			if (obj[i] instanceof VisualMember){
				VisualMember m = (VisualMember)obj[i];
				if (! m.hasRectangularBounds()){
					enable = true;
					
				}
			}
		}
		menuItem.setEnabled(enable);
	}

	/**
	 * No panel; this editor only contributes a menu item.
	 */
	public JPanel getPanel() {
		return null;
	}

}
