package com.t4l.awt.action;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.tree.SelectableObject;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/**
 * This <code>Action</code> will modify the fill of
 * all <code>Fillable</code> objects in the selection.
 * The supported fills are colors, <code>GradientPaintExt</code>,
 * <code>CircularGradientPaintExt</code>, <code>RadialGradientPaintExt</code>,
 * <code>AngularGradientPaint</code> and texture paints.
 **/
@SuppressWarnings({"deprecation"})
public class SetFillAction extends Action {
/** One of the types of paint this action operates with. **/
public static final int PAINT_TYPE_COLOR = 0;

/** One of the types of paint this action operates with. **/
public static final int PAINT_TYPE_LINEAR_GRADIENT = 1;

/** One of the types of paint this action operates with. **/
public static final int PAINT_TYPE_CIRCULAR_GRADIENT = 2;

/** One of the types of paint this action operates with. **/
public static final int PAINT_TYPE_RADIAL_GRADIENT = 3;

/** One of the types of paint this action operates with. **/
public static final int PAINT_TYPE_ANGULAR_GRADIENT = 4;

/** One of the types of paint this action operates with. **/
public static final int PAINT_TYPE_TEXTURE = 5;

/** Specifies that the setFill action will operate upon a CircularGradient, or change RadialToCircular/CircularToRadial. **/
static public final int TYPE_SET_CIRCULAR = 0;

/** Specifies that the setFill action will modify an existing point of an existing fill. **/
static public final int TYPE_SET_POINT = 92;

/** Specifies that the setFill action will make GradientPaintExt.cyclic = flag. **/
static public final int TYPE_SET_CYCLIC = 1;

/** Specifies that the setFill action will convert a paint to another of TYPE PAINT_TYPE_XXX. **/
static public final int TYPE_SET_TYPE = 2;

/** Specifies that the setFill action will set the paint of a fill explicitly. **/
static public final int TYPE_SET_PAINT = 3;

/** Specifies that the setFill action will set the active state of a fill. **/
static public final int TYPE_SET_ACTIVE = 4;

/** Specifies that the setFill action will set the number of colors in a fill. **/
static public final int TYPE_SET_NUMBER_OF_COLORS = 5;

/** Specifies that the setFill action will set the color of one color in the fill. **/
static public final int TYPE_SET_COLOR = 6;

/** Specifies that the setFill action will set the opacity of one color in the fill. **/
static public final int TYPE_SET_OPACITY = 7;

/** Specifies that the setFill action will set the paint of a fill explicitly, and it's active state. **/
static public final int TYPE_SET_PAINT_AND_ACTIVE = 8;

/**
 * The key for the number of colors to be set.
 **/
private static final String numberOfColorsKey = "number of colors";
/**
 * index representing first.
 **/
public static final int FIRST = -3;
/**
 * index representing last.
 **/
public static final int LAST = -4;

private static final String colorKey = "color";
private static String fillKey = "fill";

int type;
Hashtable originals; // undo states
Paint paint; // required for TYPE_SET_PAINT, TYPE_SET_PAINT_AND_ACTIVE and TYPE_SET_POINT
boolean flag; // required for TYPE_SET_CIRCULAR, TYPE_SET_CYCLIC, TYPE_SET_ACTIVE and TYPE_SET_PAINT_AND_ACTIVE
float opacity; // required for TYPE_SET_OPACITY
Point2D point; // required for TYPE_SET_POINT
int index; // required for TYPE_SET_COLOR, TYPE_SET_OPACITY, TYPE_SET_POINT, TYPE_SET_TYPE and TYPE_SET_NUMBER_OF_COLORS
Color color; // required for TYPE_SET_COLOR
Object focusObject; // required for TYPE_SET_POINT
Object eventKey;
Object[] states;
private boolean performedYet;

/**
 * Construct this action with the specified document editor,
 * array of objects whose fill we are going to change,
 * and the flag used by the given type.
 * 
 * @exception IllegalArgumentException If the selection contains no fillable objects.
 **/
public SetFillAction(DocumentEditor doc,
					 Object[] selection,
					 int type,
					 boolean setActive)
					throws IllegalArgumentException, LockedException {	
	// The selection is filtered before reaching the superclass, so getChangedObjects() holds only
	// Fillable objects and the casts in doWork cannot fail.
	super(doc, isolateFillables(selection));
	this.type = type;
	this.flag = setActive;
	eventKey = null;
	
	// The check runs after super() because only then are the filtered objects known.
	if (getChangedObjects().length == 0)
		throw new IllegalArgumentException
		("Cannot change the fill on an empty array.");
}
/**
 * Construct this action with the specified document editor,
 * array of objects whose fill we are going to change,
 * and the number (number of colors or paint type) used by the given type.
 * 
 * @exception IllegalArgumentException If the selection contains no fillable objects.
 **/
public SetFillAction(DocumentEditor doc,
					 Object[] selection,
					 int type,
					 int numberOfColors,
					 Object eventKey)
					throws IllegalArgumentException, LockedException {	
	super(doc, isolateFillables(selection));
	this.type = type;
	// For this constructor the int is stored in index; TYPE_SET_NUMBER_OF_COLORS reads it as a
	// color count and TYPE_SET_TYPE reads it as a PAINT_TYPE_ constant.
	this.index = numberOfColors;
	this.eventKey = eventKey;
	if (getChangedObjects().length == 0)
		throw new IllegalArgumentException
		("Cannot change the fill on an empty array.");
}

/**
 * Construct this action with the specified document editor,
 * array of objects whose fill we are going to change,
 * and a new fill for the objects.
 * 
 * @exception IllegalArgumentException If the selection contains no fillable objects.
 **/
public SetFillAction(DocumentEditor doc,
					 Object[] selection,
					 Paint newFill,
					 Object eventKey)
					throws IllegalArgumentException, LockedException {	
	super(doc, isolateFillables(selection));
	this.paint = newFill;
	this.eventKey = eventKey;
	this.type = TYPE_SET_PAINT;
	
	if (getChangedObjects().length == 0)
		throw new IllegalArgumentException
		("Cannot change the fill on an empty array.");
}
/**
 * Construct this action with the specified document editor,
 * array of objects whose fill we are going to change,
 * and a new fill for the objects, and an active state.
 * 
 * @exception IllegalArgumentException If the selection contains no fillable objects.
 **/
public SetFillAction(DocumentEditor doc,
					 Object[] selection,
					 Paint newFill,
					 boolean active,
					 Object eventKey)
					throws IllegalArgumentException, LockedException {
	// Delegating reuses the empty-selection check, then overrides the type that the delegate set
	// to TYPE_SET_PAINT.
	this(doc, selection, newFill, eventKey);
	this.type = TYPE_SET_PAINT_AND_ACTIVE;
	this.flag = active;
}
/**
 * Construct this action with the specified document editor,
 * array of objects whose fill we are going to change,
 * which paint and which color within the paint.
 * 
 * @exception IllegalArgumentException If the selection contains no fillable objects.
 **/
public SetFillAction(DocumentEditor doc,
					 Object[] selection,
					 int whichColor,
					 Color c,
					 Object eventKey)
					throws IllegalArgumentException, LockedException {	
	super(doc, isolateFillables(selection));
	this.type = TYPE_SET_COLOR;
	this.index = whichColor;
	this.color = c;
	this.eventKey = eventKey;
	
	if (getChangedObjects().length == 0)
		throw new IllegalArgumentException
		("Cannot change the fill on an empty array.");
}

/**
 * Construct this action with the specified document editor,
 * array of objects whose fill we are going to change,
 * for the specified type of point modification.
 * 
 * @exception IllegalArgumentException If the selection contains no fillable objects.
 **/
public SetFillAction(DocumentEditor doc,
					 Object[] selection,
					 int pointType,
					 Point2D p,
					 Paint originalPaint,
					 Object focusObject,
					 Object eventKey)
					throws IllegalArgumentException, LockedException {	
	super(doc, isolateFillables(selection));
	this.type = TYPE_SET_POINT;
	this.paint = originalPaint;
	this.focusObject = focusObject;
	this.index = pointType;
	// The point is cloned so later changes by the caller to its own Point2D do not alter this
	// action.
	this.point = (Point2D)p.clone();
	this.eventKey = eventKey;
	
	if (getChangedObjects().length == 0)
		throw new IllegalArgumentException
		("Cannot change the fill on an empty array.");
}

/**
 * Construct this action with the specified document editor,
 * array of objects whose fill we are going to change,
 * which alpha and which color within the paint.
 * 
 * @exception IllegalArgumentException If the selection contains no fillable objects.
 **/
public SetFillAction(DocumentEditor doc,
					 Object[] selection,
					 int whichAlpha,
					 float a,
					 Object eventKey)
					throws IllegalArgumentException, LockedException {	
	super(doc, isolateFillables(selection));
	this.type = TYPE_SET_OPACITY;
	this.index = whichAlpha;
	this.opacity = a;
	this.eventKey = eventKey;
	
	if (getChangedObjects().length == 0)
		throw new IllegalArgumentException
		("Cannot change the fill on an empty array.");
}

// Counts first so the returned array is sized exactly to the number of Fillable entries; an empty
// or all-non-fillable input yields a zero-length array, which every constructor rejects.
public static Fillable[] isolateFillables(Object[] sa) {
	int ctr = 0;
	for (int k = 0; k < sa.length; k++) {
		if (sa[k] instanceof Fillable)
			ctr++;
	}
	Fillable[] filled = new Fillable[ctr];
	ctr = 0;
	for (int k = 0; k < sa.length; k++) {
		if (sa[k] instanceof Fillable)
			filled[ctr++] = (Fillable)sa[k];
	}	
	return filled;
}

/** Merge with a previous action of the same type from the same event. **/
public boolean concatenateAfter(Action a) {
	// Callers are expected to pass only another SetFillAction; any other Action throws
	// ClassCastException here.
	SetFillAction other = (SetFillAction)a;
	if (other.type != this.type)
		return false;
	// both actions need an event key to be concatenated
	if (eventKey == null || other.eventKey == null)
		return false;
	// otherwise double-check the eventKey to make sure that it's from the
	// same event.
	if (!(other.eventKey.equals(eventKey)))
		return false;
	// Taking the earlier action's originals means an undo of the merged action restores the state
	// from before the first action of the event, not an intermediate one.
	originals = other.originals;
	return true;
}

// Returns null when no object has bounds; the TYPE_SET_TYPE conversions that build a fill from a
// Color or an unknown paint would then fail on the null rectangle.
public static Rectangle2D getSelectionRectangle(Object[] obj) {
	Rectangle2D selectionRectangle = null;
	for (int k = 0; k < obj.length; k++) {
		if (obj[k] instanceof HasBounds) {
			Rectangle2D r = ((HasBounds)obj[k]).getBounds();
			if (selectionRectangle == null)
				selectionRectangle = r;
			else
				selectionRectangle = selectionRectangle.createUnion(r);
		}
	}
	return selectionRectangle;			
}

public void doFill(Object obj, Paint p) {
	if (obj instanceof Fillable)
		((Fillable)obj).setFill(p);
}

// Non-fillable objects report white, which matches the fallback used by setPaintToColor.
public Paint getFill(Object obj) {
	if (obj instanceof Fillable)
		return ((Fillable)obj).getFill();
	else
		return Color.white;
}

/** Apply the fill change, storing the original fills on the first execution. **/
public void doWork() {
	Object[] obj = getChangedObjects();	
	// Retrieve the previous fill states, if this is our first execution
	if (originals == null) {
		// Originals are captured only once, so a redo after an undo does not overwrite the undo
		// state with the already changed fills.
		originals = new Hashtable();
		for (int k = 0; k < obj.length; k++) {
			// Only VectorSelectableNode objects are recorded, since the key is their ID; undoWork
			// assumes every changed object is one.
			if (obj[k] instanceof VectorSelectableNode) {
				VectorSelectableNode n = (VectorSelectableNode)obj[k];
				if (n instanceof HasMultipleFills)
					// objects with several fills are cloned whole for undo
					originals.put(new Long(n.getID()), ((SelectableObject)obj[k]).clone());
				else
					originals.put(new Long(n.getID()), new PreviousFillState((Fillable)obj[k]));
			}
		}
	}		

	// The selection state is saved on the first run and put back on each redo, so redone fills
	// apply to the same selection as the first run.
	if (!performedYet) {
		performedYet = true;
		states = new Object[obj.length];
		for (int k = 0; k < obj.length; k++) {
			Object t = obj[k];
			if (t instanceof HasSelectionState)
				states[k] = ((HasSelectionState)t).getSelectionState();
		}
	} else {
		try {
			for (int k = 0; k < obj.length; k++) {
				// A null entry means the object had no HasSelectionState, so it is skipped.
				if (states[k] != null) {
					Object t = obj[k];
					((HasSelectionState)t).setSelectionState(states[k]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	DocumentEditor docEditor = getDocumentEditor();
	// now properly affect the fill on the objects

	if (type == TYPE_SET_ACTIVE) {
		for (int k = 0; k < obj.length; k++) {
			if (obj[k] instanceof HasOptionalFill)
				((HasOptionalFill)obj[k]).setFillActive(flag);
		}
	
	} else if (type == TYPE_SET_CIRCULAR) {
		Rectangle2D selectionRectangle = getSelectionRectangle(obj);
		for (int k = 0; k < obj.length; k++) {
			Paint p = getFill((Fillable)obj[k]);
			p = setCircular(flag, p);
			doFill((Fillable)obj[k], p);
		}

	} else if (type == TYPE_SET_COLOR) {
		Rectangle2D selectionRectangle = getSelectionRectangle(obj);
		for (int k = 0; k < obj.length; k++) {
			Paint p = getFill((Fillable)obj[k]);
			p = setColor(color, index, p);
			doFill((Fillable)obj[k], p);
		}

	} else if (type == TYPE_SET_POINT) {
		Rectangle2D selectionRectangle = getSelectionRectangle(obj);
		// The point count comes from the reference paint, not from each object's own fill, so
		// every object gets the same number of points.
		int c = getPointCount(paint);
		for (int k = 0; k < obj.length; k++) {
			Paint p = getFill((Fillable)obj[k]);
			// Point index is set to the new point; on the other objects, every other point is
			// copied from the focus object so the whole selection ends up with the focus object's
			// geometry.
			for (int b = 0; b < c; b++) {
				if (b == index)
					p = setPoint(b, point, p);
				else if (obj[k] != focusObject)
					p = setPoint(b, getPoint(b, focusObject, paint), p);
			}
			doFill((Fillable)obj[k], p);
		}

	} else if (type == TYPE_SET_CYCLIC) {
		Rectangle2D selectionRectangle = getSelectionRectangle(obj);
		for (int k = 0; k < obj.length; k++) {
			Paint p = getFill((Fillable)obj[k]);
			p = setCyclic(flag, p);
			doFill((Fillable)obj[k], p);
		}
	} else if (type == TYPE_SET_NUMBER_OF_COLORS) {
		Rectangle2D selectionRectangle = getSelectionRectangle(obj);
		for (int k = 0; k < obj.length; k++) {
			Paint p = getFill((Fillable)obj[k]);
			p = setNumberOfColors(p, index, obj[k]);
			doFill((Fillable)obj[k], p);
		}
	} else if (type == TYPE_SET_OPACITY) {
		Rectangle2D selectionRectangle = getSelectionRectangle(obj);
		for (int k = 0; k < obj.length; k++) {
			Paint p = getFill((Fillable)obj[k]);
			p = setOpacity(opacity, index, p);
			doFill((Fillable)obj[k], p);
		}
	} else if (type == TYPE_SET_PAINT) {
		for (int k = 0; k < obj.length; k++) {
			doFill((Fillable)obj[k], paint);
		}
	}  else if (type == TYPE_SET_PAINT_AND_ACTIVE) {
		for (int k = 0; k < obj.length; k++) {
			doFill((Fillable)obj[k], paint);
			if (obj[k] instanceof HasOptionalFill)
				((HasOptionalFill)obj[k]).setFillActive(flag);
		}
	} else if (type == TYPE_SET_TYPE) {
		Rectangle2D selectionRectangle = getSelectionRectangle(obj);
		for (int k = 0; k < obj.length; k++) {
			Paint p = getFill((Fillable)obj[k]);
			// Index holds the target PAINT_TYPE_ constant here; texture cannot be produced by this
			// action because it needs an image.
			if (index == PAINT_TYPE_ANGULAR_GRADIENT)
				p = setPaintToAngularGradient(p, (SelectableObject)obj[k], selectionRectangle);
			else if (index == PAINT_TYPE_CIRCULAR_GRADIENT)
				p = setPaintToCircularGradient(p, (SelectableObject)obj[k], selectionRectangle);
			else if (index == PAINT_TYPE_COLOR)
				p = setPaintToColor(p);
			else if (index == PAINT_TYPE_LINEAR_GRADIENT)
				p = setPaintToLinearGradient(p, (SelectableObject)obj[k], selectionRectangle);
			else if (index == PAINT_TYPE_RADIAL_GRADIENT)
				p = setPaintToRadialGradient(p, (SelectableObject)obj[k], selectionRectangle);
			else if (index == PAINT_TYPE_TEXTURE)
				throw new RuntimeException("Must specify the TexturePaint or its source image before invoking this action.");
			doFill((Fillable)obj[k], p);
		}
	}


	// After the change, each object's fill, active state and center are stored in the editor under
	// keys built from its class name, presumably as defaults for new objects of that class.
	for (int k = 0; k < obj.length; k++) {
		Paint p = getFill((Fillable)obj[k]);
		boolean active = true;
		if (obj[k] instanceof HasOptionalFill)
			active = ((HasOptionalFill)obj[k]).isFillActive();
		if (p != null)
			docEditor.set(fillKey + "." + obj[k].getClass().getName(), p);
		if (obj[k] instanceof HasOptionalFill) {
			docEditor.set(fillKey + "." + obj[k].getClass().getName() + ".active", new Boolean(active));
			if (obj[k] instanceof HasBounds)
				docEditor.set(fillKey + "." + obj[k].getClass().getName() + ".center", ((HasBounds)obj[k]).getCenter());
		}
		Color[] colors = null;
		if (p instanceof GradientPaintExt)
			colors = ((GradientPaintExt)p).getColors();
		else if (p instanceof RadialGradientPaintExt)
			colors = ((RadialGradientPaintExt)p).getColors();
		else if (p instanceof CircularGradientPaintExt)
			colors = ((CircularGradientPaintExt)p).getColors();
		else if (p instanceof AngularGradientPaint)
			colors = ((AngularGradientPaint)p).getColors();
		// The gradient's color list is cached as transient values on every changed object, so a
		// later change to fewer colors and back can recover them through adjustColors.
		if (colors != null) {
			for (int b = 0; b < obj.length; b++) {
				if (obj[b] instanceof SelectableObject) {
					((SelectableObject)obj[b]).setTransientValue("number of colors", new Integer(colors.length));
					for (int c = 0; c < colors.length; c++)
						((SelectableObject)obj[b]).setTransientValue("color" + c, colors[c]);
				}
			}
		}
	}
}

/** Restore the original fills of the document prior to the change. **/
public void undoWork() {
	Object[] obj = getChangedObjects();
	for (int k = 0; k < obj.length; k++) {
		// The ID is the key written in doWork; objects with several fills were stored as clones
		// and are restored through assign.
		Object v = originals.get(new Long(((VectorSelectableNode)obj[k]).getID()));
		if (v instanceof PreviousFillState) {
			PreviousFillState p = (PreviousFillState)v;
			p.restoreTo((Fillable)obj[k]);
		} else {
			((Assignable)obj[k]).assign(v);
		}
	}
}

// Truncates or extends to number colors. New slots first try the transient "color" + k cache, then
// alternate colors[0] and colors[1]. For example, 2 colors expanded to 4 gives c0, c1, c0, c1.
// Extending a one-color array with no cache throws, because colors[1] is missing.
protected static Color[] adjustColors(Color[] colors, int number, Object source) {
	if (number == colors.length)
		return colors;
	Color[] result = new Color[number];
	System.arraycopy(colors, 0, result, 0, Math.min(colors.length, result.length));
	for (int k = 0; k < result.length; k++) {
		if (result[k] == null && (source instanceof SelectableObject)) {
			// try to find the cached color
			if (((SelectableObject)source).getTransientValue(colorKey + k) != null)
				result[k] = (Color)((SelectableObject)source).getTransientValue(colorKey + k);
		}
		if (result[k] == null) {
			if (k % 2 == 0)
				result[k] = colors[0];
			else
				result[k] = colors[1];
		}
	}
	return result;
}

public static Paint adjustNumberOfColors(SelectableObject source, Paint p) {
	if (source == null)
		return p;
	// Anything other than an Integer, including a missing value, leaves the paint unchanged.
	Object o = source.getTransientValue(numberOfColorsKey);
	if (!(o instanceof Integer))
		return p;
	Integer spp = (Integer)o; // get a stored size
	if (spp != null)
		return setNumberOfColors(p, spp.intValue(), source);
	else
		return p;
}

/* *** RAW PAINT OPERATION METHODS *** */

/**
 * Indicate how many points are in a fill.  If it's one that we don't have this number for,
 * we return -1.
 **/
public static int getPointCount(Paint p) {
	// The counts bound the loop in doWork's TYPE_SET_POINT branch; -1 for unknown paints makes
	// that loop run zero times.
	if (p instanceof Color)
		return 0;
	if (p instanceof IsTexturePaint)
		return 5; // this is not the actual number, but it is a value greater than 2 for which the set and get Point methods will support point 4
	if (p instanceof RadialGradientPaintExt)
		return 5; // this is not the actual number, but it is a value greater than 2 for which the set and get Point methods will support point 4
	if (p instanceof GradientPaintExt)
		return 2;
	if (p instanceof CircularGradientPaintExt)
		return 2;
	if (p instanceof AngularGradientPaint)
		return 2;		
	return -1;
}

// Only gradients change; a Color or any unknown paint is returned unchanged. Intervals are resized
// to number - 1, one per gap between colors.
private static Paint setNumberOfColors(Paint p, int number, Object source) {
	if (p instanceof Color)
		return p;
	if (p instanceof GradientPaintExt) {
		GradientPaintExt g = (GradientPaintExt)p;
		Color[] colors = g.getColors();
		if (colors.length != number) {
			colors = adjustColors(colors, number, source);
			float[] intervals = adjustIntervals(g.getIntervals(), number - 1);
			return new GradientPaintExt(g.getStart(), g.getEnd(), intervals, colors, g.isCyclic(), g.getTransform());
		}
	} else if (p instanceof RadialGradientPaintExt) {
		RadialGradientPaintExt r = (RadialGradientPaintExt)p;
		Color[] colors = r.getColors();
		if (colors.length != number) {
			colors = adjustColors(colors, number, source);
			float[] intervals = adjustIntervals(r.getIntervals(), number - 1);
			return new RadialGradientPaintExt(r.getBounds(), colors, intervals, r.getTransform());
		}
	} else if (p instanceof CircularGradientPaintExt) {
		CircularGradientPaintExt g = (CircularGradientPaintExt)p;
		Color[] colors = g.getColors();
		if (colors.length != number) {
			colors = adjustColors(colors, number, source);
			float[] intervals = adjustIntervals(g.getIntervals(), number - 1);
			return new CircularGradientPaintExt(g.getPoint1(), g.getPoint2(), colors, intervals, g.getTransform());
		}
	} else if (p instanceof AngularGradientPaint) {
		AngularGradientPaint g = (AngularGradientPaint)p;
		Color[] colors = g.getColors();
		if (colors.length != number) {
			colors = adjustColors(colors, number, source);
			float[] intervals = adjustIntervals(g.getIntervals(), number - 1);
			return new AngularGradientPaint(g.getCenter(), g.getPoint2(), colors, intervals, g.getTransform());
		}
	}

	return p;
}

/** Set a point of an existing fill. **/
public static Paint setPoint(int index, Point2D np, Paint paint) {
	// The paint's own transform is read first so the incoming point, which is in document space,
	// can be mapped back into paint space below.
	AffineTransform paintTransform = null;
	if (paint instanceof CircularGradientPaintExt)
		paintTransform = ((CircularGradientPaintExt)paint).getTransform();
	else if (paint instanceof AngularGradientPaint)
		paintTransform = ((AngularGradientPaint)paint).getTransform();
	else if (paint instanceof RadialGradientPaintExt)
		paintTransform = ((RadialGradientPaintExt)paint).getTransform();
	else if (paint instanceof GradientPaintExt)
		paintTransform = ((GradientPaintExt)paint).getTransform();

	// The clone keeps the in-place inverse transform and nudges from changing the caller's point.
	np = (Point2D)np.clone();
	if (paintTransform != null) {
		try {
			// If the transform cannot be inverted, the trace is printed and the point is used
			// untransformed.
			paintTransform.inverseTransform(np, np);
		} catch (NoninvertibleTransformException e) { e.printStackTrace(); }
	}
	if (paint instanceof CircularGradientPaintExt) {
		CircularGradientPaintExt g = (CircularGradientPaintExt)paint;
		// The nudge of 1 unit left only happens when the point equals the existing point1, which
		// is the one being replaced, not point2.
		if (index == 0) { // one is start point
			if (np.equals(g.getPoint1()))
				np.setLocation(np.getX() - 1, np.getY()); // we cannot allow the two to coincide
			return new CircularGradientPaintExt(np, g.getPoint2(), g.getColors(), g.getIntervals(), g.getTransform());
		} else if (index == 1) { // two is end point
			if (np.equals(g.getPoint2()))
				np.setLocation(np.getX() - 1, np.getY()); // we cannot allow the two to coincide
			return new CircularGradientPaintExt(g.getPoint1(), np, g.getColors(), g.getIntervals(), g.getTransform());
		}
	} else if (paint instanceof GradientPaintExt) {
		GradientPaintExt g = (GradientPaintExt)paint;
		if (index == 0) { // one is start point
			// When the new start equals the end, it moves 1 unit left so the gradient keeps a
			// nonzero length.
			if (np.equals(g.getEnd()))
				np.setLocation(np.getX() - 1, np.getY()); // we cannot allow the two to coincide
			return new GradientPaintExt(np, g.getEnd(), g.getIntervals(), g.getColors(), g.isCyclic(), g.getTransform());			
		} else if (index == 1) { // two is end point
			if (np.equals(g.getStart()))
				np.setLocation(np.getX() - 1, np.getY()); // we cannot allow the two to coincide
			return new GradientPaintExt(g.getStart(), np, g.getIntervals(), g.getColors(), g.isCyclic(), g.getTransform());
		}
	} else if (paint instanceof AngularGradientPaint) {
		AngularGradientPaint g = (AngularGradientPaint)paint;
		Point2D center = g.getCenter();
		Point2D point2 = g.getPoint2();
		if (index == 0)
			center = np;
		if (index == 1)
			point2 = np;
		return g.deriveAngularGradientPaint(center, point2);
	} else if (paint instanceof RadialGradientPaintExt) {
		RadialGradientPaintExt p = (RadialGradientPaintExt)paint;
		Rectangle2D r = ((RadialGradientPaintExt)paint).getBounds();
		
		// Radial and texture points are handles on a bounding rectangle. Indexes 0 and 1 set a
		// symmetric half-width about the center, 2 and 3 a half-height, and 4 moves the whole
		// rectangle. For example, with a center x of 50, a point at x 80 gives dx 30, so the
		// rectangle spans x 20 to 80.
		Point2D center = new Point2D.Float((float)(r.getX() + r.getWidth() / 2d), (float)(r.getY() + r.getHeight() / 2d));
		float oldLeft = (float)r.getX();
		float oldTop = (float)r.getY();
		float oldRight = (float)(r.getX() + r.getWidth());
		float oldBottom = (float)(r.getY() + r.getHeight());
		float dx = (float)(Math.abs(center.getX() - np.getX()));
		float dy = (float)(Math.abs(center.getY() - np.getY()));
		if (index == 0 || index == 1) {
			r = new Rectangle2D.Float((float)(center.getX() - dx), oldTop, 2 * dx, oldBottom - oldTop);
		} else if (index == 2 || index == 3) {
			r = new Rectangle2D.Float(oldLeft, (float)(center.getY() - dy), oldRight - oldLeft, 2 * dy);
		} else if (index == 4) { // radial point itself
			r = (Rectangle2D)MiscAWT.translate(r, np.getX() - center.getX(), np.getY() - center.getY());
		}
		return new RadialGradientPaintExt(r, ((RadialGradientPaintExt)paint).getColors(), ((RadialGradientPaintExt)paint).getIntervals(), p.getTransform());
	} else if (paint instanceof IsTexturePaint) {
		Rectangle2D r = ((IsTexturePaint)paint).getAnchorRect();
		
		Point2D center = new Point2D.Float((float)(r.getX() + r.getWidth() / 2d), (float)(r.getY() + r.getHeight() / 2d));
		float oldLeft = (float)r.getX();
		float oldTop = (float)r.getY();
		float oldRight = (float)(r.getX() + r.getWidth());
		float oldBottom = (float)(r.getY() + r.getHeight());
		float dx = (float)(Math.abs(center.getX() - np.getX()));
		float dy = (float)(Math.abs(center.getY() - np.getY()));
		if (index == 0 || index == 1) {
			r = new Rectangle2D.Float((float)(center.getX() - dx), oldTop, 2 * dx, oldBottom - oldTop);
		} else if (index == 2 || index == 3) {
			r = new Rectangle2D.Float(oldLeft, (float)(center.getY() - dy), oldRight - oldLeft, 2 * dy);
		} else if (index == 4) { // radial point itself
			r = (Rectangle2D)MiscAWT.translate(r, np.getX() - center.getX(), np.getY() - center.getY());
		}
		return new CachingTexturePaint(((IsTexturePaint)paint).getImage(), r);
	}	
	// Indexes outside the ranges above also fall through for the gradient types that do not
	// return, and reach this exception.
	throw new RuntimeException("Couldn't define point " + index + " for a " + paint.getClass().getName());
}

/** This is an absolute point in document coordinates.
 * Also see getPointCount. **/
public static Point2D getPoint(int index, Object focusObject, Paint basePaint) {
	AffineTransform paintTransform = null;
	if (!(focusObject instanceof Fillable))
		return null;
	if (focusObject instanceof HasOptionalFill)
		if (!((HasOptionalFill)focusObject).isFillActive())
			return null;
	// A null base paint falls back to the focus object's current fill.
	if (basePaint == null)
		basePaint = ((Fillable)focusObject).getFill();
	Point2D result = null;
	if (basePaint instanceof CircularGradientPaintExt) {
		paintTransform = ((CircularGradientPaintExt)basePaint).getTransform();
		if (index == 0) // one is start point
			result = ((CircularGradientPaintExt)basePaint).getPoint1();
		if (index == 1) // two is end point
			result = ((CircularGradientPaintExt)basePaint).getPoint2();
	} else if (basePaint instanceof GradientPaintExt) {
		paintTransform = ((GradientPaintExt)basePaint).getTransform();
		if (index == 0) // one is start point
			result = ((GradientPaintExt)basePaint).getStart();
		if (index == 1) // two is end point
			result = ((GradientPaintExt)basePaint).getEnd();
	} else if (basePaint instanceof AngularGradientPaint) {
		paintTransform = ((AngularGradientPaint)basePaint).getTransform();
		if (index == 0) // one is start point
			result = ((AngularGradientPaint)basePaint).getCenter();
		if (index == 1) // two is end point
			result = ((AngularGradientPaint)basePaint).getPoint2();
	} else if (basePaint instanceof RadialGradientPaintExt) {
		paintTransform = ((RadialGradientPaintExt)basePaint).getTransform();
		Rectangle2D r = ((RadialGradientPaintExt)basePaint).getBounds();
		if (index == 0) // one is start point
			result = new Point2D.Float((float)r.getX(), (float)(r.getY() + r.getHeight() / 2d));
		if (index == 1) // two is end point
			result = new Point2D.Float((float)(r.getX() + r.getWidth()), (float)(r.getY() + r.getHeight() / 2d));
		if (index == 2) // alternate point
			result = new Point2D.Float((float)(r.getX() + r.getWidth() / 2d), (float)r.getY());
		if (index == 3) // alternate point 2
			result = new Point2D.Float((float)(r.getX() + r.getWidth() / 2d), (float)(r.getY() + r.getHeight()));
		if (index == 4) // center
			result = new Point2D.Float((float)(r.getX() + r.getWidth() / 2d), (float)(r.getY() + r.getHeight() / 2d));
	} else if (basePaint instanceof IsTexturePaint) {
		Rectangle2D r = ((IsTexturePaint)basePaint).getAnchorRect();
		if (index == 0) // one is start point
			result = new Point2D.Float((float)r.getX(), (float)(r.getY() + r.getHeight() / 2d));
		if (index == 1) // two is end point
			result = new Point2D.Float((float)(r.getX() + r.getWidth()), (float)(r.getY() + r.getHeight() / 2d));
		if (index == 2) // alternate point
			result = new Point2D.Float((float)(r.getX() + r.getWidth() / 2d), (float)r.getY());
		if (index == 3) // alternate point 2
			result = new Point2D.Float((float)(r.getX() + r.getWidth() / 2d), (float)(r.getY() + r.getHeight()));
		if (index == 4) // center
			result = new Point2D.Float((float)(r.getX() + r.getWidth() / 2d), (float)(r.getY() + r.getHeight() / 2d));
	}

	// Unknown paint types and indexes outside 0 to 4, or outside 0 to 1 for two-point gradients,
	// end here. A null paint here would throw NullPointerException while building the message.
	if (result == null)
		throw new IllegalArgumentException("Point " + index + " does not exist for a " + basePaint.getClass().getName());

	// The object's transform is applied before the paint's transform, in that order, to reach
	// document coordinates.
	if (focusObject instanceof VisualMember) {
		AffineTransform t = ((VisualMember)focusObject).getTransform();
		// Transforming in place is safe only because result is either new or the value returned by
		// the paint's getter.
		t.transform(result, result);
	}

	if (paintTransform != null)
		paintTransform.transform(result, result);
	
	return result;
}

/** Set the opacity of one color of a paint. **/
public static Paint setOpacity(float alpha_f, int index, Paint p) {
	// FIRST maps to 0 here; LAST is resolved per paint against its own color count.
	if (index == FIRST)
		index = 0;
	// Alpha from 0 to 1 is mapped to 0 to 255 with rounding and clamping; for example, 0.5 gives
	// 128, and 1.2 is clamped to 255.
	int z = (int)((alpha_f * 255) + 0.5f);
	z = Math.min(255, z);
	z = Math.max(0, z);

	if (p instanceof Color) {
		Color c = (Color)p;
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), z);
	} else if (p instanceof GradientPaintExt) {
		GradientPaintExt g = (GradientPaintExt)p;
		Color[] colors = g.getColors();
		if (index == LAST)
			index = colors.length - 1;
		// The color array from the getter is changed in place before a new paint is built; this
		// shares the array if the getter does not copy it.
		colors[index] = new Color(colors[index].getRed(), colors[index].getGreen(), colors[index].getBlue(), z);
		return new GradientPaintExt(g.getStart(), g.getEnd(), g.getIntervals(), colors, g.isCyclic(), g.getTransform());
	} else if (p instanceof RadialGradientPaintExt) {
		RadialGradientPaintExt r = (RadialGradientPaintExt)p;
		Color[] colors = r.getColors();
		if (index == LAST)
			index = colors.length - 1;
		colors[index] = new Color(colors[index].getRed(), colors[index].getGreen(), colors[index].getBlue(), z);
		return new RadialGradientPaintExt(r.getBounds(), colors, r.getIntervals(), r.getTransform());
	} else if (p instanceof CircularGradientPaintExt) {
		CircularGradientPaintExt g = (CircularGradientPaintExt)p;
		Color[] colors = g.getColors();
		if (index == LAST)
			index = colors.length - 1;
		colors[index] = new Color(colors[index].getRed(), colors[index].getGreen(), colors[index].getBlue(), z);
		return new CircularGradientPaintExt(g.getPoint1(), g.getPoint2(), colors, g.getIntervals(), g.getTransform());
	} else if (p instanceof AngularGradientPaint) {
		AngularGradientPaint g = (AngularGradientPaint)p;
		Color[] colors = g.getColors();
		if (index == LAST)
			index = colors.length - 1;
		colors[index] = new Color(colors[index].getRed(), colors[index].getGreen(), colors[index].getBlue(), z);
		return g.deriveAngularGradientPaint(colors);
	}
	return p;
}

// Result length is number; every entry ends as 1 because the last assignment in the loop overrides
// the copy and the fallback.
protected static float[] adjustIntervals(float[] intervals, int number) {
	if (number == intervals.length)
		return intervals;
	float[] result = new float[number];
	System.arraycopy(intervals, 0, result, 0, Math.min(intervals.length, result.length));
	for (int k = 0; k < result.length; k++) {
		if (result[k] == 0)
			result[k] = intervals[intervals.length - 1];
		result[k] = 1;
	}
	return result;
}

public static Color getSecondColor(Color c1) {
	float[] hsb = Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), null);
	// Colors with low saturation (below 0.1) are changed in brightness by 0.3; otherwise the hue
	// is shifted back by a sixth, that is 60 degrees. HSBtoRGB takes the fractional part of the
	// hue, so a negative hue wraps.
	if (hsb[1] < 0.1f) { // if there is no noticeable color, we rely on the brightness value
		if (hsb[2] > 0.7f)
			hsb[2] += 0.3f;
		else
			hsb[2] -= 0.3f;
	} else
		hsb[0] -= 1f / 6f; // if there is a color, we change the hue
	return new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
}

/** Set the color of one stop of a paint. **/
public static Paint setColor(Color c, int index, Paint p) {
	if (index == FIRST)
		index = 0;

	// Only the RGB channels are replaced; each stop keeps its existing alpha, so color and opacity
	// edits stay independent.
	if (p instanceof Color) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), ((Color)p).getAlpha());
	} else if (p instanceof GradientPaintExt) {
		GradientPaintExt g = (GradientPaintExt)p;
		Color[] colors = g.getColors();
		if (index == LAST)
			index = colors.length - 1;
		Color newColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), colors[index].getAlpha());
		colors[index] = newColor;
		return new GradientPaintExt(g.getStart(), g.getEnd(), g.getIntervals(), colors, g.isCyclic(), g.getTransform());
	} else if (p instanceof RadialGradientPaintExt) {
		RadialGradientPaintExt r = (RadialGradientPaintExt)p;
		Color[] colors = r.getColors();
		if (index == LAST)
			index = colors.length - 1;
		Color newColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), colors[index].getAlpha());
		colors[index] = newColor;
		return new RadialGradientPaintExt(r.getBounds(), colors, r.getIntervals(), r.getTransform());
	} else if (p instanceof CircularGradientPaintExt) {
		CircularGradientPaintExt g = (CircularGradientPaintExt)p;
		Color[] colors = g.getColors();
		if (index == LAST)
			index = colors.length - 1;
		colors[index] = new Color(c.getRed(), c.getGreen(), c.getBlue(), colors[index].getAlpha());
		return new CircularGradientPaintExt(g.getPoint1(), g.getPoint2(), colors, g.getIntervals(), g.getTransform());
	} else if (p instanceof AngularGradientPaint) {
		AngularGradientPaint g = (AngularGradientPaint)p;
		Color[] colors = g.getColors();
		if (index == LAST)
			index = colors.length - 1;
		Color newColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), colors[index].getAlpha());
		colors[index] = newColor;
		return g.deriveAngularGradientPaint(colors);
	}
	return p;
}

