/*
 * Loads a brush shape from a URL and turns the document's root tag into a VisualMember held in the
 * brush field. It reads the URL as a zipped document first and falls back to plain XML. getImage
 * recolours that member with the caller's paint, and may replace a solid colour with a radial or
 * diamond gradient whose stops come from the softness value. It also shows or hides the group's
 * extra children by the 3D flag, then scales the member to sit centred in the target image.
 * getOutline and calculateSpacing read the same member and settings, so values given to
 * setSoftness and set3D apply on the next call to those methods.
 */
package com.t4l.raster.paint;

import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.DiamondGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

class VisualBrush extends AbstractBrush {
    /**
     * getImage compares softnessType against these values to pick the gradient shape; any other
     * value leaves a solid colour fill unchanged.
     */
    public static int SOFTNESS_RADIAL = 0;
    public static int SOFTNESS_DIAMOND = 1;
    public static int SOFTNESS_MAX_RADIAL = 2;
    VisualMember brush;
    URL file;
    String name;
    boolean supportsSoftness;
    boolean supports3D;
    double spacing = -1;
    /**
     * Fraction returned by calculateSpacing when 3D is off or unsupported; the constructors
     * replace it only with a positive argument.
     */
    double baseSpacing = 1.5 / 100.0;
    /**
     * Initialised from baseSpacing's default of 0.015 before the constructor runs, so it stays
     * 0.015 unless a positive base3DSpacing is passed, even when a different baseSpacing is given.
     */
    double base3DSpacing = baseSpacing;
    float softness = 0.0f;
    boolean current3D = false;
    int softnessType = -1;
    /**
     * Size of the image that getImage checks out when the caller passes no image.
     */
    int width = 100;
    int height = 100;

    protected VisualBrush(URL file, String name,
                          boolean supportsSoftness,
                          boolean supports3D,
                          int softnessType) {
        // Passing -1 for both spacings keeps the field defaults, because the other constructor
        // only takes positive values.
        this(file, name, supportsSoftness, supports3D, softnessType, -1, -1);
    }

    protected VisualBrush(URL file, String name,
                          boolean supportsSoftness,
                          boolean supports3D,
                          int softnessType, double baseSpacing, double base3DSpacing) {
        this.file = file;
        this.name = name;
        this.supportsSoftness = supportsSoftness;
        this.supports3D = supports3D;
        this.softnessType = softnessType;
        if (baseSpacing > 0) {
            this.baseSpacing = baseSpacing;
        }
        if (base3DSpacing > 0) {
            this.base3DSpacing = base3DSpacing;
        }
        // With no file, nothing is read and brush stays unset.
        if (file == null) {
            return;
        }
        InputStream in = null;
        // The stream is opened before the zip attempt so the plain XML fallback can parse it; the
        // zip reader works from the URL itself.
        try {
            in = file.openStream();
            XMLTag tag;
            Hashtable resources = null;
            try {
                // In the zipped form, the main tag and the resource map both feed member
                // construction below; any exception here falls through to parsing the stream as
                // plain XML.
                XMLZipReader reader = new XMLZipReader(file, -1, null,
                        new String[]{"large_preview.png", "preview.png"}, null);
                reader.read();
                tag = reader.getMainTag();
                resources = reader.resourceMap;
            } catch (Exception ex) {
                // not a zipped document; fall back to plain XML
                try {
                    XMLParser parser = new XMLParser(in);
                    tag = parser.getTags();
                    resources = new Hashtable();
                } catch (Exception ex2) {
                    in.close();
                    return;
                }
            }
            // The root may be wrapped in an "xml" tag or may be the parent itself; either way a
            // "document" child with a "type" child must exist.
            XMLTag t = (XMLTag) tag.getTag("xml");
            if (t == null) {
                t = tag;
            }
            XMLTag document = (XMLTag) t.getTag("document");
            XMLTag type = (XMLTag) document.getTag("type");
            VisualMember m = null;
            // A canvas document is converted into a member, but a type that VisualMember supports
            // directly replaces that result in the next check.
            if (type.getValue().equals("canvas")) {
                VisualCanvas vc = new VisualCanvas(document, resources, false, null, null);
                m = vc.convertToVisualMember(true);
            }
            if (VisualMember.supportsXMLType(type.getValue())) {
                m = VisualMember.createVisualMember(document, resources, null);
            }
            // This exception is caught just below and only printed, so an unsupported type leaves
            // brush unset instead of failing construction.
            if (m == null) {
                throw new RuntimeException("Unsupported object of type: \"" +
                                           type.getValue() + "\"");
            }
            brush = m;
            brush.setLocked(false);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Runs after both the success and the failure path; a failure while closing is ignored.
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ex1) {
        }
    }

