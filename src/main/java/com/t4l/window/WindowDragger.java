/*
 * Moves the window that holds a component while the user drags the component with the left button:
 * a press records the screen point, each drag shifts the window by the distance moved since that
 * point, and a release ends the drag.
 */
package com.t4l.window;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Lets the user move a window by dragging one of its components (a window without
 * a title bar, for example).
 */
public class WindowDragger extends MouseInputAdapter {
    private final Component component;
    /**
     * Screen point of the last press or drag; null when no left-button drag is under way.
     */
    private Point lastPoint;

    public WindowDragger(Component component) {
        this.component = component;
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
    }

    public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) lastPoint = e.getLocationOnScreen();
    }

    public void mouseReleased(MouseEvent e) {
        lastPoint = null;
    }

    public void mouseDragged(MouseEvent e) {
        Window window = SwingUtilities.getWindowAncestor(component);
        if (lastPoint == null || window == null) return;
        Point p = e.getLocationOnScreen();
        Point loc = window.getLocation();
        // Screen coordinates stay valid while the window moves; a window at (100,100) with the
        // pointer going from (50,50) to (60,55) moves to (110,105).
        window.setLocation(loc.x + p.x - lastPoint.x, loc.y + p.y - lastPoint.y);
        lastPoint = p;
    }
}
