package com.t4l.swing.tabs;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;

import com.t4l.swing.TabbedComponentPanel;

/**
 * The look of a <code>TabbedComponentPanel</code>: how its tabs, the row
 * behind them, the "more" button and the border of the main panel are painted.
 */
public abstract class TabbedComponentPanelUI {
    /** Paints the button that lists the tabs that do not fit. */
    public abstract void paintMoreButton(Graphics g, TabbedComponentPanel panel, boolean isSelected, boolean hasFocus,
            Rectangle buttonRect);

    /**
     * The size of the button that paintMoreButton paints.
     */
    public abstract Dimension getMoreButtonSize();

    public abstract void paintTab(Graphics g, JTab tab, TabbedComponentPanel panel);

    /** The outline of a tab of the given size. */
    protected abstract Shape getTabShape(int tabWidth, int tabHeight);

    /** The space around the contents of a tab. */
    public abstract Insets getTabInsets(TabbedComponentPanel panel);

    /** The space between the panel's edge and its main panel. */
    public abstract Insets getMainPanelInsets(TabbedComponentPanel panel);

    /**
     * Paints the border of the main panel within the given bounds.
     */
    public abstract void paintMainBorder(Graphics g, Rectangle bounds, TabbedComponentPanel panel);

    /**
     * Paints the row behind the tabs; r is the bounds of that row.
     */
    public abstract void paintTabRowBackground(Graphics g, TabbedComponentPanel panel, Rectangle r);

    /**
     * Paints the background of the whole panel.
     */
    public abstract void paintBackground(Graphics g, TabbedComponentPanel panel);
}