    public String getName() {
        return name;
    }

    public Dimension getDimension() {
        return new Dimension(width, height);
    }

    public boolean hasSoftness() {
        return supportsSoftness;
    }

    public boolean has3D() {
        return supports3D;
    }

    public boolean get3D() {
        return current3D;
    }

    public float getSoftness() {
        return softness;
    }

    public void set3D(boolean b) {
        current3D = b;
    }

    public void setSoftness(float softness) {
        this.softness = softness;
    }

    /**
     * For a group, only the first child's outline defines the shape, transformed by t when one is
     * given. For any other member, its own transform is swapped for t, the outline is read, and
     * then the original transform is put back so the shared member is left as it was.
     */
    public Shape getOutline(AffineTransform t) {
        Shape s = null;
        if (brush instanceof VisualGroup) {
            VisualGroup g = (VisualGroup) brush;
            g.clearCachedImage();
            VisualMember m = (VisualMember) g.getChildAt(0);
            Area a = new Area(m.getOutline());
            if (t != null) {
                s = a.createTransformedArea(t);
            } else {
                s = a;
            }
        } else {
            AffineTransform c = brush.getTransform();
            if (t != null) {
                brush.setTransform(t);
            }
            s = brush.getOutline();
            brush.setTransform(c);
        }
        return s;
    }

