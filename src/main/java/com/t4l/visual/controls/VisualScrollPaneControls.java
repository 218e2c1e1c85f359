/*
 * Routes canvas mouse events to scroll panes. It walks the canvas children from last to first and
 * lets the first scroll pane containing the point try the event on its own scroll bars. If they
 * decline and the pane is selected, it maps the point into the pane's content and offers it to the
 * panel's other controls. mouseIsDown and clickedScrollPane record which of the two took a press,
 * so later drags and the release go to the same pane. While content controls own a drag that
 * leaves the pane, timed runnables scroll the pane and replay the last drag.
 */
package com.t4l.visual.controls;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class VisualScrollPaneControls extends VisualComponentControls
{
	/**
	 * Set once by the constructor; the autoscroll runnables and replays use this vcp because they
	 * run without a panel supplied by an event.
	 */
	DocumentEditor docEditor;
	VisualCanvasPanel vcp;
	
	public boolean paint(Graphics2D g, VisualComponent comp, VisualCanvasPanel vcp, AffineTransform screenTransform, AffineTransform abstractTransform) {
		return false;
	}
	
	public VisualScrollPaneControls( VisualCanvasPanel vcp,DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
	}
	
	/**
	 * Reports no hit for any point; these controls act only through processEvent.
	 */
	public boolean contains(VisualComponent comp, Point2D p, VisualCanvasPanel vcp) {
		return false;
	}

	/**
	 * Autoscroll step: reads clickedScrollPane at run time, so it does nothing once a release has
	 * cleared it, scrolls one step, then replays the last drag so the content control sees the
	 * pointer at the new scroll offset before the repaint.
	 */
	private Runnable scrollUp = new Runnable() {
		public void run() {
			VisualScrollPane vsp = clickedScrollPane;
			if(vsp != null) {
				vsp.scrollUp();
				reprocessLastDragEvent();
				vcp.getRepaintable().repaint(vsp);
			}
		}
	};

	private Runnable scrollDown = new Runnable() {
		public void run() {
			VisualScrollPane vsp = clickedScrollPane;
			if(vsp != null) {
				vsp.scrollDown();
				reprocessLastDragEvent();
				vcp.getRepaintable().repaint(vsp);
			}
		}
	};

	private Runnable scrollRight = new Runnable() {
		public void run() {
			VisualScrollPane vsp = clickedScrollPane;
			if(vsp != null) {
				vsp.scrollRight();
				reprocessLastDragEvent();
				vcp.getRepaintable().repaint(vsp);
			}
		}
	};

	private Runnable scrollLeft = new Runnable() {
		public void run() {
			VisualScrollPane vsp = clickedScrollPane;
			if(vsp != null) {
				vsp.scrollLeft();
				reprocessLastDragEvent();
				vcp.getRepaintable().repaint(vsp);
			}
		}
	};

	/**
	 * States of mouseIsDown: no press is owned, a control inside a pane's content owns the press,
	 * or the pane's own scroll bar owns it.
	 */
	private static final int NOT_CONSUMED = 0;
	private static final int CONTROLS_CONSUMING = 1;
	private static final int SCROLLBAR_CONSUMING = 2;
	/**
	 * Copies of the latest drag, kept only until the next event arrives, so the autoscroll
	 * runnables can replay it.
	 */
	private MouseEvent lastEvent;
	private Point2D lastPoint;
	private AffineTransform lastScreenTransform;
	private AffineTransform lastAbstractTransform;
	
	/**
	 * Replays with insideScrollPane false; does nothing when the last event was not a drag, since
	 * processEvent clears the copies on each event.
	 */
	public void reprocessLastDragEvent() {
		if(lastEvent != null) {
			processEvent(lastEvent,lastPoint,vcp,lastScreenTransform,lastAbstractTransform,false);
		}
	}
	
	public boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel vcp, AffineTransform screenTransform, AffineTransform abstractTransform, boolean insideScrollPane) {
		VisualCanvas c = vcp.getCanvas();
		if(c == null) return false;
		
		// Events without a point are never handled here.
		if(p != null) {
			// Clear the replay copies on every event; only a drag stores new ones below, so a
			// press or release ends replaying.
			lastEvent = null;
			lastPoint = null;
			lastScreenTransform = null;
			lastAbstractTransform = null;
			
			// Every event with a point is treated as a MouseEvent. A press resets ownership before
			// the dispatch below, so state left by an earlier gesture cannot capture it.
			if(((MouseEvent)e).getID() == MouseEvent.MOUSE_PRESSED) {
				mouseIsDown = NOT_CONSUMED;
			}
			else if(((MouseEvent)e).getID() == MouseEvent.MOUSE_DRAGGED) {
				lastEvent = (MouseEvent)e;
				// Cloned so that later changes callers make to these objects do not alter what is
				// replayed.
				lastPoint = (Point2D)p.clone();
				lastScreenTransform = (AffineTransform)screenTransform.clone();
				lastAbstractTransform = (AffineTransform)abstractTransform.clone();
			}
			
			// A scroll bar owns the gesture: forward to that pane wherever the pointer is, and
			// keep the pane in the selection.
			if(mouseIsDown == SCROLLBAR_CONSUMING) {
				VisualScrollPane vsp = clickedScrollPane;
				boolean b = mouseEvent(
					(MouseEvent)e,clickedScrollPane,
					p,
					abstractTransform.getScaleX(),
					abstractTransform.getScaleY()
				);
				
				vcp.getRepaintable().repaint(vsp);
				vcp.getSelectionModel().addObjects(new Object[] { vsp });
				return true;
			}
			else if(mouseIsDown == CONTROLS_CONSUMING) {
				// A content control owns the gesture: keep forwarding to it, then decide on
				// autoscroll from where the pointer lies relative to the pane's outline.
				boolean b = delegateToControls(e,clickedScrollPane,p,screenTransform,abstractTransform);
				try 
				{
					Rectangle2D r = (Rectangle2D)clickedScrollPane.getMemberOutline();
					// Undo the pane's transform so the point compares with the outline in the
					// pane's own coordinates; a non-invertible transform throws and is caught
					// below.
					AffineTransform inverse = clickedScrollPane.getTransform().createInverse();
					Point2D p2 = inverse.transform(p,null);
              
					if( clickedScrollPane.isVerticalScrollBarVisible()) {
						double y = p2.getY();
						// Example: with an outline from y 0 to 100, y -5 starts scrollUp, y 120
						// starts scrollDown, and y 50 stops both; the opposite direction is always
						// stopped before one is scheduled.
						if( y < r.getY()) {
							ActionManager.stopRunnable(scrollDown);
							ActionManager.scheduleTimedRunnable(scrollUp,200);
						} else if (y > r.getY() + r.getHeight()) {
							ActionManager.stopRunnable(scrollUp);
							ActionManager.scheduleTimedRunnable(scrollDown,200);
						} else {
							ActionManager.stopRunnable(scrollUp);
							ActionManager.stopRunnable(scrollDown);
						}
					}
                
					if( clickedScrollPane.isHorizontalScrollBarVisible()) {
						double x = p2.getX();
						if( x < r.getX()) {
							ActionManager.stopRunnable(scrollRight);
							ActionManager.scheduleTimedRunnable(scrollLeft,200);
						} else if(x > r.getX() + r.getWidth()) {
							ActionManager.stopRunnable(scrollLeft);
							ActionManager.scheduleTimedRunnable(scrollRight,200);
						} else {
							ActionManager.stopRunnable(scrollLeft);
							ActionManager.stopRunnable(scrollRight);
						}
					}
				} 
				catch  (Exception e2) 
				{e2.printStackTrace();}
				
				// A release ends the gesture: clear ownership and stop all four autoscroll
				// runnables.
				if(((MouseEvent)e).getID() == MouseEvent.MOUSE_RELEASED) {
					mouseIsDown = NOT_CONSUMED;
					clickedScrollPane = null;
					ActionManager.stopRunnable(scrollUp);
					ActionManager.stopRunnable(scrollDown);
					ActionManager.stopRunnable(scrollLeft);
					ActionManager.stopRunnable(scrollRight);
				}
				return b;
			}
			// Scan from the last child to the first, so the first matching pane in that order
			// takes the event and the rest are not tried.
			int cnt = c.getRealChildCount();
			for(int i=cnt-1; i>=0; --i) {
				VisualMember m = (VisualMember)c.getChildAt(i);
				if((m instanceof VisualScrollPane) && m.contains(p)) {
					boolean returnValue = false;
					// In NO_MODE, a press with shift held or a press on an unselected pane returns
					// false, leaving it to other handling.
					if(((MouseEvent)e).getID() == MouseEvent.MOUSE_PRESSED) 
					{
						Object[] selection = new Object[] { m };
						if(vcp.getMode() == ScrollablePreview.NO_MODE) {
							if(((MouseEvent)e).isShiftDown()) {
								return false;
							}
							if(!m.isSelected()) {
								return false;
							}
						}
					}
					
					VisualScrollPane vsp = (VisualScrollPane)m;
					// Give the pane's own scroll bars the first chance; if they take the event,
					// only a repaint is needed.
					boolean b = mouseEvent( 
						(MouseEvent)e,
						vsp,
						p,
						abstractTransform.getScaleX(),
						abstractTransform.getScaleY()
					);
					if(b) {
						vcp.getRepaintable().repaint(m);
						return b;
					}
					// Only a selected pane passes events into its content.
					if(m.isSelected()) {
						return delegateToControls(e,vsp,p,screenTransform,abstractTransform);
					}
					return returnValue;
				}
				// A press ends text editing in each pane that does not contain the point and is
				// visited before a match returns, provided its child at index 0 is a text box.
				if((e instanceof MouseEvent) && ((MouseEvent)e).getID() == MouseEvent.MOUSE_PRESSED &&
					(m instanceof VisualScrollPane)) 
				{
					VisualScrollPane vsp = (VisualScrollPane)m;
					VisualMember m2 = (VisualMember)vsp.getChildAt(0);
					if((m2 instanceof VisualTextBox)) {
						VisualTextBox vtb = (VisualTextBox)m2;
						if(vtb.isEditing()) {
							vtb.setEditing(false);
							vcp.getRepaintable().repaint(m);
						}
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Maps the point from canvas coordinates into the content's coordinates and offers it to each
	 * other registered control; it skips itself so it does not re-enter its own processEvent, and
	 * the first control that returns true wins.
	 */
	private boolean delegateToControls(AWTEvent e, VisualScrollPane vsp, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) 
	{
		Rectangle2D r1 = vsp.getBounds();
		VisualMember m2 = (VisualMember)vsp.getChildAt(0);
		Rectangle2D r2 = m2.getBounds();
          
		// Example: p (50,40), position (0,30), pane bounds at (10,10), content bounds at (0,0) and
		// insets left 2, top 2 give (50+0-10+0-2, 40+30-10+0-2) = (38,58).
		Point2D pos = vsp.getPosition();
		Point2D p2 = (Point2D)p.clone();
		Insets insets = vsp.getInsets();
		// map the point into the coordinates of the scroll pane's content
		p2.setLocation(
			p2.getX() + pos.getX() - r1.getX() + r2.getX()  - insets.left,
			p2.getY() + pos.getY() - r1.getY() + r2.getY() - insets.top);
          
		VisualComponentControls[] controls = vcp.getVisualComponentControls();
		for(int j=0; j<controls.length; j++) {
			if(controls[j] == this) 
				continue;
			if(controls[j].processEvent(e,p2,vcp,screenTransform,abstractTransform,true)) {
				// A consumed press hands the rest of the gesture to the content controls through
				// CONTROLS_CONSUMING.
				if((e instanceof MouseEvent) && ((MouseEvent)e).getID() == MouseEvent.MOUSE_PRESSED) {
					mouseIsDown = CONTROLS_CONSUMING;
					clickedScrollPane = vsp;
				}
				return true;
			}
		}
		return false;
	}

	int mouseIsDown;
	VisualScrollPane clickedScrollPane;
	/**
	 * Used only by scrollingRepaint, to compare positions between its runs.
	 */
	Point2D lastPosition;

	/**
	 * Runs while a scroll bar owns the gesture and repaints the pane only when its position
	 * differs from the previous run; the very first run repaints because lastPosition starts null.
	 */
	Runnable scrollingRepaint = new Runnable() {
		public void run() 
		{
			if(clickedScrollPane != null) 
			{
				Point2D newPosition = clickedScrollPane.getPosition();
				if(lastPosition == null || !lastPosition.equals(newPosition)) 
				{
					vcp.getRepaintable().
						repaint(clickedScrollPane);
				}
				lastPosition = newPosition;
			}
		}
	};

	/**
	 * Drags reach the pane only while its scroll bar owns the gesture. A consumed press takes
	 * ownership and schedules scrollingRepaint with a 100 argument; a release, or a press the pane
	 * declines, drops ownership and stops it.
	 */
	protected boolean mouseEvent(MouseEvent e, VisualScrollPane v, Point2D p, double scaleX, double scaleY) 
	{
		if(e.getID() == MouseEvent.MOUSE_DRAGGED && mouseIsDown != SCROLLBAR_CONSUMING) 
		{
			return false;
		}
		boolean b = v.mouseEvent(e, p, scaleX, scaleY);
		if(b  && e.getID() == MouseEvent.MOUSE_PRESSED) 
		{
			mouseIsDown = SCROLLBAR_CONSUMING;
			clickedScrollPane = v;
			ActionManager.scheduleTimedRunnable(scrollingRepaint,100);
		} else if(e.getID() == MouseEvent.MOUSE_RELEASED || 
			(b == false && e.getID() == MouseEvent.MOUSE_PRESSED)
		) 
		{
			mouseIsDown = NOT_CONSUMED;
			clickedScrollPane = null;
			ActionManager.stopRunnable(scrollingRepaint);
		}
		return b;
	}

	/**
	 * Another handler consumed a press, drag or release, so drop any ownership held here and stop
	 * the repaint runnable.
	 */
	public void eventWasConsumed(AWTEvent e) {
		if(e instanceof MouseEvent) {
			MouseEvent m = (MouseEvent)e;
			if(m.getID() == MouseEvent.MOUSE_RELEASED || m.getID() == MouseEvent.MOUSE_PRESSED || m.getID() == MouseEvent.MOUSE_DRAGGED) {
				mouseIsDown = NOT_CONSUMED;
				clickedScrollPane = null;
				ActionManager.stopRunnable(scrollingRepaint);
			}
		}
	}

}
