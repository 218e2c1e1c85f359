package com.t4l.awt;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * Strokes a path as a flat pen would draw it: the pen is a line <code>width</code>
 * long held at <code>angle</code> (in radians), so the line is thick where it runs
 * across the pen and thin where it runs along it.
 */
public class CalligraphyStroke implements Stroke {
    public float width;
    public float angle;

    public CalligraphyStroke(float width, float angle) {
        this.width = width;
        this.angle = angle;
    }

    public float getLineWidth() {
        return width;
    }

    public Shape createStrokedShape(Shape s) {
        // Each piece of the path adds the area the pen sweeps over it. All the pieces turn
        // the same way, so the non-zero rule joins them.
        GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        // (hx, hy) runs from the pen's center to one of its ends. Width 10 at angle 0 gives (5,
        // 0).
        float hx = (float) (Math.cos(angle) * width / 2), hy = (float) (Math.sin(angle) * width / 2);
        // Flattening to 0.25 turns curves into straight pieces, so only moves, lines and closes
        // arrive here.
        PathIterator i = s.getPathIterator(null, .25);
        float[] f = new float[6];
        // A path that does not begin with a move starts its first piece at the origin.
        float startX = 0, startY = 0, lastX = 0, lastY = 0;
        while (!i.isDone()) {
            int type = i.currentSegment(f);
            // A close becomes a straight piece back to the start of the subpath.
            if (type == PathIterator.SEG_CLOSE) {
                f[0] = startX;
                f[1] = startY;
            }
            if (type == PathIterator.SEG_MOVETO) {
                startX = f[0];
                startY = f[1];
            } else {
                float dx = f[0] - lastX, dy = f[1] - lastY;
                // The sign of the cross product flips the pen for pieces running the other way.
                // Without it their quads would wind oppositely and cancel under the non-zero rule.
                float sign = (dx * hy - dy * hx) < 0 ? -1 : 1;
                path.moveTo(lastX - sign * hx, lastY - sign * hy);
                path.lineTo(lastX + sign * hx, lastY + sign * hy);
                path.lineTo(f[0] + sign * hx, f[1] + sign * hy);
                path.lineTo(f[0] - sign * hx, f[1] - sign * hy);
                path.closePath();
            }
            lastX = f[0];
            lastY = f[1];
            i.next();
        }
        return path;
    }
}
