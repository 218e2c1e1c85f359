/*
 * Replaces a set of visual members with a single shape and can undo that. Before removing each
 * member, doWork records its parent ID, its own ID and a one-time serialized snapshot in a
 * ChildData. It then builds one even-odd path from the members' outlines and inserts a new shape
 * holding the first stroke and fill it finds. undoWork removes that shape and rebuilds the members
 * from their snapshots. newGuyID carries the new shape's ID from the first run so later redos
 * request it again.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.io.File;

import javax.swing.tree.TreeNode;

public class CombineShapesAction extends Action {
	VisualCanvas oldParent, newParent;
	
	VisualCanvas parent;
	ImageFilter filter;
	ChildData[] originals;
	
	public CombineShapesAction(DocumentEditor docEditor, Object[] members) throws LockedException {
		this(docEditor, isolateVisualMembers(members));
	}
	
	public CombineShapesAction(DocumentEditor docEditor, VisualMember member) throws LockedException {
		this(docEditor, new VisualMember[] {member});
	}
	
	public CombineShapesAction(DocumentEditor docEditor, VisualMember[] members) throws LockedException {
		super(docEditor, members);
		// An empty array is rejected here, so doWork can always read obj[0].
		if (members.length == 0) throw new IllegalArgumentException("Illegal attempt to flattern zero members.");
	}
	
	public void setImageFilter(ImageFilter filter) {
		this.filter = filter;
	}
	
	/**
	 * Uses two passes, one to count and one to fill, so the result keeps input order with no empty
	 * slots; nulls and other types are dropped, e.g. [shape, "x", group] gives [shape, group].
	 */
	public static VisualMember[] isolateVisualMembers(Object[] array) {
		int ctr = 0;
		for (int i=0; i<array.length; i++) {
			if (array[i] instanceof VisualMember) ctr++;
		}
		
		VisualMember[] result = new VisualMember[ctr];
				
		ctr = 0;
		for (int i=0; i<array.length; i++) {
			if (array[i] instanceof VisualMember) result[ctr++] = (VisualMember)array[i];
		}
		
		return result;
	}
	
	/**
	 * Returning false keeps each combine as its own undo step.
	 */
	public boolean concatenateAfter(Action earlierAction) {
		return false;
	}
	
	/**
	 * Stays -1 until the first doWork; after that, redo asks the rebuilt shape for this same ID.
	 */
	long newGuyID = -1;
	
	protected void doWork() throws Exception {

		Object[] obj = getChangedObjects();

		originals = new ChildData[obj.length];

		// Every member must have a parent, because ChildData reads the parent's ID and remove()
		// looks it up again.
		for (int i=0; i<obj.length; i++) {
			if (obj[i] == null)
				throw new NullPointerException("There was no object");
			if (((VisualMember)obj[i]).getParent() == null)
				throw new NullPointerException("There was no parent");

			originals[i] = new ChildData((VisualMember)obj[i]);
		}
		
		// The first member's parent receives the combined shape.
		VisualComponent parent = (VisualComponent)((VisualMember)obj[0]).getParent();
		obj = parent.sortChildren(obj);

		// Worked example: if the last sorted member sits at index 7 and there are three members,
		// the new shape goes to 7 - 2 = 5.
		int highestIndex = parent.getIndex((VisualMember)obj[obj.length-1]) - (obj.length - 1);

		// Removal runs from the end of originals, so with ascending indices each recorded index is
		// still valid when undo reinserts them front to back.
		for (int i=originals.length-1; i>=0; i--) {
			originals[i].remove();
		}

		// With even-odd winding, areas where an even number of outlines overlap are left unfilled.
		GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

		// A group adds only its direct VisualShape children; nested groups and other member types
		// add nothing to the path.
		for (int i=0; i<obj.length; i++) {
			if (obj[i] instanceof VisualShape) {
				appendVisualShape(path, (VisualShape)obj[i]);
			} else if (obj[i] instanceof VisualGroup) {
				TreeNode[] children = ((VisualGroup)obj[i]).getChildArray();
				for (int j=0; j<children.length; j++) {
					if (children[j] instanceof VisualShape) {
						appendVisualShape(path, (VisualShape)children[j]);
					}
				}
			}
		}

		VisualShape newShape = new VisualShape(path, false);

		boolean strokeset = false;
		boolean fillset = false;

		// The stroke comes from the first HasStroke member and the fill from the first Fillable
		// one, which may be two different members.
		for (int i=0; i<obj.length; i++) {

			if (!strokeset && obj[i] instanceof HasStroke) {
				newShape.setStroke(((HasStroke)obj[i]).getStroke());
				strokeset = true;
			}

			if (!fillset && obj[i] instanceof Fillable) {
				newShape.setFill(((Fillable)obj[i]).getFill());
				fillset = true;
			}

		}

		if (parent instanceof VisualCanvas) {
			((VisualCanvas)parent).insert(newShape, highestIndex, false);
		} else {
			parent.insert(newShape, highestIndex);
		}

		// Reusing the ID from the first run keeps the combined shape's identity the same across
		// undo and redo.
		if (newGuyID == -1) {
			newGuyID = newShape.getID();
		} else {
			newShape.requestID(newGuyID);
		}
		
		// undoWork reads this selection to find the shape it must remove.
		setSelectionAfterAction(new Object[] {newShape});
	}
	
	private void appendVisualShape(GeneralPath path, VisualShape shape) {
		Shape outline = shape.getOutline();
		path.append(outline, false);
	}
	
	/**
	 * Members are reinserted in originals order and become the new selection; originals is cleared
	 * so the next doWork records fresh data.
	 */
	protected void undoWork() throws Exception {
		Object[] theGroup = getSelectionAfterAction();
		VisualCanvas vc = ((VisualMember)theGroup[0]).getCanvas();
		vc.remove((VisualMember)theGroup[0]);
		
		Object[] newSelection = new Object[originals.length];

		for (int i=0; i<originals.length; i++) {
			Object c = originals[i].reinsert();
			newSelection[i] = c;					
		}
		
		setSelectionBeforeAction(newSelection);
		originals = null;
	}
	
	/**
	 * Keeps IDs rather than object references, because undo and redo swap in fresh copies read
	 * from the snapshot file.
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

			// If the parent ID no longer resolves, the document root is used instead.
			if (parent == null) {
				parent = getDocumentRoot();
			}

			// When the child is not found (-1), the index recorded by an earlier remove is kept.
			int index = parent.getIndex(child);
			if (index != -1)
				this.index = index;

			// The snapshot is written only on the first remove, so every redo and undo restores
			// that same saved state.
			child.removeFromParent();

			if (childFile == null)
				childFile = writeObject(child);
		}

		public SelectableTreeNode reinsert() {
			VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);

			if (parent == null) {
				parent = getDocumentRoot();
			}

			// readObject builds a new instance, and its ID is then reset to the recorded one.
			VectorSelectableNode child = (VectorSelectableNode)readObject(childFile);
			if (parent instanceof VisualCanvas) {
				((VisualCanvas)parent).insert(child, index, false);
			} else {
				parent.insert(child, index);
			}

			child.requestID(childID);
			// Stores whatever ID the child ends up holding after requestID, so the next remove
			// looks up the right object.
			childID = child.getID();
			return child;
		}
	}

}
