package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.animation.Animation;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTUtils;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public abstract class VisualAnimationMember extends VisualMember implements
		Animation, Serializable {

	// CONST
	public static final String AUTOPLAY_KEY = "autoplay";

	public static final String LOOPING_KEY = "looping";

	public static final String SHOWCONTROLS_KEY = "showControls";

	public static final String IMAGE_BOUNDS_KEY = "bounds";

	public static boolean supportsFile(File f) {
		// Only animated gifs count. A still .gif is rejected here even though "gif" is in the
		// filter.
		if (f.toString().toLowerCase().endsWith(".gif"))
			return Gif.isAnimatedGif(f);
		return FILE_FILTER.accept(f); // quick check
	}

	/**
	 * Attempts to create the best animation member that it can for the file
	 * specified. Animated gifs use a gif member. On mac a QuickTime member is
	 * used. On windows, .mov files use QuickTime if QTJava works, everything
	 * else uses DirectShow. Returns null if no member could be created.
	 */
	public static VisualAnimationMember createMember(File f, Repaintable frame,
			Cancellable cancel) {
		VisualAnimationMember ret = null;

		// Falls through platform by platform. A failure in one constructor is logged and leaves
		// ret null, or keeps the earlier value, instead of aborting.
		try {
			// gif is so easy :p
			if (f.toString().toLowerCase().endsWith(".gif")) {
				if (Gif.isAnimatedGif(f)) {
					ret = new VisualGIFAnimationMember(frame, f, cancel);
					return ret;
				}
			}

			// for mac, only uses quicktime
			if (OSTricks.usingMac && supportsFile(f)) {
				try {
					ret = new VisualQTAnimationMember(frame, f, cancel);
				} catch (Throwable t) {
					ErrorManager.println(t);
				}
			}

			// On a platform that is neither Mac nor Windows, no member is created except for gifs.
			if (OSTricks.usingWindows && supportsFile(f)) {
				try {

					// .mov files use QTJava if it works, otherwise
					// directshow is used.
					if (f.toString().toLowerCase().endsWith(".mov")) {
						if (QTMiddleMan.isQTJavaWorking())
							ret = new VisualQTAnimationMember(frame, f, cancel);
						else
							ret = new VisualDSAnimationMember(frame, f, cancel);
					} else {
						ret = new VisualDSAnimationMember(frame, f, cancel);
					}
				} catch (Throwable t) {
					ErrorManager.println(t);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// report it if none of them could be created even though it
		// looks like it should've been supported as an animation.
		if (ret == null && supportsFile(f)) {
			System.err
					.println("Unable to load file eventhough it looks like it is supported: "
							+ f);
			Thread.dumpStack();
		}

		return ret;
	}

	/**
	 * Reads an animation member from the tag, choosing the member type by the
	 * suffix of its "resource" value (.gif, .mov or .avi).
	 * 
	 * @return the VisualMember implementation for that resource.
	 * @exception IllegalArgumentException
	 *                if the tag has no resource or its suffix is not
	 *                recognized.
	 */
	public static VisualMember read(com.t4l.xml.XMLTag tag,
			Hashtable resourceTable, FeedbackMonitor fm) {
		XMLTag t = tag.getTag("resource");
		if (t != null) {
			String resource = t.getValue();
			// The suffix match is case-sensitive. A resource with no matching suffix, or no
			// resource tag at all, is dumped to stderr and then rejected.
			if (resource.endsWith(".gif"))
				return new VisualGIFAnimationMember(tag, resourceTable, fm);
			else if (resource.endsWith(".mov"))
				return new VisualQTAnimationMember(tag, resourceTable, fm);
			else if (resource.endsWith(".avi"))
				return new VisualDSAnimationMember(tag, resourceTable, fm);
		}

		com.t4l.xml.XMLUtils.println(System.err, tag, "");

		throw new IllegalArgumentException("Couldn't load tag");
	}

	transient boolean running = false;

	transient boolean paused = false;

	File originalFile;

	transient Repaintable frame;

	public VisualAnimationMember() {
	}

	public void outputXML(PrintStream out, String offset,
			final ResourceManager rm) {

		String resourceName = null;
		// A missing or deleted file writes a resource value of "null" instead of failing.
		if (originalFile != null && originalFile.exists()) {
			final File theFile = originalFile;
			resourceName = rm.addUniqueResource(theFile.getName(),
					(new ResourceWriter() {

						public void outputResource(OutputStream out)
								throws IOException {
							MiscIO.writeFileToOutputStream(theFile, out);
						}

						public boolean isComparable() {
							return true;
						}
					}));
		}

		out.println(offset + "<key>animation</key>\n" + offset
				+ "<resource>" + resourceName + "</resource>");
		// The value stored under "animation" is cleared before the superclass writes the remaining
		// values, so it is not written a second time.
		setValue("animation", null);
		super.outputXML(out, offset, rm);
	}

	public String getXMLObjectType() {
		return "animation";
	}

	/** Returns the file on disk of the animation or null if no file. **/
	public File getFile() {
		return originalFile;
	}

	/**
	 * Set the repaintable to be updated repainted when the animation changes.
	 */
	public void setRepaintable(Repaintable r) {
		frame = r;
	}

	public Repaintable getRepaintable() {
		return frame;
	}

	public abstract void start();

	public abstract void stop();

	public abstract void pause();

	public abstract void setTime(int time);

	public abstract void exportHTML(BufferedWriter out, String href,
			ResourceManager rm, StyleSheetManager ssm, Dimension resourceSize)
			throws IOException;

	/**
	 * The percentage is a fraction from 0 to 1 and is clamped to that range. For example, 0.25 of
	 * a 4000 length seeks to 1000.
	 */
	public void setTime(float percentage) {
		if (percentage > 1)
			percentage = 1;
		if (percentage < 0)
			percentage = 0;
		int time = (int) (getLength() * percentage);
		setTime(time);
	}

	/**
	 * Here the percent is on a 0 to 100 scale, unlike setTime(float). For example, 10 on a 4000
	 * length moves 400 forward. The result is not clamped here.
	 */
	public void incrementTime(float percent) {
		int time = getCurrentTime();
		int offset = (int) (getLength() * (percent / 100f));

		setTime(time + offset);
	}

	public boolean isRunning() {
		return running;
	}

	public void setPaused(boolean v) {
		paused = v;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setRunning(boolean v) {
		running = v;
	}

	public boolean isAutoplay() {
		Boolean b = (Boolean) getValue(AUTOPLAY_KEY);
		// An absent value means autoplay is on. The same default applies to showing controls,
		// while looping defaults to off.
		if (b == null)
			return true;
		return b.booleanValue();
	}

	public void setAutoplay(boolean c) {
		// The key is written only when the value differs from its effective default, so unchanged
		// defaults stay unset.
		if (c != isAutoplay())
			setValue(AUTOPLAY_KEY, new Boolean(c));
	}

	/**
	 * Make sure not to read this directly, but use setLooping/isLooping
	 * otherwise it may not be possible to loop correctly.
	 */
	public boolean isLooping() {
		Boolean b = (Boolean) getValue(LOOPING_KEY);
		if (b == null)
			return false;
		return b.booleanValue();
	}

	/**
	 * Sets looping of the animation.
	 * 
	 * @param loop
	 *            whether the animation should loop.
	 **/
	public void setLooping(boolean loop) {
		if (loop != isLooping())
			setValue(LOOPING_KEY, new Boolean(loop));
	}

	public boolean isShowingControls() {
		Boolean b = (Boolean) getValue(SHOWCONTROLS_KEY);
		if (b == null)
			return true;
		return b.booleanValue();
	}

	public void setShowingControls(boolean c) {
		if (c != isShowingControls())
			setValue(SHOWCONTROLS_KEY, new Boolean(c));
	}

	/**
	 * Returns true if this member supports settings
	 */
	public boolean supportsSettings() {
		return true;
	}

	public Rectangle2D getBounds(boolean includeAllTransforms) {

		// Bounds may be stored as any Shape. A non-rectangular one is replaced, once, by its
		// bounding rectangle, so later calls can cast it.
		Shape s = (Shape) getValue(IMAGE_BOUNDS_KEY);
		if (!(s instanceof Rectangle2D)) {
			s = MiscAWT.getBounds(s, null, null);
			setValue(IMAGE_BOUNDS_KEY, s);
		}

		Rectangle2D r = (Rectangle2D) s;
		if (includeAllTransforms)
			r = getTransform().createTransformedShape(r)
					.getBounds2D();

		// A clone is returned, so callers can change it without touching the stored bounds.
		return (Rectangle2D) r.clone();
	}

	/**
	 * Note that this doesn't necessarily force the image to be that size.
	 * 
	 * It is just a bounding box for some basic calculations.
	 * 
	 * NOTE: only sets values without transforms applied to them.
	 */
	public void setBounds(Rectangle2D newBounds) {
		if (isLocked())
			return;
		// A clone is stored, so the caller's later edits to newBounds have no effect on this
		// member.
		setValue(IMAGE_BOUNDS_KEY, newBounds.clone());
	}

	public Shape getMemberOutline() {
		return getBounds(false);
	}

	public GeneralPath getMemberOutline(GeneralPath dest) {
		if (dest == null)
			dest = new GeneralPath();
		else
			dest.reset();

		Shape s = getBounds(false);
		dest.append(s, true);

		return dest;
	}

	public void translateMember(double dx, double dy) {
		if (isLocked())
			return;

		Rectangle2D r = getBounds(false);
		r = (Rectangle2D) MiscAWT.translate(r, dx, dy);
		setBounds(r);
		translateChildrenMembers(dx, dy);
	}

	/**
	 * Translates all child members by the same amount.
	 */
	protected void translateChildrenMembers(double dx, double dy) {
		for (int i = 0; i < getRealChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			m.translate(dx, dy);
		}
	}

	public void paintMember(Graphics2D g, boolean printing) {

		// With no controls hint set, it defaults to false before it is read. Otherwise the
		// equals() call below would throw on null.
		if (g.getRenderingHint(KEY_INCLUDE_CONTROLS) == null)
			g.setRenderingHint(KEY_INCLUDE_CONTROLS,
					VALUE_INCLUDE_CONTROLS_FALSE);

		boolean paintingControls = g.getRenderingHint(
				VisualComponent.KEY_INCLUDE_CONTROLS).equals(
				VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);

		BufferedImage bi = null;
		bi = getCurrentImage();

		if (bi != null) {

			if (isShowingControls() && (paintingControls)) {
				paintControls(g, bi);
			} else {
				drawImage(g, bi, getBounds(false), null);
			}
		}

	}

	private void paintControls(Graphics2D g, BufferedImage bi) {
		if (!isShowingControls())
			return;

		AffineTransform originalTransform = g.getTransform();

		// the 2 is for extra at the bottom of the controls
		double abstractControlHeight = (playButton.getHeight() + 2)
				/ originalTransform.getScaleY();

		// copy bounds and shrink so it will only fill up to the controls
		Rectangle2D r = getBounds(false);
		Rectangle2D nr = new Rectangle2D.Double(r.getX(), r.getY(),
				r.getWidth(), r.getHeight() - abstractControlHeight);
		// Skips the image when the controls take up all of the member's height, leaving only the
		// strip.
		if (nr.getWidth() > 0 && nr.getHeight() > 0) {
			drawImage(g, bi, nr, null);
		}

		// Keeps the translation to the bottom of the shrunk image area, then undoes the scale. The
		// control strip is then drawn at its natural pixel size, while width and height are the
		// bounds in device pixels, rounded.
		AffineTransform nt = new AffineTransform(originalTransform);
		nt.translate(r.getX(), nr.getMaxY());
		nt.scale(1 / originalTransform.getScaleX(), 1 / originalTransform
				.getScaleY());

		int width = (int) ((r.getWidth() * originalTransform.getScaleX()) + .5);
		int height = (int) ((r.getHeight() * originalTransform.getScaleY()) + .5);
		g.setTransform(nt);

		// now paint'em
		g.drawImage(drawControlsImage(width, height), 0, 0, null);

		// Restores the caller's transform, because later members are painted with the same
		// Graphics2D.
		g.setTransform(originalTransform);
	}

	transient int controlWidth = -1;

	transient BufferedImage controlsImage;

	transient Hashtable controlRects;

	public static final String CONTROLS_RECT = "controlsrect";

	public static final String PLAY_RECT = "playrect";

	public static final String REW_RECT = "rewrect";

	public static final String FFW_RECT = "ffwrect";

	public static final String THUMB_RECT = "thumbrect";

	public static final String SCRUBBER_RECT = "scrubberrect";

	public Hashtable getControlHotspots() {
		return controlRects;
	}

	private BufferedImage drawControlsImage(int width, int height) {

		// Returns the cached strip when the width is unchanged, without redrawing. Play/pause
		// state, click highlight and thumb position only update when the width changes or
		// controlsImage is null.
		if (controlWidth == width && controlsImage != null) {
			return controlsImage;
		}

		// The strip image is taken from a shared pool and its old one is returned first. Its
		// height is always the play button height plus 2, whatever the member height.
		if (controlsImage == null || controlsImage.getWidth() != width) {
			if (controlsImage != null)
				ImageUtilities.checkinImage(controlsImage);
			controlsImage = ImageUtilities.checkoutImage(width, playButton
					.getHeight() + 2);
		}

		if (controlRects == null)
			controlRects = new Hashtable();

		// The scrubber takes whatever width is left after the fixed-size pieces and a 1 pixel left
		// margin. A very narrow member makes this negative.
		int scrubberWidth = width - playButton.getWidth()
				- scrubberLeftCap.getWidth() - scrubberRightCap.getWidth()
				- rewindButton.getWidth() - forwardButton.getWidth() - 1;

		// From here on, height is the y offset of the control strip within the full member height.
		// The hotspot rects use this offset, so they are in member pixel space, while drawing into
		// controlsImage uses plain y.
		height -= controlsImage.getHeight();

		Rectangle2D rect = new Rectangle2D.Double(0, height, controlsImage
				.getWidth(), controlsImage.getHeight());
		controlRects.put(CONTROLS_RECT, rect);

		Graphics2D g = controlsImage.createGraphics();

		g.setColor(java.awt.Color.darkGray);

		g.fillRect(0, 0, controlsImage.getWidth(), controlsImage.getHeight());

		int x = 1;
		int y = 1;

		// DRAW PLAY BUTTON
		rect = new Rectangle2D.Double(x, height + y, playButton.getWidth(),
				playButton.getHeight());
		controlRects.put(PLAY_RECT, rect);

		if (isRunning() && !isPaused()) {
			g.drawImage(pauseButton, x, y, null);
		} else {
			g.drawImage(playButton, x, y, null);
		}

		if (buttonClick == PLAY_BUTTON) {
			g.setColor(clickColor);
			g.fillRect(x, y, pauseButton.getWidth(), pauseButton.getHeight());
		}
		x += playButton.getWidth();

		// DRAW SCRUBBER LEFT CAP
		g.drawImage(scrubberLeftCap, x, y, null);
		x += scrubberLeftCap.getWidth();

		// DRAW SCRUBBER
		int scrubberStart = x;
		rect = new Rectangle2D.Double(x, height + y, scrubberWidth, scrubber
				.getHeight());
		controlRects.put(SCRUBBER_RECT, rect);

		g.drawImage(scrubber, scrubberStart, y, scrubberWidth, scrubber
				.getHeight(), null);
		x += scrubberWidth;

		// RIGHT SCRUBBER CAP
		g.drawImage(scrubberRightCap, x, y, null);
		x += scrubberRightCap.getWidth();

		// DRAW REW BUTTON
		rect = new Rectangle2D.Double(x, height + y, rewindButton.getWidth(),
				rewindButton.getHeight());
		controlRects.put(REW_RECT, rect);
		g.drawImage(rewindButton, x, y, null);

		if (buttonClick == REW_BUTTON) {
			g.setColor(clickColor);
			g
					.fillRect(x, y, rewindButton.getWidth(), rewindButton
							.getHeight());
		}
		x += rewindButton.getWidth();

		// DRAW FORWARD BUTTON
		rect = new Rectangle2D.Double(x, height + y, forwardButton.getWidth(),
				forwardButton.getHeight());
		controlRects.put(FFW_RECT, rect);

		g.drawImage(forwardButton, x, y, null);

		if (buttonClick == FFW_BUTTON) {
			g.setColor(clickColor);
			g.fillRect(x, y, forwardButton.getWidth(), forwardButton
					.getHeight());
		}
		x += forwardButton.getWidth();

		// DRAW THUMB
		double p = getCurrentTime() / getLength();
		// The thumb is centered on the playhead by subtracting half its width. At p = 0 it hangs
		// half a thumb to the left of the scrubber start.
		int sx = (int) (scrubberStart + (scrubberWidth * p) - (thumb.getWidth() * .5));

		rect = new Rectangle2D.Double(sx, height + y, thumb.getWidth(), thumb
				.getHeight());
		controlRects.put(THUMB_RECT, rect);
		g.drawImage(thumb, sx, y, null);

		g.dispose();
		return controlsImage;
	}

	transient int buttonClick = -1;

	transient Color clickColor = new Color(0, 0, 0, 100);

	static final BufferedImage playButton = Tech4Learning
			.getImage("visual/controls/resources/play.png");

	static final BufferedImage stopButton = Tech4Learning
			.getImage("visual/controls/resources/stop.png");

	static final BufferedImage pauseButton = Tech4Learning
			.getImage("visual/controls/resources/pause.png");

	static final BufferedImage rewindButton = Tech4Learning
			.getImage("visual/controls/resources/rewind.png");

	static final BufferedImage forwardButton = Tech4Learning
			.getImage("visual/controls/resources/forward.png");

	static final BufferedImage scrubberLeftCap = Tech4Learning
			.getImage("visual/controls/resources/scrubber_leftcap.png");

	static final BufferedImage scrubberRightCap = Tech4Learning
			.getImage("visual/controls/resources/scrubber_rightcap.png");

	static final BufferedImage scrubber = Tech4Learning
			.getImage("visual/controls/resources/scrubber_middle.png");

	static final BufferedImage thumb = Tech4Learning
			.getImage("visual/controls/resources/thumb.png");

	public static final int PLAY_BUTTON = 0;

	public static final int REW_BUTTON = 1;

	public static final int FFW_BUTTON = 2;

	public static final int SCRUBBER_BUTTON = 3;

	public static final int THUMB_BUTTON = 4;

	static private String[] supportedFiles;

	static public SuffixFileFilter FILE_FILTER;

	static {
		String WMV = "wmv";
		String AVI = "avi";
		String MP4 = "mp4";
		Vector v = new Vector();
		v.add("gif");

		// formats available through quicktime
		if (QTMiddleMan.isQTJavaWorking()) {
			v.add(AVI);
			v.add("mov");
			v.add(MP4);
			if (QTUtils.supportsWMV())
				v.add(WMV);
		}

		if (OSTricks.usingWindows) {
			if (!v.contains(AVI))
				v.add(AVI);
			if (!v.contains(WMV))
				v.add(WMV);
			if (!v.contains(MP4))
				v.add(MP4);
			v.add("flv");
			v.add("asf");
		}

		supportedFiles = (String[]) v.toArray(new String[v.size()]);

		FILE_FILTER = new SuffixFileFilter(supportedFiles);
	}

	public void setControllerButtonClick(int c) {
		buttonClick = c;
	}

	public abstract int getCurrentTime();

	public abstract BufferedImage getCurrentImage();

	public void flipHorizontal(Rectangle2D cropBounds) {

	}

	public void flipVertical(Rectangle2D cropBounds) {

	}

	// Builds a normalized file name from the original file's name (or the
	// given name if there is no original file). The suffix is kept only if
	// it matches pext, otherwise pext is used. For example myStory.mov with
	// pext "mov" gives mystory.mov, and myStory with pext "gif" gives
	// mystory.gif.
	protected String nameExtension(String name, String pext) {

		// first try to use the file name if there is one
		if (originalFile != null) {
			name = originalFile.getName().toLowerCase();
		}

		String ext = pext;
		// if there is some sort of file extension, then use that instead
		// of default...
		if (name.lastIndexOf('.') >= 0) {
			ext = MiscIO.getSuffix(name);
		}

		// if the original extension doesn't match what the preferred extension
		// is then don't use it.
		if (!ext.equalsIgnoreCase(pext)) {
			ext = pext;
		}

		name = MiscIO.getFileNameWithoutSuffix(name);

		name = MiscIO.normalize(name);
		// Dots and spaces are removed from the base name, so only the final dot separates it from
		// the suffix.
		name = MiscIO.replaceText(name, ".", "", true);
		name = MiscIO.replaceText(name, " ", "", true);

		name = name + "." + ext;

		return name;
	}

}
