/*
 * Paints a round button as layered vector circles drawn in a 38x38 unit space and scaled to the
 * component less a 3-pixel margin on every side. The background layers are built once in the
 * static initializer, and the foreground layer is built on the first paintForeground call. Both
 * paint methods walk the parallel shape, paint and stroke arrays in index order, so later layers
 * cover earlier ones. Pressed or selected buttons switch to the dark fills. getPreferredSize adds
 * the same 6 pixels of margin that painting and getFocusOutline remove.
 */
package com.t4l.plaf.mac;

import com.t4l.awt.ComponentIndicator;
import com.t4l.plaf.AbstractButtonUI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Paints a small filled circle, approximating the look of a Macintosh
 * icon
 */ 

public class CircleButtonUI extends AbstractButtonUI {
    //these represent the paths of the background shape
    private static GeneralPath[] backgroundShapes;
    /**
     * Parallel to backgroundShapes: entry i holds the normal fill, pressed fill, outline stroke
     * and outline paint for shape i; a null fill means that shape is not filled in that state, and
     * a null stroke means it is not outlined.
     */
    private static Paint[] backgroundPaints;
    private static Paint[] backgroundDarkPaints;
    private static Stroke[] backgroundStrokes;
    private static Paint[] backgroundStrokePaints;
    private static boolean initializedBackground = false;
    //the size the shapes were drawn at; they are scaled to the component
    private static Dimension originalDimension = new Dimension(38, 38);


    /**
     * Requested circle size in pixels without the margin; when it equals DIAMETER_UNDEFINED,
     * getPreferredSize derives the size from the icon or the default size instead.
     */
    float diameter;
    /**
     * Marker value compared with == in getPreferredSize; it is negative, so no real diameter can
     * match it.
     */
    public static final float DIAMETER_UNDEFINED = -4;

    //these represent the paths of the foreground shape
    private static GeneralPath[] foregroundShapes;
    /**
     * Same layout as the background arrays, but with one entry each, filled in lazily by
     * paintForeground.
     */
    private static Paint[] foregroundPaints;
    private static Paint[] foregroundDarkPaints;
    private static Stroke[] foregroundStrokes;
    private static Paint[] foregroundStrokePaints;
    private static boolean initializedForeground = false;

