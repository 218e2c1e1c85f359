/*
 * Startup checks and dialogs: each checkMinimumRequirements overload compares the running Java
 * version, OS release, screen size, or RAM and CPU against caller-supplied minimums. A failed
 * check either shows a warning or shows an error and exits with status 1. Messages come from
 * applicationStrings, and the three show methods build the dialogs through MessageDialog, creating
 * a Frame when none is given. setLookAndFeel installs the platform look and feel plus option-pane
 * and tooltip defaults.
 */
package com.t4l;

import com.t4l.error.ErrorManager;
import com.t4l.plaf.PrefToolTipUI;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.UIManager;

/**
 *  This class customizes the look and feel
 *  on a per-application basis.
 */
public class Application {
	/**
	 * Localized text read by every check and dialog here without a null check, so it must be
	 * assigned before any of them runs.
	 */
	public static Strings applicationStrings;

	/**
	* Checks to see if QT Java is working
	* by using QTMiddleMan.isQTJavaWorking();
	*/
	public static void checkQTJava(Frame frame, String warningText)
	{
		if (!QTMiddleMan.isQTJavaWorking()) {
			MessageDialog.showWarningDialog(frame, warningText, "qterror");
		}
	}

	/**
	* Check to see if we meet minimum requirements.
	*/
    protected static void checkMinimumRequirements(float requiredJavaVersion, int minMacOS, int minWinOS, String appName) {
		// An unparseable version comes back as -1, which is below any positive requirement, so it
		// also leads to the error and exit.
		float currentJavaVersion = getJavaVersion();
		if (currentJavaVersion < requiredJavaVersion) {
			System.err.println("Java Version Error: "+currentJavaVersion+"<"+requiredJavaVersion);
			String msg = applicationStrings.get("APPLICATION_JAVA_VERSION_ERROR", ""+currentJavaVersion, appName, ""+requiredJavaVersion);
			String title = applicationStrings.get("APPLICATION_ERROR_TITLE", appName);
			showReportableError(null, msg, title);
			System.exit(1);
		}

		int os = OSTricks.getOS();
		// An unknown OS (-1) becomes the largest int so it passes every minimum, and the report
		// below prints it as Unknown.
		if (os == -1) {
			os = Integer.MAX_VALUE;
		}
		int min;
		// Only Mac and Windows have an OS minimum; any other platform skips the check.
		if (OSTricks.usingMac) {
			min = minMacOS;
		} else if (OSTricks.usingWindows) {
			min = minWinOS;
		} else {
			return;
		}

		// A minimum of -1 means this platform has no OS requirement.
		if (min == -1)
			return;

		if (os < min) {
			if (os == Integer.MAX_VALUE) {
				System.err.println("Current OS: Unknown");
			} else {
				System.err.println("Current OS: "+OSTricks.getOSName(os));
			}
			String requiredOSName = OSTricks.getOSName(min);
			System.err.println("Required OS: "+requiredOSName);
			String msg = applicationStrings.get("APPLICATION_MIN_REQUIREMENTS_ERROR", appName);
			msg += "\n"+applicationStrings.get("APPLICATION_MIN_REQUIREMENTS_OS", requiredOSName);
			String title = applicationStrings.get("APPLICATION_ERROR_TITLE", appName);
			showError(null, msg, title);
			System.exit(1);
		}
    }

