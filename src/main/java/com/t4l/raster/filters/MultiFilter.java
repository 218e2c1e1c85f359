/*
 * Adjusts the colors of single colors, gradient and texture paints, whole images and trees of
 * visual members by shifting hue, saturation and brightness, remapping each channel through a
 * contrast lookup table and adding a lightness offset. Images can also have pixels near a key
 * color made transparent, then be sharpened or blurred with a 3x3 convolution. Visual members are
 * walked through their groups, and for each fillable member the first fill seen is cached under
 * the member's ID, so later calls filter that cached fill rather than an already filtered one.
 * Texture images are likewise restored from a saved copy before being filtered in place. The
 * settings can be written to a name=value string and read back from one.
 */
package com.t4l.raster.filters;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Closet;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

import javax.swing.tree.TreeNode;

public class MultiFilter extends  ImageFilter {
	/**
	 * When set, only the image path keys pixels out; colors and gradient stops filtered through
	 * filterColor are never keyed.
	 */
	public boolean chromaKeying = false;
	public Color chromaKeyColor = null;
	/**
	 * Runs from -1 to 1 and sets the keying tolerance; at -1 or below the thresholds are zero or
	 * negative, so nothing is keyed.
	 */
	public float chromaRange = -0.5f;
	public float lightness = 0f; // negative or positive
	/**
	 * Halved and added to the HSB brightness, which is then clamped to 0..1, so 1 adds at most
	 * 0.5.
	 */
	public float brightness = 0f; // negative or positive
	/**
	 * Negated before the contrast table is built: positive values spread channels away from 128,
	 * negative values pull them toward it.
	 */
	public float contrast = 0f; // negative or positive
	public float saturate = 0f; // negative or positive
	/**
	 * Halved and added to the hue, which is then wrapped once into 0..1, so plus or minus 1 turns
	 * the hue by half a circle.
	 */
	public float hue = 0f; // negative or positive
	/**
	 * Zero skips the convolution step entirely.
	 */
	public float sharpen = 0f; // negative blurs, positive sharpens

	/**
	 * Chooses between keying on U/V chrominance distance and keying on circular hue distance.
	 */
	public boolean chromaUseYUV = true;
	public boolean chromaDefaults = false;
	/**
	 * Read and written only through the accessors and the string form.
	 */
	boolean globalKey = false;

	public MultiFilter() {
	}

	public MultiFilter(float sharpen, float brightness, float contrast,
			float hue, float saturate) {
		this.sharpen = sharpen;
		this.brightness = brightness;
		this.contrast = contrast;
		this.hue = hue;
		this.saturate = saturate;
	}

	/**
	 * Each value falls in [-1, 1); lightness and the chroma settings are left unchanged.
	 */
	public void randomize() {
		sharpen = (float) (Math.random() * 2 - 1); // negative or positive
		brightness = (float) (Math.random() * 2 - 1); // negative or positive
		contrast = (float) (Math.random() * 2 - 1); // negative or positive
		hue = (float) (Math.random() * 2 - 1); // negative or positive
		saturate = (float) (Math.random() * 2 - 1); // negative or positive
	}

	/**
	 * Used as the name field in toString.
	 */
	public String getName() {
		return "fxMulti";
	}

    /**
     * Maps a member ID, as a string, to that member's own table; its original fill is stored under
     * the fillable key.
     */
    Hashtable memberTable = new Hashtable();
    /**
     * Key for a member's first-seen fill inside its per-member table.
     */
    String fillable = "fillable.key";
    String backgroundfillable = "backgroundfillable.key";
    String hasstroke = "hasstroke.key";
    /**
     * Maps each texture image to a copy of its pixels taken before it was first filtered.
     */
    Hashtable textureTable = new Hashtable();

    /**
     * Children that are not VisualMembers are skipped; nested groups are reached because filter
     * hands groups back here.
     */
    private void filterGroup(VisualGroup g) {
        TreeNode[] c = g.getChildArray();
        for(int i =0; i<c.length;i++) {
            if(c[i] instanceof VisualMember) {
                filter((VisualMember)c[i]);
            }
        }
    }

