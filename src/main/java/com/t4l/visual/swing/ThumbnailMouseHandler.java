/*
 * Turns presses and drags over the thumbnail grid into a highlighted mouseIndex, and a release
 * into a selection, after which the highlight is cleared.
 */
package com.t4l.visual.swing;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

final class ThumbnailMouseHandler extends MouseInputAdapter
{
	final VisualMemberThumbnails thumbnails;
	
	ThumbnailMouseHandler(VisualMemberThumbnails thumbnails)
	{
		this.thumbnails = thumbnails;
	}
	
	public void mousePressed(MouseEvent e) {
		java.awt.Point p = e.getPoint();
		int oldIndex = thumbnails.mouseIndex;
		thumbnails.mouseIndex = thumbnails.getCellForPoint(p);
		// Repaints only when the pointer has moved to another cell, redrawing both the old and the
		// new highlighted cell.
		if (oldIndex != thumbnails.mouseIndex) {
			thumbnails.repaint(thumbnails.getCellBounds(oldIndex));
			thumbnails.repaint(thumbnails.getCellBounds(thumbnails.mouseIndex));
		}
	}
	public void mouseReleased(MouseEvent e) {
		int oldIndex = thumbnails.mouseIndex;
		// update the mouse index to the release point
		mousePressed(e);
		thumbnails.selectionModel.setSelectedIndex(thumbnails.mouseIndex);
		thumbnails.mouseIndex = -1;
		thumbnails.repaint(thumbnails.getCellBounds(oldIndex));
		thumbnails.repaint(thumbnails.getCellBounds(thumbnails.mouseIndex));
		// Action listeners fire here when the release lands on the cell last highlighted by the
		// press or drag.
		if (oldIndex == thumbnails.selectionModel.getSelectedIndex())
			thumbnails.fireActionListeners();
	}
	public void mouseDragged(MouseEvent e) {
		mousePressed(e);
	}
	
}
