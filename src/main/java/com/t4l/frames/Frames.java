/*
 * Starts the application and opens its windows. main initializes the session and preferences and
 * runs the single-JVM check. It then shows a splash screen whose text follows each setup stage,
 * and sets global flags before any window is built. Windows come from the File[] constructor,
 * which counts windows in progress in makingWindow and records the first one in openedWindow; if
 * that leaves openedWindow null, they come from the String[] constructor using the command-line
 * arguments instead. main then hides the splash and blocks in checkRegistration until the
 * registration task has run on the event thread. It finishes with the missing-files and QuickTime
 * checks.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Patterns;
import com.t4l.debug.Debugger;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.editors.BatikPngImageToolkitEditor;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.PngImageToolkitEditor;
import com.t4l.io.FileManager;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Frames extends Application
{	
	public static final float version = 3.0f;
	public static final String versionString = "3.0";
	
	public static Strings editorStrings;
	
	public static String CUSTOM_FRAME_SIZE = "CUSTOM_FRAME_SIZE";
	public static String LARGEST_IMAGE_SIZE = "LARGEST_IMAGE_SIZE";		
	public static String FIRST_IMAGE_SIZE = "FIRST_IMAGE_SIZE";			
		
	FRWindow window;
		
	/**
	 * Key that FRTimeline reads on a group; a value whose string is "true" marks the group as a
	 * transition.
	 */
	public static final String TRANSITION_PROPERTY = "transition";
	
	/**
	 * Set on the event thread by checkRegistration's task and polled by the thread that called it.
	 */
	private static boolean checkedRegistration = false;
	private static FRWindow openedWindow;
	
	/**
	 * Queues the check on the event thread, then polls every 50 ms until the check has run. Unless
	 * an earlier call already set the flag, a call made on the event thread itself would never
	 * return, because the queued task cannot run while that thread sleeps.
	 */
	public static void checkRegistration (final JFrame frame)
	{		
		Runnable r = new Runnable ()
		{
			public void run()
			{
				if (!FRRegistrar.global.isRegistered(frame))
				{
					FRRegistrar.global.showDialog(frame);
				}

				checkedRegistration=true;
			}
		};	
		
		SwingUtilities.invokeLater(r);
				
		while (!checkedRegistration)
		{
			try
			{
				Thread.sleep(50);
			} catch (Exception e)
			{
				Thread.yield();
			}
		}		
	}
	
	public static boolean checkedRegistration()
	{
		return checkedRegistration;
	}
	
	/**
	 * Computes the largest 4:3 size that fits the screen after subtracting fixed amounts, the
	 * screen insets and a 10 px margin on each side. For example, a 1920x1080 screen with no
	 * insets leaves 1350x760. That gives ratios of 337.5 and about 253.3, and the smaller one
	 * yields 1013x760.
	 */
	protected static Dimension getPlaybackImageSize()
	{
		Toolkit t = Toolkit.getDefaultToolkit();
		Dimension d = t.getScreenSize();				
		d.width-=550;
		d.height-=300;
					
		// adjust for Windows insets (taskbar) etc.
		Insets i = OSTricks.getScreenInsets();
		d.width-=i.left+i.right;
		d.height-=i.top+i.bottom;
		
		// make a margin of 10 px.
		d.width-=20;
		d.height-=20;
					
		float widthRatio=d.width/4f;
		float heightRatio=d.height/3f;

		// use the smaller of the two ratios.							
		float ratio=widthRatio;
		if (heightRatio<widthRatio) ratio=heightRatio;
		
		// compute the final image size.
		d=new Dimension((int)(ratio*4f + 0.5f),(int)(ratio*3f + 0.5f));
		
		return d;
	}
	
	/**
	 * A first argument of "-debug" turns on debugging and is skipped. Each remaining argument that
	 * names an existing file gets its own window and is loaded into it; other arguments are
	 * ignored. When no file is loaded, one empty window is opened. The window field keeps the last
	 * window created.
	 */
	public Frames (String[] s)
	{
		int a;
		
		int		ctr=0;
		
		if (s.length>0 && s[0]!=null && s[0].equals("-debug"))
		{
			Debugger.setDebugging(true);
			ctr++;
		}
		
		int		windows=0;
		for (a=ctr;a<s.length;a++)		// if there were files specified on the command line, open them
		{			
				File file = new File(s[a]);
				if (file.exists())
				{
					window = new FRWindow();
					window.show();
					window.load(file,false);
					windows++;
				}
		}
				
		if (windows==0) 
			{
					window = new FRWindow();
					window.show();
			}
	}
	
	/**
	 * Count of windows that the File[] constructor is still building; main waits for it to reach
	 * zero before going on.
	 */
	private static int makingWindow = 0;
	
	public Frames(File[] f)
	{			
		int a;
		
		for (a=0;a<f.length;a++)		
		{			
				// Raised before the window is built and lowered in finally, so a failing load
				// cannot leave main waiting forever.
				makingWindow++;
				try
				{
					FRWindow w = new FRWindow();
					// Only the first window built is kept, for main's dialogs.
					if (openedWindow==null) openedWindow = w;					
					w.show();
					w.load(f[a],false);
				} finally
				{
					makingWindow--;
				}
		}
	}	
				
	static SplashScreen splash;
    
    public static boolean screenSizeWrong = false;
	public static void main(String[] args)
	{
		SessionManager.initialize("Frames Session Log",3.0f /* version */, true);
		PreferenceManager.initialize("Frames Prefs.pref","sysclock.cfg");
		
		// Runs before any strings, splash screen or windows are created, so a second instance
		// exits without showing anything.
		if (!JVMConsolidator.initialize(Frames.class,args))
		{
			// only one Java Virtual Machine is allowed.  If not this JVM, shut down.			
			System.out.println("Deferred to an existing JVM.  Shutting down...");			
			System.exit(0);
			return;
		}
		
		// Loaded before the splash screen because the splash image's file name is read from these
		// strings.
		applicationStrings=new Strings("com/t4l/Application");
		editorStrings=new Strings("com/t4l/frames/editor/Editors");
		
		Image simage = Utilities.loadImage(Frames.class.getResource("resources/" + applicationStrings.get("APPLICATION_SPLASH_IMAGE")));
		splash = new SplashScreen(Utilities.makeBufferedImage(simage));
		splash.show(true);
		
		VisualTreeAnimation.playbackImageSize = getPlaybackImageSize();
													
		SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_LOOKANDFEEL"));
		setLookAndFeel();
				
		if (!WindowManager.usingMac)
		{
			Image appIcon = Tech4Learning.getImage("frames/resources/appicon.jpg");
			Tech4Learning.frameIconImage=appIcon;
		}
		
		
		checkMinimumRequirements(1.4f,3,9,"Frames");
		checkMinimumRequirements(new int[] {256,800},new int[] {256,700},"Frames",false);		
        // Only the result of this last check is kept, in screenSizeWrong.
        screenSizeWrong = checkMinimumRequirements(null,new Dimension(1024,768),"Frames",false,true,true);
				            
		// groups don't show or accept children.
		VisualGroup.HIDE_CHILDREN_OF_GROUPS=true;
		VisualMember.ALWAYS_ACCEPT_CHILDREN=false;
		VisualCanvas.ALWAYS_INCLUDE_PREVIEW=false;
		
		SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_IMAGE"));
		ImageUtilities.initialize(true);
		
		BatikPngImageToolkitEditor.setTransparencyOption(false);
		GifImageToolkitEditor.setTransparencyOption(false);
		PngImageToolkitEditor.setTransparencyOption(false);
		
		FileManager.initialize("Frames tmp.log");
		VisualCanvasPanel.ADD_MARQUEE_LISTENER=false;
		
		// register FRRegistrar as the document opener.		
		OpenDocumentManager.addDocumentOpener(FRRegistrar.global,Frames.class);					
		
		SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_IO"));
		MovieUtilities.initialize();
		MiscIO.initialize();
		
		SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_AUDIO"));
		AudioUtilities.initialize();		

		SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_TTS"));
		
		Patterns.initialize();
		MemoryMonitor.initialize();
		
		// iPhoto and iTunes setup runs only when the library preference, true by default, is on
		// and the program is available.
		if (PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_IPHOTO,true) && IPhotoUtilities.isIPhotoAvailable())
		{
			SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_IPHOTO"));
			IPhotoUtilities.initialize();
		}
		
		if (PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_ITUNES,true) && ITunesUtilities.isITunesAvailable())
		{
			SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_ITUNES"));
			ITunesUtilities.initialize();
		}
		
		SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_SPELLCHECK"));		
		SpellCheck.initialize();
		
		SplashScreen.setDisplayText("");
		SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_MAIN"));		
		
		while (makingWindow>0)		// we have to wait for the created windows to be set up before we close the splash screen
		{
			try
			{
				Thread.sleep(50);
			} catch (Exception e)
			{
				Thread.yield();
			}
		}
	
		// Null here means no window came from the File[] constructor, so windows are opened from
		// the command-line arguments instead.
		if (openedWindow==null)
		{
			Frames fr = new Frames(args);
			openedWindow = fr.window;
		}
		
		SplashScreen.setDisplayText("");
		SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_FINSIHED"));		
		
		// Hidden on the event thread, and queued before checkRegistration queues its own task.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				splash.hide();
			}
		});
		// Blocks this thread until the registration task has run on the event thread, so the
		// missing-files and QuickTime checks come after it.
		checkRegistration(openedWindow);
		
		MiscIO.showMissingFilesDialog(openedWindow,"Frames",new String[] {"Photos","Clip Art"});
		String msg = editorStrings.get("NO_QUICKTIME");
		checkQTJava(openedWindow,msg);				
	}
}
