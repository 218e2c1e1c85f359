package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * This icon draws one icon with a second icon (such as a popup arrow)
 * beside it, at its lower right.
 */
public class CompositeIcon implements Icon {

    Icon icon, extra;

    String description;

    public CompositeIcon(Icon icon, Icon extra, String description) {
        this.icon = icon;
        this.extra = extra;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public int getIconWidth() {
        // The two icons sit side by side, so their widths add.
        return icon.getIconWidth() + extra.getIconWidth();
    }

    public int getIconHeight() {
        return Math.max(icon.getIconHeight(), extra.getIconHeight());
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        int h = getIconHeight();
        // The main icon is centered vertically. Integer division puts an odd leftover pixel below
        // it.
        icon.paintIcon(c, g, x, y + (h - icon.getIconHeight()) / 2);
        // The extra icon is bottom-aligned, right after the main icon.
        extra.paintIcon(c, g, x + icon.getIconWidth(), y + h - extra.getIconHeight());
    }
}
