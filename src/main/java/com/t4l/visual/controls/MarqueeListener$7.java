package com.t4l.visual.controls;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Keeps the crop menu item's enabled state in step with whether a marquee selection exists each
 * time the component is shown.
 */
final class MarqueeListener$7 extends ComponentAdapter {
    final MarqueeListener listener;

    MarqueeListener$7(MarqueeListener listener) {
        this.listener = listener;
    }

    public void componentShown(ComponentEvent e){
        // The menu item may not exist yet, so it is only updated when present.
        if (listener.cropMenuItem != null) {
	        listener.cropMenuItem.setEnabled(listener.hasSelection());
    	}
    }
}
