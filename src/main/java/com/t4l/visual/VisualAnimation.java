/*
 * Holds an animated GIF as a list of frame images, each with its own delay in milliseconds, so it
 * can be placed on a canvas like an image and also played back as an animation. Frames are decoded
 * by extractGIFImages, called from the file and XML constructors. Playback works through start,
 * which schedules AnimatorThread with ActionManager; each tick moves the shared frame counter and
 * asks the Repaintable to repaint, and paintMember then draws whichever frame the counter names.
 * stop rewinds the counter, pause leaves it in place, and both propagate to nested animations.
 * Serialization writes a version float and then the fields in a fixed order that readObject reads
 * back in the same order.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Flippable;
import com.t4l.awt.Repaintable;
import com.t4l.gif.Gif;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Animated gifs in Tuts can be treated as either images or animations.
 */
public class VisualAnimation extends VisualMember implements Flippable, Animation, Serializable {
	/**
	 * Loop count used when the animation loops indefinitely.
	 */
	public static final int LOOP_FOREVER = -45;
	/**
	 * Written at the start of every serialized stream; readObject reads it and discards it.
	 */
	private static final float version = (float) 1.0;


	// For serialization
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeFloat(version);
		super.writeObjectData(out);

		// The write order here must match the read order in readObject exactly. Transient playback
		// state (counters, runnable, running) is not written.
		out.writeObject(members);
		out.writeObject(delays);
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);
		out.writeObject(originalFile);
		out.writeLong(originalFileModificationTime);
		out.writeInt(loops);
	}


	/**
	 * Because readObject is custom, transient initializers do not run: after deserialization
	 * runnable is null, running is false and threaddelay is 0. start and stop recreate the
	 * runnable, and start restores a zero threaddelay to 50.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readFloat();
		super.readObjectData(in);

		members = (Vector) in.readObject();
		delays = (int[]) in.readObject();
		imageWidth = in.readInt();
		imageHeight = in.readInt();
		originalFile = (File) in.readObject();
		originalFileModificationTime = in.readLong();
		loops = in.readInt();
	}


	transient boolean running = true;
	/**
	 * Number of full passes to play before playback stops by itself; LOOP_FOREVER disables the
	 * automatic stop.
	 */
	int loops = 1;
	private int imageWidth, imageHeight;
	transient Thread animator;
	transient AnimatorThread runnable = new AnimatorThread();
	/**
	 * Paired with originalFileModificationTime: outputXML embeds this file only if it has not been
	 * modified since it was loaded.
	 */
	File originalFile;
	long originalFileModificationTime;
	/**
	 * Target for repaint requests while playing; when null, start schedules nothing and each tick
	 * returns at once.
	 */
	Repaintable frame;
	Vector members;
	/**
	 * Per-frame delays in milliseconds, parallel to members by index.
	 */
	int[] delays;
	/**
	 * ctr is the current frame index, shared by paintMember and AnimatorThread. threadctr counts
	 * milliseconds accumulated toward the current frame's delay. threaddelay is the tick period in
	 * milliseconds.
	 */
	transient int ctr = 0, threadctr = 0, finishedLoops = 0, threaddelay = 50;
	public static final String IMAGE_BOUNDS_KEY = "bounds";
	public static final String CROPPING_BOUNDS_KEY = "cropping bounds";


	public VisualAnimation() {
		members = new Vector();
	}


