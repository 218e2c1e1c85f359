package com.t4l.raster.filters;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.raster.filters.editors.CoolEdgeEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * A CoolEdge filter. Cuts the image to a shape read from a ".snippet" document,
 * stretched over the whole image, with a soft edge; outside the shape the image
 * becomes transparent.  Without a shape an oval is used.
 */
public class CoolEdge extends ImageFilter {
    /** The snippet the shape comes from: a File or a URL. */
    Object src;
    transient VisualMember shape;
    /**
     * Cleared in the finally block, even when filter throws.
     */
    transient boolean filterRunning = false;
    transient CoolEdgeEditor editor;

    public String getName() {
        return "fxCoolEdge";
    }

    public ImageFilterEditor getEditor() {
        if(editor == null) editor = new CoolEdgeEditor(this);
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if(editor instanceof CoolEdgeEditor) { this.editor = (CoolEdgeEditor)editor;
            editor.setImageFilter(this);
        } else editor = new CoolEdgeEditor(this);
    }

    public Object getSrc() { return src; }

    /** Sets the snippet (a File or a URL) whose shape cuts the image. */
    public void setSrc(Object src) {
        this.src = src;
        // Drops the cached shape so the next getShape reads the new snippet.
        shape = null;
    }

    /** Whether the filter is working on an image right now. */
    public boolean isFilterRunning() { return filterRunning; }

    public void filter(BufferedImage bi) {
        filterRunning = true;
        try {
            int w = bi.getWidth();
            int h = bi.getHeight();
            BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = mask.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            VisualMember m = getShape();
            if (m != null) {
                Rectangle2D r = m.getBounds();
                // Only the width and height of the shape's bounds are stretched onto the image.
                g.transform(AffineTransformUtils.createTransform(new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight()),
                        new Rectangle2D.Double(0, 0, w, h)));
                m.paint(g, true);
            } else {
                g.setColor(Color.black);
                // An oval filling the whole image stands in when no shape could be read.
                g.fill(new Ellipse2D.Float(0, 0, w, h));
            }
            g.dispose();

            // Only the mask's alpha is kept; the colors the shape paints do not matter.
            int[] alpha = mask.getRGB(0, 0, w, h, null, 0, w);
            for (int i = 0; i < alpha.length; i++)
                alpha[i] = alpha[i] >>> 24;
            // The blur radius is 1/60 of the shorter side, at least 1; 600 x 400 gives 6, a box 13
            // pixels wide.
            soften(alpha, w, h, Math.max(1, Math.min(w, h) / 60));
            int[] pixels = bi.getRGB(0, 0, w, h, null, 0, w);
            for (int i = 0; i < pixels.length; i++) {
                // Multiplies the existing alpha, so transparent pixels stay transparent; 255 under
                // a mask of 128 gives 128.
                int a = ((pixels[i] >>> 24) * alpha[i]) / 255;
                pixels[i] = (a << 24) | (pixels[i] & 0xffffff);
            }
            // setRGB on an image without alpha would drop the cut, so the cut image is drawn over
            // white instead.
            if (bi.getColorModel().hasAlpha()) {
                bi.setRGB(0, 0, w, h, pixels, 0, w);
            } else {
                // an image without alpha shows the cut away parts as white
                BufferedImage cut = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                cut.setRGB(0, 0, w, h, pixels, 0, w);
                Graphics2D g2 = bi.createGraphics();
                g2.setColor(Color.white);
                g2.fillRect(0, 0, w, h);
                g2.setComposite(AlphaComposite.SrcOver);
                g2.drawImage(cut, 0, 0, null);
                g2.dispose();
            }
        } finally {
            filterRunning = false;
        }
    }

    /** Blurs the values with a box of the given radius, across and then down. */
    static void soften(int[] v, int w, int h, int radius) {
        // Indices past an edge are clamped, so edge values repeat; sums are divided with integer
        // truncation.
        int[] t = new int[v.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int sum = 0;
                for (int k = -radius; k <= radius; k++)
                    sum += v[y * w + Math.max(0, Math.min(w - 1, x + k))];
                t[y * w + x] = sum / (2 * radius + 1);
            }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int sum = 0;
                for (int k = -radius; k <= radius; k++)
                    sum += t[Math.max(0, Math.min(h - 1, y + k)) * w + x];
                v[y * w + x] = sum / (2 * radius + 1);
            }
    }

    /** Reads the shape of the snippet, or of the default snippet when none was set. */
    VisualMember getShape() {
        // The shape is kept until setSrc; a read that fails leaves it null, so the next call tries
        // again and filter draws the oval meanwhile.
        if (shape != null) return shape;
        Object obj = src != null ? src : CoolEdgeEditor.getDefaultEdge();
        try {
            // A src that is neither File nor URL throws ClassCastException, caught and printed
            // below.
            URL url = obj instanceof File ? ((File) obj).toURI().toURL() : (URL) obj;
            if (url == null) return null;
            XMLTag tag;
            Hashtable resources;
            try {
                // Any failure reading it as a zipped document falls back to plain XML.
                XMLZipReader reader = new XMLZipReader(url, -1, null, new String[] { "large_preview.png", "preview.png" }, null);
                reader.read();
                tag = reader.getMainTag();
                resources = reader.resourceMap;
            } catch (Exception e) {
                // not a zipped document; read it as plain XML
                InputStream in = url.openStream();
                try {
                    tag = new XMLParser(in).getTags();
                } finally {
                    in.close();
                }
                resources = new Hashtable();
            }
            XMLTag t = (XMLTag) tag.getTag("xml");
            // The document tag may sit under an "xml" tag or at the top.
            if (t == null) t = tag;
            XMLTag document = (XMLTag) t.getTag("document");
            // A missing document or type tag throws, caught below; an unsupported type also leaves
            // the shape null.
            String type = ((XMLTag) document.getTag("type")).getValue();
            if (type.equals("canvas"))
                shape = new VisualCanvas(document, resources, false, null, null).convertToVisualMember(true);
            else if (VisualMember.supportsXMLType(type))
                shape = VisualMember.createVisualMember(document, resources, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shape;
    }

    public Object clone() throws CloneNotSupportedException {
        CoolEdge c = new CoolEdge();
        // Only src is copied; the clone reads the shape again.
        c.src = src;
        return c;
    }
}
