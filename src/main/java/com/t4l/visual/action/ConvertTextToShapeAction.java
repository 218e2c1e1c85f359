/*
 * Converts the selected text boxes, including those wrapped in scroll panes, into plain shapes,
 * and can undo that. doWork works through the sorted selection from last to first. It records and
 * removes each item, converts the text box to a shape, and inserts the shape at the item's old
 * index. undoWork removes those shapes and rebuilds the originals from their ChildData snapshots.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.tree.TreeNode;

public class ConvertTextToShapeAction extends Action {

	ChildData[] originals;
	
	/**
	 * Counts and then copies VisualTextBox and VisualScrollPane entries in input order; with none
	 * found and the flag set it throws rather than returning an empty array.
	 */
	public static VisualMember[] isolateTextBoxes(Object[] obj, boolean throwExceptionIfNoneFound) {
		int ctr = 0;
		for (int i=0; i<obj.length; i++) {
			if (obj[i] instanceof VisualTextBox || obj[i] instanceof VisualScrollPane) ctr++;
		}
		
		if (ctr == 0 && throwExceptionIfNoneFound) {
			throw new RuntimeException("No shapes with active strokes were found in the current selection.");
		}
		
		VisualMember[] s = new VisualMember[ctr];
		
		ctr = 0;
		for (int i=0; i<obj.length; i++) {
			if (obj[i] instanceof VisualTextBox || obj[i] instanceof VisualScrollPane) s[ctr++] = (VisualMember)obj[i];
		}
		
		return s;
	}
	
	public ConvertTextToShapeAction(DocumentEditor docEditor) throws LockedException {
		// Works from the editor's current selection, so building this action fails if that
		// selection holds no text boxes.
		super(docEditor, isolateTextBoxes(docEditor.getSelectionModel().getSelection(), true));
	}
	
	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		
		
		// Every converted item goes back into the canvas of the first one.
		VisualCanvas parent = ((VisualMember)obj[0]).getCanvas();
		obj = parent.sortChildren(obj);
		
		Object[] newSelection = new Object[obj.length];
		originals = new ChildData[obj.length];
		
		// Each position is read just before its own removal; going from the end keeps the lower
		// indices unchanged.
		for (int i=obj.length-1; i>=0; i--) {
			
			int position = parent.getIndex((TreeNode)obj[i]);
			originals[i] = new ChildData((SelectableTreeNode)obj[i]);
			originals[i].remove();
			
			double dx = 0;
			double dy = 0;
			
			// A scroll pane's first child is the text box that gets converted; the shape is then
			// moved by the pane's bounds origin, e.g. bounds at (10, 20) give translate(10, 20).
			if (obj[i] instanceof VisualScrollPane) {
				Rectangle2D bounds = ((VisualScrollPane)obj[i]).getBounds();				
				dx = bounds.getX();
				dy = bounds.getY();
				obj[i] = ((VisualScrollPane)obj[i]).getChildAt(0);
			}
			
			VisualTextBox textBox = (VisualTextBox)obj[i];
			VisualShape shape = textBox.toShape();
			shape.translate(dx, dy);
			
			// The converted outline is left with its stroke turned off.
			shape.setStrokeActive(false);
			
			parent.insert(shape, position, false);
			// newSelection keeps the sorted order, matching originals index for index.
			newSelection[i] = shape;
			
			
		}
		
		
		
		setSelectionAfterAction(newSelection);
	}
	
	/**
	 * The shapes are removed first and the originals are then rebuilt in forward order at their
	 * recorded indices.
	 */
	protected void undoWork() throws Exception {
		Object[] obj = getSelectionAfterAction();
		VisualCanvas parent = ((VisualMember)obj[0]).getCanvas();
		parent.sortChildren(obj);
		
		for (int i=0; i<obj.length; i++) {
			parent.remove((VisualShape)obj[i]);
		}
		
		for (int i=0; i<originals.length; i++) {
			originals[i].reinsert();
		}
	}
	
	/**
	 * Stores the parent ID, the child ID, the last known index and a one-time snapshot, so the
	 * child can be removed and later rebuilt as a fresh copy with its old ID.
	 */
	class ChildData {
		long parentID;
		long childID;
		File childFile;
		int index;

		public ChildData(SelectableTreeNode child) {
			this.parentID = ((VectorSelectableNode)(SelectableTreeNode)child.getParent()).getID();
			this.childID = ((VectorSelectableNode)child).getID();
		}

		public void remove() {
			VectorSelectableNode child = getDocumentRoot().getObjectID(childID);
			VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);

			if (parent == null) {
				parent = getDocumentRoot();
			}

			// If the child is missing (-1), the index from an earlier remove is kept.
			int index = parent.getIndex(child);
			if (index != -1)
				this.index = index;

			child.removeFromParent();

			// The snapshot is written only once, so every undo restores the state from the first
			// run.
			if (childFile == null)
				childFile = writeObject(child);
		}

		public SelectableTreeNode reinsert() {
			VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);

			if (parent == null) {
				parent = getDocumentRoot();
			}

			VectorSelectableNode child = (VectorSelectableNode)readObject(childFile);
			if (parent instanceof VisualCanvas) {
				((VisualCanvas)parent).insert(child, index, false);
			} else {
				parent.insert(child, index);
			}

			// The rebuilt copy asks for its old ID, and the ID it actually receives is stored for
			// the next remove.
			child.requestID(childID);
			childID = child.getID();
			return child;
		}
	}


	/**
	 * Returning false means each conversion is its own undo step.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

}
