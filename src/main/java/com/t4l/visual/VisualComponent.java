/*
 * Provides the abstract base for drawable tree nodes. It keeps links, the lock flag and other
 * properties as keyed values on the node, refuses most writes while the node is locked, and tracks
 * focus among neighbouring nodes. Rendering is cached by painting into an image under one shared
 * lock and writing that image to a temporary file whose path sits in a transient key; isCached,
 * uncache and getCachedFile read what paintAndCache and cache leave behind. When the node is
 * written as XML, scaled previews are rendered, registered as PNG resources and printed before the
 * inherited output. Static helpers transform, flip and scale paints, strokes, points, joints and
 * rectangles, and draw images while switching hints according to the current magnification.
 */
package com.t4l.visual;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.HasBounds;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.Repaintable;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.Assignable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.Strings;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Top level visual object all visual components must extend.
 *
 */
public abstract class VisualComponent extends VectorSelectableNode implements Paintable, HasBounds, Assignable
{
	/**
	 * Shared message lookup for this package, loaded from the resource path given.
	 */
	public final static Strings strings = new Strings("com/t4l/visual/resources/messages");


	/**
	 * The link is stored as the LINK_KEY value, so it goes through setValue(String,Object) and is
	 * refused while the component is locked.
	 */
	public void setLink(Object obj) { setValue(LINK_KEY,obj); }
	public void setLinkType(String obj) { setValue(LINK_TYPE_KEY,obj); }


  	/**
  	 * Only the topmost VisualComponent ancestor holds the repaintable. If the parent is not a
  	 * VisualComponent, this node is the top and stores it as a transient value. Otherwise the loop
  	 * climbs parents to that top node and delegates to it, so a node three levels down steps up
  	 * three times before the value is stored.
  	 */
  	public void setRepaintable(Repaintable r)
  	{
  		if(!(getParent() instanceof VisualComponent))
  			setTransientValue(REPAINTABLE_KEY,r);
  		else
  		{
  			VisualComponent c = this;

  			while(c.getParent() instanceof VisualComponent)
  				c = (VisualComponent)c.getParent();

  			c.setRepaintable(r);
  		}
  	}

    /**
     * Reads the same top-level transient value that setRepaintable writes, so every node in one
     * tree of VisualComponents sees one repaintable; it gives null if none was stored.
     */
    public Repaintable getRepaintable()
    {
  		if(!(getParent() instanceof VisualComponent))
  			return (Repaintable)getTransientValue(REPAINTABLE_KEY);
  		else
  		{
  			VisualComponent c = this;

  			while(c.getParent() instanceof VisualComponent)
  				c = (VisualComponent)c.getParent();

  			return c.getRepaintable();
  		}
    }

        public abstract VisualCanvas getCanvas();

	public String getLinkType()
	{
		return (String)getValue(LINK_TYPE_KEY);
	}


	/**
	 * Transforms a given paint by the given AffineTransform.  Only certain kinds of paints
	 * are currently transformable.
	 *
	 */
	public static Paint transformPaint(Paint p, AffineTransform t)
	{
		// Each gradient branch pre-concatenates t onto the paint's own transform, so t is applied
		// after the paint's existing mapping. It then builds a new paint of the same kind from the
		// original geometry, colors and intervals.
		if(p instanceof RadialGradientPaintExt)
		{
			RadialGradientPaintExt r = (RadialGradientPaintExt)p;
			AffineTransform t2 = r.getTransform();

			t2.preConcatenate(t);

			r = new RadialGradientPaintExt(r.getBounds(),r.getColors(),r.getIntervals(),t2);
			return r;
		}
		else if(p instanceof GradientPaintExt)
		{
			GradientPaintExt g = (GradientPaintExt)p;
			AffineTransform t2 = g.getTransform();

			t2.preConcatenate(t);

			g = new GradientPaintExt(g.getStart(),g.getEnd(),g.getIntervals(),g.getColors(),g.isCyclic(),t2);
			return g;
		}
		else if(p instanceof AngularGradientPaint)
		{
			AngularGradientPaint g = (AngularGradientPaint)p;
			AffineTransform t2 = g.getTransform();

			t2.preConcatenate(t);

			g = new AngularGradientPaint(g.getCenter(),g.getPoint2(),g.getColors(),g.getIntervals(),t2);
			return g;
		}
		else if(p instanceof CircularGradientPaintExt)
		{
			CircularGradientPaintExt g = (CircularGradientPaintExt)p;
			AffineTransform t2 = g.getTransform();

			t2.preConcatenate(t);

			g = new CircularGradientPaintExt(g.getPoint1(),g.getPoint2(),g.getColors(),g.getIntervals(),t2);
			return g;
		}
		else if(p instanceof IsTexturePaint && t.getShearX() == 0 && t.getShearY() == 0)
		{
			boolean flipHorizontal = false;
			boolean flipVertical = false;

			if(t.getScaleX() < 0)
			{
				flipHorizontal = true;
			}

			if(t.getScaleY() < 0)
			{
				flipVertical = true;
			}

			BufferedImage image1 = ((IsTexturePaint)p).getImage();
			BufferedImage image2 = image1;

			if(flipHorizontal)
				image2 = MiscAWT.flipHorizontal(image2);

			if(flipVertical)
				image2 = MiscAWT.flipVertical(image2);

			// When a flipped copy was made, the source image is flushed. When no flip happened
			// image2 is the same object and is still needed, so it is left alone.
			if(image1 != image2)
				image1.flush();

			Rectangle2D anchorRect = null;

			// Expects p to be a TexturePaint or a CachingTexturePaint, as the cast in the else
			// branch requires.
			if(p instanceof TexturePaint)
				anchorRect = ((TexturePaint)p).getAnchorRect();
			else
				anchorRect = ((CachingTexturePaint)p).getAnchorRect();

			anchorRect = AffineTransformUtils.transform(t,anchorRect);

			return new CachingTexturePaint(image2,anchorRect);
		}

		return p;
	}

	/**
	 * Returns the link object associated with this visual component.  Override
	 * this method if you are returning visual components, make sure you return
	 * getObjectID.
	 *
	 */
	public Object getLink()
	{
		// A Number in the link key is an object ID put there by writeObjectData. It is resolved
		// through getObjectID and stored back, so later calls return the resolved object directly.
		Object link = getValue(LINK_KEY);

		if(link instanceof Number)
		{
			Object newlink = getObjectID(((Number)link).longValue());
			setLink(newlink);
			return newlink;
		}

		return link;
	}

	/**
	 * The point is ignored here and the component-wide link is returned; a subclass may override
	 * this to give a different link for different points.
	 */
	public Object getLink(Point2D p)
	{
		return getLink();
	}

	public String getLinkType(Point2D p)
	{
		return getLinkType();
	}

	/**
	 * Reports needsToCache, which stays true until cache(BufferedImage, String) writes a file
	 * successfully.
	 */
	public boolean isDirty() { return needsToCache; }

