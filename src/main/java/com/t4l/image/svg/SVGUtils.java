/*
 * Turns SVG text values into Java2D objects: lengths with units or percentages, path data tokens,
 * rectangles, colors, opacities, and style and transform arguments. It also renders any paint
 * outside the supported set into a texture. All methods are static and share only the color name
 * list and the transparent color. parseRect relies on validateAttrib for default strings and on
 * parseUnit to resolve them. getValueFromTag falls back on getValueFromStyle. Public string fields
 * name the SVG elements, attributes, properties and path command letters.
 */
package com.t4l.image.svg;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.ColorList;
import com.t4l.awt.IsTexturePaint;
import com.t4l.xml.XMLAttribute;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds only static members, so it keeps no per-instance state.
 */
public class SVGUtils {


    /**
     * Paints accepted by supportedPaint come back as the same object. Any other paint is drawn
     * once into an ARGB image the size of r and wrapped, together with r, in a
     * CachingTexturePaint. For r at (10,20) sized 30.7x5, the image is 30x5.
     */
    public static Paint prepForSVG(Paint p, Rectangle2D r) {
        if (!SVGUtils.supportedPaint(p)) {
            // The bounds are truncated to ints, with width and height kept at least 1 for the
            // BufferedImage constructor.
            int x = (int)r.getX();
            int y = (int)r.getY();
            int w = Math.max(1, (int)r.getWidth());
            int h = Math.max(1, (int)r.getHeight());
            BufferedImage tfill =
                    new BufferedImage(
                        w, h,
                        BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = tfill.createGraphics();
            // The shift maps r's corner to pixel (0,0); without it, a rectangle away from the
            // origin would be filled outside the image and the texture would stay empty.
            g.translate(-x, -y);
            g.setPaint(p);
            g.fill(r);
            g.dispose();
            return new CachingTexturePaint(tfill, r);
        }
        return p;
    }

    /**
     * A null paint matches none of the instanceof tests and so returns false.
     */
    public static boolean supportedPaint(Paint p) {
        if (p instanceof Color) {
            return true;
        }
        if (p instanceof IsTexturePaint) {
            return true;
        }
        if (p instanceof GradientPaintExt) {
            return true;
        }
        if (p instanceof CircularGradientPaintExt) {
            return true;
        }
        return false;
    }

    /**
     * Returns Double.MIN_VALUE, the smallest positive double, when l is null or cannot be parsed.
     * axis picks which bounds dimension a percentage refers to, and a null axis counts as neither.
     * A percentage with null bounds goes to the unit branch: "50%" splits as "5" and "0%", matches
     * no unit, and the whole-string parse fails, giving MIN_VALUE.
     */
    public static double parseUnit(String l,
                              Rectangle2D bounds,
                              String axis) {
        double ret = Double.MIN_VALUE;
        if (l == null) {
            return ret;
        }
        if (axis == null) {
            axis = "";
        }
        // The percentage is scaled to a fraction, so "50%" gives p = 0.5; with bounds
        // width=200 on the width axis the result is 200*0.5 = 100.
        if (l.endsWith("%") && bounds != null) {
            String percent = l.substring(0, l.length() - 1);
            // This parse sits outside the try, so an unparsable percentage such as "a%" throws
            // NumberFormatException to the caller.
            double p = Double.parseDouble(percent) / 100.0;
            if (axis.equals(SVG_ATTRIB_WIDTH)) {
                ret = bounds.getWidth() * p;
            } else if (axis.equals(SVG_ATTRIB_HEIGHT)) {
                ret = bounds.getHeight() * p;
            } else {
                //This is some wierd math correction formula
                double wierdSVG =
                        (Math.sqrt(Math.pow(bounds.getWidth(), 2) + Math.pow(bounds.getHeight(), 2))) /
                        Math.sqrt(2);
                ret = wierdSVG * p;
            }
        } else {
            try {
                // Strings of two characters or fewer skip unit handling, since they cannot hold
                // both a number and a two-char suffix.
                if (l.length() > 2) {
                    //It's a 2-char suffix
                    String trimmed = l.substring(0, l.length() -2);
                    String unit = l.substring(l.length() - 2, l.length());
                    // "10pt" gives 10*1.25 = 12.5, "2pc" gives 2*15 = 30, and "1in" gives 90. A
                    // plain number longer than two characters also reaches here: for "100" the
                    // unit is "00", nothing matches, and the whole string parses to 100. The
                    // suffix "px" is not listed, so "12px" fails the whole-string parse and the
                    // result stays MIN_VALUE.
                    if (unit.equals("pt")) {
                        //Points are 1/72 of an inch, 90 of our "pixels" in an inch
                        ret = Double.parseDouble(trimmed) * (90.0/72.0);
                    } else if (unit.equals("pc")) {
                        //A pica is 12 points
                        ret = Double.parseDouble(trimmed) * (12.0 * (90.0/72.0));
                    } else if (unit.equals("mm")) {
                        //90 pixels in an inch, 25.4 milimeters in an inch
                        ret = Double.parseDouble(trimmed) * 3.543307;
                    } else if (unit.equals("cm")) {
                        //90 pixels in an inch, 2.54 centimeters in an inch
                        ret = Double.parseDouble(trimmed) * 35.43307;
                    } else if (unit.equals("in")) {
                        //90 pixels in an inch
                        ret = Double.parseDouble(trimmed) * (90.0);
                    } else {
                        //Ignore it, and try to just parse it.  Gracefully
                        //fail if you can't
                        ret = Double.parseDouble(l);
                    }
                } else {
                    //No suffix.  Parse it!
                    ret = Double.parseDouble(l);
                }
            } catch (NumberFormatException e) {
                //Couldn't parse it
            }
        }
        return ret;
    }


    /**
     * Splits path data into trimmed, non-blank tokens. Digits, '.' and a joined '-' extend the
     * current token, a comma ends it, and any other character ends it and starts the next. A
     * letter directly followed by a number stays attached: "M10,20L30,40" gives [M10, 20, L30,
     * 40], while "M 10 20" gives [M, 10, 20] because the space ends the letter's token.
     */
    public static String[] parsePath(String s) {
        Vector v = new Vector();
        String buffer = "";
        boolean n;
        for (int i = 0; i < s.length(); i++) {
            String cur = s.substring(i, i + 1);
            n = Character.isDigit(cur.charAt(0));
            if (!n) {
                // Dots are always appended, so "1.5.5" stays one token. An exponent letter splits
                // a number instead, so "1e5" becomes "1" and "e5".
                if (cur.equals(".")) {
                    buffer += cur;
                } else if (cur.equals(",")) {
                    if (!buffer.trim().equals("")) {
                    v.add(buffer.trim());
                    }
                    buffer = "";
                } else if (cur.equals("-")){
                    // The length check keeps a minus directly after a one-character non-digit
                    // buffer (such as a command letter) joined to it, so "M-5" stays a single token.
                    if (!buffer.trim().equals("")
                            && (buffer.length() > 1 || Character.isDigit(buffer.charAt(0)))) {
                        // "10-5" splits here into "10" and a new buffer starting with "-", giving
                        // "10" and "-5".
                        v.add(buffer.trim());
                        buffer = "";
                    }
                    buffer += cur;
                } else {
                    // Whitespace starts the next buffer too, but the trims remove it, which is why
                    // every add first checks the trimmed text for blankness.
                    if (!buffer.trim().equals("")) {
                        v.add(buffer.trim());
                    }
                    buffer = cur;
                }
            } else {
                buffer += cur;
            }
        }
        // Flushes the last token, which no following separator has ended.
        if (!buffer.trim().equals("")) {
            v.add(buffer.trim());
        }
        return (String[])v.toArray(new String[v.size()]);
    }



    /**
     * Each missing or valueless attribute of c defaults to the matching field of d written as a
     * string such as "200.0". parseUnit reads that string back through its unit branch: the unit
     * ".0" matches nothing, so the whole string parses. With d 200x100 and width="50%", width
     * becomes 200*0.5 = 100. Percentages for x and y use parseUnit's diagonal formula.
     */
    public static Rectangle2D parseRect(XMLTag t,
                              XMLTag c,
                              Rectangle2D d) {
        XMLAttribute aw     = c.getAttribute(SVG_ATTRIB_WIDTH);
        XMLAttribute ah     = c.getAttribute(SVG_ATTRIB_HEIGHT);
        XMLAttribute ax     = c.getAttribute(SVG_ATTRIB_X);
        XMLAttribute ay     = c.getAttribute(SVG_ATTRIB_Y);

        String vw       = validateAttrib(aw, "" + d.getWidth());
        String vh       = validateAttrib(ah, "" + d.getHeight());
        String vx       = validateAttrib(ax, "" + d.getX());
        String vy       = validateAttrib(ay, "" + d.getY());

        double width      = parseUnit(vw, d, SVG_ATTRIB_WIDTH);
        double height     = parseUnit(vh, d, SVG_ATTRIB_HEIGHT);
        double x      = parseUnit(vx, d, SVG_ATTRIB_X);
        double y      = parseUnit(vy, d, SVG_ATTRIB_Y);

        // A parsed zero width or height is treated as absent and replaced by the bounds value, so
        // an explicit width="0" cannot be expressed; an explicit x="0" or y="0" is kept. The
        // parse-failure value Double.MIN_VALUE is not zero and passes through.
        if (width == 0) {
            width = d.getWidth();
        }
        if (height == 0) {
            height = d.getHeight();
        }
        if (ax == null && x == 0) {
            x = d.getX();
        }
        if (ay == null && y == 0) {
            y = d.getY();
        }
        return new Rectangle2D.Double(x, y, width, height);
    }


    /**
     * Falls back to d when the attribute is absent or holds a null value.
     */
    public static String validateAttrib(XMLAttribute a, String d) {
        if (a == null) {
            return d;
        }
        if (a.getAttribute() == null) {
            return d;
        }
        return a.getAttribute();
    }

    /**
     * Named-color table that parseColor consults after the hex and rgb forms fail.
     */
    static ColorList colorList = ColorList.SVG;
    /**
     * Fully transparent black, which parseColor returns for "none".
     */
    public static Color transparent = new Color(0,0,0,0);

    /**
     * Tries these in order: null returns d, then exact-case "none" gives transparent, then
     * Color.decode for hex, then an rgb(...) form, then a name lookup that falls back to d. Colors
     * from decode and from rgb are opaque.
     */
    public static Color parseColor(String fill, Color d) {
        if (fill == null) return d;
        fill = fill.trim();
        if (fill.equals(SVG_PROPERTY_NONE)) return SVGUtils.transparent;
        try {
            // Three-digit hex doubles each digit, so "#f80" becomes "#ff8800".
            if (fill.length() == 4 && fill.charAt(0) == '#') {
                fill = "#" + fill.charAt(1) + fill.charAt(1) + fill.charAt(2)
                        + fill.charAt(2) + fill.charAt(3) + fill.charAt(3);
            }
            return Color.decode(fill);
        } catch (NumberFormatException e) {
            if (fill.startsWith("rgb")) {
                // Tokens are split on commas and parentheses, so "rgb(255, 50%, 0)" yields 255,
                // "50%" and 0. The percentage becomes (int)(255*50/100.0) = 127.
                String s2 = fill.substring(fill.indexOf('(') + 1);
                StringTokenizer t = new StringTokenizer(s2, ",()");
                int r,g,z;
                r = g = z = -1;
                while (t.hasMoreTokens()) {
                    String token = t.nextToken().trim();
                    if (!token.equals(",")) {
                        if (token.endsWith("%")) {
                            String temp = token.substring(0,
                                    token.length() -1);
                            try {
                                int i =
                                        (int)(255 * Integer.parseInt(temp) / 100.0);
                                token = "" + i;
                            } catch (NumberFormatException e1) {
                                token = "0";
                            }
                        }
                        // Each parsed token fills the first channel still unset and is clamped to
                        // 0..255. A token that fails to parse leaves that channel for the next
                        // token. Tokens after the third are ignored, so the alpha of an rgba form
                        // is dropped.
                        if (r == -1) {
                            try {
                                int i = Integer.parseInt(token);
                                r = i;
                                if (r < 0) r = 0;
                                if (r > 255) r = 255;
                            } catch (NumberFormatException e1) {
                            }
                        } else if (g == -1) {
                            try {
                                int i = Integer.parseInt(token);
                                g = i;
                                if (g < 0) g = 0;
                                if (g > 255) g = 255;
                            } catch (NumberFormatException e1) {}
                        } else if (z == -1) {
                            try {
                                int i = Integer.parseInt(token);
                                z = i;
                                if (z < 0) z = 0;
                                if (z > 255) z = 255;
                            } catch (NumberFormatException e1) {}
                        }
                    }
                }
                // A channel never filled stays -1, which the Color constructor rejects with
                // IllegalArgumentException, for example for "rgb(1,2)".
                return new Color(r,g,z,255);
            } else {
                Color c = colorList.getColorForName(fill);
                if (c != null) return c;
                return d;
            }
        }
    }

    /**
     * Opacity is given as a fraction: 0.5 gives (int)127.5 = 127. Values outside 0..1 are clamped
     * by the int overload, so 1.2 gives 306 and then 255.
     */
    public static Color setOpacity(Color c, double o) {
        return setOpacity(c, (int)(o * 255));
    }

    /**
     * Builds a new Color with c's RGB and alpha o clamped to 0..255, leaving c unchanged.
     */
    public static Color setOpacity(Color c, int o) {
        if ( o < 0) o = 0;
        if ( o > 255) o = 255;
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), o);
    }


    /**
     * Returns the value associated with this tag.
     * If the tag doesnt contain it, tries to look at
     * the properties of the style attribute.
     */
    public static String getValueFromTag(XMLTag t, XMLTag root, String key) {
        // A key missing on t is looked up in t's own style first, then on root as a plain
        // attribute, then in root's style.
        XMLAttribute fa = t.getAttribute(key);
        String ret = null;
        if (fa == null && t.getAttribute(SVGUtils.SVG_ATTRIB_STYLE) != null) {
            // Values from a style string come back lowercased, unlike attribute values, so a style
            // of "fill:#ABC" yields "#abc".
            ret = getValueFromStyle(t.getAttribute(SVG_ATTRIB_STYLE).getAttribute(), key);
        }
        // An attribute on root is sought only when t had neither the attribute nor a matching
        // style entry. When root is null, only t is consulted, and the result is null if t lacks
        // the key.
        if (root != null && fa == null && ret == null) {
            fa = root.getAttribute(key);
        }
        if (fa == null) {
            if (ret == null && root != null && root.getAttribute(SVG_ATTRIB_STYLE) != null) {
                ret = getValueFromStyle(root.getAttribute(SVG_ATTRIB_STYLE).getAttribute(), key);
            }
        } else {
            // An attribute value, from t or from root, becomes the result. This branch runs only
            // when ret is still null or the attribute is t's own, so a style value is never
            // overwritten.
            ret = fa.getAttribute();
        }
        return ret;
    }


    /**
     * Matching is case-insensitive on the key followed directly by a colon, after surrounding
     * spaces are trimmed from each entry. The value is taken from just past the key
     * length, which assumes the colon follows the key with no space; the returned value is
     * lowercased.
     */
    public static String getValueFromStyle(String style, String key) {
        if (style == null) {
            return null;
        }
        // The first matching entry wins. For the style "fill:#FF0000; stroke:none" and the key
        // "Fill", the entry "fill:#ff0000" matches, and the substring past "fill:" gives
        // "#ff0000".
        StringTokenizer token = new	StringTokenizer(style, ";");
        while (token.hasMoreTokens()) {
            String m = token.nextToken().trim().toLowerCase();
            if (m.startsWith(key.toLowerCase() + ":")) {
                String res = m.substring(key.length() + 1, m.length());
                return res.trim();
            }
        }
        return null;
    }

    /**
     * Takes an entire string from inside a "transform"
     * attribute and returns the comma-separated arguments
     * of the function named by the given key, e.g.
     * "translate(..., ...)" or "scale(..., ...)".
     * A single argument is returned twice.
     */
    public static String[] getValueFromTransform(String t,
                                                     String key) {
        // Only the first occurrence of key followed by "(" is read, and arguments are split on
        // commas and spaces.
        String k = t.substring(t.indexOf(key + "(") +
                key.length() + 1, t.length());
        // Arguments end at the first ')' after the key. For "translate(10, 20) scale(2)", the key
        // "scale" gives r = "2" and the result [2, 2], while the key "translate" gives [10, 20].
        String r = k.substring(0, k.indexOf(")"));
        Vector v = new Vector();
        StringTokenizer token = new StringTokenizer(r, ", ");
        while (token.hasMoreTokens()) {
            v.add(token.nextToken());
        }
        String[] ret = (String[])v.toArray(new String[v.size()]);
        // An empty argument list yields no tokens, and reading ret[0] then throws
        // ArrayIndexOutOfBoundsException.
        if (ret.length < 2) {
            String[] newr = new String[2];
            newr[0] = ret[0];//x val
            newr[1] = ret[0];//y val
            ret = newr;
        }
        return ret;
    }

    //-- SVG relative stuff.

    public static String SVG                       = "svg";
    /**
     * Names of SVG elements, attributes and property values. Within this class, only width,
     * height, x, y, style and none are read, by parseUnit, parseRect, getValueFromTag and
     * parseColor.
     */
    public static String SVG_GROUP                 ="g";
    public static String SVG_DEFS                  ="defs";
    public static String SVG_ELEMENT_PATH          ="path";
    public static String SVG_ELEMENT_IMAGE         ="image";
    public static String SVG_ELEMENT_TEXT          ="text";
    public static String SVG_ELEMENT_TSPAN         ="tspan";
    public static String SVG_ELEMENT_RECT          = "rect";
    public static String SVG_ELEMENT_CIRCLE        = "circle";
    public static String SVG_ELEMENT_ELLIPSE       = "ellipse";
    public static String SVG_ELEMENT_LINE          = "line";
    public static String SVG_ELEMENT_POLYLINE      = "polyline";
    public static String SVG_ELEMENT_POLYGON       = "polygon";
    public static String SVG_LINEAR_GRADIENT       ="linearGradient";
    public static String SVG_RADIAL_GRADIENT       ="radialGradient";
    public static String SVG_ELEMENT_STOP          ="stop";

    public static String SVG_ATTRIB_FILL           = "fill";
    public static String SVG_ATTRIB_FILL_OPACITY   = "fill-opacity";
    public static String SVG_ATTRIB_ID             = "id";
    public static String SVG_ATTRIB_X1             = "x1";
    public static String SVG_ATTRIB_Y1             = "y1";
    public static String SVG_ATTRIB_X2             = "x2";
    public static String SVG_ATTRIB_Y2             = "y2";
    public static String SVG_ATTRIB_CX             = "cx";
    public static String SVG_ATTRIB_CY             = "cy";
    public static String SVG_ATTRIB_FX             = "fx";
    public static String SVG_ATTRIB_FY             = "fy";
    public static String SVG_ATTRIB_RX             = "rx";
    public static String SVG_ATTRIB_RY             = "ry";
    public static String SVG_ATTRIB_R              = "r";
    public static String SVG_ATTRIB_TRANSFORM      = "transform";
    public static String SVG_ATTRIB_TRANSLATE      = "translate";
    public static String SVG_ATTRIB_SCALE          = "scale";
    public static String SVG_ATTRIB_STOP           = "stop";
    public static String SVG_ATTRIB_STOP_OPACITY   = "stop-opacity";
    public static String SVG_ATTRIB_STOP_COLOR     = "stop-color";
    public static String SVG_ATTRIB_OFFSET         = "offset";
    public static String SVG_ATTRIB_XLINK          = "xlink:href";
    public static String SVG_ATTRIB_STROKE         = "stroke";
    public static String SVG_ATTRIB_STROKE_LINECAP = "stroke-linecap";
    public static String SVG_ATTRIB_STROKE_LINEJOIN= "stroke-linejoin";
    public static String SVG_ATTRIB_STROKE_MITERLIMIT= "stroke-miterlimit";
    public static String SVG_ATTRIB_STROKE_OPACITY = "stroke-opacity";
    public static String SVG_ATTRIB_STROKE_DASHARRAY="stroke-dasharray";
    public static String SVG_ATTRIB_STROKE_DASHOFFSET="stroke-dashoffset";
    public static String SVG_ATTRIB_STROKE_WIDTH   = "stroke-width";
    public static String SVG_ATTRIB_FONT_FAMILY    = "font-family";
    public static String SVG_ATTRIB_FONT_STYLE     = "font-style";
    public static String SVG_ATTRIB_FONT_SIZE      = "font-size";
    public static String SVG_ATTRIB_FONT_WEIGHT    = "font-weight";
    public static String SVG_ATTRIB_FONT_NORMAL    = "normal";
    public static String SVG_ATTRIB_FONT_BOLD      = "bold";
    public static String SVG_ATTRIB_FONT_UNDERLINE = "underline";
    public static String SVG_ATTRIB_FONT_ITALIC    = "italic";
    public static String SVG_ATTRIB_WIDTH          = "width";
    public static String SVG_ATTRIB_HEIGHT         = "height";
    public static String SVG_ATTRIB_X              = "x";
    public static String SVG_ATTRIB_Y              = "y";
    public static String SVG_ATTRIB_POINTS         = "points";
    public static String SVG_ATTRIB_PATH_DATA      = "d";
    public static String SVG_ATTRIB_STYLE          = "style";

    public static String SVG_PROPERTY_CURRENTCOLOR = "currentColor";
    /**
     * parseColor matches this exactly, so "None" is not treated as transparent and goes on to the
     * later checks.
     */
    public static String SVG_PROPERTY_NONE         = "none";


    //SVG PATH
    public static final String PATH_ARC_ABS_LETTER
        = "A";
    /**
     * Path command letters, upper case for absolute and lower case for relative. parsePath does
     * not consult them, since every non-digit other than '.', ',' and '-' starts a new token.
     */
    public static final String PATH_ARC_REL_LETTER
        = "a";
    public static final String PATH_CLOSEPATH_ABS_LETTER
        = "Z";
    public static final String PATH_CLOSEPATH_REL_LETTER
        = "z";
    public static final String PATH_CURVETO_CUBIC_ABS_LETTER
        = "C";
    public static final String PATH_CURVETO_CUBIC_REL_LETTER
        = "c";
    public static final String PATH_CURVETO_CUBIC_SMOOTH_ABS_LETTER
        = "S";
    public static final String PATH_CURVETO_CUBIC_SMOOTH_REL_LETTER
        = "s";
    public static final String PATH_CURVETO_QUADRATIC_ABS_LETTER
        = "Q";
    public static final String PATH_CURVETO_QUADRATIC_REL_LETTER
        = "q";
    public static final String PATH_CURVETO_QUADRATIC_SMOOTH_ABS_LETTER
        = "T";
    public static final String PATH_CURVETO_QUADRATIC_SMOOTH_REL_LETTER
        = "t";
    public static final String PATH_LINETO_ABS_LETTER
        = "L";
    public static final String PATH_LINETO_REL_LETTER
        = "l";
    public static final String PATH_LINETO_HORIZONTAL_ABS_LETTER
        = "H";
    public static final String PATH_LINETO_HORIZONTAL_REL_LETTER
        = "h";
    public static final String PATH_LINETO_VERTICAL_ABS_LETTER
        = "V";
    public static final String PATH_LINETO_VERTICAL_REL_LETTER
        = "v";
    public static final String PATH_MOVETO_ABS_LETTER
        = "M";
    public static final String PATH_MOVETO_REL_LETTER
        = "m";

}
