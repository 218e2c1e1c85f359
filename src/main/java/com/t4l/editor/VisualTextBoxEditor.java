/*
 * Changes the alignment of text boxes and converts text to shapes, each through an action
 * performed by the selected DocumentEditor's action manager. recordAlignment stores a text box's
 * alignment under "alignment." plus a class name and walks into tree children; within this class
 * it is called only by its own recursion. The constructor registers a single listener, which
 * refreshes the panel after each SetAlignmentAction.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ConvertTextToShapeAction;
import com.t4l.visual.action.SetAlignmentAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Provide an interface for altering the alignment and other aspects of a text
 * box.
*/
public abstract class VisualTextBoxEditor extends Editor {
	
	private Vector registeredTypes;
	DocumentManager docManager;

	/**
	 * Any exception, a locked document included, is reported as false.
	 */
	public boolean convertToShape (){
	try{
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
		ConvertTextToShapeAction action = new ConvertTextToShapeAction (docEditor);
		docEditor.getActionManager ().perform (action);
				return true;
	} catch (Exception e){
				return false;
			}
	}

	public void recordAlignment (Object obj){
		if (registeredTypes == null) registeredTypes = new Vector ();

		// The key comes from the object as passed in, so a text box inside a VisualScrollPane is
		// stored under the scroll pane's class name.
		String key=null;
		if (obj != null){
			key = obj.getClass ().getName ();
			if (! registeredTypes.contains (key))
					registeredTypes.add (key);

		}

		// Only the first child of a scroll pane is examined, matching acceptsObject.
		if (obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane)obj).getChildAt (0);


		if (obj instanceof VisualTextBox){
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			if (docEditor == null) return;
			docEditor.set (new StringBuffer ("alignment.").append(key).toString (), 
										new Integer (((VisualTextBox)obj).getAlignment ()));
		} else if (obj == null){
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			if (docEditor == null) return;
			for (int index = 0; index < registeredTypes.size (); index++){
				key = (String)registeredTypes.get (index);
				docEditor.set (new StringBuffer ("alignment.").append (key).toString (), null);
			}
		}

		// The walk starts from the unwrapped text box, not from the scroll pane.
		if (obj instanceof TreeNode){
			TreeNode t = (TreeNode)obj;
			int i = t.getChildCount ();
			if (t instanceof VectorSelectableNode)
				i = ((VectorSelectableNode)t).getRealChildCount ();

			for (int index = 0; index < i; index++)
				recordAlignment (t.getChildAt (index));

			return;
		}			

	}


	/**
	 * Any exception from building or performing the action is dropped silently.
	 */
	public void setAlignment (int alignment){
		try{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			SetAlignmentAction action = new SetAlignmentAction (docEditor, alignment);
			docEditor.getActionManager ().perform (action);
		} catch (Exception e){}

	}

	/**
	 * True only when every selected object is a text box or a scroll pane holding one; an empty
	 * selection gives true.
	 */
	public boolean shouldShow (){
		Object obj[] = getSelectionModel ().getSelection ();
		for (int index = 0; index < obj.length; index++)
			if (! acceptsObject (obj[index])) return false;

		return true;
	}

	public boolean acceptsObject (Object obj){
		if (obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane)obj).getChildAt (0);
		return obj instanceof VisualTextBox;
	}

	public VisualTextBoxEditor (SelectionModel selectionModel, DocumentManager docManager){
		super (selectionModel);
		this.docManager = docManager;
		docManager.addActionListener (new ActionListener (){
			public void actionPerformed (ActionEvent e){
				if (e.getSource () instanceof SetAlignmentAction)
					VisualTextBoxEditor.this.updatePanel ();
			}
		});
	}

}
