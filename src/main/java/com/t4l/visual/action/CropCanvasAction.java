/*
 * Crops a set of canvases of one size to the rectangle r. Each canvas is resized to r's width and
 * height and its contents are shifted by minus r's origin. Undo restores the old size and shifts
 * the contents back. The guide layout for both states is worked out once in the constructor. Both
 * directions run off the AWT thread behind a progress monitor. If the user cancels, processedCount
 * lets a pass in the other direction, which cannot be cancelled, roll back just the canvases
 * already changed.
 */
package com.t4l.visual.action;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Guides;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

public class CropCanvasAction extends Action {
	Rectangle2D r;
	Guides oldGuides;
	Guides newGuides;
	
	double oldWidth, oldHeight;
	
	/** How many canvases the last cancellable pass changed. */
	private int processedCount;
	
	public CropCanvasAction(DocumentEditor docEditor, VisualCanvasGroup vcg, Rectangle2D r) throws LockedException {
		this(docEditor, vcg.getCanvases(), r);
	}
	
	public CropCanvasAction(DocumentEditor docEditor, VisualCanvas[] vc, Rectangle2D r) throws LockedException {
		super(docEditor, vc);
		// r is cloned so later changes by the caller cannot alter the crop used by undo or redo.
		this.r = (Rectangle2D)r.clone();
		
		// The first canvas sets the reference size; any canvas that differs by more than 0.000001
		// in width or height makes the constructor throw.
		oldWidth = vc[0].getWidth();
		oldHeight = vc[0].getHeight();
		
		for (int i=0; i<vc.length; i++) {
			if (Math.abs(vc[i].getWidth() - oldWidth) > 0.000001 || Math.abs(vc[i].getHeight() - oldHeight) > 0.000001) {
				System.err.println(new StringBuffer().append(oldWidth).append("x").append(oldHeight).append(" ... ").append(vc[i].getWidth()).append("x").append(vc[i].getHeight()).append(" a=").append(i));
				throw new RuntimeException("The canvases must all be a uniform width and height.");
			}
		}
		
		oldGuides = (Guides)vc[0].getGuides().clone();

		double dy = r.getY();
		double dx = r.getX();
		
		// newGuides starts as a copy of the old guides and is then emptied, so only the shifted
		// guides below end up in it.
		newGuides = new Guides(oldGuides);
		newGuides.clear();
		
		// A value of -1 means there is no guide, so the limits fall back to 0 and the canvas
		// height or width.
		double minX = oldGuides.getMinHorizontalGuide();
		if (minX == -1) minX = 0;
		
		double maxX = oldGuides.getMaxHorizontalGuide();
		if (maxX == -1) maxX = oldHeight;
		
		double minY = oldGuides.getMinVerticalGuide();
		if (minY == -1) minY = 0;
		
		double maxY = oldGuides.getMaxVerticalGuide();
		if (maxY == -1) maxY = oldWidth;
		
		// The outermost guides are dropped and the rest are shifted by the crop origin. Worked
		// example: horizontal guides 0, 50 and 300 with r.y = 40 leave only 50, which becomes 10.
		for (int i=0; i<oldGuides.getHorizontalGuideCount(); i++) {
			double d = oldGuides.getHorizontalGuide(i);
			
			if (d != minX && d != maxX) {
				newGuides.addHorizontalGuide(d - dy);
			}
		}
		
		for (int i=0; i<oldGuides.getVerticalGuideCount(); i++) {
			double d = oldGuides.getVerticalGuide(i);
			
			if (d != minY && d != maxY) {
				newGuides.addVerticalGuide(d - dx);
			}
		}
		

	}
	

	/**
	 * Because this runs off the event thread, recenter is passed to SwingUtilities.invokeLater.
	 */
	public boolean shouldRunInsideAWT() {
		return false;
	}
	
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
	
	/**
	 * On cancel, a rollback that cannot be cancelled undoes only the canvases this pass has
	 * already cropped.
	 */
	protected void doWork() {
		try {
			doWork(true);
		} catch (UserCancelledException e) {
			undoWork(false);
		}
	}
	
