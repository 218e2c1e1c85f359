/*
 * Builds a QuickTime video track from an Animation. addVideoTrack creates the track and its media,
 * runs addVideoSample between beginEdits and endEdits, then places the media's whole duration at
 * the start of the track. addVideoSample paints each frame through paintAnimationInGWorld,
 * compresses it with one CSequence, and appends it as a media sample with the frame's own
 * duration. paintAnimationInGWorld draws into a cached BufferedImage shared by every caller and
 * copies it into the QDGraphics. The images cache and qualityHints are static and touched only
 * while holding the lock on images.
 */
package com.t4l.qt;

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
	 * Computed once at class load: true when os.name contains "MAC" in any letter case.
	 */
	public static boolean usingMac = System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1;

	/**
	 * adds a video track to a movie.
	 * <br>Sets up a new video track of the animation's width/height. Sets the
	 * video track's media's data using a CSequence.
	 * @param theMovie the target movie, the video track is created and added.
	 * @param anim the source animation
	 * @throws Exception QTException, or what the user monitor reports.
	 */
	public static void addVideoTrack(Movie theMovie, Animation anim, FeedbackMonitor monitor, Vector disposables)
			throws Exception {
		// The track is created with volume 0; only its width and height come from the animation.
		int kNoVolume = 0;
		// The media's timescale comes from the animation, and getFrameLength is asked for
		// durations in the same units, so both agree.
		int kVidTimeScale = anim.getPreferredTimeScale();
		Track vidTrack = theMovie.addTrack(anim.getWidth(), anim.getHeight(), kNoVolume);

		VideoMedia vidMedia = new VideoMedia(vidTrack, kVidTimeScale);
		// addVideoSample's addSample calls happen inside this edit session, which is closed before
		// the media is inserted into the track.
		vidMedia.beginEdits();
		addVideoSample(vidMedia, anim, monitor, kVidTimeScale, disposables);
		vidMedia.endEdits();

		int kTrackStart = 0;
		int kMediaTime = 0;
		int kMediaRate = 1;
		// Media time 0 for the full media duration at rate 1 is placed at track time 0, so the
		// track's length equals the sum of the sample durations.
		vidTrack.insertMedia(kTrackStart, kMediaTime, vidMedia.getDuration(), kMediaRate);

	}

	/**
	 * Expects vidMedia to already be in an edit session. For each frame t it checks for
	 * cancellation, reports progress, paints, compresses and adds one sample. All buffers are
	 * sized once from the animation's width and height.
	 */
	public static void addVideoSample(VideoMedia vidMedia, Animation anim,
			FeedbackMonitor monitor, int kVidTimeScale, Vector disposables)
			throws Exception {
		QDGraphics gw;
		CSequence seq;
		ImageDescription desc;
		QTHandle imageHandle;

		QDRect rect = new QDRect(anim.getWidth(), anim.getHeight());
		// This QDGraphics may be replaced by paintAnimationInGWorld; the loop keeps the returned
		// one, so later frames and the disposal below use it.
		gw = new QDGraphics(rect);
		// get an estimate of how large our compressed frames might be.
		// quality 1023, codec type 'rle ' (1919706400)
		int size = quicktime.std.image.QTImage.getMaxCompressionSize(gw, rect, gw.getPixMap().getPixelSize(), 1023, 1919706400,
				CodecComponent.anyCodec);

		// The handle is sized from the estimate above. compressedImage wraps it, so compressFrame
		// writes into the handle and addSample reads from it at offset 0.
		imageHandle = new QTHandle(size, true);
		RawEncodedImage compressedImage = RawEncodedImage.fromQTHandle(imageHandle);

		// A single sequence is sized for every frame of the animation. Its description is fetched
		// once and shared by every sample.
		seq = new CSequence(gw, rect, gw.getPixMap().getPixelSize(),
				1919706400, CodecComponent.bestFidelityCodec,
				1023, 1023, anim.getFrameCount(), null, 0);
		desc = seq.getDescription();

		for (int t = 0; t < anim.getFrameCount(); t++) {
			if (monitor != null) {
				if (monitor.isDone()) {
					throw new Exception("User cancelled.");
				}
				// Integer percent of frames done, counting the current one: t = 4 of 10 frames
				// gives 5 * 100 / 10 = 50.
				monitor.setProgress((t + 1) * 100 / anim.getFrameCount());
				monitor.setNote(QTUtils.strings.get("QTVideoData.StepMessage")
							+ " " + (t + 1));
			}
			
			gw = paintAnimationInGWorld(anim, gw, t);
			
			CompressedFrameInfo info = seq.compressFrame(gw, rect,
					codecFlagUpdatePrevious, compressedImage);
			// A similarity of 0 is treated as a key frame. Every other frame is added with
			// mediaSampleNotSync, so it depends on earlier samples.
			boolean isKeyFrame = info.getSimilarity() == 0;
			int duration = anim.getFrameLength(t, kVidTimeScale);
			// if this is the last frame, set a fake duration
			if (duration == 0 && 
				anim.getFrameCount() - 1 == t) duration = 	 kVidTimeScale / 24;
			// Only the last frame gets the substitute duration; a zero on any earlier frame
			// reaches this throw. With timescale 600 the last frame gets 600 / 24 = 25 ticks; a
			// timescale under 24 gives 0 and also throws.
			if (duration <= 0) {
				System.err.println("duration = "+duration); //$NON-NLS-1$
				throw new RuntimeException(
				"At least 1 frame had a zero or negative duration."); //$NON-NLS-1$
			}
			try {
				
				vidMedia.addSample( imageHandle, 
									0, 
									info.getDataSize(), 
									duration, 
									desc, 
									1, 
									isKeyFrame ? mediaSampleNone : mediaSampleNotSync);
			} catch (Exception e) {
				// Logs the failing frame's size, duration and key-frame flag, then rethrows the
				// same exception.
				System.err.println("frame: " + t + "/" + anim.getFrameCount());
				System.err.println("info.getDataSize(): "+
					info.getDataSize());
				System.err.println("duration: " + duration);
				System.err.println("kVidTimeScale: " + kVidTimeScale);				
				System.err.println("isKeyFrame: " + isKeyFrame);				
				throw e;
			}
		}
		// With no list, the five QuickTime objects are disposed here. Otherwise they are added to
		// the caller's list, and the caller must dispose them later.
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
	
	/*  
	 * Cache of reusable images to paint the animation into, keyed by animation size.
	 */
	static Hashtable images = new Hashtable();

	/**
	 * Built once on first use and then shared by all later paints; it is created inside the lock
	 * on images.
	 */
	static RenderingHints qualityHints;
	/**
	 * Paints one frame into a cached TYPE_INT_RGB image of the animation's size, then copies it
	 * into gw. Animations of equal size share one image, so the whole sequence holds the lock on
	 * images. The image is not cleared, so anything anim.paint leaves unpainted keeps the previous
	 * frame's pixels.
	 */
	public static QDGraphics paintAnimationInGWorld(Animation anim, QDGraphics gw, int frame)
			throws Exception {
		BufferedImage i;
		synchronized (images) {
			// Dimension compares by width and height, so any two animations of the same size map
			// to one cached image.
			Dimension d = new Dimension(anim.getWidth(),anim.getHeight());
			i = (BufferedImage)images.get(d);
			if (i == null) {
				i = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
				images.put(d, i);
			}

			Graphics2D g = i.createGraphics();
            if (qualityHints == null) {            
                qualityHints = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
                        RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);    
                qualityHints.put(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                qualityHints.put(RenderingHints.KEY_COLOR_RENDERING,
                        RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                qualityHints.put(RenderingHints.KEY_DITHERING,
                        RenderingHints.VALUE_DITHER_ENABLE);
                qualityHints.put(RenderingHints.KEY_FRACTIONALMETRICS,
                        RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                qualityHints.put(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                qualityHints.put(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                qualityHints.put(RenderingHints.KEY_STROKE_CONTROL,
                        RenderingHints.VALUE_STROKE_PURE);
                qualityHints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);                
            }
            g.setRenderingHints(qualityHints);
			anim.paint(g, frame);            
			// The returned QDGraphics is the one the caller must keep using.
			gw = QTImage.paintImageInGWorld(i, gw);
		}
		return gw;
	}
}
