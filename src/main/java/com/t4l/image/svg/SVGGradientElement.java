package com.t4l.image.svg;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Builds a paint from an SVG gradient tag.
 * Two private methods handle the two types of gradients:
 * one for linear gradients and the other for radial gradients.
 * They both take the xml tag as their input and return a 'paint'.
 */
public class SVGGradientElement {

	/**rect is needed for parameter parsing; it holds the bounds of the shape to fill*/
	public static Paint get(XMLTag tag, Rectangle2D rect) {
		// A null return covers both unknown tag names and any exception thrown while building
		// either gradient kind.
		String type = tag.getName();
		try {
			if (type.equals(SVGUtils.SVG_LINEAR_GRADIENT))
				return getLinearPaint(tag, rect);
			else if (type.equals(SVGUtils.SVG_RADIAL_GRADIENT))
				return getRadialPaint(tag, rect);
		} catch (Exception e) { }

		return null;
	}//**end get gradient
	
	/**Gets the Linear gradient from this tag*/
	private static Paint getLinearPaint(XMLTag tag, Rectangle2D rect) {

		//** first get the coordinates
		String x1 = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_X1);
		String y1 = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_Y1);
		String x2 = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_X2);
		String y2 = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_Y2);

		// Coordinates are parsed against rect, the bounds of the shape being filled, and use no
		// parent tag for lookup.
		double dx1 = SVGUtils.parseUnit(x1, rect, null);
		double dy1 = SVGUtils.parseUnit(y1, rect, null);
		double dx2 = SVGUtils.parseUnit(x2, rect, null);
		double dy2 = SVGUtils.parseUnit(y2, rect, null);

		Vector xmlVector = new Vector();
		//** resolve all the 'stop' tags
		for(int i = 0; i<tag.getTagCount(); i++) {
			XMLTag t = tag.getTag(i);
			if(t != null && t.getName().equals(SVGUtils.SVG_ATTRIB_STOP)) {
				xmlVector.add(t);
			}
		}

		// At least one stop is required; this exception is swallowed by get, which then returns
		// null.
		if(xmlVector.size() == 0) {
			throw new IllegalArgumentException("There are not enough color stops in the gradient");
		}

		// Equal start and end points yield a plain Color, which is itself a Paint, taken from the
		// last stop rather than a gradient.
		Point2D startPoint = new Point2D.Double(dx1, dy1);
		Point2D endPoint = new Point2D.Double(dx2, dy2);

		//** identical points give no gradient
		if(startPoint.equals(endPoint)) {
			//** no need for a gradient, just fill with the last 'stop' color
			XMLTag stop = (XMLTag)xmlVector.get(xmlVector.size()-1);
			String sc = SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_COLOR);
			String so = SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_OPACITY);
			
			//** set teh default
			Color c = Color.white;
			// Missing stop-color leaves the color white.
			if(sc != null) c = SVGUtils.parseColor(sc, c);//** parse the color found
			double opacity = 1.0;
			
			//** set the opacity
			if(so != null) {
				opacity = SVGUtils.parseUnit(so, rect, null);
			}
			// The color is left untouched when opacity is 1.0 or equals Double.MIN_VALUE.
			if(opacity != Double.MIN_VALUE && opacity != 1.0) {
				c = SVGUtils.setOpacity(c, opacity);//** set the opaqueness of the color
			}//** end if we set the opacity
			
			return c;
		}//** end if the points are the same
		
		
		
		
		int stops = xmlVector.size();//** this is the amount of stops
		Color[] colors = new Color[stops];
		// Offsets holds one entry fewer than colors: entry i-1 is the length of the segment from
		// stop i-1 to stop i, not a position. Stops at 0, 0.3 and 1 give {0.3, 0.7}. With a single
		// stop, offsets is empty.
		float[] offsets = new float[stops-1];
		
		//*** iterate through the stops
		for(int i = 0; i<stops; i++) {
			XMLTag stop = (XMLTag)xmlVector.get(i);

			String sc = SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_COLOR);
			String so = SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_OPACITY);
			Color c = Color.white;
			if(sc != null) c = SVGUtils.parseColor(sc, c);//** parse the color found
			
			double opacity = 1.0;
			if(so != null) {
				opacity = SVGUtils.parseUnit(so, rect, null);
			}
			if(opacity != Double.MIN_VALUE && opacity != 1.0) {
				c = SVGUtils.setOpacity(c, opacity);//** set the opaqueness of the color
			}//** end if we set the opacity
			colors[i] = c;
			
			if(i > 0) {
				
				// Only reached for i >= 1, so stopInterval never divides by zero.
				float interval = stopInterval(xmlVector, i, stops);
				
				// Repeated or decreasing offsets would give a segment of zero or negative length,
				// so it becomes 0.1. The lengths can then sum to more than 1.
				if(interval <= 0.0f) 
					interval = 0.1f;
				
				offsets[i-1] = interval;
				
			}
		}
		
        if(startPoint == null) System.out.println("startpoint is null");
        if(endPoint == null) System.out.println("end point is null");
        if(startPoint.equals(endPoint)) System.out.println("start == end");
        if(offsets == null) System.out.println("I is null");
        if(colors==null)System.out.println("colors is null");
        if(offsets.length!=colors.length-1)System.out.println("I is too long");
        if(colors.length<2)System.out.println("colors is less than 2");
        
		return new GradientPaintExt(startPoint, endPoint, offsets, colors);
		
	}//** end creation of linear gradient paint
	
	
	
	private static Paint getRadialPaint(XMLTag tag, Rectangle2D rect) {

		//** first get the coordinates
		String cx = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_CX);
		String cy = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_CY);
		String r = SVGUtils.getValueFromTag(tag, null, SVGUtils.SVG_ATTRIB_R);

		double dcx = SVGUtils.parseUnit(cx, rect, null);
		double dcy = SVGUtils.parseUnit(cy, rect, null);
		double dr = SVGUtils.parseUnit(r, rect, null);

		Vector xmlVector = new Vector();
		//** resolve all the 'stop' tags
		for(int i = 0; i<tag.getTagCount(); i++) {
			XMLTag t = tag.getTag(i);
			if(t != null && t.getName().equals(SVGUtils.SVG_ATTRIB_STOP)) {
				xmlVector.add(t);
			}
		}

		if(xmlVector.size() == 0) {
			throw new IllegalArgumentException("There are not enough color stops in the gradient");
		}
		// The outer point lies dr to the left of the centre at the same y, so a zero radius makes
		// the two points equal.
		Point2D outerPoint = new Point2D.Double(dcx-dr, dcy);//**the outer
		Point2D centerPoint = new Point2D.Double(dcx, dcy);//**the center

		//** identical points (zero radius) give no gradient
		if(outerPoint.equals(centerPoint)) {
			//** no need for a gradient, just fill with the last 'stop' color
			XMLTag stop = (XMLTag)xmlVector.get(xmlVector.size()-1);
			String sc = SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_COLOR);
			String so = SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_OPACITY);
			
			//** set teh default
			Color c = Color.white;
			if(sc != null) c = SVGUtils.parseColor(sc, c);//** parse the color found
			double opacity = 1.0;
			
			//** set the opacity
			if(so != null) {
				opacity = SVGUtils.parseUnit(so, rect, null);
			}
			if(opacity != Double.MIN_VALUE && opacity != 1.0) {
				c = SVGUtils.setOpacity(c, opacity);//** set the opaqueness of the color
			}//** end if we set the opacity
			
			return c;
		}//** end if the points are the same
		
		
		int stops = xmlVector.size();//** this is the amount of stops
		Color[] colors = new Color[stops];
		float[] offsets = new float[stops-1];
		
		//*** iterate through the stops
		for(int i = 0; i<stops; i++) {
			XMLTag stop = (XMLTag)xmlVector.get(i);

			String sc = SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_COLOR);
			String so = SVGUtils.getValueFromTag(stop, tag, SVGUtils.SVG_ATTRIB_STOP_OPACITY);
			Color c = Color.white;
			if(sc != null) c = SVGUtils.parseColor(sc, c);//** parse the color found
			
			double opacity = 1.0;
			if(so != null) {
				opacity = SVGUtils.parseUnit(so, rect, null);
			}
			if(opacity != Double.MIN_VALUE && opacity != 1.0) {
				c = SVGUtils.setOpacity(c, opacity);//** set the opaqueness of the color
			}//** end if we set the opacity
			colors[i] = c;
			
			if(i > 0) {
                float interval = stopInterval(xmlVector, i, stops);
                if(interval <= 0.0f) interval = 0.1f;
                offsets[i-1]= interval;
			}
		}
		
        if(outerPoint == null) System.out.println("outerPoint is null");
        if(centerPoint == null) System.out.println("centerPoint is null");
        if(outerPoint.equals(centerPoint)) System.out.println("outerPoint(+"+outerPoint+") == centerPoint("+centerPoint+")");
        if(offsets == null) System.out.println("I is null");
        if(colors==null)System.out.println("colors is null");
        if(offsets.length!=colors.length-1)System.out.println("I is too long");
        if(colors.length<2)System.out.println("colors is less than 2");
        
		// This constructor takes colors before offsets, the reverse of the linear case.
		return new CircularGradientPaintExt(outerPoint, centerPoint, colors, offsets);
	}//** end the creation of the radial gradient paint
	
	/**The length from the previous stop's offset to the offset of stop i*/
	private static float stopInterval(Vector xmlVector, int i, int stops) {
		// A stop with no readable offset defaults to an even spacing of i/(stops-1). With three
		// such stops the positions are 0, 0.5 and 1, so each interval is 0.5.
		return parseOffset((XMLTag)xmlVector.get(i), ((float)i)/(stops-1))
				- parseOffset((XMLTag)xmlVector.get(i-1), ((float)(i-1))/(stops-1));
	}
	
	/**Reads the 'offset' of a stop tag as a fraction, or returns def if absent*/
	private static float parseOffset(XMLTag stop, float def) {
		String s = SVGUtils.getValueFromTag(stop, null, "offset");
		if(s == null) return def;
		s = s.trim();
		try {
			// "50%" and "0.5" both give 0.5. The value is not clamped, and text that fails to
			// parse falls back to def.
			if(s.endsWith("%")) return Float.parseFloat(s.substring(0, s.length()-1))/100f;
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}
	
}//** end svg gradient element class
