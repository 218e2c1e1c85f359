package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Fillable;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.HasStroke;
import com.t4l.awt.HasTransparency;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.awt.SourceInComposite;
import com.t4l.awt.paintedstroke.PaintedStroke;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLExporter;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Links;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.GaussianBlur;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.job.JobManager;
import com.t4l.job.RenderJob;
import com.t4l.mac.MacGraphics2D;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.text.Paragraph;
import com.t4l.tree.SelectableObject;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.tree.TreeNode;

import org.apache.batik.ext.awt.image.codec.PNGEncodeParam;
import org.apache.batik.ext.awt.image.codec.PNGImageEncoder;

/**
 * VisualMember is the abstract class for visual components that can be placed into a VisualCanvas.  It has generic properties of position 
 * and clipping as well as an affine transform.
 *
 */

public abstract class VisualMember extends VisualComponent implements HasTransparency, HasDropShadow, HTMLExporter, Flippable{

	public static final String ALPHA_KEY = "alpha";
	public static final String TRANSFORM_KEY = "transform";
	public static final String VISIBLE_KEY = "visible";
	public static final String CLIPPING_SHAPE_VALUE = "clipping shape";

	public static final String BORDER_KEY = "border";
	public static final String BORDER_ACTIVE_KEY = "border on";

	public static final String FILTER_KEY = "filter";   //string used as a key to store the image filter
	public static final String FILTER_ACTIVE_KEY = "filter active";
	public static final String FILTER_CACHED_IMAGE = "filtercache";
	
	public static final String DIRTY_KEY = "dirty";  //dirty is a marker that indicates that this item has changed since the
					       //last time its filtered image was cached.  Setting it to true also invalidates the shadow.

	public static final String  CURSOR_KEY = "cursor";

	/**
	 * The shadow will be cached to an image file with the following key. 
	 */	
	protected static final String SHADOW_IMAGE_PATH = "shadow image path";

	private static Object cachingLock = new Object();

	public static boolean ALWAYS_ACCEPT_CHILDREN = false;
	
    
    public static final String LIBRARY_MEMBER = "library member";
    
	//hastable used for static keys for drag and drop...
	//at some point we might want to have a more robust method of doing this,
	//perhaps using the clipboard transferrable object to create a data flavor
	//that we can subclass
	public static final Hashtable DRAG_HASHTABLE = new Hashtable();

	/**
	 * Default constructor; initializes the shadow color and the shadow offset.
	 */
	public VisualMember() {
		setShadowColor(Color.black);
		setShadowOffset(12.5f);
	}

	//this method should be implemented by subclasses that have links to other objects.
	//if implemented, the subclass VisualMember should call the getLinks() method on each of the links.
	public Object[] getLinks(Class c) {
		//because VisualMember doesn't have links, we just check the link property.
		Object t = getLink();
		// A missing link gives an empty array; a null class accepts any link type.
		if(t == null) return new Object[0];
		if(c == null || c.isInstance(t)) return new Object[]{t};
		else return new Object[0];
	}

	/**
	 * Returns if the drop shadow for this object is active.  Shadows will only be rendered if they are active.
	 *
	 * @return whether or not the drop shadow is active
	 */
	public boolean isShadowActive() {
		Boolean b = (Boolean)getValue("shadow on");
		if(b == null) return false;
		return b.booleanValue();
	}

	/**
	 * Sets if the drop shadow is active. Shadows will only be rendered if they are active.
	 *
	 * @param b whether or not the drop shadow is active
	 */
	public void setShadowActive(boolean b) {
		// Turning the shadow off also frees the cached shadow image; turning it on leaves
		// regeneration to paintShadow.
		if(b != isShadowActive()) setValue("shadow on", new Boolean(b));
		if (!b && cachedShadow != null) {
			cachedShadow.flush();
			cachedShadow = null;
		}
	}

	public void loadKeys(XMLTag tag,  Hashtable resources){
		super.loadKeys(tag,resources);
		//find a shadow
		String shadowKey = (String)getValue("shadow");
		if(shadowKey != null) {
			File file = null;
			String path = null;
			Object obj = resources.get(shadowKey);
			if(obj instanceof URL) {
				file = new File(((URL)obj).getFile());
			}
			else if(obj instanceof File ) file = (File)obj;
			else if(obj instanceof String) path = (String)obj;
			if(file != null) path = file.getAbsolutePath();
			if(path != null) setTransientValue(SHADOW_IMAGE_PATH, path);
		}
		//load the depricated filters
		boolean wasLocked = isLocked();
		setLocked(false);
		if(getValue("rolled_filter") != null){
			setMode(VisualMember.MOUSE_ROLLOVER);
			Object obj = getValue("rolled_filter");
			if(obj instanceof ImageFilter) 
				setImageFilter(new ImageFilter[]{(ImageFilter)obj});
		}
		if(getValue("pressed_filter") != null){
			setMode(VisualMember.MOUSE_PRESSED);
			Object obj = getValue("pressed_filter");
			if(obj instanceof ImageFilter)
			setImageFilter(new ImageFilter[]{(ImageFilter)obj});
		}
		// The legacy keys are cleared so they are not written again.
		setTransientValue("rolled_filter",null);
		setTransientValue("pressed_filter",null);
		setMode(VisualMember.MOUSE_NULL);
		//load the softlinks (stored as IDs, not objects)
		if(getValue("softlinks") != null){
			String s = (String)getValue("softlinks");
			long[] slinks = XMLUtils.parseLongArray(s);
			if(slinks.length > 0){
				for(int index = 0; index < slinks.length; index++)
					softlinks.add(new Long(slinks[index]));
			}
			setValue("softlinks",null);
		}
		setLocked(wasLocked);
	}

    /**
     * assign the object from the AWT component, if at all possible.  Does nothing if the object isn't supported--Members
     * should always subclass this method.

     * @param source the object to copy properties from
     */
    public abstract void assign(Object source);

    /**
    * copy the original items from a source component: the component properties, the shadow caching state,
    * the clipping and the image filters of every mode.
    *
    * @param c the item to copy from.
    * @param cloneChildren passed on to assignComponent().
    */
    public void assignMember(VisualComponent c, boolean cloneChildren){
		if(!(c instanceof VisualMember))
			throw new IllegalArgumentException("The argument should be a VisualMember, instead it was a " + c.getClass().getName());
		assignComponent(c,cloneChildren);
		boolean wasLocked = c.isLocked();
		setLocked(false);
		VisualMember other = (VisualMember)c;
		setTransientValue( LAST_SHADOW_VALIDATED,other.getTransientValue(LAST_SHADOW_VALIDATED));
		setTransientValue( LAST_SHADOW_INVALIDATED,other.getTransientValue(LAST_SHADOW_INVALIDATED));
		setTransientValue( SHADOW_IMAGE_PATH,other.getTransientValue(SHADOW_IMAGE_PATH));
		// The clipping is copied as a new GeneralPath and stored as is, without mapping it through
		// the transform, since it is already in member space.
		Shape oldClipping = ((VisualMember)c).getClipping();
		if(oldClipping != null) setClipping(new GeneralPath(oldClipping),false);
		setTransientValue(CACHE_FILTER_KEY,null);
		int mode = getMode();
		int otherMode = other.getMode();
		// Both members are moved to each mode in turn to copy the filters per mode, then restored
		// to their earlier modes.
		setMode(MOUSE_NULL);
		other.setMode(MOUSE_NULL);
		if(other.getRealImageFilter() != null) setImageFilter(other.copyImageFilter());
		if(other.hasMode(MOUSE_ROLLOVER)){
			setMode(MOUSE_ROLLOVER);
			other.setMode(MOUSE_ROLLOVER);
			if(other.getRealImageFilter() != null) setImageFilter(other.copyImageFilter());
		}
		if(other.hasMode(MOUSE_PRESSED)){
			setMode(MOUSE_PRESSED);
			other.setMode(MOUSE_PRESSED);
			if(other.getRealImageFilter() != null) setImageFilter(other.copyImageFilter());
		}
		setMode(mode);
		other.setMode(otherMode);
		setLocked(wasLocked);
    }

	/**
	 * Sets the color of the drop shadow. Note that the color passed should have no alpha component; alphas are set using 
	 * the setShadowAlpha method.
	 *
	 * @param color the color of the drop shadow
	 */
	public void setShadowColor(Color color) {
		// An alpha in the color is removed with a warning instead of an exception; transparency
		// belongs to setShadowAlpha.
		if(color.getAlpha() < 255){
			System.err.println("Illegal attempt to assign an alpha component to the color of the drop shadow.  Transparency may be assigned, but not through the setShadowColor() method.  See setShadowAlpha().");
			Thread.dumpStack();
			color = new Color(color.getRed(),color.getGreen(),color.getBlue());
		}
		if(!( color.equals(getShadowColor()))){
			if(setValue("shadow color", color) && isShadowActive()) {
				paintShadowColor();
			}
		}
	}

	public boolean equals(Object obj) {
		if(!(obj instanceof VisualMember)) return false;
		if(obj == this) return true;
		if(!super.equals(obj)) return false;
		return true;
	}

	private transient Color defaultShadowColor = new Color(50,50,50);
	
	/**
	 * Returns the color of the drop shadow.
	 *
	 * @return the color of the drop shadow
	 */
	public Color getShadowColor() {
		// Shadow settings on the tree root override the member's own values, so one document-wide
		// shadow style applies to every member.
		TreeNode root = getRoot();
		if(root instanceof SelectableTreeNode) {
			SelectableTreeNode s = (SelectableTreeNode)root;
			Color c = (Color)s.getValue("shadow color");
			if(c != null) return c;
		}
		Color c = (Color)getValue("shadow color");
		if(c == null) return defaultShadowColor;
		return c;
	}

	/**
	 * Sets the alpha of the drop shadow shadow, representing how transparent the shadow is. The alpha should be in the range between zero and one.
	 *
	 * @param alpha the alpha of the drop shadow
	 *
	 * @see #getShadowAlpha
	 */
	public void setShadowAlpha(float alpha) {
		if(alpha < 0f || alpha > 1f) throw new IllegalArgumentException("The alpha component of a drop shadow must be between zero and one.");
		if(alpha != getShadowAlpha()) setValue("shadow alpha", new Float(alpha));
	}

	/**
	 * Returns the alpha of the drop shadow, representing how transparent the drop shadow is.
	 *
	 * @return the alpha component
	 *
	 * @see #setShadowAlpha
	 */
	public float getShadowAlpha() {
		TreeNode root = getRoot();
		if(root instanceof SelectableTreeNode) {
			SelectableTreeNode s = (SelectableTreeNode)root;
			Number f = (Number)s.getValue("shadow alpha");
			if(f != null) return f.floatValue();
		}
		Number f = (Number)getValue("shadow alpha");
		if(f == null) return .5f;
		return f.floatValue();
	}

	/**
	 * Sets the diffusion of the drop shadow, which describes how blurry the drop shadow is.
	 * The diffusion value is measured in pixels, and should be non-negative.  A value of zero creates a sharp drop shadow.  The default value is 10.
	 *
	 * @param diffusion the amount of diffusion for the drop shadow
	 *
	 * @see #getShadowDiffusion()
	 */
	public void setShadowDiffusion(float diffusion) {
		//valid diffusions are 0 to inf pixels.
		if(diffusion < 0f) throw new IllegalArgumentException("The diffusion component of a drop shadow must not be less than zero.");
		if(diffusion != getShadowDiffusion()) {
			setValue("shadow blur", new Float(diffusion));
			invalidateShadow();
		}
	}
			
    private transient Object shadowLock = new Object();
	private static final String LAST_SHADOW_INVALIDATED = "last shadow invalidated time stamp";
	private static final String LAST_SHADOW_VALIDATED = "last shadow validated time stamp";
	
	/**
	 * Invalidate the shadow.  This method should be called when changes are made to the image that the shadow is
	 * generated from.
	 */
	public void invalidateShadow() {
	    synchronized(shadowLock){
		long time = System.currentTimeMillis();  
		if(cachedShadow != null){
			cachedShadow.flush();
			cachedShadow = null;
	    }
		this.setTransientValue(LAST_SHADOW_INVALIDATED,new Long(time),true);
		this.setTransientValue(SHADOW_IMAGE_PATH,null,true);
		needsToCache = true;
		VisualCanvas vc = getCanvas();
		if(vc != null) vc.needsToCache = true;
	    }
	}

