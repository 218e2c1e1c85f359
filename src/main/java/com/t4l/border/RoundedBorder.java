package com.t4l.border;

import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Rounded border whose corner radius comes from the top inset; the fill, two shade bands, glow and
 * frame are painted as horizontal line runs per row.
 */
public class RoundedBorder implements Border {

    /**
     * Define the thickness of the upper shading, default 2
     */
    protected int upperShadeCount = 2;
    /**
     * Define the thickness of the lower shading, default 2
     */
    protected int lowerShadeCount = 2;
    /**
     * border insets
     */
    protected Insets insets;
    /**
     * Fill color
     */
    protected Color fill;
    /**
     * Color of the frame, may be null, default gray
     */
    public Color frame = Color.gray;
    /**
     * Color of the glow, may be null, default null
     */
    public Color glow = null;
    /**
     * transient variable for caching the top shading colors
     */
    transient Color[] upperShade;
    /**
     * transient variable for caching the bottom shading colors
     */
    transient Color[] lowerShade;
    /**
     * transient variable for caching the horizontal curve offset of each corner row
     */
    transient int[] curveX;

    public RoundedBorder() {
        this(MiscAWT.getColor("Panel.background", Color.gray));
    }

    public RoundedBorder(Color fill) {
        this(fill, 5);
    }

    public RoundedBorder(Color fill, int radius) {
        this(fill, null, null, radius);
    }

    public RoundedBorder(Color fill, Color glow, Color frame, int radius) {
        this.fill = fill;
        this.insets = new Insets(radius, radius, radius, radius);
        this.glow = glow;
        if (frame != null) this.frame = frame;
    }

    /**
     * implementation of the Border.getBorderInsets() method
     */
    public Insets getBorderInsets(Component c) {
        return insets;
    }

    /**
     * implementation of the Border.isBorderOpaque() method
     */
    public boolean isBorderOpaque() {
        return true;
    }

    /**
     * Setter method for fill
     */
    public void setFill(Color fill) {
        this.fill = fill;
        // Shade colors are derived from the fill, so both caches must be rebuilt on the next
        // paint.
        this.lowerShade = null;
        this.upperShade = null;
    }

    /**
     * Setter method for upperShadeCount
     */
    public void setUpperShadeCount(int count) {
        this.upperShadeCount = count;
        this.upperShade = null;
    }

    /**
     * Setter method for lowerShadeCount
     */
    public void setLowerShadeCount(int count) {
        this.lowerShadeCount = count;
        this.lowerShade = null;
    }

    /**
     * Getter method for upperShadeCount
     */
    public int getUpperShadeCount() {
        return upperShadeCount;
    }

    /**
     * Getter method for lowerShadeCount
     */
    public int getLowerShadeCount() {
        return lowerShadeCount;
    }

    /**
     * Setter for insets
     */
    public void setInsets(Insets insets) {
        this.insets = insets;
        // The curve table depends on insets.top, so it must be recomputed.
        this.curveX = null;
    }

    /**
     * Getter for insets
     */
    public Insets getInsets() {
        // Returns a copy, so changes to it do not reach the border; use setInsets for that.
        return (Insets) insets.clone();
    }

    /**
     * Getter for fill
     */
    public Color getFill() {
        return fill;
    }

