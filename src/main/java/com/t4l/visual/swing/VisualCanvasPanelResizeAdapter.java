package com.t4l.visual.swing;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class VisualCanvasPanelResizeAdapter extends ComponentAdapter  
{
	final VisualCanvasPanel panel;
	
	VisualCanvasPanelResizeAdapter( VisualCanvasPanel panel )
	{
		this.panel = panel;
	}
	
	public void componentResized( ComponentEvent e )
	{
		// Tell the panel to clear the cache entirely for the next repaint.
		panel.cacheDirty = true;
		// Setting both flags makes the next paint rebuild the whole cache, since every old region
		// has the wrong size.
		panel.cacheCompletelyDirty = true;
		panel.contents.repaint();
	}
}
