/*
 * Groups shape members so they can be edited as one: each stroke and fill setter pushes its value
 * to every real child, and each getter reads the last real child. Five flags record whether the
 * children agree on stroke paint, stroke, stroke activity, fill activity and fill.
 * proofVisualShapeProperties derives the flags at construction and on assign from a non-group, and
 * each setter raises its own flag once it has made the children match. Copies, and assign from
 * another group, take the flags as they are instead of recomputing them.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.xml.XMLTag;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Hashtable;

class VisualShapeGroup extends VisualFillableGroup implements HasOptionalFill, 
	HasMultipleStrokes {
	public static final long serialVersionUID = -345128L;

	/**
	 * All five flags start false. proofVisualShapeProperties only raises them together, and each
	 * matching setter raises one at a time.
	 */
	boolean strokePaintEqual = false;
	boolean strokeEqual = false;
	boolean strokeActiveEqual = false;
	boolean fillActiveEqual = false;
	boolean fillEqual = false;
	
	public VisualShapeGroup(Object[] object, XMLTag node, Hashtable xrefs) {
		super(object, node, xrefs);
		proofVisualShapeProperties();
	}
	
	/**
	 * Raises all five flags only if three things hold: every real child reports the same stroke
	 * activity, fill activity, fill, stroke and stroke paint as the first child; no child is a
	 * HasMultipleFills or HasMultipleStrokes member; and each nested group already has all its own
	 * flags raised. Any mismatch returns early and leaves every flag false.
	 */
	private void proofVisualShapeProperties() {
		if (getChildCount() == 0)
			return;

		// Cleared first so a rerun from assign cannot keep flags that were true for earlier
		// children.
		strokePaintEqual = false;
		strokeEqual = false;
		strokeActiveEqual = false;
		fillActiveEqual = false;
		fillEqual = false;

		VisualMember m = (VisualMember) getChildAt(0);

		if (m instanceof VisualShapeGroup) {
			VisualShapeGroup g = (VisualShapeGroup) m;
			if (!(g.strokePaintEqual && g.strokeEqual && g.strokeActiveEqual && g.fillActiveEqual && g.fillEqual))
				return;
		} else if (m instanceof HasMultipleFills || m instanceof HasMultipleStrokes)
			return;
		
		boolean isStrokeActive = ((HasStroke) m).isStrokeActive();
		boolean isFillActive = ((HasOptionalFill) m).isFillActive();
		Paint fill = ((Fillable) m).getFill();
		Stroke stroke = ((HasStroke) m).getStroke();
		Paint strokePaint = ((HasStroke) m).getStrokePaint();

		for (int a = 1; a < getRealChildCount(); a++) {
			m = (VisualMember) getChildAt(a);
			
			// equals is called on each later child's value, so those fills, strokes and stroke
			// paints must not be null.
			if (!(((HasStroke) m).isStrokeActive() == isStrokeActive &&
					((HasOptionalFill) m).isFillActive() == isFillActive &&
					((Fillable) m).getFill().equals(fill) &&
					((HasStroke) m).getStroke().equals(stroke) &&
					((HasStroke) m).getStrokePaint().equals(strokePaint)))
				return;
			
			if (m instanceof VisualShapeGroup) {
				VisualShapeGroup g = (VisualShapeGroup) m;
				if (!(g.strokePaintEqual && g.strokeEqual && g.strokeActiveEqual && g.fillActiveEqual && g.fillEqual))
					return;
			} else if (m instanceof HasMultipleFills || m instanceof HasMultipleStrokes)
				return;
		}
		
		strokePaintEqual = true;
		strokeEqual = true;
		strokeActiveEqual = true;
		fillActiveEqual = true;
		fillEqual = true;
	}
	
	public VisualShapeGroup(VisualShapeGroup old) {
		super(old);
		fillEqual = old.fillEqual;
		strokeEqual = old.strokeEqual;
		strokePaintEqual = old.strokePaintEqual;
		strokeActiveEqual = old.strokeActiveEqual;
		fillActiveEqual = old.fillActiveEqual;
	}
	
	public void assign(Object obj) {
		super.assign(obj);
		
		if (obj instanceof VisualShapeGroup) {
			VisualShapeGroup v = (VisualShapeGroup)obj;
			fillEqual = v.fillEqual;
			strokeEqual = v.strokeEqual;
			strokePaintEqual = v.strokePaintEqual;
			strokeActiveEqual = v.strokeActiveEqual;
			fillActiveEqual = v.fillActiveEqual;
		} else
			proofVisualShapeProperties();
	}
	
	public Object clone() {
		return new VisualShapeGroup(this);
	}

	/**
	 * Reports the last real child's state, which stands for every child only while fillActiveEqual
	 * is true.
	 */
	public boolean isFillActive() {
		return ((HasOptionalFill) getChildAt(getRealChildCount() - 1))
				.isFillActive();
	}

	public void setFillActive(boolean b) {
		for (int a = 0; a < getRealChildCount(); a++)
			((HasOptionalFill) getChildAt(a)).setFillActive(b);
		
		fillActiveEqual = true;
		
		clearCachedImage();
	}

	public Paint getStrokePaint() {
		return ((HasStroke) getChildAt(getRealChildCount() - 1))
				.getStrokePaint();
	}

	public Stroke getStroke() {
		return ((HasStroke) getChildAt(getRealChildCount() - 1)).getStroke();
	}

	public boolean isStrokeActive() {
		return ((HasStroke) getChildAt(getRealChildCount() - 1))
				.isStrokeActive();
	}

	public void setStrokePaint(Paint s) {
		for (int a = 0; a < getRealChildCount(); a++)
			((HasStroke) getChildAt(a)).setStrokePaint(s);
		
		strokePaintEqual = true;
		
		clearCachedImage();
	}

	public void setStroke(Stroke s) {
		for (int a = 0; a < getRealChildCount(); a++)
			((HasStroke) getChildAt(a)).setStroke(s);
		
		strokeEqual = true;
		
		// Unlike the other setters, this one calls clearCachedInfo instead of clearCachedImage.
		clearCachedInfo();
	}

	public void setStrokeActive(boolean b) {
		for (int a = 0; a < getRealChildCount(); a++)
			((HasStroke) getChildAt(a)).setStrokeActive(b);
		
		strokeActiveEqual = true;
		
		clearCachedImage();
	}

	public void setFill(Paint paint) {
		super.setFill(paint);
		
		fillEqual = true;
		
		clearCachedImage();
	}

	public Shape getStrokedShape() {
		return getStroke().createStrokedShape(getMemberOutline());
	}
	
	/**
	 * Returns the root filters when this member has none. Otherwise it passes both arrays to
	 * Chromakey.replaceChromaValues and returns this member's own array.
	 */
	public ImageFilter[] getImageFilter() {
	    ImageFilter[] fs = super.getImageFilter();
	    
	    if (fs==null) return getRootImageFilter();
	    
		Chromakey.replaceChromaValues(getRootImageFilter(),fs);
	    
	    return fs;
	}
}