        public abstract Object clone();

	/**
	 * Set only by setFocused; not stored as a keyed value, so it is not part of the lock-checked
	 * values.
	 */
	private boolean isFocused = false;
	public final static String LOCKED_KEY = "locked";

	/**
	 * Counts nested loadKeys, proofID and requestID calls. While it is above zero, setValue skips
	 * the lock check, so values can be restored onto a component that is already locked.
	 */
	private int loading = 0;
	public void loadKeys(XMLTag tag, Hashtable resources)
	{
		loading++;
		// With loading raised, any setValue reached during the inherited load bypasses the lock
		// check.
		super.loadKeys(tag,resources);

		// we cannot store these guys, they will be stored externally
		setValue("large_preview",null);
		// Null is the only value setValue accepts for these two reserved keys, so clearing them
		// here never throws.
		setValue("preview",null);

		if(getValue(AudioUtilities.KEY_AUDIO) != null)
		{
			AudioEntry ae = (AudioEntry)getValue(AudioUtilities.KEY_AUDIO);

			// A TTSEntry audio value gets this component as its text box root once loading is
			// done.
			if(ae instanceof TTSEntry)
				((TTSEntry)ae).setTextBoxRoot(this);
		}

		loading--;
	}

	/**
	 * True only for a Graphics2D whose current composite is an AlphaComposite using the DST_OVER
	 * rule; a plain Graphics always gives false.
	 */
	public static boolean isUsingDestOverComposite(Graphics g)
	{
		boolean destOver = false;

		if(g instanceof Graphics2D)
		{
			Composite c = ((Graphics2D)g).getComposite();

			if(c instanceof AlphaComposite && ((AlphaComposite)c).getRule() == AlphaComposite.DST_OVER)
                			destOver = true;
		}

		return destOver;
	}

    /**
     * Goes through the object and if any of the keys carry IDs whose objects refer
     * to different entries, it changes the reference to that of id given.
     *
     */
    protected boolean proofID(VectorSelectableNode root)
    {
		// Raises loading around the inherited call, so any values it rewrites are stored even on a
		// locked component.
		loading++;
        boolean b = super.proofID(root);
        loading--;
        return b;
    }

	public boolean requestID(long id)
	{
		// IDs below 1 are refused before anything else, so 0 or -5 return false without touching
		// the node.
		if(id < 1) return false;
		loading++;
		boolean b = super.requestID(id);
		loading--;
		return b;
	}

	/**
	 * The order of checks matters. First, the reserved preview keys reject any non-null value with
	 * an exception. Next, the locked key itself, or a caller passing ignoreLockedState, always
	 * writes through. Then, during loading and for the id and thumbnail_key keys, the write also
	 * goes through. Otherwise a true locked flag makes the write return false without storing
	 * anything.
	 */
	public boolean setValue(String key, Object obj, boolean ignoreLockedState)
	{
		if(key.equals("preview") && obj != null)
			throw new RuntimeException("The key \"preview\" is a reserved keyword; you cannot use it.");

		if(key.equals("large_preview") && obj != null)
			throw new RuntimeException("The key \"large_preview\" is a reserved keyword; you cannot use it.");

		if(key.equals(LOCKED_KEY) || ignoreLockedState)
			return (super.setValue(key,obj));
		else if(loading > 0 || key.equals("id") || key.equals("thumbnail_key"))
			return (super.setValue(key,obj));
		else
		{
			// A missing locked value counts as unlocked here, as in isLocked.
			Boolean b = (Boolean)getValue(LOCKED_KEY);
			if(b != null && b.booleanValue() == true)
				return false;

			return (super.setValue(key,obj));
 		}
 	}

	public boolean setValue(String key, Object obj)
	{
		return setValue(key,obj,false);
	}

    /**
     * The document root key is always set with the lock bypassed, so a locked component can still
     * be attached to a document; every other key respects the lock.
     */
    public boolean setTransientValue(String key, Object value)
    {
        if(key.equals("document root"))
            return setTransientValue(key,value,true);
        else
            return setTransientValue(key,value,false);
    }

	public boolean setTransientValue(String key, Object value, boolean ignoreLockedState)
	{
		// The key is marked transient even when the lock refused the write; the return value
		// reports only whether the write happened.
		boolean b = setValue(key,value,ignoreLockedState);
		setTransient(key,true);

		return b;
	}

	public boolean isLocked()
	{
		// Null means the flag was never set or was removed by trimProperties; both read as
		// unlocked.
		Boolean b = (Boolean)getValue(LOCKED_KEY);

		if(b == null)
			return false;
		else
			return b.booleanValue();
	}

	public void setLocked(boolean locked)
	{
		// Writing the locked key is never blocked by the lock itself, so a locked component can
		// always be unlocked.
		setValue(LOCKED_KEY,new Boolean(locked));
	}

	public boolean isFocused()
	{
		return isFocused;
	}

	public boolean equals(Object obj)
	{
		// Two components with different lock states are unequal before the inherited comparison
		// runs.
		if(!(obj instanceof VisualComponent)) return false;

		VisualComponent v = (VisualComponent)obj;

		if(v.isLocked() != isLocked())
			return false;

		if(!super.equals(obj))
			return false;

		return true;
	}

	/**
	 * Focusing clears the focused flag on the parent, on every sibling and on every child, so
	 * within that neighbourhood only this node is marked focused. Those calls pass false, so they
	 * only clear flags and do not spread further. Unfocusing only clears this node's flag.
	 */
	public void setFocused(boolean b)
	{
		if(b)
		{
			TreeNode t = getParent();

			if(t != null)
			{
				if(t instanceof VisualComponent)
					((VisualComponent)t).setFocused(false);

				int a;
				int i = t.getChildCount();

				// For a VectorSelectableNode parent the loop bound comes from getRealChildCount
				// rather than getChildCount.
				if(t instanceof VectorSelectableNode)
					i = ((VectorSelectableNode)t).getRealChildCount();

				for(a = 0;a<i;a++)
				{
					TreeNode t2 = t.getChildAt(a);

					if(t2 != this)
					{
						if(t2 instanceof VisualComponent)
							((VisualComponent)t2).setFocused(false);
					}
				}
			}

			// Children are cleared as well, so focusing a group takes focus away from any member
			// inside it.
			for(int a = 0;a<getRealChildCount();a++)
			{
				TreeNode t2 = getChildAt(a);

				if(t2 != this)
				{
					if(t2 instanceof VisualComponent)
						((VisualComponent)t2).setFocused(false);
				}
 			}

			isFocused = true;
		}
		else
			isFocused = false;
	}

	/**
	 * Hit testing uses the outline rather than the bounds, so a rectangle that touches only an
	 * empty corner of the bounding box does not count.
	 */
	public boolean intersects(Rectangle2D r)
	{
		return getOutline().intersects(r);
	}

