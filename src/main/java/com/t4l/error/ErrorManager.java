/*
 * Keeps a static, ordered list of ErrorHandler objects and routes each reported Throwable through
 * them, newest first, until one returns true. Loading the class wraps System.out and System.err in
 * ErrorFilter and registers the default, user-friendly and ignorable handlers, in that order.
 * getStackTrace renders a Throwable into a String through one shared in-memory buffer.
 * showErrorDialog only queues a message and posts errorWatcher to the event thread, which merges
 * every queued message into a single modal dialog and defers it while lockedErrorDialog is
 * positive.
 */
package com.t4l.error;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class ErrorManager {

	private static final String BUNDLE_NAME = "com.t4l.error.resources.messages"; //$NON-NLS-1$

	/** the localized strings for this project */
	public static Strings strings;

	/**
	 * Kept in registration order; catchError walks it from the end, so the handler added last is
	 * asked first.
	 */
	private static Vector errorHandlers = new Vector();
		
	/** allows turning the stack trace into a String */
	private static ByteArrayOutputStream byteStream;
	private static PrintStream carbonCopy;
	private static Vector printedMessages;
	
	static {
		// The instanceof checks stop a stream that is already a filter from being wrapped a second
		// time.
		if (!(System.out instanceof ErrorFilter))
			System.setOut(new ErrorFilter(System.out));
		if (!(System.err instanceof ErrorFilter))
			System.setErr(new ErrorFilter(System.err));
		// Given the backwards walk, IgnorableErrorHandler is asked first, then
		// UserFriendlyErrorHandler, then DefaultErrorHandler.
		addErrorHandler(new DefaultErrorHandler());
		addErrorHandler(new UserFriendlyErrorHandler());
		addErrorHandler(new IgnorableErrorHandler());
		byteStream = new ByteArrayOutputStream();
		carbonCopy = new PrintStream(byteStream);
	}
	
	/** for making sure that an error is only printed once */
	public static void dumpOnce() {
		// A fresh Exception supplies the trace of the current call stack, and printOnce suppresses
		// it if the identical text was already printed.
		String s = getStackTrace();
		printOnce(s);
	}

	/**
	 * Calling this empty method forces the class to load, which runs the static initializer and
	 * installs the filters and handlers.
	 */
	public static void initialize() {}
	public static void addErrorHandler(ErrorHandler e) {
		errorHandlers.add(e);
	}
	public static void removeErrorHandler(ErrorHandler e) {
		errorHandlers.remove(e);
	}
	/**
	 * ThreadDeath and UserCancelledException are dropped before any handler sees them.
	 */
	public static void catchError(Throwable t) {
		if (t instanceof ThreadDeath) return;
		if (t instanceof UserCancelledException) return;
		for (int i=errorHandlers.size()-1; i>=0; i--) {
			if (((ErrorHandler) errorHandlers.elementAt(i)).handleThrowable(t))
				return;
		}
		// Reached only when every registered handler returns false, for example after
		// DefaultErrorHandler has been removed.
		System.err.println("The ErrorManager wasn't correctly initialized, so the error " + t + " " +
			"was not correctly reported.");
	}
	public static String getStackTrace() { return getStackTrace(new Exception("Stack Trace")); }

	public static Strings getStrings() {
		if (strings == null) strings = new Strings(BUNDLE_NAME);
		return strings;
	}
	static Font defaultFont = new Font("Default", Font.PLAIN, 12);
	/**
	 * The headline is the localized message, else toString(), else a localized "unknown error"
	 * text plus the class name; the trace is printed into the shared buffer. Synchronizing on
	 * carbonCopy keeps concurrent callers from mixing their traces, and the reset after reading
	 * leaves the buffer empty for the next call.
	 */
	public static String getStackTrace(Throwable t) {
		String msg = "";
		synchronized (carbonCopy) {
			try {
				msg = t.getLocalizedMessage();
				if (msg == null || msg.equals("")) msg = t.toString();
				if (msg == null || msg.equals("")) {
					if (strings == null) strings = new Strings(BUNDLE_NAME);
					msg = strings.get("ErrorManager.UnknownError") + ": " + t.getClass().getName();
				}
				t.printStackTrace(carbonCopy);
			}
			catch (Throwable failure) {
				// If describing the Throwable throws, that failure's trace goes into the same
				// buffer, so the caller still gets text.
				try {
					// don't want to kill the whole thing just to description some Throwable!
					carbonCopy.println("A serious error occurred while trying to describe a " + t.getClass().getName() + ":\n");
					failure.printStackTrace(carbonCopy);
				}
				catch (Throwable t2) {
					carbonCopy.println("Two serious errors occurred while trying to describe an error.");
				}
			}
			String s = byteStream.toString();
			byteStream.reset();
			return msg + "\n" + s;
		}
	}

	public static void println(Throwable t) {
		// This uses println(String), which the filter passes through, so printing a trace never
		// triggers catchError.
		System.err.println(getStackTrace(t));
	}
	public static boolean printOnce(Throwable t) { return printOnce(getStackTrace(t)); }
	/**
	 * Returns false without printing when an equal string was printed before; two traces of the
	 * same error from different call stacks differ, so both print.
	 */
	public static boolean printOnce(String s) {
		if (printedMessages == null) printedMessages = new Vector();
		if (printedMessages.contains(s)) return false;
		else {
			printedMessages.add(s);
			System.err.println(s);
		}
		return true;
	}


	public static void showErrorDialog(Throwable t, boolean fatal, boolean printTraceToo) {
		if (printTraceToo) println(t);
		String msg = t.getLocalizedMessage();
		if (msg == null) msg = t.getMessage();
		if (msg == null) msg = t.toString();
		showErrorDialog(msg, fatal);
	}
	public static void showErrorDialog(String error) {
		showErrorDialog(error, false);
	}

	/**
	 * State shared by showErrorDialog and errorWatcher: errors queues {message, warning} pairs,
	 * showingError marks an open dialog, and a positive lockedErrorDialog defers showing.
	 */
	static Frame errorFrame = null;
	static JPanel errorPanel;
	static JLabel warningLabel;
	static JTextArea textArea;
	static JLabel introLabel;
	static Vector errors = new Vector();
	static Object errorDialogLock = new Object();
	static boolean showingError = false;
	public static volatile int lockedErrorDialog = 0;
	
	static public void showErrorDialog(String s, boolean fatal) {
		if (strings == null) strings = new Strings(BUNDLE_NAME);
		// Built once and reused: a label row, a scrolling text area that takes all the extra
		// height, and a warning row.
		if (errorPanel == null) {
			errorPanel = new JPanel(new GridBagLayout());
			textArea = new JTextArea(6, 30);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setEditable(false);
			textArea.setOpaque(false);
			textArea.setFont(defaultFont);
			textArea.setTabSize(2);
			textArea.setFont(new Font("dialog", Font.PLAIN, 10));

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			introLabel = new JLabel(strings.get("ErrorManager.DialogLabel") + ":");
			errorPanel.add(introLabel, c);

			c.gridy = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.BOTH;
			JScrollPane pane = new JScrollPane(textArea);
			errorPanel.add(pane, c);

			c.gridy = 2;
			c.weighty = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			warningLabel = new JLabel();
			errorPanel.add(warningLabel, c);
		}
		String[] msg = new String[2];
		msg[0] = s;
		// A non-fatal entry carries an empty warning, so it never replaces a longer one.
		if (fatal) msg[1] = strings.get("ErrorManager.SaveAndExitMessage");
		else msg[1] = "";
		errors.add(msg);
		// Callers may be on any thread; all Swing work happens later on the event thread.
		SwingUtilities.invokeLater(errorWatcher);
	}
	static Runnable errorWatcher = new Runnable() {
		// Set once, when this Runnable is created, not on each run. After five minutes from then,
		// each run lowers the lock by one: with a lock of 2, one run leaves 1 and retries after
		// 100 ms, and the next run reaches 0 and shows the dialog.
		final long start = System.currentTimeMillis();
		public void run() {
			if (lockedErrorDialog > 0) {
				if (WindowManager.isTryingToQuit()) lockedErrorDialog = 0;
				if (System.currentTimeMillis() - start > 5 * 60 * 1000) lockedErrorDialog--;
				if (lockedErrorDialog > 0) {
					Timer retry = new Timer(100, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							errorWatcher.run();
						}
					});
					retry.setRepeats(false);
					retry.start();
					return;
				}
			}
			if (lockedErrorDialog < 0) lockedErrorDialog = 0;
			if (lockedErrorDialog == 0) {				
				// Falls back to one hidden Frame, created on first need, when no window is
				// foremost.
				Frame frame = WindowManager.getForemost();
				if (frame == null) {
					if (errorFrame == null) {
						errorFrame = new Frame();
					}
					frame = errorFrame;
				}
				// Messages queued while the modal dialog is open are picked up when it closes.
				while (errors.size() > 0) {
					StringBuffer sb = new StringBuffer();
					// gather all the descriptions
					while (errors.size() > 0) {
						String[] msg = (String[]) errors.remove(0);
						sb.append(msg[0] + "\n");
						// Keeps the longest warning among the merged messages, so a fatal entry's
						// save-and-exit text survives the merge.
						if (msg[1].length() > warningLabel.getText().length()) {
							warningLabel.setText(msg[1]);
						}

					}
					textArea.setText(textArea.getText() + sb.toString() + "\n");
					// A nested run during the open modal dialog has already appended its text to
					// the visible area, so it returns here.
					if (showingError) return;
					synchronized (errorDialogLock) {
						showingError = true;
						try {
						if (!WindowManager.isTryingToQuit()) {
							float fontSize = PreferenceManager.nonroaming.getFloat("dialog.font.size", 12);
							MiscAWT.setFontSize(errorPanel, fontSize, true);
							if (strings == null) strings = new Strings(BUNDLE_NAME);
							Object[] possibleValues = new Object[1];
							possibleValues [0] = strings.get("ErrorManager.DialogButton");
							JOptionPane.showOptionDialog (frame,
								errorPanel,
								strings.get("ErrorManager.DialogTitle"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.ERROR_MESSAGE,
								null, possibleValues, possibleValues[0]);
							// Cleared after the dialog closes so the next dialog shows only new
							// messages.
							textArea.setText("");
						}
						} finally {
							// Reset in finally so a failing dialog does not block every later one.
							showingError = false;
						}
					}
				}
			}
		}
	};
	
}
