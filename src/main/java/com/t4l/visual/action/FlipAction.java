/*
 * Mirrors the changed objects left-to-right or top-to-bottom within their combined bounding
 * rectangle. doWork builds one affine transform that maps three corners of that rectangle onto
 * their mirrored corners. It applies the transform to visual members and flips the fill paint of
 * single-fill objects against the same rectangle. A mirror of an unchanged rectangle applied twice
 * returns to the start, so undoWork simply runs doWork again.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasMultipleFills;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class FlipAction extends Action {
	
	boolean horizontal; // If false, it is vertical
	
	public FlipAction(DocumentEditor docEditor, Object[] obj, boolean horizontal) throws LockedException {
		super(docEditor, obj);
		this.horizontal = horizontal;
	}

	public boolean concatenateAfter(Action action) {
		return false;
	}

	/**
	 * Unions the bounds of every HasBounds entry and skips the rest; returns null when none have
	 * bounds.
	 */
	public Rectangle2D getBounds(Object[] obj) {
		Rectangle2D r = null;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof HasBounds) {
				if (r == null) {
					r = ((HasBounds)obj[i]).getBounds();
				} else {
					r = r.createUnion(((HasBounds)obj[i]).getBounds());
				}
			}
		}
		return r;
	}

	public void doWork() {
		Object[] obj = getChangedObjects();

		// With no bounded objects r is null and there is nothing to flip.
		Rectangle2D r = getBounds(obj);
		if (r == null) {
			return;
		}
		// The three source corners are top-left, top-right and bottom-left.
		Point2D oldP1 = new Point2D.Double(r.getX(), r.getY());
		Point2D oldP2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
		Point2D oldP3 = new Point2D.Double(r.getX(), r.getY() + r.getHeight());
		Point2D newP1 = new Point2D.Double();
		Point2D newP2 = new Point2D.Double();
		Point2D newP3 = new Point2D.Double();
		// For r = (10, 20, 100, 50), the horizontal mapping sends (10,20) to (110,20), (110,20) to
		// (10,20) and (10,70) to (110,70), which is x' = 120 - x with y unchanged. The vertical
		// mapping instead swaps the top and bottom edges.
		if (!horizontal) {
			newP1.setLocation(r.getX(), r.getY() + r.getHeight());
			newP2.setLocation(r.getX() + r.getWidth(), r.getY() + r.getHeight());
			newP3.setLocation(r.getX(), r.getY());
		} else {
			newP1.setLocation(r.getX() + r.getWidth(), r.getY());
			newP2.setLocation(r.getX(), r.getY());
			newP3.setLocation(r.getX() + r.getWidth(), r.getY() + r.getHeight());
		}
		AffineTransform t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);

		// Visual members take the whole transform. Other Fillable objects only have their paint
		// flipped, and objects with multiple fills are left as they are.
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember) {
				((VisualMember)obj[i]).transform(t);
			} else if (obj[i] instanceof Fillable && !(obj[i] instanceof HasMultipleFills)) {
				Paint p = ((Fillable)obj[i]).getFill();
				if (horizontal) {
					((Fillable)obj[i]).setFill( VisualComponent.flipPaintHorizontal( p, r ) );
				} else {
					((Fillable)obj[i]).setFill( VisualComponent.flipPaintVertical( p, r ) );
				}
			}
		}
	}

	public void undoWork() {
		doWork();
	}

}
