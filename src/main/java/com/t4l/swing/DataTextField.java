package com.t4l.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * A text field that holds a value (such as a number) as well as text.
 * <P>The text is committed to the value when the user presses return or leaves
 * the field; the arrow keys step the value. Action listeners hear when the value changes.
 * Subclasses parse the text in <code>commitData()</code>.
 */
public abstract class DataTextField extends SaferTextField {
	private static final long serialVersionUID = 1L;

	/**
	 * Set by fireActionEvent(), so that commit() can tell whether commitData() already told the
	 * listeners and does not tell them a second time.
	 */
	boolean fired;

	public DataTextField(int columns) {
		super(columns);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!isEditable() || !isEnabled()) return;
				int code = e.getKeyCode();
				if (code == KeyEvent.VK_UP) {
					upArrow(e);
				} else if (code == KeyEvent.VK_DOWN) {
					downArrow(e);
				} else if (code == KeyEvent.VK_ENTER) {
					commit(true);
				}
			}

			public void keyTyped(KeyEvent e) {
				if (!isEditable() || !isEnabled()) return;
				// Control characters such as backspace, delete and return never reach the subclass
				// hook, so a subclass that filters typed characters cannot block editing keys.
				if (Character.isISOControl(e.getKeyChar())) return;
				DataTextField.this.keyTyped(e);
			}
		});
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Leaving the field commits the text, just as pressing return does.
				commit(true);
			}
		});
	}

	/** Reads the text into the value. */
	protected abstract void commitData(boolean shouldReplaceText);

	/** The value of this field. */
	public abstract Object getData();

	/**
	 * Reads the text into the value, and tells the action listeners if the value changed.
	 * @param shouldReplaceText whether the text is rewritten to show the value as read.
	 */
	public void commit(boolean shouldReplaceText) {
		Object old = getData();
		fired = false;
		commitData(shouldReplaceText);
		Object data = getData();
		// The values are compared with equals() and treated the same when both are null. No event
		// is sent when the value is unchanged or one was already sent during commitData().
		if (!fired && (old == null ? data != null : !old.equals(data)))
			fireActionEvent();
	}

	/** Tells the action listeners of this field. */
	protected void fireActionEvent() {
		fired = true;
		fireActionPerformed();
	}

	/** Called when the user presses the up arrow key. */
	protected void upArrow(KeyEvent e) {
	}

	/** Called when the user presses the down arrow key. */
	protected void downArrow(KeyEvent e) {
	}

	/** Called when the user types a character; a subclass may consume it to keep it out. */
	protected void keyTyped(KeyEvent e) {
	}
}
