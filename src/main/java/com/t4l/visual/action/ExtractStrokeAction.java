/*
 * Turns the outline of each stroked shape in the selection into a separate filled shape placed
 * just after it, and switches the original's stroke off. The constructor keeps only selected
 * shapes with an active stroke and hands them to the base Action. doWork builds a filled
 * VisualShape from each stroked outline, inserts it through the tree model and records the new
 * shapes as the selection after the action. undoWork finds the shapes to remove through that
 * recorded selection, then turns the originals' strokes back on.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.Area;

import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;

public class ExtractStrokeAction extends Action {

	/**
	 * Two passes over the array: the first counts VisualShapes with an active stroke so the result
	 * can be sized exactly, the second fills it in input order. For example [stroked shape, text,
	 * unstroked shape, stroked shape] gives a two-element array; with no match the result is empty
	 * unless the flag asks for an exception.
	 */
	public static VisualShape[] isolateStrokedShapes(Object obj[], boolean throwExceptionIfNoneFound) {
		int ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualShape) {
				VisualShape v = (VisualShape)obj[i];
				if (v.isStrokeActive()) {
					ctr++;
				}
			}
		}
		if (ctr == 0 && throwExceptionIfNoneFound) 
			throw new RuntimeException("No shapes with active strokes were found in the current selection.");
		
		VisualShape[] s = new VisualShape[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualShape) {
				VisualShape v = (VisualShape)obj[i];
				if (v.isStrokeActive()) {
					s[ctr++] = v;
				}
			}
		}
		return s;
	}
	
	public ExtractStrokeAction(DocumentEditor docEditor) throws LockedException {
		// Passing true makes a selection without stroked shapes fail here, before any work can be
		// recorded.
		super(docEditor, isolateStrokedShapes(docEditor.getSelectionModel().getSelection(), true));
	}


	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		Object[] newSelection = new Object[obj.length];
		for (int i = 0; i < obj.length; i++) {
			VisualShape s = (VisualShape)obj[i];
			
			VisualCanvas parent = s.getCanvas();
			// One past the original's index, so the new filled shape sits directly after its
			// source among the canvas children.
			int idx = parent.getIndex(s) + 1;
			
			Shape shape = s.getStrokedShape();
			// The Area turns the stroked outline into a closed region. The stroke paint becomes
			// its fill and it copies the source transform so the two line up.
			VisualShape v = new VisualShape(new Area(shape));
			v.setFillActive(true);
			v.setFill(s.getStrokePaint());
			v.setStrokeActive(false);
			v.setTransform(s.getTransform());
			
			// The original keeps its fill and only loses its stroke; undoWork switches the stroke
			// back on.
			s.setStrokeActive(false);
			
			DefaultTreeModel model = getTreeModel();
			TreePosition p = TreePosition.forChildIndex(parent, idx);
			p.insertNode(v, model, false);
			newSelection[i] = v;
		}
		// The new shapes are stored in the same order as the changed objects, and undoWork reads
		// them back from here.
		setSelectionAfterAction(newSelection);
	}
	
	/**
	 * Returns null when the root frame is not an ApplicationFrame; undoWork then detaches nodes
	 * directly instead of going through the model.
	 */
	public DefaultTreeModel getTreeModel() {
		JFrame frame = docEditor.getRootFrame();
		if (frame instanceof ApplicationFrame) {
			return ((ApplicationFrame)frame).getTreeModel();
		} else {
			return null;
		}
	}
	
	protected void undoWork() throws Exception {
		Object[] obj = getSelectionAfterAction();
		DefaultTreeModel treeModel = getTreeModel();
		for (int i = 0; i < obj.length; i++) {
			
			if (treeModel != null) {
				treeModel.removeNodeFromParent((VectorSelectableNode)obj[i]);
			} else {
				((VectorSelectableNode)obj[i]).removeFromParent();
			}
		}
		// After the extracted shapes are gone, every source shape gets its stroke back.
		obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			((VisualShape)obj[i]).setStrokeActive(true);
		}
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

}