    static {
	// Builds three nearly identical circles of radius about 18 centered near (18.75, 18.75),
	// differing only in a small vertical offset.
	if (!initializedBackground) {
	    initializedBackground = true;
	    backgroundShapes = new GeneralPath[3];
	    backgroundPaints = new Paint[3];
	    backgroundDarkPaints = new Paint[3];
	    backgroundStrokes = new Stroke[3];
	    backgroundStrokePaints = new Paint[3];


	    // Bottom layer: outline only, drawn with a translucent black 1.43-unit stroke.
	    backgroundShapes[0] = new GeneralPath();
	    backgroundShapes[0].moveTo(36.875f, 18.75f);
	    backgroundShapes[0].curveTo(36.875f, 28.760159f, 28.760159f, 36.875f, 18.75f, 36.875f);
	    backgroundShapes[0].curveTo(8.73984f, 36.875f, 0.625f, 28.760159f, 0.625f, 18.75f);
	    backgroundShapes[0].curveTo(0.625f, 8.73984f, 8.73984f, 0.625f, 18.75f, 0.625f);
	    backgroundShapes[0].curveTo(28.760159f, 0.625f, 36.875f, 8.73984f, 36.875f, 18.75f);

	    backgroundPaints[0] = null;
	    backgroundDarkPaints[0] = null;
	    backgroundStrokes[0] = new BasicStroke(1.4276f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
	    backgroundStrokePaints[0] = new Color(0,0,0,54);

	    // Same circle shifted down by about 1 unit and outlined in translucent white, so a light
	    // rim shows just below the dark one.
	    backgroundShapes[1] = new GeneralPath();
	    backgroundShapes[1].moveTo(36.875f, 19.75278f);
	    backgroundShapes[1].curveTo(36.875f, 29.76294f, 28.760159f, 37.877777f, 18.75f, 37.877777f);
	    backgroundShapes[1].curveTo(8.73984f, 37.877777f, 0.625f, 29.76294f, 0.625f, 19.75278f);
	    backgroundShapes[1].curveTo(0.625f, 9.74262f, 8.73984f, 1.6277806f, 18.75f, 1.6277806f);
	    backgroundShapes[1].curveTo(28.760159f, 1.6277806f, 36.875f, 9.74262f, 36.875f, 19.75278f);
	    backgroundShapes[1].closePath();
	    backgroundPaints[1] = null;
	    backgroundDarkPaints[1] = null;
	    backgroundStrokes[1] = new BasicStroke(1.289f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
	    backgroundStrokePaints[1] = new Color(255,255,255,54);

	    // Top layer, shifted down 0.375 units: filled with a gray-to-white gradient, or a
	    // blue-gray one when pressed, and outlined in solid gray. Being last, it covers the inner
	    // parts of the two rims and also serves as the focus outline.
	    backgroundShapes[2] = new GeneralPath();
	    backgroundShapes[2].moveTo(36.875f, 19.125f);
	    backgroundShapes[2].curveTo(36.875f, 29.135159f, 28.760159f, 37.25f, 18.75f, 37.25f);
	    backgroundShapes[2].curveTo(8.73984f, 37.25f, 0.625f, 29.135159f, 0.625f, 19.125f);
	    backgroundShapes[2].curveTo(0.625f, 9.11484f, 8.73984f, 1.0f, 18.75f, 1.0f);
	    backgroundShapes[2].curveTo(28.760159f, 1.0f, 36.875f, 9.11484f, 36.875f, 19.125f);
	    backgroundShapes[2].closePath();
	    backgroundPaints[2] = new GradientPaint(18.55f, 2.05f, new Color(227,227,227), 0.825f, 25.325f, new Color(249,249,249));
	    backgroundDarkPaints[2] = new GradientPaint(18.55f, 2.05f, new Color(142,159,171), 0.825f, 25.325f, new Color(208,223,232));
	    backgroundStrokes[2] = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
	    backgroundStrokePaints[2] = new Color(102,102,102);
	}
    }

    public CircleButtonUI() {
	this(DIAMETER_UNDEFINED);
    }
    
    public CircleButtonUI(float diameter) {
	this.diameter = diameter;
    }

    //use background as the guide for wherever this is used
    protected Shape getFocusOutline(JComponent c) {
	GeneralPath shape = backgroundShapes[backgroundShapes.length-1];
	// Copies the shared path, because transform() changes a path in place and would otherwise
	// distort the static shape for every later paint.
	shape = new GeneralPath(shape);
	// Example: a 44x44 button gives (44-6)/38 = 1.0, so the shape is drawn at its design size,
	// starting 3 pixels in.
	float scaleX = (c.getWidth()-6.0f)/(float)originalDimension.width;
	float scaleY = (c.getHeight()-6.0f)/(float)originalDimension.height;
	AffineTransform transform = new AffineTransform();
	transform.translate(3,3);
	transform.scale(scaleX, scaleY);
	shape.transform(transform);
	return shape;
    }

    protected void paintBackground(Graphics2D g,
				   JComponent c,
				   boolean isEnabled,
				   boolean hasFocus,
				   boolean isSelected,
				   boolean isMouseOver,
				   boolean isMouseDown,
				   boolean isKeyPressed,
				   ComponentIndicator indicator) {
	g.setRenderingHint
	    (RenderingHints.KEY_ANTIALIASING,
	     RenderingHints.VALUE_ANTIALIAS_ON);
	// The same 3-pixel inset and scale as getFocusOutline, so the focus ring lines up with the
	// painted circle.
	float scaleX = (c.getWidth()-6.0f)/(float)originalDimension.width;
	float scaleY = (c.getHeight()-6.0f)/(float)originalDimension.height;

	g.translate(3,3);
	g.scale(scaleX, scaleY);
	for (int i = 0; i < backgroundShapes.length; i++) {
	    GeneralPath shape = backgroundShapes[i];
	    // Selected, mouse-down and key-pressed all count as pressed and pick the dark fills;
	    // layers with a null fill for that state are only stroked.
	    if (isSelected || isMouseDown || isKeyPressed) {
		if (backgroundDarkPaints[i] != null) {
		    g.setPaint(backgroundDarkPaints[i]);
		    g.fill(shape);
		}
	    } else {
		if (backgroundPaints[i] != null) {
		    g.setPaint(backgroundPaints[i]);
		    g.fill(shape);
		}
	    }
	    if (backgroundStrokes[i] != null) {
		g.setPaint(backgroundStrokePaints[i]);
		g.setStroke(backgroundStrokes[i]);
		g.draw(shape);
	    }
	}
	// Undoes the scale before the translation, the reverse of the order applied, so the caller's
	// transform is restored for later painting.
	g.scale(1.0f/scaleX, 1.0f/scaleY);
	g.translate(-3,-3);
    }
    
    protected void paintForeground(Graphics2D g,
				   JComponent c,
				   boolean isEnabled,
				   boolean hasFocus,
				   boolean isSelected,
				   boolean isMouseOver,
				   boolean isMouseDown,
				   boolean isKeyPressed,
				   ComponentIndicator indicator) {
	
	g.setRenderingHint
	    (RenderingHints.KEY_ANTIALIASING,
	     RenderingHints.VALUE_ANTIALIAS_ON);
	float scaleX = (c.getWidth()-6.0f)/(float)originalDimension.width;
	float scaleY = (c.getHeight()-6.0f)/(float)originalDimension.height;
	g.translate(3,3);
	g.scale(scaleX, scaleY);
	// Built on the first paint rather than at class load; the flag keeps it from being rebuilt on
	// later paints.
	if (!initializedForeground) {
	    initializedForeground = true;
	    foregroundShapes = new GeneralPath[1];
	    foregroundPaints = new Paint[1];
	    foregroundDarkPaints = new Paint[1];
	    foregroundStrokes = new Stroke[1];
	    foregroundStrokePaints = new Paint[1];
	    // A band covering the lower part of the top circle: it follows the right and bottom edge,
	    // then returns across the middle with an S-curve.
	    foregroundShapes[0] = new GeneralPath();
	    foregroundShapes[0].moveTo(36.875f, 19.125f);
	    foregroundShapes[0].curveTo(36.875f, 29.135159f, 28.760159f, 37.25f, 18.75f, 37.25f);
	    foregroundShapes[0].curveTo(12.368523f, 37.25f, 6.1152563f, 32.740246f, 2.875f, 27.5f);
	    foregroundShapes[0].curveTo(10.089096f, 21.829294f, 11.384857f, 19.339642f, 19.25f, 19.125f);
	    foregroundShapes[0].curveTo(27.115143f, 18.910358f, 25.27649f, 18.967165f, 34.375f, 11.125f);
	    foregroundShapes[0].curveTo(36.096474f, 13.897541f, 36.875f, 15.621445f, 36.875f, 19.125f);
	    // A faint black-to-clear gradient when idle and a translucent blue tint when pressed; no
	    // stroke is set, so the band is only filled.
	    foregroundPaints[0] = new GradientPaint(18.55f, 12.175f, new Color(0,0,0,28),  18.575f, 36.45f, new Color(0,0,0,0));
	    foregroundDarkPaints[0] = new GradientPaint(18.55f, 12.175f, new Color(0,0,255,20),  18.575f, 36.45f, new Color(160,242,255,35));
	    foregroundStrokes[0] = null;
	    foregroundStrokePaints[0] = null;
	}
	for (int i = 0; i < foregroundShapes.length; i++) {
	    GeneralPath shape = foregroundShapes[i];
	    if (isSelected || isMouseDown || isKeyPressed) {
		if (foregroundDarkPaints[i] != null) {
		    g.setPaint(foregroundDarkPaints[i]);
		    g.fill(shape);
		}
	    } else {
		if (foregroundPaints[i] != null) {
		    g.setPaint(foregroundPaints[i]);
		    g.fill(shape);
		}
	    }
	    if (foregroundStrokes[i] != null) {
		g.setPaint(foregroundStrokePaints[i]);
		g.setStroke(foregroundStrokes[i]);
		g.draw(shape);
	    }
	}
	g.scale(1.0f/scaleX, 1.0f/scaleY);
	g.translate(-3,-3);
    }


    public Dimension getPreferredSize(JComponent c) {
	// With no fixed diameter, the size comes from the icon when there is one, otherwise from the
	// base class size.
	if (diameter == DIAMETER_UNDEFINED) {
	    if (c instanceof JButton && ((JButton)c).getIcon() != null) {
		Icon icon = ((JButton)c).getIcon();
		int max = Math.max(icon.getIconWidth(), icon.getIconHeight());
		// Example: a 16x20 icon gives max 20, so the button asks for 46x46, leaving room for the
		// icon inside the circle plus the 6-pixel margin.
		return new Dimension(max*2+6, max*2+6);
	    } else {
		Dimension d = super.getPreferredSize(c);
		// Squares the base size to its larger side plus 10, so the circle is never squeezed into
		// an oval.
		int max = Math.max(d.width, d.height)+10;
		return new Dimension(max, max);
	    }
	} else {
	    // Rounds the diameter and adds the margin: a diameter of 20.4 gives (int)26.9 = 26 pixels
	    // a side.
	    return new Dimension((int)(diameter+0.5+6), (int)(diameter+0.5+6));
	}
    }

    protected boolean installDarkenedIcons() {
	return false;
    }
}
