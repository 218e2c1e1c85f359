/*
 * A Swing settings editor for TIFF export that keeps print width, height, length unit, resolution
 * and a constrain-proportions flag as fields on the editor. SimplePanel builds the form, and its
 * two listeners copy user edits into those fields, raising adjustingValues while they run so that
 * their own programmatic widget updates do not re-enter them. updatePanel loads the fields from
 * roaming preferences and pushes them into the widgets, getSettings writes them back under the
 * same keys, and calculateFileSize estimates the uncompressed byte size. setPaintable should run
 * before updatePanel so the original size comes from the paintable, and getPanel or getSimplePanel
 * must run before updatePanel because it delegates to the panel.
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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Displays further settings and options for the TIFF format.
 */
public class TiffImageToolkitEditor extends AbstractToolkitEditor {

    /**
     * shouldShow compares this title against the file type, so the editor appears only when that
     * type equals this string.
     */
    String TITLE = "TIFF";
    String DESC = ImageToolkitEditor.strings.getString("ImageToolkitEditor.TIFFDescription");
    String PRINTING = ImageToolkitEditor.strings.getString("ImageToolkitEditor.PrintingSizeLabel");
    String WIDTHLABEL = ImageToolkitEditor.strings.getString("ImageToolkitEditor.WidthLabel");
    String HEIGHTLABEL = ImageToolkitEditor.strings.getString("ImageToolkitEditor.HeightLabel");
    String UNITS = ImageToolkitEditor.strings.getString("ImageToolkitEditor.UnitsLabel");
    /**
     * INCHES and CMS are added as the unit combo box items, so the item listener can compare the
     * selected item to them by identity.
     */
    String INCHES = ImageToolkitEditor.strings.getString("ImageToolkitEditor.InchesLabel");
    String CMS = ImageToolkitEditor.strings.getString("ImageToolkitEditor.CentimeterLabel");
    String DPI = ImageToolkitEditor.strings.getString("ImageToolkitEditor.DotsPerInchLabel");
    String DPCM = ImageToolkitEditor.strings.getString("ImageToolkitEditor.DotsPerCentimeterLabel");
    String RESOLTION = ImageToolkitEditor.strings.getString("ImageToolkitEditor.ResolutionLabel");
    String CONSTRAIN = ImageToolkitEditor.strings.getString("ImageToolkitEditor.ConstrainProportionsLabel");
    ImageToolkit toolkit;
    boolean previewMode = false;
    Paintable paintable = null;
    /**
     * Shows at most three fraction digits in the width and height fields.
     */
    DecimalFormat formatter = new DecimalFormat("#.###");
    //APPLICATION SPECIFIC
    //FIXME: this should be calculated
    int maxWidth = 3000;
    /**
     * Typed width and height are clamped to these limits by the change listener before they are
     * stored or used for the proportional side.
     */
    int maxHeight = 3000;
    /**
     * Printing size, expressed in whichever unit dimunits currently names.
     */
    double printwidth, printheight;

    /**
     * Returns a fresh editor sharing only the toolkit; field values and the panel are not carried
     * over.
     */
    public Object clone()
            throws CloneNotSupportedException {
        return new TiffImageToolkitEditor(this.toolkit);
    }

    public String getTitle() {
        return TITLE;
    }

    public String getDescription() {
        return DESC;
    }

    public TiffImageToolkitEditor(ImageToolkit toolkit) {
        this.toolkit = toolkit;
    }

    public void setToolkit(ImageToolkit toolkit) {
        this.toolkit = toolkit;
    }

    public ImageToolkit getToolkit() {
        return toolkit;
    }
    /**
     * -1 marks no resolution yet; updatePanel falls back to orgResolution if the loaded value is
     * still negative.
     */
    double printres = -1; // gemessen in DOTS PER INCH
    boolean proportions = true;
    String dimunits; // INCHES, CMS
    String resunits;
    /**
     * Raised while either listener or updatePanel changes widgets, so the events those changes
     * cause return immediately instead of recomputing sizes again.
     */
    boolean adjustingValues = false;
    /**
     * Original size taken from the paintable; zero means unknown, and updatePanel then substitutes
     * 612 by 792.
     */
    double orgHeight = 0, orgWidth = 0;
    double orgResolution = 72; // PRINT RESOLUTION