public static AngularGradientPaint setPaintToAngularGradient(Paint p, SelectableObject source, Rectangle2D selectionRectangle) {
	if (p instanceof Color) {
		Color c = (Color)p; // first we get both colors
		Rectangle2D r = selectionRectangle;
		Color c2 = getSecondColor(c);
		// A cached "color1" from an earlier gradient wins over the derived second color, so
		// switching to Color and back restores it.
		if (source != null && source.getTransientValue("color1") != null)
			c2 = (Color)source.getTransientValue("color1");

		AffineTransform transform = null;
		// The inverse of the object's transform is used so the gradient, built in selection space,
		// lines up with the object; if inversion fails, no transform is used.
		if (source instanceof VisualMember) {
			try {
				transform = ((VisualMember)source).getTransform().createInverse();
			} catch (Exception e) {}
		}

		// then we convert to an angular gradient
		return (AngularGradientPaint)adjustNumberOfColors(source, new AngularGradientPaint(new Point2D.Float
			((float)r.getCenterX(), (float)r.getCenterY()),
			new Point2D.Float((float)(r.getX() + r.getWidth() / 3f), (float)r.getCenterY()),
			new Color[] {c, c2}, new float[] {1f}, transform));
	} else if (p instanceof CircularGradientPaintExt) {
		CircularGradientPaintExt r = (CircularGradientPaintExt)p;
		Point2D p1 = r.getPoint1();
		Point2D p2 = r.getPoint2();
		Color[] colors = r.getColors();
		return (AngularGradientPaint)adjustNumberOfColors(source, new AngularGradientPaint(p1, p2, colors, r.getIntervals(), r.getTransform()));		
	} else if (p instanceof RadialGradientPaintExt) {
		RadialGradientPaintExt r = (RadialGradientPaintExt)p;
		Rectangle2D rect = r.getBounds();
		Point2D p1 = new Point2D.Double(rect.getCenterX(), rect.getCenterY());
		Point2D p2 = new Point2D.Double(rect.getCenterX(), rect.getY());
		Color[] colors = r.getColors();
		return (AngularGradientPaint)adjustNumberOfColors(source, new AngularGradientPaint(p1, p2, colors, r.getIntervals(), r.getTransform()));		
	} else if (p instanceof GradientPaintExt) {
		GradientPaintExt g = (GradientPaintExt)p;
		Color[] colors = g.getColors();
		return (AngularGradientPaint)adjustNumberOfColors(source, new AngularGradientPaint(g.getStart(), g.getEnd(), colors, g.getIntervals(), g.getTransform()));
	} else if (p instanceof AngularGradientPaint) {
		return (AngularGradientPaint)p;
	} else { // we just assume white-to-gray
		Rectangle2D r = selectionRectangle;
		return (AngularGradientPaint)adjustNumberOfColors
			(source, new AngularGradientPaint(new Point2D.Float
			((float)r.getCenterX(), (float)r.getCenterY()),
			new Point2D.Float((float)(r.getX() + r.getWidth() / 3f), (float)r.getCenterY()),
			new Color[] {Color.white, Color.gray}, new float[] {1f}));
	}
}

