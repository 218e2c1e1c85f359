/*
 * Builds and paints eight drag handles around a rectangle (four corners and four edge midpoints)
 * and turns mouse points on them into a resized bounding box or a rotation angle. setRoot stores
 * the base rectangle, and setTransform and setRotation set how it is placed and turned. setRect
 * then maps a rectangle through the transform into component coordinates, builds the handle
 * polygons around it and rotates them into the handle shapes. indicatePoint and selectPoint
 * hit-test those shapes, and the selected index then drives getResizedBounds or getRotation. Until
 * setRect has run, every handle shape is null.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

public class Transformers
{
	/**
	 * Values for mode; setMode stores any int without checking, and the paint methods set no color
	 * for any other value, so the graphics' current color is used.
	 */
	public static final int SCALING_MODE = 0;
	public static final int ROTATING_MODE = 1;

	/**
	 * The Fill colors paint idle handles (all handles in paintIndicators, unmarked ones in
	 * paintTransformers), the Handle colors mark the indicated or selected handle, and the frame
	 * colors outline every handle.
	 */
	Color indicatedScalingFill;
	Color selectedScalingFill;
	Color indicatedScalingHandle;
	Color selectedScalingHandle;
	Color indicatedRotatingFill;
	Color selectedRotatingFill;
	Color indicatedRotatingHandle;
	Color selectedRotatingHandle;
	Color indicatedFrame = new Color (0,0,0,128);
	Color selectedFrame = Color.black;
	

	/**
	 * Index 0 to 7 of the handle under the mouse, or -1 for none; reset by each call to
	 * indicatePoint.
	 */
	public int indicatedTransformer = -1;
	/**
	 * Index of the handle picked by selectPoint, or -1; getResizedBounds and getRotation branch on
	 * it.
	 */
	public int selectedTransformer = -1;

	/**
	 * How far each handle reaches outward beyond the rectangle edge, in component pixels.
	 */
	int height;
	/**
	 * Length of each corner handle's arms along the edges, and half the length of each edge
	 * handle.
	 */
	int handleWidth;    

	/**
	 * Angle in radians by which setRect rotates the handle shapes.
	 */
	float theta;

	int mode = SCALING_MODE;
	
	/**
	 * Unrotated handle outlines, refilled in place by setRect; indices run 0 upper left, 1 top
	 * middle, 2 upper right, 3 left middle, 4 right middle, 5 lower left, 6 bottom middle, 7 lower
	 * right. handle holds the rotated copies used for hit-testing and painting.
	 */
	Polygon[] polygon = new Polygon[8];
	Shape[] handle = new Shape[8];

	public Transformers(int height, int handleWidth, Color scalingColor, Color rotatingColor)
	{
		selectedScalingFill = scalingColor;
		// The indicated fill mixes the color with a copy whose alpha is zero, so the two inputs
		// differ only in transparency; the handle colors mix toward black with factors 0.4 for
		// indicated and 0.65 for selected.
		indicatedScalingFill = MiscAWT.blendColors(scalingColor, new Color(scalingColor.getRed(),scalingColor.getGreen(),scalingColor.getBlue(),0), 0.8f);
		indicatedScalingHandle = MiscAWT.blendColors(scalingColor, Color.black, 0.4f);
		selectedScalingHandle = MiscAWT.blendColors(scalingColor, Color.black, 0.65f);
		
		selectedRotatingFill = rotatingColor;
		indicatedRotatingFill = MiscAWT.blendColors(rotatingColor, new Color(rotatingColor.getRed(),rotatingColor.getGreen(),rotatingColor.getBlue(),0), 0.8f);
		indicatedRotatingHandle = MiscAWT.blendColors(rotatingColor, Color.black, 0.4f);
		selectedRotatingHandle = MiscAWT.blendColors(rotatingColor, Color.black, 0.65f);
		
		
		this.height = height;
		this.handleWidth = handleWidth;
		
		// Corner handles get six-point L shapes and edge handles four-point rectangles; the zero
		// points set here are overwritten by setRect.
		polygon[0] = newPolygon(6);	// upper left
		polygon[1] = newPolygon(4);
		polygon[2] = newPolygon(6);
		polygon[3] = newPolygon(4);
		polygon[4] = newPolygon(4);
		polygon[5] = newPolygon(6);
		polygon[6] = newPolygon(4);
		polygon[7] = newPolygon(6);	// lower right

	}

	public void setMode (int newMode)
	{
		mode = newMode;
	}
	/**
	 * Returns a copy of the original root rectangle.
	 */

	public Rectangle getRoot()
	{
		return new Rectangle(originalRoot);
	}

	/**
	 * See if a point is contained by one of the handles.
	 * If it is, the handle's index is stored in
	 * indicatedTransformer.  The point needs to be
	 * in component coordinates.
	 */

	public boolean indicatePoint(Point p)
	{
		// Cleared first so a miss leaves -1; handles are tested in index order, the first shape
		// containing the point wins, and null shapes (before any setRect) are skipped.
		indicatedTransformer = -1;
		
		for (int a = 0; a < handle.length; a++)
		{
			if (handle[a] != null)
			{
				if (handle[a].contains(p) == true)
				{
					indicatedTransformer = a;
					return true;
				}
			}
		}
		return false;
	}
	public int getMode ()
	{
		return mode;
	}
	/**
	 * Pivot for rotation; null means the rectangle's center is used, both in getRotation and in
	 * setRect.
	 */
	Point anchor = null;

	/**
	 * Used in rotating mode, this sets the theta angle
	 * and the anchor point the handles are rotated around.
	 */

	public void setRotation (float theta, Point anchor)
	{
		this.theta = theta;
		this.anchor = anchor;
	}
	/**
	 * Scratch point reused by getRotation to hold the pivot.
	 */
	Point center = new Point();
	/**
	 * In rotating mode, returns the difference between the
	 * current angle of the given point from the calculated
	 * center of the object and the angle of the originally
	 * selected handle.  This allows dragging to work smoothly.
	 */

	public float getRotation (Point newP)
	{
		// Stays 0 when no handle is selected, so the result is then just the pointer's angle
		// around the pivot.
		double origTheta = 0;

		if (anchor != null)
		{
			center.x = anchor.x;
			center.y = anchor.y;
		}
		else
		{
			// Without an anchor the pivot is the middle of originalRoot, rounded down by integer
			// division.
			center.x = originalRoot.x + (originalRoot.width / 2);
			center.y = originalRoot.y + (originalRoot.height / 2);
		}
		
		// origTheta is the angle from the pivot to the selected handle's spot on originalRoot; for
		// edge handles 1 and 6 the x difference is zero and for 3 and 4 the y difference is zero,
		// so the angle points straight along one axis.
		if (selectedTransformer == 0)
		{
			origTheta = Math.atan2(originalRoot.y - center.y, originalRoot.x - center.x);
		}
		else if (selectedTransformer == 1)
		{
			origTheta = Math.atan2(originalRoot.y - center.y,  center.x - center.x);
		}
		else if (selectedTransformer == 2)
		{
			origTheta = Math.atan2(originalRoot.y - center.y,  (originalRoot.x + originalRoot.width) - center.x);
		}
		else if (selectedTransformer == 3)
		{
			origTheta = Math.atan2(center.y - center.y,  originalRoot.x - center.x);
		}
		else if (selectedTransformer == 4)
		{
			origTheta = Math.atan2(center.y - center.y,  (originalRoot.x + originalRoot.width) - center.x);
		}
		else if (selectedTransformer == 5)
		{
			origTheta = Math.atan2((originalRoot.y + originalRoot.height) - center.y,  originalRoot.x - center.x);
		}
		else if (selectedTransformer == 6)
		{
			origTheta = Math.atan2((originalRoot.y + originalRoot.height) - center.y,  center.x - center.x);
		}
		else if (selectedTransformer == 7)
		{
			origTheta = Math.atan2((originalRoot.y + originalRoot.height) - center.y,  (originalRoot.x + originalRoot.width) - center.x);
		}

		// Example: originalRoot (0,0,100,50), no anchor, handle 2: pivot (50,25), origTheta =
		// atan2(-25,50) ≈ -0.464; a point at (50,-25) gives atan2(-50,0) ≈ -1.571, so the result
		// is ≈ -1.107. The difference is not wrapped into the range -π to π.
		double theta = Math.atan2(newP.y - center.y, newP.x - center.x);
		return (float) (theta - origTheta);
	}

	/**
	 * Returns the new bounds of the object, given a dragging point.
	 * The rectangle returned is the bounding box for the transformation.
	 * The given point is shifted by the offset recorded in selectPoint().
	 */

	public Rectangle getResizedBounds(Point newP)
	{
		// Shifts the caller's Point in place by the offset recorded in selectPoint, so the dragged
		// edge follows the pointer without jumping; a caller that reuses the point sees it
		// changed.
		newP.x += offsetX;
		newP.y += offsetY;

		// Each case starts the box at the corner or edge opposite the selected handle, which stays
		// fixed, then grows it with add: corner handles take both coordinates of the point, top
		// and bottom handles only y, side handles only x. Example: root (10,10,100,50), handle 7,
		// point (150,80): start at (10,10), add gives (10,10,140,70). If the point crosses the
		// fixed side, add still yields a positive size, with the box flipped around that side.
		Rectangle resized = new Rectangle (0,0);

		if (selectedTransformer == 0)
		{
			resized.setLocation(root.x + root.width, root.y + root.height);
			resized.add(newP.x , newP.y);
		}
		else if (selectedTransformer == 1)
		{
			resized.setLocation(root.x + root.width, root.y + root.height);
			resized.add(root.x , root.y + root.height);
			resized.add(root.x, newP.y);
		}
		else if (selectedTransformer == 2)
		{
			resized.setLocation(root.x , root.y + root.height);
			resized.add(newP.x, newP.y);
		}
		else if (selectedTransformer == 3)
		{
			resized.setLocation(root.x + root.width, root.y + root.height);
			resized.add(root.x + root.width, root.y);
			resized.add(newP.x, root.y);
		}
		else if (selectedTransformer == 4)
		{
			resized.setLocation(root.x , root.y + root.height);
			resized.add(root.x , root.y);
			resized.add(newP.x , root.y);
		}
		else if (selectedTransformer == 5)
		{
			resized.setLocation(root.x + root.width, root.y);
			resized.add(newP.x, newP.y);
		}
		else if (selectedTransformer == 6)
		{
			resized.setLocation(root.x , root.y);
			resized.add(root.x + root.width, root.y);
			resized.add(root.x, newP.y);
		}
		else if (selectedTransformer == 7)
		{
			resized.setLocation(root.x , root.y);
			resized.add(newP.x , newP.y);
		}
		else
		{
			// With no selection the result has root's bounds unchanged.
			resized.setBounds(root);
		}

		return resized;
	}

	private Point minPoint = new Point();
	private Point maxPoint = new Point();

	/**
	 * Maps the two corners of r through the inverse of transform and rebuilds r in place as the
	 * box spanning them; if the transform cannot be inverted, the exception is ignored.
	 */
	private Rectangle scaleRectangle(Rectangle r)
	{
		minPoint.x = r.x;
		minPoint.y = r.y;
		maxPoint.x = r.x + r.width;
		maxPoint.y = r.y + r.height;

		try
		{
		transform.inverseTransform(minPoint, minPoint);
		transform.inverseTransform(maxPoint, maxPoint);
		}
		catch (NoninvertibleTransformException e) {}


		r.setLocation(minPoint.x, minPoint.y);
		r.width = 0;
		r.height = 0;
		r.add(maxPoint);

		return r;
	}

	/**
	 * Distance from the pressed point to the nearest vertical and horizontal edges of root, in
	 * root's coordinates; getResizedBounds adds it to each drag point.
	 */
	int offsetX = 0;
	int offsetY = 0;

	/**
	 * See if this point is contained by one of the handles.  If it is,
	 * the handle will be accessible with getSelectedTransformer().
	 * The point is also passed through the inverse of the current
	 * transform to record its offset from the nearest edges of the root
	 * rectangle.
	 */

	public boolean selectPoint(Point p)
	{
		// Reset first so a miss leaves no selection and no offset.
		selectedTransformer = -1;
		offsetX = 0;
		offsetY = 0;
		Point localPoint = new Point (p);
		// Containment is tested on the component-space point p, while the offsets use localPoint,
		// which is p mapped back into root's space; if the transform cannot be inverted the
		// exception is ignored.
		try { getTransform().inverseTransform(localPoint, localPoint); }
		catch (NoninvertibleTransformException e) {}

		for (int a = 0; a < handle.length; a++)
		{
			if (handle[a] != null)
			{
				if (handle[a].contains(p) == true)
				{
					// Picks the nearer edge on each axis, with ties going to the right or bottom
					// edge. Example: root (10,10,100,50) and local point (108,57): the right edge
					// is 2 away versus 98, the bottom 3 versus 47, so the offsets are (2,3).
					if (Math.abs(root.x - localPoint.x) < Math.abs( (root.x + root.width) - localPoint.x))
					{
						offsetX = root.x - localPoint.x;
					}
					else
					{
						offsetX = (root.x + root.width) - localPoint.x;
					}

					if (Math.abs(root.y - localPoint.y) < Math.abs( (root.y + root.height) - localPoint.y))
					{
						offsetY = root.y - localPoint.y;
					}
					else
					{
						offsetY = (root.y + root.height) - localPoint.y;
					}
					
					selectedTransformer = a;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Return an integer corresponding to the transformer
	 * selected by last invocation of selectPoint().  The
	 * numbering corresponds to the indices of the Shapes array.
	 * A value of -1 indicates that no handles have been selected.
	 */

	public int getSelectedTransformer()
	{
		return selectedTransformer;
	}

	/**
	 * Polygon of n points all at the origin, used only as a preallocated outline for setRect to
	 * refill.
	 */
	private Polygon newPolygon(int n)
	{
		int[] x = new int[n];
		int[] y = new int[n];

		return new Polygon(x, y, n);
	}
	/**
	 * Returns the transform used by this class.
	 */

	public AffineTransform getTransform()
	{
		// Returns the field itself, so changes the caller makes to it alter this object's
		// transform.
		return transform;
	}

	/**
	 * @see #getTransform()
	 */

	public void setTransform(AffineTransform t)
	{
		// Copies the values of t into the existing transform instead of keeping t, so later
		// changes to t have no effect here.
		transform.setTransform(t);
	}
	
	/**
	 * setRoot gives both the same bounds; getRotation reads originalRoot, while getResizedBounds
	 * and selectPoint read root.
	 */
	Rectangle originalRoot = new Rectangle();
	Rectangle root = new Rectangle();

	/**
	 * Sets the rectangle used as the base for resizing and
	 * for the handle offsets computed in selectPoint().
	 */

	public void setRoot(Rectangle r)
	{
		root.setBounds(r);
		originalRoot.setBounds(r);
	}

	/**
	 * Scratch values for setRect: minCorner holds a source corner and maxCorner its transformed
	 * image.
	 */
	Point minCorner = new Point();
	Point maxCorner = new Point();
	Rectangle transformedRoot = new Rectangle();
	int midX;
	int midY;

	AffineTransform transform = new AffineTransform();

	/**
	 * Set the Rectangle to use.  The transformed root rectangle
	 * will be set to the bounds of the Rectangle passed in
	 * transformed by the current transform, and the handles
	 * are built around it and rotated by theta.
	 */

	public void setRect(Rectangle r)
	{
		// Only the top-left and bottom-right corners are mapped, so the transformed root is the
		// box between their images, with width and height taken as their differences.
		minCorner.x = r.x;
		minCorner.y = r.y;
		transform.transform(minCorner, maxCorner);
		transformedRoot.x = maxCorner.x;
		transformedRoot.y = maxCorner.y;

		minCorner.x = r.x + r.width;
		minCorner.y = r.y + r.height;
		transform.transform(minCorner, maxCorner);
		transformedRoot.width = maxCorner.x - transformedRoot.x;
		transformedRoot.height = maxCorner.y - transformedRoot.y;

		// Midpoints, rounded down by integer division, center the edge handles.
		midX = transformedRoot.x + (transformedRoot.width / 2);
		midY = transformedRoot.y + (transformedRoot.height / 2);

		// These 8 handles are used in calculating the new rectangle of the object

		polygon[0].npoints = 0;
		// Each polygon's npoints is set back to zero before refilling, so addPoint rewrites the
		// outline in place instead of growing it. The upper-left handle is an L whose arms run
		// handleWidth along the top and left edges and reach height outside them; handles 2, 5 and
		// 7 mirror it.
		polygon[0].addPoint (transformedRoot.x, transformedRoot.y);
		polygon[0].addPoint (transformedRoot.x + handleWidth, transformedRoot.y);
		polygon[0].addPoint (transformedRoot.x + handleWidth, transformedRoot.y - height);
		polygon[0].addPoint (transformedRoot.x - height, transformedRoot.y - height);
		polygon[0].addPoint (transformedRoot.x - height, transformedRoot.y + handleWidth);
		polygon[0].addPoint (transformedRoot.x, transformedRoot.y + handleWidth);
		
		polygon[2].npoints = 0;
		polygon[2].addPoint (transformedRoot.x + transformedRoot.width, transformedRoot.y);
		polygon[2].addPoint (transformedRoot.x + transformedRoot.width - handleWidth, transformedRoot.y);
		polygon[2].addPoint (transformedRoot.x + transformedRoot.width - handleWidth, transformedRoot.y - height);
		polygon[2].addPoint (transformedRoot.x + transformedRoot.width + height, transformedRoot.y - height);
		polygon[2].addPoint (transformedRoot.x + transformedRoot.width + height, transformedRoot.y + handleWidth);
		polygon[2].addPoint (transformedRoot.x + transformedRoot.width, transformedRoot.y + handleWidth);

		polygon[5].npoints = 0;
		polygon[5].addPoint (transformedRoot.x, transformedRoot.y + transformedRoot.height);
		polygon[5].addPoint (transformedRoot.x + handleWidth, transformedRoot.y + transformedRoot.height);
		polygon[5].addPoint (transformedRoot.x + handleWidth, transformedRoot.y + transformedRoot.height + height);
		polygon[5].addPoint (transformedRoot.x - height, transformedRoot.y + transformedRoot.height + height);
		polygon[5].addPoint (transformedRoot.x - height, transformedRoot.y + transformedRoot.height - handleWidth);
		polygon[5].addPoint (transformedRoot.x, transformedRoot.y + transformedRoot.height - handleWidth);

		polygon[7].npoints = 0;
		polygon[7].addPoint (transformedRoot.x + transformedRoot.width, transformedRoot.y + transformedRoot.height);
		polygon[7].addPoint (transformedRoot.x + transformedRoot.width - handleWidth, transformedRoot.y + transformedRoot.height);
		polygon[7].addPoint (transformedRoot.x + transformedRoot.width - handleWidth, transformedRoot.y + transformedRoot.height + height);
		polygon[7].addPoint (transformedRoot.x + transformedRoot.width + height, transformedRoot.y + transformedRoot.height + height);
		polygon[7].addPoint (transformedRoot.x + transformedRoot.width + height, transformedRoot.y + transformedRoot.height - handleWidth);
		polygon[7].addPoint (transformedRoot.x + transformedRoot.width, transformedRoot.y + transformedRoot.height - handleWidth);
		
		// Edge handles are rectangles 2 * handleWidth long, centered on the edge midpoint and
		// reaching height outward: 1 above the top, 6 below the bottom, 3 left and 4 right.
		polygon[1].npoints = 0;
		polygon[1].addPoint (midX - handleWidth, transformedRoot.y);
		polygon[1].addPoint (midX + handleWidth, transformedRoot.y);
		polygon[1].addPoint (midX + handleWidth, transformedRoot.y - height);
		polygon[1].addPoint (midX - handleWidth, transformedRoot.y - height);

		polygon[6].npoints = 0;
		polygon[6].addPoint (midX - handleWidth, transformedRoot.y + transformedRoot.height);
		polygon[6].addPoint (midX + handleWidth, transformedRoot.y + transformedRoot.height);
		polygon[6].addPoint (midX + handleWidth, transformedRoot.y + transformedRoot.height + height);
		polygon[6].addPoint (midX - handleWidth, transformedRoot.y + transformedRoot.height + height);
		
		polygon[3].npoints = 0;
		polygon[3].addPoint (transformedRoot.x, midY - handleWidth);
		polygon[3].addPoint (transformedRoot.x, midY + handleWidth);
		polygon[3].addPoint (transformedRoot.x - height, midY + handleWidth);
		polygon[3].addPoint (transformedRoot.x - height, midY - handleWidth);

		polygon[4].npoints = 0;
		polygon[4].addPoint (transformedRoot.x + transformedRoot.width, midY - handleWidth);
		polygon[4].addPoint (transformedRoot.x + transformedRoot.width, midY + handleWidth);
		polygon[4].addPoint (transformedRoot.x + transformedRoot.width + height, midY + handleWidth);
		polygon[4].addPoint (transformedRoot.x + transformedRoot.width + height, midY - handleWidth);

		// now rotate
		
		AffineTransform rotation = new AffineTransform ();
		// The handles turn by theta about anchor if set, otherwise about the transformed
		// rectangle's center; the unrotated outlines stay in polygon for the next call.
		if (anchor == null)
		{
			rotation.setToRotation (theta, transformedRoot.x + (transformedRoot.width / 2), transformedRoot.y + (transformedRoot.height / 2));
		}
		else
		{
			rotation.setToRotation (theta, anchor.x, anchor.y);
		}

		for (int a = 0; a < polygon.length; a++)
		{
			// createTransformedShape returns new shapes, so each call replaces the shapes that
			// indicatePoint and selectPoint test.
			handle[a] = rotation.createTransformedShape(polygon[a]);
		}
	}

	public void paintIndicators (Graphics2D g, AffineTransform t)
	{
		// The graphics transform is saved and restored so the caller's transform survives; a
		// non-null t replaces it while painting rather than being combined with it.
		AffineTransform oldT = g.getTransform();
		if (t != null) g.setTransform(t);
		
		// Every handle gets the same indicated fill, then all outlines are drawn after the fills
		// so they stay on top.
		if (mode == SCALING_MODE) g.setColor(indicatedScalingFill);
		if (mode == ROTATING_MODE) g.setColor(indicatedRotatingFill);
		for (int a = 0; a < polygon.length; a++)
		{
			g.fill(handle[a]);
		}
		g.setColor (indicatedFrame);
		for (int a = 0; a < polygon.length; a++)
		{
			g.draw(handle[a]);
		}
		
		g.setTransform(oldT);
		
	}
	public void paintTransformers (Graphics2D g, AffineTransform t)
	{
		AffineTransform oldT = g.getTransform();
		if (t != null) g.setTransform(t);
		for (int a = 0; a < polygon.length; a++)
		{
			// Color precedence per handle: the selected handle color, else the indicated handle
			// color, else the plain selected fill.
			if (a == selectedTransformer)
			{
				if (mode == SCALING_MODE) g.setColor(selectedScalingHandle);
				if (mode == ROTATING_MODE) g.setColor(selectedRotatingHandle);
			}
			else
			{
				if (a == indicatedTransformer)
				{
					if (mode == SCALING_MODE) g.setColor(indicatedScalingHandle);
					if (mode == ROTATING_MODE) g.setColor(indicatedRotatingHandle);
				}
				else
				{
					if (mode == SCALING_MODE) g.setColor(selectedScalingFill);
					if (mode == ROTATING_MODE) g.setColor(selectedRotatingFill);
				}
			}
			g.fill(handle[a]);
		}
		g.setColor (selectedFrame);
		for (int a = 0; a < polygon.length; a++)
		{
			g.draw(handle[a]);
		}
		g.setTransform(oldT);
	}
}
