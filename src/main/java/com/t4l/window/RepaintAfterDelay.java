/*
 * Waits about 100 ms, then asks the component to repaint its full area within 50 ms, and removes
 * it from the owner's pending set so a later activation can schedule it again.
 */
package com.t4l.window;

import java.awt.Component;

final class RepaintAfterDelay implements Runnable {
    final ForemostWindowListener owner;
    
    private final Component component;
    
    RepaintAfterDelay(ForemostWindowListener owner, Component c) {
        this.owner = owner;
        this.component = c;
    }
    
    public void run() {
        long start = System.currentTimeMillis();
        long delay = 100L;
        while (System.currentTimeMillis() - start < delay) {
            // Sleeps only for the time left, so an interrupted sleep resumes; for example, an
            // interruption at 30 ms leads to a 70 ms sleep.
            try { Thread.sleep(delay - (System.currentTimeMillis() - start)); }
            catch(InterruptedException ex) { Thread.yield(); }
        }
        component.repaint(50L, 0, 0, component.getWidth(), component.getHeight());
        owner.v.remove(component);
    }
}
