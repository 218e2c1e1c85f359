/*
 * Builds a QuickTime video track from an Animation. addVideoTrack creates a silent track and a
 * VideoMedia at the animation's preferred time scale, fills the media through addVideoSample
 * between beginEdits and endEdits, then inserts the media's whole duration at track time zero.
 * addVideoSample renders each frame with paintAnimationInGWorld, which draws into a per-size
 * cached BufferedImage with shared rendering hints under a lock on the image cache and copies it
 * into a QDGraphics. It then compresses that against the previous frame and appends it as one
 * sample. Native objects are either disposed at once or handed to the caller's disposables vector.
 */
package com.obberex.qt;

import com.t4l.animation.Animation;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.image.CSequence;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.CompressedFrameInfo;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;


public class QTVideoData implements StdQTConstants {
    private static boolean reportedImageTypeError = false;

    /**
     * True when the os.name property contains "MAC" in any letter case, for example "Mac OS X".
     */
    public static boolean usingMac = System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1;

    public static void addVideoTrack(Movie theMovie, Animation anim, FeedbackMonitor monitor, Vector disposables) throws Exception {
        int WIDTH = anim.getWidth();
        int HEIGHT = anim.getHeight();
        int TRACK_VOLUME = 0;
        int kVidTimeScale = anim.getPreferredTimeScale();
        Track vidTrack = theMovie.addTrack(WIDTH, HEIGHT, TRACK_VOLUME);
        VideoMedia vidMedia = new VideoMedia(vidTrack, kVidTimeScale);

        vidMedia.beginEdits();
        addVideoSample(vidMedia, anim, monitor, kVidTimeScale, disposables);
        vidMedia.endEdits();
        int START_TIME = 0;
        int MEDIA_TIME = 0;
        int MEDIA_RATE = 1;
        // Runs only after endEdits, so getDuration covers every sample added; the media plays at
        // normal rate from its start.
        vidTrack.insertMedia(START_TIME, MEDIA_TIME, vidMedia.getDuration(), MEDIA_RATE);
    }

    // adds image+duration to the video media object
    public static void addVideoSample(VideoMedia vidMedia, Animation anim, FeedbackMonitor monitor, int kVidTimeScale, Vector disposables) throws Exception {
        // create a QDGraphics object to which we'll draw the bufferedimage objects via QD's routines
        QDRect rect = new QDRect(anim.getWidth(), anim.getHeight());
        // Sized to the animation and replaced each frame by the QDGraphics that
        // paintAnimationInGWorld returns.
        QDGraphics gw = new QDGraphics(rect);

        // quality 1023, codec type 1919706400 ('rle ')
        int size = quicktime.std.image.QTImage.getMaxCompressionSize(gw, rect, gw.getPixMap().getPixelSize(), 1023, 1919706400, CodecComponent.anyCodec);
        // The worst-case size means one handle can hold any compressed frame, so it is reused for
        // every frame.
        QTHandle imageHandle = new QTHandle(size, true); // holds compressed image data; will hold 1 image at a time
        RawEncodedImage compressedImage = RawEncodedImage.fromQTHandle(imageHandle); // create a RawEncodedImage from the QTHandle

        CSequence seq = new CSequence(gw, rect, gw.getPixMap().getPixelSize(), 1919706400, CodecComponent.bestFidelityCodec, 1023, 1023, anim.getFrameCount(), null, 0);
        ImageDescription desc = seq.getDescription();
        for (int i = 0; i < anim.getFrameCount(); i++) {
            if (monitor != null) {
                if (monitor.isDone()) {
                    throw new Exception("User cancelled.");
                }
                // Integer percent of frames done: with 50 frames, i = 24 gives 25 * 100 / 50 = 50,
                // and the last frame gives 100. Cancellation is checked before each frame is
                // drawn.
                monitor.setProgress((i + 1) * 100 / anim.getFrameCount());
                monitor.setNote("Writing Movie:");
            }
            
            gw = paintAnimationInGWorld(anim, gw, i);

            // codecFlagUpdatePrevious keeps the sequence's previous frame current, so each frame
            // is compressed against the one before it.
            CompressedFrameInfo info = seq.compressFrame(gw, rect, StdQTConstants.codecFlagUpdatePrevious, compressedImage);

            // a frame with no similarity to the previous one is a key frame
            boolean keyFrame = info.getSimilarity() == 0;
            
            // Length in units of kVidTimeScale; a frame of length zero adds no sample and so never
            // appears in the movie.
            int duration = anim.getFrameLength(i, kVidTimeScale);
            if (duration != 0) {
                // One sample read from offset 0 of the shared handle, info.getDataSize() bytes
                // long; the last flag is 0 for key frames and 1 for the others.
                vidMedia.addSample(imageHandle, 0, info.getDataSize(), duration, desc, 1, keyFrame ? 0 : 1);
            }
        }
        // With no vector, the native objects are freed here; otherwise the caller takes them over
        // and must dispose of them.
        if (disposables == null) {
            gw.disposeQTObject();
            imageHandle.disposeQTObject();
            compressedImage.disposeQTObject();
            seq.disposeQTObject();
            desc.disposeQTObject();
        } else {
            disposables.add(gw);
            disposables.add(imageHandle);
            disposables.add(compressedImage);
            disposables.add(seq);
            disposables.add(desc);
        }
    }

    /**
     * One RGB image per animation size, shared by all calls; Dimension compares by width and
     * height, so equal sizes reuse one image.
     */
    static Hashtable images = new Hashtable();

    public static QDGraphics paintAnimationInGWorld(Animation anim, QDGraphics gw, int frame) throws Exception {
        // The lock covers painting and copying, because the cached image and the hints are shared
        // between threads.
        synchronized (images) {
            Dimension d = new Dimension(anim.getWidth(), anim.getHeight());
            BufferedImage i = (BufferedImage) images.get(d);
            if (i == null) {
                i = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
                images.put(d, i);
            }
            Graphics2D g = i.createGraphics();
            // Built lazily by the first caller; doing it inside the lock keeps two threads from
            // building it at once.
            if (qualityHints == null) {
                qualityHints = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                qualityHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                qualityHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
                qualityHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                qualityHints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                qualityHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
            g.setRenderingHints(qualityHints);
            anim.paint(g, frame);
            // The helper may return a different QDGraphics than the one passed in, so the caller
            // must use the returned value.
            gw = com.t4l.qt.QTImage.paintImageInGWorld(i, gw);
        }
        return gw;
    }
    /**
     * Null until the first paint fills it; then it is reused for every frame.
     */
    static RenderingHints qualityHints;
}
