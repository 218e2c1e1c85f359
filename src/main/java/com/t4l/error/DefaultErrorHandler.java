package com.t4l.error;

import com.t4l.UserCancelledException;

class DefaultErrorHandler implements ErrorHandler {
	
	public boolean handleThrowable(Throwable t) {
		if (t instanceof UserCancelledException) return true;
		// Only an exact "Stack trace" message is skipped; getStackTrace() builds "Stack Trace"
		// with a capital T, so those still reach the dialog.
		if (t instanceof Exception && "Stack trace".equals(t.getMessage())) {
			// deliberate stack traces are not shown to the user
		} else {
			ErrorManager.showErrorDialog(t, t instanceof Error, false);
		}
		if (t instanceof Error) {
			// dump the stack trace
			System.err.println("Intercepted at:");
			Thread.dumpStack();
		}
		return true;
	}
}
