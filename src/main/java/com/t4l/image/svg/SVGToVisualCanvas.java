/*
 * Converts an SVG document into a VisualCanvas. loadSVG parses the file or URL, finds the first
 * svg element, sizes the canvas from it and fills its background; addMembers then walks the
 * element tree depth-first. Each shape, image or text element becomes a VisualShape, VisualImage
 * or VisualTextBox added to the canvas. Attributes an element lacks are looked up on the innermost
 * enclosing group, or for shape paints on the svg root. The walk shares mutable state through
 * fields: cacheTag tracks the current group, currentRect holds the last shape's bounds for
 * relative units and gradients, and currentColor answers the currentColor keyword.
 */
package com.t4l.image.svg;

import com.t4l.UserCancelledException;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLAttribute;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.text.StyledDocument;

public class SVGToVisualCanvas
{
    /**
     * The first svg element in the parsed tree, set by loadSVG. It is the fallback attribute
     * source for shapes outside any group and the scope searched for url(#id) references.
     */
    XMLTag canvasRoot;
    /**
     * Returned by svgTagPaint for the currentColor keyword. While it is null, the keyword falls
     * through to ordinary colour parsing.
     */
    Paint currentColor;
    /**
     * Bounds of the svg root, parsed with an 800 by 600 fallback and handed to SVGShapeElement for
     * every shape.
     */
    Rectangle2D canvasDimensions;
    /**
     * Set to each shape's bounds as the walk adds it, and to the canvas bounds only after the
     * walk. Images, text and gradients are therefore measured against the last shape added before
     * them, and against null before the first shape on a new instance.
     */
    Rectangle2D currentRect; //used for figuring out relative units (see [class] SVGUtils)
    /**
     * This holds the innermost group element enclosing the current element. Shapes, images and text
     * inside it use it as the fallback source for attributes they lack.
     */
    XMLTag cacheTag;

    /**
     * A file whose URL cannot be formed is reported and passed on as null, which makes the URL
     * overload open a file dialog instead.
     */
    public VisualCanvas loadSVG(File file)
    {
        URL url = null;
        try
        {
            url = file.toURL();
        }
        catch(MalformedURLException e)
        {
            e.printStackTrace();
        }
        return(loadSVG(url));
    }

    public VisualCanvas loadSVG(URL url)
    {
        // A null URL asks the user to pick an .svg file, and cancelling the dialog throws
        // UserCancelledException.
        if(url == null)
        {
            File file = MiscIO.openFileDialog(null, null, new SuffixFileFilter("svg"), "SVG Images");
            if(file == null) // Cancelled
                throw new UserCancelledException();
            try
            {
                url = file.toURL();
            }
            catch(MalformedURLException e)
            {
                e.printStackTrace();
            }
        }

        XMLParser parser = null;
        try
        {
            parser = new XMLParser(url.openStream());
        }
        catch(IOException e)
        {
            e.printStackTrace();
            // Read failures are wrapped in an unchecked exception, so callers never receive a
            // canvas built from unreadable input.
            throw new RuntimeException("Could not read SVG from " + url, e);
        }

        // getFirstElement searches the whole parsed tree, so the svg element need not be the top
        // tag. The steps below expect it to be found.
        canvasRoot = getFirstElement(SVGUtils.SVG, parser.getTags());

        VisualCanvas canvas = null;

        Rectangle2D defaultSize = new Rectangle2D.Double(0,0,800,600);
        canvasDimensions = SVGUtils.parseRect(canvasRoot, canvasRoot, defaultSize);

        XMLAttribute opacity = canvasRoot.getAttribute(SVGUtils.SVG_ATTRIB_FILL_OPACITY);

        // The background comes from the root's fill attribute, or white if it is absent. The
        // canvas width and height are truncated to whole pixels, so 640.7 becomes 640.
        Paint fill = svgTagPaint(canvasRoot, canvasRoot, SVGUtils.SVG_ATTRIB_FILL, Color.white);

        canvas = new VisualCanvas(fill, (int)canvasDimensions.getWidth(), (int)canvasDimensions.getHeight());

        addMembers(canvas, canvasRoot);

        // Because this runs after the walk, the shapes added above never saw the canvas bounds;
        // the next load on this instance starts with them.
        currentRect = canvas.getBounds();

        return(canvas);
    }