    /**
     * A table is created for every non-group member on first sight, including members that are not
     * Fillable.
     */
    public void filter(VisualMember member) {
        if(member instanceof VisualGroup) {
            filterGroup((VisualGroup) member);
            return;
        }
        Hashtable colorTable = null;
        if(memberTable.containsKey(member.getID()+"")) {
            colorTable = (Hashtable)memberTable.get(member.getID()+"");
        } else {
            colorTable = new Hashtable();
            memberTable.put(member.getID()+"", colorTable);
        }
        if(member instanceof Fillable) {
            Paint fill = null;
            // the original fill is kept so repeated filtering starts from it
            if(colorTable.containsKey(fillable)) {
                fill = (Paint) colorTable.get(fillable);
            } else {
                fill = ((Fillable)member).getFill();
                colorTable.put(fillable,fill);
            }
            ((Fillable)member).setFill(filterPaint(fill));
        }
    }
    /**
     * The first matching instanceof branch wins, so the order of these checks decides which
     * constructor rebuilds a paint that matches more than one type.
     */
    private Paint filterPaint(Paint p) {
        if(p==null) {
            return null;
        }
        if(p instanceof CircularGradientPaintExt) {
            CircularGradientPaintExt g = (CircularGradientPaintExt)p;
            // filterColors overwrites the entries of the array it is given and returns that same
            // array, which is then passed to the new paint.
            Color[] c = filterColors(g.getColors());
            return new CircularGradientPaintExt(g.getPoint1(), g.getPoint2(), c, g.getIntervals(), g.getTransform());
        }
        if(p instanceof RadialGradientPaintExt) {
            RadialGradientPaintExt g = (RadialGradientPaintExt)p;
            Color[] c = filterColors(g.getColors());
            return new RadialGradientPaintExt(g.getBounds(), c, g.getIntervals(), g.getTransform());
        }
        if(p instanceof AngularGradientPaint) {
            AngularGradientPaint g = (AngularGradientPaint)p;
            Color[] c = filterColors(g.getColors());
            return new AngularGradientPaint(g.getCenter(), g.getPoint2(), c, g.getIntervals(),g.getTransform());
        }
        if(p instanceof GradientPaintExt) {
            GradientPaintExt g = (GradientPaintExt)p;
            Color[] c = filterColors(g.getColors());
            return new GradientPaintExt(g.getStart(), g.getEnd(), g.getIntervals(),c,g.isCyclic(), g.getTransform());
        }
        // Colors come back as new Color objects with the same alpha.
        if(p instanceof Color) {
            return filterColor((Color)p);
        }
        if(p instanceof CachingTexturePaint) {
            CachingTexturePaint g = (CachingTexturePaint) p;
            // Texture images are filtered in place and the same paint object is returned; each
            // image is first restored from a saved copy, so repeated calls start from the original.
            restoreTexture(g.getImage());
            filter(g.getImage());
        } else if(p instanceof TexturePaint) {
            TexturePaint g = (TexturePaint) p;
            restoreTexture(g.getImage());
            filter(g.getImage());
        }
        // Texture paints, and any paint type not matched above, come back as the same object;
        // unmatched types are left untouched.
        return p;
    }

    /**
     * On the first call the image's pixels are copied (copyData(null) allocates a new raster); on
     * later calls that copy is written back, so adjustments do not build up across calls.
     */
    private void restoreTexture(BufferedImage bi) {
        BufferedImage original = (BufferedImage) textureTable.get(bi);
        if(original == null) {
            textureTable.put(bi, new BufferedImage(bi.getColorModel(), bi.copyData(null), bi.isAlphaPremultiplied(), null));
        } else {
            bi.setData(original.getRaster());
        }
    }

    /**
     * Changes the array in place and returns it for chaining.
     */
    private Color[] filterColors(Color[] color) {
        for(int i =0; i<color.length; i++) {
            color[i] = filterColor(color[i]);
        }
        return color;
    }