public static CircularGradientPaintExt setPaintToCircularGradient(Paint p, SelectableObject source, Rectangle2D selectionRectangle) {
	if (p instanceof Color) {
		Color c = (Color)p; // first we get both colors
		Rectangle2D r = selectionRectangle;
		Color c2 = getSecondColor(c);
		if (source != null && source.getTransientValue("color1") != null)
			c2 = (Color)source.getTransientValue("color1");

		AffineTransform transform = null;
		if (source instanceof VisualMember) {
			try {
				transform = ((VisualMember)source).getTransform().createInverse();
			} catch (Exception e) {}
		}

		// then we convert to a circular gradient
		return (CircularGradientPaintExt)adjustNumberOfColors(source, new CircularGradientPaintExt(new Point2D.Double
			(r.getX() + r.getWidth() / 3f, r.getY() + r.getHeight() / 3f),
			new Point2D.Double(r.getCenterX(), r.getCenterY()),
			new Color[] {c, c2}, new float[] {1f}, transform));
	} else if (p instanceof RadialGradientPaintExt) {
		RadialGradientPaintExt r = (RadialGradientPaintExt)p;
		Rectangle2D rect = r.getBounds();
		Point2D centerPoint = new Point2D.Float((float)rect.getCenterX(), (float)rect.getCenterY());
		Point2D outerPoint = new Point2D.Float((float)rect.getCenterX(), (float)rect.getY());
		return (CircularGradientPaintExt)adjustNumberOfColors(source, new CircularGradientPaintExt(outerPoint, centerPoint, r.getColors(), r.getIntervals(), r.getTransform()));		
	} else if (p instanceof GradientPaintExt) {
		GradientPaintExt g = (GradientPaintExt)p;
		Color[] colors = g.getColors();
		// The color order is reversed because point1 of a circular gradient is the outer point and
		// point2 is the center, as the radial conversion above shows.
		Color[] colors2 = new Color[colors.length];
		for (int z = 0; z < colors.length; z++)
			colors2[colors.length - 1 - z] = colors[z];
		return (CircularGradientPaintExt)adjustNumberOfColors(source, new CircularGradientPaintExt(g.getStart(), g.getEnd(), colors2, g.getIntervals(), g.getTransform()));
	} else if (p instanceof AngularGradientPaint) {
		AngularGradientPaint g = (AngularGradientPaint)p;
		Color[] colors = g.getColors();
		return (CircularGradientPaintExt)adjustNumberOfColors(source, new CircularGradientPaintExt(g.getCenter(), g.getPoint2(), colors, g.getIntervals(), g.getTransform()));
	} else if (p instanceof CircularGradientPaintExt) {
		return (CircularGradientPaintExt)p;
	} else { // we just assume white-to-gray
		Rectangle2D r = selectionRectangle;
		return (CircularGradientPaintExt)adjustNumberOfColors
			(source, new CircularGradientPaintExt(new Point2D.Double
			(r.getX() + r.getWidth() / 3f, r.getY() + r.getHeight() / 3f),
			new Point2D.Double(r.getX() + r.getWidth() / 2f, r.getY() + r.getHeight() / 2f),
			new Color[] {Color.white, Color.gray}, new float[] {1f}));
	}
}

