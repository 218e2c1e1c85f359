/*
 * Document editor that also holds a VisualCanvasPanel, read and replaced through accessors.
 */
package com.t4l.doc;

import com.t4l.visual.swing.VisualCanvasPanel;

public interface VisualDocumentEditor extends DocumentEditor {
	
	public VisualCanvasPanel getVisualCanvasPanel();
	public void setVisualCanvasPanel(VisualCanvasPanel visualCanvasPanel);
	
}
