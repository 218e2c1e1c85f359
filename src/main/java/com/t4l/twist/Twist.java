/*
 * Starts the application and keeps it to one main frame per process: main loads preferences, the
 * splash screen, string tables and library subsystems in a fixed order, may exit early, and then
 * constructs the first Twist instance. The first instance constructed becomes runtimeInstance and
 * builds the TwistFrame, while any later instance only forwards a file, or a request to raise the
 * frame, to it through the Swing event queue. Several threads share static flags:
 * readyToMakeNewFrame gates frame creation, runtimeInstance.finishedConstruction gates every
 * deferred call on the frame, and splashScreenClosed lets queued file opens go ahead.
 */
package com.t4l.twist;

import com.t4l.Utilities;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.Patterns;
import com.t4l.debug.Debugger;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.SplashScreen;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Twist  {
  /**
   * True when the os.name system property contains "mac" in any letter case; it decides whether a
   * class lookup error is printed, what ImageUtilities is told, whether the shutdown hook is added
   * and where the preferences command goes.
   */
  public static final boolean usingMac;
  public static final float version = 1.11f;
  public static final String versionString;
  public static Strings editorStrings;
  public static Strings strings;
  /**
   * The first instance constructed in this process, set under the guaranteeFrameExists lock; every
   * deferred runnable reads its frame and flag, so none may run before a constructor has assigned
   * it.
   */
  private static Twist runtimeInstance = null;
  TwistFrame frame;

  static {
    // Preferences are set up here when the class loads, so they exist before main or any
    // constructor runs.
    PreferenceManager.initialize ("Twist Prefs.pref", "sysclock.cfg");
    usingMac = System.getProperty ("os.name").toLowerCase().indexOf ("mac") != -1;
    versionString = getVersionString();
  }

//---------------------------------------------------------------------------
// Our constructor is overloaded to accept either a string array or a File
// array.  If it accepts a File array, it just converts it to a string 
// array and calls the constructor.
//---------------------------------------------------------------------------
  
  private static String getVersionString() {
    // Rounds version to two decimal places; when the resulting text has no decimal point, such as
    // "2", ".0" is appended to give "2.0".
    String s = MeasuredDimension2D.roundString (Twist.version, 2);
    if (s.indexOf (".") == -1) s += ".0";
    return s;
  }
  
  public Twist (File[] files) {
    this(createStringArray (files));
  }
  
  /**
   * Turns each file into its absolute path in the same order, so files reach the string
   * constructor just like command-line arguments; an empty array gives an empty array.
   */
  private static String[] createStringArray (File[] files) {
    String[] strings = new String[files.length];
    
    for (int i = 0; i < files.length; i++) {
      strings[i] = files[i].getAbsolutePath();
    }
    
    return strings;
  }
  
  public Twist (String[] args) {
    this (args, true);
  }
  
  /**
   * Becomes true only at the end of a constructor; threads waiting on runtimeInstance poll it
   * before touching the frame.
   */
  private boolean finishedConstruction = false;
  
//---------------------------------------------------------------------------
// When you construct this, pass in an array of Strings representing files to
// open.  A leading -debug option turns on debugging mode.
//---------------------------------------------------------------------------

  class OpenFileRunnable implements Runnable {
    File file;
    
    public OpenFileRunnable (File file) {
      this.file = file;
    }
    
    public void run() {
      // Waits in 25 ms sleeps until the first instance has finished constructing or the splash has
      // closed, whichever comes first, then raises and restores the frame and opens the file; a
      // failed sleep falls back to a yield.
      while (!runtimeInstance.finishedConstruction && !splashScreenClosed) {
        try { Thread.sleep (25); } 
        catch (Exception e) { Thread.yield(); }
      }
      
      runtimeInstance.frame.toFront();
      runtimeInstance.frame.setState (Frame.NORMAL);
      runtimeInstance.frame.openDocument (file);
    }
  }
  
  /**
   * Queued by a later instance that was given no file; it spins with yields until the first
   * instance is finished and then brings its frame to the front.
   */
  Runnable showRunnable = new Runnable() {
    public void run() {
      while (!runtimeInstance.finishedConstruction) {
        Thread.yield();
      }
      runtimeInstance.frame.toFront();
    }
  };
  /**
   * Set by main only after the string tables and all subsystems are initialized; the first
   * constructor waits for it because building the frame reads strings.
   */
  private static boolean readyToMakeNewFrame = false;
  /**
   * Serializes constructors: the first holds this lock while it builds its frame, so a later
   * constructor blocks until that frame exists.
   */
  private static Object guaranteeFrameExists = new Object();

  public Twist (String[] args, boolean showImmediately) { 
    int startCtr = 0;
    
    // A leading -debug turns on debugging and sets startCtr to 1, so a later instance given
    // {"-debug", "x"} forwards x rather than -debug.
    if (args.length > 0 && args[0] != null) {
      if (args[0].equals ("-debug")) {
        Debugger.setDebugging (true);
        startCtr++;
      }
    }
  
    File file;

    synchronized (guaranteeFrameExists) {      				// Wait for initialization.
      // Another instance already owns the frame: only the argument at startCtr is forwarded, and
      // only if that file exists, or the frame is raised when there is no such argument; no frame
      // is built here.
      if (runtimeInstance != null) {               			// Instance exists.  Signal it.
        if (args != null && args.length > startCtr) {
          file = new File (args[startCtr]);
          if (file.exists()) {
            SwingUtilities.invokeLater (new OpenFileRunnable (file));
          }
        }
        else {					// If no args are included, raise the frame.
          SwingUtilities.invokeLater (showRunnable);
        }
        finishedConstruction = true;
        return;
      }
      else {
        runtimeInstance = this;

        // Sleeps in 25 ms steps until main has finished initialization, since the splash text and
        // the frame below need strings.
        while (!readyToMakeNewFrame) {
          try { Thread.sleep (25); }
          catch (Exception e) { Thread.yield(); }
        }
        SplashScreen.setDisplayText(strings.get("MAIN_WINDOW_CONSTRUCTION"));
        frame = new TwistFrame (null);							// Make a frame.
      }
    }

    // Opens every argument that names an existing file; any exception is logged through
    // ErrorManager and construction still shows the frame and finishes.
    try {
      if (args != null && args.length >= 1) {
        Vector documents = new Vector();

        for (int i = 0; i < args.length; i++) {
          file = new File (args[i]);
          if (file.exists()) frame.openDocument (file);
        }
      }
    }
    catch (Exception e) { ErrorManager.println (e); }

    if (showImmediately) frame.show();
    // Releases showRunnable, OpenFileRunnable, showWindow and checkRegistration, which all poll
    // this flag on runtimeInstance.
    finishedConstruction = true;
  }

//---------------------------------------------------------------------------
// Set up a good look and feel.
//---------------------------------------------------------------------------
  
  private static void setLookAndFeel() {
    try {
      // If the system look and feel cannot be set, a message goes to standard error and the
      // current one stays.
      UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName());
    }
    catch (Throwable t) {
      System.err.println ("Twist: Couldn't use the system look and feel: " + t);
    }
  }
  
  /**
   * Twist's Class object, looked up by name the first time main needs it and cached here for the
   * later lookups.
   */
  static Class twistClass;
    
  public static void main (String[] parameters) {
    long timestamp = System.currentTimeMillis();
    long baseStamp = timestamp;
    
    SessionManager.initialize ("Twist Session Log", version, true);
    System.out.println ("Done SessionManager.initialize: " + (System.currentTimeMillis() - timestamp));
    timestamp = System.currentTimeMillis();
    // Preferences were already initialized in the static block, so this line only prints the gap
    // between two clock reads.
    System.out.println ("Done PreferenceManager.initialize: " + (System.currentTimeMillis() - timestamp));

		timestamp = System.currentTimeMillis();
    try {
			Class twistClass = Twist.twistClass;
			
			if (twistClass == null) {
				try { twistClass = Class.forName ("com.t4l.twist.Twist"); }
				catch (ClassNotFoundException e) { throw new NoClassDefFoundError (e.getMessage()); }
				Twist.twistClass = twistClass;
			}
			
      // When JVMConsolidator.initialize returns false, this process prints that it deferred to an
      // existing JVM and exits with status 0.
      if (!JVMConsolidator.initialize (twistClass, parameters)) {
        System.out.println ("Deferred to an existing JVM.  Shutting down...");
        System.exit(0);
        return;              // End this JVM immediately.
      }
    } catch (NoClassDefFoundError t) {
      // A class lookup failure here is printed unless usingMac is set and startup goes on; the
      // same lookups further down are not caught.
      if (!usingMac) t.printStackTrace();          // Log the error unless running on a Mac.
    }
    System.out.println ("Done JVMConsolidator.initialize: " + (System.currentTimeMillis() - timestamp));
		
		timestamp = System.currentTimeMillis();
		Class twistClass = Twist.twistClass;
			
		if (twistClass == null) {
			try { twistClass = Class.forName ("com.t4l.twist.Twist"); }
			catch (ClassNotFoundException e) { throw new NoClassDefFoundError (e.getMessage()); }
			Twist.twistClass = twistClass;
		}
		// The splash image is loaded from resources beside the Twist class and converted to the
		// BufferedImage kept in splashImage.
		Image simage = Utilities.loadImage (twistClass.getResource ("resources/twist_splash.png"));
		System.out.println ("Done loading splash image: " + (System.currentTimeMillis() - timestamp));
		timestamp = System.currentTimeMillis();
		splashImage = Utilities.makeBufferedImage (simage);
		System.out.println ("Done creating splash bufferedimage: " + (System.currentTimeMillis() - timestamp));
		timestamp = System.currentTimeMillis();
    splash = new SplashScreen (splashImage);
	  System.out.println ("Done creating splash: " + (System.currentTimeMillis() - timestamp));
		timestamp = System.currentTimeMillis();
		
    splash.show (true);
    System.out.println ("Splash showing: " + (System.currentTimeMillis() - timestamp));
    
    // String tables load right after the splash appears, because every later status line and the
    // frame construction read from strings.
    editorStrings = new Strings ("com/t4l/twist/editor/Editors");
    strings = new Strings ("com/t4l/twist/resources/Main");
    SplashScreen.setDisplayText (strings.get ("MAIN_LOOK_AND_FEEL"));
    setLookAndFeel();
    
    SplashScreen.setDisplayText (strings.get ("MAIN_IMAGE_TOOLKITS"));
    ImageUtilities.initialize (usingMac);
    MemoryMonitor.initialize();
    FileManager.initialize ("Twist tmp.log");
    
    TwistRegistrar global = TwistRegistrar.global;
    Class twistClass1 = Twist.twistClass;
			
			if (twistClass1 == null) {
				try { twistClass1 = Class.forName ("com.t4l.twist.Twist"); }
				catch (ClassNotFoundException e) { throw new NoClassDefFoundError (e.getMessage()); }
				Twist.twistClass = twistClass1;
			}
			
    OpenDocumentManager.addDocumentOpener (global, twistClass1);

    SplashScreen.setDisplayText (strings.get ("MAIN_IO_UTILITIES"));
    MiscIO.initialize();
    SplashScreen.setDisplayText (strings.get ("MAIN_SPELL_CHECK"));
    SpellCheck.initialize();
    SplashScreen.setDisplayText (strings.get ("MAIN_PATTERNS"));
    Patterns.initialize();
    SplashScreen.setDisplayText (strings.get ("MAIN_COOL_SHAPES"));
    CoolShapes.initialize();
    SplashScreen.setDisplayText ("");
    // From here on a constructor may build the frame, so this must stay after every initialize
    // call above.
    readyToMakeNewFrame = true;
    
    // The main thread builds the first instance, which opens the arguments; showWindow is then
    // queued to show the frame and close the splash.
    new Twist (parameters);
    SwingUtilities.invokeLater (showWindow);
    SplashScreen.setDisplayText ("");

//---------------------------------------------------------------------------
// Check whether the software has been registered.  Do this in a new thread
// so it doesn't stop the current thread.
//---------------------------------------------------------------------------
  
    Thread checkRegThread = new Thread() {
      public void run() {
        checkRegistration();
      }
    };
    // Registration is checked on its own thread, which waits for construction before it may show
    // dialogs.
    checkRegThread.start();
    SplashScreen.setDisplayText (strings.get ("MAIN_FINISHED"));
    
    if (usingMac) {
      // When usingMac is set, a shutdown hook deletes Twist.plist from the user's
      // Library/Preferences folder, printing any failure.
      Runtime.getRuntime().addShutdownHook (new Thread() {
        public void run() {
          try {
            File file = new File (System.getProperty ("user.home") + "/Library/Preferences/Twist.plist" );
            file.delete();
          }
          catch (Exception e) { e.printStackTrace(); }
        }
      });
    }
    baseStamp = System.currentTimeMillis() - baseStamp;
    System.out.println ("Total main() time: " + baseStamp);
  }
  
  static Runnable showWindow = new Runnable() {
    public void run() {
      // On the event thread, once the first instance is finished, the frame is shown, the splash
      // hidden and splashScreenClosed set, which also frees pending OpenFileRunnable tasks.
      while (!runtimeInstance.finishedConstruction) {
        Thread.yield();
      }
      runtimeInstance.frame.show();
      splash.hide();
      splashScreenClosed = true;
    }
  };
  private static SplashScreen splash;
  public static BufferedImage splashImage;
  private static boolean splashScreenClosed = false;
  
//---------------------------------------------------------------------------
// Confirm that registration exists.  If it doesn't, show the registration
// window to permit the user to register.
//---------------------------------------------------------------------------
  
  public static void checkRegistration() {
    while (!runtimeInstance.finishedConstruction) Thread.yield();
  
    // After the busy wait for construction, the registration dialog appears over the main frame
    // only if the global registrar reports no registration; the missing-files check for Cool
    // Shapes and Patterns runs either way.
    if (!TwistRegistrar.global.isRegistered()) {
      TwistRegistrar.global.showDialog (runtimeInstance.frame);
    }
    MiscIO.showMissingFilesDialog (runtimeInstance.frame, "Twist", new String[] { "Cool Shapes", "Patterns" });
  }
}
