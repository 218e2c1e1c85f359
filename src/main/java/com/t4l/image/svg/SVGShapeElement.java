/*
 * Turns one parsed SVG element into a java.awt Shape: circle and ellipse become Ellipse2D, rect
 * becomes a Rectangle2D or RoundRectangle2D, line becomes a Line2D, and polyline, polygon and path
 * become a GeneralPath. get stores the cache tag, root tag and reference rectangle in static
 * fields, then picks a builder by element name, and the builders read those fields to look up
 * attributes and resolve units. Path data is split into tokens and grouped as one command letter
 * with its numbers. addPathNode draws each group, moving a current point and control points held
 * in static fields, and remembers the previous command so that smooth curves can reflect its
 * control point. Because this state is static and shared between calls, one shape is built at a
 * time, and any exception while building makes get return null.
 */
package com.t4l.image.svg;

import com.t4l.xml.XMLAttribute;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Vector;

public class SVGShapeElement {
	/**
	 * Current point of the path in user units; absolute commands overwrite it and relative
	 * commands add to it.
	 */
	private static double x = 0;
	private static double y = 0;
	/**
	 * First cubic control point, or the only quadratic one; it is kept after each segment so that
	 * T and t can reflect it.
	 */
	private static double x1 = 0;
	private static double y1 = 0;
	/**
	 * Second cubic control point, kept after each segment so that S and s can reflect it.
	 */
	private static double x2 = 0;
	private static double y2 = 0;
	/**
	 * Command letter of the previous addPathNode call, set at its end; starts empty, so a first
	 * smooth curve takes the current point as its control point.
	 */
	private static String lastType = "";
	/**
	 * Set by get on every call; the builders pass cacheTag with each element to getValueFromTag,
	 * and both tags to parseRect for path and polyline coordinates.
	 */
	private static XMLTag cacheTag, root;
	/**
	 * Reference rectangle from get, used to resolve units for circle, ellipse, line and rect
	 * attributes.
	 */
	private static Rectangle2D rect;

    /**
     * True for exactly the seven names that get dispatches on; comparison uses equals on e, so a
     * null name throws.
     */
    public static boolean supports(String e){
        if(e.equals(SVGUtils.SVG_ELEMENT_PATH)) return true;
        if(e.equals(SVGUtils.SVG_ELEMENT_RECT)) return true;
        if(e.equals(SVGUtils.SVG_ELEMENT_CIRCLE)) return true;
        if(e.equals(SVGUtils.SVG_ELEMENT_ELLIPSE)) return true;
        if(e.equals(SVGUtils.SVG_ELEMENT_LINE)) return true;
        if(e.equals(SVGUtils.SVG_ELEMENT_POLYLINE)) return true;
        if(e.equals(SVGUtils.SVG_ELEMENT_POLYGON)) return true;
        return false;
    }
    
    /**
     * The static fields must be set before dispatch because the builders read them instead of
     * taking parameters. Any other name gives null, and any exception while building is swallowed,
     * which also gives null.
     */
    public static Shape get(XMLTag tag, XMLTag c, XMLTag r, Rectangle2D r2d){
        cacheTag = c;
        root = r;
        rect = r2d;
        try{
            String name = tag.getName();
            if(name.equals(SVGUtils.SVG_ELEMENT_PATH)) return getShapeFromSVG(tag);
            else{
                if(name.equals(SVGUtils.SVG_ELEMENT_RECT)) return getRectFromSVG(tag);
                else{
                    if(name.equals(SVGUtils.SVG_ELEMENT_CIRCLE)) return getCircleFromSVG(tag);
                    else{
                        if(name.equals(SVGUtils.SVG_ELEMENT_ELLIPSE)) return getEllipseFromSVG(tag);
                        else{
                            if(name.equals(SVGUtils.SVG_ELEMENT_LINE)) return getLineFromSVG(tag);
                            else{
                                // Polyline and polygon share one builder; the flag says whether
                                // the outline is closed.
                                if(name.equals(SVGUtils.SVG_ELEMENT_POLYLINE)) return getPolyLineFromSVG(tag,false);
                                else{
                                    if(name.equals(SVGUtils.SVG_ELEMENT_POLYGON)) return getPolyLineFromSVG(tag,true);
                                }
                            }
                        }
                    }
                }
            }

        }catch(Exception e){}
		return null;
    }