	/**
	 * Returns the diffusion of the drop shadow, describing how blurry the drop shadow is.
	 *
	 * @return the amount of diffusion
	 *
	 * @see #setShadowDiffusion
	 */
	public float getShadowDiffusion() {
		TreeNode root = getRoot();
		if(root instanceof SelectableTreeNode) {
			SelectableTreeNode s = (SelectableTreeNode)root;
			Number f = (Number)s.getValue("shadow blur");
			if(f != null) return f.floatValue();
		}
		Number f = (Number)getValue("shadow blur");
		if(f == null) return 10f;
		return f.floatValue();
	}

	/**
	 * Sets the distance of the drop shadow from the member.
	 *
	 * @param offset the offset of the drop shadow
	 *
	 * @see #getShadowOffset()
	 */
	public void setShadowOffset(float offset) {
		if(offset != getShadowOffset()) {
			setValue("shadow offset", new Float(offset));
		}
	}

	/**
	 * Returns the distance of the drop shadow from the member.
	 *
	 */
	public float getShadowOffset() {
		TreeNode root = getRoot();
		if(root instanceof SelectableTreeNode) {
			SelectableTreeNode s = (SelectableTreeNode)root;
			Number f = (Number)s.getValue("shadow offset");
			if(f != null) return f.floatValue();
		}
		Number f = (Number)getValue("shadow offset");
		if(f == null) return 25f;
		return f.floatValue();
	}

	/**
	 * Sets the angle of the drop shadow.  Theta is in radians; it is stored in degrees.
	 *
	 * @param theta the theta of the drop shadow
	 *
	 * @see #getShadowOffset()
	 *
	 * @see #getShadowTheta()
	 */
	public void setShadowTheta(float theta) {
		if(theta != getShadowTheta()) {
			setValue("shadow angle", new Float((float)(theta * 180f / Math.PI) ));
		}
	}

	/**
	 * Returns the theta of the drop shadow in radians.
	 *
	 * @return the theta position of the shadow
	 *
	 * @see #setShadowTheta
	 */
	public float getShadowTheta() {
		TreeNode root = getRoot();
		if(root instanceof SelectableTreeNode) {
			SelectableTreeNode s = (SelectableTreeNode)root;
			Number f = (Number)s.getValue("shadow angle");
			if(f != null) return f.floatValue();
		}
		Number f = (Number)getValue("shadow angle");
		// With no stored angle the default is 3π/4 radians; stored values are in degrees and are
		// converted to radians.
		if(f == null) return  (float)(3f * Math.PI / 4f); //  3 * pi / 4
		return (float)(f.floatValue() * Math.PI / 180f);
	}
	
	/**
	 * Sets the transparency, a floating point value between zero (invisible) and one (opaque).
	 *
	 * @param a between zero and one
	 *
	 * @see #getAlpha
	 */
	public void setAlpha(float a){ 
		if(a < 0f || a > 1f) throw new IllegalArgumentException("The alpha value must be between zero and one.");
		setValue(ALPHA_KEY, new Float(a));
	}

	public float getAlpha(){
		Number f = (Number)getValue(ALPHA_KEY);
		if(f == null) return 1f;
		return f.floatValue();
	}

	/**
	 * Returns the outline of the thumbnail as a subclass of Shape, normalized so no transform is applied.  Override this
	 * method to provide outline information.
	 *
	 * @return the shape that represents the outline of the member
	 *
	 */
	public abstract Shape getMemberOutline();

	/**
	 * Returns the outline of the thumbnail as a subclass of Shape, with the current last transform applied.
	 *
	 * @return the shape that represents the outline of the member
	 */
	public Shape getOutline(){
		Shape shape = getMemberOutline();
		AffineTransform t = getTransform();
		if(shape instanceof GeneralPath){
			((GeneralPath)shape).transform(t);
			return shape;
		}else return t.createTransformedShape(shape);
	}

	/**
	 * Places this member's outline in the GeneralPath, for efficiency.
	 */
	public GeneralPath getOutline(GeneralPath dest){
		getMemberOutline(dest);
		dest.transform(getTransform());
		return dest;
	}

	/**
	 * Places this member's outline in the GeneralPath, for efficiency.  Similar to getOutline(), but does not apply the transform.
	 */
	public abstract GeneralPath getMemberOutline(GeneralPath dest);
	

	/**
	 * The new transform is pre-concatenated, so t acts in parent space after the existing
	 * transform; a singular result is rejected because clipping, translate and the shadow all need
	 * the inverse.
	 */
	public void transform(AffineTransform t){
		//don't let locked objects move
		if(isLocked()) return;
		AffineTransform temp = getTransform();
		temp.preConcatenate(t);
		if(temp.getDeterminant() == 0){
			System.err.println( getTransform() + "\n" + t + "\n" + temp);
			throw new RuntimeException("Transforming the current matrix as requested makes a non-invertible transform.");
		}else{
			setTransform(temp);
		}
	}

	/**
	 * Returns the clipping of the member, relative to the member's untransformed space.
	 * @return a member sapce clipping
	 */

	public Shape getClipping(){
		Object obj = getValue(CLIPPING_SHAPE_VALUE);
		Shape shape = null;
		if(obj instanceof URL){
			try{
				String s = new String(MiscIO.download((URL)obj,null));
				shape = MiscAWT.inputShape(s);
			}catch(Exception e){
				e.printStackTrace();
			}
			setValue(CLIPPING_SHAPE_VALUE,shape);
		}else shape = (Shape)obj;
		return shape;
	}

	/**
	 * Sets the clipping of the member, relative to the member's untransformed space.
	 * @param shape a member space clipping
	 */
	public void setClipping(Shape shape) {
		setClipping(shape,true);
	}

	/**
	 * Sets the clipping of the member.
	 * @param shape a member space clipping
	 * @param appliesTransform - should the clipping be changed to be member space?  (default: true)
	 */
	public void setClipping(Shape shape, boolean appliesTransform) {
		// An incoming shape in parent space is mapped through the inverse transform so the stored
		// clipping stays in member space and follows later transforms.
		if(shape != null && appliesTransform){
			AffineTransform t = getTransform();
			try{
				t = t.createInverse();
				shape = t.createTransformedShape(shape);
			}catch(java.awt.geom.NoninvertibleTransformException e){
				throw new RuntimeException(e.getMessage());
			}
		}
		setValue(CLIPPING_SHAPE_VALUE, shape);
		invalidateShadow();
	}
	
	/**
	 * Returns the affine transform of the member
	 * @return a clone of the underlying transform
	 */
	public AffineTransform getTransform(){
		AffineTransform t = (AffineTransform)getValue(VisualMember.TRANSFORM_KEY);
		if(t == null) return new AffineTransform();
		return new AffineTransform(t);
	}

	/**
	 * Sets the affine transform of the member
	 * @param t the new transform
	 */
	public void setTransform(AffineTransform t) {
		setValue(VisualMember.TRANSFORM_KEY,t);
	}

	/**
	 * Members cannot have children, so getAllowsChildren returns false.
	 */
	 public boolean getAllowsChildren() {
		 return false;
	 }

	 public Rectangle2D getBounds(){
		 return getBounds(true);
	 }

	 public abstract Rectangle2D getBounds(boolean applyTransform);

