package com.t4l.swing;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.resources.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.UIManager;

/**
 * The MessageDialog is like the JOptionPane
 * in that it replaces the common dialogs,
 * but it also adds some advantages like the
 * ability to remember what action to perform
 * from then on if chosen beforehand.
 */
public class MessageDialog {
	
	public static final int YES_NO_OPTIONS = 0;
	public static final int CANCEL_NO_YES_OPTIONS = 1;
	public static final int NO_YES_OPTIONS = 2;
	public static final int CANCEL_OK_OPTIONS = 3;
    public static final int CANCEL_CHOOSEAGAIN_CONTINUE_OPTIONS = 4;
	
	/**
	 * Icons are looked up once, when the class loads, from the current look and feel.
	 */
	public static final Icon INFORMATION_ICON = UIManager.getIcon
	    ("OptionPane.informationIcon");
	public static final Icon ERROR_ICON = UIManager.getIcon
	    ("OptionPane.errorIcon");
	public static final Icon QUESTION_ICON = UIManager.getIcon
	    ("OptionPane.questionIcon");
	public static final Icon WARNING_ICON = UIManager.getIcon
	    ("OptionPane.warningIcon");
	
    public static int showWarningDialog (Frame owner, String text, String dontShowAgainKey)
    {
        return MessageDialog.showDialog (
            owner,
            Messages.getString("MessageDialog.WarningTitle"),
            WARNING_ICON,
            text,
            null,
            null,
            null,
            null,
            dontShowAgainKey,
            true);        
    }
    
    public static int showQuestionDialog(Frame owner, String text, int options) {
    	return showQuestionDialog(owner, text, options, null);
    }
    
/**
Returns 0 if the user selects the first possibility
1 if the user selects the second and so on.
-1 if the use has cancelled.
*/
	public static int showQuestionDialog(Frame owner, String text, int options, String title) {
        if (title == null)
            title = Messages.getString("MessageDialog.QuestionTitle");
		String[] s = interpretOptions (options);
		return showDialog (owner, title,
            QUESTION_ICON, text,
			null,
			s, 
			null,
			null,
			null,
			true);
	}
	
	public static final String WARNING_TITLE_TEXT = Messages.getString("MessageDialog.ErrorTitle");

	public static final String YES_TEXT = Messages.getString("MessageDialog.Yes");
	public static final String NO_TEXT = Messages.getString("MessageDialog.No");
	public static final String OK_TEXT = Messages.getString("MessageDialog.OK");
	public static final String CANCEL_TEXT = Messages.getString("MessageDialog.Cancel");
	

	/**
	 * The array order defines the returned index. For example, CANCEL_NO_YES_OPTIONS returns 0 for
	 * Cancel and 2 for Yes.
	 */
	public static String[] interpretOptions(int options) {
		switch (options) {
		case YES_NO_OPTIONS:
			return new String[] { Messages.getString("MessageDialog.Yes"), Messages.getString("MessageDialog.No") };
		case CANCEL_NO_YES_OPTIONS:
			return new String[] { Messages.getString("MessageDialog.Cancel"), Messages.getString("MessageDialog.No"), Messages.getString("MessageDialog.Yes") };
		case NO_YES_OPTIONS:
			return new String[] { Messages.getString("MessageDialog.No"), Messages.getString("MessageDialog.Yes") };
		case CANCEL_OK_OPTIONS:
			return new String[] { Messages.getString("MessageDialog.Cancel"), Messages.getString("MessageDialog.OK") };
        case CANCEL_CHOOSEAGAIN_CONTINUE_OPTIONS:
            return new String[] { Messages.getString("MessageDialog.Cancel"), Messages.getString("MessageDialog.ChooseAgain"), Messages.getString("MessageDialog.Continue") };
		}
		// Any value other than the five constants throws.
		throw new IllegalArgumentException ("Unrecognized options value: " + options + ".  This should be one of the static members of MessageDialog, such as YES_NO_OPTIONS.");		
	}
	
/**
Shows a simple error dialog box.
*/
	public static void showErrorDialog(Frame owner, String text) {
		showDialog(owner, Messages.getString("MessageDialog.ErrorTitle"), ERROR_ICON, text, null, null,
			null,
			null,
			null,
			true);
	}

/**
Error dialog with a larger area and dedicated scroll pane.
*/
	public static void showErrorDialog(Frame owner, String text, String scrollingPanel) {
		showDialog(owner, WARNING_TITLE_TEXT, ERROR_ICON, text,
			scrollingPanel, null,
			null,
			null,
			null,
			true);
	}

/**
Shows a simple warning dialog box.
*/
	public static void showWarningDialog(Frame owner, String text) {
		showWarningDialog (owner, text, false);
	}

/**
Shows a simple warning dialog box.
*/
	public static boolean showWarningDialog(Frame owner, String text, boolean offerCancel) {
		return showWarningDialog (owner, text, null, null, offerCancel);
	}

/**
Shows a simple warning dialog box with a scrolling panel for lots of information.
*/
	public static boolean showWarningDialog(Frame owner, String text, String scrollingPanel, String warningPrefKey, boolean offerCancel) {
		if (offerCancel) {
			int i = MessageDialog.showDialog(owner, 
											 Messages.getString("MessageDialog.WarningTitle"), 
					WARNING_ICON,
					text,
					scrollingPanel,
					new String[] {Messages.getString("MessageDialog.Cancel"), Messages.getString("MessageDialog.OK")},
					null,
					null,
					warningPrefKey,
					true);
			// In the Cancel/OK array, index 1 is OK. Cancel or closing the window gives false.
			if (i == 1)
				return true;
			else
				return false;
		}
		else {
			MessageDialog.showDialog(owner,
									 Messages.getString("MessageDialog.WarningTitle"),
									 WARNING_ICON,
									 text,
									 scrollingPanel,
									 new String[] {Messages.getString("MessageDialog.OK")},
									 null,
									 null,
									 warningPrefKey,
									 true);
			// Without a cancel button, the result is always true, even if the window was closed.
			return true;			
		}
	}

/**
Shows a simple message box.
*/
	public static void showMessageDialog(Frame owner, String text) {
		showDialog(owner, Messages.getString("MessageDialog.MessageTitle"), INFORMATION_ICON,
			text,
			null,
			new String[] { Messages.getString("MessageDialog.OK") },
			null,
			null,
			null,
            true);
	}
    
/**
Clears persistent user-specified "don't show this again" or "always apply"
messages.   After calling this, these choices will again appear on dialogs.
*/
    public static void clearAutomaticResponses ()
    {
        // removes every stored preference key belonging to the messageDialog family.
        Properties p = PreferenceManager.roaming.getFamily ("messageDialog");
        // Removes every stored key of the messageDialog family.
        Enumeration e = p.keys();
        while (e.hasMoreElements())
        {
            String s = e.nextElement().toString();
            PreferenceManager.roaming.remove (s);
        }
    }
    
