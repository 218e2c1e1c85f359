/*
 * Builds a one-slider panel that edits an Opacity filter's amount, and keeps the filter and the
 * slider in step. Moving the slider writes its value into the editor's current filter and then
 * passes the event on through fireChangeListener. updatePanel copies the amount back into the
 * slider. The editor's adjustingControls flag is raised during each path, so neither reacts to the
 * other. The label, tooltip and error text are looked up by key through Messages.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Opacity;
import com.t4l.raster.filters.editors.resources.Messages;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OpacityEditor extends ImageFilterEditor {
    String OPACITY_LABEL = Messages.getString("OpacityEditor.Label"); //$NON-NLS-1$

    /**
     * The panel reads this through the editor each time, so after setImageFilter both edits and
     * updatePanel act on the new filter.
     */
    Opacity filter;
    SimplePanel simplePanel;

    public OpacityEditor(Opacity filter) {
        super(filter);
        this.filter = filter;
        this.simplePanel = new SimplePanel(this);
    }

    // Suppresses change events while the controls are being updated
    boolean adjustingControls = false;

    static class SimplePanel extends JPanel {
        FloatSlider slider;
        ChangeListener changeListener;
        final OpacityEditor editor;

        public void updatePanel() {
            // With the flag set, the listener ignores any change event that setFloatValue raises.
            // It then neither calls setAmount nor notifies listeners.
            editor.adjustingControls = true;
            slider.setFloatValue(editor.filter.getAmount());
            editor.adjustingControls = false;
        }

        public SimplePanel(OpacityEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;

            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (editor.adjustingControls) {
                        return;
                    }
                    editor.adjustingControls = true;
                    Object obj = e.getSource();
                    // The source check means only this slider's events change the amount, but the
                    // listener still forwards every event it receives that passes the flag check.
                    if (obj == slider) { editor.filter.setAmount(slider.getFloatValue()); }
                    editor.fireChangeListener(e);
                    editor.adjustingControls = false;
                }
            };

            slider = new FloatSlider(0, 1);
            slider.setToolTipText(Messages.getString("OpacityEditor.SliderTooltip")); //$NON-NLS-1$
            slider.addChangeListener(changeListener);

            //////// Add the controls...
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            add(new JLabel(editor.OPACITY_LABEL), c);

            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            add(slider, c);

            // Row 1 is an empty filler with weighty 1 that spans the row and takes the spare
            // height, so the opacity row stays at the top.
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
        if (filter instanceof Opacity) {
            this.filter = (Opacity) filter;
        } else {
            // The message prefix comes from Messages and the filter's name is appended to it. The
            // current filter is left unchanged.
            throw new IllegalArgumentException(Messages.getString("OpacityEditor.UnknownFilterError") + filter.getName()); //$NON-NLS-1$
        }
    }
}