    static class SimplePanel extends JPanel {

        FloatPanel widthField;
        FloatPanel heightField;

        JComboBox resolutions;
        String[] standardRes;
        String[] metricRes;
        JComboBox units;
        JCheckBox constrain;

        JTextArea description;
        JSeparator separator;
        boolean showDescription;

        ChangeListener changeListener;
        ItemListener itemListener;
        final TiffImageToolkitEditor editor;

        public boolean isShowDescription() {
            return showDescription;
        }

        public void setShowDescription(boolean showDescription) {
            this.showDescription = showDescription;
            description.setVisible(showDescription);
            separator.setVisible(showDescription);
        }

        /**
         * Clears the list before refilling it; when a listener or updatePanel calls this,
         * adjustingValues is already raised, so the selection events fired by the refill are
         * ignored.
         */
        final void addComboBoxItems(JComboBox b, String[] s) {
            b.removeAllItems();
            for (int i = 0; i < s.length; i++) {
                b.addItem(s[i]);
            }
        }

        /**
         * Erzeugt Standard-Einstellungsgui
         */
        public SimplePanel(final TiffImageToolkitEditor e) {
            super( new GridBagLayout() );
            this.editor = e;
            widthField = new FloatPanel(8, 0f, 3000f);
            heightField = new FloatPanel(8, 0f, 3000f);

            resolutions = new JComboBox();
            // Positions matter: the resolution listener maps index 0 to 3 onto 600, 300, 150 and
            // 72 regardless of which list is shown, so the metric entry at index 1 still sets
            // printres to 300.
            standardRes = new String[]{
                "600 " + editor.DPI,
                "300 " + editor.DPI,
                "150 " + editor.DPI,
                "72 " + editor.DPI,};
            metricRes = new String[]{
                "200 " + editor.DPCM,
                "120 " + editor.DPCM,
                "60 " + editor.DPCM,
                "28 " + editor.DPCM,};

            units = new JComboBox();
            constrain = new JCheckBox(editor.CONSTRAIN);
            showDescription = true;

            // Handles the width field, the height field and the constrain box, telling them apart
            // by event source.
            changeListener = new ChangeListener() {

                public void stateChanged(ChangeEvent ee) {
                    if (e.adjustingValues) {
                        return;
                    }
                    //TODO: introduce specific document width, height in the TIFFtoolkit
                    e.adjustingValues = true;
                    //APPLICATION SPECIFIC
                    //FIXME: this should be calculated
                    float wField = widthField.getFloat();
                    float hField = heightField.getFloat();
                    
                    // Clamping happens before either value is stored, so the proportional partner
                    // is computed from the limited value.
                    if (wField > e.maxWidth) {
                        wField = e.maxWidth;
                    }
                    if (hField > e.maxHeight) {
                        hField = e.maxHeight;
                    }
                    
                    if (ee.getSource() == widthField) {
                        if (e.proportions) {
                            // Keeps the original aspect ratio; for a 612 by 792 original and a
                            // width of 8.5, the height becomes 792 / 612 * 8.5 = 11.
                            e.printheight = e.orgHeight / e.orgWidth * wField;
                            heightField.setFloat((float) e.printheight);
                        }
                        e.printwidth = wField;
                        e.fireListeners(widthField);
                    } else if (ee.getSource() == heightField) {
                        if (e.proportions) {
                            e.printwidth = e.orgWidth / e.orgHeight * hField;
                            widthField.setFloat((float) e.printwidth);
                        }
                        e.printheight = hField;
                        e.fireListeners(heightField);
                    } else if (ee.getSource() == constrain) {
                        // A checkbox ChangeEvent also fires on rollover and press, so the flag is
                        // only updated when the selection actually differs from it.
                        if (e.proportions != constrain.isSelected()) {
                            e.proportions = constrain.isSelected();
                            if (e.proportions) {
                                // Turning the constraint on snaps the height to the current
                                // width's proportion, leaving the width unchanged.
                                e.printheight = e.orgHeight / e.orgWidth * wField;
                                heightField.setFloat((float) e.printheight);
                            }
                            e.fireListeners(constrain);
                        }
                    }

                    e.adjustingValues = false;

                }
            };

            itemListener = new ItemListener() {

                public void itemStateChanged(ItemEvent ia) {
                    if (e.adjustingValues) {
                        return;
                    }
                    e.adjustingValues = true;

                    // A combo box fires a DESELECTED event for the old item and a SELECTED event
                    // for the new one; only the latter converts units, so the conversion runs once
                    // per change.
                    if (ia.getSource() == units && ia.getStateChange() == ItemEvent.SELECTED) {
                        e.dimunits = (String) units.getSelectedItem();

                        double multiplicator = 1;
                        if (e.dimunits == e.INCHES) {
                            // Switching to inches divides the centimetre values by 2.54 and
                            // switching to centimetres multiplies them, so 8.5 inches becomes
                            // 21.59 cm.
                            multiplicator = 0.393700787;
                        } else if (e.dimunits == e.CMS) {
                            multiplicator = 2.54;
                        }

                        e.printwidth *= multiplicator;
                        e.printheight *= multiplicator;
                        widthField.setFloat((float) e.printwidth);
                        heightField.setFloat((float) e.printheight);

                        // The index is kept across the list swap; because adjustingValues is
                        // raised, the resolution branch does not run, so printres keeps its value,
                        // for example 300 now shown as 120 DPCM.
                        int selindex = resolutions.getSelectedIndex();
                        if (e.dimunits == e.INCHES) {
                            addComboBoxItems(resolutions, standardRes);
                        } else if (e.dimunits == e.CMS) {
                            addComboBoxItems(resolutions, metricRes);
                        }
                        resolutions.setSelectedIndex(selindex);
                        //resolution select doesnt trigger event
                        //so fire all listeners in this method
                        e.fireListeners(units);
                    } else if (ia.getSource() == resolutions) {
                        // resunits stores the displayed label, while printres is chosen by
                        // position alone.
                        e.resunits = (String) resolutions.getSelectedItem();
                        int selindex = resolutions.getSelectedIndex();
                        switch (selindex) {
                            case 0: { // 600 DPI
                                e.printres = 600;
                                break;
                            }
                            case 1: { //300
                                e.printres = 300;
                                break;
                            }
                            case 2: { //150
                                e.printres = 150;
                                break;
                            }
                            case 3: { //72
                                e.printres = 72;
                                break;
                            }
                        }
                        e.fireListeners(resolutions);
                    }

                    e.adjustingValues = false;


                }
            };

            JLabel printingLabel = new JLabel(e.PRINTING);
            JLabel unitsLabel = new JLabel(e.UNITS);
            JLabel widthLabel = new JLabel(e.WIDTHLABEL);
            JLabel heightLabel = new JLabel(e.HEIGHTLABEL);

            units.addItem(e.INCHES);
            units.addItem(e.CMS);
            // The listener is attached after the items are added, so selecting the first item
            // while filling the box does not trigger a conversion.
            units.addItemListener(itemListener);

            constrain.setSelected(e.proportions);

            JLabel resolutionLabel = new JLabel(e.RESOLTION);
            addComboBoxItems(resolutions, standardRes);
            resolutions.addItemListener(itemListener);

            widthField.setNumberFormat(e.formatter);
            heightField.setNumberFormat(e.formatter);
            widthField.addChangeListener(changeListener);
            heightField.addChangeListener(changeListener);
            // The checkbox is routed through the change listener rather than the item listener, so
            // its handling lives in the constrain branch above.
            constrain.addChangeListener(changeListener);

            description = new JTextArea(e.DESC);
            description.setLineWrap(true);
            description.setWrapStyleWord(true);
            description.setOpaque(false);
            description.setEditable(false);

            Font font = new Font("Dialog", Font.PLAIN, 12);
            // The description font size comes from the non-roaming preference, defaulting to 12.
            font = font.deriveFont(PreferenceManager.nonroaming.getFloat("dialog.font.size", 12f));
            description.setFont(font);


            Insets normalInsets = Editor.normalInsets;
            Insets separatorInsets = new Insets(5, 0, 15, 0);

            separator = new JSeparator(SwingConstants.HORIZONTAL);

            // Description and separator span both columns in rows 0 and 1; each later row holds a
            // right-aligned label in column 0 and a left-aligned control in column 1.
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
            this.add(description, gbc);
            gbc.insets = separatorInsets;
            gbc.gridy = 1;
            this.add(separator, gbc);
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.insets = normalInsets;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.NONE;
            this.add(printingLabel, gbc);

            gbc.gridwidth = 1;
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.EAST;
            this.add(unitsLabel, gbc);
            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            this.add(units, gbc);

            gbc.gridx = 0;
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.EAST;
            this.add(widthLabel, gbc);
            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            this.add(widthField, gbc);

            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx = 0;
            gbc.gridy++;
            this.add(heightLabel, gbc);

            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            this.add(heightField, gbc);

            gbc.gridx = 0;
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.EAST;
            this.add(resolutionLabel, gbc);
            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            this.add(resolutions, gbc);

            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = 2;
            this.add(constrain, gbc);


            gbc.gridx = 0;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridy++;
            gbc.weighty = 1;
            // An empty panel with weighty 1 takes up spare vertical space and keeps the form at
            // the top.
            this.add(new JPanel(), gbc);

            units.setToolTipText(ImageToolkitEditor.strings.getString("TiffImageToolkitEditor.UnitsTip"));
            widthField.setToolTipText(ImageToolkitEditor.strings.getString("TiffImageToolkitEditor.WidthTip"));
            heightField.setToolTipText(ImageToolkitEditor.strings.getString("TiffImageToolkitEditor.HeightTip"));
            resolutions.setToolTipText(ImageToolkitEditor.strings.getString("TiffImageToolkitEditor.ResolutionTip"));
            constrain.setToolTipText(ImageToolkitEditor.strings.getString("TiffImageToolkitEditor.ContrainTip"));
        }

