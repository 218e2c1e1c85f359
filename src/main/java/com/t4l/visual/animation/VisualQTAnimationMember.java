/*
 * Wraps a QuickTime movie file as an animation member on the visual canvas. loadMovie opens the
 * file into a MoviePlayer, records its pixel size, and builds a Swing component placed off screen,
 * which getCurrentImage paints into a reused image. start schedules an AnimatorThread with
 * ActionManager; each tick bumps frameIndex, queues at most one repaint on the Swing event thread,
 * and rewinds or stops at the end of the movie. start, pause and stop control playback through the
 * player rate (1 plays, 0 halts), and each reloads the movie first if the transient player is
 * null, as it is after deserialization. Only the size and source file are serialized, and
 * exportHTML copies that file out as a page resource.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Repaintable;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JComponent;

import quicktime.QTException;
import quicktime.app.time.TaskAllMovies;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.MoviePlayer;
import quicktime.app.view.QTFactory;
import quicktime.app.view.QTImageProducer;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;

	public class VisualQTAnimationMember extends VisualAnimationMember
{
	/**
	 * Counts animator ticks since start last reset it to 0; getCurrentTime's fallback sums this
	 * many frame lengths.
	 */
	int frameIndex = 0;
	/**
	 * Allocated once at the movie's pixel size by getCurrentImage and then overwritten on every
	 * later call.
	 */
	transient BufferedImage currentImage;
	/**
	 * Transient, so it is null after deserialization; callers test for null and call loadMovie,
	 * which also rebuilds qtjComponent.
	 */
	transient MoviePlayer movie;
	transient JComponent qtjComponent;
	
	class AnimatorThread implements Runnable
	{
		/**
		* Update the animation frames as part of ActionManager.
		* <p>
		* On or off screen drawing is determined.
		*/
		public void run()
		{
			// Each early return leaves the runnable scheduled; it simply does nothing on this
			// tick.
			if (VisualQTAnimationMember.this.frame == null) return;
			if (!VisualQTAnimationMember.this.isVisible()) return;
			
			if (VisualQTAnimationMember.this.isPaused()) return;
			
			frameIndex++;
			lastCall = System.currentTimeMillis();
			
			needToRepaint();
			try{
				// The end is detected either by QuickTime reporting done or by the time reaching
				// the duration. Looping rewinds to 0 and resumes at rate 1; otherwise stop
				// unschedules this runnable.
				if (movie.getMovie().isDone() || movie.getTime() >= movie.getDuration())
				if (isLooping())
				{
					movie.setTime(0);
					movie.setRate(1f);
				} else stop();
			}catch (Exception e){}
		}
	}
	
	/**
	 * Coalesces repaints: if three ticks arrive before the event thread runs, only the first posts
	 * repaintRunnable, and the flag is cleared only after that repaint runs.
	 */
	private void needToRepaint()
	{
		if (repaintQueued) return;
		repaintQueued = true;
		javax.swing.SwingUtilities.invokeLater(repaintRunnable);
	}

	transient boolean repaintQueued = false;
	/**
	 * Rebuilt in readObject because transient fields come back with default values after
	 * deserialization.
	 */
	transient Runnable repaintRunnable = createRepaintRunnable();

	private Runnable createRepaintRunnable()
	{
		return new Runnable()
		{
			public void run()
			{
				// The flag is cleared after the repaint, so ticks that arrive during the repaint
				// still post nothing new.
				frame.repaint(VisualQTAnimationMember.this);
	            repaintQueued = false;
			}
		};
	}
	
	
	/**
	* The runnable scheduled with the ActionManager to advance the animation.
	*/
	transient AnimatorThread runnable = new AnimatorThread();
	
	/**
	* When the animation was last painted.  At the beginning of
	* all animations, this is 0.
	*/
	transient long lastCall = 0;
	
	/**
	 * Movie bounds in pixels, set by loadMovie, copied by assign and written by writeObject.
	 */
	private int imageWidth, imageHeight;
	
	public VisualQTAnimationMember(Repaintable frame,
									File file,
									Cancellable cancellable){
		setRepaintable(frame);
		originalFile = file;
		// If loading fails before the size is read, both sizes stay 0 and the bounds below are 0
		// by 0.
		loadMovie();
		
		setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
	}
	
	/**
	 * The movie is not loaded here; it stays null until a call such as start, pause or getLength
	 * loads it.
	 */
	public VisualQTAnimationMember(VisualQTAnimationMember v){
		frame = v.getRepaintable();
		assign(v);
		imageWidth = v.imageWidth;
		imageHeight = v.imageHeight;
	}

	/**
	 * Make a new VisualQTAnimationMember from an XMLTag.
	 * 
	 * Throws an exception if the XML is out of whack.
	 */
	public VisualQTAnimationMember(XMLTag tag,
										Hashtable resourceTable,
										FeedbackMonitor pm)
	{
		// Cancellation is checked both before and after loading, so a cancelled monitor aborts
		// with UserCancelledException.
		if (pm!=null && pm.isCancelled()) throw new UserCancelledException();
		
		/*
		 * Assign our keys.
		 */
		loadKeys(tag, resourceTable);
		
		// The lock flag is cleared while the movie loads and the bounds are set, and restored
		// afterwards; only the file branch restores it, because the other branch throws.
		boolean wasLocked = isLocked();
		setLocked(false);
		
		// Read from the keys loaded above; only a URL beginning with file: is accepted.
		URL url = (URL)getValue("animation");
		
		//The images are either in a  file...
		if (url.toString().startsWith("file:"))
		{
			File file = new File(url.getFile());
			originalFile = file; 
			loadMovie();
			
			// Bounds stored in the XML take precedence; the movie's own size is used only when
			// none were saved.
			if (getValue("bounds") == null)
			{
				Rectangle2D r = new Rectangle2D.Double(0,0, (double)imageWidth, (double)imageHeight);
				
				setBounds(r);
			}
			
			setLocked(wasLocked);
		}
		else throw new RuntimeException(
		"I couldn't read an image file.  It's possible that the " +
		"machine this file was written on supports file formats that " + 
		"this machine doesn't support.  See the help files for more details.");

		if (pm!=null && pm.isCancelled()) throw new UserCancelledException();
	}
	
	/**
	 * Opens the file read-only and sizes the component to the movie, placing it at -1000,-1000 so
	 * it stays off screen while still being painted by getCurrentImage. Errors are only printed,
	 * so movie can remain null.
	 */
	private void loadMovie()
	{
		try{
			QTFile f = new QTFile(originalFile);
            OpenMovieFile omf = OpenMovieFile.asRead(f);
            Movie mov = Movie.fromFile(omf);
            movie = new MoviePlayer(mov);
            imageWidth = mov.getBounds().getWidth();
            imageHeight = mov.getBounds().getHeight();
        
            qtjComponent = QTFactory.makeQTJComponent(movie).asJComponent();
            qtjComponent.setBounds(-1000, -1000, imageWidth, imageHeight);
        
            TaskAllMovies.addMovieAndStart();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Rate 0 halts playback without resetting the time, so the next start resumes from this point.
	 */
	public void pause()
	{
		setRunning(true);
		setPaused(true);
		if (movie == null)
			loadMovie();
		try{
			movie.setRate(0f);
		}catch (StdQTException e){
			e.printStackTrace();
		}
	}

	public void start()
	{
		setRunning(true);
		if (movie == null)
			loadMovie();
		// Resuming from pause only restores rate 1; it neither rewinds nor reschedules the
		// runnable, which the earlier start left scheduled.
		if (isPaused())
		{
			setPaused(false);
			try{
				movie.setRate(1f);
			}catch (StdQTException e){
				e.printStackTrace();
			}
			return;
		}

		frameIndex = 0;
		// Without a repaintable frame, nothing is scheduled and the movie is not started.
		if (this.frame != null)
		{
			if (runnable == null)
				runnable = new AnimatorThread();
			ActionManager.scheduleTimedRunnable(runnable, 25);
			try{
				movie.setTime(0);
				movie.setRate(1f);
			}catch (StdQTException e){
				e.printStackTrace();
			}
		}
	}
	
	public void stop()
	{
		setRunning(false);
		setPaused(false);
		// The runnable is created if it is missing (as after deserialization), so stopRunnable
		// always receives a non-null object.
		if (runnable == null)
			runnable = new AnimatorThread();
		ActionManager.stopRunnable(runnable);
		if (movie == null)
			loadMovie();
		try{
			// The time is not rewound here, but because paused is now false, the next start
			// rewinds to 0.
			movie.setRate(0f);
		}catch (StdQTException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Assign any object to this.
	 */
	public void assign(Object obj)
	{
		// The cast means any object that is not a VisualMember throws ClassCastException; the
		// movie fields are copied only from another QuickTime member.
		assignMember((VisualMember)obj, false);
		if (obj instanceof VisualQTAnimationMember)
		{
			VisualQTAnimationMember other = (VisualQTAnimationMember)obj;
			originalFile = other.originalFile;
			imageWidth = other.imageWidth;
			imageHeight = other.imageHeight;
		}
	}

	/**
	* Copy this.
	*/
	 public Object clone(){
		return new VisualQTAnimationMember(this);
	}
	
	public boolean canAdjustFps(){
		return false;
	}
	
	/**
	 * QuickTime VisualAnimationMembers have no audio.
	 */
	public AudioTrack getAudioTrack(int index){
		return null;
	}
	
	/**
	 * QuickTime VisualAnimationMembers have no audio.
	 */
	public int getAudioTrackCount(){
		return 0;
	}
	
	/**
	 * QuickTime animations don't really have getFrameCounts().
	 */
	public int getFrameCount(){
		// The -1 makes the fallback loops in getLength and getCurrentTime run zero times.
		return -1;
	}
	
	/**
	 * QuickTime animations don't really have getFrameCounts().
	 */
	public int getFrameLength(int which, int timescale){
		return -1;
	}

	public double getLength(){
		if (movie == null)
			loadMovie();
		try{
			return movie.getDuration();
		}catch (StdQTException e){
			// With getFrameCount returning -1, the loop does not run, so this fallback returns 0.
			double d = 0;
			for (int i=0;i<getFrameCount();i++){
				d+=(double)getFrameLength(i, getPreferredTimeScale());
			}
			
			d = d / (double)getPreferredTimeScale();
			
			return d;
		}
	}
	
	public int getPreferredTimeScale(){
		// A scale of 1000 means times are counted in thousandths of a second.
		return 1000;
	}
	
	public boolean isFrameAlphaEnabled(int frame){
		return true;
	}

	/**
	 * Paint part of the animation, and return what parts of the animation
	 * were painted.
	 * <p>
	 * If there was an error in painting, or if something
	 * else went wrong, then return null.  If
	 * the paint was successful, then you must return at least
	 * one rectangle that bounds the paint.
	 * <p>
	 * Nothing should be set with this call; in particular,
	 * do NOT call VisualCanvas.setTime().
	 */
	public Rectangle[] paint(Graphics2D g, int frame)
	{
		try{
			// The frame argument is passed to the player directly as a time value.
			movie.setTime(frame);
			BufferedImage image = null;
			if (image!=null){
				Rectangle2D r = getBounds(false);
				g.translate(-r.getX(), -r.getY());
				drawImage(g, image, r, null);
				g.translate(r.getX(), r.getY());
				
				return new Rectangle[]{new Rectangle(0, 0, getWidth(), getHeight())};
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Set the rate at which this animation should run.
	 * QuickTime animations can't read fps.
	 */
	public void setFps(int fps){}
	
	transient int lastIndex = -1;
	
	/**
	 * Returns the same image object on each call; on an error it returns whatever that image held
	 * before, or null.
	 */
	public BufferedImage getCurrentImage()
	{
		try{
			if (movie == null)
            	loadMovie();
            
            if (currentImage == null)
               	currentImage = ImageUtilities.checkoutImage(imageWidth, imageHeight);
            
            Graphics2D g = currentImage.createGraphics();
            qtjComponent.paint(g);
            g.dispose();
        }catch (Exception e){
        	e.printStackTrace();
        }

		return currentImage;
	}
	
	/**
	* Go the specified time in the movie and return
	* the image being displayed.
	*
	* @param time The time in the movie to go to.
	* @return the current image.
	*/
	public Image grabMovieImage(Movie movie, int time)
	{
		try{
			Pict pict = movie.getPict(time);
			// The buffer is 512 bytes larger than the picture, which is copied in starting at
			// offset 512, so the first 512 bytes stay zero.
			byte[] newPictBytes = new byte[pict.getSize()+512];
			pict.copyToArray(0, newPictBytes, 512, newPictBytes.length-512);
			pict = new Pict(newPictBytes);
			// 'ftyp' data reference extension
			DataRef ref = new DataRef(pict, 1718909296,
				"PICT");
			// 'PICT' file type
			GraphicsImporter gi = new GraphicsImporter(1346978644);
	   		GraphicsImporterDrawer gid = new GraphicsImporterDrawer(gi);
	  		gi.setDataReference(ref);
	  		// The importer's source rectangle gives the image size that QTImageProducer renders,
	  		// and the Toolkit builds a lazily produced Image from it.
	  		QDRect rect = gi.getSourceRect();
	  		Dimension dim = new Dimension(rect.getWidth(), rect.getHeight());
	  		QTImageProducer ip = new QTImageProducer(gid, dim);
	  		Image image = Toolkit.getDefaultToolkit().createImage(ip);
	  		
	  		return image;
	   	}catch (QTException qte){
	   		qte.printStackTrace();
	   		return null;
	   	}
	}
	
	// ===========================================================
	//                     Serializable
	// ===========================================================
	
	
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException{
		// The fields must be read back in exactly this order: version, superclass data, width,
		// height, file; readObject reads and discards the version.
		out.writeFloat(VERSION);
		super.writeObjectData(out);
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);
		out.writeObject(originalFile);
	}
	
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException{
		in.readFloat();
		super.readObjectData(in);
		imageWidth = in.readInt();
		imageHeight = in.readInt();
		originalFile = (File)in.readObject();
		repaintRunnable = createRepaintRunnable();
	}
	private static final float VERSION = 1.1f;
	
	// ===========================================================
	//                     Exporting HTML
	// ===========================================================
	
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style,
							Dimension d)
	throws java.io.IOException
	{
		// Supplies the movie's bytes by copying the original file, and caches the member again if
		// it was cached before the copy.
		ResourceWriter resourceWriter = new ResourceWriter(){
			public void outputResource(OutputStream out)
			throws java.io.IOException
			{
				boolean wasCached = isCached();
				MiscIO.writeFileToOutputStream(originalFile,
					out);
				if (wasCached) cache();	
			}
			
			public boolean isComparable(){
				return true;
			}
		};
		
		Rectangle2D r = getBounds();
		String objName = nameExtension("movie", "mov");
		// The unique name returned by the resource manager serves as both the div id and the src
		// of the object and embed tags.
		String sourceName = rm.addUniqueResource(objName, resourceWriter);
		String value;
		if (getValue(HTMLUtils.KEY_ALTTAG) != null)
			value = (String)getValue(HTMLUtils.KEY_ALTTAG);

		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas.getBounds();
		// Position and size are percentages of the canvas; for example, a y of 50 on a canvas 200
		// high gives a top of 25%.
		String ptop = HTMLUtils.formatDouble(100*(r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100*(r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100*(r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100*(r.getHeight() / c.getHeight()));
		writer.write("\n");
		writer.write(offset + "<div id=\""+sourceName+"\" style=\"position:absolute; " +
						"top:"+ptop+"%; " +
						"left:"+pleft+"%; " +
						"width:"+pwidth+"%; " +
						"height:"+pheight+"%;\">\n" );
		
		writer.write(offset + "	");
		
		Object link = getLink();
        String linkType = getLinkType();
        // When formatLinking returns an anchor, it wraps the whole player object; the matching
        // close tag is written after the object.
        if (link != null)
        {
        	String anchor = HTMLUtils.formatLinking(link, linkType, rm);
        	if (anchor != null)
        		writer.write(anchor);
        }
		
		writer.write("<object CLASSID=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\" width=\"100%\" height=\"100%\" CODEBASE=\"http://www.apple.com/qtactivex/qtplugin.cab\">\n");
		writer.write("<param name=\"src\" value=\""+sourceName+"\">\n");
		// The object parameters follow this member's autoplay, loop and controls flags, while the
		// embed tag below uses fixed values.
		writer.write("<param name=\"autoplay\" value=\""+isAutoplay()+"\">\n");
		writer.write("<param name=\"loop\" value=\""+isLooping()+"\">\n");
		writer.write("<param name=\"controller\" value=\""+isShowingControls()+"\">\n");
		writer.write("<param name=\"scale\" value=\"tofit\">\n");
		writer.write("<embed src=\""+sourceName+"\" width=\"100%\" height=\"100%\" autoplay=\"true\" loop=\"false\" controller=\"true\" scale=\"tofit\" pluginspage=\"http://www.apple.com/quicktime/\"></embed>\n");
		writer.write("</object>\n");
		
	    if (link != null)
        	writer.write("</a>");

		writer.write("\n");
		writer.write(offset + "</div>\n");
		writer.write("\n");
	}
	// ===========================================================
	//                     Immediate Time Control
	// ===========================================================
	
	/**
	 * Get the current time in the movie.
	 * @return the time in milliseconds
	 */
	public int getCurrentTime()
	{
		if (movie == null)
			loadMovie();
		try{
			// When QuickTime fails, the fallback sums the -1 frame lengths; with frameIndex 3 this
			// gives -3 / 1000, which the int cast turns into 0.
			return movie.getTime();
		}catch (StdQTException e){
			double d = 0;
			for (int i=0;i<frameIndex;i++){
				d+=(double)getFrameLength(i, getPreferredTimeScale());
			}
			
			d = d / (double)getPreferredTimeScale();
			
			return (int)d;
		}
	}
	
	/**
	 * Set the current time in the movie.
	 * @param time The time in the movie to go to, in milliseconds.
	 */
	public void setTime(int time)
	{
		if (movie == null)
			loadMovie();
		try{
			// The time is clamped to the range 0 to the duration; for example, -5 becomes 0. A
			// repaint is then queued, and any exception is ignored.
			if (time < 0)
				time = 0;
			if (time > movie.getDuration())
				time = movie.getDuration();
			
			movie.setTime(time);
			needToRepaint();
		}catch (Exception e){}
	}
}
