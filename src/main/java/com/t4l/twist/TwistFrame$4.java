package com.t4l.twist;

import com.t4l.UserCancelledException;

import java.io.File;

/**
 * Save As: clearing the saved file makes save() ask for a new location.
 */
final class TwistFrame$4
    extends Thread
{
	
	final TwistFrameActionListener listener;
	
	TwistFrame$4(TwistFrameActionListener listener, String name) {
		super (name);
		this.listener = listener;
	}

	public void run() {
		try {
			TwistFrame.TwistFileDocumentEditor docEditor = (TwistFrame.TwistFileDocumentEditor)listener.frame.getSimpleDocumentManager().getSelectedDocumentEditor();

			File prevSavedFile = docEditor.getSavedFile();
			// The previous file is recorded so the editor still knows the last save target.
			docEditor.setLastSavedFile(prevSavedFile);
			docEditor.setSavedFile(null);
			try {
				docEditor.save();
			}
			catch (UserCancelledException e) {
				//note: if user cancel's the "save document" requester,
				//      a UserCancelledException will be thrown
				//      and previously saved file will be restored
				//      to the document--we do nothing here
			}
			// If no new file was chosen, the previous file is restored so the document keeps its
			// old location.
			if ( docEditor.getSavedFile() == null ) {
				docEditor.setSavedFile( prevSavedFile );
			}

		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

}
