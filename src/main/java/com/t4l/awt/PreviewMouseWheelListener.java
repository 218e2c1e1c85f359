/*
 * Turns mouse wheel turns into zoom or pan changes on a preview, after first letting the preview
 * consume the event itself; roaming preferences decide whether the wheel acts at all and whether
 * it zooms or pans.
 */
package com.t4l.awt;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ScrollablePreview;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class PreviewMouseWheelListener implements MouseWheelListener {
	ScrollablePreview preview;
	public PreviewMouseWheelListener(ScrollablePreview preview) {
		this.preview = preview;
	}
	
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (preview.mouseWheelEvent(e)) return;
		int notches = e.getWheelRotation();
		boolean active = PreferenceManager.roaming.getBoolean("mousewheel.active", true);
		/* If active is false, simply return. */
		if (!active) return;
		/* If zooming is true, zoom, else pan. */
		boolean zooming = PreferenceManager.roaming.getBoolean("mousewheel.zooming", true);
		if (zooming) {
			final double nMag = 0.05;
			// Each notch changes magnification by 0.05, and rolling up (negative rotation) zooms
			// in, so -2 notches raise 1.0 to 1.1; when panning, each notch moves the center by 5,
			// horizontally with Alt held and vertically otherwise.
			double mag = preview.getMagnification() - (notches * nMag);
			preview.setMagnification(mag);
		} else {
			final double n = 5.0;
			if (e.isAltDown()) {
				double x = preview.getCenterX() + (notches * n);
				preview.setCenterX(x);
			} else {
				double y = preview.getCenterY() + (notches * n);
				preview.setCenterY(y);
			}
		}
	}
}
