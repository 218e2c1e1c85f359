package com.t4l.twist;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.io.MiscIO;

import java.io.File;

/**
 * Shows the open dialog off the event thread and opens the chosen drawing.
 */
final class TwistFrame$12
    extends Thread {

	final TwistFrame frame;
	
	TwistFrame$12(TwistFrame frame) {
		this.frame = frame;
	}
	
	public void run() {
    File file = MiscIO.openFileDialog(null, frame, Tech4Learning.TWIST_FILEFILTER,
        TwistFrame.strings.get("WINDOW_FILE_DIALOG_TWIST_FILTER"));
    if (file == null) {
      // A cancelled dialog ends this thread with UserCancelledException instead of returning
      // quietly.
      throw new UserCancelledException();
    }
    frame.openDocument(file);
  }

}
