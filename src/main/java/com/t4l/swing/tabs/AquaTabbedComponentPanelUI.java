/*
 * Paints a tab strip for TabbedComponentPanel in an Aqua-like style. Each tab gets a cached
 * vertical gradient fill and a polygon outline, and the content area gets a gray double frame with
 * a five-line colored band along its bottom. The band array is shared by several methods:
 * getMainPanelInsets reserves band.length pixels at the bottom, paintMainBorder draws the lines
 * into that space, and the last band color draws the top line of the tab row and of unselected
 * tabs. Backgrounds come from the nearest ancestor with a non-null background. Gradient paints are
 * built once per theme, accent and height and kept in a static table.
 */
package com.t4l.swing.tabs;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.swing.TabbedComponentPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import javax.swing.UIManager;

public class AquaTabbedComponentPanelUI extends TabbedComponentPanelUI {
    /**
     * The fills are reassigned by paintTab from getMacFill on every tab paint; the frame paints
     * are set once in the constructor.
     */
    Paint selectedFill, inactiveFill;
    Paint selectedFrame, inactiveFrame;

    int height = 18;

    /**
     * The two text boxes differ only in color: the dark gray one is drawn when the more button is
     * not selected, the black one when it is.
     */
    SimpleTextBox moreButtonText = new SimpleTextBox("Arial", (float)12, ">>", Color.darkGray, true);
    SimpleTextBox selectedMoreButtonText = new SimpleTextBox("Arial", (float)12, ">>", Color.black, true);
    /**
     * Uses an identity transform with antialiasing and fractional metrics on, and serves only to
     * measure the label in getMoreButtonSize.
     */
    FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);

    Insets moreButtonInsets = new Insets(0, 4, 0, 4);

    public void paintMoreButton(Graphics g, TabbedComponentPanel panel, boolean isSelected, boolean hasFocus, Rectangle buttonRect) {
        Graphics2D g2 = (Graphics2D)g;
        g2.setColor(getBackground(panel));
        g2.fillRect(0, 0, buttonRect.width, buttonRect.height);

        // This runs before drawing because getMoreButtonSize also resets both text boxes' bounds
        // to the measured size.
        Dimension d = getMoreButtonSize();

        // Right-aligns the label within the button and centers it vertically; a 40x20 button with
        // a 30x16 size gives a translation of (14, 2).
        g2.translate(buttonRect.width - d.width + moreButtonInsets.left, buttonRect.height / 2 - d.height / 2);
        Rectangle2D r;
        Color color;

        if (isSelected) {
            r = selectedMoreButtonText.draw(g2, false, false);
            color = selectedMoreButtonText.getColor();
        } else {
            r = moreButtonText.draw(g2, false, false);
            color = moreButtonText.getColor();
        }

        // The dotted focus frame surrounds the bounds returned by draw, starting 2 pixels to the
        // left and reaching 4 pixels below.
        if (hasFocus) {
            g2.setColor(color);
            g2.setStroke(dottedStroke);
            g2.drawRect(-2, 0, (int)r.getWidth() + 2, (int)r.getHeight() + 4);
        }
    }

    public Dimension getMoreButtonSize() {
        // Only the selected text box is measured; both boxes share font and text, so the size
        // applies to either.
        float width = selectedMoreButtonText.getWidth(frc, (float)999.0) + (float)4.0;
        float height = selectedMoreButtonText.getHeight(frc);
        selectedMoreButtonText.bounds = new Rectangle2D.Float(0,  0, width, height);
        moreButtonText.bounds = new Rectangle2D.Float(0,  0, width, height);
        // Adds 1 before truncating, so a width of 17.3 (already including the extra 4) and a
        // height of 14.6 give 18 + 8 = 26 wide and 15 high with the current insets.
        return new Dimension((int)((float)1.0 + width) + moreButtonInsets.left + moreButtonInsets.right, (int)((float)1.0 + height) + moreButtonInsets.top + moreButtonInsets.bottom);
    }

    public AquaTabbedComponentPanelUI() {
        selectedFrame = new Color(30, 93, 178);
        inactiveFrame = new Color(140, 140, 140);
    }

    /**
     * The table is static and shared by all instances; entries are never removed, so it gains one
     * entry per distinct theme, accent and height.
     */
    static Hashtable macFillTable = new Hashtable();
    public static Paint getMacFill(Color theme, Color accent, float height) {
        // The key joins both colors' toString forms and the height, so equal colors at an equal
        // height reuse the same paint object.
        String key = new StringBuffer().append(theme).append(" ").append(accent).append(" ").append(height).toString();
        Paint fill = (Paint)macFillTable.get(key);
        if (fill == null) {
            // Upper and middle stops mix the theme color with white at two different weights.
            Color upper = MiscAWT.blendColors(theme, Color.white, (float).8);
            Color middle = MiscAWT.blendColors(theme, Color.white, (float).5);
            float[] fractions = new float[] {(float).1, (float).5, (float).51, (float)1.0};
            Color[] colors = new Color[] {upper, middle, middle, theme, accent};
            // The gradient runs straight down from y = 0 to y = height.
            fill = new GradientPaintExt((float)0.0, (float)0.0, (float)0.0, height, fractions, colors);
            macFillTable.put(key, fill);
        }

        return fill;
    }

    /**
     * Walks from comp up through its ancestors and returns the first non-null background.
     * JTab.getBackground always returns null, so for a tab this yields its nearest ancestor's
     * color. Falls back to the look-and-feel's Panel.background when no ancestor has one.
     */
    private Color getBackground(Component comp) {
        Color bkgnd = null;
        while (bkgnd == null && comp != null) {
            bkgnd = comp.getBackground();
            if (comp instanceof Container) {
                comp = ((Container)comp).getParent();
            } else {
                comp = null;
            }
        }
        if (bkgnd == null) {
            bkgnd = UIManager.getColor("Panel.background");
        }
        return bkgnd;
    }

    BasicStroke plainStroke = new BasicStroke(1);
    /**
     * The dash pattern is one pixel on and one pixel off, and is used for focus rectangles.
     */
    BasicStroke dottedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10, new float[]{1, 1}, 0);

    public void paintTab(Graphics g, JTab tab, TabbedComponentPanel panel) {
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        Color bkgnd = getBackground(tab);
        // The whole tab rectangle is first filled with the inherited background, so the cut
        // corners of the tab shape show the surroundings.
        g2.setPaint(bkgnd);
        g2.fillRect(0, 0, tab.getWidth(), tab.getHeight());

        Shape tabShape = getTabShape(tab.getWidth(), tab.getHeight());

        if (tab.isSelected()) {
            Color c = UIManager.getColor("accentLight");
            if (c == null) {
                c = new Color(144, 182, 225);
            }
            // Falls back to a fixed light blue when the look-and-feel defines no accentLight
            // color. The gradient is sized to the tab's height so its stops span the tab.
            selectedFill = getMacFill(c, new Color(194, 238, 252), tab.getHeight());
            g2.setPaint(selectedFill);
        } else {
            Color c = UIManager.getColor("inactiveCaption");
            c = new Color(221, 221, 221);
            inactiveFill = getMacFill(c, Color.white, tab.getHeight());
            g2.setPaint(inactiveFill);
        }

        g2.fill(tabShape);

        if (tab.isSelected()) {
            g2.setPaint(selectedFrame);
        } else {
            g2.setPaint(inactiveFrame);
        }
        g2.setStroke(plainStroke);
        g2.draw(tabShape);

        // The dotted focus rectangle sits 2 pixels inside the tab; for unselected tabs it starts
        // one row lower and is one row shorter.
        if (tab.hasFocus()) {
            g2.setStroke(dottedStroke);
            if (tab.isSelected()) {
                g2.drawRect(2, 2, tab.getWidth() - 5, tab.getHeight() - 5);
            } else {
                g2.drawRect(2, 3, tab.getWidth() - 5, tab.getHeight() - 6);
            }
        }

        // Unselected tabs get a line along their top edge in the last band color, matching the
        // line that paintTabRowBackground draws across the tab row.
        if (!tab.isSelected()) {
            g2.setStroke(plainStroke);
            g.setColor(band[band.length - 1]);
            g.drawLine(0, 0, tab.getWidth() - 1, 0);
        }
    }

    /**
     * Builds a rectangle with both bottom corners cut by 2 pixels; a 50x18 tab gives the points
     * (0,0), (0,15), (2,17), (47,17), (49,15), (49,0).
     */
    protected Shape getTabShape(int tabWidth, int tabHeight) {
        Polygon polygon = new Polygon();
        polygon.addPoint(0, 0);
        polygon.addPoint(0, tabHeight - 3);
        polygon.addPoint(2, tabHeight - 1);
        polygon.addPoint(tabWidth - 3, tabHeight - 1);
        polygon.addPoint(tabWidth - 1, tabHeight - 3);
        polygon.addPoint(tabWidth - 1, 0);
        return polygon;
    }

    public Insets getTabInsets(TabbedComponentPanel panel) {
        return new Insets(0, 0, 0, 0);
    }

    /**
     * With tabs present the bottom inset equals band.length, which is 5 pixels, leaving room for
     * the band that paintMainBorder draws under the content.
     */
    public Insets getMainPanelInsets(TabbedComponentPanel panel) {
        if (panel.getTabCount() > 0) {
            return new Insets(5, 5, band.length, 5);
        } else {
            return new Insets(5, 5, 5, 5);
        }
    }

    Color[] band = new Color[] {new Color(163, 220, 255), new Color(128, 189, 255), new Color(95, 163, 231), new Color(175, 206, 238), new Color(0, 86, 189)};

    /**
     * Both frames extend downward by bandCount so they enclose the band; with no tabs bandCount is
     * 0 and the frames fit the bounds.
     */
    public void paintMainBorder(Graphics g, Rectangle bounds, TabbedComponentPanel panel) {
        int bandCount = band.length;
        if (panel.getTabCount() == 0) {
            bandCount = 0;
        }
        g.setColor(Color.lightGray);
        g.drawRect(bounds.x - 2, bounds.y - 2, bounds.width + 3, bounds.height + 1 + bandCount);
        g.setColor(Color.gray);
        g.drawRect(bounds.x - 1, bounds.y - 1, bounds.width + 1, bounds.height + 1 + bandCount);

        // The band is drawn when there are tabs and either more than one tab exists or the panel
        // reports showsOnlyOneTab. Line i sits i + 1 pixels below the bounds, so the lines fill
        // rows bottom+1 through bottom+5.
        if (panel.getTabCount() > 0 && (panel.getTabCount() != 1 || panel.showsOnlyOneTab())) {
            for (int i = 0; i < band.length; i++) {
                g.setColor(band[i]);
                g.drawLine(bounds.x, bounds.y + bounds.height + i + 1, bounds.x + bounds.width - 1, bounds.y + bounds.height + i + 1);
            }
        }
    }

    public void paintTabRowBackground(Graphics g, TabbedComponentPanel panel, Rectangle r) {
        g.setColor(getBackground(panel));
        g.fillRect(0, 0, (int)r.getWidth() + 1, (int)r.getHeight() + 1);
        g.setColor(band[band.length - 1]);
        // Fractional widths are rounded up before a 5-pixel inset at each end; a width of 100.2
        // gives a line from x = 5 to x = 96.
        g.drawLine(5, 0, (int)(r.getWidth() + .99) - 5, 0);
    }

    public void paintBackground(Graphics g, TabbedComponentPanel panel) {
        g.setColor(getBackground(panel));
        g.fillRect(0, 0, panel.getWidth(), panel.getHeight());
    }
}
