package com.obberex.qt;

import com.t4l.image.ImageUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;

import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.qd.Pict;
import quicktime.qd.PixMap;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.image.GraphicsExporter;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

/**
 * <P>An image backed by an underlying QTJava GWorld.  The underlying GWorld can be accessed via getQDGraphics().
 * The underlying java image is not automatically updated whenever then GWorld changes.  The updateImage() method
 * triggers an update, and it returns a Java image that mimics the appearance of the underlying QT
 * Gworld.
 *
 * To copy the drawings of a QT pict onto this Java image:
 * <pre>
 * 		QTImage qtimg = new QTImage(someDimension);
 * 		Pict pict = new Pict(someQTFile);
 * 		pict.draw(qtimg.getQDGraphics(), qtimg.rect);
 * 		BufferedImage image = qtimg.updateImage();
 * </pre>
 */
public class QTImage {
	
    /**
     * Value of the image property that RecyclableBufferedImage answers with the owner's recycling
     * flag; any other key goes to BufferedImage.
     */
    public static final String RECYCLE_KEY = "recycle";

    /** Paints the given image into the given QDGraphics by passing it through
     * a JPEG encoding and a QuickTime graphics importer.
     */
    public static QDGraphics paintImageInGWorld(BufferedImage img, QDGraphics gw) throws Exception {
	// The image travels as JPEG bytes in memory, so any alpha channel is lost and the result is
	// lossy.
	ByteArrayOutputStream fout = new ByteArrayOutputStream();
	//write out as a jpeg so QuickTime can import it
	ImageUtilities.writeImage(img, fout, "jpg", null);
	fout.close();
	GraphicsExporter grex = new GraphicsExporter(StdQTConstants.kQTFileTypeJPEG);
	QTHandle handle = new QTHandle(fout.toByteArray());
	DataRef dr = new DataRef(handle);
	GraphicsImporter importer = new GraphicsImporter(dr);
	grex.setInputGraphicsImporter(importer);
	// Source and destination rectangles are both the full image size anchored at the origin, so
	// the image is drawn unscaled into the top-left of gw.
	QDRect r = new QDRect(img.getWidth(), img.getHeight());
	grex.drawInputImage(gw, r, r);
	//this stuff cleans up the Quicktime stuff
	handle.disposeQTObject();
	dr.disposeQTObject();
	importer.disposeQTObject();
	grex.disposeQTObject();
	fout.flush();
	return gw;
    }

    /**
     * True when the os.name property contains "MAC" in any case; it chooses the byte order used in
     * updateImage for non-32 pixel formats.
     */
    public static boolean usingMac = System.getProperty("os.name").toUpperCase().indexOf("MAC")!=-1;

	/**
     * <P>Convenience for:
     * <pre>
     * 	QTImage qtimg = new QTImage(pict);
	 * 	return qtimg.updateImage();
     * </pre>
	 */
    public static BufferedImage getImageFromPict(Pict pict) throws Exception {
	// Passing null makes the private constructor allocate its own 32-bit QDGraphics sized to the
	// pict frame.
	QTImage qtimg = new QTImage(pict, null);
	return qtimg.updateImage();
    }
    /**
     * Reported to readers of the image through RECYCLE_KEY by RecyclableBufferedImage.
     */
    boolean recycling = true;
    QDGraphics g;
    BufferedImage image;
    Dimension d;
    QDRect rect;

    /**
     * Releases the native GWorld when the object is collected; it throws if g was never assigned.
     */
    protected void finalize() {
	if (image!=null) image.flush();
	try { g.disposeQTObject(); } catch (QTException e) { e.printStackTrace(); }
    }

    /**
     * <P>Creates a QTImage the size of the pict's frame, backed by a new 32-bit QDGraphics,
     * and draws the pict into it.
     */
    public QTImage(Pict pict) throws QTException {
	// The private constructor already calls initialize, so this second call only reads the same
	// PixMap values again.
	this(pict, (QDGraphics)null);
	this.initialize();
    }

    private QTImage(Pict pict, QDGraphics g) throws QTException {
	// The pict frame may have a non-zero origin; rect keeps that origin and is also the rectangle
	// the pict is drawn into.
	this.rect = pict.getPictFrame();
	d = new Dimension(this.rect.getWidth(), this.rect.getHeight());
	if (g==null) {
	    try {
		this.g = new QDGraphics(32, this.rect);
	    } catch (QTException e) {
		System.err.println("QTImage: Could not create a QDGraphics with the dimensions "+this.rect);
		throw e;
	    }
	} else this.g = g;

	//now draw the pict into the buffers
	drawPict(pict);
	// Must run after g is set, because it caches the PixMap layout that updateImage uses to index
	// qtData.
	this.initialize();
    }

    /**
     * Floor on alpha for the pixel formats that carry alpha; 0 leaves alpha unchanged.
     */
    private int minAlpha = 0;
    public void setMinimumAlpha(int alpha) {
	minAlpha = alpha;
    }