    /**
     * Runs the same hue, saturation, brightness, contrast and lightness steps as the image loop on
     * one color, with no keying or convolution. For pure red (255,0,0) with hue 0.2: hueT is 0,
     * huef is 0.1, ha is 0.6 (case 0), t is 0.6, giving (255,153,0) at zero contrast and
     * lightness.
     */
    private Color filterColor(Color color) {
        float calc_hue = hue * (.5f);
        float calc_sat = saturate * (.5f);
        float calc_bri = brightness * (.5f);
        float calc_contrast = -contrast;

		// Returns at once when the table already matches this contrast, so per-color calls stay
		// cheap.
		buildCtable(calc_contrast);

        float huef = 0, satf = 0, brif = 0;

        int alpha = color.getAlpha();
        int r  = color.getRed(),
            g = color.getGreen(),
            b = color.getBlue();

        int cmax = (r>g)?r:g;
        if (b>cmax) cmax = b;
        int cmin = (r<g)?r:g;
        if (b<cmin) cmin = b;

        // HSB brightness is the largest channel over 255.
        float brightnessT = ((float) cmax)/255.0f;

        float saturationT;
        // Saturation is the channel spread over the maximum; black has cmax 0 and gets saturation
        // 0.
        if (cmax!=0)
            saturationT = ((float) (cmax-cmin))/((float) cmax);
        else
            saturationT = 0;

        float hueT;
        if (saturationT == 0)
            hueT = 0;
        else {
            // Each channel's distance from the maximum is scaled by the spread; the sector offsets
            // 0, 2 and 4 pick red, green or blue as the dominant channel. For (255,0,128): bluec
            // is 0.498 and greenc is 1, so hueT is -0.502/6, which wraps to about 0.916.
            float redc = ((float) (cmax-r))/((float) (cmax-cmin));
            float greenc = ((float) (cmax-g))/((float) (cmax-cmin));
            float bluec = ((float) (cmax-b))/((float) (cmax-cmin));

            if (r == cmax)
                hueT = bluec - greenc;
            else if (g == cmax)
                hueT = 2f + redc - bluec;
            else
                hueT = 4f + greenc - redc;

            hueT /= 6f;
            if (hueT < 0)
                hueT = hueT + 1f;
        }

        huef = hueT + calc_hue;
        satf = saturationT + calc_sat;
        brif = brightnessT + calc_bri;

        // begin hsb2rgb
            if (huef < 0)
                huef = huef + 1f;
            // A single wrap is enough for hue settings within -1..1, because calc_hue then stays
            // within plus or minus 0.5. A huef of exactly 1 maps to sector 0 below.
            if (huef > 1)
                huef = huef - 1f;
            if (satf < 0)
                satf = 0;
            if (satf > 1)
                satf = 1;
            if (brif < 0)
                brif = 0;
            if (brif > 1)
                brif = 1;

            // No saturation gives a gray whose three channels all equal the brightness.
            if (satf == 0) {
                b = g = r = (int) (brif * 255.0f + 0.5f);
            } else {
                // ha lies in [0,6), so its integer part selects one of the six cases. p, q and t
                // lie in 0..1, so every channel lands in 0..255 and is a valid ctable index.
                float ha = (huef - (int) huef) * 6f;
                float f = ha - (int) ha;
                float p = brif * (1f - satf);
                float q = brif * (1f - satf * f);
                float t = brif * (1f - (satf * (1f - f)));
                switch ((int) ha) {
                case 0:
                    r = (int) (brif * 255.0f + 0.5f);
                    g = (int) (t * 255.0f + 0.5f);
                    b = (int) (p * 255.0f + 0.5f);
                    break;
                case 1:
                    r = (int) (q * 255.0f + 0.5f);
                    g = (int) (brif * 255.0f + 0.5f);
                    b = (int) (p * 255.0f + 0.5f);
                    break;
                case 2:
                    r = (int) (p * 255.0f + 0.5f);
                    g = (int) (brif * 255.0f + 0.5f);
                    b = (int) (t * 255.0f + 0.5f);
                    break;
                case 3:
                    r = (int) (p * 255.0f + 0.5f);
                    g = (int) (q * 255.0f + 0.5f);
                    b = (int) (brif * 255.0f + 0.5f);
                    break;
                case 4:
                    r = (int) (t * 255.0f + 0.5f);
                    g = (int) (p * 255.0f + 0.5f);
                    b = (int) (brif * 255.0f + 0.5f);
                    break;
                case 5:
                    r = (int) (brif * 255.0f + 0.5f);
                    g = (int) (p * 255.0f + 0.5f);
                    b = (int) (q * 255.0f + 0.5f);
                    break;
                }
            }
        // end hsb2rgb
        r = (int) (ctable[r] + (255f * lightness));
		g = (int) (ctable[g] + (255f * lightness));
		b = (int) (ctable[b] + (255f * lightness));
		// Lightness can push a value past 0..255; for example lightness 0.5 adds 127.5, so 153
		// becomes 280 and is clamped here to 255.
		r = ((r < 0) ? 0 : ((r > 255) ? 255 : r));
		g = ((g < 0) ? 0 : ((g > 255) ? 255 : g));
		b = ((b < 0) ? 0 : ((b > 255) ? 255 : b));

        // Alpha is carried over unchanged from the input color.
        return new Color(r,g,b,alpha);

    }

