/*
 * A floating selection cut out of a parent VisualImage: an Area outline in canvas coordinates, the
 * lifted pixels as this image, and a mask painted black inside the outline. addShape moves the
 * pixels inside a shape out of the parent into this object. commit applies any pending warp or
 * offset and merges those pixels back into the parent. The shape is copied on the way in and out,
 * and changes to it fire SELECTION_AREA_PROPERTY. save writes the mask to a file and uncache reads
 * it back, and serialization keeps only that file and the shape's text form.
 */
package com.t4l.visual;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.WarpImageOp;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ImageSelection extends VisualImage implements Serializable{
    BufferedImage mask;
    Area shape;

    public static final String SELECTION_AREA_PROPERTY = "selection area";

    File maskCache;
    
    /**
     * Reads fields in the order writeObject wrote them, File then shape text, then calls uncache
     * to reload the mask from that file.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
	maskCache = (File)in.readObject();
	String s = (String)in.readObject();
	if (s != null){
	    Shape inputShape = MiscAWT.inputShape(s);
	    shape = new Area(inputShape);
	}
	uncache();
    }
    /**
     * save runs first so the mask is on disk before its File is written; the mask image itself is
     * not serialized.
     */
    private void writeObject(ObjectOutputStream out) throws IOException{
	save();
	out.writeObject(maskCache);
	if (shape == null)
	    out.writeObject(null);
	else{
	    String s = MiscAWT.toString(shape,null);
	    out.writeObject(s);
	}
    }    

    
    public ImageSelection(){
	super();
    }
    public ImageSelection(BufferedImage bi){
	super(bi);
	setShape(new java.awt.Rectangle(0,0,bi.getWidth(),bi.getHeight()));
    }
    
    public void translateMember(double x, double y){
	if (shape != null){
	    shape.transform(java.awt.geom.AffineTransform.getTranslateInstance(x,y));
	    firePropertyChanged(SELECTION_AREA_PROPERTY,"na","na");
	}
	super.translateMember(x,y);
    }
    public ImageSelection(ImageSelection i){
	assign(i);
    }

    public GeneralPath getShape(){
	if (shape == null)
	    return null;
	else
	    return new GeneralPath(shape);
    }
    public boolean hasShape(){
	if (shape != null)
	    return true;
	else
	    return false;
    }
    public Area getShapeArea(){
	if (shape == null)
	    return null;
	else
	    return new Area(shape);
    }
    /**
     * Drops the shape, then erases image and mask to full transparency; the mask is erased using
     * the image's width and height.
     */
    public void clear(){
        BufferedImage bi = getBufferedImage();
	setShape(null);
	if (bi == null)
	    return;
	Graphics2D g = bi.createGraphics();
	g.setComposite(AlphaComposite.Clear);
	g.fillRect(0,0,bi.getWidth(),bi.getHeight());
	g.dispose();

        changeBufferedImage(bi);

	if (mask != null){
	    g = mask.createGraphics();
	    g.setComposite(AlphaComposite.Clear);
	    g.fillRect(0,0,bi.getWidth(),bi.getHeight());
	    g.dispose();
	}
    }
    /**
     * XOR with the canvas bounds selects what lies in the canvas but outside the old shape. With a
     * 100x100 canvas and an old 20x20 square at (10,10), the result is the canvas minus that
     * square. clear and addShape then lift those pixels from the parent.
     */
    public void invert(Area oldShape){
	VisualImage vi = (VisualImage)getParent();
	VisualCanvas vc = (VisualCanvas)vi.getParent();
	Area area = new Area(vc.getBounds());
	area.exclusiveOr(oldShape);

	// keep the inverted selection inside the canvas
	area.intersect(new Area(vc.getBounds()));

	clear();
	addShape(area);
	clearCache();
	clearCachedShapes();
    }
    public void selectAll(){
	VisualImage vi = (VisualImage)getParent();
	VisualCanvas vc = (VisualCanvas)vi.getParent();
	clear();
	addShape(vc.getBounds());
	clearCache();
	clearCachedShapes();

    }
    /**
     * The source is cached for the copy and, if it was not cached before, both objects are
     * uncached afterwards to restore that state. The Area is copied because translateMember
     * transforms it in place.
     */
    public void assign(Object obj){
	ImageSelection i = (ImageSelection)obj;
	boolean wasCached = i.isOriginalCached();
	i.cache();
	super.assign(obj);
	if (i.shape != null)
	    shape = new Area(i.shape);
	else
	    shape = null;
	if (!wasCached){
	    uncache();
	    i.uncache();	    
	}
	firePropertyChanged(SELECTION_AREA_PROPERTY,"na","na");
    }
    public Object clone(){
	return new ImageSelection(this);
    }
    public void clearCachedShapes(){
    }
    public void setShape(Shape s){
	Area area = null;
	if (s instanceof Area)
	    area = (Area)s;
	else if (s != null)
	    area = new Area(s);

	setShape(area);

    }
    /**
     * Rebuilds the mask: the old one goes back to the pool, and a new one the size of the current
     * image is filled with the shape, shifted by minus the bounds origin so canvas coordinates
     * land on image pixels. Needs a current image whenever area is not null.
     */
    public void setShape(Area area){
	if (area == null){
	    boolean changed = shape != null;
	    shape = null;
	    if (changed)
		firePropertyChanged(SELECTION_AREA_PROPERTY,"na","na");
	    return;
	}
	shape = (Area)area.clone();

	ImageUtilities.checkinImage(mask);
	BufferedImage bi = getBufferedImage();
	mask = ImageUtilities.checkoutImage(bi.getWidth(),bi.getHeight(),bi.getType());
	Graphics2D g = mask.createGraphics();
	g.setComposite(AlphaComposite.Clear);
	g.fillRect(0,0,mask.getWidth(),mask.getHeight());
	g.setComposite(AlphaComposite.SrcOver);
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			   RenderingHints.VALUE_ANTIALIAS_OFF);

	g.setColor(Color.black);
	g.translate(-getBounds().getX(),-getBounds().getY());
	g.fill(shape);

	g.dispose();
	firePropertyChanged(SELECTION_AREA_PROPERTY,"na","na");
    }
      
    protected void finalize(){
	ImageUtilities.checkinImage(mask);
	super.finalize();
    }
    /**
     * Lifts the pixels inside shape out of the parent image, but only when no shape exists yet;
     * otherwise it only copies the parent's transform and refreshes caches. Example: parent at
     * (100,50) and shape rectangle (120,60,30,20) give a 30x20 mask and image, pixels cut from
     * (20,10) of the parent image, and bounds (120,60,30,20).
     */
    public void addShape(Shape shape){


	boolean wasCached = isOriginalCached();

	if (mask != null)
	    uncache();

	Area newArea = new Area(shape);

	VisualImage vi = (VisualImage)getParent();
	// The shape arrives in canvas coordinates, and these offsets convert it to parent-image
	// pixels.
	double dx = -vi.getBounds().getX();
	double dy = -vi.getBounds().getY();
	
	if (Math.abs(dx) > 0.00001 || Math.abs(dy) > 0.00001)
	    newArea.transform(AffineTransform.getTranslateInstance(dx,dy));
	

	if (this.shape == null){
	    Rectangle r = newArea.getBounds();
	    mask = ImageUtilities.createBufferedImage(r.width,r.height,
						      BufferedImage.TYPE_INT_ARGB,true);
	    BufferedImage bi = ImageUtilities.createBufferedImage(r.width,r.height,
								  BufferedImage.TYPE_INT_ARGB,true);
	    if (OSTricks.usingTiger)
		ImageUtilities.prepImageForTiger(mask);

	    Graphics2D g = mask.createGraphics();
	    g.setColor(Color.black);
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			       RenderingHints.VALUE_ANTIALIAS_OFF);
	    g.translate(-r.x,-r.y);
	    if (shape instanceof GeneralPath){
		g.translate(dx,dy);
		g.fill(shape);
		g.translate(-dx,-dy);
	    }else
		g.fill(newArea);
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			       RenderingHints.VALUE_ANTIALIAS_ON);
	    g.dispose();
	    
	    boolean wasVICached = vi.isOriginalCached();

	    BufferedImage parentImage = vi.getBufferedImage();

	    if (OSTricks.usingTiger)
		ImageUtilities.prepImageForTiger(parentImage);
	    
	    if (OSTricks.usingTiger)
		ImageUtilities.prepImageForTiger(bi);
	    
	    g = bi.createGraphics();
	    
	    g.setComposite(AlphaComposite.DstOut);
	    
	    g.drawImage(mask,r.x,r.y,null);
	    
	    g.setComposite(AlphaComposite.SrcOver);
	    
	    g.drawImage(mask,0,0,null);
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			       RenderingHints.VALUE_ANTIALIAS_OFF);
	    g.translate(-r.x,-r.y);
	    if (shape instanceof GeneralPath){
		g.translate(dx,dy);
		g.fill(shape);
		g.translate(-dx,-dy);
	    }else
		g.fill(newArea);
	    
	    // SrcIn keeps the parent's pixels only where the filled outline has alpha. The translation
	    // still in force shifts the parent so its pixel (r.x,r.y) lands at (0,0).
	    g.setComposite(AlphaComposite.SrcIn);
	    g.drawImage(parentImage,0,0,null);
	    
	    g.dispose();
	    
	    if (OSTricks.usingTiger)
		ImageUtilities.prepImageForTiger(parentImage);
	    
	    g = parentImage.createGraphics();	
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			       RenderingHints.VALUE_ANTIALIAS_OFF);
	    // DstOut with the mask at (r.x,r.y) erases the lifted pixels from the parent, leaving a
	    // transparent hole.
	    g.setComposite(AlphaComposite.DstOut);
	    g.drawImage(mask,r.x,r.y,null);
	    
	    g.dispose();
	    
            vi.setBufferedImage(parentImage);

	    if (wasVICached)
		vi.cacheOriginal();
	    
	    newArea.transform(AffineTransform.getTranslateInstance(vi.getBounds().getX(),
								   vi.getBounds().getY()));
	    
            ImageUtilities.coerceImage(bi);
	    Rectangle newBounds = newArea.getBounds();
            
	    setBufferedImage(bi);
	    setBounds(newBounds);

            this.shape = newArea;
        
	    firePropertyChanged(SELECTION_AREA_PROPERTY,"na","na");
	}
	setTransform(vi.getTransform());

	// The mask changed, so the file copy is dropped; caching is redone only if it was on at entry.
	clearCache();
	if (wasCached)
	    cache();

	resampleCachedPreview(true);

    }
    private void clearCache(){
	maskCache = null;
    	setDirty(true);
    }
    /**
     * Does nothing without a parent. Otherwise it applies the pending transform, resets opacity to
     * full and merges this selection into the parent.
     */
    public void commit(){
	VisualImage vi = (VisualImage)getParent();
	if (vi == null)
	    return;
	commitTransform();
	setAlpha(1.0f);
	vi.merge(new VisualMember[] { this },true,true);
	
    }
    /**
     * Acts only when the transient UNCOMMITTED_TRANSFORM is a WarpImageOp, and in that case
     * removes both transient values once applied.
     */
    public void commitTransform(){
	BufferedImage filtered = null;
	Object obj = getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM);
	if (obj instanceof WarpImageOp){
	    WarpImageOp op = (WarpImageOp)obj;
	    if (op.isIdentity() || op.isOnlyTranslation()){
		Point2D p = (Point2D)getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET);
		Rectangle2D r = getBounds();
		// A pure move translates by the gap between the stored offset and the current origin:
		// bounds at (40,30) and offset (55,25) give translate(15,-5).
		double dx = -r.getX() + p.getX();
		double dy = -r.getY() + p.getY();
		translate(dx,dy);
	    }else{
		// The image is warped into a new pooled image sized by op.getBounds, and the old one goes
		// back to the pool. The bounds become r shifted by the offset, and the transform resets to
		// identity because the warp is now in the pixels.
		BufferedImage bi = getBufferedImage();
		Rectangle r = op.getBounds(bi);
		filtered = ImageUtilities.checkoutImage(r.width, r.height,
							BufferedImage.TYPE_INT_ARGB,
							true);	
		op.filter(bi,filtered);	
		setBufferedImage(filtered);
		ImageUtilities.checkinImage(bi);	    
		
		Rectangle2D newBounds = r;
		Point2D p = (Point2D)getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET);
		if (p != null){
		    newBounds = new Rectangle2D.Double(r.getX()+p.getX(),
						       r.getY()+p.getY(),
						       r.getWidth(), r.getHeight());
		    
		}
		setBounds(newBounds);
		setTransform(new AffineTransform());
	    }
	
	    setTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM,null);
	    setTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET,null);
	}
    }
    /**
     * Writes the mask to a file only if no file copy exists yet. Failures are logged and rethrown
     * as a RuntimeException carrying only the message.
     */
    public void save(){
	if (maskCache == null && mask != null){
	    try{
		maskCache = MiscAWT.cache(mask);
	    }catch(Exception e){
		ErrorManager.println(e);
		throw new RuntimeException(e.getMessage());
	    }
	}
	super.save();
    }
    public void uncache(){	
	if (mask == null){
	    try{
		if (maskCache != null)
		    mask = MiscAWT.uncache(null,maskCache,null);
	    }catch(Exception e){
		ErrorManager.println(e);
		throw new RuntimeException(e.getMessage());
	    }
	}
	super.uncache();
    }
}
