/*
 * Builds and backs the GIF export options: a color-count slider from 2 to 256 and an optional
 * transparency checkbox. The options panel is created lazily and shared. It reads its start values
 * from roaming preferences, writes user changes into the editor's colors and transparency fields,
 * and then calls fireListeners. getSettings writes those fields back under the same preference
 * keys and returns a fixed key string. The adjustingValues flag keeps programmatic control updates
 * in updatePanel from being treated as user edits.
 */
package com.t4l.image.editors;

import com.t4l.awt.Paintable;
import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.image.SuperGifImageToolkit;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A GifImageToolkitEditor is used to select GIF compression and save options.
 */
public class GifImageToolkitEditor extends AbstractToolkitEditor {

	/**
	 * Read only when a SimplePanel is constructed, so a change affects only panels built
	 * afterwards; when false the checkbox is still created but never added to the layout.
	 */
	static boolean transparencyOption = true;

	public static void setTransparencyOption(boolean b) {
		transparencyOption = b;
	}

	String TITLE = "GIF";
	/**
	 * Labels are looked up from the shared message bundle once per editor instance.
	 */
	String COLORDEPTH = ImageToolkitEditor.strings.getString("ImageToolkitEditor.ColorsLabel");
	String TRANS = ImageToolkitEditor.strings.getString("ImageToolkitEditor.TransparencyLabel");

	/**
	 * Examined by SimplePanel.updatePanel; when it is a VisualCanvas, its fill state decides the
	 * transparency value.
	 */
	Paintable paintable;

	public GifImageToolkitEditor(ImageToolkit toolkit) {
		super();
		this.toolkit = toolkit;
	}

	public Object clone() throws CloneNotSupportedException {
		// Builds a new editor sharing only the toolkit, so the copy starts at 256 colors with
		// transparency on and has no panel until one is requested.
		return new GifImageToolkitEditor(super.toolkit);
	}

	public String getTitle() {
		return TITLE;
	}

	public String getDescription() {
		String r = null;
		// The basic description is used only at LEVEL_LOW; if that lookup returns null, the full
		// GIF description is used instead.
		if (level == LEVEL_LOW)
			r = ImageToolkitEditor.strings.getString("ImageToolkitEditor.GIFDescriptionBasic");
		if (r == null) {
			r = ImageToolkitEditor.strings.getString("ImageToolkitEditor.GIFDescription");
		}
		return r;
	}

	/**
	 * A simple panel for GIF quality controls:
	 * 
	 * 
	 * 
	 * <br>
	 * Color depth: <br>
	 * [____/ 256] <br>
	 * 256 <br>
	 * <br>
	 * [x] Use Transparency <br>
	 */
	static class SimplePanel extends JPanel {

		JSlider slider;
		JLabel sliderLabel;
		JTextArea description;
		JCheckBox checkBox;
		JSeparator separator;
		boolean showDescription;

		public boolean isShowDescription() {
			return showDescription;
		}

		public void setShowDescription(boolean b) {
			showDescription = b;
			description.setVisible(b);
			separator.setVisible(b);
		}

		final GifImageToolkitEditor editor;