public static RadialGradientPaintExt setPaintToRadialGradient(Paint p, SelectableObject source, Rectangle2D selectionRectangle) {
	if (p instanceof Color) {
		Color c = (Color)p; // first we get both colors
		Rectangle2D r = selectionRectangle;
		Color c2 = getSecondColor(c);
		if (source != null && source.getTransientValue("color1") != null)
			c2 = (Color)source.getTransientValue("color1");

		// then we convert to a radial gradient
		return (RadialGradientPaintExt)adjustNumberOfColors(source, new RadialGradientPaintExt(r, new Color[] {c, c2}, new float[] {1f}));
	} else if (p instanceof CircularGradientPaintExt) {
		CircularGradientPaintExt r = (CircularGradientPaintExt)p;
		Point2D p1 = r.getPoint1();
		Point2D p2 = r.getPoint2();
		double d = p1.distance(p2);
		// The width and height are both twice the distance between the two points.
		Rectangle2D rect = new Rectangle2D.Float((float)p1.getX(), (float)p1.getY(), (float)(2d * d), (float)(2d * d));
		Color[] colors = r.getColors();
		Color[] colors2 = new Color[colors.length];
		for (int z = 0; z < colors.length; z++)
			colors2[colors.length - 1 - z] = colors[z];
		return (RadialGradientPaintExt)adjustNumberOfColors(source, new RadialGradientPaintExt(rect, colors2, r.getIntervals(), r.getTransform()));		
	} else if (p instanceof GradientPaintExt) {
		GradientPaintExt g = (GradientPaintExt)p;
		Color[] colors = g.getColors();
		Point2D p1 = g.getStart();
		Point2D p2 = g.getEnd();
		double radius = p1.distance(p2);
		Point2D p3 = new Point2D.Double();
		// The rectangle starts empty at the end point and grows to a square of side 2 times the
		// start-to-end distance, centered on the end point.
		Rectangle2D rect = new Rectangle2D.Float((float)p2.getX(), (float)p2.getY(), 0, 0);
		p3.setLocation(p2.getX() - radius, p2.getY());
		rect.add(p3);
		p3.setLocation(p2.getX() + radius, p2.getY());
		rect.add(p3);
		p3.setLocation(p2.getX(), p2.getY() - radius);
		rect.add(p3);
		p3.setLocation(p2.getX(), p2.getY() + radius);
		rect.add(p3);
		return (RadialGradientPaintExt)adjustNumberOfColors(source, new RadialGradientPaintExt(rect, colors, g.getIntervals(), g.getTransform()));
	} else if (p instanceof AngularGradientPaint) {
		AngularGradientPaint g = (AngularGradientPaint)p;
		Color[] colors = g.getColors();
		Point2D p1 = g.getCenter();
		Point2D p2 = g.getPoint2();
		double radius = p1.distance(p2);
		Point2D p3 = new Point2D.Double();
		Rectangle2D rect = new Rectangle2D.Float((float)p1.getX(), (float)p1.getY(), 0, 0);
		p3.setLocation(p1.getX() - radius, p1.getY());
		rect.add(p3);
		p3.setLocation(p1.getX() + radius, p1.getY());
		rect.add(p3);
		p3.setLocation(p1.getX(), p1.getY() - radius);
		rect.add(p3);
		p3.setLocation(p1.getX(), p1.getY() + radius);
		rect.add(p3);
		return (RadialGradientPaintExt)adjustNumberOfColors(source, new RadialGradientPaintExt(rect, colors, g.getIntervals(), g.getTransform()));
	} else if (p instanceof RadialGradientPaintExt) {
		return (RadialGradientPaintExt)p;
	} else { // we just assume white-to-gray
		Rectangle2D r = selectionRectangle;
		return (RadialGradientPaintExt)adjustNumberOfColors(source, new RadialGradientPaintExt(r, new Color[] {Color.white, Color.gray}, new float[] {1f}));
	}
}

