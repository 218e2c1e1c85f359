/*
 * Shows the PNG export options: a description and, unless the static transparencyOption is off,
 * one transparency checkbox. The panel is built lazily on the first getPanel or updatePanel call,
 * and building it loads the transparency choice from roaming preferences. Checkbox edits update
 * the transparency field and notify listeners. updatePanel instead takes the choice from a
 * VisualCanvas's fill state and saves it through getSettings, which writes the preference and
 * returns the settings key.
 */
package com.t4l.image.editors;

import com.t4l.awt.Paintable;
import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class PngImageToolkitEditor extends AbstractToolkitEditor {
	/**
	 * Static, so it applies to every instance. It is read only while a SimplePanel is being built,
	 * so it must be set before the first getPanel or updatePanel call to affect that panel.
	 */
	static boolean transparencyOption = true;

	public static void setTransparencyOption(boolean transparent) {
		transparencyOption = transparent;
	}

	String TITLE = "PNG";

	String TRANS = ImageToolkitEditor.strings
			.getString("ImageToolkitEditor.TransparencyLabel");

	ImageToolkit toolkit;

	Paintable paintable;

	public PngImageToolkitEditor(ImageToolkit toolkit) {
		this.toolkit = toolkit;
	}

	public String getTitle() {
		return TITLE;
	}

	/**
	 * At LEVEL_LOW the basic description is tried first. When that lookup yields null, or at any
	 * other level, the full PNG description is returned.
	 */
	public String getDescription() {
		String r = null;
		if (level == LEVEL_LOW)
			r = ImageToolkitEditor.strings
					.getString("ImageToolkitEditor.PNGDescriptionBasic");
		if (r == null)
			r = ImageToolkitEditor.strings
					.getString("ImageToolkitEditor.PNGDescription");
		return r;
	}

	public void setToolkit(ImageToolkit toolkit) {
		this.toolkit = toolkit;
	}

	public ImageToolkit getToolkit() {
		return toolkit;
	}

	public void setPaintable(Paintable paintable) {
		this.paintable = paintable;
	}

	/**
	 * Loaded from the "pngimagetoolkit.transparency" preference (default true) when the panel is
	 * built, overwritten from the canvas by updatePanel, and saved by getSettings.
	 */
	boolean transparency = true;

	/**
	 * Set while the checkbox is changed from code so that the change listener ignores the events
	 * this causes.
	 */
	boolean adjustingValues = false;

	SimplePanel simplePanel;

	static class SimplePanel extends JPanel {

		JTextArea description;

		JCheckBox checkBox;

		final PngImageToolkitEditor owner;

		public SimplePanel(PngImageToolkitEditor editor) {
			super(new GridBagLayout());
			owner = editor;
			editor.transparency = PreferenceManager.roaming.getBoolean(
					"pngimagetoolkit.transparency", true);
			checkBox = new JCheckBox(editor.TRANS);
			checkBox.setSelected(editor.transparency);
			checkBox
					.setToolTipText(ImageToolkitEditor.strings
							.getString("ToolkitEditor.TransparencyCheckboxTip"));
			description = new JTextArea(editor.getDescription());
			description.setLineWrap(true);
			description.setWrapStyleWord(true);
			description.setOpaque(false);
			description.setEditable(false);
			Font font = new Font("Dialog", Font.PLAIN, 12);
			font = font.deriveFont(PreferenceManager.nonroaming.getFloat(
					"dialog.font.size", 12));
			description.setFont(font);

			// Change events also come from armed, pressed and rollover state changes, so listeners
			// are fired only when the selected state really differs from the stored value.
			checkBox.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (owner.adjustingValues)
						return;
					owner.adjustingValues = true;
					boolean selected = checkBox.isSelected();
					if (owner.transparency != selected) {
						owner.transparency = selected;
						owner.fireListeners(checkBox);
					}
					owner.adjustingValues = false;
				}
			});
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
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.weightx = 1;
			gbc.gridwidth = 2;
			// The row index has already advanced, so when the checkbox is left out its row stays
			// empty and the filler still lands on the row after it.
			if (transparencyOption) {
				add(checkBox, gbc);
			}
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.gridy++;
			gbc.weighty = 1;
			// An empty panel with weighty 1 takes up the spare vertical space and keeps the rows
			// above it at the top.
			add(new JPanel(), gbc);
		}

		public void updatePanel() {
			owner.adjustingValues = true;
			if (owner.paintable != null
					&& owner.paintable instanceof VisualCanvas) {
				// A canvas whose fill is not active counts as transparent, and getSettings saves
				// that choice straight to preferences.
				boolean t = !((VisualCanvas) (owner.paintable))
						.isFillActive();
				owner.transparency = t;
				owner.getSettings();
			}
			checkBox.setSelected(owner.transparency);
			owner.adjustingValues = false;
		}
	}

	public boolean shouldShow() {
		Object obj = getFileType();
		return ((String) obj).equals(getTitle());
	}

	/**
	 * Built on first request and reused afterwards, so the transparencyOption value at that moment
	 * decides whether the checkbox appears.
	 */
	public JPanel getPanel() {
		if (simplePanel == null) {
			simplePanel = new SimplePanel(this);
		}
		return simplePanel;
	}

	public void updatePanel() {
		if (simplePanel == null) {
			simplePanel = new SimplePanel(this);
		}
		simplePanel.updatePanel();
	}

	/**
	 * Writes the current transparency choice as a side effect, then returns the key string that
	 * names these settings.
	 */
	public Object getSettings() {
		PreferenceManager.roaming.setBoolean("pngimagetoolkit.transparency",
				transparency);
		return "pngimagetoolkit";
	}

	public boolean preferredEncoder() {
		return true;
	}

	public boolean supportsLevel(int level) {
		return true;
	}
}