		public SimplePanel(GifImageToolkitEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;

			showDescription = true;

			// Preference values overwrite the editor's fields here, so whatever colors or
			// transparency the editor held before its first panel was built is replaced.
			editor.transparency = PreferenceManager.roaming.getBoolean(
					"gifimagetoolkit.gifFrameExport.transparency", true);
			// Clamps the stored count into the slider's 2..256 range: a stored 500 becomes 256 and
			// a stored 0 becomes 2.
			editor.colors = Math.max(2, PreferenceManager.roaming.getInt(
					"gifimagetoolkit.gifFrameExport.colors", 256));
			editor.colors = Math.min(256, editor.colors);

			checkBox = new JCheckBox(editor.TRANS);
			checkBox.setSelected(editor.transparency);

			description = new JTextArea(editor.getDescription());
			description.setLineWrap(true);
			description.setWrapStyleWord(true);
			description.setOpaque(false);
			description.setEditable(false);
			final Font font = new Font("Dialog", Font.PLAIN, 12);
			// The Dialog font is resized to the non-roaming dialog.font.size preference, or 12
			// points when it is unset.
			Float size = PreferenceManager.nonroaming.getFloat("dialog.font.size", 12F);
			description.setFont(font.deriveFont(size.floatValue()));

			slider = new JSlider(2, 256);
			slider.setValue(editor.colors);

			slider.setToolTipText(ImageToolkitEditor.strings.getString("GifImageToolkitEditor.ColorsSliderTip"));

			slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Returns early while updatePanel or another handler is setting values, so
					// programmatic changes are not reported as user edits.
					if (editor.adjustingValues)
						return;
					editor.adjustingValues = true;
					editor.colors = slider.getValue();
					editor.adjustingValues = false;
					updateSliderLabel();
					// Listeners are notified only after the flag is cleared and the label already
					// shows the new count.
					editor.fireListeners(slider);
				}
			});

			checkBox.setToolTipText(ImageToolkitEditor.strings.getString("ToolkitEditor.TransparencyCheckboxTip"));

			checkBox.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (editor.adjustingValues)
						return;
					editor.adjustingValues = true;
					boolean t = checkBox.isSelected();
					// A checkbox ChangeListener also receives armed, pressed and rollover changes,
					// so listeners fire only when the selection really differs from the stored
					// transparency.
					if (editor.transparency != t) {
						editor.transparency = t;
						editor.fireListeners(checkBox);
					}
					updateSliderLabel();
					editor.adjustingValues = false;
				}
			});

			Insets normalInsets = Editor.normalInsets;
			Insets separatorInsets = new Insets(5, 0, 15, 0);

			separator = new JSeparator(JSeparator.HORIZONTAL);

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

			// Row 0 holds the description and row 1 the separator, both spanning two columns;
			// setShowDescription hides the two together.
			add(description, gbc);

			gbc.insets = separatorInsets;
			gbc.gridy = 1;

			add(separator, gbc);

			gbc.insets = normalInsets;
			gbc.gridwidth = 1;
			gbc.gridy = 2;
			gbc.weightx = 0.0;

			// Row 2 has the color label in column 0 and the slider in column 1; the smaller count
			// label sits under the slider in row 3.
			add(new JLabel(editor.COLORDEPTH), gbc);

			sliderLabel = new JLabel(editor.colors + "");
			Font labelFont = sliderLabel.getFont();
			sliderLabel.setFont(labelFont.deriveFont(labelFont.getSize2D() - 2f));

			gbc.gridx = 1;
			gbc.weightx = 1.0;
			add(slider, gbc);

			gbc.gridy++;
			add(sliderLabel, gbc);

			gbc.gridx = 0;
			gbc.gridy++;
			gbc.weightx = 1.0;
			gbc.gridwidth = 2;

			if (transparencyOption) {
				add(checkBox, gbc);
			}

			gbc.anchor = GridBagConstraints.CENTER;
			gbc.gridy++;
			gbc.weighty = 1.0;
			// An empty panel with weighty 1 takes up the leftover height, which keeps the controls
			// pinned to the top.
			add(new JPanel(), gbc);
		}

		final void updateSliderLabel() {
			sliderLabel.setText(editor.colors + "");
		}

		public void updatePanel() {
			// The flag is raised while the controls are set from the editor's fields, so their
			// listeners ignore these changes.
			editor.adjustingValues = true;

			slider.setValue(editor.colors);

			if (editor.paintable != null && editor.paintable instanceof VisualCanvas) {
				// An active fill on the canvas means no transparency; getSettings is called for
				// its side effect of saving the derived value to preferences.
				editor.transparency = !((VisualCanvas) editor.paintable).isFillActive();
				editor.getSettings();
			}

			checkBox.setSelected(editor.transparency);
			editor.adjustingValues = false;
		}
	}

	public void setToolkit(ImageToolkit toolkit) {
		this.toolkit = toolkit;
	}

	public ImageToolkit getToolkit() {
		return toolkit;
	}

	/**
	 * Should the GIF-specific options be visible now?
	 */
	public boolean shouldShow() {
		Object fileType = getFileType();
		// Casts getFileType's result to String and matches only the exact title "GIF".
		return ((String) fileType).equals(getTitle());
	}

	/**
	 * Current option values, written by the panel listeners and persisted by getSettings.
	 */
	int colors = 256;
	boolean transparency = true;
	boolean adjustingValues = false;

	SimplePanel simplePanel;

	/**
	 * Creates the shared panel on first use; getPanel, getSimplePanel and updatePanel all work on
	 * this one instance.
	 */
	public JPanel getPanel() {
		if (simplePanel == null)
			simplePanel = new SimplePanel(this);
		return simplePanel;
	}

	public JPanel getSimplePanel() {
		if (simplePanel == null)
			simplePanel = new SimplePanel(this);
		simplePanel.setShowDescription(false);
		return simplePanel;
	}

	public void updatePanel() {
		if (simplePanel == null)
			simplePanel = new SimplePanel(this);
		simplePanel.updatePanel();
	}

	public boolean supportsLevel(int level) {
		return true;
	}

	/**
	 * Persists colors and transparency under the keys the panel reads and always writes diffusion
	 * as false. It also hands the tree field to the toolkit when that is a SuperGifImageToolkit.
	 * The returned string is a fixed key, not the settings themselves.
	 */
	public Object getSettings() {
		PreferenceManager.roaming.setInt("gifimagetoolkit.gifFrameExport.colors", colors);
		PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.diffusion", false);
		PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.transparency",
				transparency);

		if (toolkit instanceof SuperGifImageToolkit) {
			((SuperGifImageToolkit) toolkit).setColorTree(tree);
		}

		return "gifimagetoolkit";
	}

	public Object getBestSettings() {
		// Stores the maximum of 256 colors with transparency on, without changing this editor's
		// fields or the toolkit's color tree.
		PreferenceManager.roaming.setInt("gifimagetoolkit.gifFrameExport.colors", 256);
		PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.diffusion", false);
		PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.transparency", true);
		return "gifimagetoolkit";
	}
}
