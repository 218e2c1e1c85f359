/*
 * Hides one window and then disposes it, printing any dispose failure and reporting it through
 * ErrorManager instead of throwing, so the caller sees no exception from dispose.
 */
package com.t4l.window;

import com.t4l.error.ErrorManager;

import java.awt.Window;

final class DisposeWindowTask implements Runnable {
    final CloseRequest owner;
    
    private final Window window;
    
    DisposeWindowTask(CloseRequest owner, Window w) {
        this.owner = owner;
        window = w;
    }
    
    public void run() {
        // Hiding first makes the window disappear even if dispose then fails.
        window.hide();
        try {
            window.dispose();
        }
        catch(Throwable t) {
            System.err.println("The window \"" + window + "\" (" + window.getClass().getName() + ") could not be disposed:");
            ErrorManager.println(t);
        }
    }
}
