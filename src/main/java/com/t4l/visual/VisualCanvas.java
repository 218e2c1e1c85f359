/*
 * Models one page of a visual document: a tree node whose children are VisualMember objects, and
 * whose size, fill, background, grid, units, resolution and timing are kept as keyed values
 * through getValue and setValue, with defaults supplied when a key is absent. Painting draws the
 * background fill, the fill, the grid and then the children, or runs that order backwards when the
 * target graphics uses a DST_OVER composite. Thumbnails are painted into an image, stored under a
 * transient file key and stamped with a time; clearThumbnails only records a clearing time, and
 * later reads treat any thumbnail stamped before it as gone. Changing cadence or time scale resets
 * the cached duration here and in the enclosing VisualCanvasGroup chain. The canvas can also be
 * built from an XML tag, written out as HTML, and turned into a group of plain members.
 */
package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Fillable;
import com.t4l.awt.Flippable;
import com.t4l.awt.Grid;
import com.t4l.awt.Guides;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLExporter;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ResourceManager;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.SelectableObject;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The fill, flip, grid and background interfaces are all met by methods below that read and write
 * keyed values.
 */
public class
	VisualCanvas
	extends VisualComponent
	implements Fillable, HasOptionalFill, Flippable, HTMLExporter , Grid, Serializable, BackgroundFillable {

/**
 * While true, supportsPreview returns true at once and skips its walk up the groups; when false,
 * only the first canvas of the topmost group, or a canvas outside any group, reports preview
 * support.
 */
public static boolean ALWAYS_INCLUDE_PREVIEW = true;

/**
 * getGridSize also accepts a plain Dimension stored under this key and wraps it with units 0.
 */
public void setGridSize ( MeasuredDimension2D d ) {
    setValue ( "grid-size", d );
}

/**
 * Each real child is transformed in place and the fill is replaced by transformPaint's result; the
 * canvas width and height are not changed.
 */
public void transformContents ( AffineTransform t ) {
	
	for( int a = 0; a < getRealChildCount(); a++ ) {
		VisualMember m = (VisualMember) getChildAt( a );
		m.transform( t );
	}
	
	Paint p = getFill();
	setFill( transformPaint( p, t ) );
	
}

/**
 * A new array is filled with the real children, so reordering the array leaves the tree alone; any
 * child that is not a VisualMember makes the cast fail.
 */
public VisualMember[] getMembers() {
	VisualMember[] m = new VisualMember[ getRealChildCount() ];
	
	for (int a=0; a < m.length ; a++ ) {
		m [ a ] = ( VisualMember ) getChildAt ( a );
	}
	return m;
}

/**
 * Nothing is deleted here: the current time becomes a cut-off, and hasThumbnail,
 * getLastThumbnailMade, getThumbnailState and getThumbnail treat any thumbnail stamped earlier as
 * absent. needsToCache is an inherited flag.
 */
public void clearThumbnails() {
	lastClearedThumbnails = System.currentTimeMillis();
	needsToCache = true;
}

/**
 * Always reports clean, whatever values have changed.
 */
public boolean isDirty() {
	return false;
}

/**
 * Each key whose value equals the default its getter returns anyway (white background, inactive
 * background, gray fill, gray grid, time scale 1, cadence 1) is removed, so these keys remain only
 * when they differ from their defaults. A fill that is not a Color never equals gray and is kept.
 */
public void trimProperties() {
	super.trimProperties();

	if ( getBackgroundFill().equals( Color.white ) ) {
	    setValue( BACKGROUND_FILL_KEY, null, true );	
	}
	
	if ( !isBackgroundFillActive() ) {
	    setValue( BACKGROUND_FILL_ACTIVE_KEY, null, true );	
	}
	
	if (getFill().equals (Color.gray)) {
		setValue ( FILL_KEY, null, true );
	}
	
	if (getGridColor().equals (Color.gray)) {
	    setValue ( "grid-color", null, true );
	}
	
	if (getTimeScale() == 1 ) {
		setValue ( TIMESCALE_KEY, null, true );
	}
	
	if (getCadence() == 1 ) {
		setValue ( CADENCE_KEY, null, true );
	}
	
}

/**
 * Any Number stored under the key is accepted and truncated to an int.
 */
public int getTimeScale() {
	Number i = (Number) getValue ( TIMESCALE_KEY );
	if (i==null) return 1; // default.
	return i.intValue();
}

/**
 * Negative means not yet computed. Being transient, it comes back as 0 after deserialization,
 * which is why readObject sets it to -1 again.
 */
private transient float cachedDuration = -1;
/**
 * Transient key under which setGridVisible remembers the guides' snap state while the grid is
 * hidden.
 */
private static final String GRID_SNAP_WAS_ON = "grid snap was on";

/**
 * Cadence divided by time scale is computed once and reused until reset; cadence 30 and time scale
 * 15 give 2.0, and float division keeps fractions, so cadence 1 and time scale 4 give 0.25.
 */
public float getDuration() {
	if (cachedDuration < 0) {
		cachedDuration = ( (float) getCadence()) / ((float)getTimeScale());
	}
	return cachedDuration;
}

public int getCadence() {
	Number i = (Number) getValue ( CADENCE_KEY );
	if (i==null) return 1; // default.
	return i.intValue();
}

/**
 * Cached durations are reset before the new value is stored, walking up parents only while they
 * are VisualCanvasGroup objects, so those groups do not keep a duration computed from the old
 * cadence. Returns whatever setValue returns.
 */
public boolean setCadence ( int i ) {
	
	cachedDuration = -1;
	TreeNode n = getParent();
	
	while ( n instanceof VisualCanvasGroup ) {
		VisualCanvasGroup g = ( VisualCanvasGroup ) n;
		g.cachedDuration = -1;
		n = n.getParent();
	}
	
	return setValue ( CADENCE_KEY, new Integer(i));
}

/**
 * Same reset walk as setCadence, then the new time scale is stored.
 */
public boolean setTimeScale ( int i ) {
	
	cachedDuration = -1;
	TreeNode n = getParent();
	
	while ( n instanceof VisualCanvasGroup ) {
		VisualCanvasGroup g = ( VisualCanvasGroup ) n;
		g.cachedDuration = -1;
		n = n.getParent();
	}

	return setValue ( TIMESCALE_KEY, new Integer(i));
}

public Color getBackgroundFill() {
    Color c = (Color)getValue(BACKGROUND_FILL_KEY);
	if (c == null) return Color.white;
	return c;
}

/**
 * Defaults to false, unlike isFillActive, which defaults to true.
 */
public boolean isBackgroundFillActive() {
    Boolean b = (Boolean) getValue(BACKGROUND_FILL_ACTIVE_KEY);
    if (b== null) return false;
    return b.booleanValue();
}

public void setBackgroundFill(Color paint) {
    setValue(BACKGROUND_FILL_KEY, paint);
}

public void setBackgroundFillActive(boolean active) {
    setValue(BACKGROUND_FILL_ACTIVE_KEY, new Boolean(active));
}

/**
 * Guides are kept on the tree root: a canvas below the root reads them from the root, and a
 * missing set is created from this canvas's grid size and resolution and stored through setValue,
 * which also sends the guides key to the root. Canvases under one root therefore read the same
 * Guides object. The root must be a SelectableObject or the cast fails.
 */
public Guides getGuides() {
	Guides g;
	if (getRoot() != this) {
		SelectableObject s = (SelectableObject) getRoot();
		g = (Guides)s.getValue ( GUIDES_KEY );
	} else {
		g = (Guides) getValue(GUIDES_KEY );
	}
	
	if (g==null) {
		g = new Guides();
		g.setGrid( getGridSize(), getResolution() );
		setValue(GUIDES_KEY, g);
	}
	return g;
	
}

/**
 * Climbs to the topmost VisualCanvasGroup above this canvas and asks it for the canvas after this
 * one's index; the parent must be a VisualCanvasGroup or null, or the cast fails. Past the last
 * canvas, the result is whatever getCanvas returns for that index.
 */
public VisualCanvas getNextCanvas() {
	VisualCanvasGroup g = (VisualCanvasGroup) getParent();
	
	while ( g != null && g.getParent() instanceof VisualCanvasGroup ) {
		g = (VisualCanvasGroup) g.getParent(); // should stop at the top.
	}
		
	if (g==null) return null;
	
	int i = g.getIndexOfCanvas(this);
	return g.getCanvas(i+1);
	
}

/**
 * Same climb as getNextCanvas; index 0 returns null without asking the group.
 */
public VisualCanvas getPreviousCanvas() {
	VisualCanvasGroup g = (VisualCanvasGroup) getParent();
	
	while ( g != null && g.getParent() instanceof VisualCanvasGroup ) {
		g = (VisualCanvasGroup) g.getParent(); // should stop at the top.
	}

	if (g==null) return null;
	
	int i = g.getIndexOfCanvas(this);
	if (i==0) return null;
	
	return g.getCanvas(i-1);
	
}

/**
 * Units are stored by name and parsed back to a code through UnitConversion.english.
 */
public int getUnits() {
	String s = (String) getValue ( UNITS_KEY );
	if (s==null) return 0; // points.
	return UnitConversion.english.parseUnits ( s );
}

public void setUnits ( int i ) {
	setValue ( UNITS_KEY, UnitConversion.english.getUnitsName( i ) );
}

/**
 * Serialization goes through the superclass data writer; the transient fields are not written.
 */
private void writeObject( ObjectOutputStream out ) throws IOException {
	super.writeObjectData ( out );
}

/**
 * Deserialization does not run field initializers, so cachedDuration would be 0 and getDuration
 * would return 0; setting -1 forces recomputation. lastClearedThumbnails stays 0, which hides no
 * thumbnail.
 */
private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
	cachedDuration = -1;
	super.readObjectData ( in );
}