/**
 * The repainter is used to repaint the animated gif based on the frame rate of the animation.
 * @param frame the repainter.
 */
	public VisualAnimation(Repaintable frame, File file, Cancellable c) {
		this.frame = frame;
		originalFile = file;
		// The timestamp is recorded before decoding, so later edits to the file make outputXML
		// stop embedding it.
		originalFileModificationTime = file.lastModified();
		extractGIFImages(file, c);
		save();
		// Every frame gets the GIF's full logical size, placed at the origin.
		setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
	}


	/**
	 * assign makes this copy share the source's members vector, so the vector is replaced below
	 * with clones of each frame. The delays array is still the same object as the source's.
	 */
	public VisualAnimation(VisualAnimation visual) {
		this.frame = visual.getRepaintable();
		assign(visual);

		VisualMember[] temp = visual.getMembers();
		members = new Vector();
		for (int i = 0; i < temp.length; i++) {
			members.add(temp[i].clone());
		}
	}


	public VisualAnimation(XMLTag tag, Hashtable resources, Cancellable c) {
		if ((c != null) && (c.isCancelled())) {
			throw new UserCancelledException();
		}

		loadKeys(tag, resources);

		// The lock is cleared during loading and restored only on the successful file: path; a
		// cancellation thrown below leaves it cleared.
		boolean wasLocked = isLocked();
		setLocked(false);

		// The "animation" key must hold a URL. Only file: URLs are decoded; any other scheme
		// throws.
		URL url = (URL) getValue("animation");
		if (url.toString().startsWith("file:")) {
			File file = new File(url.getFile());
			originalFile = file;
			originalFileModificationTime = file.lastModified();
			extractGIFImages(file, c);
			save();

			if ((c != null) && (c.isCancelled())) {
				throw new UserCancelledException();
			}

			save();
			setLocked(wasLocked);

			if ((c != null) && (c.isCancelled())) {
				throw new UserCancelledException();
			}

			return;
		}
		else {
			throw new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
		}
	}


	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		String resourceName = null;
		// If the file is missing or newer than the recorded time, resourceName stays null and the
		// literal text "null" is written as the resource.
		if ((originalFile != null) && (originalFile.exists())
			&& (originalFile.lastModified() <= originalFileModificationTime)) {
			final File theFile = originalFile;
			ResourceWriter resourceWriter = new ResourceWriter() {
				public void outputResource(OutputStream out) throws IOException {
					MiscIO.writeFileToOutputStream(theFile, out);
				}

				public boolean isComparable() {
					return true;
				}
			};
			resourceName = rm.addUniqueResource(theFile.getName(), resourceWriter);
		}
		out.println(offset + "<key>animation</key>\n" + offset + "<resource>" + resourceName + "</resource>");
		// The key was written manually above, so it is cleared before the superclass writes the
		// remaining keys.
		setValue("animation", null);
		super.outputXML(out, offset, rm);
	}


	public VisualMember[] getMembers() {
		return (VisualMember[]) members.toArray(new VisualMember[members.size()]);
	}


	public VisualMember getMemberAt(int i) {
		return (VisualMember) members.get(i);
	}


	public File getFile() {
		return originalFile;
	}


	public Repaintable getRepaintable() {
		return frame;
	}


	/**
	 * The same rectangle is applied to every frame. Each member is cast to VisualImage, so a
	 * member of any other type throws ClassCastException. Nothing changes while the animation is
	 * locked.
	 */
	public void setBounds(Rectangle2D newBounds) {
		if (!isLocked()) {
			for (int i = 0; i < members.size(); i++) {
				((VisualImage) members.get(i)).setBounds(newBounds);
			}
		}
		else {
			return;
		}
	}


	/**
	 * Saves each image frame of the animation.
	 */
	public void save() {
		for (int i = 0; i < members.size(); i++) {
			if (members.get(i) instanceof VisualImage) {
				((VisualImage) members.get(i)).save();
			}
		}
	}


	/**
	 * The members vector and the delays array are shared by reference, not copied.
	 */
	public void assign(Object obj) {
		super.assignMember((VisualMember) obj, false);
		if (obj instanceof VisualAnimation) {
			VisualAnimation i = (VisualAnimation) obj;
			originalFile = i.originalFile;
			originalFileModificationTime = i.originalFileModificationTime;
			members = i.members;
			imageWidth = i.imageWidth;
			imageHeight = i.imageHeight;
			delays = i.delays;
			loops = i.loops;
		}
	}


	/**
	 * The outline is the bounds of the first frame only; it is null when there are no frames.
	 */
	public Shape getMemberOutline() {
		if ((members == null) || (members.size() < 1) || (members.get(0) == null)) {
			return null;
		}
		return ((VisualMember) members.get(0)).getBounds();
	}


	public GeneralPath getMemberOutline(GeneralPath dest) {
		if (dest == null) {
			dest = new GeneralPath();
		}
		else {
			dest.reset();
		}
		dest.append(getMemberOutline(), true);
		return dest;
	}


	public Rectangle2D getBounds(boolean applyTransform) {
		// With no frames, a 1×1 placeholder at the origin is returned.
		if (getMemberOutline() == null) {
			return new Rectangle2D.Double(0, 0, 1, 1);
		}
		if (applyTransform) {
			GeneralPath p = new GeneralPath();
			// The transformed outline is flattened with flatness 1.0 before its bounds are
			// measured.
			p.append(getMemberOutline().getPathIterator(getTransform(), 1.0), true);
			return p.getBounds2D();
		}
		else {
			return getMemberOutline().getBounds2D();
		}
	}


	public void paintMember(Graphics2D g, boolean destOver) {
		// ctr wraps to 0 here in case the frame list shrank since the last tick.
		if (ctr >= members.size()) {
			ctr = 0;
		}
		VisualMember m = (VisualMember) members.get(ctr);
		boolean wasCached = m.isCached();
		AffineTransform t = g.getTransform();
		// Preview rendering hints are used when the view is zoomed in more than 2.5×.
		if (t.getScaleX() > 2.5) {
			g.setRenderingHints(previewHints);
		}
		m.paintMember(g, destOver);
		// A frame that was cached before painting is cached again afterwards.
		if (wasCached) {
			m.cache();
		}
	}


	public void cache() {
		if (members != null) {
			for (int i = 0; i < members.size(); i++) {
				((VisualImage) members.get(i)).cache();
			}
		}
		super.cache();
	}


	public void translate(double dx, double dy) {
		if (!isLocked()) {
			AffineTransform translation = new AffineTransform();
			translation.translate(dx, dy);
			transform(translation);
			super.translate(dx, dy);
		}
		else {
			return;
		}
	}


	public void translateMember(double dx, double dy) {
	}


	public Object clone() {
		return new VisualAnimation(this);
	}


	public String getXMLObjectType() {
		return "animation";
	}


	// A gif is never flipped.
	public void flipHorizontal(Rectangle2D r) {
	}


	public void flipVertical(Rectangle2D r) {
	}


	public void addMember(VisualMember m) {
		members.add(m);
	}


	public void addMember(int pos, VisualMember m) {
		members.add(pos, m);
	}


	public void clear() {
		members.clear();
	}


	/**
	 * A missing file is rethrown unchecked as a RuntimeException.
	 */
	public void extractGIFImages(File f, Cancellable c) {
		try {
			extractGIFImages(new FileInputStream(f), c);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}


	public void extractGIFImages(InputStream in, Cancellable c) {
		imageWidth = imageHeight = 0;

		try {
			Gif gif = new Gif(in);
			gif.getGifColorTable();
			// A GIF loop count of 0 is mapped to LOOP_FOREVER.
			loops = gif.getLoopCount();
			if (loops == 0) {
				loops = LOOP_FOREVER;
			}
			Dimension d = gif.getSize();
			imageWidth = d.width;
			imageHeight = d.height;
			int count = gif.getFrameCount();

			members = new Vector();
			delays = new int[count];

			BufferedImage lastFrame = null;
			for (int i = 0; i < count; i++) {
				// Cancellation is checked before each frame, so a long decode can stop partway
				// through.
				if ((c != null) && (c.isCancelled())) {
					throw new UserCancelledException();
				}
				// Gif delays are in hundredths of a second
				delays[i] = gif.getFrameAt(i).getDelay() * 10;

				// Use our code to expand the frames from GifFrame objects
				// into a BufferedImage
				BufferedImage bi = gif.renderFrame(i, lastFrame, false);

				VisualImage vi = new VisualImage(bi);
				members.add(vi);
				// Each frame is rendered on top of the previously composited one, so every
				// VisualImage holds a complete picture rather than just a partial update.
				lastFrame = bi;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			if (e instanceof UserCancelledException) {
				throw (UserCancelledException) e;
			}
			throw new RuntimeException(e);
		}
		uncache();

		if ((c != null) && (c.isCancelled())) {
			throw new UserCancelledException();
		}
	}


	/**
	 * Writes an absolutely positioned div whose position and size are percentages of the canvas
	 * bounds. For example, x = 50 on a 200-wide canvas gives left:25%. The resource is a copy of
	 * originalFile's bytes.
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension documentSize) throws IOException {
		ResourceWriter resourceWriter = new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				boolean wasCached = isCached();
				MiscIO.writeFileToOutputStream(originalFile, out);
				if (wasCached) {
					cache();
				}
			}


			public boolean isComparable() {
				return true;
			}
		};

		Rectangle2D r = getBounds();

		String objName = nameExtension("anim");
		String sourceName = rm.addUniqueResource(objName, resourceWriter);
		String altTag = sourceName;
		if (getValue(HTMLUtils.KEY_ALTTAG) != null) {
			altTag = (String) getValue(HTMLUtils.KEY_ALTTAG);
		}

		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas.getBounds();
		String ptop = HTMLUtils.formatDouble((100 * (r.getY() / c.getHeight())));
		String pleft = HTMLUtils.formatDouble(100 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100 * (r.getHeight() / c.getHeight()));

		writer.write("\n");
		writer.write(offset + "<div id=\"" + sourceName + "\" style=\"" + "position:absolute; "
			+ "top:" + ptop + "%; "
			+ "left:" + pleft + "%; "
			+ "width:" + pwidth + "%; "
			+ "height:" + pheight + "%;\">\n");

		writer.write(offset + "\t");
		Object link = getLink();
		String linkType = getLinkType();
		if (link != null) {
			String anchor = HTMLUtils.formatLinking(link, linkType, rm);
			if (anchor != null) {
				writer.write(anchor);
			}
		}

		writer.write("<img src=\"" + sourceName + "\" "
			+ "alt=\"" + altTag + "\" "
			+ "width=\"100%\" height=\"100%\"  border=\"0\">");
		if (link != null) {
			writer.write("</a>");
		}
		writer.write("\n");
		writer.write(offset + "</div>\n");
		writer.write("\n");
	}


	/**
	 * Take a filename and produce a correct name for that file.
	 */
	private String nameExtension(String name) {
		// The name passed in is ignored when an original file exists. The extension is forced to
		// gif, and dots and spaces are removed from the base name, so the result always ends in
		// ".gif".
		if (originalFile != null) {
			name = originalFile.getName().toLowerCase();
		}
		String ext = "gif";
		if (name.lastIndexOf('.') >= 0) {
			ext = MiscIO.getSuffix(name);
		}
		if (!(ext.equalsIgnoreCase("gif"))) {
			ext = "gif";  // Nothing but GIFs here
		}
		name = MiscIO.getFileNameWithoutSuffix(name);
		name = MiscIO.normalize(name);
		name = MiscIO.replaceText(name, ".", "", true);
		name = MiscIO.replaceText(name, " ", "", true);
		return name + "." + ext;
	}


	long lastCall = 0;


	/**
	 * Runs once per threaddelay tick and adds threaddelay to threadctr until it reaches the
	 * current frame's delay. With a delay of 120 and ticks of 50, threadctr goes 0, 50, 100, 150,
	 * and the frame advances on the fourth tick, so it is shown for about 200 ms.
	 */
	class AnimatorThread implements Runnable {
		public void run() {

			//the time should be calculated using current time minus old time instead of simply adding.

			if (frame == null) {
				return;
			}
			if (threadctr >= delays[ctr]) {
				// While hidden, threadctr still resets but the frame does not advance.
				if (isVisible()) {
					frame.repaint(VisualAnimation.this);

					ctr++;
					if (ctr >= members.size()) {
						ctr = 0;
						finishedLoops++;
					}
					// stop also rewinds to frame 0, so a finite animation comes to rest on its
					// first frame.
					if ((loops != LOOP_FOREVER) && (loops == finishedLoops)) {
						stop();
					}
				}
				threadctr = 0;
			}
			else {
				threadctr += threaddelay;
			}
		}
	}


	// Animation //

	public Object getFrame(int index) {
		return members.get(index);
	}


	public boolean isFrameAlphaEnabled(int frame) {
		return true;
	}


	public int getFrameCount() {
		return members.size();
	}


	public int getAudioTrackCount() {
		return 0;
	}


	public AudioTrack getAudioTrack(int index) {
		return null;
	}


	public BufferedImage getBufferedImage(int frameIndex) {
		if (members.get(frameIndex) instanceof VisualImage) {
			return ((VisualImage) members.get(frameIndex)).getBufferedImage();
		}

		// A member that is not a VisualImage is painted onto a checked-out ARGB image of this
		// animation's size.
		BufferedImage b = ImageUtilities.checkoutImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);

		Graphics2D g = b.createGraphics();
		((VisualMember) members.get(frameIndex)).paintMember(g, false);
		g.dispose();

		return b;
	}


	public void uncache() {
		super.uncache();
	}


	public int getFrameLength(int which, int denominator) {
		// Converts milliseconds into the given time scale with rounding: 125 ms at denominator 30
		// gives 4 (3.75 rounded). The division is done in floating point before the +0.5 is added.
		return (int) ((delays[which] * (double) denominator / getPreferredTimeScale()) + 0.5);
	}


	public int getPreferredTimeScale() {
		return 1000;
	}


	// defined in seconds
	public double getLength() {
		// Frame lengths are summed in milliseconds and then converted to seconds. For example,
		// delays of 70, 70 and 100 give 0.24.
		double d = 0;
		for (int index = 0; index < getFrameCount(); index++) {
			d += (double) getFrameLength(index, getPreferredTimeScale());
		}

		d /= (double) getPreferredTimeScale();

		return d;
	}


	/**
	 * Sets every frame's delay to match the given framerate.
	 * @param fps int framerate.
	 */
	public void setFps(int fps) {
		for (int index = 0; index < delays.length; index++) {
			// Integer division: 30 fps gives 33 ms per frame, and an fps of 0 throws
			// ArithmeticException.
			delays[index] = 1000 / fps;
		}
	}


	public Rectangle[] paint(Graphics2D g, int frameIndex) {
		Rectangle2D r = ((VisualImage) members.get(frameIndex)).getBounds(false);
		// Shifts so the frame's top-left lands at the origin, then shifts back after painting. The
		// returned rectangle always covers the whole animation.
		g.translate(-r.getX(), -r.getY());
		((VisualImage) members.get(frameIndex)).paintMember(g, isUsingDestOverComposite(g));
		g.translate(r.getX(), r.getY());

		return new Rectangle[]{new Rectangle(0, 0, getWidth(), getHeight())};
	}


	public boolean canAdjustFps() {
		return false;
	}


	public void setRepaintable(Repaintable repaintable) {
		frame = repaintable;

		for (int i = 0; i < members.size(); i++) {
			if (members.get(i) instanceof VisualAnimation) {
				((VisualAnimation) members.get(i)).setRepaintable(repaintable);
			}
		}
	}


	/**
	 * Scheduling happens only when a Repaintable is set, but the loop count resets and running
	 * becomes true either way.
	 */
	public void start() {
		if (frame != null) {
			if (runnable == null) {
				runnable = new AnimatorThread();
			}
			if (threaddelay <= 0) {
				threaddelay = 50;
			}
			ActionManager.scheduleTimedRunnable(runnable, threaddelay);
		}
		finishedLoops = 0;
		setRunning(true);

		for (int i = 0; i < members.size(); i++) {
			if (members.get(i) instanceof VisualAnimation) {
				((VisualAnimation) members.get(i)).start();
			}
		}
	}


	/**
	 * Rewinds to the first frame and clears the partial delay count, unlike pause.
	 */
	public void stop() {
		if (runnable == null) {
			runnable = new AnimatorThread();
		}
		ActionManager.stopRunnable(runnable);
		ctr = threadctr = 0;
		setRunning(false);

		for (int i = 0; i < members.size(); i++) {
			if (members.get(i) instanceof VisualAnimation) {
				((VisualAnimation) members.get(i)).stop();
			}
		}
	}


	/**
	 * Leaves ctr and threadctr untouched so a later start resumes from the same frame, although
	 * start resets finishedLoops.
	 */
	public void pause() {
		ActionManager.stopRunnable(runnable);
		setRunning(false);

		for (int i = 0; i < members.size(); i++) {
			if (members.get(i) instanceof VisualAnimation) {
				((VisualAnimation) members.get(i)).pause();
			}
		}
	}


	public boolean isRunning() {
		return running;
	}


	public void setRunning(boolean running) {
		this.running = running;
	}


	public static boolean isSupportedAnimation(File file) {
		// Requires both a .gif name and a file that Gif.isAnimatedGif accepts.
		if (!((file.toString().toLowerCase().endsWith(".gif")))) {
			return false;
		}
		else if (Gif.isAnimatedGif(file)) {
			return true;
		}
		else {
			return false;
		}
	}


	public static boolean isSupportedAnimation(String name) {
		// Checks the name alone, so any .gif name passes, including still images.
		if (!((name.toLowerCase()).endsWith(".gif"))) {
			return false;
		}
		else {
			return true;
		}
	}

}

// end of VisualAnimation.java
