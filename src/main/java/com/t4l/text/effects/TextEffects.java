/*
 * Draws animated text effects for a text box, one frame per call, with a progress value from 0 to
 * 1. paintTextEffect compares the effect name and option against localized strings, clamps
 * progress, sets rendering hints and then hands off to a single effect method. Some effects lay
 * the text out themselves, either as whole lines (getLayouts) or as one layout and rectangle per
 * letter (charLayout). Others paint the box into a pooled offscreen image and reshape its pixels
 * with the alpha, brightness and trapezoid helpers. Pooled images and int arrays are checked out
 * and handed back within one call, and effects that change the Graphics2D transform restore the
 * saved one before returning.
 */
package com.t4l.text.effects;

import com.t4l.Closet;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Keeps no per-frame state apart from the quality flag and the random generator's static seeds.
 * Every call rebuilds its layouts or offscreen image from the text box, so a frame depends on the
 * box, the progress value and how far the shared random sequence has advanced.
 */
public class TextEffects implements SwingConstants,
        TextEffectRenderer {
    /**
     * setQuality reads this on every call. true selects antialiasing, quality rendering and
     * dithering; false selects the speed hints. It affects both the caller's Graphics2D and the
     * temporary images drawn into.
     */
    public boolean highQuality = true;

    /**
     * FlipEffect multiplies this by the letter's own progress to get a brightness percentage. With
     * 100, brightness rises to 50 as nprogress nears 0.5. It then jumps to -50 and climbs back
     * toward 0 as nprogress nears 1.
     */
    int dim = 100; // brightness

    /**
     * Each name is looked up in TextEffectManager.strings when the instance is created. The
     * dispatch and option checks use equals against these fields, so callers must pass back
     * exactly the strings returned by getNames and getOptions.
     */
    String GALAXY = TextEffectManager.strings.get("TextEffects.Galaxy");

    String SPIN = TextEffectManager.strings.get("TextEffects.Spin");

    String BOUNCE = TextEffectManager.strings.get("TextEffects.Bounce");

    String STARBURST = TextEffectManager.strings.get("TextEffects.StarBurst");

    String SPOTLIGHT = TextEffectManager.strings.get("TextEffects.Spotlight");

    String SHAKE = TextEffectManager.strings.get("TextEffects.Shake");

    String LEAFBLOWER = TextEffectManager.strings.get("TextEffects.LeafBlower");

    String FLUSH = TextEffectManager.strings.get("TextEffects.Flush");

    String CREDITS = TextEffectManager.strings.get("TextEffects.Credits");

    String TICKERTAPE = TextEffectManager.strings.get("TextEffects.TickerTape");

    String WIPE = TextEffectManager.strings.get("TextEffects.Wipe");

    String FLIP = TextEffectManager.strings.get("TextEffects.Flip");

    String SCIFI = TextEffectManager.strings.get("TextEffects.SciFi");

    /**
     * The option strings are shared between effects. LEFT and RIGHT give the scroll direction for
     * the ticker tape and the entry side for the bounce wave.
     */
    String IN = TextEffectManager.strings.get("TextEffects.In");

    String OUT = TextEffectManager.strings.get("TextEffects.Out");

    String LETTERSIN = TextEffectManager.strings.get("TextEffects.LettersIn");

    String LETTERSOUT = TextEffectManager.strings.get("TextEffects.LettersOut");

    String UP = TextEffectManager.strings.get("TextEffects.Up");

    String DOWN = TextEffectManager.strings.get("TextEffects.Down");

    String LEFT = TextEffectManager.strings.get("TextEffects.Left");

    String RIGHT = TextEffectManager.strings.get("TextEffects.Right");

    String LEFTTHROUGH = TextEffectManager.strings.get("TextEffects.LeftThrough");

    String RIGHTTHROUGH = TextEffectManager.strings.get("TextEffects.RightThrough");

    String LEFTIN = TextEffectManager.strings.get("TextEffects.LeftIn");

    String RIGHTIN = TextEffectManager.strings.get("TextEffects.RightIn");

    String LEFTOUT = TextEffectManager.strings.get("TextEffects.LeftOut");

    String RIGHTOUT = TextEffectManager.strings.get("TextEffects.RightOut");

    /**
     * Builds a fresh array of eleven names on each call and sorts it ignoring case, so the order
     * follows the localized text and a caller may change the returned array.
     */
    public String[] getNames() {
        String names[] = { GALAXY, SPIN, BOUNCE, STARBURST, SPOTLIGHT, SHAKE,
                LEAFBLOWER, FLUSH, CREDITS, TICKERTAPE, WIPE };
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * An effect with no choices, or a name that matches none of the five tested here, gets an
     * empty array rather than null. A null name throws a NullPointerException from equals.
     */
    public String[] getOptions(String name) {
        String options[] = new String[0];

        if (name.equals(SPIN))
            options = new String[] { IN, OUT, LETTERSIN, LETTERSOUT };
        else if (name.equals(CREDITS))
            options = new String[] { UP, DOWN };
        else if (name.equals(TICKERTAPE))
            options = new String[] { LEFT, RIGHT };
        else if (name.equals(BOUNCE))
            options = new String[] { LEFT, RIGHT, LEFTTHROUGH, RIGHTTHROUGH };
        else if (name.equals(WIPE))
            options = new String[] { LEFTIN, RIGHTIN, LEFTOUT, RIGHTOUT };

        return options;
    }

    /**
     * Entry point for one frame. It reads the alignment, text, drawing area and bounds from the
     * text box and clamps progress. It then calls the one effect whose name matches. A name that
     * matches nothing draws nothing, and the option string is passed through unchecked.
     */
    public void paintTextEffect(java.awt.Graphics2D g, VisualTextBox textBox,
            String name, String options, float progress) {
        int alignment = textBox.getAlignment();

        // map the text box alignment to the values the effects use
        // (0 = centered, 4 = right, anything else = left)
        if (alignment == StyleConstants.ALIGN_CENTER)
            alignment = SwingConstants.CENTER;
        else if (alignment == StyleConstants.ALIGN_LEFT)
            alignment = SwingConstants.LEFT;
        else if (alignment == StyleConstants.ALIGN_RIGHT)
            alignment = SwingConstants.RIGHT;

        // The attributed string carries the fonts and styles, so the per-line and per-letter
        // layouts built from it keep the box's formatting.
        AttributedString attrString = textBox.getAttributedString();
        // the effects move the text across the whole canvas if there is one,
        // otherwise across the text box itself
        Dimension size;
        if (textBox.getCanvas() != null)
            size = new Dimension(textBox.getCanvas().getWidth(), textBox
                    .getCanvas().getHeight());
        else
            size = new Dimension(textBox.getWidth(), textBox.getHeight());
        // bounds gives the box's position where drawing happens: offscreen images and layouts are
        // placed at its x and y. size only sets how far moving text travels.
        Rectangle bounds = textBox.getBounds().getBounds();
        // Out-of-range progress is pinned rather than rejected: 1.3 becomes 1 and -0.2 becomes 0,
        // so every effect can rely on the 0 to 1 range.
        if (progress > 1) progress = 1f;
        if (progress < 0) progress = 0f;
        // Hints are set on the caller's graphics before any effect runs. Several effects call
        // setQuality again on the same object, which sets the same hints.
        setQuality(g);
        // BOUNCE is drawn by WaveEffect, the column-by-column wave, not by BounceEffect. The SHAKE
        // branch passes an AttributedString, which selects the per-letter ShakerEffect overload.
        if (name.equals(GALAXY))
            GalaxyEffect(g, textBox, size, alignment, progress);
        else if (name.equals(SPIN))
            SpinEffect(g, attrString, size, bounds, alignment, options,
                    progress);
        else if (name.equals(BOUNCE))
            WaveEffect(g, textBox, size, bounds, alignment, options, progress);
        else if (name.equals(STARBURST))
            StarBurstEffect(g, textBox, bounds, alignment, progress);
        else if (name.equals(SPOTLIGHT))
            SpotlightEffect(g, textBox, size, bounds, alignment, progress);
        else if (name.equals(FLIP))
            FlipEffect(g, attrString, size, bounds, alignment, options, progress);
        else if (name.equals(SHAKE))
            ShakerEffect(g, attrString, size, bounds, alignment, options,
                    progress);
        else if (name.equals(LEAFBLOWER))
            LeafBlowerEffect(g, attrString, size, bounds, alignment, options,
                    progress);
        else if (name.equals(FLUSH))
            FlushEffect(g, attrString, size, bounds, alignment, options,
                    progress);
        else if (name.equals(CREDITS))
            CreditsEffect(g, textBox, size, bounds, alignment, options, progress);
        else if (name.equals(TICKERTAPE))
            TickerTapeEffect(g, attrString, size, bounds, alignment, options,
                    progress);
        else if (name.equals(WIPE))
            WipeEffect(g, textBox, size, bounds, alignment, options, progress);
        else if (name.equals(SCIFI))
            SciFiEffect(g, attrString, size, bounds, alignment, options,
                    progress);

        // Returns nothing; all output goes to the given Graphics2D.
        return;
    }

    /**
     * Shows one wrapped line at a time, scaled up by progress. The line index advances with
     * progress, so a later line replaces the earlier one while the scale keeps growing.
     */
    public void SciFiEffect(java.awt.Graphics2D g,
            AttributedString attrString, Dimension size, Rectangle bounds,
            int alignment, String options, float progress) {
        TextLayout[] tl = getLayouts(g, attrString, bounds.width);
        // With no text there is no line to index, so the method returns before tl[p] is read.
        if (tl.length == 0) return;
        float yOffset = 0;
        float xOffset = 0;
        // line shown at the current progress
        int p = (int) ((tl.length - 1) * progress);        
        // scale factor for that line
        float ratio = ((p + 1) * progress) / (p + 1);
        // With four lines and progress 0.5, p is (int)(3 * 0.5) = 1, and the ratio ((1 + 1) * 0.5)
        // / (1 + 1) reduces to 0.5. In general the ratio equals progress.
        setQuality(g);
        AffineTransform origXform, newXform;
        origXform = g.getTransform();
        newXform = (AffineTransform) (origXform.clone());
        // The scale is applied before drawing, so it shrinks the position bounds.x + xOffset as
        // well as the glyphs. At a ratio of 0.5, a line aimed at x 200 lands at x 100.
        newXform.scale(ratio, ratio);
        g.setTransform(newXform);
        // show line in proper position
        if (alignment == SwingConstants.CENTER)
            // centered
            xOffset = bounds.width / 2
                    - tl[p].getAdvance() / 2;
        else if (alignment == SwingConstants.RIGHT)
            xOffset = bounds.width - tl[p].getAdvance();
        else
            xOffset = 0;
        // TextLayout.draw takes the baseline as y. With yOffset at 0 the baseline sits on bounds.y
        // in the scaled space, so the glyphs rise above it.
        tl[p].draw(g, bounds.x + xOffset, bounds.y + yOffset);
        g.setTransform(origXform);
    }

    /**
     * Reveals or hides the painted box with a moving edge. The edge is a strip one tenth of the
     * image width whose alpha fades, drawn beside the fully shown part.
     */
    public void WipeEffect(java.awt.Graphics2D g, VisualTextBox textBox,
            Dimension size, Rectangle bounds, int alignment, String options,
            float progress) {
        Rectangle rect = new Rectangle(0, 0, bounds.width, bounds.height);
        BufferedImage bi = ImageUtilities.checkoutImage(bounds.width,
                bounds.height);
        Graphics2D g2 = bi.createGraphics();
        // The checked-out image is cleared to transparent with the Clear composite, then SrcOver
        // is restored. This leaves only the box's own pixels over a transparent background.
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, bounds.width, bounds.height);
        g2.setComposite(AlphaComposite.SrcOver);
        textBox.paint(g2, true);
        g2.dispose();
        // imgsub gets a value before any branch runs, so the checkin at the end always has an
        // image even when no branch assigns one.
        BufferedImage imgsub = bi.getSubimage(0, 0, 1, 1); // just in case...

        if (bi != null) {
            // Here nx is the right edge of the visible part, measured from the left. It grows with
            // progress for RIGHTIN and shrinks for LEFTOUT. With width 200 and progress 0.5 it is
            // 100, and gwidth is 20.
            if (options.equals(RIGHTIN) || options.equals(LEFTOUT)) {
                // wipe from right to left
                int nx;
                if (options.equals(RIGHTIN))
                    nx = (int) (bi.getWidth() * progress);
                else
                    nx = (int) (bi.getWidth() * (1 - progress));
                int ny = 0;
                int nw = 0;
                int nh = bi.getHeight();
                int xOffset = bi.getWidth() / (10); //gradient width
                int gwidth = bi.getWidth() / (10);

                // Once the visible width is more than one gradient strip, the solid part runs from
                // 0 to nx - gwidth. The faded strip follows it. In the example, the solid part
                // covers 0 to 80 and the fade covers 80 to 100.
                if (nx > gwidth) {

                    nx = nx - gwidth;

                    // bitblt part we are wiping out
                    nw = nx;
                    imgsub = bi.getSubimage(0, 0, nw, nh);
                    g.drawImage(imgsub, bounds.x, bounds.y, null);
                    // nx + gwidth equals the edge before the subtraction, so this holds until
                    // progress reaches the full width. At that point the else branch draws the
                    // last gwidth columns faded.
                    if (nx + gwidth < bi.getWidth()) // maximum width, gradient
                                                     // in middle
                    { // get gradient width
                        gwidth = xOffset;
                        imgsub = bi.getSubimage(nx, 0, gwidth, nh);
                        // fade alpha from current alpha to 255 then image
                        // behind...
                        gradientAlpha(imgsub, "Horizontal", 255, 0);
                        g.drawImage(imgsub, bounds.x + nx, bounds.y + ny, null);
                    } else if (nx < bi.getWidth())// less than maximum width, no
                                                  // gradient
                    {
                        nw = bi.getWidth() - nx;
                        imgsub = bi.getSubimage(nx, 0, nw, nh);
                        gradientAlpha(imgsub, "Horizontal", 255, 0);
                        g.drawImage(imgsub, bounds.x + nx, bounds.y + ny, null);
                    }
                } else if (nx > 0) // less than maximum width, no
                // gradient
                {
                    // A visible width of at most one strip, such as 15 of 200, is drawn wholly
                    // faded from opaque to transparent across its 15 columns.
                    ny = 0;
                    nw = nx;
                    nh = bi.getHeight();
                    imgsub = bi.getSubimage(0, 0, nw, nh);
                    gradientAlpha(imgsub, "Horizontal", 255, 0);
                    g.drawImage(imgsub, bounds.x, bounds.y, null);
                }

            } else if (options.equals(LEFTIN) || options.equals(RIGHTOUT)) {
                // wipe from left to right
                int nx;
                // Here nx is the left edge of the visible part. LEFTIN moves it from the right
                // edge toward 0 as progress grows; RIGHTOUT moves it back. With width 200 and
                // progress 0.5, LEFTIN gives nx 100.
                if (options.equals(LEFTIN))
                    nx = (int) (bi.getWidth() - bi.getWidth() * progress);
                else
                    nx = (int) (bi.getWidth() - bi.getWidth()
                            * (1 - progress));
                int ny = 0;
                int nw = 0;
                int nh = bi.getHeight();
                int xOffset = bi.getWidth() / (10); //gradient width
                int gwidth = bi.getWidth() / (10);
                // For a visible width over one strip, the edge moves left by gwidth and is clamped
                // at 0. The solid part covers nx to the right edge. The faded strip, transparent
                // on its left and opaque on its right, sits just left of it. For nx 100 this gives
                // solid 80 to 200 and fade 60 to 80.
                if (bi.getWidth() - nx > gwidth) {
                    System.out.println(bi.getWidth() + "," + nx + ","
                            + gwidth);
                    // bitblt part we are wiping out
                    nx = nx - gwidth;
                    if (nx < 0) nx = 0;
                    imgsub = bi.getSubimage(nx, 0, bi.getWidth() - nx, nh);
                    g.drawImage(imgsub, bounds.x + nx, bounds.y, null);
                    // now the gradient
                    if (nx >= gwidth) {
                        // gradientAlpha's ramp from 0 to 255 only lowers alpha where the
                        // adjustment is under 100. The left part of the strip fades out, and its
                        // right part keeps the text's own alpha.
                        imgsub = bi.getSubimage(nx - gwidth, 0,
                                gwidth, nh);
                        // fade alpha from current alpha to 255 then image
                        // behind...
                        gradientAlpha(imgsub, "Horizontal", 0, 255);
                        g.drawImage(imgsub, bounds.x + (nx - gwidth), bounds.y
                                + ny, null);
                    } else {
                        // When the moved edge lies within one strip of x 0, the faded strip is
                        // pinned at 0 to gwidth and drawn over the solid part already painted
                        // there.
                        imgsub = bi.getSubimage(0, 0, gwidth, nh);
                        // fade alpha from current alpha to 255 then image
                        // behind...
                        gradientAlpha(imgsub, "Horizontal", 0, 255);
                        g.drawImage(imgsub, bounds.x, bounds.y
                                + ny, null);
                    }
                } else if (nx < bi.getWidth())// less than maximum width, no
                                              // gradient
                {
                    // A visible width of at most one strip at the right is drawn wholly faded,
                    // opaque at its right end.
                    ny = 0;
                    nw = bi.getWidth() - nx;
                    nh = bi.getHeight();
                    imgsub = bi.getSubimage(nx, 0, nw, nh);
                    gradientAlpha(imgsub, "Horizontal", 0, 255);
                    g.drawImage(imgsub, bounds.x + nx, bounds.y, null);
                }
            }

        }
        // Both the last sub-image and the full image are handed back to the pool after the frame
        // is drawn.
        ImageUtilities.checkinImage(imgsub);
        ImageUtilities.checkinImage(bi);
    }

    /**
     * Paints the box offscreen, then redraws it one pixel column at a time. Each column is shifted
     * vertically along a sine wave, and the whole image is shifted horizontally by nx.
     */
    public void WaveEffect(java.awt.Graphics2D g, VisualTextBox textBox,
            Dimension size, Rectangle bounds, int alignment, String options,
            float progress) {
        BufferedImage bi = ImageUtilities.checkoutImage(bounds.width,
                bounds.height);
        Graphics2D g2 = bi.createGraphics();
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, bounds.width, bounds.height);
        g2.setComposite(AlphaComposite.SrcOver);
        textBox.paint(g2, true);
        g2.dispose();

        if (bi != null) {
            float ampl;
            float freq;
            double PI = Math.PI;
            int maxy, ny, nh;
            int nx = 0;

            ny = 0;
            // The amplitude comes from the box height. A height of 63 gives about 10 pixels, and
            // freq of about 0.02 radians per pixel means a full wave spans roughly 313 pixels.
            ampl = (float) (bounds.height / (2 * PI));
            freq = ampl / 500;

            maxy = (int) (bounds.y + ampl * Math.sin(PI / 2));
            // Every column's wave is centred on the box's top edge, so columns move up and down by
            // at most ampl around bounds.y.
            maxy = bounds.y;

            // Columns land at x - nx. At progress 0, nx is width - 1, so the image sits left of x
            // 0. As progress grows, nx falls by twice the span size.width + bounds.x, carrying the
            // text rightward through and past the area. The smaller freq halves the number of
            // waves.
            if (options.equals(RIGHTTHROUGH)) {
                nx = (int) ((float) bi.getWidth()
                        - ((float) size.width + bounds.x) * 2
                        * progress - 1f); // 0-bi.getWidth()
                freq = ampl / 1000;
            } else if (options.equals(LEFTTHROUGH)) {
                // This is the same travel with progress reversed, so the text enters from the far
                // right and leaves past the left edge.
                nx = (int) ((float) bi.getWidth()
                        - ((float) size.width + bounds.x) * 2
                        * (1f - progress) - 1f); // reverse
                // effect
                freq = ampl / 1000;
            } else if (options.equals(LEFT)) {
                // Columns land at x + bounds.x + (size.width + bounds.x) * (1 - progress). The
                // text starts one span to the right and settles at its own x at progress 1, while
                // the amplitude falls to zero so it ends flat.
                nx = (int) -(bounds.x + ((float) size.width + bounds.x)
                        * (1 - progress)); // offscreen - 0px
                ampl *= (1 - progress); // maxy - 0px
            } else // options.equals(RIGHT)
            {
                // Columns land at x - width + (width + bounds.x) * progress. The text starts just
                // left of x 0 and settles at bounds.x, and the wave again dies out by progress 1.
                nx = (int) -(((float) bi.getWidth() + bounds.x) * progress - bi
                        .getWidth()); // offscreen - 0px
                ampl *= (1 - progress); // maxy - 0px
            }

            nh = bi.getHeight();

            // draw the image one column at a time, each shifted along the wave
            setQuality(g);
            for (int x = 0; x < bi.getWidth(); x++) {
                // The sine takes the destination column, not the source column. The wave stays
                // fixed on screen and the text slides through it, so each letter rises and falls
                // as it moves.
                ny = maxy + (int) (ampl * Math.sin((x - nx) * freq));
                g.drawImage(bi, x - nx, ny, x - nx + 1, ny + nh, x, 0, x
                        + 1, nh, null);
            }
            ImageUtilities.checkinImage(bi);
        }
    }

    /**
     * Scrolls all text as one line across the area. Each paragraph becomes a single unwrapped
     * layout, and the layouts are drawn end to end.
     */
    public void TickerTapeEffect(java.awt.Graphics2D g,
            AttributedString attrString, Dimension size, Rectangle bounds,
            int alignment, String options, float progress) {
        // lay the text out on a single line (need to know its full length)
        TextLayout[] tl = getLayouts(g, attrString, 1000000000);
        float yOffset = 0;
        float xOffset = 0;
        float textWidth = 0;
        // textWidth is the total advance of all paragraph layouts and sets how far off screen the
        // tape starts and ends.
        for (int i = 0; i < tl.length; i++)
            textWidth += tl[i].getAdvance();
        int amount;
        // For RIGHT, amount runs from -textWidth, fully off the left edge, to size.width, fully
        // off the right edge. With a width of 400, a text width of 100 and progress 0.5, that is
        // 0.5 * 500 - 100 = 150. The other option runs the same path backwards.
        if (options.equals(RIGHT))
            amount = (int) (progress * (size.width + textWidth) - textWidth); 
        else
            amount = (int) ((1 - progress) * (size.width + textWidth) - textWidth); 
        setQuality(g);
        AffineTransform origXform, newXform;
        origXform = g.getTransform();
        newXform = (AffineTransform) (origXform.clone());
        // The x shift is measured from 0 rather than bounds.x. Each layout is drawn at its ascent,
        // so the top of the tape lines up with bounds.y.
        newXform.translate(amount, bounds.y);
        g.setTransform(newXform);
        for (int i = 0; i < tl.length; i++) {
            yOffset = tl[i].getAscent();
            tl[i].draw(g, xOffset, yOffset);
            xOffset += tl[i].getAdvance();
        }
        g.setTransform(origXform);
    }

    /**
     * Scrolls the whole painted box vertically across the area by translating the graphics and
     * letting the box paint itself at its normal place.
     */
    public void CreditsEffect(java.awt.Graphics2D g, VisualTextBox textBox,
            Dimension size, Rectangle bounds, int alignment, String options,
            float progress) {
        // get lines
        TextLayout[] tl = textBox.getTextBox().getLayouts(1);
        // The text height sums ascent, descent and leading of every line from the box's own
        // layouts, so the scroll distance matches the text the box paints.
        float textHeight = 0;
        for (int i = 0; i < tl.length; i++)
            textHeight += tl[i].getAscent() + tl[i].getDescent()
                    + tl[i].getLeading();
        int amount;
        // For DOWN, the shift runs from -(bounds.y + textHeight), which puts the text just above
        // the top, to size.height - bounds.y, which puts its top at the bottom edge. With a height
        // of 300, a text height of 60, bounds.y 100 and progress 0.5, the text is drawn 20 pixels
        // below its place. The other option reverses the path.
        if (options.equals(DOWN))
            amount = (int) (progress * (size.height + textHeight) - (bounds.y + textHeight)); 
        else
            amount = (int) ((1 - progress)
                    * (size.height + textHeight) - (bounds.y + textHeight)); 
        setQuality(g);
        AffineTransform origXform, newXform;
        origXform = g.getTransform();
        newXform = (AffineTransform) (origXform.clone());
        newXform.translate(0, amount);
        g.setTransform(newXform);
        textBox.paint(g, false);
        g.setTransform(origXform);
    }

    /**
     * Moves each letter sideways to the box's centre column, then drops it straight down. The
     * letter's path is its horizontal distance to the centre plus the full area height, covered in
     * proportion to progress.
     */
    public void FlushEffect(java.awt.Graphics2D g,
            AttributedString attrString, Dimension size, Rectangle bounds,
            int alignment, String options, float progress) {
        Vector temp = charLayout(g, attrString, bounds, alignment);
        setQuality(g);
        int d = 0, dc = 0, db = 0;
        int mid = bounds.x + bounds.width / 2;
        for (int i = 0; i < temp.size(); i++) {
            Vector cvect = (Vector) temp.get(i);
            TextLayout tl = (TextLayout) cvect.get(0);
            Rectangle crect = (Rectangle) cvect.get(1);
            int cx = crect.x;
            int cy = crect.y;
            // The target is the box centre less half the letter width, so each letter ends centred
            // on the same column.
            mid = bounds.x + bounds.width / 2
                    - crect.width / 2;
            if (cx <= mid)
                dc = mid - cx;
            else
                dc = cx - mid;
            // The vertical leg is the full area height, so at progress 1 every letter has dropped
            // size.height below its line.
            db = size.height;
            // For a letter 100 pixels left of centre with height 300 and progress 0.5, d is 200.
            // The letter has finished its 100-pixel horizontal leg and has fallen 100.
            d = (int) ((dc + db) * progress);
            if (d >= dc) {
                cx = mid;
                cy = cy + (d - dc);
            } else if (cx <= mid)
                cx += d;
            else
                cx -= d;
            tl.draw(g, cx, cy);
        }
    }

    /**
     * Blows letters away from right to left. Each blown letter gets a random tilt, fades with
     * progress and is pulled toward the left.
     */
    public void LeafBlowerEffect(java.awt.Graphics2D g,
            AttributedString attrString, Dimension size, Rectangle bounds,
            int alignment, String options, float progress) {
        Vector temp = charLayout(g, attrString, bounds, alignment);
        setQuality(g);
        float angle, fade, maxradius;
        maxradius = 90; // degrees
        AffineTransform origXform, newXform;
        origXform = g.getTransform();
        int bx = 0;
        for (int i = 0; i < temp.size(); i++) {
            Vector cvect = (Vector) temp.get(i);
            TextLayout tl = (TextLayout) cvect.get(0);
            Rectangle crect = (Rectangle) cvect.get(1);
            // letter is being blown away
            if (crect.x > bounds.width * (1.0f - progress * 2.0f)) {
                // Letters are blown once their x exceeds bounds.width * (1 - 2 * progress). The
                // threshold sweeps from the right edge at progress 0 to 0 at progress 0.5, after
                // which every letter moves. The tilt is a new random value up to 90 * progress
                // degrees on each frame, so blown letters flutter.
                angle = (maxradius * randomFloat())
                        * progress;
                fade = 1 - progress; // lessen alpha as letter is
                // blown away
                bx = (int) -(crect.x * progress);
                // About half the letters turn the other way, since 360 - angle is the mirrored
                // rotation.
                if (randomInt() % 2 == 0) angle = 360 - angle;
                if (fade > 1.0) fade = 1.0f;
                if (fade < 0.0) fade = 0.0f;            
            } else {
                angle = 0.0f;
                fade = 1;
                bx = 0;
            }
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    fade));
            if (angle == 0.0f) angle = 0.00000001f; 
            newXform = new AffineTransform();
            // The pivot is half a letter width right of the letter's x and half its height above
            // its baseline, close to the glyph's centre, so the letter spins in place.
            newXform.rotate(Math.toRadians(angle), (crect.x)
                    + (int) (tl.getBounds().getWidth() / 2), (crect.y)
                    - (int) (tl.getBounds().getHeight() / 2));
            newXform.translate(crect.x, crect.y);
            // The letter transform is appended to the caller's transform, so any scaling or
            // translation already on the graphics still applies.
            AffineTransform t = new AffineTransform(origXform);
            t.concatenate(newXform);
            g.setTransform(t);
            // After the translate to crect.x, drawing at bx = -crect.x * progress puts the letter
            // at crect.x * (1 - progress). A letter at x 200 is drawn at 100 when progress is 0.5.
            tl.draw(g, bx, 0);
            g.setTransform(origXform);
        }
    }

    /**
     * Scatters the painted box's pixels. Each destination pixel copies a randomly offset neighbour
     * and loses alpha; both the offset and the alpha loss grow from the left edge to the right
     * edge.
     */
    public void LeafBlowerEffect2(java.awt.Graphics2D g2,
            VisualTextBox textBox, Rectangle bounds, int alignment,
            float progress) {
        // scatter the pixels randomly, more and more towards the right edge,
        // and fade them out there
        BufferedImage bi = ImageUtilities.checkoutImage(bounds.width,
                bounds.height);
        Graphics2D g3 = bi.createGraphics();
        g3.setComposite(AlphaComposite.Clear);
        g3.fillRect(0, 0, bounds.width, bounds.height);
        g3.setComposite(AlphaComposite.SrcOver);
        textBox.paint(g3, true);
        g3.dispose();
        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        int[] savePixels = Closet.getIntArray(width * height);
        raster.getDataElements(0, 0, width, height, savePixels);
        // Samples are read from this untouched copy while results go into savePixels. Without the
        // copy, pixels already moved this frame could be picked up again.
        int[] pixels = Closet.getIntArray(savePixels.length);
        System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
        int off, fade, alpha, pixel, rx, ry, r, gr, b, rgb;
        for (int x = 0; x < width; x++) {
            // At column 50 of 100, off is 10, so samples come from within about 5 pixels either
            // way, and fade is 127, which is taken off the sampled alpha.
            off = (int) (((double) (x) / (double) (width)) * 20);
            fade = (int) (((double) (x) / (double) (width)) * 255);
            for (int y = 0; y < height; y++) {
                rx = (int) (x + (off * Math.random()) - off / 2f);
                ry = (int) (y + (off * Math.random()) - off / 2f);
                // A sample outside the image falls back to the pixel's own coordinate on that axis
                // instead of reading past the array.
                if (rx < 0) rx = x;
                if (ry < 0) ry = y;
                if (rx >= width) rx = x;
                if (ry >= height) ry = y;
                pixel = pixels[ry * width + rx];
                // Alpha is lowered by the column's fade and clamped at 0, while the colour
                // channels are copied unchanged.
                alpha = ((pixel >> 24) & 255) - fade;
                if (alpha < 0) alpha = 0;
                r = (pixel >> 16) & 255;
                gr = (pixel >> 8) & 255;
                b = (pixel >> 0) & 255;
                rgb = (alpha << 24) | (r << 16) | (gr << 8) | (b << 0);
                savePixels[y * width + x] = rgb;
            }
        }
        raster
                .setDataElements(0, 0, bi.getWidth(), bi.getHeight(),
                        savePixels);
        // The pooled arrays are handed back only after the raster has copied the results in.
        Closet.putIntArray(savePixels);
        Closet.putIntArray(pixels);
        g2.drawImage(bi, bounds.x, bounds.y, null);
        ImageUtilities.checkinImage(bi);
    }

    /**
     * Jitters every letter with a random tilt and an enlargement that both peak midway through the
     * effect, with a slight fade.
     */
    public void ShakerEffect(java.awt.Graphics2D g,
            AttributedString attrString, Dimension size, Rectangle bounds,
            int alignment, String options, float progress) {
        Vector temp = charLayout(g, attrString, bounds, alignment);
        setQuality(g);
        AffineTransform origXform, newXform;
        origXform = g.getTransform();
        newXform = (AffineTransform) (origXform.clone());
        for (int i = 0; i < temp.size(); i++) {
            Vector cvect = (Vector) temp.get(i);
            TextLayout tl = (TextLayout) cvect.get(0);
            Rectangle crect = (Rectangle) cvect.get(1);
            // shaking is strongest in the middle of the effect
            float sinprogress = (float) Math.sin(progress * Math.PI);
            if (sinprogress > 1) sinprogress = 1f;
            if (sinprogress < 0) sinprogress = 0f;
            // At progress 0.5, sinprogress is 1. Each letter is then scaled by 2, drawn at alpha
            // 0.75 and tilted up to 33 degrees, with the direction chosen at random. At progress 0
            // and 1, every letter is drawn unchanged.
            float angle = 33 * randomFloat() * sinprogress;
            float ratio = (1 + sinprogress);
            float fade = 1 - sinprogress / 4f;
            if (randomInt() % 2 == 0) angle = 360 - angle;
            if (fade > 1.0) fade = 1.0f;
            if (fade < 0.0) fade = 0.0f;
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    fade));
            newXform = new AffineTransform();
            newXform.rotate(Math.toRadians(angle), (crect.x)
                    + (int) (tl.getBounds().getWidth() / 2), (crect.y)
                    - (int) (tl.getBounds().getHeight() / 2));
            // The letter is moved back by ratio pixels, one or two, before scaling. The scale then
            // grows the glyph from its baseline origin.
            newXform.translate(crect.x - ratio, crect.y);
            newXform.scale(ratio, ratio);
            AffineTransform t = new AffineTransform(origXform);
            t.concatenate(newXform);
            g.setTransform(t);
            tl.draw(g, 0, 0);
            g.setTransform(origXform);
        }
    }

    /**
     * This overload styles the text box itself. Each letter in turn gets a random tilt and scale
     * as a TextAttribute.TRANSFORM and a random background at alpha 0.3. The box is painted again
     * after every letter, so later paints show more styled letters.
     */
    public void ShakerEffect(java.awt.Graphics2D g,
            VisualTextBox original, Dimension size, Rectangle bounds,
            int alignment, String options, float progress) {
        // The attributes are set on the object returned by clone, and that object is what gets
        // painted.
        VisualTextBox text = (VisualTextBox) original.clone();
        int length = text.getText().length();
        for (int i = 0; i < length; i++) {
            try {
                float sinprogress = (float) Math.sin(progress * Math.PI);
                if (sinprogress > 1) sinprogress = 1f;
                if (sinprogress < 0) sinprogress = 0f;           
                float angle = 33 * randomFloat() * sinprogress;
                float ratio = (1 + sinprogress);
                float fade = 1 - sinprogress / 4f;
                if (randomInt() % 2 == 0) angle = 360 - angle;
                if (fade > 1.0) fade = 1.0f;
                if (fade < 0.0) fade = 0.0f;      
                AffineTransform at = new AffineTransform();
                at.rotate(Math.toRadians(angle));
                at.scale(ratio, ratio);
                // Selecting one character scopes setAttributes to that letter. The selection is
                // then cleared before painting.
                text.setSelection(i, i + 1);
                SimpleAttributeSet set = new SimpleAttributeSet();
                set.addAttribute(TextAttribute.TRANSFORM, at);
                set.addAttribute(TextAttribute.BACKGROUND, new Color(
                        (float) Math.random(), (float) Math.random(), (float) Math
                                .random(), 0.3f));
                text.setAttributes(set);
                text.setSelection(-1, -1);
            } catch (RuntimeException e) {
                // A failure while styling one letter prints its message and does not stop the
                // loop, so the box is still painted for that index.
                System.err.println(e.getMessage());
            }
            // The paint sits inside the loop, so a text of n characters is painted n times in one
            // frame.
            text.paint(g, false, true, true);
        }
    }

    // flips each character around its vertical axis
    public void FlipEffect(java.awt.Graphics2D g, AttributedString attrString,
            Dimension size, Rectangle bounds, int alignment, String options,
            float progress) {
        // Letters are drawn in charLayout order. Letters with an empty rectangle, such as spaces,
        // are skipped and draw nothing.
        Vector temp = charLayout(g, attrString, bounds, alignment);
        setQuality(g);
        float nprogress = 0;
        for (int i = 0; i < temp.size(); i++) {
            Vector cvect = (Vector) temp.get(i);
            TextLayout tl = (TextLayout) cvect.get(0);
            Rectangle crect = (Rectangle) cvect.get(1);
            if (crect.width > 0 && crect.height > 0)
            // skip characters with empty bounds, like for example the space
            // character
            {
                int cw = (int) tl.getAdvance();
                // The image height adds the ascent, the baseline offset and the descent, plus 10
                // pixels of room.
                int ch = (int) (tl.getAscent() + tl.getBaseline()
                        + tl.getDescent() + 10f);
                int cx = crect.x;
                // The rectangle's y is the letter's baseline, so subtracting the ascent gives the
                // top, where the letter image is placed.
                int cy = (int) (crect.y - tl.getAscent());
                BufferedImage timg = ImageUtilities.checkoutImage(cw, ch,
                        BufferedImage.TYPE_INT_ARGB, true);
                // each character is offset in its flip by its position
                nprogress = progress + (float) i / temp.size();
                // nprogress = progress + i / count, so later letters are further through their
                // flip. With 10 letters and progress 0.2, letter 3 is at 0.5, which squeezes its
                // width to 0. Letter 1 is at 0.3: it keeps 40 percent of its width, its left
                // column is 70 percent of its height, and it has a gradient from -30 to 30 percent
                // brightness.
                int dw1, dw2, dh1, dh2, brightness;
                if (nprogress <= 0.5f) {
                    dw1 = (int) (cw * (1 - nprogress * 2f));
                    dw2 = dw1;
                    dh1 = ch;
                    dh2 = (int) (ch * (1 - nprogress));
                    brightness = (int) (dim * nprogress);
                } else {
                    dw1 = (int) (cw * ((nprogress - 0.5f) * 2f));
                    dw2 = dw1;
                    dh1 = (int) (ch * (nprogress));
                    dh2 = ch;
                    brightness = -(int) (dim * (1 - nprogress));
                }
                // x1 centres the squeezed width within the letter's full advance, so the letter
                // narrows toward its middle.
                int x1 = (cw / 2) - (dw1 / 2);
                int y1 = 0;
                Graphics2D g2 = timg.createGraphics();
                setQuality(g2);
                // Drawing at the ascent puts the top of the glyph at the top of the letter image.
                tl.draw(g2, 0, tl.getAscent());
                g2.dispose();
                // Letters whose index is beyond count * progress * 2 are drawn flat. With 10
                // letters and progress 0.2, that is letters 5 to 9.
                if (i > temp.size() * progress * 2f) {
                    g.drawImage(timg, cx, cy, null);
                    ImageUtilities.checkinImage(timg);
                } else {
                    // A letter partway through its flip is shaded across its width and drawn as a
                    // trapezoid. dw1 and dw2 are equal, so PaintTrapezoid draws it column by
                    // column with changing heights. Letters at or past either end of the flip are
                    // drawn flat.
                    if (nprogress > 0 && nprogress < 1)
                    {
                        gradientBrightness(timg, "Horizontal", -brightness, brightness);
                        PaintTrapezoid(g, timg, x1 + cx, y1 + cy, dw1, dw2, dh1,
                                dh2);
                    } else {
                        if (nprogress <= 0) {
                            g.drawImage(timg, cx, cy, null);
                        } else if (nprogress >= 1) {
                            g.drawImage(timg, cx, cy, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the text only inside a soft circle whose centre moves diagonally, starting beyond the
     * top-left and ending beyond the bottom-right.
     */
    public void SpotlightEffect(java.awt.Graphics2D g,
            VisualTextBox textBox, Dimension size, Rectangle bounds,
            int alignment, float progress) {
        BufferedImage bi = ImageUtilities.checkoutImage(bounds.width,
                bounds.height);
        Graphics2D g2 = bi.createGraphics();
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, bounds.width, bounds.height);
        g2.setComposite(AlphaComposite.SrcOver);
        textBox.paint(g2, true);
        g2.dispose();

        // a circle of visible text moves diagonally across the area
        int maxr = Math.max(size.width, size.height) / 2;
        // The radius is half the larger side of the area. An 800 by 600 area gives 400, so the
        // circle covers at most 800 pixels across.
        int radius = maxr;
        // dimensions of spotlight window to scan for center point
        int maxw = size.width + radius * 2;
        int maxh = size.height + radius * 2;

        if (bi != null)
        {
            // The centre runs from (-radius, -radius) at progress 0 to (size.width + radius,
            // size.height + radius) at progress 1. These are image pixel coordinates, with the
            // image's origin at the box's top-left.
            radialGradientAlpha(bi, (int) (maxw * progress - radius),
                    (int) (maxh * progress - radius), radius);
            g.drawImage(bi, bounds.x, bounds.y, null);
            ImageUtilities.checkinImage(bi);
        }
    }

    /**
     * Reveals the text through a soft circle at the box centre. The circle grows until halfway
     * through the effect and then shrinks back.
     */
    public void StarBurstEffect(java.awt.Graphics2D g,
            VisualTextBox textBox, Rectangle bounds, int alignment,
            float progress) {
        // draw the text to an offscreen image buffer,
        // then render it as a growing and shrinking circle of alpha
        BufferedImage wi = ImageUtilities.checkoutImage(bounds.width,
                bounds.height);
        Graphics2D g2 = wi.createGraphics();
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, bounds.width, bounds.height);
        g2.setComposite(AlphaComposite.SrcOver);
        textBox.paint(g2, true);
        g2.dispose();

        // For a 200 by 100 box, maxr is 400. The radius is 100 at progress 0.25, peaks at 200 at
        // 0.5 and is 100 again at 0.75, so the circle closes completely at both ends.
        int maxr = 2 * Math.max(wi.getWidth(), wi.getHeight());
        int radius;
        if (progress < 0.5)
            radius = (int) (maxr * progress);
        else
            radius = (int) (maxr * (1 - progress));

        if (wi != null) {
            // Alpha falls off linearly from the centre and reaches zero at the radius. A radius of
            // 0 leaves every pixel transparent.
            radialGradientAlpha(wi, wi.getWidth() / 2, wi.getHeight() / 2,
                    radius);
            g.drawImage(wi, bounds.x, bounds.y, null);
            ImageUtilities.checkinImage(wi);
        }
    }

    static Graphics2D testG = null;

    /**
     * Moves the text up through the area on a surface that narrows and fades toward the top. This
     * works on the whole area rather than the box's bounds.
     */
    public void GalaxyEffect(java.awt.Graphics2D g, VisualTextBox textBox,
            Dimension size, int alignment, float progress) {
        // The buffer is three area heights tall. The text is painted into the middle third, with
        // empty thirds above and below.
        Rectangle bounds = new Rectangle(0, 0, size.width, size.height);
        BufferedImage bufferedImage = ImageUtilities.checkoutImage(bounds.width,
                bounds.height + size.height * 2);

        // copy textbox to imgbuffer
        Graphics2D g3 = bufferedImage.createGraphics();
        g3.setComposite(AlphaComposite.Clear);
        g3.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        g3.setComposite(AlphaComposite.SrcOver);
        // offset height for text to come from bottom
        g3.translate(0, size.height);
        textBox.paint(g3, false);
        g3.dispose();

        // vertical position of the visible window, based on progress
        int ty = (int) ((bufferedImage.getHeight() - size.height) * progress);

        // cut the visible window out of the image buffer
        BufferedImage subImage = ImageUtilities.checkoutImage(
                bufferedImage.getWidth(), size.height);
        // ty runs from 0 to twice the area height. At progress 0 the window shows the empty top
        // third, at 0.5 the text in its normal place, and at 1 the empty bottom third, so the text
        // rises in from below and leaves at the top.
        g3 = subImage.createGraphics();
        g3.setComposite(AlphaComposite.Clear);
        g3.fillRect(0, 0, subImage.getWidth(), subImage.getHeight());
        g3.setComposite(AlphaComposite.SrcOver);
        g3.drawImage(bufferedImage, 0, 0, subImage.getWidth(), subImage
                .getHeight(), 0, ty, subImage.getWidth(), ty
                + subImage.getHeight(), null);
        g3.dispose();

        // fade it out towards the top and draw it narrowing upwards
        gradientAlpha(subImage, "Vertical", 0, 255);
        // The vertical alpha ramp makes the top row transparent and keeps the text's own alpha
        // from about 39 percent of the height down. The trapezoid then draws the top row at half
        // the width and the bottom row at full width.
        PaintTrapezoid(g, subImage, 0, 0, bufferedImage.getWidth(),
                bufferedImage.getWidth() / 2, subImage.getHeight(), subImage
                        .getHeight());
        ImageUtilities.checkinImage(bufferedImage);
        ImageUtilities.checkinImage(subImage);
    }

    /**
     * IN and OUT spin and scale the whole block of lines around the box. LETTERSIN and LETTERSOUT
     * spin and scale each letter on its own. Any other option takes the letter branch with angle,
     * fade and ratio left at 0.
     */
    public void SpinEffect(java.awt.Graphics2D g, AttributedString attrString,
            Dimension size, Rectangle bounds, int alignment, String options,
            float progress) {
        float angle = 0f;
        float fade = 0f;
        float ratio = 0f;

        if (options.equals(IN) || options.equals(OUT)) {
            if (options.equals(IN)) {
                // The angle reaches 720 degrees, two full turns, over the effect. IN grows from
                // nothing to full size; OUT shrinks to nothing.
                angle = 360 * progress * 2;
                ratio = progress;
            } else if (options.equals(OUT)) {
                angle = 360 * progress * 2;
                ratio = (1 - progress);
            }
            angle = (angle < 0) ? 0 : angle;

            TextLayout[] tl = getLayouts(g, attrString, bounds.width);
            float yOffset = 0;
            float xOffset = 0;
            setQuality(g);
            AffineTransform origXform, newXform;
            origXform = g.getTransform();

            // For a 200 by 100 box at (50, 40) with IN at progress 0.25, the scaled block is 50 by
            // 25. The translate to (125, 77) keeps it centred on the box, and the angle is 180
            // degrees.
            int nw = (int) (bounds.getWidth() * ratio);
            int nh = (int) (bounds.getHeight() * ratio);

            newXform = new AffineTransform();
            newXform.translate(
                    (bounds.x + ((int) ((bounds.getWidth() - nw) / 2.0))),
                    (bounds.y + ((int) ((bounds.getHeight() - nh) / 2.0))));
            newXform.scale(ratio, ratio);
            // The rotation comes after the scale, so its pivot is given in the box's unscaled
            // coordinates. The lines below are drawn from 0, 0 in the same space.
            newXform.rotate(Math.toRadians(angle), -bounds.x
                    + (int) (bounds.getWidth() / 2), -bounds.y
                    + (int) (bounds.getHeight() / 2));
            AffineTransform t = (AffineTransform) (origXform.clone());
            t.concatenate(newXform);
            g.setTransform(t);

            // Each line's baseline is its ascent below the previous line's descent and leading.
            // Within the box width, alignment puts a line at 0, at the centre less half its
            // advance, or at the width less its advance.
            for (int i = 0; i < tl.length; i++) {
                yOffset += tl[i].getAscent();
                if (alignment == SwingConstants.CENTER)
                    // centered
                    xOffset = bounds.width / 2
                            - tl[i].getAdvance() / 2;
                else if (alignment == SwingConstants.RIGHT)
                    xOffset = bounds.width - tl[i].getAdvance();
                else
                    xOffset = 0;
                tl[i].draw(g, xOffset, yOffset);
                yOffset += tl[i].getDescent() + tl[i].getLeading();
            }
            g.setTransform(origXform);
        } else {
            // Both letter options spin through 720 degrees as well. The in and out variants differ
            // only in whether the scale grows or shrinks.
            if (options.equals(LETTERSIN)) {
                angle = 360 * progress * 2;
                fade = progress;
                ratio = progress;
            } else if (options.equals(LETTERSOUT)) {
                angle = 360 * progress * 2;
                fade = (1 - progress);
                ratio = (1 - progress);
            }
            angle = (angle < 0) ? 0 : angle;
            fade = (fade > 1) ? 1 : fade;
            fade = (fade < 0) ? 0 : fade;

            Vector temp = charLayout(g, attrString, bounds, alignment);
            setQuality(g);
            AffineTransform origXform, newXform;
            origXform = g.getTransform();
            int nw, nh;
            for (int i = 0; i < temp.size(); i++) {
                Vector cvect = (Vector) temp.get(i);
                TextLayout tl = (TextLayout) cvect.get(0);
                Rectangle crect = (Rectangle) cvect.get(1);
                // Each letter shrinks toward the middle of its own bounds. The translate adds half
                // of the lost width and height to the letter's position.
                nw = (int) (tl.getBounds().getWidth() * ratio);
                nh = (int) (tl.getBounds().getHeight() * ratio);
                newXform = new AffineTransform();
                newXform.translate(
                        (crect.x + ((int) ((tl.getBounds().getWidth() - nw) / 2.0))),
                        (crect.y + ((int) ((tl.getBounds().getHeight() - nh) / 2.0))));
                newXform.scale(ratio, ratio);
                // The pivot lies half a glyph width right and half its height above the baseline,
                // which is about the glyph's centre, so each letter spins in place.
                newXform.rotate(Math.toRadians(angle),
                        (int) (tl.getBounds().getWidth() / 2),
                        -((int) (tl.getBounds().getHeight() / 2)));
                AffineTransform t = (AffineTransform) (origXform.clone());
                t.concatenate(newXform);
                g.setTransform(t);

                tl.draw(g, 0, 0);
                g.setTransform(origXform);
            }
        }
    }

    /**
     * Slides letters in from the left along a sine wave whose height dies out as progress reaches
     * 1.
     */
    public void BounceEffect(java.awt.Graphics2D g,
            AttributedString attrString, Rectangle bounds, int alignment,
            String options, float progress) {
        Vector temp = charLayout(g, attrString, bounds, alignment);
        setQuality(g);

        AffineTransform origXform, newXform;
        origXform = g.getTransform();
        newXform = (AffineTransform) (origXform.clone());
        int xOffset = 0;
        // draw at offset from right edge
        xOffset = (int) (((float) (bounds.width) * (1 - progress)));
        // higher frequency greater the number of ups and downs from start/end point
        float freq = 0.05f;
        // The amplitude falls from 20 pixels at progress 0 to 0 at progress 1. With maxy equal to
        // the amplitude, letters are raised by between 0 and twice the amplitude.
        float ampl = 20 * (1 - progress);
        int nx, ny;
        double PI = Math.PI;
        int maxy = (int) (ampl * Math.sin(PI / 2));

        for (int i = 0; i < temp.size(); i++) {
            Vector cvect = (Vector) temp.get(i);
            TextLayout tl = (TextLayout) cvect.get(0);
            Rectangle crect = (Rectangle) cvect.get(1);

            nx = crect.x - xOffset;
            // At progress 0.5, letters are 10 pixels of amplitude from rest and shifted left by
            // half the box width. Each is raised between 0 and 20 pixels depending on where its
            // shifted x falls on the sine.
            ny = (int) (crect.y - (maxy + ampl * Math.sin(nx * freq)));
            newXform = (AffineTransform) (origXform.clone());
            newXform.translate(nx, ny);
            newXform.rotate(0.01);
            g.setTransform(newXform);
            tl.draw(g, 0, 0);
            g.setTransform(origXform);
        }
    }

    /**
     * Splits the text into paragraphs at each carriage return or line feed, then wraps each
     * paragraph into layouts no wider than width. It returns all lines in order and an empty array
     * for empty text.
     */
    public TextLayout[] getLayouts(java.awt.Graphics2D g,
            AttributedString attrString, float width) {
        FontRenderContext frc = g.getFontRenderContext();
        AttributedCharacterIterator aci = attrString.getIterator();

        if (aci.getEndIndex() == 0) return new TextLayout[0];

        // cut string into subAttributedStrings based on newline character to
        // determine paragraphs
        StringBuffer sb = new StringBuffer();
        int startIndex;
        Vector paragraphs = new Vector();
        for (startIndex = 0; aci.getIndex() < aci.getEndIndex();) {
            char c = aci.current();
            // A paragraph ends at each '\r' or '\n'. The next one starts at that break character,
            // so every paragraph after the first begins with it, and a "\r\n" pair yields a
            // paragraph holding only the '\r'.
            if (c == '\n' || c == '\r') {
                int i = aci.getIndex();
                paragraphs.add(new AttributedString(aci, startIndex, aci
                        .getIndex()));
                // Building the AttributedString reads through the iterator and leaves it moved, so
                // its position is put back before scanning continues.
                aci.setIndex(i);
                startIndex = aci.getIndex();
            }
            sb.append(c);
            aci.next();
        }
        // Text after the last break becomes the final paragraph. Text that ends in a break adds no
        // empty one.
        if (startIndex != aci.getIndex()) // paragraph is not just
                                          // \r\n
            paragraphs.add(new AttributedString(aci, startIndex, aci
                    .getIndex()));

        // break each paragraph into lines of the given width
        Vector v = new Vector();
        for (int p = 0; p < paragraphs.size(); p++) {
            LineBreakMeasurer lbm = new LineBreakMeasurer(
                    ((AttributedString) paragraphs.get(p)).getIterator(), frc);

            boolean done = false;
            while (!done) {
                // requireNextWord=false breaks a word wider than the line instead of returning
                // null for it. Integer.MAX_VALUE puts no limit on the offset.
                TextLayout tl = lbm.nextLayout(width,
                        Integer.MAX_VALUE, false);
                // nextLayout returns null once the paragraph is used up, which ends that
                // paragraph's loop.
                if (tl == null) {
                    done = true;
                } else {
                    v.add(tl);
                }
            }
        }
        return (TextLayout[]) v.toArray(new TextLayout[v.size()]);
    }

    /**
     * Lays the text out one letter at a time. It returns one entry per letter holding its
     * TextLayout and a rectangle whose x and y are the letter's position and baseline. Words wrap
     * within bounds, and each paragraph starts a new line.
     */
    public Vector charLayout(java.awt.Graphics2D g,
            AttributedString attrString, Rectangle bounds, int alignment) {
        FontRenderContext frc = g.getFontRenderContext();
        AttributedCharacterIterator aci = attrString.getIterator();

        if (aci.getEndIndex() == 0) return new Vector();

        // cut string into subAttributedStrings based on newline character to
        // determine paragraphs
        StringBuffer sb = new StringBuffer();
        int startIndex;
        Vector paragraphs = new Vector();
        for (startIndex = 0; aci.getIndex() < aci.getEndIndex();) {
            char c = aci.current();
            if (c == '\n' || c == '\r') {
                int i = aci.getIndex();
                paragraphs.add(new AttributedString(aci, startIndex, aci
                        .getIndex()));
                aci.setIndex(i);
                startIndex = aci.getIndex();
            }
            sb.append(c);
            aci.next();
        }
        if (startIndex != aci.getIndex()) // paragraph is not just
                                          // \r\n
            paragraphs.add(new AttributedString(aci, startIndex, aci
                    .getIndex()));

        // line_height is a running maximum that is never reset, so every line step uses the
        // tallest word met so far in the whole text.
        int line_height = 0;
        int max_x = bounds.x + bounds.width;

        int x = bounds.x;
        int cx = bounds.x;
        int cy = bounds.y;
        Vector ret = new Vector();
        Vector wordVector = new Vector();
        Vector charVector = new Vector(2);
        int wordIndex = 0;

        for (int i = 0; i < paragraphs.size(); i++) {
            aci = ((AttributedString) paragraphs.get(i)).getIterator();
            wordVector.clear();
            wordIndex = 0;
            // split the paragraph into words at whitespace
            while (aci.getIndex() < aci.getEndIndex()) {
                char c = aci.current();

                // Words end at whitespace, and the next word starts on that whitespace character,
                // so every word but the first carries its leading separator.
                if (Character.isWhitespace(c)) {
                    int idx = aci.getIndex();
                    wordVector.add(new AttributedString(aci, wordIndex, aci
                            .getIndex()));
                    aci.setIndex(idx);
                    wordIndex = aci.getIndex();
                }
                aci.next();
            }
            // The text after the last whitespace forms the last word of the paragraph.
            if (wordIndex != aci.getIndex()) wordVector.add(new AttributedString(
                    aci, wordIndex, aci.getIndex()));

            for (int w = 0; w < wordVector.size(); w++) {
                AttributedString theWord = ((AttributedString) wordVector
                        .get(w));
                // TextLayout cannot take a zero length attributed string
                if (theWord.getIterator().getRunLimit() != 0) {
                    // A whole-word layout measures the word for the wrap test. Its ascent also
                    // sets the first baseline.
                    TextLayout layout = new TextLayout(theWord.getIterator(), frc);

                    int word_width = (int) layout.getBounds().getWidth();
                    line_height = Math.max(line_height, (int) (layout
                            .getBounds().getHeight() + layout.getDescent()));
                    // first line starts at the ascent
                    if (cy == bounds.y) cy = (int) (bounds.y + layout
                            .getAscent());

                    // wrap to the next line if the word does not fit
                    if (cx + word_width > max_x)
                    {
                        // A word is wrapped only when it would pass the right edge. A word wider
                        // than the whole box stays on its line and runs past the edge.
                        cx = x;
                        cy += line_height;
                    }
                    // split the word into letters, one layout/bounds pair each
                    AttributedCharacterIterator waci = theWord
                            .getIterator();
                    startIndex = 0;
                    // Each pass emits the character before the current index, so the first pass
                    // emits nothing. The last character is emitted after the loop, and every
                    // character is emitted once.
                    for (waci.setIndex(0); waci.getIndex() < waci
                            .getEndIndex();) {
                        waci.current();
                        int idx = waci.getIndex();
                        if (startIndex < waci.getIndex()) {
                            AttributedString theChar = new AttributedString(waci,
                                    startIndex, waci.getIndex());
                            TextLayout wlayout = new TextLayout(theChar.getIterator(),
                                    frc);
                            Rectangle stringBounds = new Rectangle(cx, cy, (int) wlayout.getBounds().getWidth(), (int) wlayout.getBounds()
                                    .getHeight());
                            charVector.add(wlayout);
                            charVector.add(stringBounds);
                            // The pair is cloned into the result before charVector is cleared for
                            // reuse, so each entry keeps its own layout and rectangle.
                            ret.add(charVector.clone());
                            charVector.clear();
                            // At the start of a line the letter advances by its visible advance,
                            // which leaves out trailing whitespace. The separator a wrapped word
                            // begins with therefore adds no indent. Elsewhere the full advance is
                            // used.
                            if (cx == x) cx += (int) wlayout
                                    .getVisibleAdvance();
                            else
                                cx += (int) wlayout.getAdvance();
                        }
                        waci.setIndex(idx);
                        startIndex = waci.getIndex();
                        waci.next();
                    }
                    if (startIndex != waci.getIndex()) {
                        // leftover characters of the word
                        AttributedString theChar = new AttributedString(waci,
                                startIndex, waci.getIndex());
                        TextLayout wlayout = new TextLayout(theChar.getIterator(),
                                frc);
                        Rectangle stringBounds = new Rectangle(cx, cy, (int) wlayout.getBounds().getWidth(), (int) wlayout.getBounds().getHeight()); 
                        charVector.add(wlayout);
                        charVector.add(stringBounds);
                        ret.add(charVector.clone());
                        charVector.clear();
                        // The last letter of a word advances by its visible advance, so a word
                        // ending in a space adds no width for it.
                        cx += (int) wlayout.getVisibleAdvance();
                    }
                }
            }
            // newline
            cx = x;
            // Each paragraph ends its line: x goes back to the left edge and the baseline moves
            // down by line_height.
            cy += line_height;
        }
        // ret holds one vector per character: layout / rect pair
        return ret;
    }

    // draws img1 stretched into a trapezoid with widths w1/w2 or heights h1/h2
    private void PaintTrapezoid(Graphics2D g, BufferedImage img1, int x, int y,
            int w1, int w2, int h1, int h2) {
        // Scales img1 to the larger width and height into a temporary image. It then draws that
        // image in one-pixel strips, rows when the widths differ and columns when only the heights
        // differ, to form a trapezoid at x and y. If both pairs match, nothing is drawn.
        java.awt.image.ImageObserver observer = null;
        int tw = Math.max(w1, w2);
        int th = Math.max(h1, h2);
        // A squeezed size of 0, such as a letter mid-flip, becomes 1 so a temporary image can
        // still be made.
        if (tw <= 0) tw = 1;
        if (th <= 0) th = 1;

        BufferedImage tempimg = ImageUtilities.checkoutImage(tw, th);
        Graphics2D g2 = tempimg.createGraphics();
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, tw, th);
        g2.setComposite(AlphaComposite.SrcOver);
        setQuality(g2);
        g2.drawImage(img1, 0, 0, tw, th, 0, 0, img1.getWidth(), img1
                .getHeight(), observer);
        g2.dispose();
        setQuality(g);
        int rw1, rw2, rh1, rh2, rw, rh;
        // Row widths run from w2 on the top row toward w1 on the bottom row, centred on tw / 2.
        // For w1 400 and w2 200, the top row spans 100 to 300.
        if (w1 != w2) {
            // draw row by row with a changing width
            float b = ((float) (w1 - w2) / (float) (th));
            int rm = tw / 2;
            int dw = w2;
            for (int py = 0; py < th; py++) {
                rw = (int) ((((float) (dw) + (py * b))) / 2);
                rw1 = rm - rw;
                rw2 = rm + rw;
                // Strip edges at or below 0 are set to 1 before drawing.
                if (rw1 <= 0) rw1 = 1;
                if (rw2 <= 0) rw2 = 1;
                if (tempimg.getWidth() > 0) g.drawImage(tempimg, rw1 + x, py
                        + y, rw2 + x, py + y + 1, 0, py,
                        tempimg.getWidth(), py + 1, observer);
            }
        } else if (h1 != h2) {
            // draw column by column with a changing height
            float b = ((float) (h1 - h2) / (float) (tw));
            // Column heights run from h2 on the left column toward h1 on the right column, centred
            // on th / 2.
            int rm = th / 2;
            int dh = h2;
            for (int px = 0; px < tw; px++) {
                rh = (int) ((((float) (dh) + (px * b))) / 2);
                rh1 = rm - rh;
                rh2 = rm + rh;
                if (rh1 <= 0) rh1 = 1;
                if (rh2 <= 0) rh2 = 1;
                if (tempimg.getHeight() > 0) g.drawImage(tempimg, px + x, rh1
                        + y, px + x + 1, rh2 + y, px, 0, px + 1,
                        tempimg.getHeight(), observer);
            }
        }
        ImageUtilities.checkinImage(tempimg);
    }

    // changes the brightness (in percent) from lval to rval across the image
    private void gradientBrightness(BufferedImage bi, String direction,
            int lval, int rval)
    {
        // Shifts each pixel's brightness by a percentage that moves linearly from lval at the left
        // to rval at the right. With "Vertical" it moves from top to bottom instead, and any other
        // direction string means horizontal.
        int width = bi.getWidth();
        int height = bi.getHeight();
        int size = width * height;
        int[] pixels = Closet.getIntArray(size);
        MiscAWT.grabPixels(bi, 0, 0, width, height, pixels);
        int brightness = 0;
        int alpha, r, g, b, pixel;
        boolean vertical = direction.equals("Vertical");
        for (int py = 0; py < height; py++)
            for (int px = 0; px < width; px++) {
                pixel = pixels[(py * width + px)];
                if (vertical)
                    brightness = (int) (lval + (((float) py) / (float) (height) * ((float) (rval - lval))));
                else
                    brightness = (int) (lval + (((float) px) / (float) (width) * ((float) (rval - lval))));
                alpha = (pixel >> 24) & 255;
                r = (pixel >> 16) & 255;
                g = (pixel >> 8) & 255;
                b = (pixel >> 0) & 255;
                // Each channel changes by brightness percent of itself and is clamped to 0..255.
                // At -30, a red of 200 becomes 140. Alpha is kept.
                r += brightness * r / 100;
                g += brightness * g / 100;
                b += brightness * b / 100;
                if (r < 0)
                    r = 0;
                else if (r > 255)
                    r = 255;
                if (g < 0)
                    g = 0;
                else if (g > 255)
                    g = 255;
                if (b < 0)
                    b = 0;
                else if (b > 255)
                    b = 255;
                pixel = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
                pixels[(py * width + px)] = pixel;
            }
        bi.getRaster().setDataElements(0, 0, width, height, pixels);
        Closet.putIntArray(pixels);
    }

    // lowers the alpha along a ramp from lval to rval across the image
    private void gradientAlpha(BufferedImage bi, String direction, int lval,
            int rval)
    {
        // Applies a linear ramp from lval to rval across the image and multiplies each pixel's
        // alpha by that value divided by 100. The result is kept only when it is lower, so ramp
        // values of 100 or more leave a pixel as it was. "Vertical" runs the ramp top to bottom;
        // anything else runs it left to right.
        int width = bi.getWidth();
        int height = bi.getHeight();
        int size = width * height;
        int[] pixels = Closet.getIntArray(size);
        MiscAWT.grabPixels(bi, 0, 0, width, height, pixels);
        int alpha_adjust = 0;
        int alpha, r, g, b, pixel;
        boolean vertical = direction.equals("Vertical");
        for (int py = 0; py < height; py++)
            for (int px = 0; px < width; px++) {
                pixel = pixels[(py * width + px)];
                //use float to calculate ramp
                if (vertical)
                    alpha_adjust = (int) (lval + (((float) py) / (float) (height) * ((float) (rval - lval))));
                else
                    alpha_adjust = (int) (lval + (((float) px) / (float) (width) * ((float) (rval - lval))));

                alpha = (pixel >> 24) & 255;
                r = (pixel >> 16) & 255;
                g = (pixel >> 8) & 255;
                b = (pixel >> 0) & 255;
                // Fully transparent pixels are skipped. At a ramp value of 50, an alpha of 255
                // becomes 127.
                if (alpha > 0) {
                    // scale the alpha, it is only ever lowered
                    int newalpha = alpha_adjust * alpha / 100;
                    if (newalpha < alpha) alpha = Math.min(Math.max(0,
                            newalpha), 255);
                }
                pixel = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
                pixels[(py * width + px)] = pixel;
            }
        bi.getRaster().setDataElements(0, 0, width, height, pixels);
        Closet.putIntArray(pixels);
    }

    // fades the alpha out with the distance from (x, y), fully transparent
    // at the radius
    private void radialGradientAlpha(BufferedImage bi, int x, int y, int radius) {
        // Scales each pixel's alpha by 1 minus its distance from (x, y) over the radius. Pixels at
        // or beyond the radius become transparent.
        int width = bi.getWidth();
        int height = bi.getHeight();
        int size = width * height;
        int[] pixels = Closet.getIntArray(size);
        MiscAWT.grabPixels(bi, 0, 0, width, height, pixels);
        int alpha, r, g, b, pixel;
        float distance;
        Point2D mPoint;
        for (int py = 0; py < height; py++)
            for (int px = 0; px < width; px++) {
                mPoint = new Point2D.Double(px, py);
                distance = (float) mPoint.distance(x, y);
                pixel = pixels[(py * width + px)];

                alpha = (pixel >> 24) & 255;
                r = (pixel >> 16) & 255;
                g = (pixel >> 8) & 255;
                b = (pixel >> 0) & 255;
                if (alpha > 0 || distance < radius) {
                    // With radius 100, a pixel 25 away keeps three quarters of its alpha, so 200
                    // becomes 150. Negative results clamp to 0, and so does the division by a zero
                    // radius.
                    alpha = (int) ((1 - (distance / radius)) * alpha);
                    alpha = Math.min(Math.max(0, alpha), 255);
                } else
                    alpha = 0;
                pixel = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
                pixels[(py * width + px)] = pixel;
            }
        bi.getRaster().setDataElements(0, 0, width, height, pixels);
        Closet.putIntArray(pixels);
    }

    /**
     * Seeds shared by every instance and every call. They advance on each random value and restart
     * the same sequence each time the class loads.
     */
    static int s1 = 1391973145;
    static int s2 = 1848115530;

    // combines two 16-bit multiply-with-carry generators
    private int randomInt() {
        int v1, v2;
        v1 = (s1);
        v2 = (s2);
        s1 = (36969 * (v1 & 65535) + (v1 >>> 16));
        s2 = (30963 * (v2 & 65535) + (v2 >>> 16));
        return (s1 << 16) ^ s2;
    }

    // returns a Random number between 0 and 1                
    private float randomFloat() {
        // The low 24 bits of randomInt are divided by 2 to the 24th, giving a value from 0 up to
        // but not including 1. A low part of 0x800000 gives 0.5.
        return (1.0f / (1 << 24)) * (randomInt() & ((1 << 24) - 1));
    }

    // sets anti-aliasing, rendering and dithering hints
    private void setQuality(Graphics2D g) {
        // Called before drawing on both caller and offscreen graphics, so hints are set on each
        // object that draws.
        if (highQuality) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_DITHERING,
                    RenderingHints.VALUE_DITHER_ENABLE);
        } else {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_SPEED);
            g.setRenderingHint(RenderingHints.KEY_DITHERING,
                    RenderingHints.VALUE_DITHER_DISABLE);
        }
    }

    /**
     * Copies an image into a new BufferedImage of its own size and the given type. The image must
     * already know its size, because getWidth(null) returns -1 otherwise and the BufferedImage
     * constructor rejects that.
     */
    public static BufferedImage makeBufferedImage(Image image, int imageType) {
        BufferedImage bufferedImage = new BufferedImage(image
                .getWidth(null), image.getHeight(null), imageType);
        // Copy image to buffered image
        Graphics2D g = bufferedImage.createGraphics();
        // Paint the image onto the buffered image
        g.drawImage(image, null, null);
        return bufferedImage;
    }

}