public VisualCanvas getCanvas() {
	return this;
}

/**
 * A plain Dimension under the key is wrapped as a MeasuredDimension2D with units 0. When nothing
 * is stored, the default follows the units of getDimension2D(): 0.5 by 0.5 for units 1, 1 by 1 for
 * units 2, and 30 by 30 for units 0 or 3. Defaults are new objects on each call, but a stored
 * value is returned as the stored object itself.
 */
public MeasuredDimension2D getGridSize() {
	Object obj = getValue( "grid-size" );
	if (obj instanceof Dimension) {
		obj = new MeasuredDimension2D(
				((Dimension)obj).getWidth(),
				((Dimension)obj).getHeight(),
				0 );
	}
	MeasuredDimension2D s = (MeasuredDimension2D) obj;
	if (s==null) {
		MeasuredDimension2D s2 = getDimension2D();
		if (s2.getUnits() == 1) {
			return new MeasuredDimension2D(0.5, 0.5, 1);
		} else if (s2.getUnits() == 2) {
			return new MeasuredDimension2D(1f, 1f, 2);
		} else if (s2.getUnits() == 0) {
			return new MeasuredDimension2D(30f, 30f, 0);
		} else if (s2.getUnits() == 3) {
			return new MeasuredDimension2D(30f, 30f, 3);
		}
	}
	return s;
}

/**
 * A permanent grid is also painted when children are painted; see paintGrid.
 */
public void setGridPermanent(boolean b) {
	setValue ( "grid-permanent", new Boolean (b) );
}

public boolean isGridPermanent() {
	Boolean b = (Boolean) getValue ( "grid-permanent" );
	if (b==null) return false;
	return b.booleanValue();
}

/**
 * The first time the grid is shown, with no visibility stored yet, snapping is switched on. Hiding
 * records the current snap state as a transient value and turns snapping off; showing restores
 * that recorded state when one exists, so a restored off state overrides the first-time switch-on.
 */
public void setGridVisible(boolean b) {
	Boolean b2 = (Boolean) getValue ( "grid-visible" );
	
	
	if ( b && b2 == null ) getGuides().setGridSnapOn ( true );
	setValue ( "grid-visible", new Boolean (b) );
	
	if (!b) {
		setTransientValue ( GRID_SNAP_WAS_ON, new Boolean ( getGuides().isGridSnapOn() ) );
		getGuides().setGridSnapOn(false);
	} else {
		b2 = (Boolean) getTransientValue ( GRID_SNAP_WAS_ON );
		if (b2 != null) getGuides().setGridSnapOn ( b2.booleanValue() );
	}
	
}

public boolean isGridVisible() {
	Boolean b = (Boolean) getValue ( "grid-visible" );
	if (b==null) return false;
	return b.booleanValue();
}

public void setGridColor(Color c) {
	setValue ( "grid-color", c );
}

/**
 * Gray when unset, matching the value trimProperties drops.
 */
public Color getGridColor() {
	Color c = (Color) getValue ( "grid-color" );
	if (c==null) return Color.gray;
	return c;
}

public String getXMLObjectType() {
	return "canvas";
}

/**
 * Copies without cloning the children.
 */
public void assign(Object obj) {
	assign(obj, false);
}

/**
 * Anything but a VisualCanvas is rejected with an IllegalArgumentException; a null argument fails
 * with a NullPointerException while the message is built from c.getClass().
 */
public void assign ( Object c, boolean cloneChildren  ) {
	if ( !( c instanceof VisualCanvas ) ) {
		throw new IllegalArgumentException ( "Call to assign() was expecting a VisualCanvas, " +
			"instead it received a " + c.getClass().getName() +".");
	}
	
	VisualCanvas vc = (VisualCanvas) c;
	
	assignComponent ( vc, cloneChildren );
	
}