public static GradientPaintExt setPaintToLinearGradient(Paint p, SelectableObject source, Rectangle2D selectionRectangle) {
	if (p instanceof Color) {
		Color c = (Color)p; // first we get both colors
		Rectangle2D r = selectionRectangle;
		Color c2 = getSecondColor(c);
		if (source != null && source.getTransientValue("color1") != null)
			c2 = (Color)source.getTransientValue("color1");

		AffineTransform transform = null;
		if (source instanceof VisualMember) {
			try {
				transform = ((VisualMember)source).getTransform().createInverse();
			} catch (Exception e) {}
		}

		return (GradientPaintExt)adjustNumberOfColors(source, new GradientPaintExt((float)(r.getX() + r.getWidth() / 3f), (float)(r.getY() + r.getHeight() / 3f), (float)(r.getX() + r.getWidth() * 2.0 / 3.0), (float)(r.getY() + r.getHeight() * 2.0 / 3.0), new float[] {1f}, new Color[] {c, c2}, false, transform));
	} else if (p instanceof RadialGradientPaintExt) {
		RadialGradientPaintExt r = (RadialGradientPaintExt)p;
		Rectangle2D rect = r.getBounds();
		return (GradientPaintExt)adjustNumberOfColors(source, new GradientPaintExt((float)(rect.getX() + rect.getWidth() / 3f), (float)rect.getCenterY(), (float)rect.getCenterX(), (float)rect.getCenterY(), r.getIntervals(), r.getColors(), false, r.getTransform()));
	} else if (p instanceof CircularGradientPaintExt) {
		CircularGradientPaintExt g = (CircularGradientPaintExt)p;
		Color[] colors = g.getColors();
		Color[] colors2 = new Color[colors.length];
		for (int z = 0; z < colors.length; z++)
			colors2[colors.length - 1 - z] = colors[z];
		return (GradientPaintExt)adjustNumberOfColors(source, new GradientPaintExt(g.getPoint1(), g.getPoint2(), g.getIntervals(), colors2, false, g.getTransform()));
	} else if (p instanceof AngularGradientPaint) {
		AngularGradientPaint g = (AngularGradientPaint)p;
		return (GradientPaintExt)adjustNumberOfColors(source, new GradientPaintExt(g.getCenter(), g.getPoint2(), g.getIntervals(), g.getColors(), false, g.getTransform()));
	} else if (p instanceof GradientPaintExt) {
		return (GradientPaintExt)p;
	} else { // we just assume white-to-gray
		Rectangle2D r = selectionRectangle;
		return (GradientPaintExt)adjustNumberOfColors
			(source, new GradientPaintExt((float)(r.getX() + r.getWidth() / 3f), (float)(r.getY() + r.getHeight() / 3f),
									((float)(r.getX() + r.getWidth() * 2.0 / 3.0)),
									(float)(r.getY() + r.getHeight() * 2.0 / 3.0),
									new float[] {1f}, new Color[] {Color.white, Color.gray}, false));
	}
}

