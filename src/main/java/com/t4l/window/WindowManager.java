package com.t4l.window;

import com.t4l.DebuggerException;
import com.t4l.Misc;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentEditor;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.Saveable;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Nameable;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Static registry for the application's frames: tracks the foremost frame, positions and titles
 * windows, and runs the close and quit sequence. All state is static and shared across threads.
 */
public class WindowManager {
    
    private static final String BUNDLE_NAME = "com.t4l.window.resources.messages";

    public static Strings strings;
    /**
     * Loads the bundle lazily on first use; the check is unsynchronized, so two racing callers may
     * each build their own Strings.
     */
    public static Strings getStrings() {
        if (strings == null) strings = new Strings(BUNDLE_NAME);
        return strings;
    }

    /**
     * Holds -1 until the first dialog, so the first call always passes the 800 ms check.
     */
    private static long lastBigDialog = -1;
    /**
     * Throws when called within 800 ms of the last accepted call, so two quick requests only open
     * one dialog. A rejected call leaves the timestamp unchanged, so the window is measured from
     * the last accepted dialog.
     */
    public static void preparingDialog() throws DebuggerException {
        long t = System.currentTimeMillis();
        if ((t - lastBigDialog) < 800L) {
            throw new DebuggerException();
        }
        else lastBigDialog = t;
    }


    /**
     * The Frames registered through handleNewFrame().
     */
    public static Vector frames = new Vector();
    /**
     * CloseWindowsThread waits for this group's active count to reach zero before forcing the
     * quit, so save work started in this group delays exit.
     */
    static ThreadGroup savingThreads = new ThreadGroup("Saving Threads");