/**
 * Keys shared by the getters and setters; ruler visibility and constraining children are read back
 * as transient values.
 */
public static final String		
KEY_CANVAS = "VisualCanvas",
UNITS_KEY = "units",
CADENCE_KEY = "cadence",
TIMESCALE_KEY = "timescale",
WIDTH_KEY = "width",
CONSTRAINING_CHILDREN_KEY = "constraining children",
HEIGHT_KEY = "height",
FILL_KEY = "fill",
FILL_ACTIVE_KEY = "fill active",
RESOLUTION_KEY = "resolution",
RULER_VISIBLE_KEY = "ruler visible",
GUIDES_KEY = "guides",
BACKGROUND_FILL_KEY = "background",
BACKGROUND_FILL_ACTIVE_KEY = "background_active";

public boolean isConstrainingChildren() {
	Boolean b = (Boolean)getTransientValue ( CONSTRAINING_CHILDREN_KEY );
	if (b==null) return false;
	return b.booleanValue();
}

public boolean areRulersVisible() {
	Boolean b = (Boolean)getTransientValue ( RULER_VISIBLE_KEY );
	if (b==null) return false;
	return b.booleanValue();
}

/**
 * Returns true when the value did not change, not when it was set. The value is stored with
 * setValue; areRulersVisible reads it back through getTransientValue, which looks in the same table.
 */
public boolean setRulersVisible ( boolean b ) {
	boolean old = areRulersVisible();
	setValue ( RULER_VISIBLE_KEY, new Boolean(b) );
	if ( b == old ) return true;
	return false;
}

/**
 * Returns whatever setTransientValue returns.
 */
public boolean setConstrainingChildren ( boolean b ) {
	return setTransientValue ( CONSTRAINING_CHILDREN_KEY, new Boolean ( b ) );
}

/**
 * Keys are loaded first, then children. The lock is lifted while children are added, because a
 * locked canvas refuses children (see canAcceptChild and insert), and the loaded lock state is put
 * back at the end. A child that fails to build is logged and skipped, so the other children still
 * load; cancellation through the monitor throws UserCancelledException.
 */
public VisualCanvas ( XMLTag tag, Hashtable resources, boolean printErrors, FeedbackMonitor pm, ImageFilter tempFilter ) {
	
	loadKeys ( tag, resources );
	boolean locked = isLocked();
	setLocked ( false );
	
	Vector kiddos = new Vector();
	
	// Progress is set to the tag's offset from the XML root, and only when the monitor is
	// determinate and the offset is below its maximum.
	if ( pm != null && !pm.isIndeterminate() ) {
		int k = XMLTag.getOffsetFromRoot ( tag );
		
		if ( k < pm.getMaximum() ) {
			pm.setProgress( k );
		}
		
	}
	
	// Only tags named child, in any letter case, become members here.
	for (int a=0; a < tag.getTagCount() ; a++ ) {
		if ( pm != null && pm.isCancelled() ) throw new UserCancelledException();
		
		XMLTag t = tag.getTag( a );
		if ( t.getName().toLowerCase().equals ( "child" ) ) {
		
			try {
			    
			    VisualMember m = VisualMember.createVisualMember( t, resources, pm );
			    kiddos.add(m);
			    // This last part causes the first preview in a visual canvas to load into the cache in memory.
			    
			    if (m instanceof VisualImage) { 
				    ( (VisualImage) m).resampleCachedPreview( true );
		    	}
                
			} catch (Exception e) {
			
				// printErrors selects a full stack trace; otherwise a note goes to standard error
				// and the error to ErrorManager.
				if (printErrors) {
					e.printStackTrace();
				} else {
					System.err.println ( "The following error occurred while trying to construct a child for a VisualCanvas.\n" +
						"It was not shown directly to the user:" );
					ErrorManager.println ( e );
				}
				
			}
		
		}
		
	}

	// Children collected in the vector are added in one call after the loop.
	addAll( kiddos );
	
	if ( pm!=null && pm.isCancelled() ) throw new UserCancelledException();
	
	clearThumbnails();
	// When an animation playback size is set, a thumbnail is painted now at the shared thumbnail
	// size. tempFilter is installed as the global image filter for this paint only when none is
	// stored, and removed again afterwards; the image itself goes straight back to the
	// ImageUtilities pool.
	if ( VisualTreeAnimation.playbackImageSize != null ) { // pre-caching thumbnails for the animation.
	    
	    ImageFilter oFilter = (ImageFilter) getValue ( ImageFilter.IMAGEFILTER_GLOBAL_KEY );
	    if ( tempFilter != null && oFilter == null ) setValue ( ImageFilter.IMAGEFILTER_GLOBAL_KEY, tempFilter );
	    
	    BufferedImage bi = getThumbnail ( null, null, false );
	    ImageUtilities.checkinImage ( bi );
		
	    if ( oFilter == null ) setValue ( ImageFilter.IMAGEFILTER_GLOBAL_KEY, null );
	}
	
	setLocked ( locked );
	
}

/**
 * The background fill starts inactive.
 */
public VisualCanvas ( Paint fill, int width, int height ) {
	this(fill, width, height, false);
}
/**
 * A width or height of 0 is replaced by the roaming preference defaultCanvasWidth or
 * defaultCanvasHeight, 800 or 600 when unset; other values, negatives included, are used as given.
 */
public VisualCanvas ( Paint fill, int width, int height, boolean backgroundActive ) {
	setFill ( fill );
	setBackgroundFillActive(backgroundActive);
	
	if ( width == 0 ) {
		width = PreferenceManager.roaming.getInt( "defaultCanvasWidth", 800 );
	}
	if ( height == 0 ) {
		height = PreferenceManager.roaming.getInt( "defaultCanvasHeight", 600 );
	}
	
	setSize ( width, height );
}

/**
 * A locked canvas is left unchanged. A null rectangle means the canvas bounds at (0,0). The fill
 * is mirrored about the rectangle; children are mirrored about the same rectangle only when asked
 * and only if they implement Flippable.
 */
public void flipHorizontal ( Rectangle2D r, boolean flipChildrenToo ) {
	if ( isLocked() ) return;
	
	if (r==null) {
		r = getBounds();
	}
	
	VisualMember m = null;
	
	setFill ( flipPaintHorizontal ( getFill(), r ) );
	
	if (flipChildrenToo) {
		for ( int a=0; a<getRealChildCount(); a++ ) {
			m = (VisualMember)getChildAt( a );
			if ( m instanceof Flippable ) {
				m.flipHorizontal(r);
			}
		}
		
	}
	
}

/**
 * Mirrors the fill only, never the children.
 */
