/*
 * Wraps a console stream so that text passes through unchanged, while any Throwable handed to
 * println(Object) is printed (unless it is a DebuggerException) and then forwarded to
 * ErrorManager.catchError. ErrorManager installs one over System.out and over System.err when it
 * is first loaded.
 */
package com.t4l.error;

import com.t4l.DebuggerException;

import java.io.PrintStream;

class ErrorFilter extends PrintStream {

	PrintStream original;

	public ErrorFilter(PrintStream s) {
		super(s);
		original = s;
	}

	public void print(String s) {
		original.print(s);
	}
	public void println(String s) {
		original.println(s);
	}
	public void println(Object s) {
		if (s instanceof Throwable) {
			try {
				if (!(s instanceof DebuggerException)) {
					original.println(s);
				}
			}
			catch (Throwable failure) {
				// System.err is itself a filter here, but println(String) passes straight through,
				// so this report cannot re-enter catchError.
				try {
					String trace = ErrorManager.getStackTrace(failure);
					System.err.println("A serious error occurred.  A throwable was being reported, and when it was printed the console it threw another throwable:\n" + trace);
				} catch (Throwable t) {
					System.err.println("Three serious errors occurred; trying to describe the first two failed, so I'm giving up.");
				}
			}
			try {
				ErrorManager.catchError((Throwable) s);
			} catch (Throwable t) {
				// If the handlers themselves throw, a plain Throwable is reported in place of the
				// original.
				ErrorManager.catchError(new Throwable("An error occured."));
			}
		} else {
			original.println(s);
		}
	}
	public void print(Object obj) {
		if (obj == null || obj.toString() == null) {
			original.print("null");
		} else {
			original.print(obj);
		}
	}
	
}