	private void paintShadowColor() {
		if(cachedShadow != null) {
			paintShadowColor(cachedShadow);
		}else if(getValue(SHADOW_IMAGE_PATH) != null) {
			try {
				cachedShadow = uncache(null,SHADOW_IMAGE_PATH);
				paintShadowColor(cachedShadow);
				File cacheFile = cache(cachedShadow,"shadow",SHADOW_IMAGE_PATH);
				setTransientValue(SHADOW_IMAGE_PATH,cacheFile.getAbsolutePath(),true);
				cachedShadow.flush();
				cachedShadow = null;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void paintShadowColor(BufferedImage bi) {
		SourceInComposite.compose(bi, getShadowColor());
	}		

	/**
	 * Returns the height of the visual component.
	 * @return height
	 */
	public int getHeight(){
		// Rounds half up by adding 0.5 before truncating; exact for the non-negative sizes that
		// bounds give.
		return (int)(getBounds(true).getHeight() + .5);
	}
		/**
	 * Returns the width of the visual component.
	 * @return width
	 */
	public int getWidth(){
		return (int)(getBounds(true).getWidth() + .5);
	}

	/**
	 * Returns the height of the visual component.
	 * @param applyTransform - should the last transform be applied or not?
	 * @return height
	 */
	public int getHeight(boolean applyTransform){
		return (int)(getBounds(applyTransform).getHeight() + .5);
	}
	
	/**
	 * Returns the width of the visual component.
	 * @param applyTransform - should the last transform be applied or not?
	 * @return width
	 */
	public int getWidth(boolean applyTransform){
		return (int)(getBounds(applyTransform).getWidth() + .5);
	}

	static int shadowCtr = 1;
	static Hashtable backups = null;

	/**
	 * Renders the blurred, colorized drop shadow of this member and caches it to a file.
	 */
	class GenerateShadowJob implements RenderJob {
		int id;
		public GenerateShadowJob() {
			id = shadowCtr++;
		}
		public String toString() {
			return "GenerateShadowJob[id=" + id + "]";
		}
		public int getPriority() {
			return 100;
		}
		public void run() {
			long startTime = System.currentTimeMillis();
			//check to see if the shadow is valid
			synchronized(shadowLock){
				// Skip the work when the shadow was validated after its last invalidation; both
				// stamps come from currentTimeMillis.
				Object obj = getTransientValue(LAST_SHADOW_VALIDATED);
				if(obj != null) {
					long t1  = ((Long)obj).longValue();
					Object obj2 = getTransientValue(LAST_SHADOW_INVALIDATED);
					if(obj2 != null) {					
						long t2  = ((Long)obj2).longValue();
						if(t2 < t1) return;
					}
				}
			}
			Rectangle2D rect = getBounds(false);
	
			Point2D topleft = new Point2D.Double(rect.getX(),rect.getY());
			Point2D topright = new Point2D.Double(rect.getX() + rect.getWidth(), rect.getY());
			Point2D bottomleft = new Point2D.Double(rect.getX(), rect.getY() + rect.getHeight());
	
			//xform the points by this member's AffineTransforms
			double transformedWidth = topleft.distance(topright);
			double transformedHeight = topleft.distance(bottomleft);
	
			AffineTransform t = getTransform();
			t.transform(topleft,topleft);
			t.transform(topright,topright);
			t.transform(bottomleft,bottomleft);
			transformedWidth = topleft.distance(topright);
			transformedHeight = topleft.distance(bottomleft);
	
			float radius = getShadowDiffusion() + 1f;
			GaussianBlur blur = GaussianBlur.getInstance(radius);
			int kernelSize = blur.kernelSize;
			int maxKernelSize = 26;
	
			double[] inverseMatrix = new double[6];
			double[] matrix = new double[6];
			try{
				t.createInverse().getMatrix(inverseMatrix);
				t.getMatrix(matrix);
			}catch(NoninvertibleTransformException e){
				e.printStackTrace();
			}
	
			// The buffer is padded by the largest kernel (26 px) on every side so the blur has
			// room to spread past the member's outline; e.g. a 100x50 transformed member gets a
			// 153x103 image.
			int maxWidth = (int)(transformedWidth  + 2*maxKernelSize + 1);
			int maxHeight = (int)(transformedHeight + 2*maxKernelSize + 1);
			BufferedImage shadow1 = ImageUtilities.checkoutImage(maxWidth,maxHeight,BufferedImage.TYPE_INT_ARGB);
	
			Graphics2D g2 = shadow1.createGraphics();
			g2.setRenderingHints(qualityHints);
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0,0,shadow1.getWidth(),shadow1.getHeight());
	
			AffineTransform transform = g2.getTransform();
			// Maps the transformed corner points onto the buffer inset by kernelSize, so the
			// member fills the image minus a blur margin on each side.
			transform.preConcatenate(
				AffineTransformUtils.createTransform(
					topleft,topright,bottomleft,
					new Point2D.Double(kernelSize,kernelSize),
					new Point2D.Double(shadow1.getWidth() - kernelSize, kernelSize),
					new Point2D.Double(kernelSize, shadow1.getHeight() - kernelSize))
			);
			// The member's own transform is applied after the fitting transform, so paintMember
			// draws in member space.
			transform.concatenate(t);
			g2.setTransform(transform);
			g2.setComposite(AlphaComposite.SrcOver);
			g2.setClip(getClipping());
			
			if(getImageFilter() != null && isFilterActive()){
				BufferedImage bi = getFilterCachedImage(transform);
				if(bi != null)	VisualMember.drawImage(g2,bi,getBounds(true) , null);
			}else{
				paintMember(g2,false);
				paintMemberChildren(g2,false);
			}
	
			g2.dispose();
	
			BufferedImage shadow2 = ImageUtilities.checkoutImage(shadow1.getWidth(),shadow1.getHeight(),shadow1.getType());
	
			System.currentTimeMillis();
			blur.filter(shadow1,shadow2);
	
			// The shadow is only stored if no invalidation happened since this job started, so a
			// render that raced with an edit is thrown away instead of overwriting a newer state.
			synchronized(shadowLock){
				System.currentTimeMillis();
				Object obj = getTransientValue(LAST_SHADOW_INVALIDATED);
				boolean canGo = true;
				if(obj != null) {
					long time2  = ((Long)obj).longValue();
					// ">=" rejects an invalidation in the same millisecond as startTime,
					// preferring a redundant regeneration over keeping a stale shadow.
					if(time2 >= startTime) canGo = false;
				}
	
				//colorize
				paintShadowColor(shadow2);	
				if(canGo){
					if(cachedShadow != null){
						cachedShadow.flush();
						cachedShadow = null;
					}
					setTransientValue( LAST_SHADOW_VALIDATED,new Long(startTime),true);
					try{
						File file = cache(shadow2,"shadow",SHADOW_IMAGE_PATH);
						setTransientValue(SHADOW_IMAGE_PATH,file.getAbsolutePath(),true);
					}catch(Exception e){e.printStackTrace();}
				}
			}//end sync
			// The backup path and rect are kept in a static table by unique ID, letting
			// paintShadow show the previous shadow while a new one is generated in the background.
			Object s = getTransientValue(SHADOW_IMAGE_PATH);
			if(s != null) {
				setBackupImagePath(s);
				setBackupImageRect(rect.clone());
			}
			Repaintable r = getRepaintable();
			if(r != null) r.repaintAll();
			//free up those images
			ImageUtilities.checkinImage(shadow1);
			ImageUtilities.checkinImage(shadow2);
		}
	}
	private void setBackupImagePath(Object obj) {
		if(backups == null) backups = new Hashtable();
		Object key = new Long(getUniqueID());
		backups.put(key,obj);
	}

	private Object getBackupImagePath() {
		if(backups == null) return null; 
		Object key = new Long(getUniqueID());
		return backups.get(key);
	}

	private void setBackupImageRect(Object obj) {
		if(backups == null) backups = new Hashtable();
		// The negated ID is used as the key for the rect so it cannot collide with the path entry
		// stored under the positive ID.
		Object key = new Long(-getUniqueID());
		backups.put(key,obj);
	}

	private Object getBackupImageRect() {
		if(backups == null) return null;
		Object key = new Long(-getUniqueID());
		return backups.get(key);
	}

	//painting section.
	private BufferedImage cachedShadow = null;
	transient BufferedImage cachedImage;

	public void cache(){
		if(cachedShadow != null){
			cachedShadow.flush();
			cachedShadow = null;
		}
		if(cachedImage != null){
			cachedImage.flush();
			cachedImage = null;
		}
		super.cache();
	}

	
	/**
	 * Paints the shadow onto the Graphics2D device (typically g2d) given.
	 * Only paints the shadow, not the member itself.  If no shadow is cached yet, one is generated.
	 * @param g the graphics to render to, with this member's cannonical size applied (ie, the outline of the object)
	 */
	public void paintShadow(Graphics2D g) {
		if(!isShadowActive()) return;
		if(g != null) g = (Graphics2D)g.create();
		Rectangle2D rect = getBounds(false);
		// When the current shadow is invalidated but an older one exists, paint using the rect
		// that older image was rendered for, so it is not stretched to the new bounds.
		if(getBackupImageRect()!=null && getBackupImagePath()!=null && getTransientValue(SHADOW_IMAGE_PATH) == null) {
			rect = (Rectangle2D) getBackupImageRect();
			rect = (Rectangle2D)rect.clone();
		}
		Point2D topleft = new Point2D.Double(rect.getX(),rect.getY());
		Point2D topright = new Point2D.Double(rect.getX() + rect.getWidth(), rect.getY());
		Point2D bottomleft = new Point2D.Double(rect.getX(), rect.getY() + rect.getHeight());

		//xform the points
		AffineTransform t = getTransform();
		t.transform(topleft,topleft);
		t.transform(topright,topright);
		t.transform(bottomleft,bottomleft);
		float radius = getShadowDiffusion() + 1f;
		GaussianBlur blur = GaussianBlur.getInstance(radius);
		int kernelSize = blur.kernelSize;


		double[] inverseMatrix = new double[6];
		double[] matrix = new double[6];
		try{
			t.createInverse().getMatrix(inverseMatrix);
			t.getMatrix(matrix);
		}catch(NoninvertibleTransformException e){
			e.printStackTrace();
		}

		try{
			// With a Repaintable and a real Graphics the shadow is made on the background
			// JobManager and this paint falls back to the backup image, or skips the shadow if
			// none exists; otherwise the job runs synchronously.
			if(cachedShadow == null && getTransientValue(SHADOW_IMAGE_PATH) == null) {
				GenerateShadowJob job = new GenerateShadowJob();
				if(getRepaintable() != null && g != null) { 
					JobManager.background.addJob(job);
					if(getBackupImagePath() == null){
						cachedShadow = null;
						g.dispose();
						return;
					}
					String backup = (String) getBackupImagePath();
					// The backup path is copied into a transient key only because uncache reads
					// the file path from a property key.
					setTransientValue("xyz",backup,true);
					cachedShadow = uncache(null,"xyz");
				}else {
					job.run();
					cachedShadow =  uncache(null,SHADOW_IMAGE_PATH);
				}
			}else if(cachedShadow == null) {
				cachedShadow = uncache(null,SHADOW_IMAGE_PATH);
			}

			if(g != null) {
				// Theta is rotated back by a quarter turn before the offset is computed, so the
				// default theta of 3π/4 places the shadow at angle π/4; with offset 25 that is
				// about (17.7, 17.7).
				float xOffset = (float)(getShadowOffset() * Math.cos(getShadowTheta() -  Math.PI / 2.0));
				float yOffset = (float)(getShadowOffset() * Math.sin(getShadowTheta() -  Math.PI / 2.0));

				Point2D p =  new Point2D.Float();
				p.setLocation(rect.getX(), rect.getY());
				try{
					getTransform().createInverse().transform(p, p);
				}catch (NoninvertibleTransformException e) {
				}
				// Moves the draw rect back by kernelSize in member space, mapped through the
				// inverse matrix, to undo the blur margin that GenerateShadowJob added around the
				// image.
				rect.setRect(p.getX() - (inverseMatrix[0]+inverseMatrix[2])*kernelSize,
							 p.getY() - (inverseMatrix[1]+inverseMatrix[3])*kernelSize ,
							 cachedShadow.getWidth(),
							 cachedShadow.getHeight());
			
				Composite oldComposite = null;
				// The shadow alpha is multiplied into an existing AlphaComposite; e.g. a 0.8
				// composite with shadow alpha 0.5 draws at 0.4.
				if(getShadowAlpha() < 1) {
					oldComposite = g.getComposite();
					if(oldComposite instanceof AlphaComposite) {
						AlphaComposite ac = (AlphaComposite)oldComposite;
						float alpha = ac.getAlpha();
						g.setComposite(AlphaComposite.getInstance(ac.getRule(),alpha*getShadowAlpha()));
					}else{
						System.err.println("VisualMember warning:\nAsked to render drop shadow in a " + oldComposite.getClass().getName() + ".  I wasn't sure how to do this, and in order to correctly render the transparency I had to set my own composite...");
						g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,getShadowAlpha()));
					}
				}
						
				AffineTransform tempT = new AffineTransform(g.getTransform());
				tempT.concatenate(getTransform().createInverse());
				tempT.translate(xOffset,yOffset );
				tempT.concatenate(
					AffineTransformUtils.createTransform(
						new Point2D.Double(rect.getX()+kernelSize,rect.getY()+kernelSize),
						new Point2D.Double(rect.getX()+rect.getWidth()-kernelSize,rect.getY()+kernelSize),
						new Point2D.Double(rect.getX()+kernelSize,rect.getY()+rect.getHeight()-kernelSize),
						topleft,topright,bottomleft
					)
				);
			
				g.setTransform(tempT);
				VisualMember.drawImage(g,cachedShadow,rect, null);
			}
		}catch(Exception e) {
			ErrorManager.println(e);
		}
		if(g != null) g.dispose();
	}

	
	/**
	 * Marks the object as visible; this is the default state.  Non-visible objects are not rendered anywhere.
	 */
	public void setVisible(boolean b){
		setValue(VISIBLE_KEY,new Boolean(b));
	}
	
	/**
	 * Returns whether the object is visible.  This is the default state.  Non-visible objects are not rendered anywhere.
	 * @return visibility
	 */
	public boolean isVisible(){
		Boolean b = (Boolean)getValue(VISIBLE_KEY);
		if(b == null) return true;
		return b.booleanValue();
	}

	/**
	 * Renders the member to the graphics provided.
	 *
	 * @param g - the graphics destination
	 * @param topleft - if the graphics origin is the top left of the bounds
	 */
	public void paint(Graphics g, boolean topleft) {
		paint(g,topleft,true, false);
	}

	public boolean paintClipping(Graphics2D g, Shape clippedShape){
		return false; //by default, don't paint anything.  Subclasses can do something smarter here.
	}
	public void resizeToScrollingPane(double width, double height) {}

	public void paint(Graphics g, boolean topleft, boolean children) {
		paint(g,topleft,children,false);
	}
	
