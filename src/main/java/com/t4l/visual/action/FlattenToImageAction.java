/*
 * Replaces a set of sibling visual members with one raster image painted from them, optionally run
 * through an image filter, and brings the originals back on undo. doWork records each member's
 * parent and own ID in a ChildData, detaches the members, paints them into a BufferedImage and
 * inserts a VisualImage, or an ImageSelection, into the same parent. undoWork removes that image
 * and has each ChildData read back its saved copy and reinsert it at its old index under its old
 * ID. The new image's ID is kept so that a redo asks for the same one.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.image.BufferedImage;
import java.io.File;

public class FlattenToImageAction extends Action {

	VisualCanvas oldParent;
	VisualCanvas newParent;
	VisualCanvas parent;
	
	ImageFilter filter; 	// If this isn't null, it will be applied to the image before it
							// is made a VisualImage (or an descendant of VisualImage).
	
	ChildData[] originals;

	/**
	 * Entries that are not VisualMembers are dropped before the base Action sees them.
	 */
	public FlattenToImageAction(DocumentEditor docEditor, Object[] members) throws LockedException {
		this(docEditor, isolateVisualMembers(members));
	}
	
	public FlattenToImageAction(DocumentEditor docEditor, VisualMember member) throws LockedException {
		this(docEditor, new VisualMember[] { member });
	}

	/**
	 * An empty member list is rejected here because doWork reads the first member.
	 */
	public FlattenToImageAction(DocumentEditor docEditor, VisualMember[] members) throws LockedException {
		super(docEditor, members);
		if (members.length == 0)
			throw new IllegalArgumentException("Illegal attempt to flattern zero members.");
	}

	public void setImageFilter(ImageFilter filter) {
		this.filter = filter;
	}
	
	/**
	 * Two passes: count the VisualMembers to size the array exactly, then copy them in input
	 * order.
	 */
	public static VisualMember[] isolateVisualMembers(Object[] array) {
		int ctr = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualMember) {
				ctr++;
			}
		}
		VisualMember f[] = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualMember) {
				f[ctr++] = (VisualMember)array[i];
			}
		}

		return f;
	}

	public boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	/**
	 * Stays -1 until the first doWork stores the new image's ID; on each later run the fresh image
	 * requests that ID again.
	 */
	long newGuyID = -1;

	protected void doWork() throws Exception {
		/*
		 * 1 - Move all child data to hard place, such as a file
		 * 2 - Remove all child data
		 * 3 - Create new image
		 * 4 - Insert new image into parent
		 */
		Object[] obj = getChangedObjects();
		// All ChildData records are built before anything is detached, so every member's parent
		// can still be read.
		this.originals = new ChildData[obj.length];
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] == null) 
				throw new NullPointerException("There was no object");
			if (((VisualMember)obj[i]).getParent() == null)
				throw new NullPointerException("There was no parent");
			originals[i] = new ChildData((VisualMember)obj[i]);
		}

		// The first member's parent is used as the parent of all of them and decides their order
		// through sortChildren.
		VisualComponent parent = (VisualComponent)((VisualMember)obj[0]).getParent();
		obj = parent.sortChildren(obj);
		// This is the index the last sorted member would have once the earlier members are taken
		// out. For members at 3, 4, 5 it gives 5 - 2 = 3; for members at 2 and 6 it gives 6 - 1 =
		// 5.
		int highestIndex = parent.getIndex((VisualMember)obj[obj.length - 1]) - (obj.length - 1);

		// Finished finding things, so remove the originals...
		for (int i = originals.length - 1; i >= 0; i--) {
			// Each remove looks up the child's current index and saves the child, so the sorted
			// members are detached but still available for painting.
			originals[i].remove();
		}

		// The members are painted in sorted order after they have left the tree.
		BufferedImage bi = MiscAWT.paint(obj, null, false, false, true);
		if (filter != null) filter.filter(bi);

		VisualImage newImage = null;
		// When the first member is an ImageSelection, the result stays one: it keeps that member's
		// transient values, and its outline is mapped through that member's transform.
		if (obj[0] instanceof ImageSelection) {
			ImageSelection old = (ImageSelection)obj[0];
			newImage = new ImageSelection(bi);
			newImage.setTransientValues(old.getTransientValues());
			((ImageSelection)newImage).setShape(old.getTransform().createTransformedShape(old.getShape()));
		} else {
			newImage = new VisualImage(bi);
		}
		newImage.setBounds(MiscAWT.getBounds(obj));

		// Canvases get the three-argument insert; other parents get the plain two-argument insert.
		if (parent instanceof VisualCanvas) {
			((VisualCanvas)parent).insert(newImage, highestIndex, false);
		} else {
			parent.insert(newImage, highestIndex);
		}
		
		if (newGuyID == -1) {
			newGuyID = newImage.getID();
		} else {
			newImage.requestID(newGuyID);
		}
		
		setSelectionAfterAction(new Object[] { newImage });
	}

	protected void undoWork() throws Exception {
		/*
		 * 1 - Remove the new image
		 * 2 - Reinsert original child data in original places
		 */
		Object[] theGroup = getSelectionAfterAction();
		// The image to remove comes from the selection that doWork recorded.
		VisualCanvas vc = ((VisualImage)theGroup[0]).getCanvas();
		vc.remove(((VisualImage)theGroup[0])); // TODO: Need to check here to see if it's still valid
		Object[] newSelection = new Object[originals.length];
		for (int i = 0; i < originals.length; i++) {
			Object c = originals[i].reinsert();
			newSelection[i] = c;
		}
		// The reinserted nodes become the selection before the action. The records are then
		// cleared so the next doWork builds fresh ones.
		setSelectionBeforeAction(newSelection);
		originals = null;
	}

	/**
	 * Stores IDs instead of node references and looks nodes up through the document root, so it
	 * keeps working after an undo or redo has swapped in copies that were read back.
	 */
	class ChildData {
		long parentID;
		long childID;
		File childFile;
		int index;

		public ChildData(SelectableTreeNode child) {
			parentID = ((VectorSelectableNode)(SelectableTreeNode)child.getParent()).getID();
			childID = ((VectorSelectableNode)child).getID();
		}
		
		public void remove() {
			VectorSelectableNode child = getDocumentRoot().getObjectID(childID);
			VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);
			// If the recorded parent can no longer be found, the document root is used in its
			// place.
			if (parent == null) parent = getDocumentRoot();
			int i = parent.getIndex(child);
			// The stored index changes only when the child is found under that parent; otherwise
			// the earlier value is kept.
			if (i != -1) index = i;

			child.removeFromParent();

			// The child is written out only once, so every later redo and undo reuses that first
			// saved copy.
			if (childFile == null) childFile = writeObject(child);
		}

		public SelectableTreeNode reinsert() {
			VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);
			if (parent == null) parent = getDocumentRoot();
			VectorSelectableNode child = (VectorSelectableNode)readObject(childFile);

			if (parent instanceof VisualCanvas) {
				((VisualCanvas)parent).insert(child, index, false);
			} else {
				parent.insert(child, index);
			}

			// The reinserted copy asks for its old ID. The field is then set to whatever ID the
			// copy actually holds.
			child.requestID(childID);
			childID = child.getID();
			
			return child;
		}
	}

}
