/*
 * Listens to each frame that handleNewFrame registers. It records the most recently activated
 * Frame in WindowManager.foremost and notifies the window change listeners when that value is set
 * or cleared. Every activation also schedules a delayed repaint. When a frame closes outside a
 * quit, the frame is removed from the registered list, and the closed-windows event fires once no
 * frame is showing.
 */
package com.t4l.window;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

/**
 * This listener keeps track of the foremost Frame in the system.
 */
final class ForemostWindowListener extends WindowAdapter {
    public void windowActivated(WindowEvent e) {
        Window w = e.getWindow();
        if (w instanceof java.awt.Frame) { 
            WindowManager.foremost = (java.awt.Frame) w;
            WindowManager.fireWindowChangeListener(new ChangeEvent(WindowManager.foremost));
        }

        paint(w);
    }
    
    /**
     * Components with a repaint still pending; RepaintAfterDelay removes each one after
     * repainting, so repeated activations within the delay queue only one repaint.
     */
    Vector v = new Vector();
    
    // repaints the component shortly after it was activated, once per pending request
    private void paint(Component c) {
        if (v.contains(c)) return;
        v.add(c);
        
        Runnable runnable = new RepaintAfterDelay(this, c);
        SwingUtilities.invokeLater(runnable);
    }

    public void windowDeactivated(WindowEvent e) {
        // Only the window currently recorded as foremost clears the value; deactivating any other
        // window leaves it unchanged.
        if (WindowManager.foremost == e.getWindow()) {
            WindowManager.foremost = null;
            WindowManager.fireWindowChangeListener(new ChangeEvent(e.getWindow()));
        }
    }

    public void windowClosed(WindowEvent e) {
        if (WindowManager.debugging) System.out.println("WindowClosed.  TryingToQuit: " + WindowManager.tryingToQuit);
        // During a quit the frames list is left alone, and no closed-windows event is fired that
        // could call tryToQuit again.
        if (WindowManager.tryingToQuit) return;
        Window w = e.getWindow();
        WindowManager.frames.remove(w);

        // finally, check to see if any windows are left open... if not,
        // just shut down the whole system
        java.awt.Frame[] f = java.awt.Frame.getFrames();
        boolean windowVisible = false;
        for (int i=0; i<f.length; i++) { 
            // A single showing frame is enough to keep the application running.
            if (f[i].isShowing()) windowVisible = true;
        }

        if (!windowVisible && !WindowManager.tryingToQuit)
            WindowManager.fireClosedWindowsEvent();
    }

    public void windowClosing(WindowEvent e) {
        if (WindowManager.debugging) System.out.println("windowClosing... (w instanceof JFrame): " + (e.getWindow() instanceof javax.swing.JFrame));
        Window w = e.getWindow();
        // Only JFrames whose close operation does nothing are routed through tryToClose, so the
        // user can save first; other close operations are left to Swing.
        if (w instanceof javax.swing.JFrame && ((javax.swing.JFrame)w).getDefaultCloseOperation() == javax.swing.JFrame.DO_NOTHING_ON_CLOSE) {
            WindowManager.tryToClose(w, true);
        }
    }
}