    public void drawPict(Pict pict) throws QTException {
	pict.draw(g, this.rect);
    }

    public QTImage(Dimension d) throws QTException {
	// Zero or negative sizes are rejected here; the (Dimension, QDGraphics) constructor does no
	// such check.
	if (d.width<=0 || d.height<=0) throw new RuntimeException("The dimensions of a QTImage must be positive integers.");
	this.d = new Dimension(d);
	this.rect = new QDRect(0,0,d.width,d.height);
	g = new QDGraphics(32, this.rect);
	this.image = new RecyclableBufferedImage(this, d.width, d.height, BufferedImage.TYPE_INT_ARGB);
	this.initialize();
    }

    /** Creates a new QTImage, using the supplied offset graphics drawing surface. */
    public QTImage(Dimension d, QDGraphics g) throws QTException {
	this.d = new Dimension(d);
	rect = new QDRect(0,0,d.width,d.height);
	if (g==null) {
	    // A depth of 0 is passed here, unlike the 32 used by the other constructors, so the pixel
	    // format and bpp read in initialize may differ.
	    this.g = new QDGraphics(0, rect);
	} else this.g = g;
	image = new RecyclableBufferedImage(this, d.width, d.height, BufferedImage.TYPE_INT_ARGB);
	this.initialize();
    }

    /**
     * Caches the layout of the GWorld's pixels; rl is the row stride in bytes and may be larger
     * than width*bpp because rows can be padded.
     */
    private void initialize() {
	pixMap = g.getPixMap();
	pixelFormat = pixMap.getPixelFormat();
	bpp = pixMap.getPixelSize()/8;
	rl = pixMap.getRowBytes();
    }
    private int pixelFormat;

    /** Returns the QDGraphics image that this QTImage uses to get its data. */
    public QDGraphics getQDGraphics() { return g; }

    private int x=0, y=0, bpp, rl, javaOffset = 0, qtOffset = 0;
    private int[] newArray;
    private boolean reportedOpaquePixel;
    private boolean copiedQTPixMap;
    private PixMap pixMap;

    /**
     * Scratch values for the 16-bit green remapping in updateImage, kept as fields so they are not
     * allocated per pixel.
     */
    int bit8, bit7, bit6, bit5;
    MediaTracker tracker = new MediaTracker(new JPanel());
    boolean addedToTracker = false;
    private byte[] qtData;
    
