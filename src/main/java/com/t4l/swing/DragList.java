package com.t4l.swing;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list that its items can be dragged out of. The list hears the drag
 * gestures and drag events of its own <code>dragSource</code>; a subclass starts
 * the drag in <code>dragGestureRecognized()</code> with the data of the selected items.
 */
public class DragList extends JList implements DragGestureListener, DragSourceListener {
	private static final long serialVersionUID = 1L;

	protected DragSource dragSource = DragSource.getDefaultDragSource();

	public DragList(ListModel model) {
		super(model);
		// Drag gestures on this list, for copy or move, reach dragGestureRecognized() of this
		// list.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	/** Starts nothing; subclasses start the drag of the selected items. */
	public void dragGestureRecognized(DragGestureEvent e) {
	}

	/**
	 * These drag-source events do nothing here; a subclass overrides the ones it needs.
	 */
	public void dragEnter(DragSourceDragEvent e) {
	}

	public void dragOver(DragSourceDragEvent e) {
	}

	public void dropActionChanged(DragSourceDragEvent e) {
	}

	public void dragExit(DragSourceEvent e) {
	}

	public void dragDropEnd(DragSourceDropEvent e) {
	}
}
