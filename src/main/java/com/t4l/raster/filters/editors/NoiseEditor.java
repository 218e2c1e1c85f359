/*
 * Builds the panel that edits a Noise filter's amount and monochrome setting, and keeps the filter
 * and the controls in step. The amount slider reports through a ChangeListener and the checkbox
 * through an ItemListener. Each writes its value into the editor's current filter and then
 * notifies through fireChangeListener. updatePanel copies the filter's values back into both
 * controls. Both paths set the editor's adjustingControls flag while they run, so neither reacts
 * to the other's updates.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Noise;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NoiseEditor extends ImageFilterEditor {
    String AMOUNT_LABEL = "Amount:";
    String MONOCHROME_LABEL = "Monochrome";

    /**
     * The panel always reaches this through the editor, so a filter swapped in by setImageFilter
     * is what later edits and refreshes act on.
     */
    Noise filter;
    SimplePanel simplePanel;

    public NoiseEditor(Noise filter) {
        super(filter);
        this.filter = filter;
        this.simplePanel = new SimplePanel(this);
    }

    // Suppresses change events while the controls are being updated
    boolean adjustingControls = false;

    static class SimplePanel extends JPanel {
        FloatSlider amountSlider;
        JCheckBox monochromeCheck;
        ChangeListener changeListener;
        final NoiseEditor editor;

        public void updatePanel() {
            // While the flag is up, both listeners ignore the change raised by setFloatValue and
            // any item event setSelected fires. Refreshing therefore never writes back to the
            // filter.
            editor.adjustingControls = true;
            amountSlider.setFloatValue(editor.filter.getAmount());
            monochromeCheck.setSelected(editor.filter.isMonochrome());
            editor.adjustingControls = false;
        }

        public SimplePanel(NoiseEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;

            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (editor.adjustingControls) {
                        return;
                    }
                    editor.adjustingControls = true;
                    Object obj = e.getSource();
                    // Only the slider is handled here, because the checkbox is not registered with
                    // this listener.
                    if (obj == amountSlider) { editor.filter.setAmount(amountSlider.getFloatValue()); }
                    editor.fireChangeListener(e);
                    editor.adjustingControls = false;
                }
            };

            amountSlider = new FloatSlider(0, 1);
            amountSlider.addChangeListener(changeListener);

            monochromeCheck = new JCheckBox(editor.MONOCHROME_LABEL);
            monochromeCheck.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (editor.adjustingControls) {
                        return;
                    }
                    editor.adjustingControls = true;
                    editor.filter.setMonochrome(monochromeCheck.isSelected());
                    // The ItemEvent is wrapped in a ChangeEvent with the same source, so the
                    // editor's listeners receive change events whichever control moved.
                    editor.fireChangeListener(new ChangeEvent(e.getSource()));
                    editor.adjustingControls = false;
                    };
            });

            //////// Add the controls...
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            add(new JLabel(editor.AMOUNT_LABEL), c);

            // Column 1 starts on row 0 beside the Amount label. The checkbox below it also sits in
            // column 1, with no label in column 0.
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            add(amountSlider, c);

            c.gridy++;
            add(monochromeCheck, c);

            // Row 2 is an empty filler panel with weighty 1 that takes the spare height, which
            // keeps the slider and checkbox at the top.
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = GridBagConstraints.REMAINDER; // End Row
            c.weighty = 1;
            add(new JPanel(), c);
        }
    }

    ///// ImageFilterEditor interface methods:
    public JPanel getPanel() {
        return simplePanel;
    }

    public void updatePanel() {
        simplePanel.updatePanel();
    }

    public void setImageFilter(ImageFilter filter) {
        // Only a Noise instance is accepted, and any other filter throws IllegalArgumentException
        // with its name. The controls are not refreshed here, so updatePanel is needed to show the
        // new filter's values.
        if (filter instanceof Noise) {
            this.filter = (Noise) filter;
        } else {
            throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
        }
    }
}
