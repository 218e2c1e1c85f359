/*
 * Reads TIFF data through Batik's decoder into an ARGB image, and writes a Paintable out as an
 * uncompressed TIFF. The written file's pixel size and XResolution/YResolution tags come from
 * roaming preferences under the "tiffimagetoolkit." prefix. Every reading entry point funnels into
 * createImage(InputStream) after a file-type check. Writing to a File opens a stream and delegates
 * to the OutputStream overload, turning any failure into a message string. The editor field is
 * created lazily by getEditor and consulted at the start of each write.
 */
package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.TiffImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

import org.apache.batik.ext.awt.image.codec.FileCacheSeekableStream;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFDecodeParam;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFEncodeParam;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFField;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFImageDecoder;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFImageEncoder;

/**
 * Understands tiff files using the Batik classes.
 * <br/><br/>
 * Stores the following persistent metadata:
 * <ol>
 * <li><code>tiffimagetoolkit.tiff_width</code>: The physical print width (NOT number of pixels)</li>
 * <li><code>tiffimagetoolkit.tiff_height</code>: The physical print height (NOT number of pixels)</li>
 * <li><code>tiffimagetoolkit.tiff dimension units</code>: inches or cm</li>
 * <li><code>tiffimagetoolkit.tiff_resolution</code>: number converting between pixels and inches</li>
 * <li><code>tiffimagetoolkit.tiff resolution units</code>: inches or cm</li>
 * </ol>
 */
public class TiffImageToolkit implements ImageToolkit {
    ImageToolkitEditor editor;

    /**
     * True on a 1.3 runtime. Then readable lists no types and every createImage call returns null,
     * since each one reaches a check of this flag.
     */
    private static final boolean readingDisabled = System.getProperty("java.version").startsWith("1.3"); 

    public static final String[] readable = getReadableTypes();

    private static String[] getReadableTypes() {
        if (readingDisabled) return new String[0];
        return new String[] { "tiff", "tif" };
    }

    public static final String[] writeable = new String[] { "tif" };

    /**
     * Suffixes of preference keys. Each is read with "tiffimagetoolkit." prepended, e.g.
     * "tiffimagetoolkit.tiff_width".
     */
    public static String TIFF_WIDTH = "tiff_width";

    public static String TIFF_HEIGHT = "tiff_height";

    public static String TIFF_DIMENSION_UNIT = "tiff dimension units";

    public static String TIFF_RESOLUTION = "tiff_resolution";

    public static String TIFF_RESOLUTION_UNIT = "tiff resolution units";

    public static String TIFF_UNIT_INCHES = "inches";

    public static String TIFF_UNIT_CM = "cm";

    public static String TIFF_PREVIEW = "previewmode";

    public Image createImage(String filename, String expectedFileType) throws Exception {
        return createImage(new File(filename), expectedFileType);
    }

    public  Image createImage(File f, String expectedFileType) throws Exception {
        // A null type skips the check. Otherwise only "tif" or "tiff" proceed, and any other type
        // yields null rather than an exception.
        if (expectedFileType != null && (!(expectedFileType.equals("tif") || expectedFileType.equals("tiff")))) {
            return null;
        }

        return createImage(new FileInputStream(f));
    }

    public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception {
        if(readingDisabled) return null;

        // Unlike the File overload, this one accepts only "tif" (or null), so "tiff" returns null
        // here.
        if (expectedFileType != null && (!expectedFileType.equals("tif"))) {
            return null;
        }
        return createImage(new ByteArrayInputStream(array, offset, length));
    }

    public Image createImage(byte[] array, String expectedFileType) throws Exception {
        // Reads the whole array; a null array throws NullPointerException at array.length.
        return createImage(array, 0, array.length, expectedFileType);
    }

    public Image createImage(InputStream in) throws Exception {
        if(readingDisabled) return null;

        // Wraps the stream in Batik's seekable cache so the TIFF decoder can move back and forth
        // within it.
        final FileCacheSeekableStream stream = new FileCacheSeekableStream(in);
        final TIFFDecodeParam param = new TIFFDecodeParam();
        TIFFImageDecoder decoder = new TIFFImageDecoder(stream, param);

        RenderedImage ri = decoder.decodeAsRenderedImage();
        // getData returns the whole image as one Raster, which supplies w and h in pixels.
        Raster raster = ri.getData();
        int w = raster.getWidth();
        int h = raster.getHeight();
        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        // The decoder's own colour model and a sample model matching the decoded raster are
        // used, so setDataElements copies the raster with its own layout.
        ColorModel cm = ri.getColorModel();
        SampleModel sm = raster.getSampleModel().createCompatibleSampleModel(w, h);
        DataBuffer db = sm.createDataBuffer();
        WritableRaster wr = Raster.createWritableRaster(sm, db, null);
        wr.setDataElements(0, 0, raster);

        // Reassembles the copied pixels with the decoder's colour model, with alpha not
        // premultiplied.
        BufferedImage bimg = new BufferedImage(cm, wr, false, null);

        // Draws the result onto a TYPE_INT_ARGB image of the same size from
        // ImageUtilities.checkoutImage. Callers therefore get that pixel layout whatever the
        // TIFF's own sample format, and the intermediate image is flushed afterwards.
        BufferedImage bi = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(bimg, 0, 0, null);
        g.dispose();
        bimg.flush();

        return bi;
    }

