/*
 * Runs the quit sequence, closing every showing frame in turn and then exiting. When saving is
 * allowed, each showing frame goes through tryToClose with cancel enabled. The first frame still
 * showing afterwards ends the loop and clears the shared tryingToQuit flag. When saving is not
 * allowed, no frame is closed here.
 */
package com.t4l.window;

final class CloseWindowsThread extends Thread {
                    
    private final boolean letUserSaveWindows;
    
    CloseWindowsThread(String name, boolean letUserSaveWindows) {
        super(name);
        this.letUserSaveWindows = letUserSaveWindows;
    }
                    
    public void run() {
        try {
            if (WindowManager.debugging) System.out.println("Running the thread to close windows... letUsersSaveWindows=" + letUserSaveWindows);
            java.awt.Frame allFrames[] = java.awt.Frame.getFrames(); 

            if (letUserSaveWindows) { 
                for (int i=0; i<allFrames.length; i++) {
                    boolean frameWasVisible = false;
                    // Frames already hidden are not closed, and the check below then finds them
                    // not showing, so they never stop the quit.
                    if (allFrames[i].isShowing()) {
                        if (WindowManager.debugging) System.out.println("Trying to close: " + allFrames[i]);
                        WindowManager.tryToClose(allFrames[i], true);
                        frameWasVisible = true;
                    }

                    // the window wasn't closed, stop quitting...
                    if (allFrames[i].isShowing()) {
                        if (WindowManager.debugging) System.out.println("Refused to close that window...");
                        // Pushing the index past the end stops the loop after this pass.
                        i = allFrames.length;

                                // the window won't be closed...
                        WindowManager.tryingToQuit=false;
                    }
                    else if (frameWasVisible) {
                        if (WindowManager.debugging) System.out.println("That window closed successfully...");
                    }
                }
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
        finally {

            // wait for the saving threads to complete before exiting
            if (WindowManager.tryingToQuit) {
                // Polls every 60 ms until the saving thread group reports no active threads, so
                // pending saves finish before the process exits.
                while (WindowManager.savingThreads.activeCount() > 0) {
                    try { Thread.sleep(60); } catch(Exception e) { Thread.yield(); }
                }
                // Because this sits in finally, an exception while closing still ends in exit as
                // long as the quit was not refused.
                WindowManager.forceQuit();
            }
        }
    }
                    
}
