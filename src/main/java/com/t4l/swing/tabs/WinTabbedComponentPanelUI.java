/*
 * Paints a tabbed panel in a Windows-like style: the tab row background, tabs hanging below the
 * main panel with their bottom corners cut, a ">>" more button, and a border around the main
 * panel. The band colors tie several methods together: getMainPanelInsets reserves band.length
 * pixels at the bottom for them, paintMainBorder draws them as horizontal lines below the content,
 * and their last color is reused for the top line of unselected tabs and of the tab row.
 * Background colors come from walking up the component's parents. paintMoreButton calls
 * getMoreButtonSize before drawing, which sets both text boxes' bounds.
 */
package com.t4l.swing.tabs;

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
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.UIManager;

public class WinTabbedComponentPanelUI extends TabbedComponentPanelUI {
    int height = 18;

    /**
     * Label for the more button when it is not selected; the selected label below is the same text
     * in black.
     */
    SimpleTextBox moreButtonText = new SimpleTextBox("Arial", 12f, ">>", Color.darkGray, true);
    SimpleTextBox selectedMoreButtonText = new SimpleTextBox("Arial", 12f, ">>", Color.black, true);
    /**
     * Identity transform with antialiasing and fractional metrics on, used only to measure the
     * label text.
     */
    FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
    Insets moreButtonInsets = new Insets(0, 4, 0, 4);


    public void paintMoreButton(Graphics g, TabbedComponentPanel t, boolean isSelected, boolean hasFocus, Rectangle buttonRect) {
        Graphics2D g2 = (Graphics2D)g;

        g2.setColor(getBackground(t));
        g2.fillRect(0, 0, buttonRect.width, buttonRect.height);

        Dimension d = getMoreButtonSize();
        // Places the label so its right side lands inside the right inset and centers it
        // vertically. For example, a button 30 wide with a size of 24 gives x = 30 - 24 + 4 = 10.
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
        if (hasFocus) {
            g2.setColor(color);
            g2.setStroke(dottedStroke);
            // The dotted focus box starts 2 pixels left of the text and is 4 pixels taller than
            // it.
            g2.drawRect(-2, 0, (int) r.getWidth() + 2, (int) r.getHeight() + 4);
        }
    }

    public Dimension getMoreButtonSize() {
        float width = selectedMoreButtonText.getWidth(frc, 999);
        float height = selectedMoreButtonText.getHeight(frc);
        selectedMoreButtonText.bounds = new Rectangle2D.Float(0, 0, width, height);
        moreButtonText.bounds = new Rectangle2D.Float(0, 0, width, height);
        // Adding 1 before the int cast rounds fractional sizes up, so a width of 13.4 gives 14,
        // plus 8 for the insets, for 22.
        return new Dimension((int) (1 + width) + moreButtonInsets.left + moreButtonInsets.right, (int) (1 + height) + moreButtonInsets.top + moreButtonInsets.bottom);
    }

    Color selectedFill;
    Color inactiveFill;
    Color selectedFrame;
    Color inactiveFrame;

    /**
     * Fill colors are not set here; paintTab reads them from UIManager on every paint.
     */
    public WinTabbedComponentPanelUI() {
        selectedFrame = UIManager.getColor("TabbedPane.darkShadow");
        inactiveFrame = new Color(140, 140, 140);
    }