    /** Updates the internal image from the pixels drawn to the QDGraphics.  Changes drawn to the QDGraphics
     * are not seen in this image until this method is called.
     */
    public BufferedImage updateImage() throws Exception {
	// Only the Pict constructors leave image null; it is created on the first update.
	if (image==null) image = new RecyclableBufferedImage(this, d.width, d.height, BufferedImage.TYPE_INT_ARGB);
	int bandCount = 4;
	synchronized(this.image) {
	    WritableRaster w = null;
	    // The writable tiles stay checked out until the release loop below; w ends up holding the
	    // last tile, which is used only when there is exactly one tile.
	    Point[] pts = this.image.getWritableTileIndices();
	    for(int i = 0; i<pts.length; i++) {
		Point p = pts[i];
		w = this.image.getWritableTile(p.x, p.y);
	    }

	    this.copiedQTPixMap = false;
	    try {
		// Later calls reuse the buffer from the first call. If the copy fails, fresh bytes are
		// fetched instead.
		if (this.qtData!=null) {
		    this.pixMap.getPixelData().copyToArray(0, qtData, 0, this.qtData.length);
		    this.copiedQTPixMap = true;
		}
	    } catch (Exception e) {
		System.err.println("QTImage: The following error occurred while trying to gather the QT image...");
		e.printStackTrace();
	    }
	    if (!this.copiedQTPixMap) qtData = this.pixMap.getPixelData().getBytes();
	    this.x = 0;
	    this.y = 0;
	    this.reportedOpaquePixel = false;
	    // Four ints per pixel in R,G,B,A order, which is the layout setPixels expects for
	    // TYPE_INT_ARGB. Example: 10x10 gives 400 ints.
	    if (this.newArray==null) this.newArray = new int[d.width*d.height*bandCount];
	    int alpha = -1;
	    // One pass per pixel, row by row. x and y are fields, so concurrent calls on the same
	    // QTImage would corrupt each other.
	    while(y<d.height) {
		javaOffset = (y*d.width + x) * bandCount;
		qtOffset = y*rl + x*bpp;
		// For format 32 the source bytes are A,R,G,B. The alpha byte is ignored and every pixel is
		// made opaque.
		if (pixelFormat==32) {	//32-bit ARGB
		    newArray[javaOffset+0] = qtData[qtOffset+1] & 0xFF;	//r
		    newArray[javaOffset+1] = qtData[qtOffset+2] & 0xFF;	//g
		    newArray[javaOffset+2] = qtData[qtOffset+3] & 0xFF;	//b
		    newArray[javaOffset+3] = 255;	//a
		} else if (usingMac) {
		    newArray[javaOffset+0] = qtData[qtOffset+1] & 0xFF;	//r
		    newArray[javaOffset+1] = qtData[qtOffset+2] & 0xFF;	//g
		    newArray[javaOffset+2] = qtData[qtOffset+3] & 0xFF;	//b
		    alpha = qtData[qtOffset] & 0xFF;
		    if (alpha<minAlpha) alpha = minAlpha;
		    newArray[javaOffset+3] = alpha;			//a
		} else if (bpp==2) {
		    // A 16-bit pixel with R:5, G:6, B:5 bits. The byte at offset+1 is signed, so values
		    // above 127 give a negative high part before masking. Example: 0xF800 gives r=248,
		    // g=0, b=0.
		    int bits = qtData[qtOffset+1]*256 + (qtData[qtOffset+0] & 0xFF);
		    newArray[javaOffset+0] = ((bits>>11) & 0x1F)*8;
		    newArray[javaOffset+1] = ((bits>>5 ) & 0x3F)*4;
		    newArray[javaOffset+2] = ((bits>>0 ) & 0x1F)*8;
		    // Rewrites bits 4-7 of the scaled green value by a fixed mapping; the low 4 bits are
		    // kept.
		    bit8 = (newArray[javaOffset+1]>>7) & 0x01;
		    bit7 = (newArray[javaOffset+1]>>6) & 0x01;
		    bit6 = (newArray[javaOffset+1]>>5) & 0x01;
		    bit5 = (newArray[javaOffset+1]>>4) & 0x01;
		    if (bit6==0 && bit5==0) {
			bit6 = 0;
			bit5 = 0;
		    } else if (bit6==1 && bit5==1) {
			bit6 = 0;
			bit5 = 1;
		    } else if (bit6==1 && bit5==0) {
			bit6 = 1;
			bit5 = 0;
		    } else {
			bit6 = 1;
			bit5 = 1;
		    }
		    if (bit6==0 && bit5==1) {
			if (bit7+bit8==1) {
			    bit8 = 1;
			} else {
			    bit8 = 0;
			}
			bit7 = 1-bit7;
		    }
		    newArray[javaOffset+1] = bit8*128 + bit7*64 + bit6*32 + bit5*16 + (newArray[javaOffset+1] & 0x0F);
		    newArray[javaOffset+1] = newArray[javaOffset+1];
		    newArray[javaOffset+3] = 255;
		} else {
		    // Remaining layout is B,G,R,A in byte order.
		    newArray[javaOffset+0] = qtData[qtOffset+2] & 0xFF;	//r
		    newArray[javaOffset+1] = qtData[qtOffset+1] & 0xFF;	//g
		    newArray[javaOffset+2] = qtData[qtOffset+0] & 0xFF;	//b
		    alpha = qtData[qtOffset+3] & 0xFF;
		    if (alpha<minAlpha) alpha = minAlpha;
		    newArray[javaOffset+3] = alpha;			//a
		} 

		x++;
		// Records whether any pixel has non-zero alpha; a fully transparent result is treated as
		// "no alpha present".
		if (newArray[javaOffset+3]>0) reportedOpaquePixel = true;
		if (x==d.width) { x = 0; y++; }
	    }
	    if (!reportedOpaquePixel) {
		// If every alpha is 0, all pixels are made opaque so the image does not come out
		// invisible.
		for(int i = 3; i<newArray.length; i+=4) newArray[i] = 255;
	    }
	    Graphics2D g = this.image.createGraphics();
	    // Fills with a translucent green first; setPixels then overwrites every pixel, so the fill
	    // does not show.
	    g.setColor(new Color(0,255,0,40));
	    g.fillRect(0, 0, this.image.getWidth(), this.image.getHeight());
	    if (pts.length==1) {
		w.setPixels(0, 0, d.width, d.height, newArray);
	    } else {
		this.image.getRaster().setPixels(0, 0, d.width, d.height, newArray);
	    }
	    for(int i = 0; i<pts.length; i++) {
		Point p = pts[i];
		this.image.releaseWritableTile(p.x, p.y);
	    }

	    // The image is registered with the tracker only once; waitForAll then blocks until the
	    // tracker reports it loaded.
	    if (!addedToTracker) {
		this.tracker.addImage(this.image, 0);
		addedToTracker = true;
	    }
	    this.tracker.waitForAll();
	}
	return this.image;
    }

    public BufferedImage getImage() { return this.image; }

    public void setRecycling(boolean recycle) { this.recycling = recycle; }

    static class RecyclableBufferedImage extends BufferedImage {
	final QTImage owner;
	public RecyclableBufferedImage(QTImage image, int width, int height, int type) {
	    super(width, height, type);
	    this.owner = image;
	}

	public Object getProperty(String key) {
	    // Lets consumers check through the standard property lookup whether this image may be
	    // reused.
	    if (key.equals(RECYCLE_KEY)) return new Boolean(owner.recycling);
	    return super.getProperty(key);
	}
    }
}
