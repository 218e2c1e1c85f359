/*
 * Turns selected Throwables into a plain localized message shown in a MessageDialog on the event
 * thread. Later checks overwrite earlier ones, so an OutOfMemoryError gets the memory message even
 * when its message is null. When no case applies it returns false, and ErrorManager passes the
 * Throwable to DefaultErrorHandler.
 */
package com.t4l.error;

import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.util.MissingResourceException;

import javax.swing.SwingUtilities;

public class UserFriendlyErrorHandler implements ErrorHandler {
	
	/**
	 * Loaded from ErrorManager's strings on the first call and cached for all instances.
	 */
	private static String GENERIC = null;
	
	public boolean handleThrowable(Throwable t) {
		if (GENERIC == null) GENERIC = ErrorManager.getStrings().get("UserFriendlyErrorHandler.UnknownError");
		if (t instanceof UserCancelledException) return true;
		String message = null;
		if ("Stack trace".equals(t.getMessage())) {
			return true;
		} else if (t.getMessage() == null) message = GENERIC;
		else if (t.getMessage().equals("/ by zero")) message = GENERIC;
		if (t instanceof MissingResourceException)
			message = ErrorManager.getStrings().get("UserFriendlyErrorHandler.MissingResource");
		if (t instanceof java.lang.OutOfMemoryError)
			message = ErrorManager.getStrings().get("UserFriendlyErrorHandler.MemoryError");
		if (t instanceof ClassCastException || t instanceof TechnicalException)
			message = GENERIC;
		// A message that is a bare integer such as "5" parses and gets the generic text; one like
		// "Index: 5, Size: 3", or null, makes parseInt throw, which is caught, leaving the message
		// as it was.
		if (t instanceof IndexOutOfBoundsException) {
			String s = t.getMessage();
			try {
				Integer.parseInt(s);
				message = GENERIC;
			}
			catch (Exception tt) {}
		}
			
		if (message != null) {
			// Errors also get a save-and-exit warning appended.
			if (t instanceof Error) {
				message += "\n" + ErrorManager.getStrings().get("UserFriendlyErrorHandler.SaveAndExit");
			}
			showErrorDialog(message);
			return true;
		}
		return false;
	}
	
	
	public static void showErrorDialog(final String msg) {
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			// Checked when the task runs, not when it is queued, so a quit that starts in between
			// still suppresses the dialog.
			if (WindowManager.isTryingToQuit()) return;
			MessageDialog.showErrorDialog(
				WindowManager.getForemost(),
				msg);
		}});
	}
	
}