public void flipHorizontal ( Rectangle2D r ) {
	flipHorizontal ( r, false );
}
/**
 * Vertical counterpart of flipHorizontal, with the same lock, null-rectangle and child rules.
 */
public void flipVertical ( Rectangle2D r, boolean flipChildrenToo ) {
	if ( isLocked() ) return;
	
	if (r==null) {
		r = getBounds();
	}
	
	VisualMember m = null;
	
	setFill ( flipPaintVertical ( getFill(), r ) );
	
	if (flipChildrenToo) {
		for ( int a=0; a<getRealChildCount(); a++ ) {
			m = (VisualMember)getChildAt( a );
			if ( m instanceof Flippable ) {
				m.flipVertical(r);
			}
		}
		
	}
}

public void flipVertical ( Rectangle2D r ) {
	flipVertical ( r, false );
}

/**
 * Adds only a type check and an identity shortcut to the superclass comparison.
 */
public boolean equals ( Object object ) {
	if ( !( object instanceof VisualCanvas ) ) return false;
	if ( object == this ) return true;
	
	if ( !super.equals ( object ) ) return false;
    
    return true;
}

/**
 * Builds plain members that look like the canvas: a rectangle with the fill, a shape of grid
 * lines, and optionally the children. The fill rectangle is made whenever the fill is active,
 * except that a white fill is left out when children are included. Returns null when nothing is
 * made, the single member itself when there is one, and otherwise a VisualGroup.
 */
public VisualMember convertToVisualMember(boolean includeChildren) {
	Vector objects = new Vector();
	VisualShape background = null;
	if (isFillActive() && (!includeChildren || !getFill().equals(Color.white) ) )  {
		background = new VisualShape( getBounds(), true );
		background.setFill( getFill() );
		background.setStrokeActive( false );
		objects.add( background );
	}
	
	VisualShape grids = null;
	if ( isGridVisible()) {
		grids = new VisualShape();
		grids.setStrokePaint( getGridColor() );
		grids.setFillActive(false);
		grids.setStroke( new BasicStroke(1) );
		
		// The grid step is converted to units 0, the unit getUnits treats as points, at the canvas
		// resolution.
		MeasuredDimension2D d = getGridSize();
		d.setUnits( 0, getResolution() );
		
		float y = 0;
		int p = 0;
		// Horizontal lines start one step down, not at 0, and continue while the last line is
		// above the height, so the last can fall on or past the bottom edge: height 100 and step
		// 30 give lines at 30, 60, 90 and 120. A step of 0 or less draws none. Each line is its
		// own path, numbered by p.
		while ( y < getHeight() && d.getHeight() > 0 ) {
			y += d.getHeight();
			grids.addPath();
			grids.addPoint ( p, 0,y);
			grids.addPoint ( p, getWidth(), y);
			p++;
		}
		
		// Vertical lines follow the same rule, continuing the path numbers after the horizontal
		// ones.
		float x = 0;
		while ( x < getWidth() && d.getWidth() > 0 ) {
			x += d.getWidth();
			grids.addPath();
			grids.addPoint ( p, x, 0);
			grids.addPoint ( p , x, getHeight() );
			p++;
		}
		
		objects.add(grids);
	}

	if ( includeChildren ) {
		for ( int a=0; a<getRealChildCount(); a++ ) {
			objects.add ( getChildAt( a ) );
		}
	}
	
	if ( objects.size() == 0 ) return null;
	if ( objects.size() == 1 ) return (VisualMember) objects.get(0);
	
	// Members that already have a parent, such as this canvas's children, are replaced by clones
	// before grouping, leaving the originals in place; the new fill and grid shapes are used as
	// they are.
	Object[] t = objects.toArray();
	VisualMember m;
	for ( int a=0; a<t.length; a++ ) {
		m = (VisualMember) t[ a ];
		if ( m.getParent() != null ) {
			t[ a ] = m.clone();
		}
	}
	return VisualGroup.group(t);
}


/**
 * Copies with cloned children.
 */
public VisualCanvas ( VisualCanvas vc ) {
	assign(vc, true);
}

/**
 * Width and height are scaled by the ratio of the new to the original rectangle and rounded by
 * adding 0.5 before truncating: width 800 with rectangles 400 and 300 wide becomes 600. Children
 * are not moved, and a locked canvas is left unchanged.
 */
public void scale(Rectangle2D originalRect, Rectangle2D newRect) {
	if ( isLocked() ) return;
	
	setWidth( (int)( (getWidth()*newRect.getWidth()/originalRect.getWidth() ) + 0.5 ) );
	setHeight( (int)( (getHeight()*newRect.getHeight()/originalRect.getHeight() ) + 0.5 ) );
}

/**
 * Unlike setSize and the flips, which return quietly on a locked canvas, insertion throws. With
 * center true the node must be a VisualMember, and it is moved to the middle after it is inserted.
 */
public void insert(MutableTreeNode node, int index, boolean center) {
	if ( isLocked() ) throw new IllegalArgumentException( "This page is locked. You must unlock it to make changes.");
	super.insert ( node, index );
	
	if (center) {
		VisualMember m = (VisualMember)node;
		center(m);
	}
	clearThumbnails(); // we are inserting a new member.
}

/**
 * Removal has no lock check and always clears thumbnails.
 */
public void remove(int index) {
	super.remove(index);
	clearThumbnails();
}

public void remove(MutableTreeNode node) {
	super.remove(node);
	clearThumbnails();
}

/**
 * Translates the member so the centre of its bounds meets the canvas centre: on an 800x600 canvas
 * a 100x50 member at (10,10) targets the corner (350,275) and moves by (340,265).
 */
public void center(VisualMember m) {
	
	Rectangle2D r = m.getBounds(true);
	
	float desiredX = (float) ( (getWidth()/2f) - (r.getWidth()/2d) ); 
	
	float desiredY = (float) ( (getHeight()/2f) - (r.getHeight()/2d) ); 
	
	m.translate( desiredX - r.getX(), desiredY - r.getY() );
	
}

public void insert(MutableTreeNode node, int index) {
	insert(node, index, false); // default is to allow caller to specify the exact location.
}

/**
 * Appends at the end without centering.
 */
public void add ( VisualMember vm ) {
	insert ( vm, getRealChildCount(), false);
} 

public void add(VisualMember vm, boolean center) {
	insert ( vm, getRealChildCount(), center );
}

/**
 * Always anchored at the origin, whatever the member transforms do.
 */
public Rectangle getRectangle() {
	return new Rectangle ( 0, 0, getWidth(), getHeight() );
}

public Rectangle2D getBounds() {
	return getRectangle();
}

public Shape getOutline() {
    return getBounds();
}

/**
 * A deep copy: the copy constructor clones the children.
 */