	/**
	 * Whether the image data of this visual component has to be cached again.
 	 */
 	protected boolean needsToCache = true;

 	/** The time we last cached. */
 	private long lastCachedAt = 0;

	/**
	 * Same outline rule as intersects: a point inside the bounds but outside the shape gives
	 * false.
	 */
	public boolean contains(Point2D p)
	{
		Shape s = getOutline();
		return s.contains(p);
	}

	public abstract Shape getOutline();

	/**
	 * The bounds of this visual component.  Usually the bounds of its outline.
	 *
	 * @see getOutline
	 */
	public abstract Rectangle2D getBounds();

	/**
	 * Center of the bounding box in float precision; for example bounds at (10,20) sized 100 by 50
	 * give (60,45).
	 */
	public Point2D getCenter()
	{
		Rectangle2D r = getBounds();
		return(new Point2D.Float((float)r.getCenterX(),(float)r.getCenterY()));
	}

	/**
	 * Overridden so that if link keys are of type actual visual component, we write
	 * out the ID of the visual component.  When we read in the same stuff back again,
	 * the id's are resolved again.
	 */
	protected void writeObjectData(ObjectOutputStream out) throws IOException
	{
		// A VisualComponent link is swapped for its Long ID only for the write and restored
		// afterwards. The stream therefore holds an ID, which getLink resolves back through
		// getObjectID after reading.
		Object obj = getLink();
		boolean changedLink = false;

		if(obj instanceof VisualComponent)
		{
			setLink(new Long(((VisualComponent)obj).getID()));
			changedLink = true;
		}

		super.writeObjectData(out); // does the object output

		// Restores the object link so the live component is unchanged by the write.
		if(changedLink)
			setLink(obj);
	}

	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		super.readObjectData(in);

		// After reading, a TTSEntry audio value is bound to the root of this tree, whereas
		// loadKeys binds it to this component.
		Object obj = getValue(AudioUtilities.KEY_AUDIO);

