/*
 * Lets the user change the stroke of the selected objects: each setter wraps one kind of change in
 * a SetStrokeAction (or, for extractStroke, an ExtractStrokeAction) and performs it through the
 * selected DocumentEditor's action manager. Two listeners keep a per-document record in step:
 * after the DocumentManager reports a stroke action, the panel is refreshed and every selected
 * object's stroke is recorded again, and on each selection change the selection and then the
 * leading selection are recorded. recordStroke stores the stroke, paint and active flag under keys
 * built from the object's class name, walking into tree children. The getters read the leading
 * selection first, then the first selected object that has a stroke.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasStroke;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.DisplaysPanels;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.action.ExtractStrokeAction;

import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

/**
 * Provide an interface for altering the stroke of objects in a document.
 * Changes go through the ActionManager and are recorded in the DocumentEditor.
*/
public abstract class StrokeEditor extends Editor {
	
	/**
	 * Set once when the class loads; the name is lowercased first, so "Mac OS X" becomes "mac os
	 * x", which contains "mac" and gives true.
	 */
	public static final boolean usingMac;
	static {
		String s = System.getProperty ("os.name").toLowerCase ();
		
		usingMac = s.indexOf ("mac") != -1 ;
		
	}
	
	public static final int STROKE_TYPE_DASHED = 0;
	public static final int STROKE_TYPE_CALLIGRAPHY = 1;
	public static final int STROKE_TYPE_WAVE = 2;
	public static final int STROKE_TYPE_PLAIN = 3;
	
	DisplaysPanels displayer;
	DocumentManager docManager;
	/**
	 * Class names seen by recordStroke, created on first use; it only grows, and a null object
	 * uses it to clear every key recorded so far.
	 */
	Vector registeredTypes;

	/**
	 * Only LockedException is turned into false; any other exception reaches the caller, whereas
	 * the setters below swallow every exception.
	 */
	public boolean extractStroke (){
		try{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			ExtractStrokeAction action = new ExtractStrokeAction (docEditor);
			docEditor.getActionManager ().perform (action);
			return true;
		} catch (LockedException e){
			return false;
		}
	}
		

	public StrokeEditor (SelectionModel selectionModel, DocumentManager docManager, DisplaysPanels displayer){
		super (selectionModel);
		this.displayer = displayer;
		this.docManager = docManager;
		
		// refresh the panel and re-record the strokes after a stroke action is performed
		docManager.addActionListener (new ActionListener (){
			public void actionPerformed (ActionEvent e){
				Object src = e.getSource ();
				if (src instanceof SetStrokeAction || src instanceof ExtractStrokeAction){

					updatePanel ();
					// Records from the selected DocumentEditor's selection model, not from the
					// model passed to the constructor.
					DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
					Object obj[] = docEditor.getSelectionModel ().getSelection ();
					for (int index = 0; index < obj.length; index++)
						recordStroke (obj[index]);
					return;
				}
				
			}
		});
		// The leading selection is recorded after the loop, so when it is null, recordStroke(null)
		// clears every "stroke." key, including those the loop just wrote; for example, an empty
		// selection with a null leader leaves all stroke keys null.
		selectionModel.addChangeListener (new ChangeListener (){
			public void stateChanged (ChangeEvent e){
				DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
				if (docEditor == null) return;
				Object obj[] = docEditor.getSelectionModel ().getSelection ();
				for (int index = 0; index < obj.length; index++)
					recordStroke (obj[index]);

				recordStroke (docEditor.getSelectionModel ().getLeadingSelection ());
					
			}
		});
	}

