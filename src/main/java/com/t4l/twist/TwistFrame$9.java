package com.t4l.twist;

import com.t4l.awt.CoolShapes;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the extra-shapes thumbnails in step with the shared shape collection.
 */
final class TwistFrame$9
    implements ChangeListener {

	final TwistFrame.VerticalToolbar toolbar;
	
	TwistFrame$9(TwistFrame.VerticalToolbar toolbar) {
		this.toolbar = toolbar;
	}
	
	public void stateChanged(ChangeEvent e) {
    // The thumbnails are refilled with all members on every change.
    toolbar.extraShapesThumbs.setVisualMembers(CoolShapes.global.getVisualMembers());
	}

}
