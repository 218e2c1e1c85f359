package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import com.t4l.awt.SimpleTextBox;
import com.t4l.swing.resources.Messages;

/**
 * The contents of a <code>MessageDialog</code>: an icon, a message, an optional
 * scrolling text, optional "always apply" and "don't show again" check boxes, and a row
 * of buttons.
 */
public class MessagePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * These are null when the constructor was not asked for them; the getters below then return
	 * false.
	 */
	JCheckBox alwaysApply, dontShowAgain;
	JButton[] buttons;
	boolean makeLastButtonDefault;

	/**
	 * @param icon shown left of the message (may be null).
	 * @param scrollingPanel a longer text shown in a scrolling box (may be null).
	 * @param font the font of the message (null for the label font).
	 * @param alwaysApplyKey if not null, the panel offers to always apply the choice.
	 * @param dontShowAgainKey if not null, the panel offers not to show the message again.
	 * @param buttonText the text of the buttons, from left to right (null for one OK button).
	 * @param buttonListener hears every button.
	 * @param equalizeButtons whether all buttons get the width of the widest.
	 */
	public MessagePanel(Icon icon, String text, String scrollingPanel, Font font, String alwaysApplyKey,
			String dontShowAgainKey, String[] buttonText, boolean makeLastButtonDefault,
			ActionListener buttonListener, boolean equalizeButtons) {
		super(new GridBagLayout());
		this.makeLastButtonDefault = makeLastButtonDefault;
		if (font == null)
			font = UIManager.getFont("Label.font");
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(10, 10, 5, 10);
		c.anchor = GridBagConstraints.NORTHWEST;
		if (icon != null) {
			// The icon spans two rows: the message and the row below it (the scrolling text, a
			// check box or the buttons).
			c.gridheight = 2;
			add(new JLabel(icon), c);
			c.gridheight = 1;
			c.gridx++;
		}
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		// A null message shows as empty text.
		SimpleTextBox box = new SimpleTextBox(font, text == null ? "" : text, Color.black, true);
		box.setHorizontalAlignment(0.0f);
		add(new SimpleTextBoxComponent(box, 350), c);
		c.gridy++;
		if (scrollingPanel != null) {
			JTextArea area = new JTextArea(scrollingPanel);
			area.setEditable(false);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			area.setFont(font);
			JScrollPane scroll = new JScrollPane(area);
			scroll.setPreferredSize(new Dimension(350, 120));
			// Only the scrolling text grows when the panel gets taller.
			c.weighty = 1;
			c.fill = GridBagConstraints.BOTH;
			add(scroll, c);
			c.weighty = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridy++;
		}
		c.insets = new Insets(2, 10, 2, 10);
		if (alwaysApplyKey != null) {
			alwaysApply = new JCheckBox(Messages.getString("MessagePanel.AlwaysApply"));
			add(alwaysApply, c);
			c.gridy++;
		}
		if (dontShowAgainKey != null) {
			dontShowAgain = new JCheckBox(Messages.getString("MessagePanel.DontShowAgain"));
			add(dontShowAgain, c);
			c.gridy++;
		}
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		if (buttonText == null)
			buttonText = new String[] { Messages.getString("MessageDialog.OK") };
		buttons = new JButton[buttonText.length];
		int width = 0;
		for (int a = 0; a < buttons.length; a++) {
			buttons[a] = new JButton(buttonText[a]);
			buttons[a].addActionListener(buttonListener);
			buttonPanel.add(buttons[a]);
			// The widest preferred width is measured over all the buttons before any is resized.
			width = Math.max(width, buttons[a].getPreferredSize().width);
		}
		if (equalizeButtons) {
			for (int a = 0; a < buttons.length; a++) {
				Dimension d = buttons[a].getPreferredSize();
				// Each button keeps its own height and takes only the common width.
				buttons[a].setPreferredSize(new Dimension(width, d.height));
			}
		}
		c.gridx = 0;
		// The button row spans every column, whether or not there is an icon column, and sits at
		// the right edge.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(5, 5, 5, 5);
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		add(buttonPanel, c);
	}

	public boolean isAlwaysApplySelected() {
		return alwaysApply != null && alwaysApply.isSelected();
	}

	public boolean isDontShowAgainSelected() {
		return dontShowAgain != null && dontShowAgain.isSelected();
	}

	/** Makes the last button the default button of the root pane, if this panel was asked to. */
	public void updateDefaultButton(JRootPane rootPane) {
		// Nothing happens if the panel has no buttons or was not asked to make the last one the
		// default.
		if (makeLastButtonDefault && buttons.length > 0)
			rootPane.setDefaultButton(buttons[buttons.length - 1]);
	}
}
