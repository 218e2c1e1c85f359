/*
 * Strokes a shape with a BasicStroke after appending arrowhead triangles at its start, its end or
 * both ends, depending on arrowType. A VectorPathIterator, with no transform and flatness 1.0,
 * supplies the segments. drawCap builds a unit triangle, rotates it along the path direction,
 * scales it by the stroke width and moves it to the endpoint. Paths with fewer than two segments
 * get no arrows, and the result is always wrapped in an Area.
 */
package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

public class ArrowStroke implements Stroke{
    /**
     * Each arrowType is compared by value in createStrokedShape; any value other than BOTH, START
     * or END draws no arrow.
     */
    public static int ARROW_NONE = 0;
    public static int ARROW_BOTH = 1;
    public static int ARROW_START = 2;
    public static int ARROW_END = 3;

    BasicStroke stroke;
    float width;
    int arrowtype;
    public ArrowStroke(float strokeWidth, int arrowType){
        width = strokeWidth;
        stroke = new BasicStroke(strokeWidth);
        arrowtype = arrowType;
    }
    public ArrowStroke(float strokeWidth, int arrowType,
                       int cap, int join){
        width = strokeWidth;
        stroke = new BasicStroke(strokeWidth, cap, join);
        arrowtype = arrowType;
    }

    public Shape createStrokedShape(Shape s){
        GeneralPath newshape = new GeneralPath(s);
        VectorPathIterator vcp = new VectorPathIterator(s, null, 1.0);
        if(vcp.getSize() < 2) return new java.awt.geom.Area(stroke.createStrokedShape(newshape));
        if(arrowtype == ARROW_BOTH ||
           arrowtype == ARROW_START){
            // The direction for the start arrow runs from a point of segment 1 to the start point,
            // so the tip points away from the path.
            drawCap(newshape, vcp.getSegment(0), vcp.getSegment(1), vcp.getSegmentType(0));
        }
        if(arrowtype == ARROW_BOTH ||
           arrowtype == ARROW_END){
            // The end arrow is aimed along the direction from the second-to-last segment, whose
            // type picks which of its coordinates serves as the reference point.
            drawCap(newshape, vcp.getSegment(vcp.getSize() - 1),
                    vcp.getSegment(vcp.getSize() - 2),
                    vcp.getSegmentType(vcp.getSize() - 2));
        }

        return new java.awt.geom.Area(stroke.createStrokedShape(newshape));
    }

    private void drawCap(GeneralPath path, float[] p1, float[] p2, int type){
        GeneralPath gp = new GeneralPath();
        // The unit arrowhead has its tip at (0.8, 0) and its base at x = -0.2, one unit tall; it
        // is later scaled by the stroke width.
        gp.moveTo(-.2f, -.5f); gp.lineTo(.8f, 0); gp.lineTo(-.2f, .5f);
        gp.lineTo(-.2f, -.5f); gp.lineTo(.8f, 0); gp.closePath();
        float[] cp = new float[2];
        // For quadratic and cubic segments the reference point is taken from coordinates 2 and 3
        // of p2 instead of 0 and 1.
        switch(type){
        case PathIterator.SEG_CUBICTO:
            cp[0] = p2[2];
            cp[1] = p2[3];
            break;
          case PathIterator.SEG_QUADTO:
            cp[0] = p2[2];
            cp[1] = p2[3];
            break;
          default:
            cp[0] = p2[0];
            cp[1] = p2[1];
        }
        double angle = Math.atan2(p1[1] - cp[1], p1[0] - cp[0]);
        AffineTransform at = new AffineTransform();
        // Transforms apply in reverse order to the shape: it is rotated first, then scaled by
        // width, then translated to p1.
        at.translate(p1[0], p1[1]);  //NOTE: Use of p1[] intentional!
        at.scale(width, width);
        at.rotate(angle);
  
        
        gp.transform(at);
        path.append(gp, false);
    }
}
