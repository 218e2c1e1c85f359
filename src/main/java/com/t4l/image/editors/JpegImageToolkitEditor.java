/*
 * Builds and backs the JPEG export options: a 0..100 quality slider kept in step with a four-entry
 * quality combo box. The lazily created panel converts the stored preference, which uses a 0..100
 * scale, into the compression field's -35..100 scale. Each control's listener updates compression,
 * mirrors the value in the other control and calls fireListeners. getSettings converts compression
 * back, saves it and returns the integer part of the saved value as a string. The adjustingValues
 * flag stops one control's listener from reacting while the other control or updatePanel is
 * setting it.
 */
package com.t4l.image.editors;

import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.prefs.PreferenceManager;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A JpegImageToolkitEditor is used to select JPEG compression and save options.
 */
public class JpegImageToolkitEditor extends AbstractToolkitEditor {

    String TITLE = "JPG";

    /**
     * Labels are looked up from the shared message bundle once per editor instance; the quality
     * names below also serve as the chooser items that are compared in its listener.
     */
    String QUALITY = ImageToolkitEditor.strings.getString("ImageToolkitEditor.QualityLabel");
    String SMALL_FILE = ImageToolkitEditor.strings.getString("ImageToolkitEditor.SmallFileInformationLabel");
    String LARGE_FILE = ImageToolkitEditor.strings.getString("ImageToolkitEditor.LargeFileInformationLabel");

    String BEST = ImageToolkitEditor.strings.getString("ImageToolkitEditor.BestQualityLabel");
    String HIGH = ImageToolkitEditor.strings.getString("ImageToolkitEditor.HighQualityLabel");
    String MEDIUM = ImageToolkitEditor.strings.getString("ImageToolkitEditor.MediumQualityLabel");
    String LOW = ImageToolkitEditor.strings.getString("ImageToolkitEditor.LowQualityLabel");

    /**
     * This class keeps its own toolkit field, which the constructor, getToolkit, setToolkit and
     * clone all use.
     */
    ImageToolkit toolkit;

    /**
     * Quality on the slider's scale; a value loaded from preferences can fall below 0, down to
     * -35, until the slider is moved.
     */
    float compression;

    public JpegImageToolkitEditor(ImageToolkit toolkit) {
        super();
        this.toolkit = toolkit;
    }

    public String getTitle() {
        return TITLE;
    }

    public String getDescription() {
        String r = null;
        if (level == LEVEL_LOW)
            r = ImageToolkitEditor.strings.getString("ImageToolkitEditor.JPGDescriptionBasic");
        // Falls back to the full description when the LEVEL_LOW lookup gives null or an empty
        // string, and always uses it at the other levels.
        if (r == null || r.length() == 0)
            r = ImageToolkitEditor.strings.getString("ImageToolkitEditor.JPGDescription");
        return r;
    }

    public void setToolkit(ImageToolkit toolkit) {
        this.toolkit = toolkit;
    }

    public ImageToolkit getToolkit() {
        return toolkit;
    }

    /*
     * A simple panel for JPEG quality controls:
     *
     *
     * Quality: [____\_____________ 0-100]
     *
     *
     * Small file information LARGE file information
     *
     *
     */
    static class SimplePanel extends JPanel {

        JSlider slider;
        JComboBox<?> qualityChooser;

        JTextArea description;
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

        final JpegImageToolkitEditor editor;