	/**
	 * Works on the image in place and holds its lock throughout. Pixels are read as packed ARGB
	 * ints, one per element, so the raster needs that layout, as TYPE_INT_ARGB has.
	 */
	public void filter(BufferedImage bi) {
        synchronized(bi) {
            float chromaHue = 0;
            float chromaYUV[] = new float[3];
            // Green is used as the key when no color is set, but the pixel loop also requires
            // chromaKeyColor to be non-null before keying, so with a null color no pixel is keyed.
            if (chromaKeying) {
                Color tcColor = chromaKeyColor;
                if (tcColor == null) {
                    tcColor = Color.green;
                }
                float HSB[] = Color.RGBtoHSB(tcColor.getRed(), tcColor
                        .getGreen(), tcColor.getBlue(), null);
                chromaHue = HSB[0];
                rgb2yuv(tcColor.getRed(), tcColor.getGreen(), tcColor.getBlue(),
                        chromaYUV);
            }
            // convert chromaRange from -1/+1 to 0/1
            float calc_chromarange = (((chromaRange + 1) * .5f) * .1f);
            // At the default -0.5 the mapped value is 0.25, giving a hue threshold of 0.025 and a
            // U/V threshold of 31.875.
            float calc_chromarange_YUV = (255f * (((chromaRange + 1) * .5f) * .5f));
            float calc_hue = hue * (.5f);
            float calc_sat = saturate * (.5f);
            float calc_bri = brightness * (.5f);
            float calc_contrast = -contrast;

            // Built once here, before the loop, because every pixel shares the same contrast.
            buildCtable(calc_contrast);

            float huef = 0, satf = 0, brif = 0;

            int width = bi.getWidth();
            int height = bi.getHeight();
            WritableRaster raster = bi.getRaster();
            int arraySize = width * height;
            // A borrowed buffer; it is handed back with putIntArray after the pixels are written,
            // and must not be used after that.
            int[] savePixels = Closet.getIntArray(arraySize);
            raster.getDataElements(0, 0, width, height, savePixels);
            for (int i = 0; i < savePixels.length; i++) {
                int pixel = savePixels[i];
                // Unpacks alpha, red, green and blue from bits 24, 16, 8 and 0.
                int alpha = (pixel >> 24) & 0xff;
                int r = (pixel >> 16) & 0xff,
                g = (pixel >> 8) & 0xff,
                b = (pixel >> 0) & 0xff;

                int cmax = (r>g)?r:g;
                if (b>cmax) cmax = b;
                int cmin = (r<g)?r:g;
                if (b<cmin) cmin = b;

                float brightnessT = ((float) cmax)/255.0f;

                float saturationT;
                if (cmax!=0)
                    saturationT = ((float) (cmax-cmin))/((float) cmax);
                else
                    saturationT = 0;

                float hueT;
                if (saturationT == 0)
                    hueT = 0;
                else {
                    float redc = ((float) (cmax-r))/((float) (cmax-cmin));
                    float greenc = ((float) (cmax-g))/((float) (cmax-cmin));
                    float bluec = ((float) (cmax-b))/((float) (cmax-cmin));

                    if (r == cmax)
                        hueT = bluec - greenc;
                    else if (g == cmax)
                        hueT = 2f + redc - bluec;
                    else
                        hueT = 4f + greenc - redc;

                    hueT /= 6f;
                    if (hueT < 0)
                        hueT = hueT + 1f;
                }

                boolean chromaSet = false;
                if (chromaKeying && chromaKeyColor != null) {
                    if (chromaUseYUV) {
                        // The Y term only feeds U and V; a pixel is keyed when both chrominance
                        // differences are under the threshold. For a green key (0,255,0), U is
                        // about -73.6 and V about -131.3.
                        float y = 0.299f * r + 0.587f * g + 0.114f * b;
                        float u = (b - y) * 0.492f;
                        float v = (r - y) * 0.877f;

                        float ud,vd;

                        if (u>chromaYUV[1]) ud = u - chromaYUV[1]; else ud = chromaYUV[1] - u;
                        if (v>chromaYUV[2]) vd = v - chromaYUV[2]; else vd = chromaYUV[2] - v;

                        if( (ud < calc_chromarange_YUV) && (vd < calc_chromarange_YUV)) {
                            // Keyed pixels become fully transparent black and skip the color
                            // adjustment below.
                            savePixels[i] = 0; // transparent
                            chromaSet = true;
                        }
                    } else {
                        // begin chromarange
                            float d;
                            // The hue distance is taken around the circle. With key hue 0.95 and
                            // pixel hue 0.02, d is 0.93, becomes 0.07, and is not keyed against
                            // 0.025. Gray pixels have hueT 0, so they are compared as if red.
                            if (chromaHue > hueT)
                                d = chromaHue - hueT;
                            else
                                d = hueT - chromaHue;

                            if (d > .5) d = 1 - d;
                            if (d > .5) d = 1 - d;

                            if (d < calc_chromarange) {
                               savePixels[i] = 0; // transparent
                               chromaSet = true;
                           }
                    }
                }

                // Same adjustment steps as filterColor, inlined per pixel.
                if (chromaSet == false) {
                    // begin hsb2rgb
                        huef = hueT + calc_hue;
                        satf = saturationT + calc_sat;
                        brif = brightnessT + calc_bri;

                        if (huef < 0)
                            huef = huef + 1f;
                        if (huef > 1)
                            huef = huef - 1f;
                        if (satf < 0)
                            satf = 0;
                        if (satf > 1)
                            satf = 1;
                        if (brif < 0)
                            brif = 0;
                        if (brif > 1)
                            brif = 1;

                        if (satf == 0) {
                            b = g = r = (int) (brif * 255.0f + 0.5f);
                        } else {
                            float ha = (huef - (int) huef) * 6f;
                            float f = ha - (int) ha;
                            float p = brif * (1f - satf);
                            float q = brif * (1f - satf * f);
                            float t = brif * (1f - (satf * (1f - f)));
                            switch ((int) ha) {
                            case 0:
                                r = (int) (brif * 255.0f + 0.5f);
                                g = (int) (t * 255.0f + 0.5f);
                                b = (int) (p * 255.0f + 0.5f);
                                break;
                            case 1:
                                r = (int) (q * 255.0f + 0.5f);
                                g = (int) (brif * 255.0f + 0.5f);
                                b = (int) (p * 255.0f + 0.5f);
                                break;
                            case 2:
                                r = (int) (p * 255.0f + 0.5f);
                                g = (int) (brif * 255.0f + 0.5f);
                                b = (int) (t * 255.0f + 0.5f);
                                break;
                            case 3:
                                r = (int) (p * 255.0f + 0.5f);
                                g = (int) (q * 255.0f + 0.5f);
                                b = (int) (brif * 255.0f + 0.5f);
                                break;
                            case 4:
                                r = (int) (t * 255.0f + 0.5f);
                                g = (int) (p * 255.0f + 0.5f);
                                b = (int) (brif * 255.0f + 0.5f);
                                break;
                            case 5:
                                r = (int) (brif * 255.0f + 0.5f);
                                g = (int) (p * 255.0f + 0.5f);
                                b = (int) (q * 255.0f + 0.5f);
                                break;
                            }
                        }
                    // end hsb2rgb

                    // AFTER doing HSBRGB, do clookup
                    r = (int) (ctable[r] + (255f * lightness));
                    g = (int) (ctable[g] + (255f * lightness));
                    b = (int) (ctable[b] + (255f * lightness));
                    r = ((r < 0) ? 0 : ((r > 255) ? 255 : r));
                    g = ((g < 0) ? 0 : ((g > 255) ? 255 : g));
                    b = ((b < 0) ? 0 : ((b > 255) ? 255 : b));

                    // Repacks the pixel with its original alpha.
                    int rgb = alpha << 24 | r << 16 | g << 8 | b << 0;
                    savePixels[i] = rgb;
                }
            }
            raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(),
                    savePixels);
            Closet.putIntArray(savePixels);

            ConvolveOp op = null;
            // Positive values give a kernel with a zero corner, a side of -2 times sharpen and a
            // center of 1 plus 8 times sharpen, whose weights add up to 1; for example, sharpen
            // 0.5 gives a side of -1 and a center of 5.
            if (sharpen != 0) {
                Kernel kernel = null;
                if (sharpen > 0) {
                    // high-frequency pass or sharpen

                    float center = 1;

                    float corner = 0;
                    float side = 0;

                    // convert 0 to 1 to 0 to -2
                    side = ((sharpen * 100f) / -50f);
                    center = (corner * -4f) + (side * -4f) + center;

                    float[] elements = { corner, side, corner, side, center,
                            side, corner, side, corner };
                    kernel = new Kernel(3, 3, elements);
                } else if (sharpen < 0) {
                    // low frequency pass or blur
                    float edge = -sharpen / 10f;
                    // The weights add up to -sharpen: at -1 they are 0.1 at the edges and 0.2 at
                    // the center and sum to 1, while at -0.5 they sum to 0.5 and also halve the
                    // pixel values.
                    float center = -sharpen / 5f;
                    float[] elements = { edge, edge, edge, edge, center, edge, edge,
                            edge, edge };
                    kernel = new Kernel(3, 3, elements);
                }

                // EDGE_ZERO_FILL leaves the one-pixel border of the destination at zero, which is
                // transparent black in ARGB.
                op = new ConvolveOp(kernel, ConvolveOp.EDGE_ZERO_FILL, null);
                // The temporary image is borrowed from ImageUtilities and handed back with
                // checkinImage once it has been drawn.
                BufferedImage destination = ImageUtilities
                        .checkoutImage(bi.getWidth(), bi.getHeight(),
                                BufferedImage.TYPE_INT_ARGB);
                op.filter(bi, destination);
                // copy the filtered result back into the source image
                Graphics2D g2 = bi.createGraphics();
                // The default composite is source-over, so the convolved pixels are blended over
                // the existing ones; where the destination border is transparent, the original
                // edge pixels stay visible.
                g2.drawImage(destination, 0, 0, null);
                g2.dispose();
                
                ImageUtilities.checkinImage(destination);
            }

            return;
        }
	}
	/**
	 * A 256-entry map from channel value to contrast-adjusted value, shared by filterColor and the
	 * image loop; ctable_contrast records the argument it was last built for.
	 */
	int[] ctable = null;
	float ctable_contrast = 0;

	/**
	 * On first use, ctable_contrast is set to c - 1 so that it differs from c and the table is
	 * always filled.
	 */
	private void buildCtable(float c) {
		if (ctable == null) {
			ctable = new int[256];
			ctable_contrast = c - 1;
		}

		// the table only needs rebuilding when the contrast changes
		if (c == ctable_contrast)
			return;

		// (255f * c) / 255f reduces to c, so each entry moves by |128 - i| times c toward 128.
		// With contrast -1 (c = 1) every entry becomes 128; with contrast 0.5 (c = -0.5) entry 0
		// becomes -64 and entry 255 becomes 318, and callers clamp these afterwards.
		for (int i = 0; i < 128; i++) {
			ctable[i] = (int) (i + (Math.abs(128 - i) * (255f * c) / 255f));
		}
		for (int i = 128; i <= 255; i++) {
			ctable[i] = (int) (i - (Math.abs(128 - i) * (255f * c) / 255f));

		}
		ctable_contrast = c;
	}


	/**
	 * Copies the adjustment and keying values into a fresh instance. chromaUseYUV, chromaDefaults,
	 * globalKey and the cached member, texture and contrast tables are not copied and start at
	 * their defaults; the key color reference is shared.
	 */
	public Object clone() throws CloneNotSupportedException {

		MultiFilter mf = new MultiFilter();
		mf.chromaKeyColor = this.chromaKeyColor;
		mf.chromaKeying = this.chromaKeying;
		mf.chromaRange = this.chromaRange;
		mf.sharpen = this.sharpen;
		mf.brightness = this.brightness;
		mf.contrast = this.contrast;
		mf.hue = this.hue;
		mf.saturate = this.saturate;
		mf.lightness = this.lightness;

		return mf;
	}
	/**
	 * @return Returns the sharpen.
	 */
	public float getSharpen() {
		return sharpen;
	}

	/**
	 * @param sharpen
	 *            The sharpen to set.
	 */
	public void setSharpen(float sharpen) {
		this.sharpen = sharpen;
	}

	/**
	 * @return Returns the brightness.
	 */
	public float getBrightness() {
		return brightness;
	}

	/**
	 * @param brightness
	 *            The brightness to set.
	 */
	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	/**
	 * @return Returns the contrast.
	 */
	public float getContrast() {
		return contrast;
	}

	/**
	 * @param contrast
	 *            The contrast to set.
	 */
	public void setContrast(float contrast) {
		// No table work happens here; the contrast table is rebuilt at the next filter call once
		// the negated value differs from the cached one.
		this.contrast = contrast;
	}

	/**
	 * @return Returns the hue.
	 */
	public float getHue() {
		return hue;
	}

	/**
	 * @param hue
	 *            The hue to set.
	 */
	public void setHue(float hue) {
		this.hue = hue;
	}

	/**
	 * @return Returns the lightness.
	 */
	public float getLightness() {
		return lightness;
	}

	/**
	 * @param lightness
	 *            The lightness to set.
	 */
	public void setLightness(float lightness) {
		this.lightness = lightness;
	}

	/**
	 * @return Returns the saturate.
	 */
	public float getSaturate() {
		return saturate;
	}

	/**
	 * @param saturate
	 *            The saturate to set.
	 */
	public void setSaturate(float saturate) {
		this.saturate = saturate;
	}

	/**
	 * @return Returns the chromaKeyColor.
	 */
	public Color getChromaKeyColor() {
		return chromaKeyColor;
	}

	/**
	 * @param chromaKeyColor
	 *            The chromaKeyColor to set.
	 */
	public void setChromaKeyColor(Color chromaKeyColor) {
		this.chromaKeyColor = chromaKeyColor;
	}

	/**
	 * @return Returns the chromaRange.
	 */
	public float getChromaRange() {
		return chromaRange;
	}

	/**
	 * @param chromaRange
	 *            The chromaRange to set.
	 */
	public void setChromaRange(float chromaRange) {
		// The value is not range-checked; see the field for what values at or below -1 do.
		this.chromaRange = chromaRange;
	}

	/**
	 * @return Returns the chromaKeying.
	 */
	public boolean isChromaKeying() {
		return chromaKeying;
	}

	/**
	 * @param chromaKeying
	 *            The chromaKeying to set.
	 */
	public void setChromaKeying(boolean chromaKeying) {
		this.chromaKeying = chromaKeying;
	}

	/**
	 * @return Returns the chromaDefaults.
	 */
	public boolean isChromaDefaults() {
		return chromaDefaults;
	}

	/**
	 * @param chromaDefaults
	 *            The chromaDefaults to set.
	 */
	public void setChromaDefaults(boolean chromaDefaults) {
		this.chromaDefaults = chromaDefaults;
	}

	/**
	 * @return Returns the globalKey.
	 */
	public boolean isGlobalKey() {
		return globalKey;
	}

	/**
	 * @param globalKey
	 *            The globalKey to set.
	 */
	public void setGlobalKey(boolean globalKey) {
		this.globalKey = globalKey;
	}

	/**
	 * @return Returns the chromaUseYUV.
	 */
	public boolean isChromaUseYUV() {
		return chromaUseYUV;
	}

	/**
	 * @param chromaUseYUV
	 *            The chromaUseYUV to set.
	 */
	public void setChromaUseYUV(boolean chromaUseYUV) {
		this.chromaUseYUV = chromaUseYUV;
	}

	/**
	 * Writes space-separated name=value pairs; the key color appears as three components only when
	 * it is set, and its alpha is not written. chromaUseYUV is not included.
	 */
	public String toString() {
		if (chromaKeyColor == null)
			return "name=" + getName() + " chromaDefaults=" + chromaDefaults
					+ " chromaKeying=" + chromaKeying + " globalKey="
					+ globalKey + " chromaRange=" + chromaRange + " sharpen="
					+ sharpen + " brightness=" + brightness + " lightness="
					+ lightness + " contrast=" + contrast + " hue=" + hue
					+ " saturate=" + saturate;
		return "name=" + getName() + " chromaDefaults=" + chromaDefaults
				+ " chromaKeying=" + chromaKeying + " globalKey=" + globalKey
				+ " chromaKeyColor.red=" + chromaKeyColor.getRed()
				+ " chromaKeyColor.green=" + chromaKeyColor.getGreen()
				+ " chromaKeyColor.blue=" + chromaKeyColor.getBlue()
				+ " chromaRange=" + chromaRange + " sharpen=" + sharpen
				+ " brightness=" + brightness + " lightness=" + lightness
				+ " contrast=" + contrast + " hue=" + hue + " saturate="
				+ saturate;
	}

	/**
	 * Booleans become true only for the exact text "true". A malformed number stops parsing at
	 * that field, so earlier fields keep their new values and later ones keep their old ones. A
	 * missing float key passes null to Float.parseFloat, which throws NullPointerException, and
	 * that exception is not caught here. chromaUseYUV is not read.
	 */
	public void fromString(String string) {
		try {
			Hashtable hash = MiscIO.readTable(string);
			String ck = (String) hash.get("chromaKeying");
			this.chromaKeying = ((ck == null) ? false : ck.equals("true")) ? true
					: false;
			ck = (String) hash.get("chromaDefaults");
			this.chromaDefaults = ((ck == null) ? false : ck.equals("true")) ? true
					: false;
			ck = (String) hash.get("globalKey");
			this.globalKey = ((ck == null) ? false : ck.equals("true")) ? true
					: false;

			// Once red is present, green and blue must also parse, or a NumberFormatException ends
			// parsing here.
			if ((String) hash.get("chromaKeyColor.red") != null) {
				int r = Integer.parseInt((String) hash
						.get("chromaKeyColor.red"));
				int g = Integer.parseInt((String) hash
						.get("chromaKeyColor.green"));
				int b = Integer.parseInt((String) hash
						.get("chromaKeyColor.blue"));
				chromaKeyColor = new Color(r, g, b);
			}
			chromaRange = Float.parseFloat((String) hash.get("chromaRange"));
			sharpen = Float.parseFloat((String) hash.get("sharpen"));
			brightness = Float.parseFloat((String) hash.get("brightness"));
			lightness = Float.parseFloat((String) hash.get("lightness"));
			contrast = Float.parseFloat((String) hash.get("contrast"));
			hue = Float.parseFloat((String) hash.get("hue"));
			saturate = Float.parseFloat((String) hash.get("saturate"));
		} catch (NumberFormatException e) {
		}
	}


	/**
	 * Returns true only when obj is an instance of both Chromakey and MultiFilter and its keying
	 * flag, key color and range all match this filter's, with the range compared exactly; any
	 * other obj yields false.
	 */
	public boolean chromaEquals(Object obj) {
		if (obj instanceof Chromakey && obj instanceof MultiFilter) {
			if (obj instanceof Chromakey) {
				Chromakey ck = (Chromakey) obj;
				if ((ck.isChromaKeying() == this.isChromaKeying())
						&& (ck.getChromaKeyColor().equals(
								this.getChromaKeyColor()))
						&& ck.getChromaRange() == this.getChromaRange())
					return true;
			} else if (obj instanceof MultiFilter) {
				MultiFilter ck = (MultiFilter) obj;

				if ((ck.isChromaKeying() == this.isChromaKeying())
						&& (ck.getChromaKeyColor().equals(
								this.getChromaKeyColor()))
						&& ck.getChromaRange() == this.getChromaRange())
					return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Y uses the familiar 0.299, 0.587 and 0.114 luma weights; for 0..255 inputs U stays within
	 * about plus or minus 111 and V within about plus or minus 157. The array must hold at least
	 * three floats.
	 */
	void rgb2yuv(int r, int g, int b, float yuv[]) {
		float y = 0.299f * r + 0.587f * g + 0.114f * b;
		float u = (b - y) * 0.492f;
		float v = (r - y) * 0.877f;
		yuv[0] = y;
		yuv[1] = u;
		yuv[2] = v;
	}
}