    public String[] getReadableFileTypes() {
        return readable;
    }

    public String[] getWriteableFileTypes() {
        return writeable;
    }

    public boolean isEditable(String type) { return false; }

    public void editFileType(String type, String settings, JFrame host) {
    }

    /**
     * Returns whatever the stream overload returns. On failure it returns the localized IO error
     * text for an IOException, or the throwable's localized message for anything else, such as the
     * IllegalArgumentException for an oversized image. Each failure is also reported to
     * ErrorManager.
     */
    public String writeImage(Paintable paintable, File file, String type, Object settings) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            String s = writeImage(paintable, out, type, settings);
            out.close();
            return s;
        } catch (IOException e) {
            ErrorManager.println(e);
            return ImageUtilities.strings.get("TiffImageToolkit.IOError");
        } catch (Throwable t) {
            ErrorManager.println(t);
            return t.getLocalizedMessage();
        }
    }

    /**
     * Gives every colour component, plus one for alpha when asked, the full bit size of the
     * transfer type. For TYPE_BYTE in sRGB with alpha, getDataTypeSize is 8 and sRGB has 3
     * components, so the result is {8, 8, 8, 8}.
     */
    private static int[] bitsPerComponent(int transferType, ColorSpace colorSpace, boolean hasAlpha) {
        int numBits = DataBuffer.getDataTypeSize(transferType);
        int numComponents = colorSpace.getNumComponents();
        if (hasAlpha) numComponents++;
        int[] bits = new int[numComponents];
        for (int i = 0; i < numComponents; i++) {
            bits[i] = numBits;
        }

        return bits;
    }

    public String writeImage(Paintable paintable, OutputStream out, String type, Object settings) {
        if (editor != null) {
            editor.getSettings();
        }

        // When the preview preference is true, the whole encoding block is skipped and nothing is
        // written to out before returning null.
        boolean preview = PreferenceManager.roaming.getBoolean("tiffimagetoolkit." + TIFF_PREVIEW, false);

        // These two reads only feed the console line below; the sizes used for encoding are read
        // again inside the block.
        float ttwidth = PreferenceManager.roaming.getFloat("tiffimagetoolkit." + TIFF_WIDTH, -1);
        float ttheight = PreferenceManager.roaming.getFloat("tiffimagetoolkit." + TIFF_HEIGHT, -1);
        System.out.println("Thinking the stored dims are " + ttwidth + "x" + ttheight);

        if (!preview) {
            /**
             * Find out how many pixels we need to make this thing.
             */
            float resolution = 72;
            // Defaults treat the paintable's units as 72 per inch, so a 720 by 540 paintable
            // becomes 10 by 7.5 inches. Stored width and height override these only when positive.
            float printwidth = paintable.getWidth() / resolution;
            float printheight = paintable.getHeight() / resolution;
            String dimensionUnit = TIFF_UNIT_INCHES;
            String resolutionUnit = TIFF_UNIT_INCHES;
            try {
                // Any exception while reading these preferences abandons the rest of the block.
                // Values already set at that point are kept, and the defaults stand for the rest.
                String temp = PreferenceManager.roaming.getString("tiffimagetoolkit." + TIFF_DIMENSION_UNIT, null);
                if (temp != null) dimensionUnit = temp;
                float twidth = PreferenceManager.roaming.getFloat("tiffimagetoolkit." + TIFF_WIDTH, -1);
                if (twidth > 0) printwidth = twidth;
                float theight = PreferenceManager.roaming.getFloat("tiffimagetoolkit." + TIFF_HEIGHT, -1);
                if (theight > 0) printheight = theight;

                /**
                 * Convert centimetres to inches.
                 */
                if (dimensionUnit.equals(TIFF_UNIT_CM)) {
                    // 0.393700787 is 1/2.54, so a stored 25.4 cm becomes 10 inches.
                    printwidth *= 0.393700787;
                    printheight *= 0.393700787;
                }

                /**
                   Read in the resolution and resolution dpi / cm number
                */

                float tres = PreferenceManager.roaming.getFloat("tiffimagetoolkit." + TIFF_RESOLUTION, -1);
                // A missing or non-positive resolution keeps 72 per inch, and the resolution unit
                // is then ignored entirely.
                if (tres > 0) {
                    resolution = tres;
                    String tempres = PreferenceManager.roaming.getString("tiffimagetoolkit." + TIFF_RESOLUTION_UNIT, null);
                    if (tempres != null) resolutionUnit = tempres;
                    if (resolutionUnit.equals(TIFF_UNIT_CM)) {
                        // Converts dots per cm to dots per inch, so 100 per cm becomes 254
                        // per inch.
                        resolution *= 2.54;
                    }
                }
            } catch (Exception e) {
                //ok, we'll go with our default.
            }


            /**
             * Compute the actual number of pixels, and set up draw
             */
            int width = (int) (printwidth * resolution);
            // The cast truncates toward zero: 7.5 inches at 300 per inch gives 2250 pixels, and 10
            // inches at 72 gives 720.
            int height = (int) (printheight * resolution);

            /**
             * Make sure people aren't doing anything silly.
             */
            if (width > 6600) throw new IllegalArgumentException(ImageUtilities.strings.get("TiffImageToolkit.WidthError") + width);

            // Each side is capped at 6600 pixels, so 22 inches at 300 per inch passes exactly. A
            // size of 6601 throws, with the offending size appended to the localized message.
            if (height > 6600) throw new IllegalArgumentException(ImageUtilities.strings.get("TiffImageToolkit.HeightError") + height);


            /**
             * Now, load up the TIF encoding, with a special header to make this report
             * the correct number of PPI
             */
            TIFFEncodeParam param = new TIFFEncodeParam();
            // Pixel data is written uncompressed.
            param.setCompression(TIFFEncodeParam.COMPRESSION_NONE);

            // Two extra tags carry the resolution so readers of the file see the intended print
            // size.
            TIFFField[] extras = new TIFFField[2];

            // 282 = XResolution, 283 = YResolution
            extras[0] = new TIFFField(282, TIFFField.TIFF_RATIONAL, 1, new long[][]{new long[]{(long) resolution, 1}, new long[2]});
            // Each rational is the resolution over a denominator of 1, with the resolution
            // truncated to a whole number: 254.0 becomes 254/1 and 118.11 becomes 118/1.
            extras[1] = new TIFFField(283, TIFFField.TIFF_RATIONAL, 1, new long[][]{new long[]{(long) resolution, 1}, new long[2]});

            param.setExtraFields(extras);

            TIFFImageEncoder encoder = new TIFFImageEncoder(out, param);

            ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
            // Builds a non-premultiplied sRGB byte raster of width by height pixels, with four
            // 8-bit components from bitsPerComponent.
            ColorModel cm = new ComponentColorModel(cs, bitsPerComponent(DataBuffer.TYPE_BYTE, cs, true), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            SampleModel sm = cm.createCompatibleSampleModel(width, height);
            DataBuffer db = sm.createDataBuffer();
            WritableRaster wr = Raster.createWritableRaster(sm, db, null);
            BufferedImage image = new BufferedImage(cm, wr, false, null);

            // A failed isLoaded check raises a RuntimeException, which the File overload turns
            // into its message string.
            boolean loaded = ImageUtilities.isLoaded(image);

            if (!loaded) throw new RuntimeException(ImageUtilities.strings.get("TiffImageToolkit.ImageError"));

            Graphics2D g = image.createGraphics();

            // Scales paintable coordinates onto the pixel grid. A 720-wide paintable written at
            // 2250 pixels gives scalex 3.125, so its full extent fills the image.
            double scalex = (double) width / paintable.getWidth();
            double scaley = (double) height / paintable.getHeight();
            AffineTransform t = AffineTransform.getScaleInstance(scalex, scaley);
            g.setTransform(t);

            paintable.paint(g, true);

            try {
                // An IOException from encoding releases the graphics and image and returns the
                // localized IO error text instead of throwing.
                encoder.encode(image);
            } catch (IOException e) {
                e.printStackTrace();
                g.dispose();
                image.flush();
                return ImageUtilities.strings.get("TiffImageToolkit.IOError");
            }
            g.dispose();
            image.flush();
            wr = null;
        }
        // Null is returned both after a successful encode and in preview mode.
        return null;
    }

    public ImageToolkitEditor getEditor() {
        // One editor is built on first request and kept, so later calls and writeImage see the
        // same instance.
        if (editor == null) {
            editor = new TiffImageToolkitEditor(this);
        }
        return editor;
    }
}
