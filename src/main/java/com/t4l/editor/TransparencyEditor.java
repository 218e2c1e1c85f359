/*
 * Changes and reports the opacity of the selected objects. setTransparency performs a
 * SetTransparencyAction on the whole selection; when the DocumentManager reports such an action,
 * the panel is refreshed and the leading selection's alpha is recorded, and each selection change
 * records every selected object and then the leading one. recordOpacity stores the alpha under
 * "opacity." plus the class name in the selected DocumentEditor, walking into tree children.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.action.SetTransparencyAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

/**
 * Provide an interface for altering the opacity of the selected objects.
 * The opacity of the selection is recorded in the selected document editor.
*/
public abstract class TransparencyEditor extends Editor {
	DocumentManager docManager;
	private Vector registeredTypes;
	public void setTransparency (float newTransparency, Object eventKey){
			// Fetched outside the try, and only LockedException is caught, so any other failure
			// reaches the caller.
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			try{
				SetTransparencyAction action = new SetTransparencyAction (docEditor, selectionModel.getSelection (), newTransparency, eventKey);
				docEditor.getActionManager ().perform (action);
			} catch (LockedException e){}
	}
	
	/**
	 * The leading selection wins, then the first selected object with transparency; 1.0f is
	 * returned when none has any.
	 */
	public float getTransparency (){
		Object o = selectionModel.getLeadingSelection ();
		if (o instanceof HasTransparency)
			return ((HasTransparency)o).getAlpha ();

		Object t[] = selectionModel.getSelection ();
		for (int index = 0; index < t.length; index++)
			if (t[index] instanceof HasTransparency)
				return ((HasTransparency)t[index]).getAlpha ();
		
		return 1.0f;
	}
	
	public TransparencyEditor (SelectionModel selectionModel, DocumentManager docManager){
		super (selectionModel);
		this.docManager = docManager;
		docManager.addActionListener (new ActionListener (){
			public void actionPerformed (ActionEvent e){
				if (e.getSource () instanceof SetTransparencyAction){
					TransparencyEditor.this.updatePanel ();
					recordOpacity (TransparencyEditor.this.selectionModel.getLeadingSelection ());
				}
			}
		});
		selectionModel.addChangeListener (new ChangeListener (){
			public void stateChanged (ChangeEvent e){
				Object o[] = TransparencyEditor.this.selectionModel.getSelection ();
				for (int index = 0; index < o.length; index++)
					recordOpacity (o[index]);

				recordOpacity (TransparencyEditor.this.selectionModel.getLeadingSelection ());
			}
		});
	}

	public void recordOpacity (Object obj){
		if (registeredTypes == null) registeredTypes = new Vector ();

		String key=null;
		if (obj != null){
			key = obj.getClass ().getName ();
			if (! registeredTypes.contains (key))
					registeredTypes.add (key);

		}

		DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
		if (docEditor == null) return;
		
		// Any object without transparency, null included, clears the key for every registered
		// class; a group node that lacks transparency clears everything, and its children then
		// record their own values again.
		if (! (obj instanceof HasTransparency)){

			for (int index = 0; index < registeredTypes.size (); index++){
				key = (String)registeredTypes.get (index);
				docEditor.set (new StringBuffer ("opacity.").append (key).toString (), null);
			}
		} else {

			// key is non-null here because obj passed the instanceof test.
			docEditor.set (new StringBuffer ("opacity.").append (key).toString (), 
					new Float (((HasTransparency)obj).getAlpha ()));
		}

		if (obj instanceof TreeNode){
			TreeNode t = (TreeNode)obj;
			int i = t.getChildCount ();
			if (t instanceof VectorSelectableNode)
				i = ((VectorSelectableNode)t).getRealChildCount ();

			for (int index = 0; index < i; index++)
				recordOpacity (t.getChildAt (index));

			return;
		}			
		
	}

	/**
	 * An empty selection skips the loop and gives true.
	 */
	public boolean shouldShow (){
		Object obj[] = getSelectionModel ().getSelection ();
		for (int index = 0; index < obj.length; index++)
			if (! acceptsObject(obj[index])) return false;

		return true;
	}
	
	public boolean acceptsObject (Object obj){
		return obj instanceof HasTransparency;
	}


}