    public BufferedImage getImage(BufferedImage image, Paint fill) {
        Paint currentFill = fill;
        // With no image supplied, a width × height ARGB image (100 × 100 by default) is checked
        // out from ImageUtilities.
        if (image == null) {
            image = ImageUtilities.checkoutImage(width, height,
                    BufferedImage.TYPE_INT_ARGB);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        float bsoftness = this.softness;
        // Images of 6 pixels or less on a side ignore softness and keep the plain fill.
        if (w <= 6 || h <= 6) {
            bsoftness = 0;
        }
        if (fill instanceof Color && bsoftness > 0) {
            // soft edges: gradient from the solid color out to full transparency
            Color begin = (Color) fill;
            Color end = new Color(begin.getRed(), begin.getGreen(),
                                   begin.getBlue(), 100);
            Color end2 = new Color(begin.getRed(), begin.getGreen(),
                                   begin.getBlue(), 0);
            Color[] span = new Color[] { begin, begin, end, end2  };
            // Example: softness 0.25 gives stops {0.75, 0.25, 0.25}. Softness 1 gives innerStop 0,
            // which is raised to 0.001, and outerStop 1; the floors keep both stops above zero.
            float innerStop = 1 - 1 * bsoftness;
            float outerStop = 1 * bsoftness;
            if (innerStop <= 0) {
                innerStop = 0.001f;
            }
            if (outerStop <= 0) {
                outerStop = 0.001f;
            }
            float[] stops = {innerStop , outerStop, outerStop};
            if (softnessType == SOFTNESS_RADIAL) {
                currentFill = new RadialGradientPaintExt(brush.getBounds(), span,
                        stops);
            } else if (softnessType == SOFTNESS_DIAMOND) {
                currentFill = new DiamondGradientPaintExt(brush.getBounds(), span,
                        stops);
            } else if (softnessType == SOFTNESS_MAX_RADIAL) {
                // Expands the bounds to a square on the longer side, centred on the shorter axis.
                // Example: bounds x=10, y=0, w=20, h=40 give maxSide 40 > 20, so nr = (10 − 20 +
                // 10, 0, 40, 40) = (0, 0, 40, 40).
                Rectangle2D or = brush.getBounds();
                double maxSide = Math.max(or.getWidth(), or.getHeight());
                Rectangle2D nr;
                if (maxSide > or.getWidth()) {
                    nr = new Rectangle2D.Double(or.getX() - (maxSide / 2.0) +
                                                (or.getWidth() / 2.0), or.getY(),
                                                maxSide, maxSide);
                } else {
                    nr = new Rectangle2D.Double(or.getX(), or.getY() -
                                                (maxSide / 2.0) +
                                                (or.getHeight() / 2.0),
                                                maxSide, maxSide);
                }
                currentFill = new RadialGradientPaintExt(nr, span, stops);
            }
        }
        if (brush instanceof VisualGroup) {
            VisualGroup g = (VisualGroup) brush;
            g.clearCachedImage();
            // Only the first child takes the fill, or, when that child is itself a group, each of
            // its real children; children from index 1 onward are only shown or hidden.
            if (g.getChildAt(0) instanceof Fillable) {
                // A group whose name contains either substring gets the diamond gradient's first
                // colour as a solid fill instead of the gradient.
                if ((brush.getName().indexOf("new3d") != -1 ||
                     brush.getName().indexOf("00vert3d") != -1) &&
                    (currentFill instanceof DiamondGradientPaintExt)) {
                    currentFill = ((DiamondGradientPaintExt) (currentFill)).
                                  getColors()[0];
                }
                ((Fillable) g.getChildAt(0)).setFill(currentFill);
            }
            if (g.getChildAt(0) instanceof HasStroke) {
                ((HasStroke) g.getChildAt(0)).setStrokePaint(currentFill);
            }
            if (g.getChildAt(0) instanceof VisualGroup) {
                VisualGroup vg = (VisualGroup) g.getChildAt(0);
                int gc = vg.getRealChildCount();
                for (int k = 0; k < gc; k++) {
                    if (vg.getChildAt(k) instanceof Fillable) {
                        ((Fillable) vg.getChildAt(k)).setFill(currentFill);
                    }
                    if (vg.getChildAt(k) instanceof HasStroke) {
                        ((HasStroke) vg.getChildAt(k)).setStrokePaint(currentFill);
                    }
                }
            }
            // Children after the first draw only when 3D is on.
            int c = g.getRealChildCount();
            for (int j = 1; j < c; j++) {
                ((VisualMember) g.getChildAt(j)).setVisible(current3D);
            }
        } else if (brush instanceof Fillable) {
            ((Fillable) brush).setFill(currentFill);
        } else if (brush instanceof HasStroke) {
            ((HasStroke) brush).setStrokePaint(currentFill);
        }
        Graphics2D g = image.createGraphics();
        g.setRenderingHints(VisualComponent.qualityHints);
        g.setPaint(fill);
        // The Clear composite wipes every pixel to transparent, so a reused image starts empty
        // before the brush is drawn.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, w, h);
        Color c = g.getColor();
        Composite comp = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0));
        g.setPaint(fill);
        g.fillRect(0, 0, w, h);
        g.setComposite(comp);
        g.setColor(c);
        // Normal source-over blending is restored so the brush composites over the cleared image.
        g.setComposite(AlphaComposite.SrcOver);
        if (w > 3 && h > 3) {
            Rectangle2D brushRect = brush.getBounds(true);
            // The scale is min(w, h) divided by the brush's longer side, then the result is
            // centred. Example: a 100 × 60 image and 50 × 25 bounds give ratio 60 / 50 = 1.2, so
            // nw = 60, nh = 30, nx = 20, ny = 15.
            double z = (double) Math.min(w, h);
            double ratio = z / Math.max(brushRect.getWidth(),
                    brushRect.getHeight());
            double nw = (brushRect.getWidth()) * (ratio);
            double nh = (brushRect.getHeight()) * (ratio);
            double nx = (w - nw) * 0.5;
            double ny = (h - nh) * 0.5;
            Rectangle2D nr = new Rectangle2D.Double(nx, ny, nw, nh);
            AffineTransform t = AffineTransformUtils.createTransform(brushRect, nr);
            g.setTransform(t);
            brush.paint(g, false, true, false);
        } else {
            g.fillRect(0, 0, w, h);
        }
        g.dispose();
        return image;
    }

    /**
     * 3D mode returns base3DSpacing unchanged; otherwise spacing grows with softness. Example: the
     * default 0.015 at softness 0.5 gives 0.015 + 0.0075 = 0.0225.
     */
    public double calculateSpacing() {
        if (has3D() && get3D()) {
            return base3DSpacing;
        } else {
            return baseSpacing + baseSpacing * softness;
        }
    }
}