    public static boolean areAutomaticResponsesDefined ()
    {
        Properties p = PreferenceManager.roaming.getFamily ("messageDialog");
        // Any stored key in the family counts as defined.
        if (p.size() > 0)
            return true;
        else 
            return false;
    }
	
    /**
     * @see #showDialog(Frame owner, String dialogTitle, Icon icon, String text,
            String scrollingPanel, String[] buttons, Font font, String alwaysApplyKey,
            String dontShowAgainKey, boolean makeLastButtonDefault, boolean equalizeButtons)
     */
	public static int showDialog(Frame owner, String dialogTitle, Icon icon, String text,
			String scrollingPanel, String[] buttons, Font font,
			String alwaysApplyKey, String dontShowAgainKey, boolean makeLastButtonDefault) {
		return showDialog (owner, dialogTitle, icon, text, scrollingPanel,
			buttons, font, alwaysApplyKey, dontShowAgainKey, makeLastButtonDefault,
			true);
	}
	/**
	 * Generates the popup window itself.
	 * @param alwaysApplyKey remember what to do for the future
	 * passes (return v.) if the user chooses to always apply her choice.
	 * @param dontShowAgainKey remember what to do for the future
	 * dontShowAgain passes (return v.) if the user chooses to not see this dialog again.
	 * @param equalizeButtons So all buttons are the same size.
	 */
	public static int showDialog(Frame owner, String dialogTitle, Icon icon,
			String text, String scrollingPanel, String[] buttons, Font font,
			String alwaysApplyKey, String dontShowAgainKey, boolean makeLastButtonDefault,
			boolean equalizeButtons) {
		
		// Keys get the "messageDialog." prefix so that the family-based clear and check methods
		// can find them.
		if (dontShowAgainKey != null)
			dontShowAgainKey = new StringBuffer ("messageDialog.").append (dontShowAgainKey).toString ();
		if (alwaysApplyKey != null)
			alwaysApplyKey = new StringBuffer ("messageDialog.").append (alwaysApplyKey).toString ();

		// A stored response returns before any dialog is built. Don't-show-again is checked before
		// always-apply.
		if (PreferenceManager.roaming != null && PreferenceManager.roaming.isDefined (dontShowAgainKey))
			return PreferenceManager.roaming.getInt (dontShowAgainKey, -1);
		if (PreferenceManager.roaming != null && PreferenceManager.roaming.isDefined (alwaysApplyKey))
			return PreferenceManager.roaming.getInt (alwaysApplyKey, -1);
		

		// A one-element array lets the anonymous listener write the result back.
		final int returnValue[] = new int[1];
		final JDialog dialog = new JDialog(owner, dialogTitle, true);
		// Stays -1 if the dialog is closed without pressing a button.
		returnValue[0] = -1;

		ActionListener buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JButton b = (JButton) e.getSource();
				// determine button that was clicked
				Container c = b.getParent();
				// The result is the clicked button's position among the JButton children of its
				// parent; other components do not shift it.
				int i = 0;
				for (int a = 0; a < c.getComponentCount(); a++) {
					Component c2 = c.getComponent(a);
					if (c2 instanceof JButton) {
						if (c2 == b)
							returnValue[0] = i;
						else 
							++i;
					}
				}
				dialog.setVisible(false);
			}
		};

		Container p = dialog.getContentPane();
		MessagePanel mp = new MessagePanel (icon, text,
				scrollingPanel, font,
				alwaysApplyKey,
				dontShowAgainKey,
				buttons,
				makeLastButtonDefault,
				buttonListener,
				equalizeButtons);
		
		p.add(mp);
		mp.updateDefaultButton (dialog.getRootPane());
		dialog.pack();
		
		// Restore a minimized owner so the dialog is not hidden with it.
		if (owner != null && owner.getState() == Frame.ICONIFIED)
			owner.setState(Frame.NORMAL);
		
		dialog.setLocationRelativeTo(owner);
		// On a modal dialog this blocks until a button hides it or the window is closed.
		dialog.show();
		// Choices are remembered only when a button was pressed; closing the window stores
		// nothing.
		if (returnValue[0] != -1)
		{
            if (dontShowAgainKey != null
                && mp.isDontShowAgainSelected())
                PreferenceManager.roaming.setInt (dontShowAgainKey, returnValue[0]);
             if (alwaysApplyKey != null 
                && mp.isAlwaysApplySelected())
                PreferenceManager.roaming.setInt (alwaysApplyKey, returnValue[0]);
		}
		
		return returnValue[0];
	}
}