        /**
         * Loads the stored settings into the editor fields and widgets with adjustingValues
         * raised, so no listener converts or fires while the widgets are set.
         */
        public void updatePanel() {
            editor.adjustingValues = true;

            //FIXME HACK WARNING
            // WHEN THERE IS NO ORIGINAL SIZE SPECIFIED USE US LETTER (IN POINTS)
            if (editor.orgWidth == 0) {
                editor.orgWidth = 612;
            }
            if (editor.orgHeight == 0) {
                editor.orgHeight = 792;
            }

            // Resolution is loaded first because the default width and height divide the original
            // size by it: 612 / 72 = 8.5 and 792 / 72 = 11.
            editor.printres = PreferenceManager.roaming.getFloat("tiffimagetoolkit." + TiffImageToolkit.TIFF_RESOLUTION, 72);
            editor.printwidth = PreferenceManager.roaming.getFloat("tiffimagetoolkit." + TiffImageToolkit.TIFF_WIDTH, (float) (editor.orgWidth / editor.printres));
            editor.printheight = PreferenceManager.roaming.getFloat("tiffimagetoolkit." + TiffImageToolkit.TIFF_HEIGHT, (float) (editor.orgHeight / editor.printres));
            editor.dimunits = PreferenceManager.roaming.getString("tiffimagetoolkit." + TiffImageToolkit.TIFF_DIMENSION_UNIT, editor.INCHES);
            editor.resunits = PreferenceManager.roaming.getString("tiffimagetoolkit." + TiffImageToolkit.TIFF_RESOLUTION_UNIT, editor.INCHES);
            editor.proportions = PreferenceManager.roaming.getBoolean("tiffimagetoolkit.contrainproportions", true);

            widthField.setFloat((float) editor.printwidth);
            heightField.setFloat((float) editor.printheight);

            if (editor.printres < 0) {
                editor.printres = editor.orgResolution;
            }

            // The value is truncated to an int, and anything other than 600, 300 or 150 selects
            // the last entry; a stored 96 shows as 72 while printres stays 96.
            switch ((int) editor.printres) {
                case 600: {
                    resolutions.setSelectedIndex(0);
                    break;
                }
                case 300: {
                    resolutions.setSelectedIndex(1);
                    break;
                }
                case 150: {
                    resolutions.setSelectedIndex(2);
                    break;
                }
                default:
                    {
                        resolutions.setSelectedIndex(3);
                        break;
                    }
            }

            // The listener is suppressed here, so the stored width and height, already in this
            // unit, are not converted again.
            units.setSelectedItem(editor.dimunits);
            int selindex = resolutions.getSelectedIndex();
            // equals is used here because the unit string loaded from preferences need not be the
            // same object as the combo box item.
            if (editor.INCHES.equals(editor.dimunits)) {
                addComboBoxItems(resolutions, standardRes);
            } else if (editor.CMS.equals(editor.dimunits)) {
                addComboBoxItems(resolutions, metricRes);
            }
            resolutions.setSelectedIndex(selindex);

            constrain.setSelected(editor.proportions);

            editor.adjustingValues = false;
        }
    }

