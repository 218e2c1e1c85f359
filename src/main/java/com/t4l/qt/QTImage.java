/*
 * Wraps a QuickTime QDGraphics offscreen buffer and turns its pixel bytes into Java INT_ARGB
 * BufferedImages. The constructors create or adopt the graphics and then call initialize, which
 * caches the pixel map, its pixel format, bytes per pixel and row stride. updateImage copies the
 * native pixel bytes into a reused byte array and decodes each pixel according to the cached
 * format. It applies the minimum alpha and optional horizontal mirroring, makes an image with no
 * opaque pixel fully opaque, and stores the result in the target image. Static helpers draw a Java
 * image into a QDGraphics and render a Pict into a new BufferedImage.
 */
package com.t4l.qt;

import com.t4l.Closet;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.reflect.Reflection;

import java.awt.Dimension;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.qd.Pict;
import quicktime.qd.PixMap;
import quicktime.qd.QDConstants;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsExporter;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedData;

/**
 * An image which leverages native images from QuickTime.
 */
public class QTImage {

    /**
     * Encodes the image as JPEG in memory, hands the bytes to a QuickTime graphics importer
     * through a handle-backed data reference, and lets an exporter draw it into qdg at the image's
     * size; JPEG carries no alpha channel, so transparency is not kept.
     */
    public static QDGraphics paintImageInGWorld(BufferedImage image, QDGraphics qdg) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageUtilities.writeImage(image, baos, "jpg", null);
        baos.close();

        GraphicsExporter exporter = new GraphicsExporter(1246774599);  // 'JPEG'
        QTHandle qth = new QTHandle(baos.toByteArray());
        DataRef dataRef = new DataRef(qth);
        GraphicsImporter importer = new GraphicsImporter(dataRef);
        exporter.setInputGraphicsImporter(importer);


        QDRect r = new QDRect(image.getWidth(), image.getHeight());
        exporter.drawInputImage(qdg, r, r);
        // The native handle, data reference, importer and exporter are released once drawing is
        // done; only qdg is returned.
        qth.disposeQTObject();
        dataRef.disposeQTObject();
        importer.disposeQTObject();
        exporter.disposeQTObject();
        baos.flush();

