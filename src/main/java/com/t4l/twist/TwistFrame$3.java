package com.t4l.twist;

import com.t4l.doc.FileDocumentEditor;

/**
 * Saves the selected document off the event thread; any failure is only printed.
 */
final class TwistFrame$3
    extends Thread
{

	final TwistFrameActionListener listener;
	
	TwistFrame$3(TwistFrameActionListener listener, String name) {
		super (name);
		this.listener = listener;
	}
	
	public void run() {
		try {
			FileDocumentEditor docEditor = (FileDocumentEditor)listener.frame.getSimpleDocumentManager().getSelectedDocumentEditor();
			docEditor.save();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

}
