/*
 * Judges whether animation settings apply to the selection and offers a static helper that
 * performs a SetAnimationOptionsAction on a document editor. Accepted objects are
 * VisualAnimationMember instances that are not VisualGIFAnimationMember. The document manager's
 * action events are watched for SetAnimationOptionsAction to call updatePanel, which does nothing
 * here, and getPanel supplies no panel.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.action.SetAnimationOptionsAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class AnimationMemberEditor extends Editor 
{
	DocumentManager docManager;

	/**
	 * A LockedException means the change is simply not made; other exceptions still reach the
	 * caller.
	 */
	public static void setAnimationSettings(DocumentEditor docEditor, boolean newLoop, boolean newShowControls, boolean newAutoplay) {
		try {
			SetAnimationOptionsAction action = new SetAnimationOptionsAction(docEditor, newLoop, newShowControls, newAutoplay);
			docEditor.getActionManager().perform(action);
		}
		catch(LockedException e) {
		}
	}
	
	public DocumentManager getDocumentManager() {
		return docManager;
	}
	
	public AnimationMemberEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
		docManager.addActionListener(actionListener);
	}

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() instanceof SetAnimationOptionsAction) {
				updatePanel();
			}
		}
	};
	
			
	public JPanel getPanel() {
		return null;
	}

	public void updatePanel() {
	}

	/**
	 * Returns true if this animation editor can accept the particular object
	 * as a target for animation alterations.
	 */
	
	public boolean acceptsObject(Object obj) {
		if(obj instanceof VisualAnimationMember && !(obj instanceof VisualGIFAnimationMember))
			return true;
		return false;
	}

	
		
	/**
	 * An empty selection gives true, since the loop never runs.
	 */
	public boolean shouldShow() {
		Object[] obj = getSelection();
		boolean accepts = true;
		for(int i=0; i<obj.length; i++) {
			if(!acceptsObject(obj[i])) {
				accepts = false;
				break;
			}
		}
		return accepts;
	}


	/**
	 * Prefers the leading selection, then the first accepted object in selection order, and gives
	 * null when none qualifies.
	 */
	public VisualAnimationMember getAnimation() {
		Object obj = selectionModel.getLeadingSelection();
		if(obj instanceof VisualAnimationMember && !(obj instanceof VisualGIFAnimationMember))
			return (VisualAnimationMember)obj;

		Object[] selection = selectionModel.getSelection();
		for(int i=0; i<selection.length; i++) {
			if(selection[i] instanceof VisualAnimationMember && !(selection[i] instanceof VisualGIFAnimationMember))
				return (VisualAnimationMember)selection[i];
		}
		return null;
	}
	
	
}