    /**
     * Handles the element by its name, then recurses into every child element whatever its name,
     * and finally restores cacheTag. Elements of other names add nothing themselves, but their
     * children are still visited.
     */
    public void addMembers(VisualCanvas canvas, XMLTag tag)
    {
         String name = tag.getName();
         XMLTag previousCacheTag = cacheTag;

         // cacheTag is restored when the walk leaves a group, so it applies only to the group's
         // contents.
         if(name.equals(SVGUtils.SVG_GROUP))
         {
             cacheTag = tag;
         }
         else if(SVGShapeElement.supports(name))
         {
             Shape shape = SVGShapeElement.get(tag, cacheTag, canvasRoot, canvasDimensions);
             // A null shape ends the method early and skips the element's children. cacheTag needs
             // no restore here because only group elements change it.
             if(shape == null)
             {
                 System.out.println("Shape is null, and Im not sure what to do..");
                 return;
             }

             VisualShape _shape = new VisualShape(shape);

             // From here on, relative units, and gradients resolved by svgTagPaint, are measured
             // against this shape's bounds.
             currentRect = _shape.getBounds();

             XMLTag _cacheTag = getCacheTag();
             XMLTag _canvasRoot = getCanvasRoot();

             Paint fill;

             // Fill falls back to the stroke paint and then to white, so an element with only
             // stroke="red" is filled red too. Attributes missing on the element come from the
             // enclosing group, or from the svg root outside any group.
             if(_cacheTag != null)
             {
                 fill = svgTagPaint(tag, _cacheTag, SVGUtils.SVG_ATTRIB_FILL, null);
                 if(fill == null)
                 {
                     fill = svgTagPaint(tag, _cacheTag, SVGUtils.SVG_ATTRIB_STROKE, Color.white);
                 }
             }
             else
             {
                 fill = svgTagPaint(tag, _canvasRoot, SVGUtils.SVG_ATTRIB_FILL, null);
                 if(fill == null)
                 {
                     fill = svgTagPaint(tag, _canvasRoot, SVGUtils.SVG_ATTRIB_STROKE, Color.white);
                 }
             }

             // An identity check: only the shared SVGUtils.transparent object, not an equal Color,
             // switches the fill off.
             if(fill == SVGUtils.transparent)
             {
                 _shape.setFillActive(false);
             }
             else
             {
                 _shape.setFill(fill);
             }

             Paint strokePaint = null;
             if(_cacheTag != null)
             {
                 strokePaint = svgTagPaint(tag, _cacheTag, SVGUtils.SVG_ATTRIB_STROKE, null);
             }
             else
             {
                 strokePaint = svgTagPaint(tag, _canvasRoot, SVGUtils.SVG_ATTRIB_STROKE, null);
             }

             if(strokePaint != null)
             {
                 _shape.setStrokeActive(true);
                 _shape.setStrokePaint(strokePaint);
                 double strokeWidth = 0;
                 if(_cacheTag != null)
                 {
                      // stroke-width is parsed against the shape's integer bounds with no axis,
                      // and falls back to 1 when absent or unparseable.
                      strokeWidth = svgTagDouble(tag, _cacheTag, SVGUtils.SVG_ATTRIB_STROKE_WIDTH, shape.getBounds(), null, 1);
                 }
                 else
                 {
                      strokeWidth = svgTagDouble(tag, _canvasRoot, SVGUtils.SVG_ATTRIB_STROKE_WIDTH, shape.getBounds(), null, 1);
                 }
                 // Widths below 0.20 disable the stroke. For example, 0.1 draws no outline, and a
                 // missing width defaults to 1.
                 if(strokeWidth >= 0.20d)
                 {
                     BasicStroke stroke = new BasicStroke((float)strokeWidth);
                     _shape.setStroke(stroke);
                 }
                 else
                     _shape.setStrokeActive(false);
             }
             else
             {
                 _shape.setStrokeActive(false);
             }

             // The transform is looked up with cacheTag as fallback, which is null outside any
             // group, rather than the group-or-root choice used for the paints.
             String trans = SVGUtils.getValueFromTag(tag, _cacheTag, SVGUtils.SVG_ATTRIB_TRANSFORM);
             if(trans != null)
             {
                 // Translate components are resolved relative to the shape's bounds, and an
                 // unparseable component becomes 0, leaving the shape unmoved on that axis.
                 String [] translate = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_TRANSLATE);
                 if(translate != null)
                 {
                      double transx = SVGUtils.parseUnit(translate[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
                      double transy = SVGUtils.parseUnit(translate[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
                      if(transx == Double.MIN_VALUE)
                          transx = 0;;
                      if(transy == Double.MIN_VALUE)
                          transy = 0;
                      _shape.translate(transx, transy);
                 }
                 // Scale components default to 1 and are applied as a transform separate from the
                 // translation above. For example, translate(10,20) scale(2,3) moves the shape by
                 // 10,20 and gives it the transform scale(2,3).
                 String [] scale = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_SCALE);
                 if(scale != null)
                 {
                      double scalew = SVGUtils.parseUnit(scale[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
                      double scaleh = SVGUtils.parseUnit(scale[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
                      if(scalew == Double.MIN_VALUE)
                          scalew = 1;;
                      if(scaleh == Double.MIN_VALUE)
                          scaleh = 1;
                      AffineTransform transform = AffineTransform.getScaleInstance(scalew, scaleh);
                      _shape.setTransform(transform);
                 }
             }

             canvas.add(_shape, false);
         }
         else if(name.equals(SVGUtils.SVG_ELEMENT_IMAGE))
         {
             // Image placement uses x, y, width and height from the element or its group, with
             // relative units measured against currentRect.
             BufferedImage image = SVGImageElement.get(tag);
             if(image != null)
             {
                 VisualImage vimg = new VisualImage(image);

                 String tx = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_X);
                 String ty = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_Y);
                 String tw = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_WIDTH);
                 String th = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_HEIGHT);

                 double x = SVGUtils.parseUnit(tx, currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
                 double y = SVGUtils.parseUnit(ty, currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
                 double w = SVGUtils.parseUnit(tw, currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
                 double h = SVGUtils.parseUnit(th, currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);

                 String trans = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_TRANSFORM);
                 if(trans != null)
                 {
                      String [] translate = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_TRANSLATE);
                      if(translate != null)
                      {
                           double transx = SVGUtils.parseUnit(translate[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
                           double transy = SVGUtils.parseUnit(translate[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
                           // Here an unparseable translate component becomes 1 and is added to x
                           // and y. Scale multiplies the size, so width 100 with scale(2,1) gives
                           // 200.
                           if(transx == Double.MIN_VALUE)
                               transx = 1;;
                           if(transy == Double.MIN_VALUE)
                               transy = 1;
                           x = x + transx;
                           y = y + transy;
                      }
                      String [] scale = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_SCALE);
                      if(scale != null)
                      {
                           double scalew = SVGUtils.parseUnit(scale[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
                           double scaleh = SVGUtils.parseUnit(scale[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
                           if(scalew == Double.MIN_VALUE)
                               scalew = 1;;
                           if(scaleh == Double.MIN_VALUE)
                               scaleh = 1;

                           w = w * scalew;
                           h = h * scaleh;
                      }
                 }

                 Rectangle2D newRect = new Rectangle2D.Double(x,y,w,h);
                 vimg.setBounds(newRect);
                 canvas.add(vimg, false);
             }
         }
         else if(name.equals(SVGUtils.SVG_ELEMENT_TEXT))
         {
             // Text styling reads the element's own attributes with the enclosing group as
             // fallback; outside any group that fallback is null.
             StyledDocument doc = SVGTextElement.get(tag, cacheTag);
             if(doc != null)
             {
                 VisualTextBox vtb = new VisualTextBox(doc);

                 String tx = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_X);
                 String ty = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_Y);
                 String tw = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_WIDTH);
                 String th = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_HEIGHT);

                 double x = SVGUtils.parseUnit(tx, currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
                 double y = SVGUtils.parseUnit(ty, currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
                 double w = SVGUtils.parseUnit(tw, currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
                 double h = SVGUtils.parseUnit(th, currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);

                 String trans = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_TRANSFORM);
                 if(trans != null)
                 {
                      String [] translate = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_TRANSLATE);
                      if(translate != null)
                      {
                           double transx = SVGUtils.parseUnit(translate[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
                           double transy = SVGUtils.parseUnit(translate[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
                           if(transx == Double.MIN_VALUE)
                               transx = 1;;
                           if(transy == Double.MIN_VALUE)
                               transy = 1;
                           x = x + transx;
                           y = y + transy;
                      }
                 }

                 // A position is applied only when both x and y parsed. With width and height as
                 // well, the box gets those bounds; otherwise it is only moved, so x=10 y=20 alone
                 // moves it by 10,20.
                 if(x != Double.MIN_VALUE && y != Double.MIN_VALUE)
                 {
                     if(w != Double.MIN_VALUE && h != Double.MIN_VALUE)
                     {
                         Rectangle2D newRect = new Rectangle2D.Double(x,y,w,h);
                         vtb.setBounds(newRect);
                     }
                     else
                         vtb.translateMember(x, y);
                 }
                 canvas.add(vtb, false);
             }
             else
                 System.out.println("Received a text element but couldn't make the document");
         }

         // getTag visits element children only; text content inside text elements is read by
         // SVGTextElement.
         for(int i = 0; i < tag.getTagCount(); i++)
         {
             XMLTag child = tag.getTag(i);
             addMembers(canvas, child);
         }
         // Restoring the saved value ends a group's scope, so siblings after a group see the outer
         // group again and never an inner one.
         cacheTag = previousCacheTag;
    }

    /**
     * Accepts only strings Integer.parseInt can read: "42" and "-7" give true, while "4.2", "12px"
     * and null give false.
     */
    private boolean isNumeric(String text)
    {
        try
        {
            Integer.parseInt(text);
            return(true);
        }
        catch(NumberFormatException e){}
        return(false);
    }

    /**
     * Resolves a paint attribute in order. Absent gives defaultPaint; the currentColor keyword
     * gives currentColor when set; a parsable colour gives that Color; url(#id) gives the gradient
     * built from the element with that id anywhere under canvasRoot. Anything else gives
     * defaultPaint.
     */
    public Paint svgTagPaint(XMLTag t, XMLTag root, String attrib, Paint defaultPaint)
    {
        String fill = SVGUtils.getValueFromTag(t, root, attrib);
        if(fill == null) return defaultPaint;

        if(SVGUtils.SVG_PROPERTY_CURRENTCOLOR.equals(fill) && currentColor != null)
            return(currentColor);

        Color c = SVGUtils.parseColor(fill, null);
        if(c != null) return c;

        if(fill.startsWith("url")) // link to pattern or gradient..
        {
            // The id is the text between '#' and ')', so url(#grad1) yields grad1.
            String elementId = fill.substring(fill.indexOf('#')+1, fill.indexOf(')'));
            XMLTag tag = findElementByAttribute(elementId, SVGUtils.SVG_ATTRIB_ID, canvasRoot);
            if(tag != null)
            {
                if(tag.getName().equals(SVGUtils.SVG_LINEAR_GRADIENT))
                {
                }
                else if(tag.getName().equals(SVGUtils.SVG_RADIAL_GRADIENT))
                {
                }
                // Whatever element the id names is passed to SVGGradientElement, sized by
                // currentRect. A null result falls through to defaultPaint.
                Paint gradient = SVGGradientElement.get(tag, currentRect);
                if(gradient != null)
                    return(gradient);
            }
        }
        return(defaultPaint);
    }

    /**
     * Parse failure shows up as parseUnit's Double.MIN_VALUE sentinel. It is logged with the tag's
     * attributes and the default is returned, so with a default of 1 an unparseable value yields
     * 1.
     */
    double svgTagDouble(XMLTag t, XMLTag root, String key, Rectangle2D bounds, String axis, double defaultDouble)
    {
        String value = SVGUtils.getValueFromTag(t, root, key);
        if(value == null) return defaultDouble;
        double ret = SVGUtils.parseUnit(value, bounds, axis);
        if(ret != Double.MIN_VALUE) return(ret);
        unknownObject("Trying to find a double value", t);
        return(defaultDouble);
    }

    private void unknownObject(String msg, XMLTag tag)
    {
        unknownObject(msg, tag, true);
    }
    /**
     * Diagnostics go to standard output, and displayAttributes adds a dump of the tag through
     * XMLUtils.
     */
    void unknownObject(String msg, XMLTag tag, boolean displayAttributes)
    {
        System.out.println("SVG Unknown Object:"+msg);
        if(displayAttributes)
            XMLUtils.println(System.out, tag, "");
    }

    /**
     * Prints the tag as <name>value</name>, followed by one tab-indented line per attribute.
     */
    public static void printAttributes(PrintStream out, XMLTag tag)
    {
        out.println("TAG: <"+tag.getName()+">"+tag.getValue()+"</"+tag.getName()+">");
        for(int i = 0; i < tag.getAttributeCount(); i++)
        {
            XMLAttribute attribute = tag.getAttribute(i);
            out.println("\tATTR: "+attribute.toString());
        }
    }

    /**
     * At each level, the tag and its direct children are checked before any deeper subtree, so
     * <a><b><svg/></b><svg/></a> returns the second, shallower svg. Returns null when nothing
     * matches.
     */
    public XMLTag getFirstElement(String element, XMLTag tag)
    {
        XMLTag ret = getMatchingElement(element, tag);
        if(ret != null) return(ret);

        for(int i = 0; i < tag.getTagCount(); i++)
        {
            ret = getFirstElement(element, tag.getTag(i));
            if(ret != null) break;
        }
        return(ret);
    }

    /**
     * Matches only the tag itself or its first direct child with that name; deeper descendants are
     * not searched.
     */
    public XMLTag getMatchingElement(String element, XMLTag tag)
    {
        if(tag.getName().equals(element))
            return(tag);

        XMLTag ret = null;
        for(int i = 0; i < tag.getTagCount(); i++)
        {
            XMLTag child = tag.getTag(i);
            if(child.getName().equals(element))
            {
                ret = child;
                break;
            }
        }
        return(ret);
    }

    /**
     * Pre-order depth-first search returning the first tag whose attribute matches needle, such as
     * the element with id="grad1". Returns null when none matches.
     */
    public XMLTag findElementByAttribute(String needle, String attribute, XMLTag tag)
    {
        XMLAttribute attr = tag.getAttribute(attribute);
        if(attr != null && needle.equals(attr.getAttribute()))
        {
            return(tag);
        }
        XMLTag result = null;
        for(int i = 0; i < tag.getTagCount(); i++)
        {
            result = findElementByAttribute(needle, attribute, tag.getTag(i));
            if(result != null) break;
        }
        return(result);
    }

    public XMLTag getCacheTag()
    {
        return cacheTag;
    }

    public void setCacheTag(XMLTag cacheTag)
    {
        this.cacheTag = cacheTag;
    }

    public Rectangle2D getCanvasDimensions()
    {
        return canvasDimensions;
    }

    public void setCanvasDimensions(Rectangle2D canvasDimensions)
    {
        this.canvasDimensions = canvasDimensions;
    }

    public XMLTag getCanvasRoot()
    {
        return canvasRoot;
    }

    public void setCanvasRoot(XMLTag canvasRoot)
    {
        this.canvasRoot = canvasRoot;
    }

    public Paint getCurrentColor()
    {
        return currentColor;
    }

    /**
     * setCurrentColor is the only assignment to currentColor here, so the currentColor keyword
     * falls through to colour parsing until it is called.
     */
    public void setCurrentColor(Paint currentColor)
    {
        this.currentColor = currentColor;
    }

}