	/**
	* Stores the stroke, stroke paint and active state of the specified object (and
	 * its children) in the selected DocumentEditor, keyed by class name.  A null
	 * object clears the values for every type recorded so far.
	*/
	public void recordStroke (Object obj){
		
		if (registeredTypes == null) registeredTypes = new Vector ();

		// For an object of class a.B the keys become "stroke.a.B", "stroke.a.B.paint" and
		// "stroke.a.B.active"; key stays null only when obj is null.
		String key=null;
		if (obj != null){
			key = obj.getClass ().getName ();
			if (! registeredTypes.contains (key))
					registeredTypes.add (key);

		}

		// Several selected objects of one class share these keys, so the one recorded last wins.
		if (obj instanceof HasStroke){
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			docEditor.set (new StringBuffer ("stroke.").append (key).toString (), ((HasStroke)obj).getStroke ());
			docEditor.set (new StringBuffer ("stroke.").append (key).append (".paint").toString (), ((HasStroke)obj).getStrokePaint ());
			docEditor.set (new StringBuffer ("stroke.").append (key).append (".active").toString (), new Boolean (((HasStroke)obj).isStrokeActive()));
		} else if (obj == null){

			// Clears the three keys for every class registered so far in this DocumentEditor.
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			for (int index = 0; index < registeredTypes.size (); index++){
				key = (String)registeredTypes.get (index);
				docEditor.set (new StringBuffer ("stroke.").append (key).toString (), null);
				docEditor.set (new StringBuffer ("stroke.").append (key).append (".paint").toString (),  null);
				docEditor.set (new StringBuffer ("stroke.").append (key).append (".active").toString (),  null);
			}
		}
		// Children are recorded after their parent, so a child of the parent's class overwrites
		// the parent's values; objects without a stroke still register their class and pass the
		// walk on to their children.
		if (obj instanceof TreeNode){
			TreeNode t = (TreeNode)obj;
			int i = t.getChildCount ();
			// A VectorSelectableNode is walked only up to getRealChildCount instead of
			// getChildCount.
			if (t instanceof VectorSelectableNode)
				i = ((VectorSelectableNode)t).getRealChildCount ();

			for (int index = 0; index < i; index++)
				recordStroke (t.getChildAt (index));

			return;
		}			
	}

	/**
	 * True only when every selected object has a stroke; an empty selection skips the loop and
	 * gives true.
	 */
	public boolean shouldShow (){
		Object obj[] = getSelectionModel ().getSelection ();
		for (int index = 0; index < obj.length; index++)
			if (! acceptsObject (obj[index])) return false;

		return true;
		
	}

	public boolean acceptsObject (Object obj){
		if (obj == null)
			return false;

		return obj instanceof HasStroke;
	}

	public float getStrokeWidth (){
		// Passes null to SetStrokeAction when no selected object has a stroke.
		return SetStrokeAction.getStrokeWidth (getStroke());

	}
	/**
	 * eventKey is passed through unchanged to the action; any exception, a locked document
	 * included, is dropped silently, and the same holds for the other setters.
	 */
	public void setStrokeWidth (float newWidth, Object eventKey){
		try{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			SetStrokeAction action = new SetStrokeAction (docEditor, newWidth, SetStrokeAction.TYPE_CHANGE_WIDTH, eventKey);
			docEditor.getActionManager ().perform (action);
		} catch (Exception e){
		} 

	}
	public void setDashSize (float dashSize, Object eventKey){
		// The same size is used for both array entries, so 4 becomes {4, 4}.
		float fl[] = new float[]{dashSize, dashSize};
		try{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			SetStrokeAction action = 
				new SetStrokeAction (docEditor, fl, 
									SetStrokeAction.TYPE_CHANGE_DASH, eventKey);
			docEditor.getActionManager ().perform (action);
		} catch (Exception e){
		} 
	}
	
	/**
	 * Assigned before the action runs, so it keeps the new paint even when performing the action
	 * fails.
	 */
	Paint paint;// the last paint passed to setStrokePaint

	public void setStrokePaint (Paint newPaint, Object eventKey){
		paint = newPaint;
		try{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			SetStrokeAction action = new SetStrokeAction (docEditor, newPaint, eventKey);
			docEditor.getActionManager ().perform (action);
		} catch (Exception e){}
	}

