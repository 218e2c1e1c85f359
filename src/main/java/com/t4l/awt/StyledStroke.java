package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * A line of a given width in one of a few styles: solid, dashed or dotted.
 * The dashes and dots grow with the width.
 */
public class StyledStroke implements Stroke {
    public static final int SOLID = 0;
    public static final int DASHED = 1;
    public static final int DOTTED = 2;

    public float width;
    public int style;

    public StyledStroke(float width, int style) {
        this.width = width;
        this.style = style;
    }

    public Shape createStrokedShape(Shape s) {
        BasicStroke stroke;
        // Dashes run 3 widths on and 2 off, so width 2 gives 6-long dashes and 4-long gaps; butt
        // caps keep them exactly that long. Dots are zero-length dashes whose round caps draw
        // circles one width across, spaced 2 widths apart. Any other style value draws solid.
        if (style == DASHED)
            stroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
                new float[] { 3 * width, 2 * width }, 0);
        else if (style == DOTTED)
            stroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10,
                new float[] { 0, 2 * width }, 0);
        else
            stroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        return stroke.createStrokedShape(s);
    }
}
