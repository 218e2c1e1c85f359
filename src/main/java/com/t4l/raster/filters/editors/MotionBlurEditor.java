/*
 * Builds the Swing panel that edits a MotionBlur filter's amount and angle, and keeps the filter
 * and the controls in step in both directions. When the user moves the slider or the angle panel,
 * the shared change listener writes the new value into the editor's current filter. It then passes
 * the event on through fireChangeListener. updatePanel works the other way and copies the filter's
 * values into the controls. Both paths raise the editor's adjustingControls flag, so neither one
 * reacts to the updates the other makes.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MotionBlur;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MotionBlurEditor extends ImageFilterEditor {
    String AMOUNT_LABEL = "Amount:";
    String ANGLE_LABEL = "Angle:";

    /**
     * The panel reads this through the editor each time rather than keeping its own copy. A filter
     * swapped in by setImageFilter is therefore what later edits and updatePanel use.
     */
    MotionBlur filter;
    SimplePanel simplePanel;

    public MotionBlurEditor(MotionBlur filter) {
        super(filter);
        this.filter = filter;
        this.simplePanel = new SimplePanel(this);
    }

    // Suppresses change events while the controls are being updated
    boolean adjustingControls = false;

    static class SimplePanel extends JPanel {
        FloatSlider amountSlider;
        AnglePanel anglePanel;
        ChangeListener changeListener;
        final MotionBlurEditor editor;

        public void updatePanel() {
            // Raising the flag first makes the listener ignore any change events the setters below
            // raise. Refreshing the controls then never writes back into the filter or notifies
            // listeners.
            editor.adjustingControls = true;
            amountSlider.setFloatValue(editor.filter.getAmount());
            anglePanel.setAngle(editor.filter.getAngle());
            editor.adjustingControls = false;
        }

        public SimplePanel(MotionBlurEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;

            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (editor.adjustingControls) {
                        return;
                    }
                    // The flag stays up for the rest of the handler, so any events raised while
                    // the filter is set or listeners are notified are dropped instead of handled
                    // again.
                    editor.adjustingControls = true;
                    Object obj = e.getSource();
                    if (obj == amountSlider) { editor.filter.setAmount(amountSlider.getFloatValue()); }
                    else if (obj == anglePanel) { editor.filter.setAngle(anglePanel.getAngle()); }
                    editor.fireChangeListener(e);
                    editor.adjustingControls = false;
                }
            };

            amountSlider = new FloatSlider(0, 1);
            amountSlider.addChangeListener(changeListener);

            anglePanel = new AnglePanel();
            anglePanel.setPaintingTicks(false);
            anglePanel.addChangeListener(changeListener);

            //////// Add the controls...
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            // Column 0 holds right-aligned labels with no horizontal weight, and column 1 holds
            // the controls, which take all the spare width.
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            add(new JLabel(editor.AMOUNT_LABEL), c);

            c.gridy++;
            add(new JLabel(editor.ANGLE_LABEL), c);

            // The one constraints object is reused, because GridBagLayout copies it on add.
            // Setting gridy back to 0 starts column 1 on the Amount row.
            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            add(amountSlider, c);

            c.gridy++;
            add(anglePanel, c);

            // Row 2 is an empty panel with weighty 1 that takes the spare height, which keeps the
            // two control rows at the top.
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
        if (filter instanceof MotionBlur) {
            this.filter = (MotionBlur) filter;
        } else {
            throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
        }
    }
}