	public void paint(Graphics g, boolean topleft, boolean children, boolean previewMode){
			if(!previewMode && ! isVisible()) return;
			long startTime = System.currentTimeMillis();
			Graphics2D g1 = (Graphics2D)g;
			g1 = MacGraphics2D.create(g1);
	
			Rectangle r = getBounds(true).getBounds();
			int tx = r.x;
			int ty = r.y;
			if(topleft) {
				tx = 0;
				ty = 0;
			}
			// Cheap rejection: if the transformed bounds miss the clip, nothing is painted.
			if(!(g1.hitClip(tx,ty,r.width,r.height))){
				g1.dispose();
				return;
			}
	
			if(g1.getRenderingHint(KEY_RENDER_OBJECTS) != null && g1.getRenderingHint(KEY_RENDER_OBJECTS).equals(VALUE_RENDER_SELECTED_OBJECTS) && !isSelected()){
				g1.dispose();
				return;
			}
	
			//check to see that controls have been marked
			if(g1.getRenderingHint(KEY_INCLUDE_CONTROLS) == null)
				g1.setRenderingHint(KEY_INCLUDE_CONTROLS,VALUE_INCLUDE_CONTROLS_FALSE);
	
			//check the alpha component to if it can be skipped
			if(!previewMode && getAlpha() < 0.0001f){
				 g1.dispose();
				 return;
			}
	
			//now PREP to render the alpha component, if necessary.  First, we find the old alpha and compute a new alpha.
			boolean sourceOver = true;
			Composite oldComposite = g1.getComposite();     //this can have been set by the renderer
			float effectiveAlpha = getAlpha();
			int renderRule = AlphaComposite.SRC_OVER;
			// Member alpha is folded into the incoming AlphaComposite; only SRC_OVER, CLEAR and
			// DST_OVER rules can be combined this way, and any other composite is rejected with an
			// exception.
			if(effectiveAlpha < 1.0f && !previewMode){
				renderRule = AlphaComposite.SRC_OVER;
				if(oldComposite instanceof AlphaComposite){
					AlphaComposite ac = (AlphaComposite)oldComposite;
					if(ac.getRule() ==  AlphaComposite.SRC_OVER || ac.getRule() == AlphaComposite.CLEAR || ac.getRule() == AlphaComposite.DST_OVER){
					effectiveAlpha = effectiveAlpha * ac.getAlpha();
					renderRule = ac.getRule();
					}else{
						g1.dispose();
						throw new RuntimeException("When asked to paint, the VisualMember \"" + this + "\" was provided an AlphaComposite that was not a SRC_OVER composite.  The default method only supports SRC_OVER composites; you need to either provide a SRC_OVER composite or override the paint() method.");
					}
				}else if(oldComposite != null) {
					g1.dispose();
					throw new RuntimeException("When asked to paint, the VisualMember \"" + this + "\" was provided a \"" + oldComposite.getClass().getName() + ".  The default method only supports AlphaComposite.SRC_OVER composites; you need to either provide this composite or override the paint() method.");
				}
				//we now set our new alpha back into the graphics.  If any children are present,
				//they're responsibile for resetting this composite if necessary.
				g1.setComposite(AlphaComposite.getInstance(renderRule,effectiveAlpha));
			}

			//step two, test to *see* if the source over rule has been set.  This determines order of
			//object transform as well as an object's shadow
			if(oldComposite instanceof AlphaComposite && ((AlphaComposite)oldComposite).getRule() == AlphaComposite.DST_OVER){
				sourceOver = false;
			}
			//set the transform.  If topleft is set, we translate the bounds to 0,0 first.
			AffineTransform myTransform = new AffineTransform(g1.getTransform());
			AffineTransform oldTransform = (AffineTransform)myTransform.clone();
			if(topleft){
				Rectangle2D r2 = getBounds(true);
				myTransform.translate(-r2.getX(),-r2.getY());
			}
			myTransform.concatenate(getTransform());
			Shape shape = getClipping();
			g1.setTransform(myTransform);
	
			//paint the shadow
			if(!previewMode && isShadowActive() && sourceOver) paintShadow(g1);
	
			paintBorder(g1,true);
	
			//then we clip against the member clipping, unless paintClipping() has handled the clipping itself.
			Shape oldClip = g1.getClip();
			if(shape != null && !paintClipping(g1,shape)) g1.clip(shape);
						
			//Now preempt if the FILTER is set.  Filtered children are like this member: no destover or alpha
			if(getImageFilter() != null && isFilterActive()){
				BufferedImage bi = getFilterCachedImage(oldTransform);
				if(bi != null){
					g1.setTransform(oldTransform);
					VisualMember.drawImage(g1,bi,getBounds(true) , null);
					g1.setTransform(myTransform);
				}
			}else{
				//paint the member if the DESTOVER rule isn't set.
				if(sourceOver){
					paintMember(g1,!sourceOver);
					//then, if children, paint children.
					if(children) { paintMemberChildren(g1, previewMode);
					}
				}else{
					if(children)paintMemberChildren(g1, previewMode);
					//paint the member *underneath* the children.
					paintMember(g1,!sourceOver);
				}
			}
			if(!previewMode && isShadowActive() && !sourceOver) {
				g1.setClip(oldClip);
				paintShadow(g1);
			}
			
			paintBorder(g1,false);
			g1.dispose();
		}

	
	protected void paintMemberChildren(Graphics g1, boolean previewMode) {
		if(isUsingDestOverComposite(g1)){
			for(int index = getRealChildCount()-1; index >= 0; index--){
				VisualComponent obj = (VisualComponent)getChildAt(index);
				Graphics2D g2 = (Graphics2D)g1.create();
				((VisualMember)obj).paint(g2,false, true, previewMode);
				g2.dispose();
			}
		}else{
			for(int index = 0;index < getRealChildCount(); index++){
				VisualComponent obj = (VisualComponent)getChildAt(index);
				Graphics2D g2 = (Graphics2D)g1.create();
				((VisualMember)obj).paint(g2,false, true, previewMode);
				g2.dispose();
			}
		}
	}
	
	/**
	 * Renders this member's contents without any other functionality, no alpha, DST_OVER or anything else....
	 * This is the method one should override when subclassing to render your graphical content.
	 */
	public abstract void paintMember(Graphics2D g, boolean reverseOrder);

	/**
	 * Gets the rotation value (in degrees) of the object.
	 *
	 * @return the rotation of the object, in degrees, from -180 to +180
	 */
	public float getRotation() {
		AffineTransform transform = getTransform();
		return (float) Math.toDegrees(AffineTransformUtils.getRotationAngle(transform));
	}

	/**
	 * Returns the scaling transform "constrained" by a visual canvas.  Since the canvas is the final edge in the calculation process,
	 * it must have already been set.
	 * @param oldBounds - the original bounds before the transform was applied
	 * @param newBounds - the new bounds to be attained after the transform is applied
	 * @return a rectangle with max(0,x), max(0,y), min(canvas.width,x2), min(canvas.height, y2) with the width and height
	 */
	public Rectangle2D getScalingTransform(Rectangle2D oldBounds, Rectangle2D newBounds){
		// The clamped frame is written back into newBounds itself, which is both mutated and
		// returned; this needs a canvas, since getCanvas() is dereferenced without a check.
		Rectangle2D r = getBounds();
		double x1 = newBounds.getX();
		double y1 = newBounds.getY();
		double x2 = newBounds.getX() + newBounds.getWidth();
		double y2 = newBounds.getY() + newBounds.getHeight();
		double canvasWidth = getCanvas().getWidth();
		double canvasHeight = getCanvas().getHeight();

		if(x1 < 0.0) x1 = 0.0;
		if(y1 < 0.0) y1 = 0.0;
		if(x2 > canvasWidth) x2 = canvasWidth;
		if(y2 > canvasHeight) y2 = canvasHeight;

		newBounds.setFrame(x1, y1, x2 - x1, y2 - y1);
		return newBounds;
	}

	/**
	 * Filters a delta x to make it workable to fit inside the current canvas.
	 * @param dx the requested delta
	 * @return the original dx, if suitable, or a smaller dx.
	 */
	public double getDX(double dx){
		VisualCanvas parent = getCanvas();
		if(parent == null || !parent.isConstrainingChildren()) return dx;
		Rectangle2D me = getBounds();
		Rectangle2D r = parent.getBounds();
		// Clamping only applies if the member fits inside the canvas (with 0.1 of slack); wider
		// members may move freely.
		if(me.getWidth() <= r.getWidth() + .1){
			if(me.getX() + me.getWidth() + dx > r.getX() + r.getWidth()){
				dx = r.getX() + r.getWidth() - me.getX() - me.getWidth();
			}else if(me.getX() + dx < 0){
				dx = -me.getX();
			}
		}
		return dx;
	}

	/**
	 * Filters a delta y to make it workable; if it goes off a canvas.
	 * @param dy the requested delta
	 */
	public double getDY(double dy){
		VisualCanvas parent = getCanvas();
		if(parent == null || !parent.isConstrainingChildren()) return dy;
		Rectangle2D me = getBounds();
		Rectangle2D r = parent.getBounds();
		if(me.getHeight() <= r.getHeight() + .1){
			if(me.getY() + me.getHeight() + dy > r.getY() + r.getHeight()){
				dy = r.getY() + r.getHeight() - me.getY() - me.getHeight();
			}else if(me.getY() + dy < 0){
				dy = -me.getY();
			}
		}
		return dy;
	}

	/**
	 * Translates the member by dx/dy.  The deltas are mapped into the member's untransformed space and
	 * applied to the fill, stroke, clipping and geometry.  Locked members don't translate.
	 */
	public void translate(double dx, double dy) {
		if(isLocked()) return; //locked objects simply DONT translate.
		double[] d = new double[6];
		AffineTransform transform;
		try{
			transform = getTransform().createInverse();
		}catch(NoninvertibleTransformException e){
			throw new RuntimeException(e.getLocalizedMessage());
		}
		transform.getMatrix(d);
		
		double x = dx;
		double y = dy;
		// The screen delta is mapped through only the linear part of the inverse, so a member
		// scaled by 2 moves 5 member units for a 10-pixel drag.
		dx = x*d[0] + y*d[2];
		dy = x*d[1] + y*d[3];
		translateFill(dx,dy);
		translateStroke(dx,dy);
		translateClipping(dx,dy);
		translateMember(dx,dy);
		VisualCanvas vc = getCanvas();
		if(vc != null) vc.clearThumbnails();
	}

	protected void translateClipping(double dx, double dy){
		Shape shape = getClipping();
		if(shape != null){
			shape = MiscAWT.translate(shape,dx,dy);
			setClipping(shape,false);
		}
	}

	/**
	 * Default implementation for all members.  By default you can add a visual component to a member
	 * @return true
	 */
	public boolean canAcceptChild(TreeNode n) {
		return true;
	}

	public boolean contains(Point2D p){
		return contains(p,false);
	}
	
	public boolean contains(Point2D p, boolean ignoreInvisible) {
		if(!ignoreInvisible && !isVisible()) return false;
		Shape shape = getClipping();
		if(shape != null) {
			try {
				Point2D p2 = getTransform().inverseTransform(p,null);
				if(!shape.contains(p2)) return false;
			}catch (NoninvertibleTransformException e) {e.printStackTrace(); }
		}
		return super.contains(p);
	}

	public boolean intersects(Rectangle2D r) {
		Shape clip = getClipping();
		if(clip != null && !clip.intersects(r)) return false;
		return getOutline().intersects(r);
	}

	protected void translateStroke(double dx, double dy) {
		 if(this instanceof HasStroke){
			 HasStroke s = (HasStroke)this;
			 s.setStrokePaint(MiscAWT.translate(s.getStrokePaint(),dx,dy));
		 }
	}
	
	/**
	  * Returns true for any data flavors.
	  * @param flavors the data flavors
	  */
	 public static boolean accepts(DataFlavor[] flavors){
		//since we can accept all flavors and turn them into visual members, 
		//return true
		return true;
	 }

	 /**
	  * Creates visual members from a file: an image, an animation, rich or plain text, or an XML document.
	  * @param file the file to read
	  * @param pm the feedback monitor, may be null
	  * @return the created members
	  */
	  public static VisualMember[] createVisualMember(File file, FeedbackMonitor pm) throws java.io.IOException, Exception{
		VisualMember[] ret = null;
		String type = MiscIO.getFileType(file,true);
		if(ImageUtilities.supportsReadingFileType(type)){
			ret = new VisualMember[]{new VisualImage(file, pm)};
		}else if(VisualAnimationMember.supportsFile(file)){
			VisualMember m = VisualAnimationMember.createMember(file, null, pm);
			if(m == null) ret = null;
			else ret = new VisualMember[]{m};
		}else if(type.equals("rtf")){
			DefaultStyledDocument doc = new DefaultStyledDocument();
			FileInputStream in = new FileInputStream(file);
		    try {
		        MiscAWT.getRTFEditorKit().read(in, doc, 0);
		    } catch (IOException e) {
		      in.close();
		    }
			ret = new VisualMember[]{new VisualTextBox(doc)};
		}else if(type.equals("txt") || type.equals("text")){
			ret = new VisualMember[]{new VisualTextBox(MiscIO.readFile(file).toString(), false)};
		}else if(type.equals("zip") || type.equals("jar")){
			throw new Exception("Sorry, can't read file: " + file.getName());
		}else{
			try{
				XMLZipReader r = new XMLZipReader(file, null, true, new String[]{"preview"},true, pm);
				r.read();
				VisualComponent[] c = createVisualComponent(r.getMainTag(), r.resourceMap,false, pm);
				// A null component list returns null, not an exception.
				if(c == null) return null;
				VisualMember[] m = new VisualMember[c.length];
				for(int index = 0; index < c.length; index++){
					if(c[index] instanceof VisualCanvas){
						((VisualCanvas)c[index]).cache();
						m[index] = ((VisualCanvas)c[index]).convertToVisualMember(true);
					}else if(c[index] instanceof VisualMember){
						m[index] = (VisualMember)c[index];
					}else throw new RuntimeException("I saw a \"" + c[index].getClass().getName() + " and I was expecting a visual member...");
				}
				// Canvases that convert to null are dropped; when none remain, ret stays null and
				// the call ends in the exception below.
				int nc  = 0;
				for(int index = 0; index < m.length; index++){
					if(m[index] != null) nc++;
				}
				if(nc > 0){
					ret = new VisualMember[nc];
					nc = 0;
					for(int index = 0; index < m.length; index++){
						if(m[index] != null) ret[nc++] = m[index];
					}
				}
			}catch(Exception e){
				//not a component at all, so just go on.
			}
		}
		if(pm != null && pm.isCancelled()) throw new UserCancelledException();
		//ret should be filled with visual members, or be null.
		//Now attempt to add metadata to each vm
		if(ret != null && ret.length > 0){
			//load attributes
			String  localizedName = MiscIO.getLocalizedFilename(file);
			// A localized name that matches the file name is ignored; a drag name, if present,
			// overrides both.
			if(localizedName.equals(file.getName())) localizedName = null;
			String dname = (String)DRAG_HASHTABLE.get("name");
			String library = (String)DRAG_HASHTABLE.get(LIBRARY_MEMBER);
			System.out.println(ret.length + " " + ret[0] );
			for(int i = 0; i < ret.length; i++){
				boolean isLocked = ret[i].isLocked();
				ret[i].setLocked(false);
				if(localizedName != null) ret[i].setName(localizedName);
				if(dname != null) ret[i].setName(dname); //can be null if a item from the CLIPBOARD is dropped
				if(library != null) ret[i].setValue(LIBRARY_MEMBER,"true",true);
				ret[i].setLocked(isLocked);
			}
			
			
			// The drag table is shared static state and is cleared after each successful import.
			DRAG_HASHTABLE.clear();
			return ret;
		}
		throw new Exception("Sorry, can't read file: " + file.getName());
	}