public Object clone() {
	return new VisualCanvas( this );
}

public void setSize(int width, int height) {
    if ( isLocked() ) return; // cannot resize locked objects.
	
	setWidth( width );
	setHeight( height );
}

public void setFill(Paint paint) {
	setValue ( FILL_KEY, paint );
}

/**
 * Gray when unset, matching trimProperties.
 */
public Paint getFill() {
	Paint p = (Paint)getValue(FILL_KEY);
	if (p==null) return Color.gray;
	return p;
}

/**
 * 72 when unset; used whenever measured sizes are converted to units 0.
 */
public double getResolution() {
	Number d = (Number) getValue ( RESOLUTION_KEY );
	if (d==null) return 72;
	return d.doubleValue();
}

public void setResolution(double d) {
	setValue ( RESOLUTION_KEY, new Double(d) );
}

/**
 * Only VisualMember nodes are accepted, and nothing while locked.
 */
public boolean canAcceptChild(TreeNode node) {
	if ( isLocked() ) return false; // locked components don't allow children
	
	if (node instanceof VisualMember) return true;
	return false;
}

public boolean getAllowsChildren() {
    if ( isLocked() ) return false; // locked components don't allow children.
	return true;
}

/**
 * Needs both a timestamp no older than the last clearing and a stored file key.
 */
public boolean hasThumbnail() {
	Number n = (Number) getTransientValue( THUMBNAIL_TIMESTAMP_KEY );
	if ( n==null) return false; // has not been thumbnailed.
	if (n.longValue() < lastClearedThumbnails) return false; // thumbnails have been cleared since.
	
	// now we are sure we have a thumbnail object, unless it vanished from the transient keys.
	
	if (getTransientValue( THUMBNAIL_CACHED_FILE_KEY )!=null) return true;
	
	// it vanished, so...
	
	return false;
	
}

/**
 * setWidth stores a Double, which is truncated here, so 99.9 gives 99. Unset means 300, and height
 * means 200; these differ from the 800 by 600 the paint constructor uses for 0.
 */
public int getWidth() {
	Number i = (Number) getValue ( WIDTH_KEY );
	if (i != null) {
	    return (int) i.doubleValue();
	}
	return 300;
}

/**
 * The walk below runs only when ALWAYS_INCLUDE_PREVIEW is false.
 */
public boolean supportsPreview() {
	if ( ALWAYS_INCLUDE_PREVIEW ) return true;
	if ( getParent() instanceof VisualCanvasGroup ) {
		
		VisualCanvasGroup vcg = (VisualCanvasGroup) getParent();
		while ( vcg.getParent() instanceof VisualCanvasGroup ) vcg = (VisualCanvasGroup) vcg.getParent();
		// we are looking for the visual root.
		if ( vcg.getCanvas(0) == this ) {
			// we are supposed to include previews for the zero-th canvas.
			return true;
		} else {
			// we are not supposed to include previews for the rest.
			return false;
		}
	} else {
		
		// standalone canvases always include a preview.
		return true;
	}
}

/**
 * Any non-null transient value under the key counts, whatever it is.
 */
public boolean supportsLargePreview() {
	if ( getTransientValue ( "export.large.preview" ) != null ) {
		return true;
	}
	return false;
}

public int getHeight() {
	Number i = (Number) getValue ( HEIGHT_KEY );
	if (i != null) {
	    return (int) i.doubleValue();
	}
	return 200;
}

/**
 * Thumbnails are cleared only when setValue returns true.
 */
public void setWidth(double width) {
	if ( setValue ( WIDTH_KEY, new Double ( width ) ) ) {
		clearThumbnails();
	}
}

/**
 * Guides are stored on the tree root whenever this canvas is not the root. A non-null thumbnail
 * file value is also copied under the last-thumbnail key, while a null value is not copied, so
 * that key keeps the previous file for getLastThumbnail.
 */
public boolean setValue( String key, Object value ) {
	if ( key.equals ( GUIDES_KEY ) ) {
		// the behavior of the guides key, when it is set, anyhow,
		// cannot depend on anything other than the root. So it must go
		// to the root.
		if ( getRoot() != this ) {
			SelectableObject s = (SelectableObject) getRoot();
			return s.setValue ( key, value ); 
		}
	} else if ( key.equals( THUMBNAIL_CACHED_FILE_KEY ) && value != null ) {
		super.setValue( LAST_THUMBNAIL_CACHED_FILE_KEY, value );
	}
	
	return super.setValue ( key, value );
}

/**
 * Uses the raw stored numbers rather than the int getters, so fractional sizes are kept.
 */
public MeasuredDimension2D getDimension2D() {
    Number w = (Number)getValue(WIDTH_KEY);
    Number h = (Number)getValue(HEIGHT_KEY);
    
	return new MeasuredDimension2D ( w.floatValue(), h.floatValue() );
}

/**
 * Works on a clone, so the caller's object keeps its units; the converted size then goes through
 * setWidth and setHeight.
 */
public void setDimensions2D ( MeasuredDimension2D d ) {
	d = (MeasuredDimension2D) d.clone();
	d.setUnits( 0, getResolution() );
	setWidth( d.getWidth() );
	setHeight( d.getHeight() );
}

public void setHeight(double height) {
	if ( setValue ( HEIGHT_KEY, new Double ( height ) ) ) {
		clearThumbnails();
	}
}

/**
 * Defaults to true, so a new canvas paints its fill.
 */
public boolean isFillActive() {
	Boolean b = (Boolean)getValue ( FILL_ACTIVE_KEY );
	if (b==null) return true;
	return b.booleanValue();
}

public void setFillActive(boolean b) {
	setValue ( FILL_ACTIVE_KEY, new Boolean(b) );
}

/**
 * One stroke, one unit wide, shared by every canvas for grid painting.
 */
private static Stroke gridStroke = new BasicStroke ( 1 );
/**
 * Cut-off time set by clearThumbnails; 0 after construction or deserialization, which hides no
 * thumbnail.
 */
transient long lastClearedThumbnails;

/**
 * Covers the canvas rectangle in canvas coordinates, below everything else in normal order.
 */
private void paintBackgroundFill(Graphics2D g1) {
    if (isBackgroundFillActive()) {
        Color bkgnd = getBackgroundFill();
        if(bkgnd != null) {
            g1.setPaint(bkgnd);
            g1.fillRect ( 0, 0, getWidth(), getHeight());
        }
        
    }
}

/**
 * Drawn after the background, so an opaque fill hides it.
 */
private void paintFill(Graphics2D g1) {
    // the fill covers the whole canvas rectangle rather than a transformed shape.
    
    Paint paint = getFill();
    if (paint != null && isFillActive()) {
        g1.setPaint ( paint );
        g1.fillRect ( 0, 0, getWidth(), getHeight() );
    }

}

