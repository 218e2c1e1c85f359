/*
 * Builds a one-slider Swing panel for a Sharpen filter's amount. Moving the slider stores its
 * value in the filter and passes the event on through the editor's fireChangeListener. updatePanel
 * loads the filter's amount into the slider. The editor's adjustingControls flag keeps the
 * listener from reacting while either of these is in progress. After setImageFilter swaps the
 * filter, updatePanel must be called for the slider to reflect it.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Sharpen;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SharpenEditor extends ImageFilterEditor
{

    String AMOUNT_LABEL = "Amount:";

    Sharpen filter;

    SimplePanel simplePanel;

    public SharpenEditor(Sharpen filter)
    {
        super(filter);
        this.filter = filter;
        this.simplePanel = new SimplePanel(this);
    }

    /**
     * Guard flag read by the listener: when set, incoming change events are skipped, so
     * programmatic slider updates and nested events do not loop back into the filter.
     */
    boolean adjustingControls = false;

    static class SimplePanel extends JPanel
    {

        FloatSlider amountSlider;
        ChangeListener changeListener;

        final SharpenEditor editor;

        public void updatePanel()
        {
            // Set before touching the slider so the resulting change event, if any, is ignored.
            editor.adjustingControls = true;
            amountSlider.setFloatValue(editor.filter.getAmount());
            editor.adjustingControls = false;
        }

        public SimplePanel(SharpenEditor editor)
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
                    // Kept raised until handling ends so that an event triggered during
                    // fireChangeListener is not processed again.
                    editor.adjustingControls = true;

                    Object source = e.getSource();

                    if (source == amountSlider)
                    {
                        editor.filter.setAmount(amountSlider.getFloatValue());
                    }

                    // Fired on each event that passes the guard, even when the amount did not
                    // change.
                    editor.fireChangeListener(e);

                    editor.adjustingControls = false;
                }

            };

            amountSlider = new FloatSlider(0, 1.0f);
            amountSlider.addChangeListener(changeListener);

            // Column 0 holds the right-aligned label at its natural size; column 1 holds the
            // slider, stretched in both directions with weightx 1.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            add(new JLabel(editor.AMOUNT_LABEL), c);

            // column 1
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            add(amountSlider, c);

            // extra row to suck up rest of space
            c.gridy++;
            // The trailing filler panel spans the full row with weighty 1 and soaks up leftover
            // height, so the control row stays at the top.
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
        // A null argument fails the instanceof test, and building the message then throws
        // NullPointerException from getName.
        if (filter instanceof Sharpen)
        {
            this.filter = (Sharpen) filter;
        } else
        {
            throw new IllegalArgumentException(
                    "Trying to set an unknown ImageFilter: " + filter.getName());
        }
    }
}