		if(obj instanceof TTSEntry)
		{
			TTSEntry t = (TTSEntry)obj;
			t.setTextBoxRoot((VectorSelectableNode)getRoot());
		}
	}

	/** The quality render mode. */
	public static RenderingHints qualityHints = getRenderingHints(true);

	/** The non-quality render mode. */
	public static RenderingHints previewHints = getRenderingHints(false);

	/**
	 * Builds a full hint set for either quality or speed rendering. qualityHints and previewHints
	 * are built once from it; paintAndCache uses the quality set, and prep switches to the speed
	 * set at high magnification.
	 */
	public static RenderingHints getRenderingHints(boolean quality)
    {
        RenderingHints h = null;

        if(quality)
        {
            h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            h.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            h.put(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            h.put(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_ENABLE);
            h.put(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            h.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            h.put(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
            h.put(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_PURE);
            h.put(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        	h.put(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        else
        {
            h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
            h.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
            h.put(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_SPEED);
            h.put(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_DISABLE);
            h.put(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            h.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
            h.put(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_SPEED);
            h.put(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_NORMALIZE);
            h.put(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            h.put(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        }

        return h;
    }

	/**
	 * Returns true if this VisualComponent has a cached image file that is
	 * up to date.
	 */
	public boolean isCached()
	{
		// Both conditions are needed: needsToCache false means the last cache write succeeded, and
		// the path key says where the file went.
		if(!needsToCache && getTransientValue(CACHE_IMAGE_PATH) != null)
			return true;

		return false;
	}

    /** Paints this component onto the given Graphics object. */
    public abstract void paint(Graphics g, boolean paintControl, boolean paintRenderings);

	/**
 	 * A lock on all caching to prevent multiple caching.
 	 */
	private static Object cachingLock = new Object();

	/**
	 * Simply calls paint(g,true) and then caches the output of that call.
	 */
	protected void paintAndCache(BufferedImage i, Dimension bounds, boolean clearImageFirst)
	{
		 // One static lock is shared by all components, so only one paint-and-cache or uncache
		 // runs at a time across the program.
		 synchronized(cachingLock)
		{
			// Returns without painting when the cache is already current.
			if(!needsToCache)
				return;

			// Records the start of this caching pass; getLastCachedAt reports it.
			lastCachedAt = System.currentTimeMillis();
			if(clearImageFirst)
				ImageUtilities.clearImage(i);

			Graphics2D g = (Graphics2D)i.getGraphics();
			AffineTransform oldT = g.getTransform();
			// The drawing area is the component size raised to at least bounds, and the scale maps
			// that area onto the image. For example, a component of 200 by 100 with bounds 300 by
			// 300 and a 150 by 150 image gives w and h of 300 and a scale of 0.5 on each axis.
			int w = getWidth();
			int h = getHeight();

			if(bounds != null)
			{
				if(w < bounds.width)
					w = bounds.width;

				if(h < bounds.height)
					h = bounds.height;
			}

			// A zero width or height reaching this division gives an infinite scale.
			g.setTransform(AffineTransform.getScaleInstance((double)i.getWidth()/w,(double)i.getHeight()/h));
			g.setRenderingHints(qualityHints);
			paint(g, true);
			// The transform is restored before cache, which writes the image to a file and clears
			// needsToCache.
			g.setTransform(oldT);
			cache(i);
			g.dispose();
		}
	}

	/**
	 * Writes the specified image to a temporary file and, if valueName is not
	 * null, stores the file's path in the transient key named valueName.
	 */
	protected File cache(BufferedImage bi, String prefix, String valueName) throws IOException
	{
		// A null prefix falls back to img.
		if(prefix == null)
			prefix = "img";

		// Creates a new temporary file on each call, with the img extension, and writes the image
		// into it.
		File cacheFile = FileManager.createTempFile(null,prefix,"img",true);
		MiscAWT.cache(bi,cacheFile);

		// This write goes through setValue with the lock respected, so on a locked component the
		// path key may stay unset here.
		if(valueName != null)
			setTransientValue(valueName,cacheFile.getAbsolutePath());

		return cacheFile;
	}

	/**
	 * Writes the specified image to disk and stores the location in the
	 * CACHE_IMAGE_PATH key.
	 */
	protected void cache(BufferedImage bi)
	{
		// Uses CACHE_IMAGE_PATH, the key isCached, uncache and getCachedFile read.
		cache(bi,CACHE_IMAGE_PATH);
	}

	/**
	 * Writes the specified image to disk and stores the location in the given
	 * transient key, unless an up to date cache already exists.
	 */
	protected void cache(BufferedImage bi, String key)
	{
		// An existing path together with needsToCache false means nothing changed since the last
		// write, so no new file is made.
		if(!needsToCache && getTransientValue(key) != null)
			return;

		try
		{
			// The cvc prefix names the temporary file; the three-argument cache also tries to
			// store the path under key.
			File file = cache(bi, "cvc", key);
			// The path is stored again with the lock bypassed, so the key is set even on a locked
			// component.
			setTransientValue(key,file.getAbsolutePath(),true);
			needsToCache = false;
		}
		catch(IOException e)
		{
			// An I/O failure becomes an unchecked exception carrying only the message, and
			// needsToCache stays true.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Uncaches the specified BufferedImage with this VisualComponent's
	 * cached image path.  Note: it looks the cached image path up with the
 	 * key "cached image path"
 	 *
 	 * @param dest The buffered image to uncache onto.
	 *
	 * @throws Exception In the case of an error.  RuntimeException is thrown
	 * in case there is no cached file.
	 */
	public BufferedImage uncache(BufferedImage dest) throws Exception
	{
		// locked via cachingLock
		synchronized(cachingLock)
		{
			// Holding cachingLock keeps this read from overlapping a paintAndCache pass that is
			// writing a file.
			return uncache(dest,CACHE_IMAGE_PATH);
		}
	}

	/**
	 * Uncaches the specified BufferedImage with this VisualComponent's
 	 * cached image path.
 	 *
 	 * @param dest The buffered image to uncache onto.
 	 * @param valueName The getTransientValue(valueName) is used to find the
 	 * filename.
	 *
	 * @throws Exception In the case of an error.  RuntimeException is thrown
	 * in case there is no cached file.
	 */
	public BufferedImage uncache(BufferedImage dest, String valueName) throws Exception
	{
		// Reads the path left by cache; a missing key throws, as the javadoc states.
		String s = (String)getTransientValue(valueName);

		if(s == null)
			throw new RuntimeException("Attempt to uncache "+getClass().getName()+": \"" + toString() + "\", but there was no file cache to read for the key \"" + valueName+"\".");

		File file = new File(s);

		try
		{
			// If MiscAWT.uncache fails for any reason, the file is read again as a new image, so
			// the returned image may not be dest.
			return MiscAWT.uncache(dest,file,null);
		}
		catch(Exception e)
		{
			return ImageUtilities.getBufferedImage(file);
		}
	}

	/**
	 * Trims all states that should be truly reset between runs.
	 * I.e., the locked state is reset.
	 */
	public void trimProperties()
	{
		// An unlocked component drops the locked key, bypassing the lock check, so only a true
		// flag reaches the output.
		if(!isLocked())
			setValue(LOCKED_KEY,null,true);
	}

	/**
	 * Chooses between images made by a preview maker at a bounded size and images painted at full
	 * size.
	 */
	boolean saveScaled = true;

	/**
	 * Writes the preview and the large preview as PNG resources before the inherited XML. Each is
	 * printed as a key element followed by a resource element. A failure while making either
	 * preview is reported through ErrorManager and does not stop the rest of the output.
	 */
	public void outputXML(final PrintStream out, final String offset, final ResourceManager rm)
	{
		// Runs first so an unlocked component writes no locked key.
		trimProperties();

		if(supportsPreview())
		{
			try
			{
				if(saveScaled)
				{
					// The small preview is bounded by getMaximumPreviewSize, 120 by 120 unless
					// overridden.
					Dimension d = getMaximumPreviewSize();

					// see if our preview maker is the object there
					VisualComponentPreviewMaker vcpmaker = null;

					// A preview maker stored in the transient value export.large.preview.maker is
					// used when present. Otherwise one PreviewMaker is created on first use and
					// kept for later calls.
					Object tv = getTransientValue("export.large.preview.maker");

					if(tv != null && tv instanceof VisualComponentPreviewMaker)
					{
						vcpmaker = (VisualComponentPreviewMaker)tv;
					}

					if(vcpmaker == null)
					{
						if(VCPreviewMaker == null)
							VCPreviewMaker = new PreviewMaker();

						vcpmaker = VCPreviewMaker;
					}

					final BufferedImage bi = vcpmaker.getPreview(this,d);
					// The resource is offered under the name preview.png; the name returned by
					// addUniqueResource is what goes into the resource element.
					final String name = rm.addUniqueResource("preview.png",new EncodedResourceWriter()
					{
						public void encodeResource(OutputStream out)
						{
							ImageUtilities.writeImage(bi,out,"png",null);
						}

						public boolean isComparable()
						{
							return true;
						}
					},3);

					out.println(offset + "<key>preview</key>\n" + offset + "<resource>" + name + "</resource>");
				}
				else
				{
					BufferedImage bi;

					// In the full-size branch a canvas paints itself into a checked-out image of
					// its own width and height, while any other component is painted through
					// MiscAWT.paint.
					if(this instanceof VisualCanvas)
					{
						bi = ImageUtilities.checkoutImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = bi.createGraphics();
						paint(g,true);
						g.dispose();
					}
					else
						bi = MiscAWT.paint(new Object[] {this},null,false,false,true);

					final BufferedImage bi2 = bi;
					final String name = rm.addUniqueResource("preview.png",new EncodedResourceWriter()
					{
						public void encodeResource(OutputStream out)
						{
							ImageUtilities.writeImage(bi2,out,"png",null);
						}

						public boolean isComparable()
						{
							return true;
						}
					},3);

					out.println(offset + "<key>preview</key>\n" + offset + "<resource>" + name + "</resource>");
				}
			}
			catch(Exception e)
			{
				ErrorManager.println(e);
			}
		}

		if(supportsLargePreview())
		{
			try
			{
				if(saveScaled)
				{
					// The large preview defaults to 250 by 250, replaced by any Dimension stored
					// under export.large.preview.
					Dimension d = new Dimension(250,250);
					Object kd = getTransientValue("export.large.preview");

					if(kd != null && kd instanceof Dimension)
						d = (Dimension)kd;

					// see if our preview maker is the object there
					VisualComponentPreviewMaker vcpmaker = null;

					Object tv = getTransientValue("export.large.preview.maker");

					if(tv != null && tv instanceof VisualComponentPreviewMaker)
					{
						vcpmaker = (VisualComponentPreviewMaker)tv;
					}

					if(vcpmaker == null)
					{
						if(VCPreviewMaker == null)
							VCPreviewMaker = new PreviewMaker();

						vcpmaker = VCPreviewMaker;
					}

					final BufferedImage bi = vcpmaker.getPreview(this,d);
					// Offered under the name large_preview.png; the returned name is what the XML
					// references.
					final String name = rm.addUniqueResource("large_preview.png",new EncodedResourceWriter()
					{
						public void encodeResource(OutputStream out)
						{
							ImageUtilities.writeImage(bi,out,"png",null);
						}

						public boolean isComparable()
						{
							return true;
						}
					},3);

					out.println(offset + "<key>large_preview</key>\n" + offset + "<resource>" + name + "</resource>");
				}
				else
				{
					BufferedImage bi;

					if(this instanceof VisualCanvas)
					{
						bi = ImageUtilities.checkoutImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = bi.createGraphics();
						paint(g,true);
						g.dispose();
					}
					else
						bi = MiscAWT.paint(new Object[] {this},null,false,false,true);

					final BufferedImage bi2 = bi;
					final String name = rm.addUniqueResource("large_preview.png",new EncodedResourceWriter()
					{
						public void encodeResource(OutputStream out)
						{
							ImageUtilities.writeImage(bi2,out,"png",null);
						}

						public boolean isComparable()
						{
							return true;
						}
					},3);

					out.println(offset + "<key>large_preview</key>\n" + offset + "<resource>" + name + "</resource>");
				}
			}
			catch(Exception e)
			{
				ErrorManager.println(e);
			}
		}

		// The inherited output comes after the preview entries.
		super.outputXML(out,offset,rm);
	}

	/**
	 * Fits the enclosing component's width and height inside d while keeping the aspect ratio,
	 * using the smaller of the two ratios. For example, 400 by 200 into 120 by 120 gives ratios
	 * 0.3 and 0.6, so 0.3 is used and the image is 120 by 60. A side that rounds to zero becomes
	 * 1. Only a canvas is painted at that scaled size; other components go through MiscAWT.paint,
	 * which does not receive the ratio.
	 */
	class PreviewMaker implements VisualComponentPreviewMaker
 	{
 		public BufferedImage getPreview(VisualComponent c, Dimension d)
  		{
			int w = getWidth();
			int h = getHeight();
			float widthRatio = (float)d.width/w;
            		float heightRatio = (float)d.height/h;
            		float ratio = Math.min(widthRatio,heightRatio);
            		int newW = (int)(ratio*w);
            		int newH = (int)(ratio*h);

            		if(newW<=0)
                		newW=1;

            		if(newH<=0)
                		newH=1;

                		BufferedImage bi;

            		if(c instanceof VisualCanvas)
            		{
            			bi = ImageUtilities.checkoutImage(newW,newH,BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = bi.createGraphics();
				// Scaled canvas previews are drawn with the quality hint set.
				g.addRenderingHints(qualityHints);
				AffineTransform t = new AffineTransform();
				t.setToScale(ratio,ratio);
				g.setTransform(t);
				paint(g,true);
				g.dispose();
   			}
   			else
   				bi = MiscAWT.paint(new Object[] {c},null,false,false,true);

			return bi;
 		}
 	}

	/**
	 * The vc preview maker we use if the transient key isn't present.
	 */
	PreviewMaker VCPreviewMaker;

	/**
	 * Off by default. supportsPreview and supportsLargePreview both report this one flag, so
	 * setSupportsPreview switches both previews in outputXML.
	 */
	boolean supportsPrev = false;

	public boolean supportsPreview()
	{
		return supportsPrev;
	}

	public boolean supportsLargePreview()
	{
		return supportsPrev;
	}

	public void setSupportsPreview(boolean supportsPrev)
	{
		this.supportsPrev = supportsPrev;
	}

	public Dimension getMaximumPreviewSize()
	{
		// A new 120 by 120 Dimension on each call; outputXML uses it to bound the small preview.
		return new Dimension(120,120);
	}

	/**
	 * Returns the last time this VisualComponent was cached.
	 */
	public long getLastCachedAt()
	{
		// Milliseconds when paintAndCache last started painting, or 0 before the first pass; a
		// direct call to cache does not change it.
		return lastCachedAt;
	}

	/**
	 * <code>get</code>s the cached image path using <kbd>CACHE_IMAGE_PATH</kbd>,
	 * or <kbd>null</kbd> if the path was unavailable or null, otherwise
	 * converts the path to a file.
	 */
	protected File getCachedFile()
	{
		// Null when no cache path has been stored.
		String s = (String)getTransientValue(CACHE_IMAGE_PATH);

		if(s == null)
			return null;

		return new File(s);
	}

	/**
	 * Computed once from the os.name system property; drawImage uses it to decide whether to run
	 * an extra clip test.
	 */
	public final static boolean usingWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;

  	/**
  	 * prep reads this hint: when it equals VALUE_ANTIALIAS_IMAGES_OFF, the switch to speed hints
  	 * starts at a lower magnification.
  	 */
  	public static MyRenderingHintsKey KEY_ANTIALIAS_IMAGES = new MyRenderingHintsKey("always antialias images");

  	public static Boolean VALUE_ANTIALIAS_IMAGES_DEFAULT = Boolean.TRUE;

  	public static Boolean VALUE_ANTIALIAS_IMAGES_OFF = Boolean.FALSE;

	public final static RenderingHints.Key KEY_INCLUDE_CONTROLS = new MyRenderingHintsKey("include controls");

	/** Indicates that controls should not be drawn per object. */
	public final static Boolean VALUE_INCLUDE_CONTROLS_FALSE = Boolean.FALSE;

	/** Indicates that controls should be drawn per each selected object. */
	public final static Boolean VALUE_INCLUDE_CONTROLS_TRUE = Boolean.TRUE;


	public final static RenderingHints.Key KEY_RENDER_OBJECTS = new MyRenderingHintsKey("render all objects");

	/** Indicates that all objects should be rendered. */
	public final static Boolean VALUE_RENDER_ALL_OBJECTS = Boolean.TRUE;

	/** Indicates that just the selected objects should be rendered. */
	public final static Boolean VALUE_RENDER_SELECTED_OBJECTS = Boolean.FALSE;

	/**
	 * Visual components can set this key into their transient hashtable, to
	 * convey their repainter to their canvas.
	 */
	protected final static String REPAINTABLE_KEY = "repaintable";

	// ----- statics
	public final static RenderingHints.Key KEY_RESOLUTION = new MyRenderingHintsKey("resolution");

	public final static Boolean VALUE_RESOLUTION_QUALITY = Boolean.TRUE;
	public final static Boolean VALUE_RESOLUTION_SPEED = Boolean.FALSE;

	public static final String LINK_KEY = "link";
	public static final String LINK_TYPE_KEY = "linktype";

	/**
	 * Transient key holding the absolute path written by cache(BufferedImage).
	 */
	public static final String CACHE_IMAGE_PATH = "cached image path";

    /**
     * outputXML reads the transient keys export.large.preview and export.large.preview.maker by
     * their literal strings, which equal these constants.
     */
    public final static String EXPORT_LARGE_PREVIEW = "export.large.preview";
    public final static String EXPORT_PREVIEW_MAKER = "export.preview.maker";
    public final static String EXPORT_LARGE_PREVIEW_MAKER = "export.large.preview.maker";

    /**
     * Draws bi into bounds under the current transform, optionally taking only croppingRect from
     * the source image. Null images or graphics throw at once. Nothing is drawn when the bounds
     * map to less than one device unit along either edge.
     */
    public static void drawImage(Graphics2D g, BufferedImage bi, Rectangle2D bounds, Rectangle croppingRect)
    {
        if(bi == null)
            throw new NullPointerException("No buffered image was provided.");

        if(g == null)
            throw new NullPointerException("No graphics destination was provided.");

        double x = bounds.getX();
        double y = bounds.getY();
        double w = bounds.getWidth();
        double h = bounds.getHeight();
        AffineTransform oldTransform = g.getTransform();

        // p1 to p2 is the transformed top edge and p1 to p3 the left edge. For example, a
        // rectangle 0.5 wide at scale 1 gives a top edge shorter than 1 and the method returns.
        Point2D p1 = oldTransform.transform(new Point2D.Double(bounds.getX(),bounds.getY()),null);
        Point2D p2 = oldTransform.transform(new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY()),null);
        Point2D p3 = oldTransform.transform(new Point2D.Double(bounds.getX(), bounds.getY() + bounds.getHeight()),null);

        if(p1.distance(p2) < 1)
            return;

        if(p1.distance(p3) < 1)
            return;

        Shape clip = g.getClip();

        // unimportant, but are we out of transformed clip bounds?
        if(usingWindows && clip != null)
        {
            // On Windows, when a clip is set, the device-space clip bounds are intersected with
            // the image bounds, and drawing stops if the overlap is under one unit either way. The
            // absolute values cover the negative sizes that createIntersection gives for
            // rectangles that do not meet.
            Rectangle2D clipBounds = MiscAWT.getBounds(clip,g.getTransform(),null);
            Rectangle2D boundsBounds = MiscAWT.getBounds(bounds,g.getTransform(),null);

            Rectangle2D intersection = clipBounds.createIntersection(boundsBounds);

            double w2 = intersection.getWidth();
            double h2 = intersection.getHeight();

            if(w2 < 0)
                w2 = -w2;

            if(h2 < 0)
                h2 = -h2;

            if(w2 < 1 || h2 < 1)
                return;
        }

        // deal with integral rectangles
        if(!(bounds instanceof Rectangle) &&  x-(int)x == 0 && y-(int)y == 0 && w-(int)w == 0 && h-(int)h == 0)
            bounds = new Rectangle((int)x,(int)y,(int)w,(int)h);

        // Bounds with whole-number x, y, width and height were turned into a Rectangle just above,
        // so they take this path; for example (10.0, 20.0, 30.0, 40.0) does, while an x of 10.5
        // does not.
        if(bounds instanceof Rectangle)
        {
            Rectangle r2 = (Rectangle)bounds;

            if(r2.width == 0 || r2.height == 0)
                return;

            // here is the essential rectangle case
            RenderingHints oldHints = prep(g);

            // Without cropping, a transform maps the whole image onto r2 and is applied after the
            // old transform. With cropping, the source sub-rectangle is scaled directly into r2.
            if(croppingRect == null)
            {
                Rectangle s = new Rectangle(0,0,bi.getWidth(),bi.getHeight());
                AffineTransform at = AffineTransformUtils.createTransform(s,r2);
                at.preConcatenate(oldTransform);
                g.setTransform(at);
                g.drawImage(bi,0,0,null);
                g.setTransform(oldTransform);
            }
            else
                g.drawImage(bi,r2.x,r2.y,r2.x + r2.width, r2.y + r2.height,croppingRect.x,croppingRect.y,croppingRect.x + croppingRect.width, croppingRect.y + croppingRect.height,null);

            // prep returns null when it left the hints alone, so hints are restored only when prep
            // swapped them.
            if(oldHints != null)
                g.setRenderingHints(oldHints);

            return;
        }

        // The scale is read before the unit-square transform is applied; after g.scale(w,h) it
        // would also include w, and prep would misjudge the magnification.
        double originalScaleX = g.getTransform().getScaleX();

        // After this translate and scale the unit square covers bounds, so the image or the crop
        // is drawn into a 1 by 1 target.
        g.translate(x,y);
        g.scale(w,h);

        // here is where have to choose between preview or non-preview
        RenderingHints oldHints = prep(g,originalScaleX);

        if(croppingRect == null)
        {
            Rectangle s = new Rectangle(0,0,bi.getWidth(),bi.getHeight());
            Rectangle d = new Rectangle(0,0,1,1);
            AffineTransform at = AffineTransformUtils.createTransform(s,d);
            at.preConcatenate(g.getTransform());
            g.setTransform(at);
            g.drawImage(bi,0,0,null);
        }
        else
            g.drawImage(bi,0,0,1,1,croppingRect.x,croppingRect.y,croppingRect.x + croppingRect.width,croppingRect.y + croppingRect.height,null);

        if(oldHints != null)
            g.setRenderingHints(oldHints);

        // Undoes the translate, the scale and any image transform set above.
        g.setTransform(oldTransform);
    }

    public static RenderingHints prep(Graphics2D g)
    {
        // Judges magnification from the x scale of the current transform only.
        return prep(g,g.getTransform().getScaleX());
    }

    /**
     * Switches g to previewHints and returns the old hints when the absolute x scale is above 2.5,
     * or above 1 when the antialias-images hint is set to off. Otherwise it changes nothing and
     * returns null. For example, a scale of -3 becomes 3 and switches; a scale of 2 switches only
     * with the off hint.
     */
    public static RenderingHints prep(Graphics2D g, double scaleX)
    {
        if(scaleX < 0)
            scaleX = -scaleX;

        Object obj = g.getRenderingHint(KEY_ANTIALIAS_IMAGES);

        if(obj!=null && obj.equals(VALUE_ANTIALIAS_IMAGES_OFF) && scaleX > 1 || scaleX > 2.5)
        {
            RenderingHints hints = g.getRenderingHints();
            g.setRenderingHints(previewHints);
            return hints;
        }

        return null;
    }

	/** Maps a point from one rectangular region to another. */
	public static void scale(Point2D p, Rectangle2D original, Rectangle2D newRect)
	{
		// Normalizes the point to 0..1 within original, then expands it into newRect, changing p
		// in place. For example, x of 15 in an original starting at 10 with width 10 is 0.5, which
		// in a newRect starting at 100 with width 40 becomes 120.
		double x = p.getX();
		double y = p.getY();

		// first get normalized
		x = (x-original.getX())/original.getWidth();
		x = x*newRect.getWidth()+newRect.getX();

		y = (y-original.getY())/original.getHeight();
		y = y*newRect.getHeight()+newRect.getY();

		p.setLocation(x,y);
	}

	/** Scales a joint's offsets from one rectangular region to another. */
	public static Joint scale(Joint j, Rectangle2D original, Rectangle2D newRect)
	{
		// Joint offsets are relative, so only the size ratio applies and not the position; for
		// example, dx1 of 5 with widths going from 10 to 40 becomes 20.
		float dx1 = j.dx1;
		float dx2 = j.dx2;
		float dy1 = j.dy1;
		float dy2 = j.dy2;
		// multiply by the scale ratios, fine and dandy
      	dx1 = (float)(dx1*newRect.getWidth()/original.getWidth());
      	dx2 = (float)(dx2*newRect.getWidth()/original.getWidth());
      	dy1 = (float)(dy1*newRect.getHeight()/original.getHeight());
      	dy2 = (float)(dy2*newRect.getHeight()/original.getHeight());

      	return new Joint(dx1,dy1,dx2,dy2,j.getType());
	}

	/** Maps a rectangle from one rectangular region to another. */
	public static void scale(Rectangle2D r, Rectangle2D original, Rectangle2D newRect)
	{
		// The position is mapped as in the point version, and the size is multiplied by the width
		// and height ratios; r is changed in place.
		double x = r.getX();
		double y = r.getY();

		// first get normalized
		x = (x-original.getX())/original.getWidth();
		x = x*newRect.getWidth()+newRect.getX();

		y = (y-original.getY())/original.getHeight();
		y = y*newRect.getHeight()+newRect.getY();

		double width = r.getWidth();
		double height = r.getHeight();

		// multiply by the scale ratios, fine and dandy
		width = (width*newRect.getWidth()/original.getWidth());
		height = (height*newRect.getHeight()/original.getHeight());

		r.setRect(x,y,width,height);
	}

	/**
	 * Uses the clone utility of VisualMember to do assigning.
	 */
	protected void assignComponent(VisualComponent c, boolean cloneChildren)
	{
		// Unlocks first so that replacing children and assigning values are not refused by the
		// lock, then copies c's lock state onto this component at the end.
		boolean shouldBeLocked = c.isLocked();
		setLocked(false);

		// cascade new children down this way
		Vector newChildren = new Vector();

		// Without cloneChildren the children of c themselves are taken over.
		if(cloneChildren)
		{
			// Each child of c must be a VisualComponent, as the cast requires.
			newChildren = new Vector();
			for(int a = 0;a<c.getRealChildCount();a++)
				newChildren.add(((VisualComponent)c.getChildAt(a)).clone());
		}
		else
			for(int a = 0;a<c.getRealChildCount();a++)
				newChildren.add(c.getChildAt(a));

		// The full child list replaces this component's children in one call.
		replaceAll((TreeNode[])newChildren.toArray(new TreeNode[newChildren.size()]),newChildren.size());
		// Values are copied after the children are replaced and before the lock is restored.
		assignValues(c);
		setLocked(shouldBeLocked);
	}

	/**
	 * Mirrors a paint across r. Textures get a mirrored image and anchor, and gradients get their
	 * bounds or defining points mirrored. Any other paint comes back unchanged.
	 */
	public static Paint flipPaintHorizontal(Paint p, Rectangle2D r)
	{
		if(p instanceof IsTexturePaint)
		{
			BufferedImage image1 = ((IsTexturePaint)p).getImage();
			BufferedImage image2 = MiscAWT.flipHorizontal(image1);
			// The source image is flushed once the mirrored copy exists.
			image1.flush();

			Rectangle2D anchorRect = null;

			if(p instanceof TexturePaint)
				anchorRect = MiscAWT.flipHorizontal(((TexturePaint)p).getAnchorRect(),r);
			else
				anchorRect = MiscAWT.flipHorizontal(((CachingTexturePaint)p).getAnchorRect(),r);

			return new CachingTexturePaint(image2,anchorRect);

		}
		else if(p instanceof RadialGradientPaintExt)
		{
			Rectangle2D r2 = ((RadialGradientPaintExt)p).getBounds();
			r2 = MiscAWT.flipHorizontal(r2,r);
			return new RadialGradientPaintExt(r2,((RadialGradientPaintExt)p).getColors(),((RadialGradientPaintExt)p).getIntervals());
		}
		else if(p instanceof GradientPaintExt)
		{
			Point2D p1 = ((GradientPaintExt)p).getStart();
			Point2D p2 = ((GradientPaintExt)p).getEnd();

			p1 = MiscAWT.flipHorizontal(p1,r);
			p2 = MiscAWT.flipHorizontal(p2,r);

			return new GradientPaintExt(p1,p2,((GradientPaintExt)p).getIntervals(),((GradientPaintExt)p).getColors(),((GradientPaintExt)p).isCyclic());
		}
		else if(p instanceof CircularGradientPaintExt)
		{
			Point2D p1 = ((CircularGradientPaintExt)p).getPoint1();
			Point2D p2 = ((CircularGradientPaintExt)p).getPoint2();

			p1 = MiscAWT.flipHorizontal(p1,r);
			p2 = MiscAWT.flipHorizontal(p2,r);

			return new CircularGradientPaintExt(p1,p2,((CircularGradientPaintExt)p).getColors(),((CircularGradientPaintExt)p).getIntervals());
		}
		else if(p instanceof AngularGradientPaint)
		{
			Point2D p1 = ((AngularGradientPaint)p).getCenter();
			Point2D p2 = ((AngularGradientPaint)p).getPoint2();

			p1 = MiscAWT.flipHorizontal(p1,r);
			p2 = MiscAWT.flipHorizontal(p2,r);

			return new AngularGradientPaint(p1,p2,((AngularGradientPaint)p).getColors(),((AngularGradientPaint)p).getIntervals());
		}

		return p;
	}

	/**
	 * Same as flipPaintHorizontal, but along the vertical axis.
	 */
	public static Paint flipPaintVertical(Paint p, Rectangle2D r)
	{
		if(p instanceof IsTexturePaint)
		{
			BufferedImage image1 = ((IsTexturePaint)p).getImage();
			BufferedImage image2 = MiscAWT.flipVertical(image1);
			// The source image is flushed once the mirrored copy exists.
			image1.flush();

			Rectangle2D anchorRect = null;

			if(p instanceof TexturePaint)
				anchorRect = MiscAWT.flipVertical(((TexturePaint)p).getAnchorRect(),r);
			else
				anchorRect = MiscAWT.flipVertical(((CachingTexturePaint)p).getAnchorRect(),r);

			return new CachingTexturePaint(image2,anchorRect);

		}
		else if(p instanceof RadialGradientPaintExt)
		{
			Rectangle2D r2 = ((RadialGradientPaintExt)p).getBounds();
			r2 = MiscAWT.flipVertical(r2,r);
			return new RadialGradientPaintExt(r2,((RadialGradientPaintExt)p).getColors(),((RadialGradientPaintExt)p).getIntervals());
		}
		else if(p instanceof GradientPaintExt)
		{
			Point2D p1 = ((GradientPaintExt)p).getStart();
			Point2D p2 = ((GradientPaintExt)p).getEnd();

			p1 = MiscAWT.flipVertical(p1,r);
			p2 = MiscAWT.flipVertical(p2,r);

			return new GradientPaintExt(p1,p2,((GradientPaintExt)p).getIntervals(),((GradientPaintExt)p).getColors(),((GradientPaintExt)p).isCyclic());
		}
		else if(p instanceof CircularGradientPaintExt)
		{
			Point2D p1 = ((CircularGradientPaintExt)p).getPoint1();
			Point2D p2 = ((CircularGradientPaintExt)p).getPoint2();

			p1 = MiscAWT.flipVertical(p1,r);
			p2 = MiscAWT.flipVertical(p2,r);

			return new CircularGradientPaintExt(p1,p2,((CircularGradientPaintExt)p).getColors(),((CircularGradientPaintExt)p).getIntervals());
		}
		else if(p instanceof AngularGradientPaint)
		{
			Point2D p1 = ((AngularGradientPaint)p).getCenter();
			Point2D p2 = ((AngularGradientPaint)p).getPoint2();

			p1 = MiscAWT.flipVertical(p1,r);
			p2 = MiscAWT.flipVertical(p2,r);

			return new AngularGradientPaint(p1,p2,((AngularGradientPaint)p).getColors(),((AngularGradientPaint)p).getIntervals());
		}

		return p;
	}

	/**
	 * Steps into an optional xml tag, then into an optional document tag, then chooses by the
	 * value of the type tag. A canvas type builds a VisualCanvas, a chapter type returns null, and
	 * anything else becomes a VisualMember. Each non-null result is a one-element array.
	 */
	public static VisualComponent[] createVisualComponent(XMLTag tag, Hashtable table, boolean printErrors, FeedbackMonitor pm)
	{
		if(tag.getTag("xml") != null)
			tag = tag.getTag("xml");

		if(tag.getTag("document") != null)
    		tag = tag.getTag("document");

		XMLTag type = tag.getTag("type");

  		if(type.getValue().equals("canvas"))
			return new VisualCanvas[] { new VisualCanvas(tag,table,printErrors,pm,null) };
		else if(type.getValue().equals("chapter"))
			return null;
		else
			return new VisualMember[] { VisualMember.createVisualMember(tag,table,pm) };
	}

	/**
	 * Scales by the ratio of areas, not of lengths, so doubling both width and height multiplies
	 * the line width by 4. Dash entries use the same ratio but never less than 0.1; for example,
	 * shrinking to a hundredth of the area still multiplies dashes by 0.1.
	 */
	public static Stroke scale(Stroke s, Rectangle2D originalRect, Rectangle2D newRect)
	{
		float newRatio = (float)(newRect.getWidth()*newRect.getHeight());
		float oldRatio = (float)(originalRect.getWidth()*originalRect.getHeight());

		if(s instanceof BasicStroke)
		{
			BasicStroke b = (BasicStroke)s;
			float[] a = b.getDashArray();
			float newWidth = b.getLineWidth()*newRatio/oldRatio;

			if(a != null && a.length != 0)
			{
                for(int i = 0;i<a.length;i++)
                {
                    a[i] =  (float)(a[i]*Math.max(newRatio/oldRatio,.1));
                }

				return new BasicStroke(newWidth,b.getEndCap(),b.getLineJoin(),b.getMiterLimit(),a,b.getDashPhase());
			}
			else
				return new BasicStroke(newWidth,b.getEndCap(),b.getLineJoin(),b.getMiterLimit());
		}
		else if(s instanceof WaveStroke)
		{
			WaveStroke w = (WaveStroke)s;
			// Width and amplitude are floored at 0.2 and wavelength at 4, so very small targets
			// still give a visible wave.
			float newWidth = w.getLineWidth()*newRatio/oldRatio;

			// restrict newWidth to be at least 0.2
            w = new WaveStroke((float)Math.max(.2,newWidth),
                Math.max(4,w.getWaveLength()*newRatio/oldRatio),
                (float)Math.max(.2,w.getWaveAmplitude()*newRatio/oldRatio));
			return w;
		}

		return s;
 	}

	/**
	 * Maps a paint's anchor, bounds or defining points from originalRect into newRect using the
	 * point and rectangle scale methods; colors and intervals are kept.
	 */
	public static Paint scale(Paint p, Rectangle2D originalRect, Rectangle2D newRect)
	{
		if(p instanceof IsTexturePaint)
		{
			Rectangle2D r = ((IsTexturePaint)p).getAnchorRect();
			// The rectangle version changes r in place before r goes into the new paint.
			scale(r,originalRect,newRect);
			return new CachingTexturePaint(((IsTexturePaint)p).getImage(),r);
		}
		else if(p instanceof RadialGradientPaintExt)
		{
			Rectangle2D r = ((RadialGradientPaintExt)p).getBounds();
			scale(r,originalRect,newRect);
			return new RadialGradientPaintExt(r,((RadialGradientPaintExt)p).getColors(),((RadialGradientPaintExt)p).getIntervals());
		}
		else if(p instanceof GradientPaintExt)
		{
			Point2D p1 = ((GradientPaintExt)p).getStart();
			Point2D p2 = ((GradientPaintExt)p).getEnd();
			scale(p1,originalRect,newRect);
			scale(p2,originalRect,newRect);
			return new GradientPaintExt(p1,p2,((GradientPaintExt)p).getIntervals(),((GradientPaintExt)p).getColors(),((GradientPaintExt)p).isCyclic());
		}
		else if(p instanceof CircularGradientPaintExt)
		{
			Point2D p1 = ((CircularGradientPaintExt)p).getPoint1();
			Point2D p2 = ((CircularGradientPaintExt)p).getPoint2();
			scale(p1,originalRect,newRect);
			scale(p2,originalRect,newRect);
			return new CircularGradientPaintExt(p1,p2,((CircularGradientPaintExt)p).getColors(),((CircularGradientPaintExt)p).getIntervals());
		}
		else if(p instanceof AngularGradientPaint)
		{
  			Point2D p1 = ((AngularGradientPaint)p).getCenter();
			Point2D p2 = ((AngularGradientPaint)p).getPoint2();
			scale(p1,originalRect,newRect);
			scale(p2,originalRect,newRect);
			return new AngularGradientPaint(p1,p2,((AngularGradientPaint)p).getColors(),((AngularGradientPaint)p).getIntervals());
		}

		return p;
	}

	/**
	 * Gets our children bounds.  Returns null if there are no children, or the
	 * children have no size.
	 */
	public Rectangle2D getChildrenBounds()
	{
		// Every child must be a VisualComponent, as the casts require.
		Object[] children = getChildArray();

		if(children.length == 0)
			return null;

		// The union starts from the first child's bounds. Null means there are no children, or
		// the union has zero width or height.
		Rectangle2D rect = new Rectangle2D.Double();
		rect.setRect(((VisualComponent)children[0]).getBounds());

		// The loop also adds the first child again, which leaves the union unchanged.
		for(int i = 0;i<children.length;i++)
		{
			rect.add(((VisualComponent)children[i]).getBounds());
		}

		// A union with zero width or height, such as children that all lie on one horizontal line,
		// gives null.
		if(rect.getWidth() == 0 || rect.getHeight() == 0)
			return null;

		return rect;
	}
}