	/**
	 * The bounding box is built from the centre and the radius: cx=10, cy=20, r=5 gives an
	 * Ellipse2D at (5,15) of size 10 by 10.
	 */
	private static Shape getCircleFromSVG(XMLTag tag){
		String cx = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_CX);
		String cy = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_CY);
		String r = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_R);
		
		double x = SVGUtils.parseUnit(cx,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double y = SVGUtils.parseUnit(cy,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		// Unlike cx and cy, the radius passes null as the axis name to parseUnit.
		double radius = SVGUtils.parseUnit(r,rect,null);
		
		return new Ellipse2D.Double(x-radius,y-radius,radius*2,radius*2);
	}
	
	private static Shape getEllipseFromSVG(XMLTag tag){
		String cx = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_CX);
		String cy = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_CY);
		String rx = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_RX);
		String ry = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_RY);
		
		double x = SVGUtils.parseUnit(cx,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double y = SVGUtils.parseUnit(cy,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		double w = SVGUtils.parseUnit(rx,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double h = SVGUtils.parseUnit(ry,rect,SVGUtils.SVG_ATTRIB_HEIGHT);

		// rx is resolved against width and ry against height; centre (10,10) with rx=4 and ry=2
		// gives the box (6,8,8,4).
		return new Ellipse2D.Double(x-w,y-h,w*2,h*2);
	}
	
	private static Shape getLineFromSVG(XMLTag tag){
		String cx1 = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_X1);
		String cy1 = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_Y1);
		String cx2 = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_X2);
		String cy2 = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_Y2);
		
		double x1 = SVGUtils.parseUnit(cx1,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double y1 = SVGUtils.parseUnit(cy1,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		double x2 = SVGUtils.parseUnit(cx2,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double y2 = SVGUtils.parseUnit(cy2,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		
		return new Line2D.Double(x1,y1,x2,y2);
	}
	
	/**
	 * Values are read in pairs: the first pair is a moveTo and the rest are lineTo calls. If
	 * parsePath yields 0 0 10 0 10 10, that is moveTo(0,0), lineTo(10,0), lineTo(10,10), then
	 * closePath for a polygon. With an odd count, coords[i+1] runs past the end and get returns
	 * null.
	 */
	private static Shape getPolyLineFromSVG(XMLTag tag,boolean close){
		XMLAttribute path = tag.getAttribute(SVGUtils.SVG_ATTRIB_POINTS);

		// A missing points attribute is reported without listing attributes; path.getAttribute()
		// then throws, so get returns null.
		if(path==null){
			unknownObject("Unimplemented shape: "+tag.getName(),tag,false);
		}
		
		GeneralPath gp = new GeneralPath();
		String pathString = path.getAttribute();
		String coords[] = SVGUtils.parsePath(pathString);
		Vector<String> currentPaths = new Vector<String>();
		// Coordinates are resolved against the rectangle parseRect derives from the two tags, with
		// an empty rectangle passed as its last argument.
		Rectangle2D r1= SVGUtils.parseRect(cacheTag,root, new Rectangle2D.Double(0,0,0,0));

		// Clears the control and current points left over from an earlier shape.
		x1=y1=x2=y2=x=y=0;
		for(int i=0;i<coords.length;i+=2){
			x = SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
			y = SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
			if(i==0)
				gp.moveTo((float) x,(float) y);
			else
				gp.lineTo((float) x,(float) y);
		}
		if(close)
			gp.closePath();

		return gp;
	}
	
	private static Shape getRectFromSVG(XMLTag tag){
		double x, y, w, h, arcw, arch;
		String tx = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_X);
		String ty = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_Y);
		String twidth = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_WIDTH);
		String theight = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_HEIGHT);
		String rx = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_RX);
		String ry = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_RY);
		
		x = SVGUtils.parseUnit(tx,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		y = SVGUtils.parseUnit(ty,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		w = SVGUtils.parseUnit(twidth,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		h = SVGUtils.parseUnit(theight,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		// When neither radius is given, parseUnit receives null here, and the two results go
		// unused below.
		arcw = SVGUtils.parseUnit(rx!=null?rx:ry,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		arch = SVGUtils.parseUnit(ry!=null?ry:rx,rect,SVGUtils.SVG_ATTRIB_HEIGHT);

		// Builds a rounded rectangle only when rx or ry is given, a missing one taking the other's
		// value; the arcs are twice the corner radii. Otherwise a plain rectangle.
		if((rx!=null)||(ry!=null))
			return new RoundRectangle2D.Double(x,y,w,h,arcw*2,arch*2);
		else
			return new Rectangle2D.Double(x,y,w,h);
	}
	
	/**
	 * Number tokens collect in coordBuffer; each command token first flushes the previous command
	 * with its numbers, then starts a new group, and any text stuck to the letter becomes the
	 * first number. If parsePath yields M10, 20, L30, 40, Z, the calls are M with [10,20], then L
	 * with [30,40], then Z with [].
	 */
	private static Shape getShapeFromSVG(XMLTag tag){
		XMLAttribute path = tag.getAttribute(SVGUtils.SVG_ATTRIB_PATH_DATA);

		if(path==null){
			unknownObject("Unimplemented shape: "+tag.getName(),tag,false);
		}
		
		GeneralPath gp = new GeneralPath();
		String pathString = path.getAttribute();
		String coords[] = SVGUtils.parsePath(pathString);
		Vector coordBuffer = new Vector();
		String type = "";

		// Each path starts at the origin, so a leading relative m counts from (0,0).
		x1=y1=x2=y2=x=y=0;
		for(int i=0;i<coords.length;i++){
			String current = coords[i];
			// Only the first character is tested: a single digit, '-' or '.' marks a number, and
			// anything else, including '+', is taken as a command letter.
			String ctest = current.substring(0,1);

			// Is this a command or a number?
			if(isNumeric(ctest) || (ctest.equals("-")) || (ctest.equals("."))){
				// Number
				coordBuffer.add(current);
				continue;
			}

			// Path type
			if(coordBuffer.size()>0)
				addPathNode(gp,type,coordBuffer);

			// Only the letter names the command; whatever follows it in the token was handled as a
			// number above.
			type = ctest;
			coordBuffer.clear();

			// Z takes no numbers, so it is drawn at once. Numbers after a Z and before the next
			// command are later flushed under Z again, which only adds another closePath.
			if(type.equals("Z") || type.equals("z")){
				addPathNode(gp,type,coordBuffer);
			}else{
				String d = current.substring(1,current.length());
				if(d.length()>0){
					coordBuffer.add(d);
				}
			}
		}

		// Draws the last command, which no later command token would flush.
		if(coordBuffer.size()>0)
			addPathNode(gp,type,coordBuffer);

		return gp;
	}

	/**
	 * Recomputes the reference rectangle on every call. Each branch consumes coords in fixed-size
	 * groups and updates the shared point fields, so later commands continue from where this one
	 * ends.
	 */
	private static void addPathNode(GeneralPath p,String t,Vector v){
		Rectangle2D r1= SVGUtils.parseRect(cacheTag,root, new Rectangle2D.Double(0,0,0,0));
		String type = t.substring(0,1);
		String[] coords = (String[]) v.toArray(new String[v.size()]);
		if(type.equals("Z") || type.equals("z")){
			p.closePath();
		}else
		if(type.equals("M")){
			// M 0 0 10 0 gives moveTo(0,0) then lineTo(10,0); pairs after the first are drawn as
			// lines.
			for(int i=0;i<coords.length;i+=2){
				x = SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				// Some uncertainty over whether it's valid to have odd number,
				// so will cope with it.
				if((i+1) < coords.length)
					y = SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				if(i==0)
					p.moveTo((float)x,(float)y);
				else
					p.lineTo((float)x,(float)y);
			}
		}else
		if(type.equals("m")){
			// Each pair is added to the current point: from (10,10), m 5 5 5 0 gives moveTo(15,15)
			// then lineTo(20,15).
			for(int i=0;i<coords.length;i+=2){
				x += SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				// Some uncertainty over whether it's valid to have odd number,
				// so will cope with it.
				if((i+1) < coords.length)
					y += SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				if(i==0)
					p.moveTo((float)x,(float)y);
				else
					p.lineTo((float)x,(float)y);
			}
		}else
		if(type.equals("L")){
			for(int i=0;i<coords.length;i+=2){
				x = SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				// Some uncertainty over whether it's valid to have odd number,
				// so will cope with it.
				if((i+1) < coords.length)
					y = SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				// With an odd count, the last x is paired with the previous y.
				p.lineTo((float)x,(float)y);
			}
		}else
		if(type.equals("l")){
			for(int i=0;i<coords.length;i+=2){
				x += SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				// Some uncertainty over whether it's valid to have odd number,
				// so will cope with it.
				if((i+1) < coords.length)
					y += SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.lineTo((float)x,(float)y);
			}
		}else
		if(type.equals("H")){
			// Only x changes; y stays from the previous command.
			for(int i=0;i<coords.length;i++){
				x = SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				p.lineTo((float)x,(float)y);
			}
		}else
		if(type.equals("h")){
			for(int i=0;i<coords.length;i++){
				x += SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				p.lineTo((float)x,(float)y);
			}
		}else
		if(type.equals("V")){
			// Only y changes; x stays from the previous command.
			for(int i=0;i<coords.length;i++){
				y = SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.lineTo((float)x,(float)y);
			}
		}else
		if(type.equals("v")){
			for(int i=0;i<coords.length;i++){
				y += SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.lineTo((float)x,(float)y);
			}
		}else
		if(type.equals("C")){
			// Six values per segment. Missing trailing values fall back to the current point, so a
			// short final group still draws; x1, y1, x2 and y2 stay in the fields for a following
			// S.
			for(int i=0;i<coords.length;i+=6){
				x1 = SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1) < coords.length)
					y1 = SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				else
					y1 = y;
				if((i+2) < coords.length)
					x2 = SVGUtils.parseUnit(coords[i+2], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				else
					x2 = x;
				if((i+3) < coords.length)
					y2 = SVGUtils.parseUnit(coords[i+3], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				else
					y2 = y;
				if((i+4) < coords.length)
					x = SVGUtils.parseUnit(coords[i+4], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+5) < coords.length)
					y = SVGUtils.parseUnit(coords[i+5], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.curveTo((float)x1,(float)y1,(float)x2,(float)y2,(float)x,(float)y);
			}
		}else
		if(type.equals("c")){
			// Both control points are offsets from the segment's start, so they must be computed
			// before x and y move at the end point. From (10,10), c 0 5 5 5 5 0 gives controls
			// (10,15) and (15,15) and the end point (15,10).
			for(int i=0;i<coords.length;i+=6){
				x1 = x + SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1) < coords.length)
					y1 = y +SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				else
					y1 = y;
				if((i+2) < coords.length)
					x2 = x + SVGUtils.parseUnit(coords[i+2], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				else
					x2 = x;
				if((i+3) < coords.length)
					y2 = y + SVGUtils.parseUnit(coords[i+3], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				else
					y2 = y;
				if((i+4) < coords.length)
					x += SVGUtils.parseUnit(coords[i+4], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+5) < coords.length)
					y += SVGUtils.parseUnit(coords[i+5], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.curveTo((float)x1,(float)y1,(float)x2,(float)y2,(float)x,(float)y);
			}
		}else
		if(type.equals("S")){
			// Consumes four values per segment: the second control point and one end point.
			for(int i=0;i<coords.length;i+=4){
				// Must run before x2 is read, since the reflection uses the previous segment's x2.
				reflectControlPoint(i);
				x2 = SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1) < coords.length)
					y2 = SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				else
					y2 = y;
				if((i+2) < coords.length)
					x = SVGUtils.parseUnit(coords[i+2], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+3) < coords.length)
					y = SVGUtils.parseUnit(coords[i+3], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				// The first control point is the reflected one, the second the given one.
				p.curveTo((float)x1,(float)y1,(float)x2,(float)y2,(float)x,(float)y);
			}
		}else
		if(type.equals("s")){
			for(int i=0;i<coords.length;i+=4){
				// From (10,10), after a curve whose second control was (5,10), the reflected
				// control is (15,10); the new x2 is relative to the start before x moves.
				reflectControlPoint(i);
				x2 = x + SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1) < coords.length)
					y2 = y + SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				else
					y2 = y;
				if((i+2) < coords.length)
					x = x + SVGUtils.parseUnit(coords[i+2], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+3) < coords.length)
					y = y + SVGUtils.parseUnit(coords[i+3], r1,SVGUtils.SVG_ATTRIB_HEIGHT);

				p.curveTo((float)x1,(float)y1,(float)x2,(float)y2,(float)x,(float)y);
			}
		}else
		if(type.equals("Q")){
			// Four values per segment; the control point stays in x1 and y1 for a following T.
			for(int i=0;i<coords.length;i+=4){
				x1 = SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1) < coords.length)
					y1 = SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				else
					y1 = y;
				if((i+2) < coords.length)
					x = SVGUtils.parseUnit(coords[i+2], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+3) < coords.length)
					y = SVGUtils.parseUnit(coords[i+3], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.quadTo((float)x1,(float)y1,(float)x,(float)y);
			}
		}else
		if(type.equals("q")){
			for(int i=0;i<coords.length;i+=4){
				// The control point and the end point are both offsets from the segment's start.
				x1 = x + SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1) < coords.length)
					y1 = y + SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				else
					y1 = y;
				if((i+2) < coords.length)
					x = x + SVGUtils.parseUnit(coords[i+2], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+3) < coords.length)
					y = y + SVGUtils.parseUnit(coords[i+3], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.quadTo((float)x1,(float)y1,(float)x,(float)y);
			}
		}else
		if(type.equals("T") || type.equals("t")){
			// Two values per segment: the end point, relative for "t". The control point is the
			// last one reflected about the current point after a quadratic curve, otherwise the
			// current point.
			for(int i=0;i<coords.length;i+=2){
				// A later segment in the same group counts as following a quadratic. After Q with
				// control (5,0) ending at (10,10), the new control is (15,20).
				boolean quadratic = i>0 || lastType.equals("Q") || lastType.equals("q") || lastType.equals("T") || lastType.equals("t");
				x1 = quadratic ? 2*x - x1 : x;
				y1 = quadratic ? 2*y - y1 : y;
				// Absolute T adds its value to 0, so the same line serves both forms.
				x = (type.equals("t") ? x : 0) + SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1) < coords.length)
					y = (type.equals("t") ? y : 0) + SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.quadTo((float)x1,(float)y1,(float)x,(float)y);
			}
		}else
		if(type.equals("A") || type.equals("a")){
			// Seven values per segment: the radii, the rotation of the x axis in degrees, the
			// large arc and sweep flags, and the end point, relative for "a".
			for(int i=0;i+6<coords.length;i+=7){
				// A trailing group of fewer than seven values is ignored. The end point is
				// computed first, while x and y still hold the start that addArc reads, and they
				// are moved only after the arc is added. The flags are nonzero doubles; the
				// rotation is read with parseDouble, not parseUnit.
				double ex = (type.equals("a") ? x : 0) + SVGUtils.parseUnit(coords[i+5], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				double ey = (type.equals("a") ? y : 0) + SVGUtils.parseUnit(coords[i+6], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				addArc(p,SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH),SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT),
					Double.parseDouble(coords[i+2]),Double.parseDouble(coords[i+3])!=0,Double.parseDouble(coords[i+4])!=0,ex,ey);
				x = ex;
				y = ey;
			}
		}else
		{
			// An unknown letter is logged, and its numbers are drawn as absolute line pairs.
			System.out.println("Unknown node type: "+type);
			for(int i=0;i<coords.length;i+=2){
				x = SVGUtils.parseUnit(coords[i], r1,SVGUtils.SVG_ATTRIB_WIDTH);
				// Some uncertainty over whether it's valid to have odd number,
				// so will cope with it.
				if((i+1) < coords.length)
					y = SVGUtils.parseUnit(coords[i+1], r1,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.lineTo((float)x,(float)y);
			}
		}
		// Recorded after drawing, so the next call sees this command when deciding whether to
		// reflect.
		lastType = type;
	}

	/** The first control point of a smooth curve: the last second control point reflected about
	 * the current point after a cubic curve, otherwise the current point. */
	private static void reflectControlPoint(int i){
		// After a C whose second control was (5,10) and ending at (10,10), this gives x1,y1 =
		// (15,10).
		boolean cubic = i>0 || lastType.equals("C") || lastType.equals("c") || lastType.equals("S") || lastType.equals("s");
		x1 = cubic ? 2*x - x2 : x;
		y1 = cubic ? 2*y - y2 : y;
	}

	/** Adds the elliptical arc from the current point to (ex,ey), finding its centre from the end
	 * points as SVG does; radii too small to reach the end point are grown to fit, and a zero
	 * radius gives a straight line. */
	private static void addArc(GeneralPath p,double rx,double ry,double angle,boolean large,boolean sweep,double ex,double ey){
		// Equal start and end points add nothing, as SVG omits such an arc.
		if(ex==x && ey==y) return;
		if(rx==0 || ry==0){
			p.lineTo((float)ex,(float)ey);
			return;
		}
		// The sign of a radius is ignored.
		rx = Math.abs(rx);
		ry = Math.abs(ry);
		// Half the way from the end point back to the start, in the ellipse's unrotated frame
		// centred between the two points.
		Point2D h = AffineTransform.getRotateInstance(Math.toRadians(-angle)).transform(new Point2D.Double((x-ex)/2,(y-ey)/2),null);
		double hx = h.getX(), hy = h.getY();
		// A value above 1 means the radii cannot span the two points; scaling both by its root
		// makes them just fit. With hx=10, hy=0 and rx=ry=5, grow is 4 and the radii become 10,
		// giving a half ellipse.
		double grow = hx*hx/(rx*rx) + hy*hy/(ry*ry);
		if(grow>1){
			rx *= Math.sqrt(grow);
			ry *= Math.sqrt(grow);
		}
		// k scales the centre's offset from the midpoint, and its sign picks one of the two
		// possible centres from the flags. After growth the radicand can round just below zero,
		// and max keeps the root defined; in the example above it is 0, so the centre is the
		// midpoint.
		double k = (large==sweep ? -1 : 1)*Math.sqrt(Math.max(0,(rx*rx*ry*ry - rx*rx*hy*hy - ry*ry*hx*hx)/(rx*rx*hy*hy + ry*ry*hx*hx)));
		double cx = k*rx*hy/ry, cy = -k*ry*hx/rx;
		// Angles are taken on the unit circle by dividing by the radii. In this frame the start is
		// (hx,hy) and the end (-hx,-hy); the two corrections below make the extent positive for
		// sweep and negative otherwise.
		double start = Math.atan2((hy-cy)/ry,(hx-cx)/rx);
		double extent = Math.atan2((-hy-cy)/ry,(-hx-cx)/rx) - start;
		if(sweep && extent<0) extent += 2*Math.PI;
		if(!sweep && extent>0) extent -= 2*Math.PI;
		// The arc is built in that frame, then turned and moved into place. Arc2D measures its
		// angles the other way round, since y grows downwards.
		AffineTransform t = AffineTransform.getTranslateInstance((x+ex)/2,(y+ey)/2);
		t.rotate(Math.toRadians(angle));
		// Appending with connect true joins the arc to the current point instead of starting a new
		// subpath.
		p.append(t.createTransformedShape(new Arc2D.Double(cx-rx,cy-ry,rx*2,ry*2,-Math.toDegrees(start),-Math.toDegrees(extent),Arc2D.OPEN)),true);
	}

	private  void addQuadraticCurve(GeneralPath p,float x1,float y1,float x2,float y2,float x3,float y3){
		// Not implemented.
	}
	
	/**
	 * Called with a single character, so it is true only for a digit.
	 */
	private static boolean isNumeric(String str){
		try{
			// Try to parse it
			int i = Integer.parseInt(str);
			return true;
		}catch(NumberFormatException nfe){
			// No ... not numeric then
			return false;
		}
	}

	private void unknownObject(String msg,XMLTag tag){
		unknownObject(msg,tag, true);
    }

	/**
	 * Prints the message, and the tag through XMLUtils only when asked; the builders above pass
	 * false.
	 */
	private static void unknownObject(String msg,XMLTag tag, boolean displayAttributes){
        System.out.println("SVG Unknown SVGShape:"+msg);
        if(displayAttributes){
	        XMLUtils.println(System.out,tag,"");
        }
    }
	
}
