/*
 * Shows a WatchableVector as a table whose rows can be deleted from the keyboard and reordered by
 * drag and drop. With inverted set, row 0 shows the last element, and cPos converts in both
 * directions between row and vector positions. The mouse listener picks draggedObject on press and
 * starts the drag. The drop target listener tracks the insertion line in indicatedPosition, runs
 * the auto-scroll timers, and on drop calls reorder under the vector's lock. The drag source
 * listener and a mouse release clear that shared drag state.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.JavaClipboardToolkit;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.util.WatchableVector;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;

public class VectorTable extends JTable {
	
	/**
	 * Shared by every table; the mouse listener uses it to turn the dragged element into a
	 * Transferable.
	 */
	static JavaClipboardToolkit toolkit=new JavaClipboardToolkit ();

	WatchableVector vector;
	VectorTableModel model;
	ApplicationFrame frame;
	/**
	 * When true, rows show the vector in reverse order; the value is handed to the model when the
	 * table is built.
	 */
	protected boolean inverted=true;
	
	boolean deletable=false;
	boolean draggable=false;
	boolean acceptingAllDrops=false;

	/**
	 * Insertion line position in row terms, from 0 up to the element count; -1 means no line is
	 * drawn.
	 */
	int indicatedPosition=-1;
	/**
	 * Element picked by the last mouse press on a row, or null; drops reorder only while it is
	 * set.
	 */
	Object draggedObject=null;


	DragGestureRecognizer dragRecognizer;
	/**
	 * Set once per press when the drag starts; mousePressed resets it to null so the next press
	 * can start a new drag.
	 */
	DragGestureEvent dragEvent=null;
	DragGestureListener dragListener=new DragGestureListener () {
		public void dragGestureRecognized (DragGestureEvent e) {
			}
			};

	static DragSource dragSource=DragSource.getDefaultDragSource ();


	/**
	 * Clears the drag state and stops auto-scrolling when the drag ends or leaves, and repaints to
	 * erase the insertion line.
	 */
	DragSourceListener dragSourceListener=new DragSourceListener () {

		public void dragDropEnd (DragSourceDropEvent dsde) {
			draggedObject=null;
			indicatedPosition=-1;
			scrollUp.stop ();
			scrollDown.stop ();
			isDragging=false;
			repaint ();
			}

		public void dragEnter (DragSourceDragEvent dsde) { isDragging=true; }
		public void dragExit (DragSourceEvent dse) { indicatedPosition=-1; scrollUp.stop (); scrollDown.stop (); repaint (); }
		public void dragOver (DragSourceDragEvent dsde) {  isDragging=true; }
		public void dropActionChanged (DragSourceDragEvent dsde) { isDragging=true; }

	};

	/**
	 * While a drag is above the scroll pane, scrolls up one block every 100 ms, never below 0.
	 */
	Timer scrollUp=new Timer (100, new ActionListener () {
		public void actionPerformed (ActionEvent e) {
			JScrollBar scrollBar=getScrollBar ();
			if (scrollBar!=null) {
				int v=scrollBar.getValue ();
				v=Math.max (0, v-scrollBar.getBlockIncrement ());
				scrollBar.setValue (v);
				}
			}
	});

	/**
	 * While a drag is below the scroll pane, scrolls down one block every 100 ms, never past the
	 * scroll bar's maximum.
	 */
	Timer scrollDown=new Timer (100, new ActionListener () {
		public void actionPerformed (ActionEvent e) {
			JScrollBar scrollBar=getScrollBar ();
			if (scrollBar!=null) {
				int v=scrollBar.getValue ();
				v=Math.min (scrollBar.getMaximum (), v+scrollBar.getBlockIncrement ());
				scrollBar.setValue (v);
				}
			}
	});

	private JScrollBar getScrollBar () {
		JScrollPane s=getScrollPane (this);
		if (s!=null) {
			return s.getVerticalScrollBar ();
			}
		else {
			return null;
			}
		}

	/**
	 * Walks up the parent chain and returns the nearest enclosing JScrollPane, or null when there
	 * is none.
	 */
	private static JScrollPane getScrollPane (Component c) {
		while (c!=null) {
			if (c instanceof JScrollPane) {
				return (JScrollPane) c;
				}
			c=c.getParent ();
			}
		return null;
		}

	KeyListener keyListener=new VectorTableKeyListener (this);
	MouseInputAdapter mouseListener=new VectorTableMouseListener (this);

	/**
	 * Spans the full table width rather than just column 0, so the insertion line and drag hit
	 * tests cover the whole row.
	 */
	public Rectangle getRowBounds (int row) {
		Rectangle rect=getCellRect (row, 0, false);
		rect.width=getWidth ();
		return rect;
	}
	

	private boolean isDragging=false;

	public boolean isDragging () {
		return isDragging;
		}

	/**
	 * The model must exist before setVector runs, since setVector passes the vector on to it.
	 * setVector compares against the field, which is still null here, so any non-null vector is
	 * installed.
	 */
	public VectorTable (WatchableVector vector, ApplicationFrame frame) {
		super ();
		this.frame=frame;
		model=new VectorTableModel (vector, inverted);
		setModel (model);
		addMouseListener (mouseListener);
		addMouseMotionListener (mouseListener);

		dragRecognizer=dragSource.createDefaultDragGestureRecognizer (this,
				DnDConstants.ACTION_MOVE, dragListener);

		setVector (vector);
		setDeletable (true);
		addKeyListener (keyListener);
		setDraggable (true);

		new DropTarget (this, new DropTargetListener () {
			public void dragEnter (DropTargetDragEvent e) { }

		 	public void dragExit (DropTargetEvent e) {
		 		indicatedPosition=-1;
		 		scrollUp.stop ();
		 		scrollDown.stop ();
		 		repaint ();				
		 		}

		 	public void dragOver (DropTargetDragEvent e) {
		 		// Drags are refused when the table neither allows reordering nor accepts outside
		 		// drops, and also when only reordering is allowed but no row of this table was
		 		// pressed to start the drag.
		 		if (!isDraggable () && (!isAcceptingAllDrops ())) {
		 			e.rejectDrag ();
		 			}
		 		else
		 		if ((!isAcceptingAllDrops ()) && (isDraggable ()) && (draggedObject==null)) {
		 			e.rejectDrag ();
		 			}
		 		else {
		 		 	e.acceptDrag (e.getDropAction ());
		 			Point p1=new Point (e.getLocation ());
		 			Point p2=new Point (e.getLocation ());
		 			p2=SwingUtilities.convertPoint (e.getDropTargetContext ().getComponent (), p2, VectorTable.this);
		 			dragIndicator (p2);

		 			// Auto-scroll runs while the pointer is above or below the visible scroll pane
		 			// area and stops once it is back inside.
		 			JScrollPane scrollPane=getScrollPane (VectorTable.this);
		 			if (scrollPane!=null) {
		 				p1=SwingUtilities.convertPoint (e.getDropTargetContext ().getComponent (), p1, scrollPane);
		 				if (p1.y<0) {
		 					scrollUp.start ();
		 					scrollDown.stop ();
		 					}
		 				else
		 				if (p1.y>scrollPane.getHeight ()) {
		 					scrollUp.stop ();
		 					scrollDown.start ();
		 					}
		 				else {
		 					scrollUp.stop ();
		 					scrollDown.stop ();
		 					}
		 				}
		 			}

		 	
		 		}

		 	public void drop (DropTargetDropEvent e) {

		 		scrollUp.stop ();
		 		scrollDown.stop ();

		 		if (!isDraggable () && (!isAcceptingAllDrops ())) {
		 			e.rejectDrop ();
		 			}
		 		else
		 		if ((!isAcceptingAllDrops ()) && (isDraggable ()) && (draggedObject==null)) {
		 			e.rejectDrop ();
		 			}
		 		else {
		 			Point p=e.getLocation ();
		 			SwingUtilities.convertPoint (SwingUtilities.getWindowAncestor (VectorTable.this),
		 				p, VectorTable.this);
		 			dragIndicator (p);
		 			// Only an element picked from this table is moved; its row position is turned
		 			// into a vector position with cPos before reorder.
		 			if (draggedObject!=null) {
		 				e.acceptDrop (e.getDropAction ());
		 				if (indicatedPosition==-1) {
		 					throw new RuntimeException
		 					("An error occurred while dropping an object in this list: "+
		 						"I couldn't find the correct position to insert the element.");
		 					}
		 				WatchableVector v=getVector ();
		 				// Holding the vector's lock keeps the indexOf lookup and the move
		 				// together.
		 				synchronized (v) {
		 					int i=v.indexOf (draggedObject);
		 					indicatedPosition=cPos (indicatedPosition);
		 					reorder (draggedObject, i, indicatedPosition);
		 					}
		 				e.dropComplete (true);
		 				draggedObject=null;
		 				}
		 			indicatedPosition=-1;
		 			draggedObject=null;
		 			repaint ();
		 			}
			 	}

		 	public void dropActionChanged (DropTargetDragEvent e) { }


			});

		}

	/**
	 * Moves the dragged element to newindex, already a vector position from cPos; removal shifts
	 * later elements down, so the insert point is adjusted. Inverted, vector A,B,C,D shows
	 * D,C,B,A; dropping A at row position 1 gives cPos 2, A is removed and inserted at 2, giving
	 * B,C,A,D shown as D,A,C,B. Dropping after the last row gives cPos -1, which inserts at 0, the
	 * bottom row.
	 */
	protected void reorder (Object obj, int oldindex, int newindex) {
		Vector v=getVector ();
		int i=v.indexOf (obj);
		if (inverted) {
			if (i<=newindex) {
				v.remove (i);
				v.insertElementAt (draggedObject, newindex);
				}
			else {
				v.remove (i);
				v.insertElementAt (draggedObject, newindex+1);
				}
			}
		else {
			// Not inverted, an element moved downward lands one slot earlier because its removal
			// shifted the target position left.
			if (i<newindex) {
				v.remove (i);
				v.insertElementAt (draggedObject, newindex-1);
				}
			else {
				v.remove (i);
				v.insertElementAt (draggedObject, newindex);
				}
			}
		// cPos is its own inverse, so this turns the element's new vector position back into its
		// row so it can be selected.
		int i2=cPos (v.indexOf (draggedObject));
		setRowSelectionInterval (i2, i2);
		}


	public void setVector (WatchableVector vector) {
		if (vector==this.vector) {
			return;	
			}
		this.vector=vector;
		model.setVector (vector);
		
		}


	public WatchableVector getVector () {
		return vector;
		}

	public void deleteKey (int[] i) {
		delete (i);
		}

	public final void delete (int i) {
		delete (new int [] {i});
		}

	/**
	 * Removing from the highest index down keeps each remaining index valid; removing 2 before 5
	 * would shift the element meant by 5. The array passed in is sorted in place.
	 */
	public void delete (int [] i) {
		Arrays.sort (i);
		synchronized (vector) {
		for (int a=i.length-1; a>=0; a--) {
			vector.remove (i[a]);
			}
		}
		}
		

	public boolean isAcceptingAllDrops () {
		return acceptingAllDrops;
		}

	public void setAcceptingAllDrops (boolean b) {
		acceptingAllDrops=b;
		}

	public void setDraggable (boolean b) {
		draggable=b;
		}

	public boolean isDraggable () {
		return draggable;
		}

	public void setDeletable (boolean b) {
		deletable=b;
		}

	public boolean isDeletable () {
		return deletable;
		}

	protected int imageInset=4;
	protected BufferedImage bi;
	

	/**
	 * Renders one row into a translucent drag image: the row size plus imageInset on every side, a
	 * background fill at 60% opacity with rounded corners when os.name contains MAC, then every
	 * column's renderer painted at full opacity. The image is cached in bi and reused while its
	 * size matches, otherwise the old one goes back to ImageUtilities, so each call overwrites the
	 * previous result.
	 */
	protected BufferedImage getImage (Object obj, int index) {
		Component c=getCellRenderer (index, 0).getTableCellRendererComponent (VectorTable.this, obj, true, true,
			index, 0);

		Dimension d=new Dimension (getWidth (), getRowHeight ());
		// A size of -1 falls back to the renderer's preferred size.
		if (d.width==-1) {
			d.width=c.getPreferredSize ().width;
			}
		if (d.height==-1) {
			d.height=c.getPreferredSize ().height;
			}

		Dimension t=new Dimension (d);
		t.height+=2*imageInset;
		t.width+=2*imageInset;

		if ((bi==null) || (!((bi.getWidth ()==t.width) &&
				(bi.getHeight ()==t.height)))) {
			if (bi!=null) {
				bi.flush ();
				ImageUtilities.checkinImage (bi);
				}
			bi=ImageUtilities.checkoutImage (t.width, t.height, 
				BufferedImage.TYPE_INT_ARGB, true);
			}

		Graphics2D g=bi.createGraphics ();
		g.setComposite (AlphaComposite.getInstance (AlphaComposite.SRC_OVER, (float) 0.6));

		Shape frame;

		if (System.getProperty ("os.name").toUpperCase ().indexOf ("MAC")!=-1) {
			frame=new RoundRectangle2D.Float (0, 0, (float) (bi.getWidth ()-1), 
					(float) (bi.getHeight ()-1), imageInset*4, imageInset*4);
			}
		else {
			frame=new Rectangle (0, 0, (bi.getWidth ()-1), (bi.getHeight ()-1));
			}

		JComponent j=null;
		if (c instanceof JComponent) {
			j=(JComponent) c;
			}
		
		// The fill defaults to the system highlight color through MiscAWT and is replaced by the
		// renderer's own background when it is a JComponent; the outline uses a darker shade of
		// the fill.
		g.setColor (MiscAWT.getColor (SystemColor.textHighlight, Color.white));
		if (j!=null) {
			g.setColor (j.getBackground ());
			}
		g.fill (frame);
		g.setColor (g.getColor ().darker ());
		g.draw (frame);

		g.setTransform (AffineTransform.getTranslateInstance (imageInset, imageInset));
		g.setComposite (AlphaComposite.getInstance (AlphaComposite.SRC_OVER, (float) 1.0));

		for (int a=0; a<getColumnCount (); a++) {
			c=getCellRenderer (index, a).getTableCellRendererComponent (VectorTable.this, obj, true, true,
				index, 0);
			Rectangle r=getCellRect (index, a, true);
			c.setSize (r.width, r.height);
			g.translate (r.x, 0);
			j=null;
			if (c instanceof JComponent) {
				j=(JComponent) c;
				}
			// Each renderer is painted non-opaque so the translucent fill shows through, and its
			// opaque flag is put back afterwards so later uses of the component see it unchanged.
			boolean wasOpaque=false;
			if (j!=null) {
				wasOpaque=j.isOpaque ();
				j.setOpaque (false);
				}
			c.paint (g);
			if (j!=null) {
				j.setOpaque (wasOpaque);
				}
			g.translate (-r.x, 0);
			}

		g.dispose ();

		return bi;
		}

	/**
	 * Picks the first row whose vertical midpoint lies below the point, so the line goes above
	 * that row; with 16-pixel rows and y=20, row 0's midpoint 8 fails and row 1's midpoint 24
	 * matches, giving 1. A point below every midpoint gives the element count, meaning after the
	 * last row.
	 */
	public int dragIndicator (Point p) {
		for (int a=0; a<vector.size (); a++) {
			Rectangle r=getRowBounds (a);
			if (p.y<(r.y+(r.height/2))) {
				setIndicatedPosition (a);
				return indicatedPosition;
				}
			}
		setIndicatedPosition (vector.size ());
		return indicatedPosition;
		}

	private void setIndicatedPosition (int a) {
		indicatedPosition=a;
		repaint ();
		}

	/**
	 * Draws the insertion line two pixels thick along the top edge of the indicated row, after the
	 * table itself is painted.
	 */
	public void paint (Graphics g) {
		super.paint (g);
		if (indicatedPosition!=-1) {
			g.setColor (Color.black);
			Rectangle r=getRowBounds (indicatedPosition);
			if (r==null) {
				r=getRowBounds (vector.size ()-1);
				g.drawLine (0, r.y+r.height, getWidth (), r.y+r.height);
				g.drawLine (0, r.y+r.height-1, getWidth (), r.y+r.height-1);
				}
			else {
				g.drawLine (0, r.y, getWidth (), r.y);
				g.drawLine (0, r.y-1, getWidth (), r.y-1);
				}
			}
		}

	/**
	 * Maps between row and vector positions; when inverted with 5 elements, row 0 is element 4 and
	 * row 4 is element 0. An empty vector returns the input unchanged.
	 */
	public int cPos (int i) {
		if (vector.size ()==0) {
			return i;
			}
		if (inverted) {
			return vector.size ()-i-1;
			}
		else {
			return i;
			}
		}

	/**
	 * Firing the structure change and rebuilding the columns makes the new model column show up in
	 * the view.
	 */
	public void addColumn (String columnName) {
		model.addColumn (columnName);
		model.fireTableStructureChanged ();
		createDefaultColumnsFromModel ();
		}

	public void setEditableColumn (int c) {
		model.setEditableColumn (c);
		}


	/**
	 * Returns null rather than an empty array when the vector is empty. Each selected row is
	 * clamped into the element range and mapped through cPos before the lookup.
	 */
	public Object [] getSelectedValues () {

		if (vector.size ()==0) {
			return null;
			}
		int [] s=getSelectedRows ();
		Object [] ret=new Object [s.length];
		for (int i=0; i<s.length; i++) {
			if (s[i]<0)	s[i]=0;
			if (s[i]>=vector.size ()) s[i]=vector.size ()-1;
			Object o=vector.elementAt (cPos (s[i]));
			ret[i]=o;
			}
		return ret;
		}

}
