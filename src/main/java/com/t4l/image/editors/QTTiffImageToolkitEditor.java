/*
 * Edits the print size of a TIFF export: width, height, the unit (inches or centimetres) and
 * whether proportions are kept. The values live in the editor's fields and are shared with its
 * static SimplePanel. updatePanel loads them from roaming preferences under the
 * "tiffimagetoolkit." prefix. The width, height, constrain and unit listeners change them and
 * notify listeners, and getSettings writes them back. setPaintable supplies the original pixel
 * size and resolution, which give the default print size and the aspect ratio. calculateFileSize
 * estimates the uncompressed byte count from the current values.
 */
package com.t4l.image.editors;

import com.t4l.awt.Paintable;
import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.image.TiffImageToolkit;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatPanel;
import com.t4l.visual.VisualCanvas;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class QTTiffImageToolkitEditor extends AbstractToolkitEditor {
	String TITLE = "TIFF";

	String DESC = ImageToolkitEditor.strings
			.getString("ImageToolkitEditor.QTTIFFDescription");

	String PRINTING = ImageToolkitEditor.strings
			.getString("ImageToolkitEditor.PrintingSizeLabel");

	String WIDTHLABEL = ImageToolkitEditor.strings
			.getString("ImageToolkitEditor.WidthLabel");

	String HEIGHTLABEL = ImageToolkitEditor.strings
			.getString("ImageToolkitEditor.HeightLabel");

	String UNITS = ImageToolkitEditor.strings
			.getString("ImageToolkitEditor.UnitsLabel");

	String INCHES = ImageToolkitEditor.strings
			.getString("ImageToolkitEditor.InchesUnit");

	String CMS = ImageToolkitEditor.strings
			.getString("ImageToolkitEditor.CentimeterUnit");

	String CONSTRAIN = ImageToolkitEditor.strings
			.getString("ImageToolkitEditor.ConstraintProportionsLabel");

	ImageToolkit toolkit;

	boolean previewMode = false;

	Paintable paintable = null;

	/**
	 * Shows at most three decimals, so 3.93700787 appears as 3.937.
	 */
	DecimalFormat formatter = new DecimalFormat("#.###");

	/**
	 * Typed width and height are clamped to these limits before they are used.
	 */
	int maxWidth = 3000;

	int maxHeight = 3000;

	public QTTiffImageToolkitEditor(ImageToolkit toolkit) {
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

	double printwidth;

	double printheight;

	/**
	 * Stays -1 until updatePanel reads a stored or default resolution.
	 */
	double printres = -1;

	boolean proportions = true;

	/**
	 * Holds the string shown in the units combo box, one of INCHES or CMS.
	 */
	String dimunits;

	String resunits;

	boolean adjustingValues = false;

	/**
	 * Built while the instance is created, so every field that the SimplePanel constructor reads
	 * (the label strings, formatter and proportions) must be declared above this line to be
	 * initialised in time.
	 */
	SimplePanel simplePanel = new SimplePanel(this);

	static class SimplePanel extends JPanel {
		FloatPanel widthField;
		FloatPanel heightField;
		JComboBox units;
		JCheckBox constrain;
		ChangeListener changeListener;
		ItemListener itemListener;

		final QTTiffImageToolkitEditor owner;

		private void addComboBoxItems(JComboBox b, String[] s) {
			b.removeAllItems();
			for (int i = 0; i < s.length; i++) {
				b.addItem(s[i]);
			}
		}

		public SimplePanel(QTTiffImageToolkitEditor editor) {
			super(new GridBagLayout());
			owner = editor;
			widthField = new FloatPanel(8, 0, 3000);
			heightField = new FloatPanel(8, 0, 3000);
			units = new JComboBox();
			constrain = new JCheckBox(editor.CONSTRAIN);
			// A single listener serves the width field, the height field and the constrain
			// checkbox. The adjustingValues guard stops setFloat calls made here, and in
			// updatePanel, from re-entering it.
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (owner.adjustingValues) {
						return;
					}
					owner.adjustingValues = true;
					float wField = widthField.getFloat();
					float hField = heightField.getFloat();
					if (wField > owner.maxWidth)
						wField = owner.maxWidth;
					if (hField > owner.maxHeight)
						hField = owner.maxHeight;
					if (e.getSource() == widthField) {
						if (owner.proportions) {
							// Keeps the original aspect ratio. For an 800 by 600 pixel image, a
							// width of 4 gives a height of 600 / 800 * 4 = 3. The ratio comes from
							// setPaintable, so it must have been called first.
							owner.printheight = (owner.orgHeight / owner.orgWidth)
									* wField;
							heightField.setFloat((float) owner.printheight);
						}
						owner.printwidth = wField;
						owner.fireListeners(widthField);
					} else if (e.getSource() == heightField) {
						if (owner.proportions) {
							owner.printwidth = (owner.orgWidth / owner.orgHeight)
									* hField;
							widthField.setFloat((float) owner.printwidth);
						}
						owner.printheight = hField;
						owner.fireListeners(heightField);
					} else if (e.getSource() == constrain) {
						if (owner.proportions != constrain.isSelected()) {
							owner.proportions = constrain.isSelected();
							if (owner.proportions) {
								owner.printheight = (owner.orgHeight / owner.orgWidth)
										* wField;
								heightField
										.setFloat((float) owner.printheight);
							}
							owner.fireListeners(constrain);
						}
					}
					owner.adjustingValues = false;
				}
			};
			// Unit changes are converted only on the SELECTED event, so each switch scales the
			// size once and not again for the matching DESELECTED event.
			itemListener = new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (owner.adjustingValues) {
						return;
					}
					owner.adjustingValues = true;
					Object s = e.getSource();
					if (e.getSource() == units
							&& e.getStateChange() == ItemEvent.SELECTED) {
						owner.dimunits = (String) units.getSelectedItem();
						// Scales the stored size into the new unit. Switching to inches turns 10
						// cm into 10 * 0.393700787 = 3.937. Switching to centimetres turns 4
						// inches into 4 * 2.54 = 10.16.
						double multiplicator = 1.0;
						if (owner.dimunits == owner.INCHES) {
							multiplicator = 0.393700787;
						} else if (owner.dimunits == owner.CMS) {
							multiplicator = 2.54;
						}
						owner.printwidth *= multiplicator;
						owner.printheight *= multiplicator;
						widthField.setFloat((float) owner.printwidth);
						heightField.setFloat((float) owner.printheight);
						owner.fireListeners(units);
					}
					owner.adjustingValues = false;
				}
			};

			JLabel printingLabel = new JLabel(editor.PRINTING);
			JLabel unitsLabel = new JLabel(editor.UNITS);
			JLabel widthLabel = new JLabel(editor.WIDTHLABEL);
			JLabel heightLabel = new JLabel(editor.HEIGHTLABEL);

			units.addItem(editor.INCHES);
			units.addItem(editor.CMS);
			units.addItemListener(itemListener);
			constrain.setSelected(editor.proportions);
			widthField.setNumberFormat(editor.formatter);
			heightField.setNumberFormat(editor.formatter);
			widthField.addChangeListener(changeListener);
			heightField.addChangeListener(changeListener);
			constrain.addChangeListener(changeListener);
			JTextArea description = new JTextArea(editor.DESC);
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
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.insets = normalInsets;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.NONE;
			add(printingLabel, gbc);
			gbc.gridwidth = 1;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.EAST;
			add(unitsLabel, gbc);
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.WEST;
			add(units, gbc);
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.EAST;
			add(widthLabel, gbc);
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.WEST;
			add(widthField, gbc);
			gbc.anchor = GridBagConstraints.EAST;
			gbc.gridx = 0;
			gbc.gridy++;
			add(heightLabel, gbc);
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.WEST;
			add(heightField, gbc);
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridwidth = 2;
			add(constrain, gbc);
			gbc.gridx = 0;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.gridy++;
			gbc.weighty = 1;
			add(new JPanel(), gbc);

			units.setToolTipText(ImageToolkitEditor.strings
					.getString("TiffImageToolkitEditor.UnitsTip"));
			widthField
					.setToolTipText(ImageToolkitEditor.strings
							.getString("TiffImageToolkitEditor.WidthTip"));
			heightField
					.setToolTipText(ImageToolkitEditor.strings
							.getString("TiffImageToolkitEditor.HeightTip"));
			constrain
					.setToolTipText(ImageToolkitEditor.strings
							.getString("TiffImageToolkitEditor.ContrainTip"));

		}

		/**
		 * Reloads every value from preferences with the guard set, so filling in the controls
		 * fires no listener.
		 */
		public void updatePanel() {
			owner.adjustingValues = true;
			owner.printres = PreferenceManager.roaming.getFloat("tiffimagetoolkit."
					+ TiffImageToolkit.TIFF_RESOLUTION,
					72);
			// With nothing stored, the size defaults to pixels divided by resolution. A 720 pixel
			// wide image at the default 72 gives 10.
			owner.printwidth = PreferenceManager.roaming.getFloat(
					"tiffimagetoolkit." + TiffImageToolkit.TIFF_WIDTH,
					(float) (owner.orgWidth / owner.printres));
			owner.printheight = PreferenceManager.roaming.getFloat(
					"tiffimagetoolkit." + TiffImageToolkit.TIFF_HEIGHT,
					(float) (owner.orgHeight / owner.printres));
			owner.dimunits = PreferenceManager.roaming.getString(
					"tiffimagetoolkit." + TiffImageToolkit.TIFF_DIMENSION_UNIT,
					owner.INCHES);
			owner.resunits = PreferenceManager.roaming.getString(
					"tiffimagetoolkit."
							+ TiffImageToolkit.TIFF_RESOLUTION_UNIT,
					owner.INCHES);
			owner.proportions = PreferenceManager.roaming.getBoolean(
					"tiffimagetoolkit.contrainproportions", true);
			widthField.setFloat((float) owner.printwidth);
			heightField.setFloat((float) owner.printheight);
			// Applies only when the stored resolution is negative, and it happens after the
			// default width and height were already computed from the negative value.
			if (owner.printres < 0) {
				owner.printres = owner.orgResolution;
			}
			units.setSelectedItem(owner.dimunits);
			constrain.setSelected(owner.proportions);
			owner.adjustingValues = false;
		}
	}

	/**
	 * Original pixel size and resolution, set by setPaintable. They stay 0, 0 and 72 until it is
	 * given a non-null paintable.
	 */
	double orgHeight = 0;

	double orgWidth = 0;

	double orgResolution = 72.0;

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
	 * Writes every print setting, including previewMode, as a side effect, then returns the prefix
	 * that names these settings.
	 */
	public Object getSettings() {
		PreferenceManager.roaming.setBoolean("tiffimagetoolkit."
				+ TiffImageToolkit.TIFF_PREVIEW, previewMode);
		PreferenceManager.roaming.setFloat("tiffimagetoolkit."
				+ TiffImageToolkit.TIFF_WIDTH, (float) printwidth);
		PreferenceManager.roaming.setFloat("tiffimagetoolkit."
				+ TiffImageToolkit.TIFF_HEIGHT, (float) printheight);
		PreferenceManager.roaming.setString("tiffimagetoolkit."
				+ TiffImageToolkit.TIFF_DIMENSION_UNIT, dimunits);
		PreferenceManager.roaming.setFloat("tiffimagetoolkit."
				+ TiffImageToolkit.TIFF_RESOLUTION, (float) printres);
		PreferenceManager.roaming.setString("tiffimagetoolkit."
				+ TiffImageToolkit.TIFF_RESOLUTION_UNIT, resunits);
		PreferenceManager.roaming.setBoolean(
				"tiffimagetoolkit.contrainproportions", proportions);
		return "tiffimagetoolkit";
	}

	public void setPreviewMode(boolean mode) {
		previewMode = mode;
	}

	public void setPaintable(Paintable paintable) {
		this.paintable = paintable;
		if (paintable != null) {
			orgWidth = paintable.getWidth();
			orgHeight = paintable.getHeight();
			if (paintable instanceof VisualCanvas) {
				// The resolution is cut to a whole number before it is stored, so 72.9 becomes 72.
				orgResolution = (int) ((VisualCanvas) paintable)
						.getResolution();
			}
		}
	}

	/**
	 * Assumes 3 bytes per pixel, with no header or compression. A 4 by 3 inch print at 72 dpi
	 * gives 288 * 216 * 3 = 186624, and the int cast drops any fraction.
	 */
	public int calculateFileSize() {
		float width = (float) printwidth;
		float height = (float) printheight;
		float dpi = (float) printres;
		float cdepth = 3;
		// Compares against the toolkit's centimetre constant rather than the CMS label string, and
		// converts to inches before multiplying by dpi.
		if (dimunits.equals(TiffImageToolkit.TIFF_UNIT_CM)) {
			// convert cm to inches
			width = (float) (printwidth * 0.393700787);
			height = (float) (printheight * 0.393700787);
		}
		float pixWidth = width * dpi;
		float pixHeight = height * dpi;
		float fileSize = pixWidth * pixHeight * cdepth;
		return (int) fileSize;
	}
}
