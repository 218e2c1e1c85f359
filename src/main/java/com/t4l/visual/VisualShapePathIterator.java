/*
 * Walks the outline of a VisualShape as java.awt path segments. The constructor converts every
 * path's points and joint handles into a fixed array of segment types and six-slot coordinate
 * rows, then rewinds ctr. isDone, next and currentSegment only step through those rows, and
 * toString prints them one per line.
 */
package com.t4l.visual;

import com.t4l.awt.Joint;

import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.Serializable;

class VisualShapePathIterator implements PathIterator, Serializable {

	/**
	 * types[i] and segments[i] describe segment i, and only the first total entries are read.
	 */
	int[] types;

	double[][] segments;

	int total;

	int ctr = 0;

	public String toString() {
		String text = "";

		for (int a = 0; a < total; a++) {
			if (types[a] == SEG_MOVETO)
				text += "MOVETO " + segments[a][0] + ", " + segments[a][1];

			else if (types[a] == SEG_LINETO)
				text += "LINETO " + segments[a][0] + ", " + segments[a][1];

			else if (types[a] == SEG_CUBICTO)
				text += "CUBIC " + segments[a][0] + ", " + segments[a][1]
						+ ", " + segments[a][2] + ", " + segments[a][3] + ", "
						+ segments[a][4] + ", " + segments[a][5];

			else if (types[a] == SEG_CLOSE)
				text += "CLOSE";

			text += "\n";
		}

		return text;
	}

	// 0 = moveto, 1=lineto, 3=cubicto, 4=close
	public VisualShapePathIterator(VisualShape visualShape) {
		int pathCount = visualShape.getPathCount();
		int segCount = 0;

		for (int a = 0; a < pathCount; a++)
			segCount += visualShape.getPointCount(a);

		// With no points, a single moveto/close pair at the origin is emitted so callers still get
		// a non-empty path.
		if (segCount == 0) {
			total = 2;
			types = new int[] { SEG_MOVETO, SEG_CLOSE };
			segments = new double[][] { { 0, 0, 0, 0, 0, 0 },
					{ 0, 0, 0, 0, 0, 0 } };
			return;
		}

		if (segCount == 1) {
			total = 3;
			types = new int[] { SEG_MOVETO, SEG_LINETO, SEG_CLOSE };
			Point2D p = visualShape.getPoint(0, 0, null);
			segments = new double[][] { { p.getX(), p.getY(), 0, 0, 0, 0 },
					{ p.getX(), p.getY(), 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 } };
			return;
		}

		// Each point yields one segment, and a closed path adds at most a closing edge and a
		// close. Three extra rows per path is therefore an upper bound, and total is later set to
		// the rows actually written.
		segCount += pathCount * 3;

		types = new int[segCount];
		segments = new double[segCount][];

		for (int a = 0; a < segments.length; a++)
			segments[a] = new double[6];

		ctr = 0;

		for (int a = 0; a < visualShape.xpoints.length; a++) {
			for (int b = 0; b < visualShape.xpoints[a].length; b++) {
				if (b == 0) {
					types[ctr] = PathIterator.SEG_MOVETO;
					segments[ctr][0] = visualShape.xpoints[a][0];
					segments[ctr][1] = visualShape.ypoints[a][0];
					ctr++;
				} else {
					Joint j1 = visualShape.joints[a][b - 1];
					Joint j2 = visualShape.joints[a][b];

					// When both handles between the two points are below 0.0001, the edge is
					// treated as straight.
					if (Math.abs(j1.dx2) < 0.0001
							&& Math.abs(j1.dy2) < 0.0001
							&& Math.abs(j2.dx1) < 0.0001
							&& Math.abs(j2.dy1) < 0.0001) {
						types[ctr] = PathIterator.SEG_LINETO;
						segments[ctr][0] = visualShape.xpoints[a][b];
						segments[ctr][1] = visualShape.ypoints[a][b];
						ctr++;
					} else {
						types[ctr] = PathIterator.SEG_CUBICTO;

						float x1 = visualShape.xpoints[a][b - 1];
						float x2 = visualShape.xpoints[a][b];
						float y1 = visualShape.ypoints[a][b - 1];
						float y2 = visualShape.ypoints[a][b];

						// Handles are stored at three times the Bezier control offset. With x1 =
						// 0, dx2 = 3, x2 = 9 and dx1 = 6, the control xs are 1 and 7.
						segments[ctr][0] = x1 + j1.dx2 / 3f;
						segments[ctr][1] = y1 + j1.dy2 / 3f;
						segments[ctr][2] = x2 - j2.dx1 / 3f;
						segments[ctr][3] = y2 - j2.dy1 / 3f;
						segments[ctr][4] = x2;
						segments[ctr][5] = y2;
						ctr++;
					}

				}
			}

			// A closed path gets an edge from its last point back to its first, built the same
			// way, followed by a SEG_CLOSE.
			if (visualShape.isPathClosed(a)) {
				Joint j1 = visualShape.joints[a][visualShape.joints[a].length - 1];
				Joint j2 = visualShape.joints[a][0];
				if (Math.abs(j1.dx2) < 0.0001 && Math.abs(j1.dy2) < 0.0001
						&& Math.abs(j2.dx1) < 0.0001
						&& Math.abs(j2.dy1) < 0.0001) {
					types[ctr] = PathIterator.SEG_LINETO;
					segments[ctr][0] = visualShape.xpoints[a][0];
					segments[ctr][1] = visualShape.ypoints[a][0];
					ctr++;
				} else {
					types[ctr] = PathIterator.SEG_CUBICTO;

					float x1 = visualShape.xpoints[a][visualShape.xpoints[a].length - 1];
					float x2 = visualShape.xpoints[a][0];
					float y1 = visualShape.ypoints[a][visualShape.xpoints[a].length - 1];
					float y2 = visualShape.ypoints[a][0];

					segments[ctr][0] = x1 + j1.dx2 / 3f;
					segments[ctr][1] = y1 + j1.dy2 / 3f;
					segments[ctr][2] = x2 - j2.dx1 / 3f;
					segments[ctr][3] = y2 - j2.dy1 / 3f;
					segments[ctr][4] = x2;
					segments[ctr][5] = y2;
					ctr++;
				}
				types[ctr] = PathIterator.SEG_CLOSE;
				ctr++;

			}
		}

		total = ctr;
		ctr = 0;
	}

	public boolean isDone() {
		if (ctr >= total)
			return true;

		return false;
	}

	public void next() {
		ctr++;
	}

	/**
	 * Copies coords.length values, so coords must hold no more than six entries.
	 */
	public int currentSegment(float[] coords) {
		for (int a = 0; a < coords.length; a++)
			coords[a] = (float) segments[ctr][a];

		return types[ctr];
	}

	public int currentSegment(double[] coords) {
		System.arraycopy(segments[ctr], 0, coords, 0, coords.length);
		return types[ctr];
	}

	/**
	 * Even-odd filling is fixed for every shape this iterator walks.
	 */
	public int getWindingRule() {
		return WIND_EVEN_ODD;
	}

}
