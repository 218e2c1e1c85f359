/*
 * Presents SVG export, which has no settings, as a description and a separator above an empty
 * filler panel. It is shown only when the selected file type equals "SVG", claims only
 * LEVEL_NORMAL, and reports that its preview matches the source.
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

@SuppressWarnings("serial")
public class SVGImageToolkitEditor extends AbstractToolkitEditor {
	String TITLE = "SVG";

	String DESC = ImageToolkitEditor.strings
			.getString("ImageToolkitEditor.SVGDescription");

	ImageToolkit toolkit;

	public SVGImageToolkitEditor(ImageToolkit toolkit) {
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

	boolean adjustingValues = false;

	/**
	 * Built while the instance is created, so DESC must be declared above this line to hold its
	 * text before the SimplePanel constructor reads it.
	 */
	SimplePanel simplePanel = new SimplePanel(this);

	static class SimplePanel extends JPanel {

		JTextArea description;

		final SVGImageToolkitEditor owner;

		public SimplePanel(SVGImageToolkitEditor editor) {
			super(new GridBagLayout());
			owner = editor;
			description = new JTextArea(editor.DESC);
			description.setLineWrap(true);
			description.setWrapStyleWord(true);
			description.setOpaque(false);
			description.setEditable(false);
			Font font = new Font("Dialog", Font.PLAIN, 12);
			font = font.deriveFont(PreferenceManager.nonroaming.getFloat(
					"dialog.font.size", 12));
			description.setFont(font);
			Insets normalInsets = Editor.normalInsets;
			Insets separatorInsets = new Insets(5, 0, 15, 0);
			JSeparator s = new JSeparator(JSeparator.HORIZONTAL);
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
			gbc.weightx = 1;
			gbc.weighty = 0;
			add(description, gbc);
			gbc.insets = separatorInsets;
			gbc.gridy = 1;
			add(s, gbc);

			gbc.anchor = GridBagConstraints.CENTER;
			gbc.gridy++;
			gbc.weighty = 1;
			// An empty panel with weighty 1 takes up the remaining height and keeps the
			// description and separator at the top.
			add(new JPanel(), gbc);
		}

		/**
		 * There are no controls to refresh, so the guard is set and then cleared straight away,
		 * leaving it false.
		 */
		public void updatePanel() {
			owner.adjustingValues = true;
			owner.adjustingValues = false;
		}
	}

	public boolean shouldShow() {
		Object obj = getFileType();
		return ((String) obj).equals(getTitle());
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/**
	 * Always true, so callers can treat the preview as identical to the source.
	 */
	public boolean previewSameAsSource() {
		return true;
	}

	/**
	 * Only LEVEL_NORMAL is accepted, and every other level returns false.
	 */
	public boolean supportsLevel(int level) {
		if (level == LEVEL_NORMAL)
			return true;
		return false;
	}
}
