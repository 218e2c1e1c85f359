package com.t4l.twist;

import javax.swing.JOptionPane;

import com.t4l.io.export.ExportDialog;
import com.t4l.visual.VisualCanvas;

/**
 * Runs the export dialog, then re-enables the buttons the dispatcher disabled.
 */
final class TwistFrame$6
    extends Thread
{

	final TwistFrameActionListener listener;
	
	TwistFrame$6(TwistFrameActionListener listener) {
		this.listener = listener;
	}
	
	public void run() {
		VisualCanvas canvas = listener.frame.getCanvas();
		// With no canvas an error is shown and the buttons are still re-enabled.
		if (canvas == null) {
			JOptionPane.showMessageDialog(null, TwistFrame.strings.get("WINDOW_EXPORT_NO_IMAGE_ERROR"));
		} else {
			try {
				ExportDialog.export(listener.frame, canvas);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		listener.frame.exportButton.setEnabled(true);
		listener.frame.printButton.setEnabled(true);
		listener.frame.updateMenus();
	}

}
