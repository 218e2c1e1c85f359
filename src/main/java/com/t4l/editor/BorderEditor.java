/*
 * Base for editors of the borders of selected VisualMember objects. Reads of the border, stroke
 * paint and stroke active flag use this editor's selection model, preferring the leading selection
 * and otherwise the first matching selected object. Each change becomes a SetStrokeAction
 * performed by the document manager's selected document editor. On every selection change, and
 * after each SetBorderAction, recordBorder walks the selected objects and their tree children,
 * storing each VisualMember's border and active flag in the document editor under keys built from
 * its class name.
 */
package com.t4l.editor;

import com.t4l.awt.HasStroke;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.awt.paintedstroke.PaintedStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.DisplaysPanels;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetBorderAction;

import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

public abstract class BorderEditor extends Editor{

    public static final int STROKE_TYPE_DASHED=0;
    public static final int STROKE_TYPE_CALLIGRAPHY=1;
    public static final int STROKE_TYPE_WAVE=2;
    public static final int STROKE_TYPE_PLAIN=3;
    /**
     * True when the os.name system property contains mac in any letter case; computed once when
     * the class loads.
     */
    public static final boolean usingMac=System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1;

    DisplaysPanels displayer;
    DocumentManager docManager;

    /**
     * Class names of every non-null object passed to recordBorder, created on first use and never
     * pruned; the clearing branch walks this list.
     */
    Vector registeredTypes;

    Paint paint;