/**
 * Skipped when the grid is hidden, or when children are painted and the grid is not permanent, so
 * an ordinary grid appears only when painting without children. Negative steps are made positive
 * and steps under 1 are raised to 1 so the loops end. Lines start at 0 and run while within the
 * size: width 100 and step 30 give vertical lines at 0, 30, 60 and 90.
 */
private void paintGrid(Graphics2D g1, boolean paintChildren) {

	if ( (!isGridVisible()) || ( paintChildren && !isGridPermanent() ) ) return;
		
	g1.setStroke ( gridStroke );

	g1.setColor( getGridColor() );
	MeasuredDimension2D d = getDimension2D();
	MeasuredDimension2D s = getGridSize();
	d.setUnits( 0, getResolution() );
	s.setUnits( 0, getResolution() );
	
	if ( s.width < 0 ) s.width *= -1;
	if ( s.height < 0 ) s.height *= -1;
	
	if ( s.width < 1 ) s.width = 1;
	if ( s.height < 1 ) s.height = 1;
	
	Line2D l = new Line2D.Float();
	
	for ( double t = 0; t <= d.width ; t+= s.width ) {
		l.setLine(t, 0, t, d.height );
		g1.draw ( l );
	}
	
	for ( double t = 0; t <= d.height ; t+= s.height ) {
		l.setLine(0, t, d.width, t);
		g1.draw ( l );
	}
	
}

// with a DST_OVER composite everything is painted in reverse order.
public void paint(Graphics g, boolean topleft, boolean paintChildren) {
	
	Graphics2D g1 = (Graphics2D) g;
	
	boolean destOver = isUsingDestOverComposite(g);

	// The target's own hints are merged with qualityHints, which win on any clash, and set back on
	// the graphics that the children also use.
	RenderingHints hints = g1.getRenderingHints();	
	hints.putAll( qualityHints );
	g1.setRenderingHints( hints );
	
	// When the hints ask for selected objects only, an unselected canvas paints nothing, not even
	// its fill.
	if ( hints.get ( KEY_RENDER_OBJECTS ) != null && hints.get ( KEY_RENDER_OBJECTS ).equals ( VALUE_RENDER_SELECTED_OBJECTS ) ) {
		if (!isSelected()) return;
	}

	// In normal order the background is at the bottom and the last child on top.
	if ( !destOver ) {
		
	    paintBackgroundFill( g1 );
	    paintFill( g1 );
	    paintGrid(g1, paintChildren);
		if (paintChildren) {
			for ( int a = 0; a<getRealChildCount(); a++ ) {
				VisualMember m = (VisualMember) getChildAt(a);
				m.paint( g, false );
			}
		}
	} else {

		// Under DST_OVER each draw lands beneath what is already there, so walking the children
		// backwards and then grid, fill and background gives the same stacking as the normal
		// branch.
		if (paintChildren) {
			for ( int a = getChildCount()-1; a>=0; a-- ) {
				VisualMember m = (VisualMember) getChildAt(a);
				m.paint( g, false );
			}
		}

		paintGrid(g1, paintChildren);
	    paintFill( g1 );		
	    paintBackgroundFill( g1 );
		
	}
	

}

/**
 * Paints the children as well.
 */
public void paint(Graphics g, boolean topleft) {
	paint(g, topleft, true);
}


/**
 * Writes a hidden div holding each child's HTML, laid out by the parent group's html.canvas.scale
 * value: scale.to.fit, the default when unset, wraps it in a centred full-size table,
 * scale.to.width places it absolutely at full size, and any other value uses the canvas width and
 * height. Children are exported against the canvas size, not the passed Dimension. If the canvas
 * was cached at the start, cache() is called again at the end.
 */
public void exportHTML( BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d ) throws IOException {
	boolean wasCached = isCached();
	
	String lf = System.getProperty("line.separator");
	VisualCanvasGroup vcg = getCanvasGroup();
	String scaleType = (String) vcg.getValue("html.canvas.scale");
	if (scaleType == null) {
		scaleType = "scale.to.fit";
	}
	
	if ( scaleType.equals( "scale.to.fit" )  ) {
		writer.write( "\t<table border=0 width=\"100%\" height=\"100%\" summary=\"" + getName() +"\">" + lf );
		writer.write( "\t<tr>"+lf);
		writer.write( "\t<td align=\"center\" valign=\"middle\">"+lf);
		writer.write( "\t<div id=\"canvas\" style=\"position:relative; width:"+
			"100%; height:100%;visibility: hidden;\">"+lf);		
	} else if (scaleType.equals( "scale.to.width" ) ) {
		writer.write( "\t<div id=\"canvas\" style=\"position:absolute; top:0%; left:0%; width:"+
			"100%; height:100%;visibility: hidden;\">"+lf);		
	} else {
		writer.write( "\t<div id=\"canvas\" style=\"position:relative; width:" + getWidth() +
			"; height:" + getHeight() +";visibility: hidden;\">"+lf);		
	}

	Dimension dim = new Dimension( getWidth(), getHeight() );
	
	for (int i=0; i<getRealChildCount(); i++) {
		VisualMember m = (VisualMember) getChildAt(i);
		m.exportHTML(writer, offset + "\t\t", rm, style, dim );
	}
	
	writer.write( "\t</div>"+lf );
	
	if ( scaleType.equals( "scale.to.fit" ) ) {
		writer.write( "\t</td>"+lf );
		writer.write( "\t</tr>"+lf );
		writer.write( "\t</table>"+lf );
	}
	
	if (wasCached) cache();
	
}
// the method below returns the parent as a canvas group.

public VisualCanvasGroup getCanvasGroup() {
	return (VisualCanvasGroup) getParent();
}

/**
 * Prefers the tree root when it is a canvas group, then the first direct child of the root that is
 * one, and otherwise the parent group.
 */
public VisualCanvasGroup getVisualRoot() {
    TreeNode root = getRoot();
    if(root instanceof VisualCanvasGroup) {
        return (VisualCanvasGroup)root;
    }
    
    for(int i=0; i<root.getChildCount(); i++) {
        if(root.getChildAt(i) instanceof VisualCanvasGroup) {
            return (VisualCanvasGroup)root.getChildAt(i);
        }
    }
    
    return getCanvasGroup();
}

/**
 * A caching texture fill is cached along with the canvas; uncache mirrors this.
 */
public void cache() {
	if ( getFill() instanceof CachingTexturePaint )  {
		((CachingTexturePaint)getFill()).cache();
	}
	super.cache();
}

public void uncache() {
	if ( getFill() instanceof CachingTexturePaint ) {
		((CachingTexturePaint)getFill()).uncache();
	}
	super.uncache();
}

