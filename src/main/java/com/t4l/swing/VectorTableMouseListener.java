/*
 * Starts row drags for a VectorTable from raw mouse events. A press records its time and the
 * element under the pointer in the table's draggedObject. A drag more than 250 ms later starts at
 * most one drag per press through a VectorTableDragEvent, with a row image where the platform
 * supports drag images. A release clears the drag state and stops auto-scrolling.
 */
package com.t4l.swing;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.event.MouseInputAdapter;

final class VectorTableMouseListener extends MouseInputAdapter {

	/**
	 * Guards the check and creation of table.dragEvent against the reset done in mousePressed.
	 */
	Object draggingLock;
	Point anchorDraggingPoint;
	long whenPressed;

	final VectorTable table;
	
	VectorTableMouseListener (VectorTable table) {
		this.table=table;
		draggingLock=new Object ();
		}

	public void mouseReleased (MouseEvent e) {
		table.indicatedPosition=-1;
		table.draggedObject=null;
		table.scrollUp.stop ();
		table.scrollDown.stop ();
		}

	public void mouseDragged (MouseEvent e) {
		if (table.draggedObject==null) {
			return;
			}
		// The 250 ms delay keeps quick clicks from starting drags; the second null check under the
		// lock keeps it to one drag per press.
		if ((table.dragEvent==null) && 
				System.currentTimeMillis ()-whenPressed>250) {
			if (table.isDraggable ()) {
				Point p=e.getPoint ();
				synchronized (draggingLock) {
					if (table.dragEvent==null) {
						Transferable draggingTransferable=
							table.toolkit.encodeTransferable (table.draggedObject);
						Vector list=new Vector ();
						list.add (e);
						table.dragEvent=new VectorTableDragEvent
							(this, table.dragRecognizer, DnDConstants.ACTION_COPY,
							e.getPoint (), list, e);
	
						if (DragSource.isDragImageSupported ()) {
	
							// Finds the element's vector index by identity; setting a to the size
							// ends the loop after the first match.
							int index=-1;
							for (int a=0; a<table.vector.size (); a++) {
								if (table.vector.get (a)==table.draggedObject) {
									index=a;
									a=table.vector.size ();
									}
								}
	
							BufferedImage draggingImage=
								table.getImage (table.draggedObject, index);
	
							Point topLeft=new Point (0, table.getRowHeight ()*index);
							if (table.inverted) {
								topLeft=new Point (0, table.getRowHeight ()*(table.getRowCount ()-1-index));
								}
							// Offset from the cursor to the image's top left: with 20-pixel rows,
							// five rows, inverted and index 1, the row sits at y 60; a press at y
							// 70 with inset 4 gives -70+60-4 = -14. This writes into the stored
							// anchor point itself.
							Point s=anchorDraggingPoint;
							s.x=topLeft.x-s.x-table.imageInset;
							s.y=-s.y+topLeft.y-table.imageInset;
	
							table.dragEvent.startDrag
								(null, draggingImage, s, 
								draggingTransferable, table.dragSourceListener);
							}
						else {
							table.dragEvent.startDrag (null, draggingTransferable, 
								table.dragSourceListener);
							}
						}


					}
				}
			}
		}
	
	public void mousePressed (MouseEvent e) {
		whenPressed=System.currentTimeMillis ();
		// Locks the vector before draggingLock, so the row lookup and the element fetch see the
		// same contents.
		synchronized (table.vector) {
			synchronized (draggingLock) {
				table.dragEvent=null;
				Point p=e.getPoint ();
				int row=table.rowAtPoint (p);
				// No row under the mouse: keep -1 instead of mapping it through cPos
				int index=(row==-1) ? -1 : table.cPos (row);
				if (index==-1) {
					table.draggedObject=null;
					}
				else {
					table.draggedObject=table.vector.get (index);
					table.getRowBounds (index);
					anchorDraggingPoint=e.getPoint ();
					}
				}
			}
		table.repaint ();
		}

	}