    public BorderEditor(SelectionModel selectionModel,DocumentManager docManager,DisplaysPanels displayer){
        super(selectionModel);
        this.displayer=displayer;
        this.docManager=docManager;
        docManager.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent e){
		        Object src=e.getSource();
		        // This path records only the selected objects, not the leading selection
		        // separately as the selection listener does.
		        if(src instanceof SetBorderAction){
			        updatePanel();
			        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			        Object[] obj=docEditor.getSelectionModel().getSelection();
			        for(int i=0;i<obj.length;i++){
				        recordBorder(obj[i]);
			        }
		        }
	        }
        });
        selectionModel.addChangeListener(new ChangeListener(){
	        public void stateChanged(ChangeEvent e){
		        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
		        if(docEditor==null)return;
		        Object[] obj=docEditor.getSelectionModel().getSelection();
		        for(int i=0;i<obj.length;i++){
			        recordBorder(obj[i]);
		        }
		        // A null leading selection reaches the clearing branch of recordBorder, wiping
		        // stored values for all registered types.
		        recordBorder(docEditor.getSelectionModel().getLeadingSelection());
	        }
        });
    }

	/**
	 * For an object of class a.b.Box the border is stored under border.a.b.Box.stroke and the
	 * flag, as a Boolean, under border.a.b.Box.active. Objects that aren't VisualMember are still
	 * registered but store nothing.
	 */
	public void recordBorder(Object obj){
		if(registeredTypes==null)registeredTypes=new Vector();
		String key=null;
		if(obj!=null){
			key=obj.getClass().getName();
			if(!(registeredTypes.contains(key)))registeredTypes.add(key);
		}
		if(obj instanceof VisualMember){
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			docEditor.set(new StringBuffer("border.").append(key).append(".stroke").toString(),
			                 ((VisualMember)obj).getBorder());
			docEditor.set(new StringBuffer("border.").append(key).append(".active").toString(),
			                 new Boolean(((VisualMember)obj).isBorderActive()));
		}else if(obj==null){
			//Fallback: clear the values of every registered type
	        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			for(int i=0;i<registeredTypes.size();i++){
				key=(String)registeredTypes.get(i);
				// Three keys per type are cleared, including the bare border.<class> key besides
				// the two this method sets.
				docEditor.set(new StringBuffer("border.").append(key).toString(),null);
				docEditor.set(new StringBuffer("border.").append(key).append(".stroke").toString(),null);
				docEditor.set(new StringBuffer("border.").append(key).append(".active").toString(),null);
			}
		}
		// Recursion covers nested members, so a selected group records its descendants too; a node
		// that is also a VisualMember records itself before its children.
		if(obj instanceof TreeNode){
			TreeNode t=(TreeNode)obj;
			int count=t.getChildCount();
			if(t instanceof VectorSelectableNode)count=((VectorSelectableNode)t).getRealChildCount();//Ignore non-selectable nodes
			for(int i=0;i<count;i++){
				recordBorder(t.getChildAt(i));
			}
		}
	}

	public boolean shouldShow(){
		// Only a VisualMember lead shows this editor; the other selected objects are not checked.
		Object obj=getLeadingSelection();
		if(acceptsObject(obj)){
			return true;
		}
		return false;
	}

	public boolean acceptsObject(Object obj){
		if(obj==null)return false;
		return obj instanceof VisualMember;
	}

	public float getStrokeWidth(){
		return SetStrokeAction.getStrokeWidth(getStroke());
	}

	public void setStrokeWidth(float newWidth,Object eventKey){
		// These setters swallow every failure silently, including a missing document editor; only
		// setStrokeActive returns early on null and prints other exceptions.
		try{
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			SetStrokeAction action=new SetStrokeAction(docEditor,newWidth,SetStrokeAction.TYPE_CHANGE_WIDTH,eventKey);
			docEditor.getActionManager().perform(action);
		}catch(Exception e){
		}
	}

	public void setDashSize(float dashSize,Object eventKey){
		// Dash and gap get equal lengths: a dashSize of 4 becomes the pattern {4, 4}.
		float array[]=new float[2];
		array[0]=dashSize;
		array[1]=dashSize;
		try{
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			SetStrokeAction action=new SetStrokeAction(docEditor,array,SetStrokeAction.TYPE_CHANGE_DASH,eventKey);
			docEditor.getActionManager().perform(action);
		}catch(Exception e){
		}
	}

	public void setStrokePaint(Paint p,Object eventKey){
		paint=p;
		try{
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			SetStrokeAction action=new SetStrokeAction(docEditor,p,eventKey);
			docEditor.getActionManager().perform(action);
		}catch(Exception e2){
		}
	}

	public boolean isStrokeActive(){
		// Falls back from the leading selection to the first HasStroke in selection order; false
		// when none is found.
		Object obj=selectionModel.getLeadingSelection();
		if(obj instanceof HasStroke){
			return ((HasStroke)obj).isStrokeActive();
		}
		Object[] selection=selectionModel.getSelection();
		for(int i=0;i<selection.length;i++){
			if(selection[i] instanceof HasStroke){
				return ((HasStroke)selection[i]).isStrokeActive();
			}
		}
		return false;
	}

	public PaintedStroke getBorder(){
		// Same lead-then-first search as isStrokeActive, but for VisualMember; null when nothing
		// matches.
		Object obj=selectionModel.getLeadingSelection();
		if(obj instanceof VisualMember){
			return ((VisualMember)obj).getBorder();
		}
		Object[] selection=selectionModel.getSelection();
		for(int i=0;i<selection.length;i++){
			if(selection[i] instanceof VisualMember){
				return ((VisualMember)selection[i]).getBorder();
			}
		}
		return null;
	}

	public Stroke getStroke(){
		// A Stroke comes back only when the border object itself implements HasStroke; otherwise
		// null, which getStrokeWidth passes on to SetStrokeAction.getStrokeWidth.
		Object obj=getBorder();
		if(obj instanceof HasStroke)return ((HasStroke)obj).getStroke();
		return null;
	}

	public void setStrokeType(int type){
		try{
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			// Stroke, join and cap changes pass a null event key, while the width, dash, paint,
			// angle, wave and opacity setters forward the caller's key.
			SetStrokeAction action=new SetStrokeAction(docEditor,type,SetStrokeAction.TYPE_CHANGE_STROKE,null);
			docEditor.getActionManager().perform(action);
		}catch(Exception e){
		}
	}

	public void setJoinType(int type){
		try{
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			SetStrokeAction action=new SetStrokeAction(docEditor,type,SetStrokeAction.TYPE_CHANGE_JOIN,null);
			docEditor.getActionManager().perform(action);
		}catch(Exception e){
		}
	}

	public void setCapType(int type){
		try{
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			SetStrokeAction action=new SetStrokeAction(docEditor,type,SetStrokeAction.TYPE_CHANGE_CAP,null);
			docEditor.getActionManager().perform(action);
		}catch(Exception e){
		}
	}

	public void setStrokeActive(boolean active){
		try{
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			if(docEditor==null)return;
			SetStrokeAction action=new SetStrokeAction(docEditor,active);
			docEditor.getActionManager().perform(action);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setCalligraphyAngle(float angle,Object eventKey){
		try{
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			SetStrokeAction action=new SetStrokeAction(docEditor,angle,SetStrokeAction.TYPE_CHANGE_CALLIGRAPHY_ANGLE,eventKey);
			docEditor.getActionManager().perform(action);
		}catch(Exception e2){
		}
	}

	public void setWaveLength(float length,Object eventKey){
		try{
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			SetStrokeAction action=new SetStrokeAction(docEditor,length,SetStrokeAction.TYPE_CHANGE_WAVE_LENGTH,eventKey);
			docEditor.getActionManager().perform(action);
		}catch(Exception e2){
		}
	}

	public void setWaveAmplitude(float amplitude,Object eventKey){
		// Amplitudes under 0.1 are raised to 0.1, so 0.05 is sent as 0.1 while 0.5 passes
		// unchanged.
		if(amplitude<0.1)amplitude=0.1f;
		try{
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			SetStrokeAction action=new SetStrokeAction(docEditor,amplitude,SetStrokeAction.TYPE_CHANGE_WAVE_AMPLITUDE,eventKey);
			docEditor.getActionManager().perform(action);
		}catch(Exception e2){
		}
	}

	public void setStrokeOpacity(int opacity,Object eventKey){
		try{
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			SetStrokeAction action=new SetStrokeAction(docEditor,opacity,SetStrokeAction.TYPE_CHANGE_OPACITY,eventKey);
			docEditor.getActionManager().perform(action);
		}catch(Exception e2){
		}
	}

	public Paint getStrokePaint(){
		// Lead first, then the first HasStroke in the selection; null when none has a stroke.
		Object obj=selectionModel.getLeadingSelection();
		if(obj instanceof HasStroke){
			return ((HasStroke)obj).getStrokePaint();
		}
		Object[] selection=selectionModel.getSelection();
		for(int i=0;i<selection.length;i++){
			if(selection[i] instanceof HasStroke){
				return ((HasStroke)selection[i]).getStrokePaint();
			}
		}
		return null;
	}
}