/**
 * Uses the same cut-off test as hasThumbnail but does not check for a file key.
 */
public long getLastThumbnailMade() {
	Number n = (Number) getTransientValue( THUMBNAIL_TIMESTAMP_KEY );
	
	if (n!=null) {
		long k = n.longValue();
		if ( lastClearedThumbnails > k ) {
			return -1; // thumbnails have been cleared since thumbnail was made.
		}
		return k; // time stamp of the most recent thumbnail.
	} else {
		return -1; // no thumbnail has been made.
	}
	
}

/**
 * Returns the stored file value only while its timestamp is current. setThumbnailState stamps
 * whatever it stores with the current time, so a state copied in from another canvas counts as
 * fresh.
 */
public Object getThumbnailState() {
	
	Number n = (Number) getTransientValue ( THUMBNAIL_TIMESTAMP_KEY );
	
	if ( n==null ) return null; // there is no cached thumbnail.

	if (n.longValue() < lastClearedThumbnails) return null; // thumbnails have been cleared since the thumbnail was last made.
	
	return getTransientValue ( THUMBNAIL_CACHED_FILE_KEY );
	
}

public void setThumbnailState ( Object obj ) {
	setTransientValue ( THUMBNAIL_CACHED_FILE_KEY, obj );
	setTransientValue ( THUMBNAIL_TIMESTAMP_KEY, new Long (System.currentTimeMillis() ) );
}

private static String
THUMBNAIL_TIMESTAMP_KEY = "thumbnailed_time_stamp_key",
THUMBNAIL_CACHED_FILE_KEY = "thumbnail_cached_file_key";

/**
 * Shared by all canvases: every thumbnail painted from scratch uses this size, which only grows as
 * larger requests or destination images arrive, and is then scaled to what was asked.
 */
private static Dimension MAX_THUMBNAIL_SIZE = null;

/**
 * Filled by setValue whenever the main file key gets a non-null value.
 */
private static String LAST_THUMBNAIL_CACHED_FILE_KEY = "l_t_c_f_k";

public BufferedImage getThumbnail( BufferedImage dest, Dimension d, boolean forceDimensions ) {
	return getThumbnail ( dest,d,forceDimensions,THUMBNAIL_CACHED_FILE_KEY, null );
}

public BufferedImage getThumbnail( BufferedImage dest, Dimension d, boolean forceDimensions, ImageFactory imageFactory ) {
	return getThumbnail ( dest,d,forceDimensions,THUMBNAIL_CACHED_FILE_KEY, imageFactory );
}

/**
 * Looks up the last recorded file rather than the current one, with the same timestamp test as the
 * current file.
 */
public BufferedImage getLastThumbnail(BufferedImage dest, Dimension d, boolean forceDimensions, ImageFactory imageFactory) {
	return getThumbnail ( dest,d, forceDimensions, LAST_THUMBNAIL_CACHED_FILE_KEY, imageFactory );
}

/**
 * Either reuses the cached file, when its timestamp is newer than the last clearing, or paints
 * afresh at the shared maximum size and stores that; the result is then fitted to dest or d when
 * forceDimensions asks.
 */
