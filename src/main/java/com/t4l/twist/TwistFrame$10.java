package com.t4l.twist;

import com.t4l.visual.VisualMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles a pick from the extra-shapes thumbnails, arming the preview with a clone of the picked
 * shape or clearing the mode.
 */
final class TwistFrame$10
    implements ActionListener {

	final TwistFrame.VerticalToolbar toolbar;
	
	TwistFrame$10(TwistFrame.VerticalToolbar toolbar) {
		this.toolbar = toolbar;
	}
	
	public void actionPerformed(ActionEvent event) {
      VisualMember member = toolbar.extraShapesThumbs.getSelectedMember();
      TwistPreview preview = (TwistPreview)toolbar.frame.getVisualCanvasPanel();
      if (preview == null) {
      	return;
      }
      if (member != null) {
      	// Cloning keeps the thumbnail's own member untouched while the recorded attributes are
      	// applied to the copy.
      	member = (VisualMember)toolbar.frame.assignRecordedAttributes(member.clone());
      	preview.setShapeMode(member);
      } else {
      	preview.setMode(TwistPreview.NO_MODE);
      }
      // The popup is hidden whether or not a shape was picked.
      toolbar.extraShapesPopup.setVisible(false);
	}
}
