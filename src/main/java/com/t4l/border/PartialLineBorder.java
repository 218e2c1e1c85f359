/*
 * Paints a one-pixel rectangle outline. Each of the four edges is drawn in the foreground color
 * when its flag is set and in the background color otherwise, so a switched-off edge paints over
 * whatever was there. The public flags and colors are read on every paint, so changes show on the
 * next repaint. The thickness is passed to LineBorder.
 */
package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;

public class PartialLineBorder extends LineBorder {
    public Color background;
    public Color foreground;
    public boolean leftEdge = true;
    public boolean topEdge = true;
    public boolean rightEdge = true;
    public boolean bottomEdge = true;
    int thickness = 1;

    public PartialLineBorder(Color background, Color foreground,
                             boolean left, boolean top, boolean right, boolean bottom) {
        this(background, foreground, left, top, right, bottom, 1);
    }

    public PartialLineBorder(Color background, Color foreground, boolean left,
                             boolean top, boolean right, boolean bottom, int thickness) {
        // Chains to the three-argument constructor first, so the edge flags set below overwrite
        // the true defaults.
        this(background, foreground, thickness);
        this.leftEdge = left;
        this.rightEdge = right;
        this.topEdge = top;
        this.bottomEdge = bottom;
    }

    public PartialLineBorder(Color background, Color foreground, int thickness) {
        super(foreground, thickness);
        this.background = background;
        this.foreground = foreground;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        int startX = x;
        int endX = x + w - 1;
        // Enabled side edges own the corner pixels; e.g. x=0, w=10 with both sides on gives a top
        // line from 1 to 8, leaving columns 0 and 9 to the vertical lines.
        if (leftEdge) startX++;
        if (rightEdge) endX--;

        if (topEdge) g.setColor(foreground);
        else g.setColor(background);
        g.drawLine(startX, y, endX, y);

        if (bottomEdge) g.setColor(foreground);
        else g.setColor(background);
        g.drawLine(startX, y + h - 1, endX, y + h - 1);


        if (leftEdge) {
            g.setColor(foreground);
            g.drawLine(x, y, x, y + h - 1);
        } else {
            g.setColor(background);
            // Disabled sides skip the first and last row so they don't overwrite the corners
            // already drawn by the top and bottom lines.
            g.drawLine(x, y + 1, x, y + h - 2);
        }
        if (rightEdge) {
            g.setColor(foreground);
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        } else {
            g.setColor(background);
            g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        }
    }

}
