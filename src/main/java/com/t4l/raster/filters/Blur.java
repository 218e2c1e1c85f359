/*
 * Blurs a BufferedImage in place in three ways that share one pattern: MirroredBorders makes a
 * padded copy whose original area starts at (kernelsize, kernelsize), the copy is processed, and
 * that interior is drawn back over the original. filter runs a separable Gaussian convolution,
 * fastfilter a two-pass box average, and fastAlphafilter repeated alpha averaging with the color
 * replaced. The amount field sets the kernel size in the first two and the pass count in the
 * third. previewFilter scales it for a while under syncLock.
 */
package com.t4l.raster.filters;

import com.sun.glf.goodies.CompositeOp;
import com.sun.glf.goodies.GaussianKernel;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.BlurEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferInt;
import java.awt.image.Kernel;

/**
 * Create a blurred image.
 */
public class Blur extends ImageFilter {

    /**
     * Default strength; filter turns it into a kernel of (int)(0.5 * 47) + 3 = 26.
     */
    public static float DEFAULT_AMOUNT = 0.5f;

    /**
     * Blur strength with no range check: it scales the kernel in filter and fastfilter and is the
     * pass count in fastAlphafilter.
     */
    float amount;
    /**
     * Transient, like mb, so neither is serialized and both are rebuilt lazily on first use.
     */
    transient BlurEditor editor = null;
    /**
     * Padding helper reused across filter calls; fastfilter and fastAlphafilter create their own
     * local instance instead.
     */
    transient MirroredBorders mb = null;

    public String getName() {
        return "fxBlur";
    }