	 public static VisualMember[] createVisualMember(URL url, FeedbackMonitor pm) throws java.io.IOException,Exception{
			VisualMember[] ret = null;
			String type = MiscIO.getFileType(url,true);
			if(ImageUtilities.supportsReadingFileType(type)){
				String s = url.toString();
				String fileName = s.substring(s.lastIndexOf("/") + 1);
				fileName = MiscIO.getFileNameWithoutSuffix(fileName);
				File file = FileManager.createTempFile(null,fileName, type, true);
				System.out.println("Downloading: " + url + " to " + file);
				MiscIO.downloadURL(url, file,pm);
				if(pm != null && pm.isCancelled()) throw new UserCancelledException();
				VisualMember m = new VisualImage(file, null);
				m.setName(fileName);
				ret = new VisualMember[]{m};
			}else if(type.equals("rtf")){
				DefaultStyledDocument doc = new DefaultStyledDocument();
				InputStream in = url.openStream();
			    try {
			        MiscAWT.getRTFEditorKit().read(in, doc, 0);
			    } catch (IOException e) {
			      in.close();
			    }
				ret = new VisualMember[]{new VisualTextBox(doc)};
			}else if(type.equals("txt") || type.equals("text")){
				ret = new VisualMember[]{new VisualTextBox(MiscIO.readFile(url).toString(), false)};
			}else if(type.equals("zip") || type.equals("jar")){
				throw new Exception("Sorry, can't read file: " + url.toString());
			}else{
				try{
					XMLZipReader r = new XMLZipReader(url, -1L, null, new String[]{"preview"},pm);
					r.read();
					VisualComponent[] c = createVisualComponent(r.getMainTag(), r.resourceMap,false, pm);
					if(c == null) return null;
					VisualMember[] m = new VisualMember[c.length];
					for(int index = 0; index < c.length; index++){
						if(c[index] instanceof VisualCanvas){
							m[index] = ((VisualCanvas)c[index]).convertToVisualMember(true);
						}else if(c[index] instanceof VisualMember){
							m[index] = (VisualMember)c[index];
						}else throw new RuntimeException("I saw a \"" + c[index].getClass().getName() + " and I was expecting a visual member...");
					}
					ret = m;
				}catch(Exception e){ErrorManager.println(e);}
			}
			//ret should be filled with visual members, or be null.
			//Now attempt to add metadata to each vm
			if(ret != null && ret.length > 0){
				//load attributes
				String name = (String)DRAG_HASHTABLE.get("name");
				String library = (String)DRAG_HASHTABLE.get(LIBRARY_MEMBER);
				for(int i = 0; i < ret.length; i++){
					if(name != null) ret[i].setName(name);//can be null if a item from the CLIPBOARD is dropped
					if(library != null) ret[i].setValue(LIBRARY_MEMBER,"true",true);
				}
				DRAG_HASHTABLE.clear();
				return ret;
			}
			throw new Exception("Sorry, can't read file: " + url.toString());
		}

	 /**
	  * Creates visual members from each of the objects given; null entries are skipped.
	  * @param obj the objects to convert
	  * @param pm the feedback monitor, may be null
	  * @return the created members
	  */
	  public static VisualMember[] createVisualMember(Object[] obj, FeedbackMonitor pm) throws Exception{
		Vector v = new Vector();
		for(int i = 0; i < obj.length; i++){
			if(pm != null && pm.isCancelled()) throw new UserCancelledException();
			if(obj[i] == null) continue;
			VisualMember[] m = VisualMember.createVisualMember(obj[i],null);
			for(int index = 0; index < m.length; index++) v.add(m[index]);
		}
		return (VisualMember[])v.toArray(new VisualMember[v.size()]);
	}

	
	/**
		 * Creates visual members from an object: a list, file, member, image, text, paragraph, URL or string.
		 * @param obj the object to convert
		 * @param pm the feedback monitor, may be null
		 * @return the created members
		 */
		public static VisualMember[] createVisualMember(Object obj, FeedbackMonitor pm) throws Exception{
			//filter this object into a visual member.
			if(obj instanceof Object[]){
				Object[] t = (Object[])obj;
					// A one-element array is unwrapped; longer arrays are handled as a List.
					if(t.length != 1){
						Vector v = new Vector(t.length);
						for(int index = 0; index < t.length; index++) v.add(t[index]);
						obj = v;
					}else{
						obj = t[0];
					}		
			}
			
			if(obj == null) throw new NullPointerException("There was no data provided to make a new object.");
			//break down if given a list rather than all at once.
			if(obj instanceof List){
				List list = (List)obj;
				Vector vector = new Vector();
				for(int index = 0; index < list.size(); index++){	
					if(pm != null && pm.isCancelled()) throw new UserCancelledException();
					VisualMember[] m;
					if(list.get(index) instanceof File){
						File file = (File)list.get(index);
						m = createVisualMember(file,pm);
					}else m = createVisualMember(list.get(index),pm);
					for(int j = 0; j < m.length; j++)
						vector.add(m[j]);
				}	
				return (VisualMember[])vector.toArray(new VisualMember[vector.size()]);
			}else if(obj instanceof File && !((File)obj).isDirectory()){
				return createVisualMember((File)obj, pm);
			}else if(obj instanceof VisualMember){
				return new VisualMember[]{(VisualMember)obj};
			}else if(obj instanceof Image){
				BufferedImage bi = ImageUtilities.createBufferedImage((Image)obj);
				VisualImage visualImage = new VisualImage(bi);
				return new VisualMember[]{visualImage};
			}else if(obj instanceof AttributedString){
				Paragraph p = new Paragraph((AttributedString)obj);
				VisualTextBox t = new VisualTextBox(p.createDocument(false));
				t.setTransientValue("pasted from attributed string",Boolean.TRUE);
				return new VisualMember[]{t};
			}else if(obj instanceof Paragraph){
				Paragraph p = (Paragraph)obj;
				VisualTextBox t = new VisualTextBox(p.createDocument(false));
				t.setTransientValue("pasted from attributed string",Boolean.TRUE);
				return new VisualMember[]{t};
			}else if(obj instanceof URL){
				return createVisualMember((URL)obj,null);
			}else if(obj instanceof String){
				String s = (String)obj;
				try{
					String suffix = MiscIO.getSuffix(s);
					// A string with an image suffix is tried as a URL, and its text is used when
					// the URL is malformed or no image loads.
					if(ImageUtilities.supportsReadingFileType(suffix)){
						URL url = new URL(s);
						BufferedImage bi = ImageUtilities.getBufferedImage(url);
						if(bi != null) return new VisualMember[]{new VisualImage(bi)};
					}
				}catch(MalformedURLException e){}
				VisualTextBox t = new VisualTextBox(s, false);
				return new VisualMember[]{t};
			}
			System.err.println(obj.getClass().getName());
			throw new Exception("Unable to create object");
		}

		public static VisualMember createVisualMember(XMLTag tag, Hashtable resourceTable, FeedbackMonitor pm){
			XMLTag type = tag.getTag("type");
			if(type == null) throw new IllegalArgumentException("The XML object provided didn't declare what object type it is.");
			String t = type.getValue().toLowerCase();
			if(pm != null && !pm.isIndeterminate()){
				// Progress is set from the tag's offset from the root, and only while it is under
				// the monitor's maximum.
				int k = XMLTag.getOffsetFromRoot(tag);
				if(k < pm.getMaximum()) pm.setProgress(k);
			}
			if(t.equals("shape")) return new VisualShape(tag, resourceTable, pm); 
			if(t.equals("image")) return  new VisualImage(tag, resourceTable, pm);
			if(t.equals("text")) return new VisualTextBox(tag, resourceTable, pm);
			if(t.equals("group")) return VisualGroup.read(tag, resourceTable, pm);
			if(t.equals("animation")) return VisualAnimationMember.read(tag, resourceTable,pm);
			if(t.equals("box")) return new VisualBox(tag, resourceTable, pm);
			if(t.equals("scroll")) return VisualScrollPane.read(tag, resourceTable, pm);
			throw new IllegalArgumentException("The XML object provided an unsupported type: \"" + t + "\".  I don't know how to interpret this object."); 
		}
		
		/**
		 * Check to see if the an XMLTag type is supported by this method.
		 */
		public static boolean supportsXMLType(String type){
			type = type.toLowerCase();
			if( !(type.equals("shape") || type.equals("group") || type.equals("image") || type.equals("text") || type.equals("box") || type.equals("scroll"))) return false;
			return true;
		}

	protected void translateFill(double dx, double dy) {
		if(this instanceof Fillable){
			Fillable f = (Fillable)this;
			f.setFill(MiscAWT.translate(f.getFill(),dx,dy));
		}
	}