    /**
     * show a warning if the screen is too small, and return true if the display is too small.
     */
    public static boolean checkMinimumRequirements(Frame host, Dimension requiredScreenSize, String appName, boolean exit, boolean makeWarningOptional, boolean checkDockSize) {
		boolean returnValue = false;
		boolean showedWarningAlready = false;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		// A shortfall in either dimension counts; a 1280x720 screen fails a 1024x768 requirement
		// on height alone.
		if (screenSize.width<requiredScreenSize.width || screenSize.height<requiredScreenSize.height) {
			System.err.println("Current screen size: "+screenSize.width+"x"+screenSize.height);
			System.err.println("Required screen size: "+requiredScreenSize.width+"x"+requiredScreenSize.height);
			if (exit) {
				String msg = applicationStrings.get("APPLICATION_DISPLAY_SIZE_ERROR",
					new String[] { ""+screenSize.width, ""+screenSize.height, appName, ""+requiredScreenSize.width, ""+requiredScreenSize.height});
				String title = applicationStrings.get("APPLICATION_ERROR_TITLE", appName);
				showError(null, msg, title);
				System.exit(1);
			} else {
				String msg = applicationStrings.get("APPLICATION_DISPLAY_SIZE_WARNING",
					new String[] { ""+screenSize.width, ""+screenSize.height, appName, ""+requiredScreenSize.width, ""+requiredScreenSize.height});
				String title = applicationStrings.get("APPLICATION_WARNING_TITLE", appName);
				if (makeWarningOptional) {
					showWarning(host, msg, title, "minimumScreenSize.warning");
				} else {
					showWarning(host, msg, title, null);
				}
				// Recorded so the dock-height check below cannot add a second warning in the same
				// call.
				showedWarningAlready = true;
			}
			returnValue = true;
		}
		// Any Throwable while reading insets or showing the dock warning is swallowed, leaving
		// returnValue as the raw-size check set it.
		try {
			Insets insets = OSTricks.getScreenInsets();
			int realHeight = screenSize.height-insets.top-insets.bottom;
			// Mac only: usable height after top and bottom insets is compared with the requirement
			// less 110 pixels. A 900-pixel screen with insets totalling 172 leaves 728, below
			// 850-110=740, so an 850 requirement warns here though the raw size passed.
			if (realHeight < requiredScreenSize.height-110 && !showedWarningAlready && checkDockSize && OSTricks.usingMac) {
				System.err.println("Monitor Size Warning: "+screenSize+" insets = "+insets+" Required Size = "+requiredScreenSize);
				String msg = applicationStrings.get("APPLICATION_DISPLAY_SIZE_WARNING_DOCK",
							""+screenSize.height, ""+realHeight, appName);
				String title = applicationStrings.get("APPLICATION_WARNING_TITLE", appName);
				showWarning(host, msg, title, "monitor.height.warning");
			}
		} catch (Throwable t) {
		}
		// True only for the raw screen-size shortfall; the dock warning never changes it.
		return returnValue;
    }

	/**
	 * Each array holds the minimum RAM in MB at index 0 and CPU speed in MHz at index 1, as the
	 * log lines print them; only the current platform's array is read.
	 */
	public static void checkMinimumRequirements(int[] mac, int[] win,
		String appName, boolean exit) {
			int[] required;
			if (OSTricks.usingMac) {
				required = mac;
			} else if (OSTricks.usingWindows) {
				required = win;
			} else {
				// Any platform other than Mac or Windows exits with an error when exit is set,
				// otherwise returns without checking.
				if (exit) {
					String msg = applicationStrings.get("APPLICATION_UNSUPPORTED_PLATFORM_ERROR", appName, System.getProperty("os.name"));
					String title = applicationStrings.get("APPLICATION_ERROR_TITLE", appName);
					showError(null, msg, title);
					System.exit(1);
				}
				return;
			}
			int ram = OSTricks.getRAM();
			int cpu = OSTricks.getCPU();
			// Unknown RAM or CPU (-1) becomes the largest int so it never fails the comparison,
			// and is logged as Unknown if the other value fails.
			if (ram == -1) {
				ram = Integer.MAX_VALUE;
			}
			if (cpu == -1) {
				cpu = Integer.MAX_VALUE;
			}
			if ((ram != -1 && ram < required[0]) || (cpu != -1 && cpu < required[1])) {
				System.err.println("Minimum required RAM: "+required[0]+" MB");
				System.err.println("Minimum required CPU: "+required[1]+" MHz");
				if (ram != -1) {
					if (ram == Integer.MAX_VALUE) {
						System.err.println("Current RAM: Unknown");
					} else {
						System.err.println("Current RAM: "+ram+" MB");
					}
				}
				if (cpu != -1) {
					if (cpu == Integer.MAX_VALUE) {
						System.err.println("Current CPU: Unknown");
					} else {
						System.err.println("Current CPU: "+cpu+" MHz");
					}
				}
				if (exit) {
					String msg = applicationStrings.get("APPLICATION_MIN_REQUIREMENTS_ERROR", appName);
					msg += "\n\n"+applicationStrings.get("APPLICATION_MIN_REQUIREMENTS_MEMORY", required[0]);
					msg += "\n"+applicationStrings.get("APPLICATION_MIN_REQUIREMENTS_PROCESSOR", required[1]);
					String title = applicationStrings.get("APPLICATION_ERROR_TITLE", appName);
					showError(null, msg, title);
					System.exit(1);
				} else {
					String msg = applicationStrings.get("APPLICATION_MIN_REQUIREMENTS_WARNING", appName);
					msg += "\n\n"+applicationStrings.get("APPLICATION_MIN_REQUIREMENTS_MEMORY", required[0]);
					msg += "\n"+applicationStrings.get("APPLICATION_MIN_REQUIREMENTS_PROCESSOR", required[1]);
					msg += "\n\n"+applicationStrings.get("APPLICATION_MIN_REQUIREMENTS_WARNING_MSG");
					String title = applicationStrings.get("APPLICATION_WARNING_TITLE", appName);
					showWarning(null, msg, title, "minimumRequirements.warning");
				}
			}
	}