    public ImageFilterEditor getEditor() {
        // Created on first request and reused afterwards.
        if (editor == null) {
            editor = new BlurEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        // A matching editor is kept and pointed back at this filter so the two refer to each
        // other.
        if (editor instanceof BlurEditor) {
            this.editor = (BlurEditor) editor;
            editor.setImageFilter(this);
        } else
            editor = new BlurEditor(this);
    }

    public Blur() {
        this(DEFAULT_AMOUNT);
    }

    public Blur(float amount) {
        this.amount = amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public float getAmount() {
        return amount;
    }

    /**
     * Only preview is filtered; bi and rect are not read. amount is scaled by the magnification,
     * e.g. 0.5 at 0.25 gives 0.125 and a kernel of (int)(5.875) + 3 = 8.
     */
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
        // amount is swapped and restored inside the lock, so other code holding syncLock never
        // sees the scaled value.
        synchronized (syncLock) {
            float oamount = amount;
            amount = (float) (amount * maginification);
            filter(preview);
            amount = oamount;
        }

        return true;
    }


    public void filter(BufferedImage bi) {

        // Grows linearly with amount: 0 gives 3, 0.5 gives 26, 1 gives 50. It is also the padding
        // width and the offset used when drawing back.
        int kernelsize = (int) (amount * 47) + 3;
        if (mb == null) {
            mb = new MirroredBorders();
        }
        // pad the image with mirrored borders so the kernel has data at the edges
        BufferedImage temp = mb.filter(bi, kernelsize);
        // Pooled destination at the padded size; it is checked in at the end together with temp.
        BufferedImage destImage = ImageUtilities.checkoutImage(temp.getWidth(), temp.getHeight(), BufferedImage.TYPE_INT_ARGB);
        try {
            // coerceData(true) converts both images to premultiplied alpha, so the convolution
            // weights colors by their alpha.
            temp.coerceData(true);
            destImage.coerceData(true);
            GaussianKernel kernel = new GaussianKernel(kernelsize);
            // The 2D Gaussian is split into two 1D kernels that CompositeOp chains, so each pixel
            // costs about 2k instead of k*k multiplications.
            Kernel[] seperatedKernels = kernel.separateKernel();

            ConvolveOp ca = new ConvolveOp(seperatedKernels[0]);
            ConvolveOp cb = new ConvolveOp(seperatedKernels[1]);
            CompositeOp convolve = new CompositeOp(ca, cb);

            // destImage takes the image that convolve.filter returns, which is the one drawn and
            // checked in.
            destImage = convolve.filter(temp, destImage);
            Graphics2D g = bi.createGraphics();
            // Copies the interior from (kernelsize, kernelsize) to (width + kernelsize, height +
            // kernelsize) back onto bi at the same size, dropping the mirrored margin.
            g.drawImage(destImage, 0, 0, bi.getWidth(), bi.getHeight(),
                    kernelsize, kernelsize,
                    bi.getWidth() + kernelsize, bi.getHeight() + kernelsize, null);
            g.dispose();
        } catch (Exception e) {

        }

        // Runs whether or not the convolution threw, because the catch above discards any
        // exception, so both images return to the pool either way.
        ImageUtilities.checkinImage(destImage);
        ImageUtilities.checkinImage(temp);
    }

    public void fastfilter(BufferedImage bi) {
        // Smaller range than filter: amount 0.5 gives (int)8.5 + 3 = 11, and amt = 5.5 makes the
        // window run from -5 to 5, which is 11 samples.
        int kernelsize = (int) (amount * 17) + 3;
        float amt = kernelsize * .5f;

        MirroredBorders mb = new MirroredBorders();
        BufferedImage temp = mb.filter(bi, kernelsize);

        // Requires a DataBufferInt; savePixels is temp's live pixel array, so writing it changes
        // temp, while pixels is a separate copy.
        int[] savePixels = ((DataBufferInt) temp.getRaster().getDataBuffer()).getData();
        int[] pixels = new int[savePixels.length];
        System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

        int width = temp.getWidth();
        int height = temp.getHeight();
        // horizontal blur
        int b = 0, g = 0, r = 0, a = 0;

        // Horizontal pass reads savePixels and writes pixels; near the edges the window shrinks
        // and count divides only by the samples that fell inside.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                b = 0;
                g = 0;
                r = 0;
                a = 0;

                int count = 0;
                for (int i = -(int) amt; i < amt; i++) {
                    int nx = x + i;
                    int ny = y;

                    if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                        int pixel = savePixels[ny * width + nx];

                        a += ((pixel >> 24) & 0xff);
                        r += (pixel >> 16) & 0xff;
                        g += (pixel >> 8) & 0xff;
                        b += (pixel >> 0) & 0xff;
                        count++;
                    }
                }
                if (count > 0) {
                    a = PixelUtils.clamp(a / count, 0, 255);
                    r = PixelUtils.clamp(r / count, 0, 255);
                    g = PixelUtils.clamp(g / count, 0, 255);
                    b = PixelUtils.clamp(b / count, 0, 255);
                    pixels[y * width + x] = (a << 24) | (r << 16) | (g << 8) | (b << 0);
                }
            }
        }
        // vertical blur
        for (int y = 0; y < height; y++) {
            // Vertical pass reads the horizontal result from pixels and writes into savePixels,
            // which leaves the finished box blur in temp.
            for (int x = 0; x < width; x++) {
                b = 0;
                g = 0;
                r = 0;
                a = 0;

                int count = 0;
                for (int i = -(int) amt; i < amt; i++) {
                    int nx = x;
                    int ny = y + i;

                    if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                        int pixel = pixels[ny * width + nx];
                        a += ((pixel >> 24) & 0xff);
                        r += (pixel >> 16) & 0xff;
                        g += (pixel >> 8) & 0xff;
                        b += (pixel >> 0) & 0xff;
                        count++;
                    }
                }
                if (count > 0) {
                    a = PixelUtils.clamp(a / count, 0, 255);
                    r = PixelUtils.clamp(r / count, 0, 255);
                    g = PixelUtils.clamp(g / count, 0, 255);
                    b = PixelUtils.clamp(b / count, 0, 255);
                    savePixels[y * width + x] = (a << 24) | (r << 16) | (g << 8) | (b << 0);
                }
            }
        }
        Graphics2D g2 = bi.createGraphics();
        // SRC_OVER draws the blurred interior over bi, so wherever the blur is translucent the
        // original pixels show through.
        AlphaComposite myAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
        g2.setComposite(myAlpha);
        g2.drawImage(temp, 0, 0, bi.getWidth(), bi.getHeight(),
                kernelsize, kernelsize,
                bi.getWidth() + kernelsize, bi.getHeight() + kernelsize, null);
        g2.dispose();

    }

    public void fastAlphafilter(Color c, BufferedImage bi) {

        // Fixed neighbourhood: amt = 1.5 limits the offsets to -1, 0 and 1.
        int kernelsize = 3;
        float amt = kernelsize * .5f;

        MirroredBorders mb = new MirroredBorders();
        BufferedImage temp = mb.filter(bi, kernelsize);

        int[] savePixels = ((DataBufferInt) temp.getRaster().getDataBuffer()).getData();
        int[] pixels = new int[savePixels.length];
        System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

        int width = temp.getWidth();
        int height = temp.getHeight();
        int b = 0, g = 0, r = 0, a = 0, count = 0, yi = 0, xi = 0, pixel = 0, nx = 0, ny = 0;

        // Every pixel written gets c's red, green and blue; only alpha is computed.
        r = c.getRed();
        g = c.getGreen();
        b = c.getBlue();

        // each pass averages the alpha of the neighbourhood; the color is replaced by c
        for (int z = 0; z < amount; z++) {
            // Inside the pass loop, which runs ceil(amount) times for positive amount (2.3 gives
            // 3); zero or negative amount runs no pass and temp keeps its pixels.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    a = 0;
                    count = 0;

                    pixel = pixels[y * width + x];
                    // The center is always counted; each sample is offset by 10 and the offset is
                    // taken off after averaging.
                    a = 10 + ((pixel >> 24) & 0xff);
                    count++;
                    for (yi = -(int) amt; yi < amt; yi++) {
                        for (xi = -(int) amt; xi < amt; xi++) {
                            // Both offsets must be non-zero, so only the four diagonal neighbours
                            // join the center.
                            if (xi != 0 && yi != 0) {
                                nx = x + xi;
                                ny = y + yi;

                                if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                                    pixel = pixels[ny * width + nx];
                                    a += 10 + ((pixel >> 24) & 0xff);
                                    count++;
                                }
                            }
                        }
                    }
                    // Example: center alpha 255 with four in-bounds diagonals at 0 gives a = 265 +
                    // 40 = 305, count 5, ta = 61 and a final alpha of 51.
                    int ta = (int) (a / ((float) count));
                    if (ta <= 0 && ta >= 255) {
                        System.out.println(ta);
                    }
                    a = PixelUtils.clamp(ta - 10, 0, 255);

                    savePixels[y * width + x] = (a << 24) | (r << 16) | (g << 8) | (b << 0);

                }
            }
            // Copies this pass's output into pixels so the next pass averages the updated alphas.
            System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
        }
        Graphics2D g2 = bi.createGraphics();
        // SRC_IN keeps the source color but multiplies its alpha by bi's existing alpha, so pixels
        // transparent in bi stay transparent.
        AlphaComposite myAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1.0f);
        g2.setComposite(myAlpha);
        g2.drawImage(temp, 0, 0, bi.getWidth(), bi.getHeight(),
                kernelsize, kernelsize,
                bi.getWidth() + kernelsize, bi.getHeight() + kernelsize, null);
        g2.dispose();

    }

    public Object clone() throws CloneNotSupportedException {
        // Only amount is carried over; editor and mb are created again on demand.
        return new Blur(amount);
    }
}