    /**
     * Paints the border into the Graphics object at the specified position
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        paintBorder(g, x, y, width, height);
    }

    /**
     * Paints the border into the Graphics object at the specified position
     */
    public void paintBorder(Graphics g, int x, int y, int width, int height) {
        // All drawing below uses coordinates relative to the border origin; the translation is
        // undone at the end.
        g.translate(x, y);
        if (upperShade == null && fill != null) { // recalculate the top shading colors
            upperShade = new Color[upperShadeCount];
            Color darkFill = fill.darker().darker();
            for (int row = 0; row < upperShadeCount; row++) {
                // Shades step from the darkened fill toward the fill; with two rows the blend
                // fractions are 1/3 and 2/3.
                upperShade[row] = MiscAWT.blendColors(darkFill, fill, (float) (row + 1) / (upperShadeCount + 1));
            }
        }
        if (lowerShade == null && fill != null) { // recalculate the lower shading colors
            lowerShade = new Color[lowerShadeCount];
            Color lightFill = fill.brighter().brighter();
            for (int row = 0; row < lowerShadeCount; row++) {
                lowerShade[row] = MiscAWT.blendColors(lightFill, fill, (float) (row + 1) / (lowerShadeCount + 1));
            }
        }
        // Note the curve radius is twice insets.top; the default radius of 5 gives a 10 row
        // corner.
        int radius = insets.top * 2;
        if (curveX == null) { // calculate the horizontal offset of the curve for each row
            curveX = new int[radius];
            for (int row = 1; row < radius + 1; row++) {
                // Horizontal extent of a circle at this row, measured from the corner column: row
                // 1 of radius 10 gives (int)(10*cos(asin(0.9))) = 4.
                int offset = (int) (radius * Math.cos(Math.asin((double) (radius - row) / radius)));
                curveX[row - 1] = offset;
            }
        }
        if (fill != null) {
            // Rows are painted from the innermost outward so that shade and edge runs on outer
            // rows land on top of the fill.
            for (int row = curveX.length - 1; row >= 0; row--) {
                g.setColor(fill);
                g.drawLine(radius - curveX[row], row + 1, (width - 1) - radius + curveX[row], row + 1);
                g.drawLine(radius - curveX[row], (height - 1) - row - 1, (width - 1) - radius + curveX[row], (height - 1) - row - 1);
                // Row 0 is the straight top and bottom span, which carries the full width of the
                // shade bands.
                if (row == 0) {
                    for (int col = 0; col < upperShade.length; col++) {
                        g.setColor(upperShade[col]);
                        g.drawLine(radius - curveX[row], col + 1, (width - 1) - radius + curveX[row], col + 1);
                    }
                    for (int col = 0; col < lowerShade.length; col++) {
                        g.setColor(lowerShade[col]);
                        g.drawLine(radius - curveX[row], (height - 1) - col - 1, (width - 1) - radius + curveX[row], (height - 1) - col - 1);
                    }
                } else if (curveX[row] != curveX[row - 1]) {
                    for (int col = 0; col < upperShade.length; col++) {
                        g.setColor(upperShade[col]);
                        g.drawLine(radius - curveX[row - 1] - 1, row + col + 1, radius - curveX[row], row + col + 1);
                        g.drawLine((width - 1) - radius + curveX[row - 1] + 1, row + col + 1, (width - 1) - radius + curveX[row], row + col + 1);
                    }
                    for (int col = 0; col < lowerShade.length; col++) {
                        g.setColor(lowerShade[col]);
                        g.drawLine(radius - curveX[row - 1] - 1, (height - 1) - row - col - 1, radius - curveX[row], (height - 1) - row - col - 1);
                        g.drawLine((width - 1) - radius + curveX[row - 1] + 1, (height - 1) - row - col - 1, (width - 1) - radius + curveX[row], (height - 1) - row - col - 1);
                    }
                }
            }
        }
        if (glow != null) { // draw the arcs for the glow border
            g.setColor(glow);
            for (int row = curveX.length - 1; row >= 0; row--) {
                if (row == 0) {
                    g.drawLine(radius - curveX[row], 1, (width - 1) - radius + curveX[row], 1);
                    g.drawLine(radius - curveX[row], height - 2, (width - 1) - radius + curveX[row], height - 2);
                } else if (curveX[row] != curveX[row - 1]) {
                    g.drawLine(radius - curveX[row - 1] - 1, row + 1, radius - curveX[row], row + 1);
                    g.drawLine((width - 1) - radius + curveX[row - 1] + 1, row + 1, (width - 1) - radius + curveX[row], row + 1);

                    g.drawLine(radius - curveX[row - 1] - 1, (height - 1) - row - 1, radius - curveX[row], (height - 1) - row - 1);
                    g.drawLine((width - 1) - radius + curveX[row - 1] + 1, (height - 1) - row - 1, (width - 1) - radius + curveX[row], (height - 1) - row - 1);
                } else {
                    g.drawLine(radius - curveX[row - 1] - 1 + 1, row, radius - curveX[row] - 1 + 1, row);
                    g.drawLine((width - 1) - radius + curveX[row - 1] + 1 - 1, row, (width - 1) - radius + curveX[row] + 1 - 1, row);

                    g.drawLine(radius - curveX[row - 1] - 1 + 1, (height - 1) - row, radius - curveX[row] - 1 + 1, (height - 1) - row);
                    g.drawLine((width - 1) - radius + curveX[row - 1] + 1 - 1, (height - 1) - row, (width - 1) - radius + curveX[row] - 1 + 1, (height - 1) - row);
                }
            }
        }
        if (frame != null) { // draw the arcs for the frame border
            g.setColor(frame);
            for (int row = curveX.length - 1; row >= 0; row--) {
                if (row == 0) {
                    g.drawLine(radius - curveX[row], 0, (width - 1) - radius + curveX[row], 0);
                    g.drawLine(radius - curveX[row], (height - 1), (width - 1) - radius + curveX[row], (height - 1));
                } else if (curveX[row] != curveX[row - 1]) {
                    g.drawLine(radius - curveX[row - 1] - 1, row, radius - curveX[row], row);
                    g.drawLine((width - 1) - radius + curveX[row - 1] + 1, row, (width - 1) - radius + curveX[row], row);

                    g.drawLine(radius - curveX[row - 1] - 1, (height - 1) - row, radius - curveX[row], (height - 1) - row);
                    g.drawLine((width - 1) - radius + curveX[row - 1] + 1, (height - 1) - row, (width - 1) - radius + curveX[row], (height - 1) - row);
                } else {
                    g.drawLine(radius - curveX[row - 1] - 1, row, radius - curveX[row] - 1, row);
                    g.drawLine((width - 1) - radius + curveX[row - 1] + 1, row, (width - 1) - radius + curveX[row] + 1, row);

                    g.drawLine(radius - curveX[row - 1] - 1, (height - 1) - row, radius - curveX[row] - 1, (height - 1) - row);
                    g.drawLine((width - 1) - radius + curveX[row - 1] + 1, (height - 1) - row, (width - 1) - radius + curveX[row] + 1, (height - 1) - row);
                }
            }
        }
        if (fill != null) { // fill the open spaces on the left and right with the fill color
            g.setColor(fill);
            // Fills the straight left and right sides between the curved corners; nothing is drawn
            // here when the height is below twice the radius.
            g.fillRect(1, radius, radius - 2, height - radius * 2);
            g.fillRect(width + 1 - radius, radius, radius - 1, height - radius * 2);
        }
        if (glow != null) { // draw a vertical glow line on the left and right spaces
            g.setColor(glow);
            g.drawLine(width - 2, radius - 1, width - 2, height - radius + 1);
            g.drawLine(1, radius - 1, 1, height - radius + 1);
        }
        if (frame != null) { // draw a vertical frame line on the left and right spaces
            g.setColor(frame);
            g.drawLine(width - 1, radius, width - 1, height - radius - 1);
            g.drawLine(0, radius, 0, height - radius - 1);
        }
        // Restores the caller's Graphics origin; an exception above would skip it.
        g.translate(-x, -y);
    }
}