	protected void doWork(boolean canCancel) {
		
		setSelectionAfterAction(getSelectionBeforeAction());
		
		// Guides are assigned only on the first canvas.
		Object[] obj = getChangedObjects();
		((VisualCanvas)obj[0]).getGuides().assign(newGuides);
		
		FeedbackMonitor monitor = null;
		
		// A progress monitor exists only when the root frame is an ApplicationFrame; otherwise the
		// loop runs with no progress feedback.
		if (getDocumentEditor().getRootFrame() instanceof ApplicationFrame) {
			ApplicationFrame w = (ApplicationFrame)getDocumentEditor().getRootFrame();
			monitor = w.showFeedbackMonitor(0f, "Cropping...", "Cropping");
			monitor.setMaximum(obj.length);
		}

		// A pure translation: with r at (40, 30), the point (40, 30) moves to the origin.
		AffineTransform t = new AffineTransform(1, 0, 0, 1, -r.getX(), -r.getY());
		if (canCancel) processedCount = 0;
		
		for (int i=0; i<obj.length; i++) {
			
			if (monitor != null) {
				
				// Cancelling during a pass that cannot be cancelled opens a new monitor and
				// carries on, so the rollback always finishes.
				if (monitor.isCancelled()) {
					if (canCancel) {
						throw new UserCancelledException();
					} else {
						ApplicationFrame w = (ApplicationFrame)getDocumentEditor().getRootFrame();
						monitor = w.showFeedbackMonitor(0f, "Cropping...", "Cropping");
						monitor.setMaximum(obj.length);
					}
				}
				
				monitor.setProgress(i);
			}
			
			VisualCanvas vc = (VisualCanvas)obj[i];
			// The cancel check comes before this count is updated, so a cancel seen at i = 3
			// leaves processedCount at 3. The rollback then stops before canvas 3, which was never
			// changed.
			if (canCancel) processedCount = i + 1;
			else if (i >= processedCount) break;
			vc.setHeight(r.getHeight());
			vc.setWidth(r.getWidth());
			vc.transformContents(t);

			// The canvas is uncached, its thumbnails are cleared and rebuilt for the new size, and
			// it is cached again only if it was cached before.
			boolean wasCached = vc.isCached();
			vc.uncache();

			vc.clearThumbnails();
			com.t4l.image.ImageUtilities.checkinImage(vc.getThumbnail(null, null, false));

			if (wasCached) vc.cache();
			
		}

		final VisualCanvas vc = (VisualCanvas)obj[0];
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				recenter(vc);
			}
		});
		
		// Cached values on the visual root are reset only when the canvas belongs to a canvas
		// group.
		if (((VisualCanvas)obj[0]).getCanvasGroup() != null) {
			((VisualCanvas)obj[0]).getVisualRoot().resetCachedValues();
		}
		if (monitor != null) monitor.finish();
	}

	/**
	 * If undo is cancelled, a crop pass that cannot be cancelled is reapplied to the canvases
	 * already restored.
	 */
	protected void undoWork() {
		try {
			undoWork(true);
		} catch (UserCancelledException e) {
			doWork(false);
		}
	}
	
	protected void undoWork(boolean canCancel) {

		setSelectionAfterAction(getSelectionBeforeAction());
		
		Object[] obj = getChangedObjects();
		((VisualCanvas)obj[0]).getGuides().assign(oldGuides);
		
		FeedbackMonitor monitor = null;
		
		if (getDocumentEditor().getRootFrame() instanceof ApplicationFrame) {
			ApplicationFrame w = (ApplicationFrame)getDocumentEditor().getRootFrame();
			monitor = w.showFeedbackMonitor(0f, "Undoing Cropping...", "Undo");
			monitor.setMaximum(obj.length);
		}
		
		// This is the inverse of doWork's shift, moving the contents back by r's origin.
		AffineTransform t = new AffineTransform(1, 0, 0, 1, r.getX(), r.getY());
		if (canCancel) processedCount = 0;
		
		for (int i=0; i<obj.length; i++) {

			if (monitor != null) {
				
				if (monitor.isCancelled()) {
					if (canCancel) {
						throw new UserCancelledException();
					} else {
						ApplicationFrame w = (ApplicationFrame)getDocumentEditor().getRootFrame();
						monitor = w.showFeedbackMonitor(0f, "Undoing Cropping...", "Undo");
						monitor.setMaximum(obj.length);
					}
				}
				
				monitor.setProgress(i);
			}

			
			VisualCanvas vc = (VisualCanvas)obj[i];
			// This counts the same way as in doWork, so a later doWork(false) stops at the last
			// canvas this undo restored.
			if (canCancel) processedCount = i + 1;
			else if (i >= processedCount) break;
			vc.setHeight(oldHeight);
			vc.setWidth(oldWidth);
			vc.transformContents(t);
			
			boolean wasCached = vc.isCached();
			vc.uncache();
			
			vc.clearThumbnails();
			com.t4l.image.ImageUtilities.checkinImage(vc.getThumbnail(null, null, false));
			
			if (wasCached) vc.cache();
		}
		
		final VisualCanvas vc = (VisualCanvas)obj[0];
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				recenter(vc);
			}
		});
		
		
		if (((VisualCanvas)obj[0]).getCanvasGroup() != null) {
			((VisualCanvas)obj[0]).getVisualRoot().resetCachedValues();
		}
		
		if (monitor != null) monitor.finish();
	}
	
/**
 * Centers the canvas panel on the middle of the canvas, e.g. (200, 150) for a 400 by 300 canvas.
 */
private void recenter(VisualCanvas vc) {
	VisualCanvasPanel vcp = ((ApplicationFrame)getDocumentEditor().getRootFrame()).getVisualCanvasPanel();
	Point2D newCenter = new Point2D.Double(vc.getWidth() / 2, vc.getHeight() / 2);
	vcp.setCenter(newCenter);
}

}