/** Grab a TexturePaint from a file if one is not provided.  If none is found, p is returned. **/
public static Paint getTexturePaint(File file, Paint p, Rectangle2D r, Component c, boolean filterUserDimensions) {			
	// With no file, the user is asked to pick one; cancelling throws UserCancelledException
	// instead of returning p.
	if (file == null) {
		Frame f = null;
		if (c instanceof Frame)
			f = (Frame)c;
		else
			f = (Frame)SwingUtilities.getWindowAncestor(c);
		file = MiscIO.openFileDialog(null, f, Tech4Learning.GRAPHIC_AND_IMAGE_FILEFILTER, "Supported Images");
		if (file == null)
			throw new UserCancelledException();
	}

	BufferedImage bi = ImageUtilities.getBufferedImage(file);
	// If the file cannot be read as a raster, it is loaded as visual members and rendered; any
	// failure leaves bi null, so p is returned.
	if (bi == null) { // maybe it's an svg file or something
		try {
			VisualMember[] m = VisualMember.createVisualMember(file, null);
			bi = MiscAWT.paint(m, null, false, false, true);
		} catch (Exception e) {}
	}

	return getTexturePaint(bi, p, r, filterUserDimensions);
}

/** Create a TexturePaint from an image, and return it.  If none is found, p is returned. **/
public static Paint getTexturePaint(Image image, Paint p, Rectangle2D r, boolean filterUserDimensions) {
	// A null image returns p unchanged. With filterUserDimensions false, the rectangle is
	// re-centered at the image's own pixel size on an existing texture's anchor, then r, then the
	// image's half size.
	if (image != null) {
		Rectangle2D file_r = r;
		if (!filterUserDimensions) {
			Point2D center = null;
			double hw = image.getWidth(null) * 0.5;
			double hh = image.getHeight(null) * 0.5;
			if (p instanceof IsTexturePaint) {
				r = ((IsTexturePaint)p).getAnchorRect();
				center = new Point2D.Double(r.getCenterX(), r.getCenterY());
			}
			if (center == null && r != null)
				center = new Point2D.Double(r.getCenterX(), r.getCenterY());
			else if (center == null)
				center = new Point2D.Double(hw, hh);
			file_r = new Rectangle2D.Float((float)(center.getX() - hw), (float)(center.getY() - hh), (float)(hw * 2), (float)(hh * 2));
		}
		return new CachingTexturePaint(ImageUtilities.createBufferedImage(image), file_r);
	}
	return p;
}

