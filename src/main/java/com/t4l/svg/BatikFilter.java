/*
 * Turns Batik linear and radial gradient paints into the GradientPaintExt and
 * RadialGradientPaintExt types by passing each gradient's points, colors, transform and step
 * lengths. Any other object is returned unchanged. When bestGuess is false, paints the target
 * types cannot match exactly are also passed through as they are.
 */
package com.t4l.svg;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.visual.graphics.VGFilter;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.batik.ext.awt.LinearGradientPaint;
import org.apache.batik.ext.awt.RadialGradientPaint;

class BatikFilter implements VGFilter
{
	boolean bestGuess;
	public BatikFilter(boolean bestGuess)
	{
		this.bestGuess = bestGuess;
	}
	
	/** Each step's length is the gap between two fractions. */
	private static float[] stepLengths(float[] f)
	{
		float[] lengths = new float[f.length - 1];
		// For fractions {0, 0.25, 1} this yields {0.25, 0.75}, one entry fewer than the fractions.
		for(int i = 0; i < lengths.length; i++) lengths[i] = f[i + 1] - f[i];
		return lengths;
	}
	
	public Object filter(Object obj, Rectangle2D bounds)
	{
		if(obj instanceof LinearGradientPaint) {
			LinearGradientPaint p = (LinearGradientPaint)obj;
			Point2D p1 = p.getStartPoint();
			Point2D p2 = p.getEndPoint();
			Color[] c = p.getColors();
			float[] f = p.getFractions();
			float[] shifted = stepLengths(f);
			boolean isCyclic = true;
			if(p.getCycleMethod().equals(LinearGradientPaint.NO_CYCLE)) {
				isCyclic = false;
			}
			else if(p.getCycleMethod().equals(LinearGradientPaint.REPEAT)) {
				if(!bestGuess) {
					return obj;
				}
			}
			return new GradientPaintExt(p1,p2,shifted,c,isCyclic,p.getTransform());
		}
		else if(obj instanceof RadialGradientPaint) {
			RadialGradientPaint p = (RadialGradientPaint)obj;
			Point2D center = p.getCenterPoint();
			// An off-center focus is dropped when bestGuess is true.
			if(!center.equals(p.getFocusPoint()) && !bestGuess) {
				return obj;
			}
			float r = p.getRadius();
			// The square bounds the gradient circle: center (10,20) with radius 5 gives x 5, y 15,
			// width and height 10.
			Rectangle2D rect = new Rectangle2D.Double(
			center.getX() - r, center.getY() - r, 
			r * 2, r * 2);
			Color[] c = p.getColors();
			float[] f = p.getFractions();
			float[] shifted = stepLengths(f);
			return new RadialGradientPaintExt(rect,c,shifted,p.getTransform());
		}
		else
			return(obj);
		
	}
}