private BufferedImage getThumbnail ( BufferedImage dest, Dimension d, boolean forceDimensions, String thumbnailKey, ImageFactory imageFactory ) {
	
	// Throws when dest, d and forceDimensions are all given and d differs from dest in both width
	// and height, since either could be the size to force.
	if ( dest != null && forceDimensions && d!=null && d.width!=dest.getWidth() && d.height!=dest.getHeight() ) {
		throw new IllegalArgumentException (
			"Illegal request to force dimensions.  The destination image provided was " +
				dest.getWidth() + "x" + dest.getHeight() + ", but the dimensions requested were " +
				d.width + "x" + d.height + ".  So it was ambiguous which set of dimensions I was supposed to enforce."
		);
	}
	
	// first, get the object associated with the cached file key.
	String s = (String) getTransientValue ( thumbnailKey );
	
	// next, get the file from that string object.
	File file = null;
	
	// The transient value holds a file path as a string.
	if (s!=null) file = new File(s); // convert the string to a file.
	
	Number number = (Number) getTransientValue ( THUMBNAIL_TIMESTAMP_KEY );
	if ( number == null || number.longValue() <lastClearedThumbnails ) {
		file = null; // we have cleared thumbnails since the file was made, or there is no such file.
	}
	
	if ( MAX_THUMBNAIL_SIZE == null ) {
		// see if we can use VisualTreeAnimation dimensions
		// so that all thumbnails made by canvases (ideally just one canvas
		// per animation) will be the right size.
	
		if ( VisualTreeAnimation.playbackImageSize != null ) {
			MAX_THUMBNAIL_SIZE = new Dimension ( VisualTreeAnimation.playbackImageSize );
		}
	}
	
	// The stored Dimension is mutated in place. It is a copy of
	// VisualTreeAnimation.playbackImageSize, so that object keeps its size. For example, a 320x240
	// playback size followed by a 400x200 request leaves this one at 400x240.
	if ( d != null ) {
		if ( MAX_THUMBNAIL_SIZE == null ) {
			MAX_THUMBNAIL_SIZE = new Dimension ( d.width, d.height );
		} else {
			
			if (d.width > MAX_THUMBNAIL_SIZE.width) {
				MAX_THUMBNAIL_SIZE.width = d.width;
			}

			if (d.height > MAX_THUMBNAIL_SIZE.height) {
				MAX_THUMBNAIL_SIZE.height = d.height;
			}
			
		}
	}
	
	// A destination image grows the shared size the same way: with a shared 320x240, a 500x100
	// dest leaves it at 500x240.
	if ( dest != null ) {
		int w = dest.getWidth();
		int h = dest.getHeight();
		
		if ( MAX_THUMBNAIL_SIZE == null ) {
			MAX_THUMBNAIL_SIZE = new Dimension ( w, h );
		} else {
			
			if (w > MAX_THUMBNAIL_SIZE.width) {
				MAX_THUMBNAIL_SIZE.width = w;
			}

			if (h > MAX_THUMBNAIL_SIZE.height) {
				MAX_THUMBNAIL_SIZE.height = h;
			}
			
		}
		
	}
	
	if ( file == null ) {
		
		// Without a file, a size must already be known from an earlier call, from d, from dest or
		// from the animation, or a RuntimeException is thrown.
		if ( MAX_THUMBNAIL_SIZE == null ) {
			throw new RuntimeException ( "There was no cached file, " +
					"no destination image, no requested dimensions, " +
					"and no pre-defined dimensions in VisualTreeAnimation. " +
					" I can't make a thumbnail without something to work with." );
		}
		
		Dimension workingSize = MAX_THUMBNAIL_SIZE;
		BufferedImage workingImage = dest;
		
		// dest is painted into directly only when it matches the shared size exactly; otherwise a
		// working image of that size comes from the factory, or from the ImageUtilities pool when
		// there is none.
		if ( 	dest==null ||
				dest.getWidth() !=workingSize.width ||
				dest.getHeight() != workingSize.height ) {
			if ( imageFactory == null ) {
				workingImage = ImageUtilities.checkoutImage ( workingSize.width, workingSize.height );				
			} else {
				workingImage = imageFactory.checkoutImage ( workingSize.width, workingSize.height );
			}
		}
			
		// The fresh paint is stamped now and stored under the main file key, even when
		// thumbnailKey is the last-thumbnail key.
		paint ( workingImage );
		setTransientValue ( THUMBNAIL_TIMESTAMP_KEY, new Long ( System.currentTimeMillis() ) );
		
		cache ( workingImage, THUMBNAIL_CACHED_FILE_KEY );
		
		// With no dest, a forced size that differs from the working size yields a scaled copy;
		// otherwise the working image is returned.
		if ( dest == null ) {
			if (	forceDimensions &&
					d!=null && ( d.width != workingSize.width ||
							d.height != workingSize.height) )  {
				dest = ImageUtilities.createScaledImage(
					workingImage,
					d.width,
					d.height,
					false,
					true
				);
				
				// at this point, we can return...
				
				return dest;
			
			}
			
		} else {
			
			if (dest != workingImage) {

				// With a dest of another size and forceDimensions, dest is cleared to transparent
				// and the working image drawn scaled to fill it; without forceDimensions dest is
				// left untouched and the working image is returned.
				if ( forceDimensions ) {
					Graphics2D g = dest.createGraphics();
					g.setComposite ( AlphaComposite.Clear );
					g.fillRect ( 0,0,dest.getWidth(),dest.getHeight() );
					g.setComposite ( AlphaComposite.SrcOver );
					g.setRenderingHints(qualityHints);
					// Each axis is stretched on its own, so aspect is not kept: 320x240 into
					// 160x160 scales by 0.5 and about 0.667.
					float scaleX = ((float)dest.getWidth()) / workingImage.getWidth();
					float scaleY = ((float)dest.getHeight()) / workingImage.getHeight();
					g.scale(scaleX, scaleY);
					g.drawImage ( workingImage, 0, 0, null );
					g.dispose();
					
					// at this point, we can return...
					
					return dest;
					
				}

			} // end of if (dest != workingImage)
				
		} // end of if (dest == null) else {}
		
		// At this point, we haven't sized the image, or we left it at its working size
		// (but we have to return the appropriate object)...
		
		return workingImage;
		
	} // end of if (file == null)
	
	try {
		
		// We get to this point if we do have a file...
		// First, we uncache the image from the file.
		
		BufferedImage workingImage = uncache( dest, THUMBNAIL_CACHED_FILE_KEY );
		
		// An unreadable file clears thumbnailKey and retries; with that key now null, the retry
		// paints afresh.
		if ( workingImage == null ) {
			// the file is bogus.
			setTransientValue( thumbnailKey, null, true ); // set the transient key to a null value to avoid trying again.
			
			return getThumbnail (
				dest,
				d,
				forceDimensions,
				thumbnailKey,
				imageFactory
			);
		}
		
		Dimension requiredSize = null;
				
		// Resizing happens only with forceDimensions, and a dest other than the read image takes
		// precedence over d.
		if ( forceDimensions ) {
			if ( d!=null && ( (d.width != workingImage.getWidth()) || (d.height != workingImage.getHeight()) ) ) {
				requiredSize = new Dimension ( d.width, d.height );
			}
			if ( dest!=null ) {
				if (dest!=workingImage) {
					requiredSize = new Dimension ( dest.getWidth(), dest.getHeight() );
				}
			}
		}
		
		// Requested size must be smaller or equal to working size.
		
		if ( requiredSize != null ) {
			// Only shrinking is done here: a 400x300 cached image is drawn at 0.5 on each axis for
			// a 200x150 request. A larger request drops the main file key, returns the image to
			// its pool and starts over through the public overload, which paints afresh at the
			// shared size already grown to cover the request.
			if (workingImage.getWidth() >= requiredSize.width && workingImage.getHeight() >= requiredSize.height) {
				
				BufferedImage bi = dest;
				
				if (bi==null) {
					if ( imageFactory == null ) {
						bi = ImageUtilities.checkoutImage( requiredSize.width, requiredSize.height );						
					} else {
						bi = imageFactory.checkoutImage( requiredSize.width, requiredSize.height );
					}
				}
				
				Graphics2D g = bi.createGraphics();
				g.setComposite ( AlphaComposite.Clear );
				g.fillRect ( 0,0,bi.getWidth(),bi.getHeight() );
				g.setComposite ( AlphaComposite.SrcOver );
				float scaleX = ((float)bi.getWidth()) / workingImage.getWidth();
				float scaleY = ((float)bi.getHeight()) / workingImage.getHeight();
				g.scale(scaleX, scaleY);
				g.drawImage ( workingImage, 0, 0, null );
				g.dispose();
				
				return bi;
				
			} else {
				// we can't use the thumbnail.
				setTransientValue( THUMBNAIL_CACHED_FILE_KEY, null, true ); // null file key.
				
				if ( imageFactory == null ) {
					ImageUtilities.checkinImage( workingImage );
				} else {
					imageFactory.checkinImage( workingImage );
				}
				
				return getThumbnail (
					dest,
					d,
					forceDimensions,
					imageFactory
				);
			}
		}
		
		// at this point, we have a properly sized image, right?
		
		return workingImage;
		
	} catch (Exception e) {
		// Runtime exceptions pass through unchanged; checked ones are logged and replaced by a
		// RuntimeException.
		if ( e instanceof RuntimeException ) throw (RuntimeException) e;
		
		ErrorManager.println( e );
		throw new RuntimeException ( "An error occurred while working with the thumbnail of a canvas." );
		
	}
	
}

/**
 * The image is cleared to transparent, then the graphics are scaled so the whole canvas fills it,
 * children included: an 800x600 canvas into 200x150 scales by 0.25 on both axes. When the two
 * ratios differ, aspect is not kept.
 */
public void paint ( BufferedImage bi ) {
	Graphics2D g = bi.createGraphics();
	g.setComposite ( AlphaComposite.Clear );
	g.fillRect ( 0,0, bi.getWidth(), bi.getHeight() );
	g.setComposite ( AlphaComposite.SrcOver );
	
	float scaleX = (float) bi.getWidth() / getWidth();
	float scaleY = (float) bi.getHeight() / getHeight();
	
	g.scale(scaleX, scaleY);
	paint(g, true);
	g.dispose();
}

}