        public SimplePanel(JpegImageToolkitEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;

            showDescription = true;

            description = new JTextArea(editor.getDescription());
            description.setLineWrap(true);
            description.setWrapStyleWord(true);
            description.setOpaque(false);
            description.setEditable(false);
            final Font font = new Font("Dialog", Font.PLAIN, 12);
            Float size = PreferenceManager.nonroaming.getFloat("dialog.font.size", 12F);
            description.setFont(font.deriveFont(size.floatValue()));

            slider = new JSlider(0, 100);
            slider.setToolTipText(ImageToolkitEditor.strings.getString("JpegImageToolkitEditor.CompressionSliderTip"));
            float scalecompresssion = PreferenceManager.roaming.getFloat(
                    "jpegimagetoolkit.jpegFrameExport.compression", 80);
            // scale 0..100 to -35..100
            editor.compression = (float) (scalecompresssion * 1.35 - 35.0);
            // With the default stored 80, compression is 80 * 1.35 - 35 = 73. The slider therefore
            // starts at 73 and the chooser at HIGH. A stored value below about 25.9 gives a
            // negative compression, which the slider shows as 0 while the field keeps the negative
            // value.
            slider.setValue((int) editor.compression);

            String[] items = { editor.BEST, editor.HIGH, editor.MEDIUM, editor.LOW };
            qualityChooser = new JComboBox<>(items);
            qualityChooser
                    .setToolTipText(ImageToolkitEditor.strings.getString("JpegImageToolkitEditor.CompressionMenuTip"));
            // The chooser is selected before any listener is attached, so this initial selection
            // fires no editor events.
            updateQualityChooser();

            slider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (editor.adjustingValues)
                        return;
                    editor.adjustingValues = true;
                    // The slider's integer replaces compression directly, so after any slider edit
                    // compression lies within 0..100.
                    editor.compression = slider.getValue();
                    // The chooser is updated while the flag is raised, so its item listener
                    // returns early instead of snapping compression to a preset.
                    updateQualityChooser();
                    editor.adjustingValues = false;
                    editor.fireListeners(slider);
                }
            });

            qualityChooser.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (editor.adjustingValues)
                        return;
                    editor.adjustingValues = true;
                    // This runs for every item event, deselection included, and reads the current
                    // selection rather than the event's item. Each preset lands inside its own
                    // band in updateQualityChooser; for example, HIGH gives 70, which falls in
                    // 51..80.
                    String sel = (String) qualityChooser.getSelectedItem();
                    if (sel.equals(editor.BEST))
                        editor.compression = 100;
                    else if (sel.equals(editor.HIGH))
                        editor.compression = 70;
                    else if (sel.equals(editor.MEDIUM))
                        editor.compression = 40;
                    else if (sel.equals(editor.LOW))
                        editor.compression = 10;
                    // The slider is moved while the flag is still raised, so the slider listener
                    // does not overwrite the preset value.
                    slider.setValue((int) editor.compression);
                    editor.adjustingValues = false;
                    editor.fireListeners(qualityChooser);
                }
            });

            final Insets normalInsets = Editor.normalInsets;
            final Insets separatorInsets = new Insets(5, 0, 15, 0);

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

            add(description, gbc);

            gbc.insets = separatorInsets;
            gbc.gridy = 1;

            add(separator, gbc);

            gbc.insets = normalInsets;
            gbc.gridwidth = 1;
            gbc.gridy = 2;
            gbc.weightx = 0.0;

            add(new JLabel(editor.QUALITY), gbc);

            gbc.gridx = 1;
            gbc.weightx = 1.0;
            add(qualityChooser, gbc);

            // The slider spans both columns in row 3, and the small-file and large-file labels lie
            // directly beneath it in row 4 with no top inset.
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = 2;
            gbc.gridx = 0;
            gbc.gridy = 3;
            add(slider, gbc);

            String[] labels = { editor.SMALL_FILE, editor.LARGE_FILE };
            gbc.gridy++;
            gbc.insets.top = 0;
            add(labelPanel(labels), gbc);

            gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridy++;
            gbc.weighty = 1.0;
            add(new JPanel(), gbc);
        }

        /**
         * Spreads labels across one row: the first is anchored west, the last east and any in
         * between centered. Each column has weightx 1, so the columns share the width equally. A
         * single label takes the first branch and is anchored west.
         */
        private JPanel labelPanel(String[] strings) {
            JPanel panel = new JPanel(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridheight = 1;
            gbc.gridwidth = 1;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.ipadx = 0;
            gbc.ipady = 0;

            gbc.weightx = 1.0;
            gbc.weighty = 1.0;

            // Distribute the label evenly
            for (int i = 0; i < strings.length; i++) {
                JLabel label = new JLabel(strings[i]);
                if (i == 0) {
                    gbc.anchor = GridBagConstraints.WEST;
                    gbc.gridx = 0;
                } else if (i == strings.length - 1) {
                    gbc.anchor = GridBagConstraints.EAST;
                    gbc.gridx++;
                } else {
                    gbc.anchor = GridBagConstraints.CENTER;
                    gbc.gridx++;
                }
                panel.add(label, gbc);
            }

            return panel;
        }

        public void updatePanel() {
            // Moves the slider to compression with the flag raised, so no event is fired; the
            // chooser selection is left as it is.
            editor.adjustingValues = true;

            slider.setValue((int) editor.compression);

            editor.adjustingValues = false;
        }

        final void updateQualityChooser() {
            // The bands are: up to 20 LOW, over 20 up to 50 MEDIUM, over 50 up to 80 HIGH, and
            // above 80 BEST. For example, 73 selects HIGH.
            if (editor.compression <= 20)
                qualityChooser.setSelectedItem(editor.LOW);
            else if (editor.compression <= 50)
                qualityChooser.setSelectedItem(editor.MEDIUM);
            else if (editor.compression <= 80)
                qualityChooser.setSelectedItem(editor.HIGH);
            else {
                qualityChooser.setSelectedItem(editor.BEST);
            }
        }
    }

    /**
     * Should the JPEG-specific options be visible now?
     */
    public boolean shouldShow() {
        Object fileType = getFileType();
        // Casts getFileType's result to String and matches only the exact title "JPG".
        return ((String) fileType).equals(getTitle());
    }

    boolean adjustingValues = false;
    SimplePanel simplePanel;

    public JPanel getPanel() {
        if (simplePanel == null)
            simplePanel = new SimplePanel(this);
        // The description is shown again because getSimplePanel may have hidden it on this shared
        // instance.
        simplePanel.setShowDescription(true);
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

    public Object getSettings() {
        // scale back to 0..100
        float scalecompresssion = (float) ((compression + 35.0F) / 1.35);
        PreferenceManager.roaming.setFloat("jpegimagetoolkit.jpegFrameExport.compression",
                scalecompresssion);
        return new StringBuffer().append((int) scalecompresssion).toString();
    }

    public Object getBestSettings() {
        // Stores 100 and returns "100" without changing compression or the panel.
        float scalecompresssion = 100F;
        PreferenceManager.roaming.setFloat("jpegimagetoolkit.jpegFrameExport.compression",
                scalecompresssion);
        return new StringBuffer().append((int) scalecompresssion).toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy shares the toolkit but starts with compression 0 and has no panel until one is
        // requested.
        return new JpegImageToolkitEditor(toolkit);
    }

}
