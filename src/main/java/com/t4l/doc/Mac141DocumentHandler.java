package com.t4l.doc;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.t4l.Tech4Learning;

import java.io.File;

/**
 * Lets the user set functionality for opening files on Mac OS X.
 * 
 */

public class Mac141DocumentHandler {

	/**
	 * When true, events without a file name, such as a plain launch, reach the opener as null, so
	 * the opener must then accept a null file.
	 */
	public static boolean ALLOW_LAUNCH_WITH_NULL=false;


	/**
	 * Registers an application listener that passes opened files to the given DocumentOpener.
	 * @param opener the DocumentOpener that opens the files.
	 * @throws Error if a problem occurs.
	 */
	public Mac141DocumentHandler(DocumentOpener opener) throws Error
	{
		// These classes exist only in the Mac Java runtime. Elsewhere this line fails with an
		// Error, which OpenDocumentManager catches to try the older handler.
		Application.getApplication().addApplicationListener(new ApplicationAdapter() {
			
			public void processEvent(ApplicationEvent e) {
				String s=e.getFilename();
				if (Tech4Learning.isDebugging()) System.out.println(new StringBuffer("Mac141DocumentHandler.processEvent: ").append(s).toString());
				if (s!=null) {
					File file=new File(s);
					opener.openDocument(file);
				} else {
					if (ALLOW_LAUNCH_WITH_NULL) {
						opener.openDocument(null);
					}
				}
			}

			public void handleOpenApplication(ApplicationEvent e) {
				// Launch, open-file and reopen events all go through processEvent, so each one
				// opens its file if it carries one.
				processEvent(e);
			}
			
			public void handleOpenFile(ApplicationEvent e) {
				processEvent(e);
			}

			public void handleReOpenApplication(ApplicationEvent e) {
				processEvent(e);
			}
			
		});
		if (Tech4Learning.isDebugging()) System.out.println("Mac141DocumentManager initialized.");
	}
	
}