    /**
     * getFileType is cast to String, so the editor shows only when that type equals the title.
     */
    public boolean shouldShow() {
        Object obj = this.getFileType();
        return ((String) obj).equals(this.getTitle());
    }

    /**
     * Creates the panel lazily; getPanel and getSimplePanel share one instance, so the description
     * hidden by getSimplePanel stays hidden for later getPanel calls.
     */
    public JPanel getPanel() {
        if (simplePanel == null) {
            simplePanel = new SimplePanel(this);
        }
        return simplePanel;
    }

    public JPanel getSimplePanel() {
        if (simplePanel == null) {
            simplePanel = new SimplePanel(this);
        }
        simplePanel.setShowDescription(false);
        return simplePanel;
    }
    SimplePanel simplePanel;

    /**
     * Delegates to the shared panel, which exists only after getPanel or getSimplePanel has run.
     */
    public void updatePanel() {
        simplePanel.updatePanel();
    }

    /**
     * Writes every field to roaming preferences under the keys updatePanel reads, so the next
     * updatePanel restores them; the preview flag is written but not read back there.
     */
    public Object getSettings() {
        PreferenceManager.roaming.setBoolean("tiffimagetoolkit." + TiffImageToolkit.TIFF_PREVIEW, previewMode);
        PreferenceManager.roaming.setFloat("tiffimagetoolkit." + TiffImageToolkit.TIFF_WIDTH, (float) printwidth);
        PreferenceManager.roaming.setFloat("tiffimagetoolkit." + TiffImageToolkit.TIFF_HEIGHT, (float) printheight);
        PreferenceManager.roaming.setString("tiffimagetoolkit." + TiffImageToolkit.TIFF_DIMENSION_UNIT, dimunits);
        PreferenceManager.roaming.setFloat("tiffimagetoolkit." + TiffImageToolkit.TIFF_RESOLUTION, (float) printres);
        PreferenceManager.roaming.setString("tiffimagetoolkit." + TiffImageToolkit.TIFF_RESOLUTION_UNIT, resunits);
        PreferenceManager.roaming.setBoolean("tiffimagetoolkit.contrainproportions", proportions);

        return "tiffimagetoolkit";
    }

