/*
 * Shows a floating memory panel while the debugger's memory mask is on, and reports heap figures
 * taken from `Runtime`. `initialize` registers one change listener. On each debugger change, the
 * listener either shows the window over the foremost window or hides it. The static helpers turn
 * `totalMemory` and `freeMemory` into a percentage or a one-decimal MB string.
 */
package com.t4l.util;

import com.t4l.debug.Debugger;
import com.t4l.window.WindowManager;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MemoryMonitor {
    public static void initialize() {
        Debugger.addChangeListener(new ChangeListener() {
            JWindow window;
            public void stateChanged(ChangeEvent e) {
                if(Debugger.getMask(Debugger.MEMORY_MASK)) {
                    // The window is rebuilt whenever the foremost window has changed, so that it
                    // always belongs to the current front window. The old window is hidden first
                    // so it does not stay on screen.
                    if(window == null || window.getOwner() != WindowManager.getForemost()) {
                        if(window != null) window.hide();
                        window = new JWindow(WindowManager.getForemost());
                        window.getContentPane().add(new HorizontalMemoryPanel(true));
                    }
                    window.pack();
                    window.show();
                } else {if(window!=null) window.hide();}
            }
        });
    }

    private static long startingTime = System.currentTimeMillis();
    /** returns 100 minus the percentage of free memory, to a precision of 2 decimal positions.
    */
    public static float getPercentAvailable() {
        // Works in hundredths of a percent with integer division. For example, free 25 and total
        // 100 give 10000 - 2500 = 7500, which is returned as 75.0.
        long fraction = 10000 - (10000*Runtime.getRuntime().freeMemory()/Runtime.getRuntime().totalMemory());
        float f = fraction; f/=100;
        return f;
    }

    public static long     getTotal() {return Runtime.getRuntime().totalMemory();}
    public static String   getTotalMB() {return formatMB(getTotal());}

    private static String formatMB(long t) {
        // Truncates to tenths of a MB. For example, 1572864 bytes gives 10*1572864/1024/1024 = 15,
        // which is formatted as "1.5 MB".
        t = 10*t/1024/1024;
        float f = t;
        f/=10;
        return new StringBuffer().append(f).append(" MB").toString();
    }

    public static String getUsedMB() {
        // Counts only the part of the currently allocated heap that is in use, not the maximum
        // heap size.
        long used = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
        return formatMB(used);
    }

    public static JPanel createHorizontalPanel() {
        return new HorizontalMemoryPanel(false);
    }
}