    BasicStroke plainStroke = new BasicStroke(1);
    /**
     * One pixel on, one pixel off, for focus outlines.
     */
    BasicStroke dottedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10, new float[]{1, 1}, 0);


    public void paintTab(Graphics g, JTab tab, TabbedComponentPanel t) {
        Graphics2D g2 = (Graphics2D) g;

        // Antialiasing is turned off so one-pixel edges land on whole pixels.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setPaint(UIManager.getColor("TabbedPane.background"));
        g2.fillRect(0, 0, tab.getWidth(), tab.getHeight());

        Shape tabShape = getTabShape(tab.getWidth(), tab.getHeight());
        // The outline is an open path with no top edge, while the Polygon closes back to its start
        // and so has one. A selected tab is drawn with the outline and therefore joins the panel
        // above it without a dividing line.
        Shape tabOutline = getTabOutline(tab.getWidth(), tab.getHeight());
        if (tab.isSelected()) {
            selectedFill = UIManager.getColor("TabbedPane.highlight");
            g2.setPaint(selectedFill);
        } else {
            inactiveFill = UIManager.getColor("TabbedPane.light");
            g2.setPaint(inactiveFill);
        }
        g2.fill(tabShape);
        g2.setStroke(plainStroke);
        if (tab.isSelected()) {
            g2.setPaint(selectedFrame);
            g2.draw(tabOutline);
        } else {
            g2.setPaint(inactiveFrame);
            g2.draw(tabShape);
        }

        if (tab.hasFocus()) {
            g2.setStroke(dottedStroke);
            if (tab.isSelected()) {
                // The selected focus box starts one row higher, because that tab has no top edge.
                g2.drawRect(2, 1, tab.getWidth() - 5, tab.getHeight() - 5);
            } else {
                g2.drawRect(2, 2, tab.getWidth() - 5, tab.getHeight() - 6);
            }
        }

        // Unselected tabs get a line in the darkest band color across their top, continuing the
        // band so they appear to sit behind the panel.
        if (!tab.isSelected()) {
            g2.setStroke(plainStroke);
            g.setColor(band[band.length - 1]);
            g.drawLine(0, 0, tab.getWidth() - 1, 0);
        }
    }

    /**
     * Bottom corners are cut by two-pixel diagonals. A tab 40 by 20 gives (0,0), (0,17), (2,19),
     * (37,19), (39,17) and (39,0).
     */
    protected Shape getTabShape(int tabWidth, int tabHeight) {
        Polygon p = new Polygon();
        p.addPoint(0, 0);
        p.addPoint(0, tabHeight - 3);
        p.addPoint(2, tabHeight - 1);
        p.addPoint(tabWidth - 3, tabHeight - 1);
        p.addPoint(tabWidth - 1, tabHeight - 3);
        p.addPoint(tabWidth - 1, 0);
        return p;
    }

    protected Shape getTabOutline(int tabWidth, int tabHeight) {
        GeneralPath p = new GeneralPath();
        p.moveTo(0, 0);
        p.lineTo(0, tabHeight - 3);
        p.lineTo(2, tabHeight - 1);
        p.lineTo(tabWidth - 3, tabHeight - 1);
        p.lineTo(tabWidth - 1, tabHeight - 3);
        p.lineTo(tabWidth - 1, 0);

        return p;
    }

    public Insets getTabInsets(TabbedComponentPanel t) {
         return new Insets(0, 0, 0, 0);
    }

    public Insets getMainPanelInsets(TabbedComponentPanel t) {
        if (t.getTabCount() > 0) {
            // The bottom inset equals the number of band rows so the band lines fit below the
            // content.
            return new Insets(5, 5, band.length, 5);
        } else {
            return new Insets(5, 5, 5, 5);
        }
    }

    /**
     * Four highlight rows and then a dark shadow row. The colors are read from UIManager once,
     * when the UI object is created.
     */
    Color[] band = {
            UIManager.getColor("TabbedPane.highlight"),
            UIManager.getColor("TabbedPane.highlight"),
            UIManager.getColor("TabbedPane.highlight"),
            UIManager.getColor("TabbedPane.highlight"),
            UIManager.getColor("TabbedPane.darkShadow")};

    public void paintMainBorder(Graphics g, Rectangle r, TabbedComponentPanel t) {
        int k = band.length;
        // With no tabs the band is not drawn, so the border does not stretch to cover it.
        if (t.getTabCount() == 0) k = 0;
        g.setColor(Color.lightGray);
        g.drawRect(r.x - 2, r.y - 2, r.width + 3, r.height + 1 + k);
        g.setColor(Color.gray);
        g.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1 + k);
        // The band is drawn with two or more tabs, or with exactly one when the panel shows single
        // tabs.
        if ((t.getTabCount() > 0) && ((t.getTabCount() != 1) || t.showsOnlyOneTab())) {
            for (int i = 0; i < band.length; i++) {
                g.setColor(band[i]);
                // Row i sits at r.y + r.height + 1 + i, just below the content rectangle.
                g.drawLine(r.x, r.y + r.height + i + 1, r.x + r.width - 1, r.y + r.height + i + 1);
            }
        }
    }

    public void paintTabRowBackground(Graphics g, TabbedComponentPanel t, Rectangle r) {
        g.setColor(getBackground(t));
        g.fillRect(0, 0, (int) r.getWidth() + 1, (int) r.getHeight() + 1);
        g.setColor(band[band.length - 1]);
        // Adding 0.99 before truncating rounds fractional widths up. The line stops 5 pixels short
        // of each end.
        g.drawLine(5, 0, (int)(0.99+r.getWidth()) - 5, 0);
    }

    private Color getBackground(Component c) {
        Color bkgnd = null;
        // Climbs parent containers until one reports a background, and falls back to
        // Panel.background if none does.
        while ((bkgnd == null) && (c != null)) {
            bkgnd = c.getBackground();
            if (c instanceof Container)
                c = ((Container)c).getParent();
            else
                c = null;

        }
        if (bkgnd == null)
            bkgnd = UIManager.getColor("Panel.background");
        return bkgnd;
    }


    public void paintBackground(Graphics g, TabbedComponentPanel t) {
        g.setColor(getBackground(t));
        g.fillRect(0, 0, t.getWidth(), t.getHeight());
    }


}