    public void setPreviewMode(boolean mode) {
        this.previewMode = mode;
    }

    /**
     * A null paintable leaves the previous original size and resolution unchanged; a canvas
     * resolution is truncated to a whole number.
     */
    public void setPaintable(Paintable paintable) {
        this.paintable = paintable;

        if (paintable != null) {
            orgWidth = paintable.getWidth();
            orgHeight = paintable.getHeight();

            if (paintable instanceof VisualCanvas) {
                orgResolution = (int) ((VisualCanvas) paintable).getResolution();
            }
        }
    }

    /**
     * Estimates the uncompressed size at three bytes per pixel from the print size and resolution;
     * 8.5 by 11 inches at 300 dpi gives 2550 by 3300 pixels, about 25,245,000 bytes.
     */
    public int calculateFileSize() {
        float pixWidth, pixHeight;
        float height, width;
        float dpi;
        float cdepth = 3; // CDEPTH IS BYTES PER PIXEL

        height = (float) printheight;
        width = (float) printwidth;
        dpi = (float) printres;

        // When the unit is centimetres, the lengths are scaled by 1 / 2.54 to inches before
        // multiplying, since printres is always in dots per inch.
        if (dimunits.equals(TiffImageToolkit.TIFF_UNIT_CM)) {
            width = (float) (printwidth * 0.393700787);
            height = (float) (printheight * 0.393700787);
            dpi = (float) printres;
        }

        // Pixel counts stay fractional here; the only rounding is the truncation to int after
        // multiplying everything.
        pixWidth = width * dpi;
        pixHeight = height * dpi;

        float fileSize = pixWidth * pixHeight * cdepth;

        return (int) fileSize;
    }
}
