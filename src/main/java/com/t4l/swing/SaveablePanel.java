package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.t4l.doc.Saveable;
import com.t4l.error.ErrorManager;
import com.t4l.swing.resources.Messages;

/**
 * A panel of settings that can be loaded from, and saved to, whatever it edits.
 * <P><code>showDialog()</code> shows it in a dialog with OK, Cancel and (if
 * <code>getRevertText()</code> is not null) Revert buttons:
 * <UL><LI>OK saves the panel and closes the dialog unless the save failed; a save that throws shows its message.
 * <LI>Cancel (or closing the dialog) loads the panel again, undoing what it changed, and closes the dialog.
 * <LI>Revert loads the panel again and keeps the dialog open.</UL>
 * The caller loads the panel before showing it.
 */
public abstract class SaveablePanel extends JPanel implements Saveable {
	private static final long serialVersionUID = 1L;

	/** The value <code>showDialog()</code> returns when the user pressed OK. */
	public static final int OK_OPTION = 1;
	/** The value <code>showDialog()</code> returns when the user cancelled. */
	public static final int CANCEL_OPTION = 0;

	/** Reads the current values into this panel's controls. */
	public abstract void load() throws Exception;

	/** Applies this panel's values; returns false if they could not be applied. */
	public abstract boolean save() throws Exception;

	/** Whether this panel holds changes to save. */
	public abstract boolean isDirty();

	/** The text of the revert button, or null for no revert button. */
	protected String getRevertText() {
		return Messages.getString("SaveablePanel.RevertButton");
	}

	/** Shows this panel in a modal, resizable dialog. */
	public int showDialog(Window host, String name) {
		return showDialog(host, name, true, true);
	}

	/**
	 * Shows this panel in a dialog.
	 * @return <code>OK_OPTION</code> or <code>CANCEL_OPTION</code>; a modeless dialog
	 * returns <code>CANCEL_OPTION</code> at once.
	 */
	public int showDialog(Window host, String name, boolean modal, boolean resizable) {
		final JDialog dialog = new JDialog(host, name, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
		// An array so the listeners below can set the result; it stays CANCEL_OPTION unless a save
		// succeeds.
		final int[] result = new int[] { CANCEL_OPTION };
		JButton ok = new JButton(Messages.getString("SaveablePanel.OKButton"));
		JButton cancel = new JButton(Messages.getString("SaveablePanel.CancelButton"));
		String revertText = getRevertText();

		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// A save that returns false keeps the dialog open and shows no message.
					if (!save())
						return;
				} catch (Exception ex) {
					ErrorManager.println(ex);
					// The warning is parented to the dialog, so it shows over it and keeps it
					// open.
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), name, JOptionPane.WARNING_MESSAGE);
					return;
				}
				result[0] = OK_OPTION;
				close(dialog);
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				revert();
				close(dialog);
			}
		});
		// Closing is left to the listener below, so closing the window reverts like Cancel.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				revert();
				close(dialog);
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		if (revertText != null) {
			JButton revert = new JButton(revertText);
			revert.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Revert reloads the panel but keeps the dialog open.
					revert();
				}
			});
			buttons.add(revert);
		}
		buttons.add(cancel);
		buttons.add(ok);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// The panel itself becomes the content; close() takes it out again so it can go into
		// another dialog later.
		content.add(this, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		dialog.getRootPane().setDefaultButton(ok);
		dialog.setResizable(resizable);
		dialog.pack();
		dialog.setLocationRelativeTo(host);
		// A modal dialog blocks here until close(); a modeless one returns at once with
		// CANCEL_OPTION.
		dialog.setVisible(true);
		return result[0];
	}

	/**
	 * A failing load is only logged, so Cancel and closing still shut the dialog.
	 */
	void revert() {
		try {
			load();
		} catch (Exception ex) {
			ErrorManager.println(ex);
		}
	}

	/** Closes the dialog and frees this panel to be shown again. */
	void close(JDialog dialog) {
		dialog.setVisible(false);
		dialog.getContentPane().remove(this);
		dialog.dispose();
	}
}