        return qdg;
    }
    

    /**
     * True when the os.name property contains "MAC" in any letter case.
     */
    public static boolean usingMac = System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1;


    QDGraphics graphics;
    Dimension dimension;
    QDRect rect;

    /**
     * Renders the Pict at the given dimension, or at its own frame size when dimension is null;
     * more than 4,000,000 pixels is rejected, so 2000x2000 passes while 2001x2000 throws.
     */
    public static BufferedImage getImageFromPict(Pict pict, Dimension dimension) throws Exception {

        // Reject images that are too large before allocating the Java image.
        QTImage qtImage = new QTImage(pict, null, dimension);
        if(dimension == null) dimension = qtImage.dimension;
        long totalPixels = dimension.width * dimension.height;
        if(totalPixels > 4000000L) {
            throw new RuntimeException("This image is too large (" + qtImage.dimension.width + "x" + qtImage.dimension.height + ").  Please use a smaller image.");
        }

        try {
            BufferedImage image = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_ARGB);
            qtImage.updateImage(image);
            return image;
        } catch(OutOfMemoryError e) {
            System.err.println("dimensions: " + dimension);
            throw e;
        }
    }


    /**
     * Releases the native graphics and pixel map when this object is collected; each release has
     * its own try so one failure does not skip the other.
     */
    protected void finalize() {
        try {
            graphics.disposeQTObject();
        } catch(QTException e) {
            e.printStackTrace();
        }
        try {
            pixMap.disposeQTObject();
        } catch(QTException e) {
            e.printStackTrace();
        }
    }



	public QTImage(Pict pict) throws QTException {
		this(pict, null, null);
        initialize();
	}



    /**
     * With no dim the Pict's own frame rectangle is used as is; otherwise a rectangle at the
     * origin with dim's size is built. A new 32-bit ARGB graphics is created unless one is
     * supplied, and the Pict is drawn into it immediately.
     */
    private QTImage(Pict pict, QDGraphics graphics, Dimension dim) throws QTException {
        if(dim == null) {
            rect = pict.getPictFrame();
            dimension = new Dimension(rect.getWidth(), rect.getHeight());
        }
        else {
            dimension = new Dimension(dim.width, dim.height);
            rect = new QDRect(0, 0, dimension.width, dimension.height);
        }
        if(graphics == null) {
            try {
                this.graphics = new QDGraphics(QDConstants.k32ARGBPixelFormat, rect);
            } catch(QTException e) {
                System.err.println("QTImage: Could not create a QDGraphics with the dimensions " + rect);
                throw e;
            }
        } else {
            this.graphics = graphics;
        }
        drawPict(pict);
        initialize();
    }

    private int minAlpha = 0;
    /**
     * Sets a floor for the alpha read from 32-bit formats in updateImage; e.g. 255 makes every
     * pixel fully opaque, while 0 leaves alpha as QuickTime stored it.
     */
    public void setMinimumAlpha(int alpha) {
        this.minAlpha = alpha;
    }

    public void drawPict(Pict pict) throws QTException {
        pict.draw(graphics, rect);
    }





	/**
	 * Rejects a zero or negative width or height with a RuntimeException before any native
	 * graphics is allocated.
	 */
	public QTImage(Dimension d) throws QTException {
		if(d.width > 0 && d.height > 0) {
            dimension = new Dimension(d);
            rect = new QDRect(0, 0, d.width, d.height);
            graphics = new QDGraphics(QDConstants.k32ARGBPixelFormat, rect);
            initialize();
		} else {
			throw new RuntimeException("The dimensions of a QTImage must be positive integers.");
		}
	}



	/**
	 * Adopts gr when given; otherwise it creates graphics with pixel format 0. Unlike the
	 * single-argument constructor, it does no size check.
	 */
	public QTImage(Dimension d, QDGraphics gr) throws QTException {
		dimension = new Dimension(d);
        rect = new QDRect(0, 0, d.width, d.height);
        if(gr == null) {
            graphics = new QDGraphics(0, rect);
        }
        else {
            graphics = gr;
        }

		initialize();
	}



	/**
	 * Must run after graphics is set; bpp is the pixel size in bytes (32 bits gives 4, 24 gives
	 * 3), and rl is the pixel map's row stride in bytes, so updateImage addresses rows by rl
	 * rather than by width times bpp.
	 */
	private void initialize() {

		pixMap = graphics.getPixMap();
		pixelFormat = pixMap.getPixelFormat();
        bpp = pixMap.getPixelSize() / 8;
        rl = pixMap.getRowBytes();
	}
	
	
	
	public QDGraphics getQDGraphics() { return graphics; }

    BufferedImage internalImage;
    /**
     * Lazily allocates one image that is refilled on every call; on failure the error is logged
     * once, null is returned, and the next call allocates a fresh image.
     */
    public BufferedImage getImage() {

        if(internalImage == null) {
            internalImage = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_ARGB);
        }

        try {
            updateImage(internalImage);
        }
        catch(Exception e) {
            ErrorManager.printOnce(e);
            internalImage = null;
        }
        return internalImage;
    }


    /**
     * When set, updateImage mirrors each row, so column x is written at column width - x - 1.
     */
    boolean flipHorizontal = false;
    public void setFlipHorizontal(boolean b) { flipHorizontal = b; }
    public boolean isFlipHorizontal() { return flipHorizontal; }


	// Instance variables used by updateImage below
    private int pixelFormat;
    /**
     * Copy of the native pixel bytes; it is allocated from the pixel map on the first update and
     * then reused, with later updates copying into it.
     */
    private byte[] qtData;
    private int x = 0;
    private int y = 0;
    private int bpp;
    private int offset;
    private int rl;
    private int qtEnd;
    private int pixel;
    private int javaOffset = 0;
    private int qtOffset = 0;
    /**
     * Set when any pixel has a nonzero alpha; if it stays false the whole image is made opaque.
     */
    private boolean reportedOpaquePixel;
    private boolean copiedQTPixMap;
	private PixMap pixMap;
    int bit8;
    int bit7;
    int bit6;
    int bit5;


    /**
	 * This method gets an image from QuickTime indistinguishable to the
     * client from any other Java image.
	 */
	public void updateImage(BufferedImage image) {

        // The target must be non-null and of type INT_ARGB, because decoded pixels are written as
        // packed ARGB ints.
        if(image == null) throw new NullPointerException();
        int imageType = image.getType();
        if(imageType != BufferedImage.TYPE_INT_ARGB) {
            throw new IllegalArgumentException("This method is only designed to work with BufferedImages of type INT_ARGB.  Illegal type " + Reflection.nameStaticField(BufferedImage.class, new Integer(image.getType())));
        }

		// Only one thread may fill a given image at a time.
		synchronized(image) {

			// Gather data from QuickTime
            copiedQTPixMap = false;
			try {
                // Fast path: refill the existing array in place; on the first call, or if the copy
                // throws, a fresh byte array is fetched from the pixel map instead.
                if(qtData != null) {
                    pixMap.getPixelData().copyToArray(0, qtData, 0, qtData.length);
                    copiedQTPixMap = true;
                }
			} catch(Exception e) {
				System.err.println("QTImage: The following error occurred while trying to gather the QT image...");
				e.printStackTrace();
			}
            if(!copiedQTPixMap) {
                RawEncodedData data = pixMap.getPixelData();
                qtData = data.getBytes();
            }

            // Convert the QuickTime bytes into ARGB integers
            int b = 0;
            int a = 0;
			int g = 0;
            int r = 0;
            x = 0;
            y = 0;
            reportedOpaquePixel = false;

            offset = qtData.length - dimension.width * dimension.height * bpp;

            // Scratch array of width times height ints, taken from Closet and handed back through
            // putIntArray once the image has been written.
            int[] jData = Closet.getIntArray(dimension.width * dimension.height);

            boolean debug = Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK);

            if(debug) System.out.println("Pixel format: " + Reflection.nameStaticField(quicktime.qd.QDConstants.class, new Integer(pixelFormat)));

            // A single loop walks pixels in row-major order; x advances each pass and wraps to 0
            // at the width while y moves to the next row.
            while (y < dimension.height) {

                if(flipHorizontal) {
                    javaOffset = (dimension.width * y) + dimension.width - x - 1;
                }
                else {
                    javaOffset = (dimension.width * y) + x;
                }
                // For width 100, rl 416 and bpp 4, pixel (2, 1) starts at byte 416 + 8 = 424; with
                // flipping its Java index is 100 + 100 - 2 - 1 = 197.
                qtOffset = y * rl + x * bpp;

                // Byte order depends on the native format; the 24-bit formats have no alpha byte
                // and get 255. An unrecognized format is logged once and reuses the previous
                // pixel's values, which start at 0.
                if(pixelFormat == QDConstants.k32ARGBPixelFormat) {
                    a = Math.max(minAlpha, (qtData[qtOffset + 0] & 0xFF));
    				r = (qtData[qtOffset + 1] & 0xFF);
					g = (qtData[qtOffset + 2] & 0xFF);
                    b = (qtData[qtOffset + 3] & 0xFF);
                }
                else if(pixelFormat == QDConstants.k32ABGRPixelFormat) {
    				a = Math.max(minAlpha, (qtData[qtOffset + 0] & 0xFF));
                    b = (qtData[qtOffset + 1] & 0xFF);
    				g = (qtData[qtOffset + 2] & 0xFF);
                    r = (qtData[qtOffset + 3] & 0xFF);
				}
                else if(pixelFormat == QDConstants.k32BGRAPixelFormat) {
                    b = (qtData[qtOffset + 0] & 0xFF);
                    g = (qtData[qtOffset + 1] & 0xFF);
                    r = (qtData[qtOffset + 2] & 0xFF);
                    a = Math.max(minAlpha, (qtData[qtOffset + 3] & 0xFF));
                }
                else if(pixelFormat == QDConstants.k32RGBAPixelFormat) {
                    r = (qtData[qtOffset + 0] & 0xFF);
                    g = (qtData[qtOffset + 1] & 0xFF);
                    b = (qtData[qtOffset + 2] & 0xFF);
                    a = Math.max(minAlpha, (qtData[qtOffset + 3] & 0xFF));
                }
                else if(pixelFormat == QDConstants.k24BGRPixelFormat) {
                    b = (qtData[qtOffset + 0] & 0xFF);
                    g = (qtData[qtOffset + 1] & 0xFF);
                    r = (qtData[qtOffset + 2] & 0xFF);
                    a = 0xFF;
                }
                else if(pixelFormat == QDConstants.k24RGBPixelFormat) {
                    r = (qtData[qtOffset + 0] & 0xFF);
                    g = (qtData[qtOffset + 1] & 0xFF);
                    b = (qtData[qtOffset + 2] & 0xFF);
                    a = 0xFF;
                } else {
                    String s = Reflection.nameStaticField(QDConstants.class, new Integer(pixelFormat));
                    ErrorManager.printOnce("Unrecognized pixel format: " + s + " (" + pixelFormat + ")");
                }

                // Packs the channels as 0xAARRGGBB, e.g. a=255, r=16, g=32, b=48 gives 0xFF102030.
                jData[javaOffset] = (a << 24) + (r << 16) + (g << 8) + b;

                x++;
                if (a > 0) reportedOpaquePixel = true;
				if (x == dimension.width) {
					x = 0;
					y++;
				}
			}


            // If there were no opaque pixels in the image, then make the whole thing opaque.
			if (!reportedOpaquePixel) {
                if(debug) System.out.println("QTImage: no opaque pixels found, so I'm making them all opaque");
				for (int i = 0; i < jData.length; i++) {
                    // Keeping the low 24 bits and subtracting 0x1000000 sets the top byte to 0xFF,
                    // e.g. 0x00123456 becomes 0xFF123456, making the pixel fully opaque.
                    jData[i] = (jData[i] & 0xFFFFFF) - 0x1000000;
				}
			}

            // Writes all pixels in one call; jData may be longer than width times height, but only
            // that many elements are read.
            image.getRaster().setDataElements(0, 0, dimension.width, dimension.height, jData);
            Closet.putIntArray(jData);

            // Make sure the image has actually finished loading.
            tracker.addImage(image, 0);
			try {
                tracker.waitForAll();
            } catch (Exception e) {
                System.err.println("An exception occurred while waiting for an image to load.");
                e.printStackTrace();
            }
            tracker.removeImage(image);

		}
	}

    /**
     * MediaTracker requires a Component, so an unshown JPanel serves as its owner.
     */
    MediaTracker tracker = new MediaTracker(new JPanel());
}
