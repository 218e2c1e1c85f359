/*
 * Contract for an object that exposes a VisualCanvasPanel and lets listeners register for its
 * changes.
 */
package com.t4l.visual.swing;

import javax.swing.event.ChangeListener;

public interface HasVisualCanvasPanel {

    public VisualCanvasPanel getVisualCanvasPanel();

    public void addChangeListener(ChangeListener l);

    public void removeChangeListener(ChangeListener l);
}
