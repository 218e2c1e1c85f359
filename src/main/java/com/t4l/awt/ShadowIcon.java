/*
 * Paints an icon darkened or faded by a translucent layer of strength alpha. The icon comes from
 * orig when one was given; otherwise the button's current icon is read on every call, so icon
 * changes are followed. On Mac, the icon is painted and then painted again with a DST_OUT
 * composite, which takes the icon's coverage, times alpha, back out of the destination. Elsewhere,
 * the icon is drawn into a pooled ARGB buffer, tinted black, and copied to the target.
 */
package com.t4l.awt;

import com.t4l.OSTricks;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * This icon draws another icon shaded by a translucent layer, either a
 * fixed icon or the current icon of a button.
 */
public class ShadowIcon implements Icon{

    /**
     * Null when the icon was built from a button.
     */
    Icon orig;

    float alpha;

    AbstractButton button;

    /**
     * Built once per instance and used only by the Mac branch.
     */
    final AlphaComposite shadow;

    public ShadowIcon(Icon orig, float alpha) {
        super();
        this.orig = orig;
        this.alpha = alpha;
        shadow = AlphaComposite.getInstance(AlphaComposite.DST_OUT, alpha);
    }

    public ShadowIcon(AbstractButton b, float alpha) {
        super();
        button = b;
        this.alpha = alpha;
        shadow = AlphaComposite.getInstance(AlphaComposite.DST_OUT, alpha);
    }

    public int getIconHeight() {
        Icon i = orig;
        if (i == null) i = button.getIcon();
        if (i == null) return 0;

        return i.getIconHeight();
    }

    public int getIconWidth() {
        Icon i = orig;
        if (i == null) i = button.getIcon();
        if (i == null) return 0;

        return i.getIconWidth();
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Icon i = orig;
        if (i == null) i = button.getIcon();
        // With no icon available, nothing is painted, and both size methods report 0.
        if (i == null)  return;


        if  (OSTricks.usingMac) {

            i.paintIcon (c, g, x, y);

            Graphics2D graphics2D = (Graphics2D) g;

            Composite old = graphics2D.getComposite ();
            graphics2D.setComposite (shadow);

            i.paintIcon (c, graphics2D, x, y);

            // Restores the caller's composite so that later drawing on g is unaffected.
            graphics2D.setComposite (old);
            return;
        }


        // The buffer is checked out from a shared pool at the icon's size and must be checked in
        // once it has been drawn.
        BufferedImage  bi = ImageUtilities.checkoutImage (getIconWidth (), getIconHeight (),
                                                          BufferedImage.TYPE_INT_ARGB, true);

        Graphics2D bufferGraphics = bi.createGraphics ();

        i.paintIcon (c, bufferGraphics, 0, 0);

        // Darken only the icon's own pixels with translucent black.
        bufferGraphics.setComposite (AlphaComposite.getInstance (AlphaComposite.SRC_ATOP, alpha));
        // SRC_ATOP keeps the buffer's own alpha, so the black fill darkens only the icon's painted
        // pixels and leaves transparent areas clear.
        bufferGraphics.setColor (new Color (0, 0, 0));
        bufferGraphics.fillRect (0, 0, bi.getWidth (), bi.getHeight ());

        bufferGraphics.dispose ();

        Graphics2D graphics2D = (Graphics2D) g;

        graphics2D.drawImage (bi, x, y, null);

        g.drawImage (bi, x, y, null);

        // The buffer goes back to the pool and must not be used after this point.
        ImageUtilities.checkinImage (bi);

    }

}
