/*
 * Shows a read-only description of the PICT export format, with no adjustable options. The panel
 * is built at the same time as the editor and holds only the description text, a separator and a
 * spacer. updatePanel has nothing to synchronize.
 */
package com.t4l.image.editors;

import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.prefs.PreferenceManager;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

/**
 * A PictImageToolkitEditor shows the description of the PICT export format.
 */
public class PictImageToolkitEditor extends AbstractToolkitEditor {

	String TITLE = "PICT";

	/**
	 * Must stay declared above simplePanel, because field initializers run in textual order and
	 * SimplePanel reads DESC; moved below, it would be null when the text area is built.
	 */
	String DESC = ImageToolkitEditor.strings.getString("ImageToolkitEditor.PICTDescription");

	ImageToolkit toolkit;

	public PictImageToolkitEditor(ImageToolkit toolkit) {
		super();
		// The panel already exists before this assignment, since field initializers run right
		// after super() returns.
		this.toolkit = toolkit;
	}

	public String getTitle() {
		return TITLE;
	}

	public String getDescription() {
		return DESC;
	}

	public void setToolkit(ImageToolkit toolkit) {
		this.toolkit = toolkit;
	}

	public ImageToolkit getToolkit() {
		return toolkit;
	}

	/*
	 * A simple panel showing the PICT description.
	 */
	static class SimplePanel extends JPanel {

		JTextArea description;

		final PictImageToolkitEditor editor;

		public SimplePanel(PictImageToolkitEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;

			description = new JTextArea(editor.DESC);
			description.setLineWrap(true);
			description.setWrapStyleWord(true);
			description.setOpaque(false);
			description.setEditable(false);
			final Font font = new Font("Dialog", Font.PLAIN, 12);
			// The Dialog font is resized to the non-roaming dialog.font.size preference, or 12
			// points when it is unset.
			Float size = PreferenceManager.nonroaming.getFloat("dialog.font.size", 12F);
			description.setFont(font.deriveFont(size.floatValue()));

			final Insets normalInsets = Editor.normalInsets;
			final Insets separatorInsets = new Insets(5, 0, 15, 0);

			final JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridheight = 1;
			gbc.gridwidth = 2;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = normalInsets;
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;

			add(description, gbc);

			gbc.insets = separatorInsets;
			gbc.gridy = 1;

			add(separator, gbc);

			gbc.anchor = GridBagConstraints.CENTER;
			gbc.gridy++;
			gbc.weighty = 1.0;
			// An empty panel with weighty 1 takes up the leftover height, which keeps the
			// description at the top.
			add(new JPanel(), gbc);
		}

		public void updatePanel() {
			// Raises and clears the flag with no control updates in between, so calling it changes
			// nothing visible.
			editor.adjustingValues = true;
			editor.adjustingValues = false;
		}
	}

	/**
	 * Should the PICT-specific options be visible now?
	 */
	public boolean shouldShow() {
		Object fileType = getFileType();
		// Casts getFileType's result to String and matches only the exact title "PICT".
		return ((String) fileType).equals(getTitle());
	}

	boolean adjustingValues = false;

	/**
	 * Built eagerly, so getPanel and updatePanel never see null and need no lazy creation.
	 */
	SimplePanel simplePanel = new SimplePanel(this);

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}
}
