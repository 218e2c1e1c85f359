/*
 * Mouse handling for playback controls drawn on animation members, active only in PLAYBACK_MODE
 * and never for GIF members. processEvent turns the point into screen coordinates relative to the
 * member's bounds and tests it against the member's named hotspot rectangles. Each hit maps to a
 * click code: 0 play, 1 rewind, 2 fast-forward, 3 scrubber, 4 thumb. A press stores the code and
 * the animation, and for rewind or fast-forward it schedules a stepping runnable with
 * ActionManager. A release on the same control acts on it. Dragging the thumb scrubs. This class
 * never paints and never reports containing a point.
 */
package com.t4l.visual.controls;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

public class VisualAnimationControls extends VisualComponentControls
{
	VisualCanvasPanel vcp;
	DocumentEditor docEditor;
	
	public VisualAnimationControls(VisualCanvasPanel vcp, DocumentEditor docEditor)
	{
		this.vcp = vcp;
		this.docEditor = docEditor;
	}

	public boolean contains(VisualComponent c, Point2D point, VisualCanvasPanel vcp) {
		return false;
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	public boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp, AffineTransform ms, AffineTransform cs) {
		return false;
	}

	/**
	 * Click code of the last press, or -1. After a release on the same control, only play resets
	 * it to -1.
	 */
	transient int lastclick = -1;
	public boolean processEvent(AWTEvent e, Point2D point, VisualCanvasPanel vcp, AffineTransform ms, AffineTransform cs, boolean insideVCP)
	{
		VisualCanvas c = vcp.getCanvas();
		if (c == null)
			return false;
		
		if ( ! (e instanceof MouseEvent) )
			return false;

		if (vcp.getMode() != VisualCanvasPanel.PLAYBACK_MODE)
			return false;
		
		if (point != null)
		{
			VisualComponent vc = vcp.getComponentAtPoint(point, true);
			if ( ! (vc instanceof VisualAnimationMember) || (vc instanceof VisualGIFAnimationMember))
				return false;
			
			VisualAnimationMember anim = (VisualAnimationMember)vc;
			Rectangle2D r2d = vcp.transformToScreen(anim.getBounds());
			Point2D arp = vcp.transformToScreen(point);
			// Makes the point local to the member: with the member at screen (100,50) and a click
			// at (130,70), arp becomes (30,20).
			arp.setLocation(arp.getX() - r2d.getX(), arp.getY() - r2d.getY()); 
			
			Hashtable controlsRects = anim.getControlHotspots();
			if (controlsRects == null)
				return false;
			// Points outside the whole controls area are left unhandled.
			Rectangle2D r = (Rectangle2D)controlsRects.get("controlsrect");
			if ( !r.contains(arp) )
				return false;
			
			// Clears the saved drag state; a drag event sets it again below.
			lastEvent = null;
			lastPoint = null;
			lastScreenTransform = null;
			lastAbstractTransform = null;
			
			// Stays -1 inside the controls area but off every button. The thumb is tested before
			// the scrubber, so where both contain the point, the thumb wins with code 4.
			int click = -1;
			if ( ((Rectangle2D)controlsRects.get("playrect")).contains(arp) )
				click = 0;
			else if ( ((Rectangle2D)controlsRects.get("rewrect")).contains(arp) )
				click = 1;
			else if ( ((Rectangle2D)controlsRects.get("ffwrect")).contains(arp) )
				click = 2;
			else if ( ((Rectangle2D)controlsRects.get("thumbrect")).contains(arp) )
				click = 4;
			else if ( ((Rectangle2D)controlsRects.get("scrubberrect")).contains(arp) )
				click = 3;
			
			MouseEvent m = (MouseEvent)e;
			if (m.getID() == MouseEvent.MOUSE_PRESSED)
			{
				// Shared with the stepping runnables, which stop once this is cleared.
				clickedAnimation = anim;
				
				// press
				lastclick = click;
				if (click == 0)
					anim.setControllerButtonClick(click);
				else if (click == 1)
				{
					anim.setControllerButtonClick(click);
					// Marks the rewind button as pressed and schedules the repeat with
					// ActionManager, passing a delay argument of 200.
					ActionManager.scheduleTimedRunnable(rewRunnable, 200);
				}
				else if (click == 2)
				{
					anim.setControllerButtonClick(click);
					ActionManager.scheduleTimedRunnable(ffwRunnable, 200);
				}
				else if (click == 4)
				{
					anim.setControllerButtonClick(click);
				}
			}
			else if (m.getID() == MouseEvent.MOUSE_RELEASED)
			{
				// Acts only when the release lands on the same control as the press.
				if (lastclick == click)
				{
					// release
					if (click == 0)
					{
						if (anim.isRunning() && !anim.isPaused())
							anim.pause();
						else
							anim.start();
						lastclick = -1;
					}
					else if (click == 1)
					{
						// If the held repeat is running, releasing just stops it; otherwise the
						// short click jumps back 5 units.
						if (ActionManager.isRunning(rewRunnable))
							ActionManager.stopRunnable(rewRunnable);
						else
							anim.incrementTime(-5);
					}
					else if (click == 2)
					{
						if (ActionManager.isRunning(ffwRunnable))
							ActionManager.stopRunnable(ffwRunnable);
						else
							anim.incrementTime(5);
					}
					else if (click == 3)
					{
						// relative related to scrubberrect
						Rectangle2D sr = (Rectangle2D)controlsRects.get("scrubberrect");
						// The click position as a fraction of the scrubber's width: with minX 10,
						// width 200 and x 60, per is 0.25.
						double per = (arp.getX() - sr.getMinX()) / sr.getWidth();
						anim.setTime((float)per);
					}
					anim.setControllerButtonClick(-1);
					clickedAnimation = null;
				}
				else if (clickedAnimation != null)
				{
					// Released off the pressed control: end the press so any repeat stops.
					clickedAnimation.setControllerButtonClick(-1);
					clickedAnimation = null;
				}
			}
			else if (((MouseEvent)e).getID() == MouseEvent.MOUSE_DRAGGED)
			{
				// Copies of the point and both transforms are kept, so later changes by the caller
				// do not reach the saved state.
				lastEvent = (MouseEvent)e;
				lastPoint = (Point2D)point.clone();
				lastScreenTransform = (AffineTransform)ms.clone();
				lastAbstractTransform = (AffineTransform)cs.clone();
				// Dragging the thumb scrubs using the same fraction as a scrubber click; this is
				// the only path that returns true.
				if (lastclick == 4) // thumb
				{
					Rectangle2D sr = (Rectangle2D)controlsRects.get("scrubberrect");
					double per = (arp.getX() - sr.getMinX()) / sr.getWidth();
					anim.setTime((float)per);
					return true;
				}
			}
		}
		return false;
	}
	
	

