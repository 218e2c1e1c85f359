/*
 * Builds the panel that edits an OilPaint filter's amount and variation with two sliders, and
 * keeps the filter and the sliders in step. Both sliders share one ChangeListener, which tells
 * them apart by event source. It writes the moved slider's value into the editor's current filter
 * and then notifies through fireChangeListener. updatePanel copies the filter's values into the
 * sliders. The editor's adjustingControls flag guards both paths, so each ignores the events the
 * other causes.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.OilPaint;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OilPaintEditor extends ImageFilterEditor {
    String AMOUNT_LABEL = "Amount:";
    String VARIATION_LABEL = "Variation:";

    /**
     * This is replaced by setImageFilter, and the panel always reaches it through the editor.
     * Edits and refreshes therefore follow the newest filter.
     */
    OilPaint filter;
    SimplePanel simplePanel;

    public OilPaintEditor(OilPaint filter) {
        super(filter);
        this.filter = filter;
        this.simplePanel = new SimplePanel(this);
    }

    // Suppresses change events while the controls are being updated
    boolean adjustingControls = false;

    static class SimplePanel extends JPanel {
        FloatSlider varSlider;
        FloatSlider amtSlider;
        ChangeListener changeListener;
        final OilPaintEditor editor;

        public void updatePanel() {
            // Setting the flag before either setFloatValue call means the listener drops any
            // change events they raise, so no value is written back to the filter.
            editor.adjustingControls = true;
            varSlider.setFloatValue(editor.filter.getVariation());
            amtSlider.setFloatValue(editor.filter.getAmount());
            editor.adjustingControls = false;
        }

        public SimplePanel(OilPaintEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;

            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (editor.adjustingControls) {
                        return;
                    }
                    editor.adjustingControls = true;
                    Object obj = e.getSource();
                    // The identity test picks which filter setter runs. An event from any other
                    // source still reaches fireChangeListener without changing the filter.
                    if (obj == varSlider) { editor.filter.setVariation(varSlider.getFloatValue()); }
                    else if (obj == amtSlider) { editor.filter.setAmount(amtSlider.getFloatValue()); }
                    editor.fireChangeListener(e);
                    editor.adjustingControls = false;
                }
            };

            // Both sliders are listened to and kept in step by updatePanel, and both are added
            // to the layout beside their labels.
            varSlider = new FloatSlider(0, 1);
            amtSlider = new FloatSlider(0, 1);
            varSlider.addChangeListener(changeListener);
            amtSlider.addChangeListener(changeListener);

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

            c.gridy = 0;
            // Moving to column 1 with weightx 1 and fill BOTH lets the amount slider take all the
            // spare width.
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            add(amtSlider, c);

            // Variation label and slider go on the next row, laid out the same way.
            c.gridy++;
            // Weight, anchor and fill must be reset because the same constraints object is reused.
            // Without this, the Variation label would take on the slider's stretching settings.
            c.gridx = 0;
            c.weightx = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            add(new JLabel(editor.VARIATION_LABEL), c);

            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            add(varSlider, c);

            // Row 2 is an empty filler with weighty 1 that takes the remaining height, so the two
            // slider rows stay at the top.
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
        // Only an OilPaint instance is accepted. Any other filter leaves the current one in place
        // and throws IllegalArgumentException with its name.
        if (filter instanceof OilPaint) {
            this.filter = (OilPaint) filter;
        } else {
            throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
        }
    }
}