	/**
	 * Translates the geometry of the member by dx/dy, expressed in the member's untransformed space.
	 *
	 * @param dx - the x amount to translate the geomtery of the object.
	 * @param dy - the y amount to translate the geometry of the object.
	 */
	public abstract void translateMember(double dx, double dy);

	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d) throws IOException{
		String lf = java.lang.System.getProperty("line.separator");
		//go through the steps to generate a thumbnail name and resource
		ResourceWriter r = new EncodedResourceWriter(){
			public void encodeResource(OutputStream out) {
				boolean wasCached = isCached();
				ImageFilter[] f = getImageFilter();
				setImageFilter(null);
				Rectangle2D b = MiscAWT.getBounds(new Object[]{VisualMember.this},true);
				setDirty(true);
				BufferedImage image = MiscAWT.paint(new Object[]{VisualMember.this},null,false,false,true);
				setImageFilter(f);
				VisualCanvas canvas = getCanvas();
				Rectangle2D c = canvas.getBounds();
				int nwidth = (int)(b.getWidth() * (d.width / c.getWidth()) );
				int nheight = (int)(b.getHeight() * (d.height / c.getHeight()) );
				BufferedImage resampled = ImageUtilities.createBufferedImage(nwidth,nheight,BufferedImage.TYPE_INT_ARGB, true);
				Graphics2D g = resampled.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_ENABLE);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
				g.drawImage(image,0,0,nwidth,nheight,null);
				g.dispose();
				resampled = VisualMember.this.filterMember(resampled);
				ImageUtilities.writeImage(resampled,out,"png",null);
				resampled.flush();
				if(wasCached) cache();
			}
			public boolean isComparable() {return true;}
		};

		Rectangle2D r2 = MiscAWT.getBounds(new Object[]{this},true);
		

		String tName = getName();
		if(tName == null || tName == "") tName = "visualimage";
		String objName = nameExtension("image",null);
		String sourceName = rm.addUniqueResource(objName, r);
		// substring(6) assumes the resource name has at least six characters.
		String altTag = sourceName.substring(6);
		if(getName() != null) altTag = getName();
		if(getValue(HTMLUtils.KEY_ALTTAG) != null) altTag = (String)getValue(HTMLUtils.KEY_ALTTAG);
		if(altTag.equals(sourceName)) altTag = sourceName.substring(6);
		altTag = HTMLUtils.encode(altTag);

		//check the states and resources
		boolean hasStates = false;
		boolean hasRollOver = false;
		boolean hasMouseDown = false;
		String rollName = nameExtension("image","r");
		String pressedName = nameExtension("image","p");
		setMode(MOUSE_NULL);
		boolean normalModeHasFilter = getImageFilter() != null;
		setMode(MOUSE_ROLLOVER);
		// A rollover image is made when rollover has its own filter, or when the normal filter
		// exists but rollover has none and so must show the unfiltered look.
		if(getImageFilter() != null || (normalModeHasFilter && getImageFilter() == null) ) {
			hasRollOver = true;
			hasStates = true;
			ResourceWriter rollWriter = new EncodedResourceWriter(){
				public void encodeResource(OutputStream out) {
					boolean wasCached = isCached();
					int mode = getMode();
					setMode(MOUSE_ROLLOVER);
					ImageFilter[] f = getImageFilter();
					setImageFilter(null);
					Rectangle2D b = MiscAWT.getBounds(new Object[]{VisualMember.this},true);
					setDirty(true);
					BufferedImage image = MiscAWT.paint(new Object[]{VisualMember.this},null, false, false,true);
					setImageFilter(f);
					VisualCanvas canvas = getCanvas();
					Rectangle2D c = canvas.getBounds();
					int nwidth = (int)(b.getWidth() * (d.width / c.getWidth()) );
					int nheight = (int)(b.getHeight() * (d.height / c.getHeight()) );
					BufferedImage resampled = ImageUtilities.createBufferedImage(nwidth,nheight,BufferedImage.TYPE_INT_ARGB, true);
					Graphics2D g = resampled.createGraphics();
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_ENABLE);
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
					g.drawImage(image,0,0,nwidth,nheight,null);
					g.dispose();
					resampled = VisualMember.this.filterMember(resampled);
					ImageUtilities.writeImage(resampled,out,"png",null);
					resampled.flush();
					setMode(mode);
					if(wasCached) cache();
				}
				public boolean isComparable() {return true;}
			};
			rollName = rm.addUniqueResource(rollName,rollWriter);
		}
		setMode(MOUSE_PRESSED);
		// Pressed states are emitted whenever rollover exists, so the mouse-down swap has its own
		// image.
		if(getImageFilter() != null || (normalModeHasFilter && getImageFilter() == null) || hasRollOver) {
			hasMouseDown = true;
			hasStates = true;
			ResourceWriter pressedWriter = new EncodedResourceWriter(){
				public void encodeResource(OutputStream out) {
					boolean wasCached = isCached();
					int mode = getMode();
					setMode(MOUSE_PRESSED);
					ImageFilter[] f = getImageFilter();
					setImageFilter(null);
					Rectangle2D b = MiscAWT.getBounds(new Object[]{VisualMember.this},true);
					setDirty(true);
					BufferedImage image = MiscAWT.paint(new Object[]{VisualMember.this},null, false, false, true);
					setImageFilter(f);
					VisualCanvas canvas = getCanvas();
					Rectangle2D c = canvas.getBounds();
					int nwidth = (int)(b.getWidth() * (d.width / c.getWidth()) );
					int nheight = (int)(b.getHeight() * (d.height / c.getHeight()) );
					BufferedImage resampled = ImageUtilities.createBufferedImage(nwidth,nheight,BufferedImage.TYPE_INT_ARGB, true);
					Graphics2D g = resampled.createGraphics();
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_ENABLE);
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
					g.drawImage(image,0,0,nwidth,nheight,null);
					g.dispose();
					resampled = VisualMember.this.filterMember(resampled);
					ImageUtilities.writeImage(resampled,out,"png",null);
					resampled.flush();
					setMode(mode);
					if(wasCached) cache();
				}
				public boolean isComparable() {return true;}
			};
			pressedName = rm.addUniqueResource(pressedName,pressedWriter);
		}
		//finish initalizing the mode
		setMode(MOUSE_NULL);
		//check the bounds
		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas.getBounds();
		// Sizes are scaled from canvas units to the export dimension d; e.g. 200 wide on an
		// 800-wide canvas exported at 400 gives 100.
		int nwidth = (int)(r2.getWidth() * (d.width / c.getWidth()) );
		int nheight = (int)(r2.getHeight() * (d.height / c.getHeight()) );
		r2.setFrame(r2.getX(),r2.getY(),nwidth, nheight );

		String ptop = HTMLUtils.formatDouble(100 * (r2.getY() / c.getHeight()) );
		String pleft=  HTMLUtils.formatDouble(100 * (r2.getX() / c.getWidth()) );
		String pwidth=  HTMLUtils.formatDouble(100 * (r2.getWidth() / c.getWidth()) );
		String pheight=  HTMLUtils.formatDouble(100 * (r2.getHeight() / c.getHeight()) );

		if(!hasStates){
			writer.write(lf + offset + "<div id=\"image." + getID() + "\" style=\"position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">" + lf);
			writer.write(offset + "\t");
			Object link = getLink();
			String linkType = getLinkType();
			if(link != null){
				String anchor = HTMLUtils.formatLinking(link, linkType, rm);
				if(anchor != null) writer.write(anchor);
			}
			writer.write("<img id=\"" + getID() + "\" name=\"" + sourceName + "\" src=\"" + sourceName + "\" alt=\"" + altTag + "\" width=\"100%\"  border=\"0\">");
			if(link != null) writer.write("</a>");
			writer.write(lf + lf);
			writer.write(offset + "</div>" + lf);
			writer.write(lf);
		}else{
			// Missing states fall back: rollover to the normal image, pressed to the rollover
			// image.
			if(!hasRollOver) rollName = sourceName;
			if(!hasMouseDown) pressedName = rollName;
			writer.write(lf);
			writer.write(offset + "<div id=\"image." + getID() + "\" style=\"position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:"+pwidth+"%; height:"+pheight+"%;\" " + "onmouseout=swapImage('onmouseout','" + getID() + "','"+sourceName+"') " + "onmouseover=swapImage('onmouseover','" + getID() + "','"+rollName+"') " + "onmousedown=swapImage('onmousedown','" + getID() + "','"+pressedName+"') " + "onmouseup=swapImage('onmouseup','" + getID() + "','"+rollName+"') " + ">" + lf);
			writer.write(offset + "\t");
			Object link = getLink();
			String linkType = getLinkType();
			if(link != null){
				String anchor = HTMLUtils.formatLinking(link, linkType, rm);
				if(anchor != null) writer.write(anchor);
			}
			writer.write("<img id=\"" + getID() + "\" name=\"" + sourceName + "\" src=\"" + sourceName + "\" alt=\"" + altTag + "\" width=\"100%\"  border=\"0\">");
			if(link != null) writer.write("</a>");
			writer.write(lf);
			writer.write(offset + "</div>" + lf);
			writer.write(lf);
		}
	}

	private String nameExtension(String name,String state){
		if(getName() != null) name = getName().toLowerCase();
		String ext = "png";
		// The image is always written as PNG whatever suffix the name has; dots and spaces are
		// removed from the base name.
		if(name.lastIndexOf('.') >= 0) ext = MiscIO.getSuffix(name);
		if(!ext.equalsIgnoreCase("png")) ext = "png";
		name = MiscIO.getFileNameWithoutSuffix(name);
		if(state != null) name = name + state;
		name = MiscIO.replaceText(name,".","",true);
		name = MiscIO.replaceText(name," ","",true);

		return name + "." + ext;
	}

	/**
	 * Writes this member as XML, including the filters of the rollover and pressed modes, the softlinks
	 * and, if active, the drop shadow image.
	 *
	 * @param out the stream to write to
	 * @param offset the offset string to pad the output with whitespace
	 * @param rm the resource manager receiving the shadow image
	 */
	public void outputXML(PrintStream out,String offset,ResourceManager rm){
		//apply any image filters
		int currentMode = getMode();
		setMode(MOUSE_NULL);
		if(this.hashTables != null){
			Integer i = new Integer(MOUSE_ROLLOVER);
			if(hashTables.containsKey(i)){
				setMode(MOUSE_ROLLOVER);
				ImageFilter[] f = getImageFilter();
				if(f != null) {
					out.println(offset + "<key>rolled_filter</key>");
					out.println(offset + XMLUtils.encode(f[0],rm));
				}
			}
			i = new Integer(MOUSE_PRESSED);
			if(hashTables.containsKey(i)){
				setMode(MOUSE_PRESSED);
				ImageFilter[] f = getRealImageFilter();
				if(f != null) {
					out.println(offset + "<key>pressed_filter</key>");
					out.println(offset + XMLUtils.encode(f[0],rm));
				}
			}
		}
		//save the properties
		setMode(currentMode);
		//write out the XML
		long[] slinks = new long[softlinks.size()];
		if(slinks.length > 0){
			for(int i = 0; i < softlinks.size(); i++){
				Object obj = softlinks.get(i);
				if(obj instanceof VisualMember) slinks[i] = ((VisualMember)obj).getID();
				else slinks[i] = ((Number)obj).longValue();
			}
			setValue("softlinks",XMLUtils.toString(slinks));
		}
		super.outputXML(out,offset,rm);
		//should we write the shadow?
		if(isShadowActive()) {
			ResourceWriter shadowWriter = new ResourceWriter() {
				public boolean isComparable() { return true;}
				public void outputResource(OutputStream out) throws IOException {
					// The shadow is written as a grayscale PNG; its color comes from the shadow
					// color when it is painted again.
					PNGImageEncoder e = new PNGImageEncoder(out,new PNGEncodeParam.Gray());
					boolean uncached = false;
					if(cachedShadow == null) {
						uncached = true;
						try {
							cachedShadow = uncache(null,SHADOW_IMAGE_PATH);
						} catch (Exception e2) {
							ErrorManager.println(e2);
							throw new RuntimeException(e2.getMessage());
						}					
					}
					if(cachedShadow == null) throw new NullPointerException("Shadow cache was null.");
					e.encode(cachedShadow);
					// A shadow loaded only for writing is freed again, so the export leaves the
					// memory state unchanged.
					if(uncached)  {
						cachedShadow.flush();
						cachedShadow = null;
					}
				}
			};
			out.println(offset + "<key>shadow</key>");
			String name =  rm.addUniqueResource("shadow.png",shadowWriter);
			out.println(offset + "<string>" + name + "</string>");
		}
	}

	public boolean hasRectangularBounds(){
		AffineTransform t = getTransform();
		//has shear?
		if(Math.abs(t.getShearX()) < .0001 && Math.abs(t.getShearY()) < .0001) return true;
		return false;
	}

	public boolean isTranslationTransform(){
		double[] d = new double[6];
		getTransform().getMatrix(d);
		if( Math.abs(d[0] - 1 ) < .0001 && Math.abs(d[1]) < .0001 && Math.abs(d[2]) < .0001 && Math.abs(d[3] - 1) < .0001 ) return true;
		return false;
	}

	public void removeTransform(){
		Rectangle2D untransformedBounds = getBounds(false);
		Point2D oldP1 = new Point2D.Double(untransformedBounds.getX(),untransformedBounds.getY());
		Point2D oldP2 = new Point2D.Double(untransformedBounds.getX() + untransformedBounds.getWidth(),untransformedBounds.getY());
		Point2D oldP3 = new Point2D.Double(untransformedBounds.getX() ,untransformedBounds.getY() + untransformedBounds.getHeight());
        AffineTransform t = getTransform();
		Point2D newP1 = t.transform(oldP1, null);
		Point2D newP2 = t.transform(oldP2, null);
		Point2D newP3 = t.transform(oldP3, null);
		double width = newP1.distance(newP2);
		double height = newP1.distance(newP3);
		Point2D center = new Point2D.Double(untransformedBounds.getCenterX(),untransformedBounds.getCenterY());
		center = t.transform(center, center);
		// Keeps the center and the transformed side lengths but drops rotation and shear, giving
		// an axis-aligned scale and translate.
		newP1 = new Point2D.Double(center.getX() - width/2.0,center.getY() - height/2.0);
		newP2 = new Point2D.Double(center.getX() + width/2.0,center.getY() - height/2.0);
		newP3 = new Point2D.Double(center.getX() - width/2.0,center.getY() + height/2.0);
		setTransform(AffineTransformUtils.createTransform(oldP1,oldP2,oldP3, newP1,newP2,newP3 ));
	}

	/**
	 * Returns the parent canvas that contains this object.
	 *
	 * @return this parent canvas
	 */
	public VisualCanvas getCanvas() {
		TreeNode p = getParent();
		while(p != null && !(p instanceof VisualCanvas)) p = p.getParent();
		if(p == null) return null;
		return (VisualCanvas)p;
	}

	public Object getLink(){
		String linkType = getLinkType();
		if(linkType == null) return null;
		VisualCanvas canvas = getCanvas();
		if(canvas == null) return null;
		VisualCanvasGroup group = canvas.getCanvasGroup();
		if(group == null) return null;
		if(linkType.equals(Links.LINK_NEXT)) return group.getNextCanvas(canvas);
		if(linkType.equals(Links.LINK_PREVIOUS)) return group.getPreviousCanvas(canvas);
		if(linkType.equals(Links.LINK_FIRST)) return group.getFirstCanvas();
		if(linkType.equals(Links.LINK_LAST)) return group.getLastCanvas();
		// Back and forward links have no target canvas, so the type string itself is returned as
		// the link.
		if(linkType.equals(Links.LINK_BACK)) return linkType; //return an object so that it will be turned into a link type.
		if(linkType.equals(Links.LINK_FORWARD)) return linkType; //return an object so that it will be turned into a link type.
		Object link = super.getLink();
		if(link == null) return null;
		return link;
	}
	
	public void setCursor(Object obj){
		if(obj instanceof Cursor) setValue(CURSOR_KEY, new Integer(((Cursor)obj).getType()));
		else setValue(CURSOR_KEY, obj);
	}

	public java.awt.Cursor getCursor(Point2D p){
		Object c = getValue(CURSOR_KEY);
		if(c == null){
			String linkType = getLinkType();
			if(linkType != null) return Links.getLinksCursor();
			return Cursor.getDefaultCursor();
		}
		if(c instanceof Cursor) return (Cursor)c;
		try{
			return Cursor.getPredefinedCursor(((Integer)c).intValue());
		}catch(IllegalArgumentException e){}
		return Cursor.getDefaultCursor();
	}

	public ImageFilter[] getImageFilter(){
		return getRealImageFilter();
	}
	
	public ImageFilter[] getRealImageFilter(){
		if(this.getValue(FILTER_KEY) != null){
			if(getValue(FILTER_KEY) instanceof ImageFilter) {
				// A single legacy filter is wrapped in an array and stored back, so later reads
				// get the array form.
				setValue(FILTER_KEY, new ImageFilter[]{ (ImageFilter)getValue(FILTER_KEY) }, true);
			}
			return (ImageFilter[])getValue(FILTER_KEY) ;
		}
		return null;
	}

	public boolean isFilterActive(){
		Boolean b = (Boolean)getValue(FILTER_ACTIVE_KEY);
		// Filters are active by default when no flag is stored.
		if(b == null) return true;
		return b.booleanValue();
	}

	public boolean setFilterActive(boolean b){
		return setValue(FILTER_ACTIVE_KEY, Boolean.valueOf(b));
	}

	public ImageFilter[] getRootImageFilter(){
		TreeNode root = getRoot();
		if(root instanceof SelectableObject){
			SelectableObject o = (SelectableObject)root;
			ImageFilter i = (ImageFilter)o.getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
			if(i!=null) return new ImageFilter[]{i};
		}
		return null;
	}

	public ImageFilter[] copyImageFilter(){
		ImageFilter[] org = getRealImageFilter();
		if(org == null) return null;
		ImageFilter[] n = new ImageFilter[org.length];
		for(int i = 0; i < n.length; i++){
			try{
			n[i] = (ImageFilter)org[i].clone();
			}catch(CloneNotSupportedException e){
				e.printStackTrace();
			}
		}
		return n;
	}

	public void setImageFilter(ImageFilter[] f){
		setValue(FILTER_KEY,f, true);
		setDirty(true);
	}
	

	public boolean isDirty(){
		if(getValue(DIRTY_KEY)!=null){
			return ((Boolean)getValue(DIRTY_KEY)).booleanValue();
		}
		return false;
	}
	public void setDirty(boolean b){
		// The dirty flag is marked transient so it is never written out with the member.
		setTransient(DIRTY_KEY,true);
		setValue(DIRTY_KEY,new Boolean(b),true);
		// Any change to the filtered content also invalidates the shadow, which is rendered from
		// the same image.
		if(b) invalidateShadow();
	}

	//filter caching...
	transient int cachedImageMode = -1;
	transient int cachedFlipMode = -1;
	String CACHE_FILTER_KEY = "cache.filter.table";
	private static final int NO_FLIPS = 0;
	private static final int FLIP_HORIZONTAL = 1;
	private static final int FLIP_VERTICAL = 2;
	private static final int FLIP_BOTH = 3;

	 
    /**
     * Returns the filtered image of this member for the given transform, reusing cached images where possible.
     * @param g - the transform the member is drawn with
     * @return cachedimage, or null if the member has no area
     */
	public BufferedImage getFilterCachedImage(AffineTransform g){

		//check to see if we should cache
		synchronized(cachingLock){
		     Hashtable cachedTable = (Hashtable)getTransientValue(CACHE_FILTER_KEY);
		     if(cachedTable == null) cachedTable = new Hashtable();
		     //check to see what the image we SHOULD CACHE says
		     AffineTransform m = getTransform();
		     AffineTransform at = new AffineTransform(g);
		     at.concatenate(m);

		     Rectangle2D rect = at.createTransformedShape(getMemberOutline()).getBounds2D();
		     int w = (int)(rect.getWidth());
		     int h = (int)(rect.getHeight());
		     float r = getRotation();
		     //check the flips....
		     int flipMode = 0;
		     if(m.getScaleX() < 0){
			     if(m.getScaleY() < 0) flipMode = FLIP_BOTH;
			     else flipMode = FLIP_HORIZONTAL;
		     }else{
			     if(m.getScaleY() < 0) flipMode = FLIP_VERTICAL;
			     else flipMode = NO_FLIPS;
		     }
		     // A member with no pixel area has nothing to filter; return null and leave the cache
		     // untouched.
		     if(w <= 0 || h <= 0) return null;
		     //we check to see if we should use cache...
			int mode = getMode();
			// A dirty member clears every cached size, since those files were filtered from older
			// content.
			if(isDirty()){
				cachedTable.clear();
			}else{
				 if(cachedImage != null && cachedFlipMode == flipMode && cachedImageMode == mode){
				 	   if(cachedImage.getWidth() == w && cachedImage.getHeight() == h) return cachedImage;
				 }
			}
				
			//check to see if the class has the bufferedImage that we can immediately use...
			Enumeration kenum = cachedTable.keys();
			while(kenum.hasMoreElements()){
				  CachedImageKey key = (CachedImageKey)kenum.nextElement();
				  if(key.mode == mode && key.w == w && key.h == h && key.r == r && key.flipMode == flipMode){
					//the data provided might be cached elsewhere...
					if(this.cachedImage != null && ( cachedImage.getWidth() != w || cachedImage.getHeight() != h) ){
						ImageUtilities.checkinImage(cachedImage);
						cachedImage = null;						
					}
					try{
						cachedImage = MiscAWT.uncache(this.cachedImage,(File)cachedTable.get(key),null);
						cachedImageMode = mode;
						cachedFlipMode = flipMode;
						return cachedImage;
					}catch(Exception e){
						System.err.println("Error uncaching filtered image although found a match.");
						e.printStackTrace();
					}
				  }
			}
			
			//scan the keys to find if a buffered image that is larger will do...
			kenum = cachedTable.keys();
			while(kenum.hasMoreElements()){
				  CachedImageKey key = (CachedImageKey)kenum.nextElement();
				  // A cached entry can be reused by downsampling when it is at least as large, or
				  // within 2 px in each dimension, with the same mode, rotation and flips.
				  if(key.mode == mode && ((key.w >= w && key.h >= h && key.r == r && key.flipMode == flipMode) || (Math.abs(key.w - w) <= 2) && (Math.abs(key.h -h) <= 2) && key.r == r && key.flipMode == flipMode)){ 
					BufferedImage largerImage = null;
					if(cachedImage != null  && cachedImage.getWidth() == key.w && cachedImage.getHeight() == key.h){
						largerImage = this.cachedImage;
					}else{
						//find the cache that is pretty close to the size we need
						largerImage = ImageUtilities.checkoutImage(key.w,key.h);
						try{
							largerImage = MiscAWT.uncache(largerImage,(File)cachedTable.get(key),null);
						}catch(Exception e){
							System.err.println("Error uncaching larger filtered image.");
							// Any uncache failure abandons reuse and falls through to a full
							// render.
							break; //skip to generating the image from scratch.
						}
					}
					//sub-sample the larger image to give a new image that we know we can work with....
					this.cachedImage = ImageUtilities.checkoutImage(w,h);
					Graphics2D g2 = cachedImage.createGraphics();
					g2.drawImage(largerImage,0,0,w,h,0,0,largerImage.getWidth(),largerImage.getHeight(),null);
					g2.dispose();
					CachedImageKey cik = new CachedImageKey(getID(),w,h,r,flipMode,mode);
					try{
						cachedTable.put(cik, MiscAWT.cache(cachedImage));
						setTransientValue(CACHE_FILTER_KEY,  cachedTable, true);
					}catch(Exception e){
						System.err.println("Error caching filtered image: " + cik.toString());
					}
					cachedImageMode = mode;
					cachedFlipMode = flipMode;
					return this.cachedImage;
				  }
			}
			if(this.cachedImage == null){
				this.cachedImage = ImageUtilities.checkoutImage(w,h);
			}else{
				if(cachedImage.getWidth() != w || cachedImage.getHeight() != h){
					ImageUtilities.checkinImage(cachedImage);
					cachedImage = ImageUtilities.checkoutImage(w,h);
				}
			}
			// This local shadows the field; it refers to the same image until filterMember's
			// result is stored back.
			BufferedImage cachedImage = this.cachedImage;
	
			Graphics2D g2 = cachedImage.createGraphics();
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0,0,cachedImage.getWidth(),cachedImage.getHeight());
			g2.setComposite(AlphaComposite.SrcOver);
			//recompute using the outline rather than the requested rect.
			g2.translate(-rect.getX(), -rect.getY());
			//transform into the requested space
			g2.transform(at);
			//paint in the desired space
			paintMember(g2, false);
			paintMemberChildren(g2, true);
			g2.dispose();
			this.cachedImage = filterMember(cachedImage);
			// Clearing dirty here also keeps later calls reusing this image until the next
			// setDirty(true).
			setDirty(false);
			//now cache the data to disk
			CachedImageKey cik = new CachedImageKey(getID(),w,h,r,flipMode,mode);
			try{
				cachedTable.put(cik, MiscAWT.cache(cachedImage));
				setTransientValue(CACHE_FILTER_KEY,  cachedTable, true);
			}catch(Exception e){
				System.err.println("Error caching filtered image: " + cik.toString());
			}
			cachedImageMode = mode;
			cachedFlipMode = flipMode;
			return cachedImage;
		}
	}

		/**
		 * Cache keys compare by identity because equals and hashCode are not overridden, so
		 * lookups scan the table's keys.
		 */
		class CachedImageKey implements Serializable{
			CachedImageKey(long id, int w, int h, float r, int flipMode, int mode){
				this.id = id; this.w = w; this.flipMode = flipMode; this.h = h; this.r = r; this.mode = mode;
			}
			long id;
			int w,h;
			int mode;
			float r;
			int flipMode;
			public String toString(){ return id + "." + w + "." + h + "." + mode;}
		}

	/**
	 * Runs this object's filters on the image specified.
	 * @param bi the buffered image to filter
	 */
	public BufferedImage filterMember(BufferedImage bi){
		 ImageFilter[] filters = this.getImageFilter();
		 if(filters == null) return bi;
		 for(int i = 0; i < filters.length; i++) {
			filters[i].filter(bi); 
		 }
		 // The filters are cloned here because a later edit to the filter array must not change
		 // lastFilters.
		 lastFilters = filters.clone();
		 return  bi;
	 }
	private ImageFilter[] lastFilters = null;
	
	/* modes */
	/**
	 * The normal rendering mode, when the mouse is not over the object or pressed at the object.
	 */
	public static final int MOUSE_NULL = 0;
	/**
	 * The rendering mode when the mouse has rolled over but has not yet pressed the mouse button at the object.
 	 */
	public static final int MOUSE_ROLLOVER = 1;
	/**
	 * The rendering mode when the mouse rolls over and then also presses the mouse at the object.
	 */
	public static final int MOUSE_PRESSED = 2;
	
	//The rendering mode, as declared above
	int mode = MOUSE_NULL;

	/*
	 * a vector of property keys that are always stored in the normal mode, whatever the current mode is
	 */
	Vector sacredProperties = buildSacredProperties();
	Hashtable hashTables;
	/**
	 * will build the initial sacred properties list.
	 */
	public Vector buildSacredProperties(){
			Vector v = new Vector();
			v.add("link");
			v.add("locked");
			v.add(TRANSFORM_KEY);
			v.add("bounds");
			v.add("name");
			v.add("originalFileName");
			v.add(CLIPPING_SHAPE_VALUE);
			return v;
	}

	/**
	 * gets the current rendering and styling mode.
	 */
	public int getMode(){
		return mode;
	}

	/**
	 * sets the styling and rendering mode
	 * @param mode the mode, one of MOUSE_NULL, MOUSE_ROLLOVER and MOUSE_PRESSED
	 */
	public void setMode(int mode){
		// Changing mode flushes the cached shadow and filtered image through cache(), since both
		// were rendered for the previous mode's properties.
		if(this.mode == mode) return;
		cache();
		this.mode = mode;
	}

	public boolean hasMode(int mode){
		if(mode == MOUSE_NULL) return true; //every member has the normal mode
		if(hashTables != null){
			Integer i = new Integer(mode);
			if(hashTables.containsKey(i)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes properties that hold their default values.
	 */
	public void trimProperties(){
		super.trimProperties();
		if(getTransform().isIdentity()) setValue(TRANSFORM_KEY,null,true);
		if(getShadowOffset() == 25f) setValue("shadow offset",null,true);
		// getShadowTheta returns radians, while 135 here is the default in degrees.
		if(getShadowTheta() == 135f) setValue("shadow angle",null,true);
		if(getShadowDiffusion() == 10f) setValue("shadow blur",null,true);
		// The alpha default 0.5 and the offset default 25 must stay in sync with the getters, or
		// values that were never set would be written out.
		if(getShadowAlpha() == .5) setValue("shadow alpha",null,true);
		if(getShadowColor().equals(defaultShadowColor)) setValue("shadow color",null,true);
		if(!isShadowActive()) setValue("shadow on",null,true);
		if(isVisible()) setValue(VISIBLE_KEY,null,true);
		if(getAlpha() == 1) setValue(ALPHA_KEY,null,true);
		if(!isLocked()) setValue("locked",null,true);
	}

	public AffineTransform getInverseTransform(){
		AffineTransform t = (AffineTransform)this.getValue(VisualMember.TRANSFORM_KEY);
		if(t == null) return new AffineTransform();
		try{
			return t.createInverse();
		}catch(NoninvertibleTransformException e){
			System.err.println("The following error is odd, but not impossible, since we check transform when they're stored to make sure they're invertible.  But transforms are mutable, so it's possible someone transformed an AffineTransform since it put in this object.");
			throw new RuntimeException("The current transform was non-invertible: " + t);
		}
	}

	public boolean setValue(String key, Object obj, boolean ignoreLocked){
		if(key.equals(TRANSFORM_KEY)){
			AffineTransform t = (AffineTransform)obj;
			if(t != null){
				// Every stored transform must be invertible; getInverseTransform, setClipping and
				// translate depend on this.
				if(t.getDeterminant() == 0){
					throw new RuntimeException("This transform has a determinant of zero; this makes it noninvertible: " + t);
				}
			}
		}
		// Outside MOUSE_NULL, every key except the sacred ones goes into a per-mode table keyed by
		// the mode Integer; removing a key there with null lets reads fall back to the normal-mode
		// value again.
		if(mode == MOUSE_NULL){
			return super.setValue(key, obj, ignoreLocked);
		}else{
			if(sacredProperties.contains(key)){
				return super.setValue(key, obj, ignoreLocked);
			}else{
				if(hashTables == null) hashTables = new Hashtable();
				Integer i = new Integer(mode);
				if(!hashTables.containsKey(i)) hashTables.put(i, new Hashtable());
				Object ht = hashTables.get(i);
				while(ht instanceof XMLShell) ht = ((XMLShell)ht).getTable(); //resolve shells
				if(!(ht instanceof Hashtable)){
					ht = new Hashtable();
					hashTables.put(i, ht);
				}
				Hashtable t = (Hashtable)ht;
				if(obj == null){
					t.remove(key);
				}else{
					t.put(key,obj);
				}
			}
		}
		return true;
	}

	public Object getValue(String key){
		// sacredProperties can be null here when this is reached before the field initializer has
		// run or after deserialization, so rebuild it on demand.
		if(sacredProperties == null) sacredProperties = buildSacredProperties();
		// In rollover or pressed mode a key missing from the mode table falls back to the
		// normal-mode value, except FILTER_KEY: a mode with no filter of its own renders
		// unfiltered rather than inheriting the normal filter.
		if(mode != MOUSE_NULL && !sacredProperties.contains(key)){
			//run down the hashtable looking for this key...
			if(hashTables == null) hashTables = new Hashtable();
			Integer i = new Integer(mode);
			if(hashTables.containsKey(i)){
				Object t = hashTables.get(i);
				while(t instanceof XMLShell) t = ((XMLShell)t).getTable(); //resolve shells
				Hashtable t2 = (Hashtable)t;
				Object o = t2.get(key);
				if(o ==  null){
					// The comparison is by reference, so only callers passing the FILTER_KEY
					// constant itself (or an interned equal string) get the no-inheritance
					// behavior.
					if(key == VisualMember.FILTER_KEY) return null; //filters aren't inherited from the normal mode
				}else return o;
			}else{
				if(key == VisualMember.FILTER_KEY) return null; //filters aren't inherited from the normal mode
			}
		}
		return super.getValue(key);
	}

	public void println(){
		String s = "{";
			for(int index = 0; index < softlinks.size(); index++){
				VisualMember m = ((VisualMember)softlinks.get(index));
				s = s + m.getParent().getIndex(m) + " ";
			}
			s = s + "}";
		System.out.println(getParent().getIndex(this) + ": " + s);
	}

	transient Vector softlinks = new Vector();
	long[] softlinkIDs = null;
	transient boolean parsedSoftlinks = false;

	/**
	 * Soft links are links to other visual members that don't have an actual necessity of parent-hood; ie, they aren't REALLY
	 * children, it just kinna looks like they are.  Linking m to this member drops m's previous softlinks and links m
	 * with this member and with every member already softlinked to it.
	 * @param m the visual member to link to
	 */
	public void addSoftlink(VisualMember m){
		if(m == this) return;
		if(m == null) return;
		// IDs read from disk are resolved lazily on first use.
		if(!parsedSoftlinks) parseSoftlinks();
		if(softlinks.contains(m)) return; //already a member
		//remove the links m already has, because we're adding m's links to ourselves...
		if(!m.parsedSoftlinks) m.parseSoftlinks();
		Object[] oldLinks = m.softlinks.toArray();
		for(int i = 0; i < oldLinks.length; i++){
			if(oldLinks[i] instanceof VisualMember) ((VisualMember)oldLinks[i]).removeSoftlink(m);
		}
		m.softlinks.clear();
		softlinks.add(m);
		m.softlinks.add(this);
		//now do any links this guy has....
		for(int i = 0; i < softlinks.size(); i++){
			VisualMember m2 = (VisualMember)softlinks.get(i);
			if(m2 != m && !m2.softlinks.contains(m)){
				m2.softlinks.add(m);
				m.softlinks.add(m2);
			}
		}
	}

	/**
	 * removes a softlink.
	 * @param m the visual member to remove
	 */
	public void removeSoftlink(VisualMember m){
		if(m == this) return;
		if(m == null) return;
		if(!parsedSoftlinks) parseSoftlinks();
		softlinks.remove(m);
		m.softlinks.remove(this);
		//now loop through my softlinks
		for(int i = 0; i < softlinks.size(); i++){
			Object obj = softlinks.get(i);
			if(!(obj instanceof VisualMember)){
				parsedSoftlinks = false;
				parseSoftlinks();
			}
			if(obj instanceof VisualMember){
				VisualMember m2 = (VisualMember)obj;
				if(m2 != m){
					m2.softlinks.contains(m);
				}
			}else{
				System.err.println("Softlink Object was neither a Parsed-Long or a Member: " + obj);
			}
		}
	}

	/*
	 * Removes all softlinks from this object.
	 */
	 public void unSoftlinkAll(){
		if(!parsedSoftlinks) parseSoftlinks();
		//walk backwards, since removing a link shrinks the vector
		for(int i = softlinks.size() - 1; i >= 0; i--){
			Object obj = softlinks.get(i);
			if(!(obj instanceof VisualMember)){
				parsedSoftlinks = false;
				parseSoftlinks();
			}
			if(obj instanceof VisualMember){
				this.removeSoftlink((VisualMember)obj);
			}else{
				System.err.println("Softlink Object was neither a Parsed-Long or a Member: " + obj);
			}
		}
	}

	/**
	 * Checks to see if there is a soft link between this and another object.
	 * @param m the visual member to check
	 */
	public boolean isSoftlinkedTo(VisualMember m){
		if(m == null) return false;
		if(!parsedSoftlinks) parseSoftlinks();
		return softlinks.contains(m);
	}

	public Object[] getSoftLinks(){
		if(!parsedSoftlinks) parseSoftlinks();
		return softlinks.toArray();
	}

	//resolve the stored softlink IDs into members.
	private void parseSoftlinks(){
		if(parsedSoftlinks) return;
		Object[] tlinks = softlinks.toArray();
		// Failed lookups keep the entry as a Long and leave parsedSoftlinks false, so resolution
		// is tried again later.
		boolean failed = false;
		for(int i = 0; i < tlinks.length; i++){
			Object link = tlinks[i];
			if(link instanceof Number){
				Object newlink = this.getObjectID(((Number)link).longValue());
				if(newlink == null){
					failed = true;
				}else{
					// Resolved members are appended, so the list order changes; the loop walks a
					// copy so every entry is visited.
					softlinks.remove(link);
					if(newlink != null) softlinks.add(newlink);
				}
			}
		}
		if(!failed) parsedSoftlinks = true;
	}

	/**
	 * Write ourselves to disk, but turn any softlinks into an array of longs and save that as a variable.
	 */
	protected void writeObjectData(ObjectOutputStream out) throws IOException{
		if(softlinks.size() > 0){
			softlinkIDs = new long[softlinks.size()];
			for(int i = 0; i < softlinks.size(); i++){
				Object obj = softlinks.get(i);
				if(obj instanceof VisualMember){
					VisualMember l = (VisualMember)obj;
					softlinkIDs[i] = l.getID();
				}else{
					softlinkIDs[i] = ((Long)obj).longValue();
				}
			}
		}else softlinkIDs = null;
		// Resetting the flag makes the links resolve again after the write.
		parsedSoftlinks = false;
		out.writeObject(softlinkIDs);
		//write the image filters of each mode
		int mode = getMode();
		setMode(VisualMember.MOUSE_NULL);
		out.writeObject(getRealImageFilter());
		setMode(VisualMember.MOUSE_ROLLOVER);
		out.writeObject(getRealImageFilter());
		setMode(VisualMember.MOUSE_PRESSED);
		out.writeObject(getRealImageFilter());
		setMode(mode);
		super.writeObjectData(out);
	}

	/**
	 * Read ourselves from disk, but create the softlinks only as an array of longs and save that as a variable.
	 */
	protected void readObjectData(ObjectInputStream in) throws IOException,ClassNotFoundException{
		softlinkIDs = (long[])in.readObject();
		if(softlinkIDs != null){
			parsedSoftlinks = false;
			softlinks.clear();
			for(int i = 0; i < softlinkIDs.length; i++) softlinks.add(new Long(softlinkIDs[i]));
		}
		//read the image filters of each mode
		int mode = getMode();
		setMode(VisualMember.MOUSE_NULL);
		setImageFilter((ImageFilter[])in.readObject());
		setMode(VisualMember.MOUSE_ROLLOVER);
		setImageFilter((ImageFilter[])in.readObject());
		setMode(VisualMember.MOUSE_PRESSED);
		setImageFilter((ImageFilter[])in.readObject());
		setMode(mode);
		super.readObjectData(in);

	}
	
	public boolean isBorderActive() {
		Boolean b = (Boolean)getValue(BORDER_ACTIVE_KEY);
		if(b == null) return false;
		return b.booleanValue();
	}

	public void setBorderActive(boolean b) {
		if(b != isBorderActive()) {
			setValue(BORDER_ACTIVE_KEY,new Boolean(b));
		}
	}

	public void setBorder(PaintedStroke stroke) {
		if(stroke != getBorder()) setValue(BORDER_KEY, stroke);
	}

	public PaintedStroke getBorder() {
		return (PaintedStroke) getValue(BORDER_KEY);
	}

	public void paintBorder(Graphics2D g, boolean below) {
		//if below is set, paint as below the object
		if(!isBorderActive()) return;
		PaintedStroke b = getBorder();
		if(b == null) return;
		g = (Graphics2D)g.create();
		g.setComposite(AlphaComposite.SrcOver);
		// The border is always painted with SrcOver, whatever the member's alpha composite is.
		b.paintStoke(g, getBounds(),below);
		g.dispose();
	}
}