	Runnable rewRunnable = new Runnable()
	{
		public void run()
		{
			// The press has ended, so the repeat removes itself from the scheduler.
			if (clickedAnimation == null)
			{
				ActionManager.stopRunnable(rewRunnable);
				return;
			}
			// Steps back by 1 each run, and only while the time is above 0.
			if (clickedAnimation.getCurrentTime() > 0)
				clickedAnimation.incrementTime(-1f);
		}
	};
	
	Runnable ffwRunnable = new Runnable()
	{
		public void run()
		{
			if (clickedAnimation == null)
			{
				ActionManager.stopRunnable(ffwRunnable);
				return;
			}			
			// Steps forward by 1 each run, and only while the time is below the animation's
			// length.
			if (clickedAnimation.getCurrentTime() < clickedAnimation.getLength())
				clickedAnimation.incrementTime(1f);
		}
	};
	
	private static final int NOT_CONSUMED = 0;
	private static final int CONTROLS_CONSUMING = 1;
	private static final int SCROLLBAR_CONSUMING = 2;
	

	private MouseEvent lastEvent;
	private Point2D lastPoint;
	private AffineTransform lastScreenTransform;
	private AffineTransform lastAbstractTransform;
	
	int mouseIsDown;
	/**
	 * The animation whose control is being pressed; cleared on release.
	 */
	VisualAnimationMember clickedAnimation;
}
