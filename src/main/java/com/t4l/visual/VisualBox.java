package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Vectorizer;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Visual Boxes are Rectilinear areas that can be filled with color.
 */
public class VisualBox extends VisualShape {

	
	public VisualBox(XMLTag tag, Hashtable resources, Cancellable c) {
		super(tag, resources, c);
	}

	
	public VisualBox(Vectorizer vectorizer) {
		super(vectorizer);
	}
	
	
	/**
	 * @param shape is the outline of the shape of the member.
	 */
	public VisualBox(Shape shape, boolean shouldCollapse) {
		// Non-rectangular shapes are replaced by their bounding box, so a box always stays
		// rectilinear.
		if (!(MiscAWT.isRectangle(shape))) { // Be sure that the shape is in fact a rectangle.
			shape = shape.getBounds2D(); // If the shape is not in fact a Rectangle, then make it so!
		}
		setShape(shape, shouldCollapse);
	}


	public VisualBox() {
	}
	
	
	/**
	 * @param shape is the outline of the shape of the member.
	 */
	public VisualBox(Shape shape) {
		this(shape, false);
	}
	

	public VisualBox(VisualBox visual) {
		super(visual);
	}


	public synchronized Object clone() {
		return new VisualBox(this);
	}

	public String getXMLObjectType() {
		return "box";
	}
	
	
	public synchronized void setFill(Paint p) {
		// Only a solid Color can be turned into the hex background-color written by exportHTML.
		if (!(p instanceof Color)) {
			throw new IllegalArgumentException("Boxes only support solid color fills");
		}
		else {
			super.setFill(p);
		}
	}


	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension documentSize) throws IOException {
		String lf = System.getProperty("line.separator");

		Paint p = getFill();
		String bgcolor = MiscAWT.RGBtoHex((Color)p);
		Rectangle2D r = getBounds();

		String objName = getName();
		// An empty or null name falls back to "box", which is passed to the resource manager to
		// get a unique id.
		if(objName == null || objName.equals("")) {
			objName = "box";
		}

		String sourceName = rm.addUniqueResource(objName, null);

		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas.getBounds();
		String ptop = HTMLUtils.formatDouble((100 * (r.getY() / c.getHeight()))) + "%";
		String pleft = HTMLUtils.formatDouble((100 * (r.getX() / c.getWidth()))) + "%";
		String pwidth = "";
		String pheight = "";
		// Sizes of 8 units or less are written in pixels, since a percentage that small could
		// round to nothing. Larger sizes are percentages with 0.5 added, for example a width of
		// 100 on a canvas 400 wide gives 25.5%.
		if ( r.getWidth() > 8 ) {
			pwidth = HTMLUtils.formatDouble((100 * (r.getWidth() / c.getWidth())  +.5)) + "%";
		} else {
			pwidth = r.getWidth() + "px";
		}
		
		if ( r.getHeight() > 8 ) {
			pheight = HTMLUtils.formatDouble((100 * (r.getHeight() / c.getHeight()) +.5)) + "%";
		} else {
			pheight = r.getHeight() + "px";
		}

		writer.write(lf);
		writer.write(offset + "<div id=\"" + sourceName + "\" style=\"" +
			"background-color:#"+bgcolor+"; " +
			"position:absolute; " +
			"top:" + ptop + "; " +
			"left:" + pleft + "; " +
			"width:" + pwidth + "; " +
			"height:" + pheight + ";\">" + lf);
		writer.write(lf);
		writer.write(offset + "</div>" + lf);
		writer.write(lf);
	}
}

// end of VisualBox.java