	/**
	 * The leading selection takes priority; otherwise the first selected object with a stroke
	 * decides, and false is returned when none has one.
	 */
	public boolean isStrokeActive (){
		Object obj = selectionModel.getLeadingSelection ();
		if (obj instanceof HasStroke){
			return ((HasStroke)obj).isStrokeActive ();
		}
		// obj is reused to hold the selection array, hence the casts in the loop.
		obj = selectionModel.getSelection ();
		for (int index = 0; index < ((Object[])obj).length; index++)
			if (((Object[])obj)[index] instanceof HasStroke)
				return ((HasStroke)((Object[])obj)[index]).isStrokeActive ();

		return false;
	}

	public Stroke getStroke (){
		Object obj = selectionModel.getLeadingSelection ();
		if (obj instanceof HasStroke){
			return ((HasStroke)obj).getStroke ();
		}
		obj = selectionModel.getSelection ();
		for (int index = 0; index < ((Object[])obj).length; index++)
			if (((Object[])obj)[index] instanceof HasStroke)
				return ((HasStroke)((Object[])obj)[index]).getStroke ();

		return null;
	}

	public void setStrokeType (int type){
		try{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			// Type, join and cap changes pass a null event key.
			SetStrokeAction action = new SetStrokeAction (docEditor, type, SetStrokeAction.TYPE_CHANGE_STROKE, null);
			docEditor.getActionManager ().perform (action);
		} catch (Exception e){}

	}
	public void setJoinType (int type){
		try{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			SetStrokeAction action = new SetStrokeAction (docEditor, type, SetStrokeAction.TYPE_CHANGE_JOIN, null);
			docEditor.getActionManager ().perform (action);
		} catch (Exception e){}
	}
	public void setCapType (int type){
		try{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			SetStrokeAction action = new SetStrokeAction (docEditor, type, SetStrokeAction.TYPE_CHANGE_CAP, null);
			docEditor.getActionManager ().perform (action);
		} catch (Exception e){}
	}
	public void setStrokeActive (boolean active){
		try{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			// Unlike the other setters, this one returns early when no document editor is selected
			// and prints any exception instead of dropping it.
			if (docEditor == null) return;
			SetStrokeAction action = new SetStrokeAction (docEditor, active);
			docEditor.getActionManager ().perform (action);
		} catch (Exception e){
			e.printStackTrace ();
		}
	}

	public void setCalligraphyAngle (float angle, Object eventKey){

		try{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			SetStrokeAction action = new SetStrokeAction (docEditor, angle, SetStrokeAction.TYPE_CHANGE_CALLIGRAPHY_ANGLE, eventKey);
			docEditor.getActionManager ().perform (action);
		} catch (Exception e){}
	}
	public void setWaveLength (float length, Object eventKey){
		try{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			SetStrokeAction action = 
				new SetStrokeAction (docEditor,  length, SetStrokeAction.TYPE_CHANGE_WAVE_LENGTH, eventKey);
			docEditor.getActionManager ().perform (action);
		} catch (Exception e){}

	}
	public void setWaveAmplitude (float amplitude, Object eventKey){
		// Amplitudes below 0.1 are raised to it, so 0 or 0.05 becomes 0.1f before the action is
		// built.
		if (amplitude < .1)
			amplitude = .1f;

		try{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			SetStrokeAction action = 
				new SetStrokeAction (docEditor, amplitude, SetStrokeAction.TYPE_CHANGE_WAVE_AMPLITUDE, eventKey);
			docEditor.getActionManager ().perform (action);
		} catch (Exception e){}
	}
	public void setStrokeOpacity (int opacity, Object eventKey){
		
		try{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor ();
			SetStrokeAction action = new SetStrokeAction (docEditor, opacity, SetStrokeAction.TYPE_CHANGE_OPACITY, eventKey);
			docEditor.getActionManager ().perform (action);
		} catch (Exception e){}
	}
	/**
	 * The same lookup order as getStroke, ending in null when no selected object has a stroke.
	 */
	public Paint getStrokePaint (){
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof HasStroke){
			return ((HasStroke)obj).getStrokePaint ();
		}
		obj = selectionModel.getSelection ();
		for (int index = 0; index < ((Object[])obj).length; index++)
			if (((Object[])obj)[index] instanceof HasStroke)
				return ((HasStroke)((Object[])obj)[index]).getStrokePaint ();

		return null;
	}
}
