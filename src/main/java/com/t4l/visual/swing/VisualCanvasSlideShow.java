/*
 * Runs a list of VisualCanvas slides as a full-screen slide show with animated transitions, an
 * optional looping background track, per-slide audio and an on-screen button bar. The public
 * setters and start() configure the show and enter full screen. Showing the window starts a worker
 * thread that compares the requested slide index with the displayed one and drives transitions
 * until the window is hidden. Rendered slides are kept only for the current, next and previous
 * positions, with pooled BufferedImages and disk files in static tables reused across shows.
 * Input, the worker and painting share fields such as requestedCanvasIndex and currentImage, and
 * every frame is drawn through paintNow() onto the window's BufferStrategy.
 */
package com.t4l.visual.swing;

import com.apple.dts.FullScreenHelper;
import com.t4l.OSTricks;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.MessageDialog;
import com.t4l.transition.TransitionManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class VisualCanvasSlideShow extends JPanel {
	/**
	 * When true, image pool checkouts, check-ins, renders and disk-cache hits are printed to
	 * standard output.
	 */
	static boolean debug = false;
	/**
	 * Copied from OSTricks once at class load; it selects the FullScreenHelper path, skips button
	 * drawing during transitions and forces a repaint after each one.
	 */
	public static boolean usingOSX102 = OSTricks.usingOSX102;
	/**
	 * Button tiles indexed [tile][state]; paintControls draws state 0 at rest, 1 under the mouse
	 * and 2 while pressed.
	 */
	private static BufferedImage[][] buttons;
	static {
		ImageUtilities.initialize ( true );
		buttons = new BufferedImage[ 5 ][ 3 ];
		BufferedImage[] bi = new BufferedImage[ 3 ];
		bi[ 0 ] = ImageUtilities.getBufferedImage ( VisualCanvasSlideShow.class.getResource ( "resources/controls0.png" ), true );
		bi[ 1 ] = ImageUtilities.getBufferedImage ( VisualCanvasSlideShow.class.getResource ( "resources/controls1.png" ), true );
		bi[ 2 ] = ImageUtilities.getBufferedImage ( VisualCanvasSlideShow.class.getResource ( "resources/controls2.png" ), true );
		if (bi[0] == null) throw new RuntimeException("bi[0] is null");
		if (bi[1] == null) throw new RuntimeException("bi[1] is null");
		if (bi[2] == null) throw new RuntimeException("bi[2] is null");
		int w = 70;
		int h = 70;
		for (int i = 0; i < buttons.length; i++) {
			for (int j = 0; j < buttons[i].length; j++) {
				buttons[ i ][ j ] = new BufferedImage ( w, h, BufferedImage.TYPE_INT_ARGB );
				Graphics2D g = buttons[ i ][ j ].createGraphics ();
				g.drawImage ( bi[ j ], 0, 0, w, h, w * i, 0, w * (i + 1), h, null );
				g.dispose ();
			}
		}
		// These statics are assigned here although declared further down; the two tables outlive
		// any one show, so disk-cached renders are reused by later shows at the same screen size.
		newImageCtr = 1;
		cachedAudioFiles = new Hashtable();
		cachedFiles = new Hashtable();
	}
	/**
	 * Overriding setVisible ties the worker's lifetime to the window. Each show stamps the time
	 * and starts a new worker thread, and that thread's loops exit once the window is no longer
	 * visible.
	 */
	JFrame window =
		new JFrame () {
		public void setVisible ( boolean b ) {
			if ( b ) {
				lastTimeCanvasChanged = System.currentTimeMillis ();
			}
			super.setVisible ( b );
			if ( b ) {
				Thread painter = new Thread ( slideShowWorker, "Slide Show Worker" );
				painter.start ();
			}
		}
	};
	/**
	 * Counts transitions in progress; it is raised and lowered around each transition() call and
	 * read by paintControls.
	 */
	int transitioning = 0;
	GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment ()
		.getDefaultScreenDevice ();
	/**
	 * Resolved from the default screen device in the constructor and used to size and create
	 * pooled images.
	 */
	GraphicsConfiguration gc;
	boolean paused = false;
	/**
	 * A private copy of the caller's array; removeSlide and shuffle later replace it with new
	 * arrays.
	 */
	VisualCanvas[] slides;
	/**
	 * Position that goNext and goPrevious step from; it can differ from requestedCanvasIndex,
	 * which setCanvas sets directly.
	 */
	int slideCtr = 0;
	/**
	 * Copies the array so later edits here, such as shuffling or dropping an unreadable slide, do
	 * not change the caller's array.
	 */
	public void setSlides ( VisualCanvas[] vc ) {
		slides = new VisualCanvas[ vc.length ];
		System.arraycopy ( vc, 0, slides, 0, vc.length );
	}
	public void setTransitionDuration ( long transitionDuration ) {
		this.transitionDuration = transitionDuration;
	}
	/**
	 * The default is restored after every transition unless the slide's own audio is longer and
	 * waiting for sound is on.
	 */
	public void setDefaultSlideDuration ( long slideDuration ) {
		System.out.println ( "setDefaultSlideDuration="+slideDuration);
		this.defaultSlideDuration = slideDuration;
	}
	/**
	 * The duration the worker actually waits before auto-advancing; transition() resets it for
	 * each slide.
	 */
	private void setSlideDuration ( long slideDuration ) {
		this.slideDuration = slideDuration;
	}
	/**
	 * Stays null until start() fetches it, and paintNow waits for it to be non-null.
	 */
	BufferStrategy bufferStrategy;
	long transitionDuration;
	long slideDuration;
	long defaultSlideDuration;
	boolean muted = false;
	DisplayMode displayMode;
	/**
	 * Set from the screen bounds in the constructor and replaced by the chosen display mode's size
	 * in start(); the pooled images, cache keys and control geometry all use these.
	 */
	int windowWidth;
	int windowHeight;
	public void setDisplayMode ( DisplayMode dm ) {
		displayMode = dm;
	}
	/**
	 * Reports false on Windows and on the OSX102 path, true otherwise.
	 */
	public static boolean supportsResolutionChange () {
		if ( OSTricks.usingWindows )
			return false;
		if ( usingOSX102 )
			return false;
		return true;
	}
	public boolean isMuted () {
		return muted;
	}
	/**
	 * Only the background track is affected, set to volume 0 or 1; a muted state set before a
	 * track exists is stored but never applied to it.
	 */
	public void setMuted ( boolean b ) {
		muted = b;
		if ( audio == null )
			return;
		if ( muted ) {
			audio.setVolume ( 0 );
		} else {
			audio.setVolume ( 1 );
		}
	}
	/**
	 * Sets both the current and the default slide duration and hides the controls, which the
	 * worker needs for auto-advance.
	 */
	public VisualCanvasSlideShow (
		VisualCanvas[] vc,
		long transitionDuration,
		long slideDuration,
		File audioTrack ) {
		this ( vc, transitionDuration, audioTrack );
		setSlideDuration ( slideDuration );
		setDefaultSlideDuration( slideDuration );
		this.setControlsVisible ( false );
	}
	/**
	 * Builds an undecorated window holding this panel, hooks the keyboard and mouse handlers of
	 * the control bar and takes the screen size from the default configuration. It then asks for
	 * slide 0 without user priority, so nothing is loaded until the worker sees the request.
	 */
	public VisualCanvasSlideShow ( VisualCanvas[] vc, long transitionDuration, File audioTrack ) {
		setRequestFocusEnabled ( true );
		setSlides ( vc );
		setTransitionDuration ( transitionDuration );
		setAudioTrack ( audioTrack );
		window.setUndecorated ( true );
		this.addKeyListener ( controls.keyListener );
		this.addMouseListener ( controls.mouseListener );
		this.addMouseMotionListener ( controls.mouseListener );
		gc = gd.getDefaultConfiguration ();
		Rectangle r2 = gc.getBounds ();
		windowWidth = r2.width;
		windowHeight = r2.height;
		// System repaints are ignored because all drawing goes through paintNow and the buffer
		// strategy.
		window.setIgnoreRepaint ( true );
		window.getContentPane ().add ( this );
		setCanvas ( 0, false );
	}
	/**
	 * Returns true so the panel can take keyboard focus and receive the arrow, space and escape
	 * keys.
	 */
	public boolean isFocusTraversable () {
		return true;
	}
	/**
	 * Draws the current frame, or black when none exists yet, then the control bar and the loading
	 * box on top. Locking currentImage keeps a transition from drawing into that same image while
	 * it is copied here.
	 */
	protected void paintComponent ( Graphics g ) {
		Graphics2D g2= ( Graphics2D ) g;
		if ( currentImage == null ) {
			g.setColor ( Color.black );
			g.fillRect ( 0, 0, getWidth (), getHeight () );
		} else {
			synchronized (currentImage) {
				g.drawImage ( currentImage, 0, 0, null );
				if ( controlsVisible ) {
					controls.paintControls ( g2 );
				}
			}
		}
		if ( idlerVisible ) {
			paintIdler ( g2 );
		}
	}
	/**
	 * Holds the state of the four-button bar (previous, mute, stop, next). Slots are numbered 0 to
	 * 3 from the left and each of keyPressed, mousePressed and mouseOver holds such a slot or -1.
	 */
	class Controls {
		int keyPressed = -1, mousePressed = -1, mouseOver = -1;
		KeyListener keyListener = new KeyListener () {
			public void keyPressed ( KeyEvent e ) {
				// Compares the pressed slot before and after so the bar is redrawn only when its
				// look changes.
				int oldKeyPressed = keyPressed;
				keyEvent ( e );
				if ( oldKeyPressed != keyPressed ) {
					repaintButtons ();
				}
			}
			public void keyReleased ( KeyEvent e ) {
				int oldKeyPressed = keyPressed;
				keyPressed = -1;
				if ( oldKeyPressed != keyPressed ) {
					repaintButtons ();
				}
			}
			public void keyTyped ( KeyEvent e ) {
			}
			// Left and right map to slots 0 and 3 and escape to slot 2, so those buttons show as
			// pressed. Space toggles pause without marking any slot.
			public void keyEvent ( KeyEvent e ) {
				int code = e.getKeyCode ();
				if ( code == KeyEvent.VK_LEFT ) {
					keyPressed = 0;
					goPrevious ( true );
				} else if ( code == KeyEvent.VK_RIGHT ) {
					keyPressed = 3;
					goNext ( true );
				} else if ( code == KeyEvent.VK_SPACE ) {
					if ( isPaused () ) {
						resume ();
					} else {
						pause ();
					}
				} else if ( code == KeyEvent.VK_ESCAPE ) {
					keyPressed = 2; //stop
					stop ();
				}
			}
		};
		MouseInputListener mouseListener = new MouseInputAdapter () {
			// Turns the pointer position into a slot by its offset from the bar's left edge. For a
			// 1024-pixel-wide screen with four buttons the edge is 512 - 140 = 372, so x = 450
			// gives 78 / 70 = slot 1, the mute button.
			public void mouseMoved ( MouseEvent e ) {
				if ( !controlsVisible )
					return;
				Point p = e.getPoint ();
				int oldMouseOver = mouseOver;
				if ( background != null && background.contains ( p ) ) {
					int x = p.x - ( windowWidth / 2 - ( buttonCount * 70 ) / 2 );
					mouseOver = x / 70;
				} else {
					mouseOver = -1;
				}
				if ( oldMouseOver != mouseOver ) {
					repaintButtons ();
				}
			}
			// Entering is handled like leaving, so no button stays highlighted until the mouse
			// actually moves over it.
			public void mouseEntered ( MouseEvent e ) {
				mouseExited ( e );
			}
			public void mouseExited ( MouseEvent e ) {
				int oldMouseOver = mouseOver;
				mouseOver = -1;
				if ( oldMouseOver != mouseOver ) {
					repaintButtons ();
				}
			}
			// Acts on press, not on release, and uses the same slot arithmetic as mouseMoved;
			// release only clears the pressed look.
			public void mousePressed ( MouseEvent e ) {
				if ( !controlsVisible )
					return;
				Point p = e.getPoint ();
				if ( background.contains ( p ) ) {
					int x = p.x - ( windowWidth / 2 - ( buttonCount * 70 ) / 2 );
					mousePressed = x / 70;
				}
				if ( mousePressed == 0 ) { //previous
					goPrevious ( true );
				} else if ( mousePressed == 1 ) { //mute
					setMuted ( !isMuted () );
				} else if ( mousePressed == 2 ) { //stop
					stop ();
				} else if ( mousePressed == 3 ) {
					goNext ( true );
				}
				repaintButtons ();
			}
			public void mouseReleased ( MouseEvent e ) {
				if ( !controlsVisible )
					return;
				mousePressed = -1;
				repaintButtons ();
			}
		};
		/**
		 * Paints a whole frame at once through paintNow instead of waiting for a normal Swing
		 * repaint.
		 */
		protected void repaintButtons () {
			paintNow ();
		}
		private Color controlBackground = Color.white;
		private AlphaComposite controlComposite;
		private AlphaComposite controlComposite2;
		Shape background;
		private Shape backgroundOutline;
		int buttonCount = 4, lastButtonCount = 4;
		protected void paintControls ( Graphics2D g ) {
			// The rounded bar and its ring are rebuilt only on first use or when buttonCount
			// changes. The bar sits 10 pixels above the bottom, so its top is at windowHeight - 80
			// and the tiles drawn at windowHeight - 82 overlap it by 2 pixels.
			if ( background == null || lastButtonCount != buttonCount ) {
				int x = windowWidth / 2;
				int w = buttonCount * 70;
				int h = 70;
				float strokeWidth = 10;
				float inset = 5;
				background = new RoundRectangle2D.Float ( x - w / 2, windowHeight - h - strokeWidth / 2 - inset,
										w, h, 15, 15 );
				controlComposite = AlphaComposite.getInstance (
						AlphaComposite.SRC_OVER,
						0.5f );
				controlComposite2 = AlphaComposite.getInstance (
						AlphaComposite.SRC_OVER,
						0.8f );
				BasicStroke stroke = new BasicStroke ( strokeWidth );
				// Subtracting the filled bar from its 10-pixel stroke leaves only the outer
				// 5-pixel ring, which is filled black as a border.
				Area area = new Area ( stroke.createStrokedShape ( background ) );
				area.subtract ( new Area ( background ) );
				backgroundOutline = new GeneralPath ( area );
				lastButtonCount = buttonCount;
			}
			// On the OSX102 path the bar is not drawn while any transition is running.
			if ( transitioning > 0 && usingOSX102 ) {
				return;
			}
			g.setRenderingHints ( VisualComponent.qualityHints );
			g.setComposite ( controlComposite );
			g.setColor ( controlBackground );
			g.fill ( background );
			g.setColor ( Color.black );
			g.fill ( backgroundOutline );
			g.setComposite ( controlComposite2 );
			int x = windowWidth / 2 - ( buttonCount * 70 ) / 2;
			if ( mousePressed == 0 || keyPressed == 0 ) {
				g.drawImage ( buttons[ 0 ][ 2 ], x, windowHeight - 82, null );
			} else if ( mouseOver == 0 ) {
				g.drawImage ( buttons[ 0 ][ 1 ], x, windowHeight - 82, null );
			} else {
				g.drawImage ( buttons[ 0 ][ 0 ], x, windowHeight - 82, null );
			}
			x += 70;
			// When muted, the resting and hover looks come from tile 4 and the pressed look from
			// tile 1; when not muted the tiles swap, so the button shows the other state while
			// pressed.
			if ( isMuted () ) {
				if ( 1 == mousePressed || 1 == keyPressed ) {
					g.drawImage ( buttons[ 1 ][ 2 ], x, windowHeight - 82, null );
				} else if ( 1 == mouseOver ) {
					g.drawImage ( buttons[ 4 ][ 1 ], x, windowHeight - 82, null );
				} else {
					g.drawImage ( buttons[ 4 ][ 0 ], x, windowHeight - 82, null );
				}
			} else {
				if ( 1 == mousePressed || 1 == keyPressed ) {
					g.drawImage ( buttons[ 4 ][ 2 ], x, windowHeight - 82, null );
				} else if ( 1 == mouseOver ) {
					g.drawImage ( buttons[ 1 ][ 1 ], x, windowHeight - 82, null );
				} else {
					g.drawImage ( buttons[ 1 ][ 0 ], x, windowHeight - 82, null );
				}
			}
			x += 70;
			int stopButton = 2;
			if ( stopButton == mousePressed || stopButton == keyPressed ) {
				g.drawImage ( buttons[ 2 ][ 2 ], x, windowHeight - 82, null );
			} else if ( stopButton == mouseOver ) {
				g.drawImage ( buttons[ 2 ][ 1 ], x, windowHeight - 82, null );
			} else {
				g.drawImage ( buttons[ 2 ][ 0 ], x, windowHeight - 82, null );
			}
			x += 70;
			int nextButton = 3;
			if ( nextButton == mousePressed || nextButton == keyPressed ) {
				g.drawImage ( buttons[ 3 ][ 2 ], x, windowHeight - 82, null );
			} else if ( nextButton == mouseOver ) {
				g.drawImage ( buttons[ 3 ][ 1 ], x, windowHeight - 82, null );
			} else {
				g.drawImage ( buttons[ 3 ][ 0 ], x, windowHeight - 82, null );
			}
		}
	};
	protected void setControlsVisible ( boolean b ) {
		controlsVisible = b;
	}
	/**
	 * The worker transitions whenever these differ; transition() sets displayedCanvasIndex once
	 * the requested slide is on screen.
	 */
	int requestedCanvasIndex = -1, displayedCanvasIndex = -1;
	/**
	 * Only counts newly created images for debug output.
	 */
	static private int newImageCtr;
	/**
	 * Reuses a pooled image when the pool has one, or else creates one sized to the screen. Images
	 * are not cleared, so callers must overwrite every pixel.
	 */
	private BufferedImage checkoutImage () {
		if ( images.size () > 0 ) {
			BufferedImage bi = ( BufferedImage ) images.pop ();
			if ( debug )
				System.out.println ( "checkout " + bi );
			return bi;
		}
		if ( debug )
			System.out.println ( "Creating new image "+( newImageCtr++ ) + ": "+images.size());
		return gc.createCompatibleImage ( windowWidth, windowHeight );
	}
	private void checkinImage ( BufferedImage bi ) {
		if ( debug )
			System.out.println ( "checkin " + bi );
		images.add ( bi );
	}
	/**
	 * A window of up to three rendered slides around the requested index; each holds a checked-out
	 * image while loaded.
	 */
	UncachedCanvas currentCanvas, previousCanvas, nextCanvas;
	private Stack images = new Stack ();
	
	
	/**
	 * Makes the three-slide window centred on index current. For 5 slides and index 0 the wanted
	 * indices are 0, 1 and 4. Without neighbors only the centre is kept. Loaded entries with a
	 * wanted index are moved into place without reloading, and every other entry is cached, which
	 * returns its image to the pool.
	 */
	private void uncacheCanvases ( int index, boolean includeNeighbors ) {
		int i1 = ( index + slides.length ) % slides.length;
		int i2 = ( index + slides.length + 1 ) % slides.length;
		int i3 = ( index + slides.length - 1 ) % slides.length;
		if ( !includeNeighbors )
			i2 = i3 = -1;
		UncachedCanvas[] newSet = new UncachedCanvas[ 3 ];
		// The order here does not matter because entries are matched by their index, not their
		// slot.
		UncachedCanvas[] oldSet = { currentCanvas, nextCanvas, previousCanvas };
		for ( int i = 0; i < oldSet.length; i++ ) {
			if ( oldSet[ i ] == null )
				continue;
			int t = oldSet[ i ].index;
			if ( t == i1 ) {
				newSet[ 0 ] = oldSet[ i ];
			} else if ( t == i2 ) {
				newSet[ 1 ] = oldSet[ i ];
			} else if ( t == i3 ) {
				newSet[ 2 ] = oldSet[ i ];
			} else {
				oldSet[ i ].cache ();
			}
		}
		if ( newSet[ 0 ] == null && i1 != -1 )
			newSet[ 0 ] = new UncachedCanvas ( i1 );
		if ( newSet[ 1 ] == null && i2 != -1 )
			newSet[ 1 ] = new UncachedCanvas ( i2 );
		if ( newSet[ 2 ] == null && i3 != -1 )
			newSet[ 2 ] = new UncachedCanvas ( i3 );
		for ( int i = 0; i < newSet.length; i++ ) {
			try {
				if ( newSet[ i ] != null ) {
					newSet[ i ].uncache ();
				}
			} catch ( Exception e ) {
				removeSlide(newSet[i].index);
				for (int z=0;z<newSet.length;z++) {
					if (newSet[z] != null)
						newSet[z].cache ();
					newSet[z] = null;
				}
				if (slides.length==0) {
					stop ();
					MessageDialog.showErrorDialog ( ( JFrame ) SwingUtilities.getWindowAncestor ( this ), "All the images appeared to be corrupt or unreadable." );
				}
				uncacheCanvases ( index, includeNeighbors );
				return;
			}
			if ( newSet[ i ] != null ) {
				newSet[ i ].prepImage ();
			}
		}
		
		// The fields are replaced only after every entry has loaded and rendered, so the worker
		// never sees a half-built window.
		currentCanvas = newSet[ 0 ];
		nextCanvas = newSet[ 1 ];
		previousCanvas = newSet[ 2 ];
	}
	/**
	 * Builds an array one shorter, skipping only the given position and keeping the order of the
	 * rest.
	 */
	private void removeSlide(int index) {
		VisualCanvas newArray[]=new VisualCanvas [slides.length-1];
		int b=0;
		for(int i=0;i<slides.length;i++) {
			if ( i == index ) continue;
			newArray[b++]=slides[i];
		}
		slides=newArray;
	}
	/**
	 * One slide's rendered state: the VisualCanvas, its screen-sized image when loaded, and its
	 * audio. uncache() then prepImage() load it, and cache() releases it.
	 */
	class UncachedCanvas {
		BufferedImage bi;
		AudioEntry audioEntry;
		VisualCanvas vc;
		int index;
		public UncachedCanvas ( int i ) {
			index = i;
			vc = slides[ i ];
		}
		/**
		 * The key joins the screen size with the file path and modification time for image slides,
		 * or with the canvas ID otherwise. A new resolution or an edited file therefore misses the
		 * disk cache.
		 */
		public Object getKey() {
			String s = windowWidth+"x"+windowHeight+" ";
			if (vc instanceof VisualCanvasImage) {
				s += ((VisualCanvasImage)vc).file.getAbsolutePath()+" ";
				s += ((VisualCanvasImage)vc).file.lastModified()+" ";
			} else {
				s += vc.getUniqueID()+" ";
			}
			return s;
		}
		/**
		 * Loads the canvas's own data only when no disk copy of its render exists; any exception
		 * it throws makes uncacheCanvases drop the slide.
		 */
		public void uncache () throws RuntimeException{
			if ( bi != null )
				return;
			Object key=getKey();
			if ( !cachedFiles.containsKey(key)) {
				vc.uncache ();
			}
		}
		/**
		 * Takes a pooled image and fills it either by rendering the canvas or by reading the disk
		 * copy. Audio comes from the canvas when rendering, or from the stored audio file
		 * otherwise; a failed read is only logged, so the image may keep an earlier slide's
		 * pixels.
		 */
		public void prepImage () {
			if ( bi != null )
				return;
			Object key=getKey();
			bi = checkoutImage ();
			File file = (File) cachedFiles.get(key);
			if (file==null) {
				if (debug) System.out.println("Rendered "+key);
				paintCanvas ( vc, bi );
				audioEntry = ( AudioEntry ) vc.getValue ( AudioUtilities.KEY_AUDIO );
			} else {
				if (debug) System.out.println("Uncached "+key);
				try {
					MiscAWT.uncache(bi,file,null);
				} catch (Exception e) {
					ErrorManager.printOnce(e);
				}
				String audioKey=key+" audio";
				audioEntry=null;
				file = (File) cachedAudioFiles.get ( audioKey );
				try { 
					if (file!=null) {
						audioEntry = new AudioEntry ( 0, file, file.getName () );
					}
				} catch ( Exception e ) {
					ErrorManager.println(e);
				}
			}
		}
		/**
		 * Releases the canvas's data first, then, for image slides only, writes the render and its
		 * audio file into the static tables once per key. Finally it returns the image to the pool
		 * and clears bi so prepImage can load it again.
		 */
		public void cache () {
			vc.cache ();
			Object key=getKey();
			if ( bi == null )
				return;
			if (!cachedFiles.containsKey(key) && vc instanceof VisualCanvasImage) {
				try {
					File file = MiscAWT.cache ( bi );
					if (debug) System.out.println("cached \""+key+"\"");
					cachedFiles.put ( key, file );
				} catch ( Exception e ) {
					ErrorManager.printOnce(e);
				}
			}
			
			String audioKey=key+" audio";
			if (!cachedAudioFiles.containsKey(audioKey) && vc instanceof VisualCanvasImage) {
				AudioEntry entry=(AudioEntry) vc.getValue ( AudioUtilities.KEY_AUDIO );
				if (entry!=null) {
					File file=entry.getFile ();
					cachedAudioFiles.put(audioKey,file);
				}
			}
			
			checkinImage ( bi );
			bi = null;
		}
	};
	/**
	 * Keys are the cache key plus " audio", values are audio files.
	 */
	private static Hashtable cachedAudioFiles;
	/**
	 * Maps cache keys to disk files holding rendered frames; only image slides are stored.
	 */
	private static Hashtable cachedFiles;
	/**
	 * The worker measures slide duration from this time, set at the end of each transition.
	 */
	long lastTransitionFinished = 0;
	/**
	 * Waits half a second, then polls every 5 ms. When caught up it requests focus up to ten
	 * times, clears the loading box and auto-advances after slideDuration. Otherwise it moves to
	 * the requested slide. The outer loop catches each exception so one failure does not end the
	 * show.
	 */
	Runnable slideShowWorker = new Runnable () {
		public void run () {
			long t = System.currentTimeMillis ();
			while ( System.currentTimeMillis () - t < 500 ) {
				try {
					Thread.sleep ( 10 );
				} catch ( Exception e ) {
					Thread.yield ();
				}
			}
			int focusCtr = 0;
			while ( window.isVisible () ) {
				try {
					while ( window.isVisible () ) {
						t = System.currentTimeMillis ();
						try {
							Thread.sleep ( 5 );
						} catch ( Exception e ) {
							Thread.yield ();
						}
						if ( requestedCanvasIndex == displayedCanvasIndex ) {
							if ( focusCtr < 10 ) {
								requestFocus ();
								grabFocus ();
								focusCtr++;
							}
							if ( idlerVisible ) {
								idlerVisible = false;
								paintNow ();
							} else {
								// Auto-advance happens only while the controls are hidden and the show is not paused.
								if ( !controlsVisible && !paused ) {
									long t2 = System.currentTimeMillis ();
									if ( t2 - lastTransitionFinished >= slideDuration ) {
										goNext ( false );
									}
								}
							}
						} else {
							// First slide: show the loading box, paint a black frame, load only
							// the requested slide and blend into it, then load its neighbors so
							// that first blend waits for one slide rather than three.
							if ( currentImage == null ) {
								idlerVisible = true;
								paintNow ();
								BufferedImage black = checkoutImage ();
								Graphics g = black.createGraphics ();
								g.setColor ( Color.black );
								g.fillRect ( 0, 0, black.getWidth (), black.getHeight () );
								g.dispose ();
								currentImage = black;
								uncacheCanvases(requestedCanvasIndex,false);
								idlerVisible = false;
								transition ( black, currentCanvas.bi, "Blend", requestedCanvasIndex );
								checkinImage ( black );
								uncacheCanvases(requestedCanvasIndex,true);
							} else {
								// If the requested slide is already in the window it transitions
								// at once and the window then shifts around it. Otherwise the
								// window is rebuilt first and the transition runs afterwards.
								BufferedImage lastImage = currentImage;
								// The array is taken before uncacheCanvases runs, so the second
								// pass sees the old entries; it can only succeed if one of them
								// now reports the requested index.
								UncachedCanvas[] c = { previousCanvas, currentCanvas, nextCanvas };
								boolean transitioned = false;
								for ( int i = 0; i < c.length; i++ ) {
									if ( c[ i ] == null )
										continue;
									if ( c[ i ].index == requestedCanvasIndex && !transitioned ) {
										idlerVisible = false;
										transition ( currentImage, c[ i ].bi, transitionName, requestedCanvasIndex );
										transitioned = true;
									}
								}
								uncacheCanvases(requestedCanvasIndex,true);
								
								//the requested canvas was not loaded before; transition now that it is
								if ( !transitioned ) {
									for ( int i = 0; i < c.length; i++ ) {
										if ( c[ i ] == null )
											continue;
										if ( c[ i ].index == requestedCanvasIndex ) {
											idlerVisible = false;
											transition ( currentImage, c[ i ].bi, transitionName, requestedCanvasIndex );
											transitioned = true;
										}
									}
								}
								// The image shown before this step goes back to the pool only if
								// none of the three loaded slides still owns it.
								if (lastImage!=previousCanvas.bi && lastImage!=currentCanvas.bi && lastImage!=nextCanvas.bi) {
									checkinImage(lastImage);
								}
							}
						}
					}
				} catch ( IllegalStateException e ) {
					ErrorManager.printOnce ( e );
				} catch ( Exception e ) {
					ErrorManager.println ( e );
				}
			}
		}
	};
	/**
	 * Text box, rounded box and ring for the loading message, built on first use from the text
	 * size and centred on screen.
	 */
	private SimpleTextBox stb;
	private Shape textBackground;
	boolean idlerVisible = false;
	private Shape backgroundOutline;
	private AlphaComposite controlComposite =
		AlphaComposite.getInstance (
			AlphaComposite.SRC_OVER,
			0.5f );
	private AlphaComposite controlComposite2 =
		AlphaComposite.getInstance (
			AlphaComposite.SRC_OVER,
			0.8f );
	private Color controlBackground = Color.white;
	protected void paintIdler ( Graphics2D g ) {
		// Box geometry: w is the text width plus 10 and h the text height plus 2. The box is
		// widened by 5 pixels on each side and raised by 10 pixels from true centre, matching the
		// control bar's inset and stroke.
		if ( stb == null || textBackground == null || backgroundOutline == null ) {
			stb =
				new SimpleTextBox (
					"Arial",
					16,
					"Loading Images...\nPlease Wait...",
					Color.black,
					true );
			int x = windowWidth / 2;
			float w = stb.getWidth ( g ) + 10;
			float h = stb.getHeight ( g ) + 2;
			float strokeWidth = 10;
			float inset = 5;
			textBackground =
				new RoundRectangle2D.Float (
					x - w / 2 - inset,
					windowHeight / 2 - h / 2 - strokeWidth / 2 - inset,
					w + 2 * inset,
					h,
					15,
					15 );
			BasicStroke stroke = new BasicStroke ( strokeWidth );
			Area area = new Area ( stroke.createStrokedShape ( textBackground ) );
			area.subtract ( new Area ( textBackground ) );
			backgroundOutline = new GeneralPath ( area );
			stb.bounds =
				new Rectangle2D.Float (
					x - w / 2,
					windowHeight / 2 - h / 2 - strokeWidth / 2 - inset,
					w,
					h );
		}
		// The box is drawn at half opacity, then the text fully opaque.
		g.setRenderingHints ( VisualComponent.qualityHints );
		g.setComposite ( controlComposite );
		g.setColor ( controlBackground );
		g.fill ( textBackground );
		g.setColor ( Color.black );
		g.fill ( backgroundOutline );
		g.setComposite ( AlphaComposite.SrcOver );
		stb.draw ( g, false, false );
	}
	WindowFocusListener windowFocusListener = new WindowFocusListener () {
		public void windowGainedFocus ( WindowEvent event ) {
		}
		// Losing focus ends the show only on Windows.
		public void windowLostFocus ( WindowEvent e ) {
			if ( OSTricks.usingWindows ) {
				stop ();
			}
		}
	};
	boolean controlsVisible = true;
	float volume = 1;
	/**
	 * Shows bi1 turning into bi2 over transitionDuration ms, painting a frame per loop with
	 * progress clamped to the range 0 to 1. After 300 ms of a 1200 ms transition the progress is
	 * 0.25. The "None" name skips animation and swaps directly. In all cases the method ends by
	 * marking the index as displayed and starting that slide's audio.
	 */
	private void transition ( BufferedImage bi1, BufferedImage bi2, String transitionName, int originalRequestedIndex ) {
		transitioning++;
		try {
		// "Random" or null picks a name from TransitionManager; the loop repeats if the pick is
		// itself "Random".
		while ( transitionName == null || transitionName.equals ( "Random" ) ) {
			String[] s = TransitionManager.getNames ( true, false, new int[] { 0, 1 } );
			transitionName = s[ ( int ) ( Math.random () * s.length ) ];
		}
		String transitionOption = this.transitionOption;
		// The configured option is kept only when the configured name is used; a randomly picked
		// transition gets a random option of its own, or "" if it has none.
		if ( !this.transitionName.equals ( transitionName ) ) {
			String s[] = TransitionManager.getOptions ( transitionName );
			if ( s == null || s.length == 0 ) {
				transitionOption = "";
			} else {
				transitionOption = s[ ( int ) ( Math.random () * s.length ) ];
			}
		}
		BufferedImage dest = null;
		Dimension d2 = new Dimension ( bi1.getWidth (), bi1.getHeight () );
		if ( !transitionName.equalsIgnoreCase ( "None" ) ) {
			TransitionManager.prepareTransition ( transitionName, transitionOption, d2 );
			long t = System.currentTimeMillis ();
			dest = checkoutImage ();
			float progress = 0;
			boolean firstFrame = true;
			while ( System.currentTimeMillis () - t < transitionDuration ) {
				progress = System.currentTimeMillis () - t;
				progress /= transitionDuration;
				if ( progress < 0 )
					progress = 0;
				if ( progress > 1 )
					progress = 1;
				// Locking dest keeps paintComponent from copying a half-drawn frame.
				synchronized (dest) {
					Graphics2D g = dest.createGraphics ();
					TransitionManager.paintTransition ( g, bi1, bi2, transitionName, transitionOption, progress, firstFrame );
					firstFrame = false;
					g.dispose ();
				}
				currentImage = dest;
				paintNow ();
			}
		}
		currentImage = bi2;
		paintNow ();
		if ( dest != null )
			checkinImage ( dest );
		// The index passed in is recorded, not the current requestedCanvasIndex, so a request made
		// during the transition still differs and is handled next.
		displayedCanvasIndex = originalRequestedIndex;
		lastTransitionFinished = System.currentTimeMillis ();
		if ( !transitionName.equalsIgnoreCase ( "None" ) ) {
			TransitionManager.finishedTransition ( transitionName, transitionOption, d2 );
		}
		} finally {
		transitioning--;
		if (usingOSX102 ) {
			paintNow ();
		}
		if ( slide_audio != null ) {
			slide_audio.stopPlaying();
		}
		// Finds the loaded entry for the slide now shown, falling back to the current entry, and
		// plays its audio only while the show is running. With waiting for sound on, a 12.5 s clip
		// and a 8000 ms default, the slide lasts 12500 ms.
		UncachedCanvas displayedCanvas=currentCanvas;
		if ( nextCanvas!=null && nextCanvas.index == displayedCanvasIndex ) {
			displayedCanvas=nextCanvas;
		} else if ( previousCanvas!=null && previousCanvas.index == displayedCanvasIndex )  {
			displayedCanvas=previousCanvas;
		}
		Object obj = displayedCanvas.audioEntry;
		if ( obj != null && runningSlideShow ) {
			slide_audio=(AudioEntry)obj;
			slide_audio.play(false, System.currentTimeMillis () );
			if ( isWaitingForSound () && (slide_audio.getDuration()*1000) > defaultSlideDuration ) {
				setSlideDuration(( long ) (slide_audio.getDuration()*1000));
			} else {
				setSlideDuration ( defaultSlideDuration );
			}
		} else {
			setSlideDuration ( defaultSlideDuration );
		}
		}
	}
	/**
	 * Scales the canvas to fit inside the image without distortion and centres it on black. For a
	 * 1024x768 image and an 800x800 canvas the ratio is min(1.28, 0.96) = 0.96, giving a 768x768
	 * area placed at x = 128, y = 0.
	 */
	protected void paintCanvas ( VisualCanvas vc, BufferedImage bi ) {
		float wRatio = ( ( float ) bi.getWidth () ) / vc.getWidth ();
		float hRatio = ( ( float ) bi.getHeight () ) / vc.getHeight ();
		float ratio = wRatio;
		if ( hRatio < ratio )
			ratio = hRatio;
		float w = vc.getWidth () * ratio;
		float h = vc.getHeight () * ratio;
		AffineTransform stretch =
			AffineTransformUtils.createTransform (
				new Rectangle2D.Double ( 0, 0, vc.getWidth (), vc.getHeight () ),
				new Rectangle2D.Double (
					bi.getWidth () / 2 - w / 2,
					bi.getHeight () / 2 - h / 2,
					w,
					h ) );
		Graphics2D g = bi.createGraphics ();
		g.setRenderingHints ( VisualComponent.qualityHints );
		g.setColor ( Color.black );
		g.fillRect ( 0, 0, bi.getWidth (), bi.getHeight () );
		g.setTransform ( stretch );
		vc.paint ( g, true, true );
		g.dispose ();
	}
	boolean isLooping = false, waitForSound = false;
	public boolean isLooping () {
		return isLooping;
	}
	public void setLooping ( boolean b ) {
		isLooping = b;
	}
	public boolean isWaitingForSound () {
		return waitForSound;
	}
	public void setWaitingForSound ( boolean b ) {
		waitForSound = b;
	}
	String transitionName = "Random", transitionOption = "";
	public void setTransitionName ( String s ) {
		transitionName = s;
	}
	public void setTransitionOption ( String s ) {
		transitionOption = s;
	}
	/**
	 * From the last slide the show stops unless looping is on; when looping, the order may be
	 * reshuffled before wrapping to index 0.
	 */
	public void goNext ( boolean userRequested ) {
		if ( slideCtr == slides.length - 1 ) {
			if ( !isLooping () ) {
				stop ();
				return;
			}
			shuffle ();
		}
		slideCtr = ( slideCtr + 1 ) % slides.length;
		setCanvas ( slideCtr, userRequested );
	}
	/**
	 * The mirror of goNext: from slide 0 it stops, or wraps to the last slide after an optional
	 * reshuffle.
	 */
	public void goPrevious ( boolean userRequested ) {
		if ( slideCtr == 0 ) {
			if ( !isLooping () ) {
				stop ();
				return;
			}
			shuffle ();
		}
		slideCtr = ( slideCtr - 1 + slides.length ) % slides.length;
		setCanvas ( slideCtr, userRequested );
	}
	boolean shouldShuffle = false;
	/**
	 * Does nothing unless random order is on. Otherwise it moves the slides into a new array by
	 * drawing a random remaining one each time, so every slide appears once.
	 */
	protected void shuffle () {
		if ( !shouldShuffle )
			return;
		VisualCanvas[] copy = new VisualCanvas[ slides.length ];
		Vector v = new Vector ();
		for ( int i = 0; i < slides.length; i++ ) {
			v.add ( slides[ i ] );
		}
		int ctr = 0;
		while ( v.size () > 0 ) {
			copy[ ctr++ ] = ( VisualCanvas ) v.remove ( ( int ) ( Math.random () * v.size () ) );
		}
		slides = copy;
	}
	public void setOrderRandom ( boolean b ) {
		shouldShuffle = b;
		shuffle ();
	}
	/**
	 * Always records the request for the worker. For user requests it also shows the loading box
	 * when the target is neither loaded nor next to a loaded slide, counting the first and last
	 * slides as neighbours.
	 */
	public void setCanvas ( int index, boolean userRequested ) {
		if ( debug )
			System.out.println ( "requestedCanvasIndex = "+index);
		requestedCanvasIndex = index;
		if ( !userRequested )
			return;
		boolean available = false;
		boolean almostAvailable = false;
		//check to see if it has been cached.
		UncachedCanvas[] canvases = new UncachedCanvas[] { previousCanvas, currentCanvas, nextCanvas };
		// The loop can stop early only once both flags are true; a loaded match also counts as
		// adjacent because its distance is 0.
		for ( int i = 0; i < canvases.length && ( !available || !almostAvailable ); i++ ) {
			if ( canvases[ i ] == null )
				continue;
			if ( canvases[ i ].index == requestedCanvasIndex )
				available = true;
			//handle loop, too
			if ( Math.abs ( canvases[ i ].index - requestedCanvasIndex ) <= 1.5
					|| ( canvases[ i ].index == 0 && requestedCanvasIndex == ( slides.length - 1 ) )
					|| ( requestedCanvasIndex == 0 && canvases[ i ].index == ( slides.length - 1 ) ) )
				almostAvailable = true;
		}
		if ( !available && !almostAvailable ) {
			idlerVisible = true;
		}
	}
	public static void showDialog ( JFrame host, VisualCanvas[] openDocs ) {
		showDialog ( host, openDocs, false );
	}
	public static void startSlideshow ( JFrame window, VisualCanvas[] canvases ) {
		startSlideshow ( window, canvases, false );
	}
	/**
	 * Opens the settings dialog centred on screen.
	 */
	public static void showDialog ( final JFrame host, final VisualCanvas[] openDocs, final boolean showStopForSound ) {
		VCSSDialog vcssDialog = new VCSSDialog ( host, openDocs, showStopForSound );
		vcssDialog.pack ();
		WindowManager.centerWindow ( vcssDialog );
		vcssDialog.show ();
	}
	/**
	 * Builds the same dialog but starts the show straight away without showing it.
	 */
	public static void startSlideshow ( final JFrame host, final VisualCanvas[] openDocs, final boolean showStopForSound ) {
		VCSSDialog vcssDialog = new VCSSDialog ( host, openDocs, showStopForSound );
		vcssDialog.startSlideshow ();
	}
	/**
	 * Ends the show: stops playback and all audio, restores the display mode and leaves full
	 * screen. Hiding the window lets the worker loops end. Every slide and loaded entry is then
	 * cached. Display-mode and full-screen errors are ignored so the window is still hidden.
	 */
	public void stop () {
		runningSlideShow=false;
		pause ();
		if ( audio != null ) {
			AudioUtilities.stop ( audio );
		}
		if (slide_audio!=null) {
			slide_audio.stopPlaying ();
		}
		try {
			gd.setDisplayMode ( originalDisplayMode );
		} catch ( Exception e ) {
		}
		if ( usingOSX102 ) {
			FullScreenHelper.endFullScreen ();
		} else {
			try {
				gd.setFullScreenWindow ( null );
			} catch ( Exception e ) {
			}
		}
		window.removeWindowFocusListener ( windowFocusListener );
		window.hide ();
		for ( int i = 0; i < slides.length; i++ ) {
			slides[ i ].cache ();
		}
		if ( nextCanvas != null ) nextCanvas.cache ();
		if ( currentCanvas != null ) currentCanvas.cache ();
		if ( previousCanvas != null ) previousCanvas.cache ();
		ActionManager.cleanMemory ();
	}
	/**
	 * Draws one full frame onto the back buffer and flips it. It returns at once while the window
	 * is hidden and waits while start() has not yet fetched the buffer strategy.
	 */
	protected void paintNow () {
		if ( !window.isVisible () )
			return;
		while ( bufferStrategy == null ) {
			try {
				Thread.sleep ( 5 );
			} catch ( Exception e ) {
				Thread.yield ();
			}
		}
		Graphics2D g = ( Graphics2D ) bufferStrategy.getDrawGraphics ();
		paintComponent ( g );
		g.dispose ();
		bufferStrategy.show ();
		if ( usingOSX102 ) {
			window.setBounds ( 0, 0, windowWidth, windowHeight );
		}
	}
	/**
	 * Written when the window is shown.
	 */
	long lastTimeCanvasChanged = -1;
	/**
	 * The frame paintComponent draws; it is a slide's image or a transition buffer, and null until
	 * the first slide is shown.
	 */
	BufferedImage currentImage = null;
	Controls controls = new Controls ();
	AudioEntry audio;
	/**
	 * Saved only when start() changes the display mode, so stop() can restore it.
	 */
	DisplayMode originalDisplayMode;
	AudioEntry slide_audio=null;
	boolean runningSlideShow=false;
	long lastStartedSlideShow=0;
	public static DisplayMode[] getDisplayModes () {
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment ()
				.getDefaultScreenDevice ();
		return gd.getDisplayModes ();
	}
	public static DisplayMode getDefaultDisplayMode () {
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment ()
				.getDefaultScreenDevice ();
		return gd.getDisplayMode ();
	}
	public boolean isPaused () {
		return paused;
	}
	public void pause () {
		paused = true;
	}
	public void resume () {
		paused = false;
	}
	/**
	 * Enters full screen and applies the chosen display mode, taking its size as the new window
	 * size. It then sets up double buffering, resets to slide 0, listens for focus loss and paints
	 * the first frame. The background track is set to last one week so it keeps looping for the
	 * whole show.
	 */
	public void start () throws Exception {
		runningSlideShow=true;
		setMaximumSize (
			new Dimension ( windowWidth, windowHeight ) );
		lastStartedSlideShow=System.currentTimeMillis();
		if ( usingOSX102 ) {
			FullScreenHelper.startFullScreen ();
		} else {
			gd.setFullScreenWindow ( window );
		}
		if ( displayMode != null ) {
			try {
				originalDisplayMode = gd.getDisplayMode ();
				gd.setDisplayMode ( displayMode );
				windowWidth = displayMode.getWidth ();
				windowHeight = displayMode.getHeight ();
			} catch ( Exception e ) {
				ErrorManager.println ( e );
			}
		}
		window.setSize ( windowWidth, windowHeight );
		if ( !usingOSX102 ) {
			// On the OSX102 path no buffer strategy is created here; the window's existing one is
			// used.
			window.createBufferStrategy ( 2 );
		}
		bufferStrategy = window.getBufferStrategy ();
		if ( usingOSX102 ) {
			window.setBounds ( gc.getBounds () );
			window.setVisible ( true );
		}
		resume ();
		setCanvas ( 0, false );
		requestFocus ();
		window.addWindowFocusListener ( windowFocusListener );
		paintNow ();
		if ( audio != null ) {
			long weekMillis = 1000L * 60 * 60 * 24 * 7;
			double week=weekMillis/1000.0;
			audio.setDuration(week);
			AudioUtilities.play ( audio, false, System.currentTimeMillis(), weekMillis );
		}
	}
	/**
	 * A null file clears the track. A file that cannot be read leaves the previous track in place
	 * and prints the error.
	 */
	public void setAudioTrack ( File file ) {
		if ( file == null ) {
			audio = null;
			return;
		}
		try {
			audio = new AudioEntry ( 0, file, file.getName () );
			audio.setLooping ( true );
		} catch ( Exception e ) {
			e.printStackTrace ();
		}
	}
}