/** Return the first color of a paint. **/
public static Color setPaintToColor(Paint p) {
	// Converting to a color keeps only the first stop, including its alpha.
	if (p instanceof GradientPaintExt) {
		return ((GradientPaintExt)p).getColors()[0];
	} else if (p instanceof RadialGradientPaintExt) {
		return ((RadialGradientPaintExt)p).getColors()[0];
	} else if (p instanceof CircularGradientPaintExt) {
		return ((CircularGradientPaintExt)p).getColors()[0];
	} else if (p instanceof AngularGradientPaint) {
		return ((AngularGradientPaint)p).getColors()[0];
	} else if (p instanceof Color) {
		return (Color)p;
	} else { // we just assume white
		return Color.white;
	}
}

public Paint setCircular(boolean flag, Paint p) {
	// a set flag turns a radial gradient into a circular one, a cleared flag does the reverse
	if (flag && (p instanceof RadialGradientPaintExt)) {
		RadialGradientPaintExt g = (RadialGradientPaintExt)p;
		Rectangle2D r = g.getBounds();
		Point2D p1 = new Point2D.Double(r.getCenterX(), r.getY());
		Point2D p2 = new Point2D.Double(r.getCenterX(), r.getCenterY());
		return new CircularGradientPaintExt(p1, p2, g.getColors(), g.getIntervals(), g.getTransform());
	} else if (!flag && (p instanceof CircularGradientPaintExt)) {
		CircularGradientPaintExt g = (CircularGradientPaintExt)p;
		Point2D p1 = g.getPoint1();
		Point2D p2 = g.getPoint2();
		double radius = p1.distance(p2);
		Rectangle2D rect = new Rectangle2D.Double(p2.getX() - radius, p2.getY() - radius, 2 * radius, 2 * radius);
		return new RadialGradientPaintExt(rect, g.getColors(), g.getIntervals(), g.getTransform());
	} else {
		return p;
	}
}

public static Paint setCyclic(boolean flag, Paint p) {
	// Only linear gradients have a cyclic flag; other paints, and gradients already in the
	// requested state, are returned unchanged.
	if (!(p instanceof GradientPaintExt) || flag == ((GradientPaintExt)p).isCyclic())
		return p;
	GradientPaintExt g = (GradientPaintExt)p;
	return new GradientPaintExt(g.getStart(), g.getEnd(), g.getIntervals(), g.getColors(), flag, g.getTransform());
}

// An inner class, because it uses the outer getFill and doFill; it records the fill and the active
// flag, which defaults to true when the object has no optional fill.
class PreviousFillState {
	Paint fill;
	boolean active = true;	
	public PreviousFillState(Fillable fillable) {
		fill = getFill(fillable);
		if (fillable instanceof HasOptionalFill)
			active = ((HasOptionalFill)fillable).isFillActive();
	}
	
	public void restoreTo(Fillable f) {
		doFill(f, fill);
		if (f instanceof HasOptionalFill)
			((HasOptionalFill)f).setFillActive(active);
	}
}

}