    /**
     * These are computed once at class load from getScreenSize(), so they reflect the adjusted
     * screen size and do not follow later display changes.
     */
    static final int screenHeight = getScreenSize().height;  // Screen Height
    static final int screenWidth  = getScreenSize().width;   // Screen Width
    static final int center       = getScreenSize().width / 2; // Center of the Screen.
    /**
     * Kept in step with the Debugger mask by the listener registered below.
     */
    public static boolean debugging = Debugger.getMask(Debugger.WINDOW_MANAGER_MASK);
    static {
        Debugger.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                debugging = Debugger.getMask(Debugger.WINDOW_MANAGER_MASK);
            }
        });
    }
    /**
     * Set while a quit is in progress; windowClosed skips frame bookkeeping while it is true, and
     * CloseWindowsThread clears it when a window refuses to close.
     */
    static boolean tryingToQuit = false;
    public static boolean isTryingToQuit() { return tryingToQuit; }
    public static boolean systemClosing = false;

    /**
     * Returns the number of open windows in the application. This does
     * not include dialogs, only windows.
     */
    public static int getOpenWindowCount() {
        // Counts only showing frames; hidden frames are left out, and so are dialogs, since they
        // are not returned by Frame.getFrames().
        int ctr = 0;
        java.awt.Frame[] frames = java.awt.Frame.getFrames();
        for (int i=0; i < frames.length; i++) {
            if (frames[i].isShowing()) ctr++;
        }
        return ctr;
    }

    /**
     * Platform flags are read once at class load.
     */
    public static boolean usingMac = System.getProperties().getProperty("mrj.version") != null;
    public static boolean usingWindows = System.getProperties().getProperty("os.name").indexOf("Windows") != -1;

    /**
     * Tries to close all the windows and quit. You can specify whether users can save each window.
     * @param letUserSaveWindows asks the user to save each window before it is closed.
     * @param blocking runs in the current thread
     */
    public static void tryToQuit(boolean letUserSaveWindows, boolean blocking) {
        if (debugging) System.out.println("tryToQuit(" + letUserSaveWindows + "," + blocking + ")");
        if (debugging) Thread.dumpStack();

        // if the quitting process is already running, return (after it ends, when blocking)
        if (tryingToQuit) {
            // A second caller with blocking set polls every 100 ms until the first quit either
            // finishes or is abandoned; a non-blocking caller returns at once.
            while (blocking && tryingToQuit) {
                try { Thread.sleep(100); } catch(InterruptedException ex) { Thread.yield(); } }
            return;
        }
        // Set before the closer starts so that concurrent calls and windowClosed see the quit in
        // progress.
        tryingToQuit = true;

        Thread closer = new CloseWindowsThread("Closing Windows", letUserSaveWindows);
        // With blocking set, run() is called directly, so the whole close sequence, including any
        // save dialogs, runs on the caller's thread.
        if (blocking) {
            if (debugging) System.out.println("The closer runnable was called run...");
            closer.run();
        }
        else {
            if (debugging) System.out.println("The closer thread was called started...");
            closer.start();
        }
    }
    private static Object quittingLock = new Object();
    public static void forceQuit() {
        // Once systemClosing is set, a repeated call returns at once instead of running the
        // shutdown steps a second time.
        if (systemClosing) return;
        synchronized(quittingLock) {
            try {
                if (debugging) System.out.println("WindowManager: asking FileManager to delete temp files.");
                // Each shutdown step has its own catch, so one failing step cannot stop the later
                // ones or the final System.exit.
                FileManager.deleteTempFiles();
            } catch(Throwable ex) { ex.printStackTrace(); }
            // Set after temp files are deleted but before subsystems stop, so later calls return
            // early.
            systemClosing = true;
            try {
                if (debugging) System.out.println("WindowManager: cancelling ActionManager timed events.");
                // These are called by class name through reflection, so WindowManager has no
                // compile-time dependency on the action, movie or audio packages.
                com.t4l.reflect.Reflection.invokeStaticMethod("com.t4l.action.ActionManager", "cancelTimedEvents");
            } catch(Throwable ex) { ex.printStackTrace(); }
            try {
                if (debugging) System.out.println("WindowManager: shutting down MovieUtilities.");
                com.t4l.reflect.Reflection.invokeStaticMethod("com.t4l.animation.MovieUtilities", "shutdown");
            } catch(Throwable ex) { ex.printStackTrace(); }
            try {
                if (debugging) System.out.println("WindowManager: shutting down AudioUtilities.");
                com.t4l.reflect.Reflection.invokeStaticMethod("com.t4l.audio.AudioUtilities", "shutdown");
            } catch(Throwable ex) { ex.printStackTrace(); }

            if (debugging) System.out.println("WindowManager: calling System.exit(0).");
            System.exit(0);
        }
    }

    private static Vector waitingRunnables = new Vector();
    private static Runnable closingRunnable = new Runnable() {
        public void run() {
            // The size check runs outside the lock; removal happens under the lock, so entries
            // added while this loop runs are picked up by the same thread.
            while (waitingRunnables.size() > 0) {
                Runnable r;
                synchronized (waitingRunnables) { r = (Runnable) waitingRunnables.remove(0); }
                r.run();
            }
        }
    };
    private static Thread closingThread;
    /**
     * Runs the close request off the event dispatch thread, because askToClose may block on a
     * modal dialog and refuses to run on that thread.
     */
    public static void tryToClose(Object obj, boolean canCancel) { 
        if (debugging) System.out.println("tryToClose(" + obj + "," + canCancel);
        Runnable runnable = new CloseRequest(obj, canCancel);
        // Requests made on the event dispatch thread are queued and run in order on one background
        // thread; a new thread starts only when none is alive.
        if (EventQueue.isDispatchThread()) {
            if (debugging) System.out.println("tryToClose invoked runnable in a separate thread");
            synchronized(waitingRunnables) {
                waitingRunnables.add(runnable);
                if (closingThread == null || !closingThread.isAlive()) {
                    closingThread = new Thread(closingRunnable);
                    closingThread.start();
                }
            }
        }
        else {
            if (debugging) System.out.println("tryToClose invoked runnable in the thread \"" + 
                                               Thread.currentThread().getName() + "\"");
            // Requests from any other thread run synchronously on that thread.
            runnable.run();
        }
    }

    static AbstractAction summonWindow = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {

            // say the window bought to the front is already in front, 
            // recenter it (and center it again if the user clicks it again)
            java.awt.Frame f[] = java.awt.Frame.getFrames();
            for (int i=0; i<f.length; i++)
                if (e.getActionCommand().equals(f[i].getTitle())) {
                    // When the chosen window is already foremost, it is recentered as well as
                    // raised.
                    if (foremost == f[i]) 
                        WindowManager.centerWindow(f[i]);
                    f[i].toFront();
                    // Ends the loop after the first frame whose title matches.
                    i = f.length;
                }
        }
    };

    /**
     * This method can be used by open/save dialogs to find the DocumentEditor
     * represented by that file name, if any.
     */
    public static DocumentEditor getDocumentEditor(File file) {
        // Only frames that are showing are searched; returns null when no open editor has this
        // saved file.
        if (file == null) return null;

        java.awt.Frame[] f = java.awt.Frame.getFrames();
        for (int i=0; i<f.length; i++) {
            if (f[i].isShowing() && f[i] instanceof HasDocumentEditor) {
                DocumentEditor e = ((HasDocumentEditor) f[i]).getDocumentEditor();
                if (e instanceof FileDocumentEditor) {
                    File file2 = ((FileDocumentEditor) e).getSavedFile();
                    if (file2 != null && file2.equals(file))
                        return e;
                }
            }
            else if (f[i].isShowing() && f[i] instanceof HasDocumentManager) {
                DocumentManager m = ((HasDocumentManager) f[i]).getDocumentManager();
                for (int j=0; j<m.getDocumentEditorCount(); j++) {
                    DocumentEditor e = m.getDocumentEditor(j);
                    if (e instanceof FileDocumentEditor) {
                        FileDocumentEditor f2 = (FileDocumentEditor) e;
                        File file2 = f2.getSavedFile();
                        if (file2 != null && file2.equals(file))
                            return f2;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Answers true if the object can be closed, false if it cannot be closed.
     */
    public static boolean askToClose(Object obj, boolean canCancel, Frame host) {
        // Non-Saveable objects always close. Dirty documents prompt the user; returns false on
        // cancel or on a failed or cancelled save.
        if (debugging) System.out.println("askToClose(" + obj + "," + canCancel + "), (obj instanceof Saveable): " + (obj instanceof Saveable));

	if (!(obj instanceof Saveable)) return true;

        // Must not run on the event dispatch thread, since the save dialog below would block it.
        if (EventQueue.isDispatchThread()) throw new RuntimeException("The tryToClose() method should never be called from the event dispatch thread.");

        Saveable s = (Saveable) obj;
        if (!s.isDirty()) {
            if (debugging) System.out.println("leaving askToClose()... document not dirty.");
            return true;
        }

        // otherwise...
        // fint a good host frame
        Frame frame = host;
        boolean useAsFrame = false;
        // Without a host, the Saveable itself serves as dialog parent when it is a Frame;
        // otherwise a new untitled Frame is created.
        if (frame == null && s instanceof Frame) {
            frame = (Frame) s;
            useAsFrame = true;
        }
        else if (frame == null) {
            frame = new Frame();
            if (Tech4Learning.frameIconImage != null) 
                frame.setIconImage(Tech4Learning.frameIconImage);
        }

        if (s instanceof Window)
            ((Window) s).toFront();

        // The name is quoted with a leading space for the prompt. A Nameable's name overrides the
        // frame title.
        String title = "";
        if (useAsFrame && !frame.getTitle().equals(""))
            title = " \"" + frame.getTitle() + "\"";
        if (s instanceof Nameable)
            title = " \"" + ((Nameable) s).getName() + "\"";

        // ask whether to automatically save the documents of this window
        boolean saved = false;
        boolean cancelled = false;
        if (canCancel) {
            // With 1 as the option set, choice 0 means cancel and 2 means save; -1 (dialog
            // dismissed) also counts as cancel.
            int choice = MessageDialog.showQuestionDialog(frame,
                    getStrings().get("WindowManager.SaveBeforeClosingMessage1") +
                    title + getStrings().get("WindowManager.SaveBeforeClosingMessage2"),
                    1,
                    getStrings().get("WindowManager.SaveBeforeClosingMessageDialogTitle"));
            if (choice == 0)  cancelled = true;
            if (choice == 2)  saved     = true;
            if (choice == -1) cancelled = true;
        } else {
            // With 2 as the option set there is no cancel choice: 1 means save, and only
            // dismissing the dialog (-1) cancels.
            int choice = MessageDialog.showQuestionDialog(frame,
                    getStrings().get("WindowManager.SaveBeforeClosingMessage1") +
                    title + getStrings().get("WindowManager.SaveBeforeClosingMessage2"),
                    2,
                    getStrings().get("WindowManager.SaveBeforeClosingMessageDialogTitle"));
            if (choice == 1) saved = true;
            if (choice == -1) cancelled = true;
        }

        if (saved) {
            try {
                // A save that returns false, is cancelled by the user or throws keeps the object
                // open; a failed save is shown to the user.
                boolean b = s.save();
                if (!b) {
                    showSaveError(frame, title);
                    return false;
                }
            }
            catch(UserCancelledException ex) { return false; }
            catch(Exception ex) {
                ErrorManager.println(ex);
                showSaveError(frame, title);
                if (debugging) System.out.println("leaving askToClose()... error while saving; returning false");
                return false;
            }
            if (debugging) System.out.println("leaving askToClose()... save successful.  returning true");
            return true;
        }
        else if (cancelled) {
            if (debugging) System.out.println("leaving askToClose()... user cancelled close.  returning false");
            return false;  
        }
        else {
            // The user chose not to save, so the close goes ahead and the changes are discarded.
            if (debugging) System.out.println("leaving askToClose()... no action taken.  returning true");
            return true;
        }
    }


    /**
     * Tells the user that a document could not be saved. The title is the document's name, quoted
     * and with a leading space, or empty.
     */
    public static void showSaveError(Frame frame, String title) {
        MessageDialog.showErrorDialog(frame,
                getStrings().get("WindowManager.SaveError1") + title + getStrings().get("WindowManager.SaveError2"));
    }

    /**
     * The most recently activated Frame.
     */
    protected static Frame foremost;

    /**
     * Returns the foremost frame.
     */
    public static Frame getForemost() {
        return foremost;
    }
    
    /**
     * Returns an array of the visible Frames.
     */
    public static Frame[] getVisibleFrames() {
    	// Non-showing entries in the local copy are nulled in the first pass, then the second pass
    	// packs the survivors into an exact-size array.
    	java.awt.Frame[] frames = java.awt.Frame.getFrames();
    	
    	int ctr = 0;
    	for (int i=0; i < frames.length; i++) {
    		if (!frames[i].isShowing()) 
                frames[i] = null;
            else ctr++;
         }
     	java.awt.Frame[] visibleFrames = new java.awt.Frame[ctr];
            ctr = 0;
     	for (int i=0; i < frames.length; i++) 
            if (frames[i] != null) visibleFrames[ctr++] = frames[i];
    	
    	return visibleFrames;
    }
    
    /**
     * this method should be called automatically each time a new Frame
     * is shown in the system... or more correctly, each time Frame.show()
     * is called.
     */
    public static void handleNewFrame(Frame f, boolean getShown, boolean center, boolean tile) {
        // Centering wins over tiling when both flags are set.
        if (center) {
            centerWindow(f);
        }
        else if (tile) {
            // On Java 1.4 or later, tiling maximizes the frame; the cascade below is used only on
            // older versions.
            if (Misc.getJavaVersion() >= 1.4) 
                f.setState(java.awt.Frame.MAXIMIZED_BOTH);
            else {

                // position the window so that it doesn't cover any previously
                // shown windows
                int xOffset = 0;
                int yOffset = 0;
                int newY = 15;
                // Each showing registered frame shifts the new one by 20 px; the offset resets to
                // 0 whenever a frame overflows the screen. With 3 frames on screen, the new frame
                // goes to (center - w/2 + 60, 75).
                int newX = WindowManager.center - f.getSize().width / 2;
                for (int i=0; i<frames.size(); i++) {
                    Frame shown = (Frame) frames.elementAt(i);
                    if (shown.isShowing()) {
                        xOffset += 20;
                        yOffset += 20;
                        if ((shown.getSize().width + shown.getLocation().x > screenWidth)
                                || (shown.getSize().height + shown.getLocation().y > screenHeight)) {
                            xOffset = 0;
                            yOffset = 0;
                        }
                    }
                }
                f.setLocation(newX + xOffset, newY + yOffset);
            }
        }
        
        // A frame already registered is not given the listener again, so its events are not
        // handled twice.
        if (frames.contains(f)) {
            // the window is being re-shown after being hidden
            if (getShown) f.show();
            return;
        }

    	frames.add(f);
        f.addWindowListener(windowListener);
        if (getShown) f.show();
    }
    
    /**
     * Returns the available screen size (without the taskbar, for example).
     */
	public static Dimension getScreenSize() {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        if (System.getProperty("mrj.version") != null &&
                (System.getProperty("mrj.version").startsWith("3") 
                 || System.getProperty("os.version").toUpperCase().indexOf("10.2") != -1)) {
        	// On older Mac runtimes the screen is shrunk by a fixed fraction (1024x768 becomes
        	// 921x652); on Windows 50 px are taken off the height.
        	d.height *= 0.85;
        	d.width *= 0.9;
        }
        else if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) {
        	d.height -= 50; //is there an automated way to do this?
        }
        return d;
	}
    public static final WindowListener windowListener = new ForemostWindowListener();

    /* List of Closed Windows Listeners */
    private static Vector closedWindowsListeners;

    /**
     * Adds a ClosedWindows Listener
     */
    public static void addClosedWindowsListener (ClosedWindowsListener listener) {
        if (closedWindowsListeners == null) closedWindowsListeners = new Vector();
        closedWindowsListeners.add(listener);
    }

    /**
     * Removes a ClosedWindows Listener
     */
    public static void removeClosedWindowsListener (ClosedWindowsListener listener) {
        if (closedWindowsListeners == null) return;
        closedWindowsListeners.remove(listener);
    }

    /**
     * Fires off a ClosedWindowsEvent, or tries to quit if no one is listening.
     */
    protected static void fireClosedWindowsEvent() {
        if (debugging) System.out.println("Firing closedWindows event... ");

        Runnable runnable = new Runnable() {
            public void run() {
                if (closedWindowsListeners != null && closedWindowsListeners.size() != 0) {
                    for(int i = 0; i < closedWindowsListeners.size(); i++)
                        ((ClosedWindowsListener) closedWindowsListeners.get(i)).windowsClosed();
                }
                else tryToQuit(true,false);
            }
        };
        // On the event dispatch thread, this work runs on a new thread, because tryToQuit and the
        // listeners may open blocking dialogs.
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            Thread t = new Thread(runnable);
            t.start();
        }
        else {
            runnable.run();
        }
    }

    private static Vector windowChangeListeners;

    public static void addWindowChangeListener(ChangeListener l) {
        if (windowChangeListeners == null) windowChangeListeners = new Vector();
        windowChangeListeners.add(l);
    }

    public static void removeWindowChangeListener(ChangeListener l) {
        if (windowChangeListeners == null) return;
        windowChangeListeners.remove(l);
    }

    public static void fireWindowChangeListener(ChangeEvent e) {
        if (windowChangeListeners == null) return; 
        for(int i = 0; i < windowChangeListeners.size(); i++)
            ((ChangeListener)windowChangeListeners.get(i)).stateChanged(e);
    }

    public static WindowListener inactiveWindowListener = new WindowAdapter() {
    };

    /**
     * Centers a window.
     */
    public static void centerWindow(Window w) {
        centerWindow(w, 0.5f, 0.5f);
    }

    /**
     * Set the location of an object on the screen.  Pass the percentage of the horizontal and
     * vertical space which the top left corner of this window will take up.
     *
     * @param horizontalPosition    Percentage of horizontal space that the destination window's
     * leftmost border position will take up on the blank area.
     * Must be in the range [0.0, 1.0]
     * @param verticalPosition      Percentage of vertical space that the destination window's
     * topmost border position will take up on the blank area.
     * Must be in the range [0.0, 1.0]
     */
    public static void centerWindow(Window w, float horizontalPosition, float verticalPosition) {

        // find the desired location on the screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension windowSize = w.getSize();
        // Adding 0.5 before the int cast rounds to the nearest pixel. The full screen size is used
        // here, not getScreenSize().
        Point p = new Point (
                (int) ((screenSize.width  - windowSize.width ) * horizontalPosition + 0.5f),
                (int) ((screenSize.height - windowSize.height) * verticalPosition   + 0.5f));

        // if possible, move the window to this location
        w.setLocation(p.x, p.y);
    }

    /**
     * Makes sure that the title is not a duplicate... so if they're 
     * opening three blank Movies, the first window will be 
     * titled as "New Movie", the second will be titled "New Movie 2", 
     * and the third will be "New Movie 3".
     */
    public static String setFrameTitle(Frame f, String s) {
        if (f == null) return "";
        if (s == null || s.equals("")) { 
            f.setTitle("");
            WindowMenu.updateMenus();
            return "";
        }

        // get frames that are showing
        java.awt.Frame list[] = java.awt.Frame.getFrames();
        // Each clash with another showing frame raises the suffix, and i = -1 restarts the scan so
        // that the new title is checked against every frame again. Titles go "New Movie", "New
        // Movie 2", "New Movie 3".
        int run = 1;
        String t = s;
        for (int i=0; i<list.length; i++) {
            if (list[i] != f) {
                if (list[i].isShowing()) 
                    if (list[i].getTitle().equals(t)) {
                        t = s + " " + ++run;
                        i = -1;
                    }
            }
        }
        f.setTitle(t);
        WindowMenu.updateMenus();
        return t;
    }

    private static Method focusable = null;    

    /**
     * Calls setFocusableWindowState(true) on the window through reflection, ignoring any failure.
     */
    public static void makeFloating(Window w) {
        try {
            // The Method is looked up once on the first window's class and reused for all later
            // windows.
            if (focusable == null) {
                focusable = 
                    w.getClass().getDeclaredMethod("setFocusableWindowState", 
                              new Class[] {boolean.class});
            }
            focusable.invoke(w, new Object[] {new Boolean(true)});
        }
        catch (Throwable t) {}
    }
}
