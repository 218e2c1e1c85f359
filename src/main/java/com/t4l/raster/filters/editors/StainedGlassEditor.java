/*
 * Builds a two-slider Swing panel that edits a StainedGlass filter's amount and thickness.
 * SimplePanel attaches one ChangeListener to both sliders. It identifies the moved slider by
 * identity, writes its value into the matching filter setter and forwards the event through the
 * editor's fireChangeListener. updatePanel copies both filter values into the sliders under the
 * editor's adjustingControls flag, so those writes are not echoed back. After setImageFilter,
 * updatePanel refreshes the sliders for the new filter.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.StainedGlass;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StainedGlassEditor extends ImageFilterEditor
{

    String AMOUNT_LABEL = "Amount:";

    String THICKNESS_LABEL = "Thickness:";

    StainedGlass filter;

    SimplePanel simplePanel;

    public StainedGlassEditor(StainedGlass filter)
    {
        super(filter);
        this.filter = filter;
        this.simplePanel = new SimplePanel(this);
    }

    /**
     * Re-entry guard: while it is set, the listener ignores slider events, which covers both
     * updatePanel's programmatic writes and events raised during handling.
     */
    boolean adjustingControls = false;

    static class SimplePanel extends JPanel
    {

        FloatSlider thicknessSlider;

        FloatSlider amountSlider;

        ChangeListener changeListener;

        final StainedGlassEditor editor;

        public void updatePanel()
        {
            // Raised before either slider is set, so change events from these two writes do not
            // reach the filter or listeners.
            editor.adjustingControls = true;

            thicknessSlider.setFloatValue(editor.filter.getThickness());
            amountSlider.setFloatValue(editor.filter.getAmount());

            editor.adjustingControls = false;
        }

        public SimplePanel(StainedGlassEditor editor)
        {
            super(new GridBagLayout());
            this.editor = editor;

            changeListener = new ChangeListener()
            {

                @Override
                public void stateChanged(ChangeEvent e)
                {
                    if (editor.adjustingControls)
                        return;
                    // Held until handling finishes so a change set off inside fireChangeListener
                    // is not processed again.
                    editor.adjustingControls = true;

                    Object source = e.getSource();

                    // The source is compared by identity against each slider; an event from
                    // neither slider changes nothing in the filter but is still forwarded below.
                    if (source == thicknessSlider)
                    {
                        editor.filter.setThickness(thicknessSlider
                                .getFloatValue());
                    } else if (source == amountSlider)
                    {
                        editor.filter.setAmount(amountSlider.getFloatValue());
                    }

                    // Forwarded for every event past the guard, whether or not a value changed.
                    editor.fireChangeListener(e);

                    editor.adjustingControls = false;
                }

            };

            thicknessSlider = new FloatSlider(0.0f, 1.0f);
            amountSlider = new FloatSlider(0.0f, 1.0f);

            thicknessSlider.addChangeListener(changeListener);
            amountSlider.addChangeListener(changeListener);

            // Labels sit in column 0, right-aligned at natural size: amount in row 0, thickness in
            // row 1. Sliders in column 1 follow the same row order.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;

            // row 0
            add(new JLabel(editor.AMOUNT_LABEL), c);

            // row 1
            c.gridy++;
            add(new JLabel(editor.THICKNESS_LABEL), c);

            // column 1
            c.gridy = 0;
            // Back to row 0 in column 1: sliders are left-anchored, fill both ways and get weightx
            // 1, so they take the spare width.
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;

            // row 0
            add(amountSlider, c);

            // row 1
            c.gridy++;
            add(thicknessSlider, c);

            // extra row to suck up rest of space
            c.gridy++;
            // A blank panel across the whole third row with weighty 1 absorbs leftover height and
            // keeps the two control rows at the top.
            c.gridx = 0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weighty = 1.0;
            add(new JPanel(), c);
        }

    }

    @Override
    public JPanel getPanel()
    {
        return simplePanel;
    }

    @Override
    public void updatePanel()
    {
        simplePanel.updatePanel();
    }

    @Override
    public void setImageFilter(ImageFilter filter)
    {
        // A null argument fails instanceof, and the getName call then throws NullPointerException.
        if (filter instanceof StainedGlass)
        {
            this.filter = (StainedGlass) filter;
        } else
        {
            throw new IllegalArgumentException(
                    "Trying to set an unknown ImageFilter: " + filter.getName());
        }
    }
}