	/**
	 * The single button label is the literal OK, while showError reads its label from
	 * applicationStrings.
	 */
	public static void showWarning(Frame frame, String message, String errorTitle, String doNotShowAgainKey) {
		if (frame == null) {
			// Without a caller frame, a new Frame carrying the application icon parents the
			// dialog.
			frame = new Frame();
			frame.setIconImage(Tech4Learning.frameIconImage);
		}
		String[] buttons = new String[] { "OK" };
		String dialogText = message;
		MessageDialog.showDialog(frame, errorTitle, MessageDialog.WARNING_ICON,
			dialogText, null, buttons, null, null, doNotShowAgainKey, true, false);
	}

	/**
	*  show an error message.
	*/
	public static void showError(Frame frame, String errorMessage, String errorTitle) {
		if (frame == null) {
			frame = new Frame();
			frame.setIconImage(Tech4Learning.frameIconImage);
		}
		String[] buttons = new String[] { applicationStrings.get("APPLICATION_EMAIL_OK_BUTTON") };
		String dialogText = errorMessage;
		MessageDialog.showDialog(frame, errorTitle, MessageDialog.ERROR_ICON,
			dialogText, null, buttons, null, null, null, true, false);
	}

	/**
	*  show an error message.  If the user chooses to send the error message to tech support,
	* use their mail client to send the error message.
	*/
	public static void showReportableError(Frame frame, String errorMessage, String errorTitle) {
		if (frame == null) {
			frame = new Frame();
			frame.setIconImage(Tech4Learning.frameIconImage);
		}
		// The tech-support button is first, so a choice of 0 below means the user asked to report
		// the error.
		String[] buttons = new String[] { applicationStrings.get("APPLICATION_EMAIL_TECHSUPPORT_BUTTON"), applicationStrings.get("APPLICATION_EMAIL_OK_BUTTON") };
		String dialogText = errorMessage + "\n\n" + applicationStrings.get("APPLICATION_EMAIL_TECHSUPPORT_MSG");
		int choice = MessageDialog.showDialog(frame, errorTitle, MessageDialog.ERROR_ICON,
			dialogText, null, buttons, null, null, null, true, false);
		if (choice == 0) {
			// The mail body puts the original error text between two localized paragraphs and is
			// handed to OSTricks.openMailURL with the dialog title.
			String emailMessage = applicationStrings.get("APPLICATION_EMAIL_TECHSUPPORT_EMAIL_BODY1")
				+ "\n\n" + errorMessage + "\n\n"
				+ applicationStrings.get("APPLICATION_EMAIL_TECHSUPPORT_EMAIL_BODY2");
			OSTricks.openMailURL("support@softwarevendor.example", errorTitle, emailMessage);
		}
	}

	/**
	 * Keeps leading digits and at most one dot: "1.8.0_292" gives "1.8" and 1.8, "11.0.2" gives
	 * 11.0, "17" gives 17.0; an empty or non-numeric prefix makes parseFloat throw, and the method
	 * returns -1.
	 */
	public static float getJavaVersion() {
		String s = System.getProperty("java.version").trim();

		StringBuffer sb = new StringBuffer(3);
		boolean foundDecimalYet = false;
		for (int i=0;i<s.length();i++) {
			char c = s.charAt(i);
			// A second dot falls to the else branch and ends the loop, which keeps only
			// major.minor.
			if (c == '.' && !foundDecimalYet) {
				foundDecimalYet = true;
				sb.append(c);
			} else if (Character.isDigit(c)) {
				sb.append(c);
			} else {
				break;
			}
		}
		try {
			return (Float.parseFloat(sb.toString()));
		} catch (Exception e) {
			return -1;
		}
	}

	protected static void setLookAndFeel() {
		boolean set = false;
		// On Mac the Quaqua look and feel is tried first; a failure there or a non-Mac OS falls
		// back to the system look and feel, logging errors rather than throwing.
		if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1) {
			try {
				UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
				set = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!set) {
			try {
				String lf = UIManager.getSystemLookAndFeelClassName();
				System.out.println("Setting UIManager look and feel to "+lf);
				UIManager.setLookAndFeel(lf);
			} catch (Throwable e) {
				System.err.println("Application: Couldn't use the system look and feel: "+e);
			}
		}
		// Uses Tech4Learning.strings, not applicationStrings, for the OK label of JOptionPane
		// dialogs.
		UIManager.put("OptionPane.okButtonText", Tech4Learning.strings.get("okButton"));
		// Tooltip setup failures go to ErrorManager and do not stop startup.
		try {
			PrefToolTipUI.initialize();
		} catch (Throwable t) {
			ErrorManager.println(t);
		}
	}
}
