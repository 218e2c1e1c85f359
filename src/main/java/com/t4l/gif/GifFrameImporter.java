/*
 * Exposes a GIF as a frame source: the whole file is parsed into a Gif at construction, and frames
 * are rendered on demand into caller images. getFrame(int) allocates an ARGB canvas of the GIF
 * size and delegates to getFrame(int, BufferedImage), which copies the result over when
 * renderFrame returns a different image. Frame lengths are the per-frame delays, against a fixed
 * time scale of 100.
 */
package com.t4l.gif;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioTrack;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

public class GifFrameImporter extends FrameImporter {
    final Gif gif;
    final Dimension d;
    public Dimension getDimensions() {
        return new Dimension(d.width, d.height);
    }
    public GifFrameImporter(File file) throws Exception {
        super(file);
        // The stream is closed whether or not parsing succeeds, and a parse failure propagates out
        // of the constructor.
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            gif = new Gif(in);
        } finally {
            if (in != null) in.close();
        }
        d = gif.getSize();
    }
    public int getEstimatedFrameCount() { return gif.getFrameCount(); }
    public int getTimeScale() {
        return 100;
    }
    public boolean getFrame(int frameIndex, BufferedImage dest) {
        if (frameIndex >= gif.getFrameCount()) return false;
        BufferedImage rendered = gif.renderFrame(frameIndex, dest, true);
        /* Because the renderFrame method is allowed to return another image,
         * we need to make sure we end up copying it */
        if (rendered != dest) {
            Graphics2D g = dest.createGraphics();
            // Clearing dest to fully transparent first keeps its earlier pixels from showing
            // through transparent areas of the rendered image drawn on top.
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, dest.getWidth(), dest.getHeight());
            g.setComposite(AlphaComposite.SrcOver);
            g.drawImage(rendered, 0, 0, null);
            g.dispose();
        }
        return true;
    }
    public BufferedImage getFrame(int frameIndex) throws Exception {
        if (frameIndex >= gif.getFrameCount()) return null;
        BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
        if (getFrame(frameIndex, bi)) {
            return bi;
        } else {
            bi.flush();
            return null;
        }
    }
    public int getFrameLength(int frameIndex) {
        return gif.getFrameAt(frameIndex).getDelay();
    }
    
    public boolean supportsTransparency() {
        return true;
    }
    public AudioTrack[] getAudioTracks() {
        return new AudioTrack[0];
    }
}
