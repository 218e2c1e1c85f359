/*
 * Builds a Swing panel of three float sliders that edit a Ripple filter's diameter, wavelength and
 * amplitude. The constructor creates SimplePanel. SimplePanel's one ChangeListener copies
 * whichever slider moved into the filter and passes the event on through the editor's
 * fireChangeListener. updatePanel goes the other way, pulling the filter's current values into the
 * sliders. The editor's adjustingControls flag keeps the two directions from triggering each
 * other. setImageFilter only swaps the filter reference, so updatePanel has to be called
 * afterwards for the sliders to show the new filter's values.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Ripple;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RippleEditor extends ImageFilterEditor
{

    /**
     * The label strings are instance fields that SimplePanel reads through its editor reference
     * while it builds its rows.
     */
    String DIAMETER_LABEL = "Diameter:";

    String WAVELENGTH_LABEL = "Wavelength:";

    String AMPLITUDE_LABEL = "Amplitude:";

    Ripple filter;

    SimplePanel simplePanel;

    public RippleEditor(Ripple filter)
    {
        super(filter);
        this.filter = filter;
        // SimplePanel reads this editor's label fields in its constructor and later its filter and
        // flag, so it is built last, once field initializers and the filter assignment have run.
        this.simplePanel = new SimplePanel(this);
    }

    /**
     * Re-entry guard shared by updatePanel and the listener: while it is true, stateChanged
     * returns at once, so slider events raised during a programmatic update neither write back
     * into the filter nor reach listeners.
     */
    boolean adjustingControls = false;

    static class SimplePanel extends JPanel
    {

        FloatSlider diameterSlider;

        FloatSlider wavelengthSlider;

        FloatSlider amplitudeSlider;

        ChangeListener changeListener;

        final RippleEditor editor;

        public void updatePanel()
        {
            // Raised before any slider is set, so change events the sliders emit during the update
            // are dropped by the listener.
            editor.adjustingControls = true;

            wavelengthSlider.setFloatValue(editor.filter.getWavelength());
            diameterSlider.setFloatValue(editor.filter.getDiameter());
            amplitudeSlider.setFloatValue(editor.filter.getAmplitude());

            editor.adjustingControls = false;
        }

        public SimplePanel(RippleEditor editor)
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
                    // Held for the whole handling so that a change set off from inside this call,
                    // such as by code reacting to fireChangeListener, is not handled a second
                    // time.
                    editor.adjustingControls = true;

                    Object source = e.getSource();

                    boolean fireChanges = false;

                    if (source == wavelengthSlider)
                    {
                        // The setter always runs, but listeners are told only when the stored
                        // value really differs: with a wavelength of 0.5 and the slider reading
                        // 0.5, nothing is fired, while moving it to 0.6 fires once.
                        if (editor.filter.getWavelength() != wavelengthSlider
                                .getFloatValue())
                            fireChanges = true;

                        editor.filter.setWavelength(wavelengthSlider
                                .getFloatValue());
                    } else if (source == diameterSlider)
                    {
                        if (editor.filter.getDiameter() != diameterSlider
                                .getFloatValue())
                            fireChanges = true;

                        editor.filter.setDiameter(diameterSlider
                                .getFloatValue());
                    } else if (source == amplitudeSlider)
                    {
                        if (editor.filter.getAmplitude() != amplitudeSlider.getFloatValue())
                            fireChanges = true;
                        editor.filter.setAmplitude(amplitudeSlider.getFloatValue());
                    }

                    if (fireChanges)
                        editor.fireChangeListener(e);

                    editor.adjustingControls = false;
                }

            };

            wavelengthSlider = new FloatSlider(0.1f, 1.0f);
            diameterSlider = new FloatSlider(0.1f, 1.0f);
            amplitudeSlider = new FloatSlider(0.1f, 1);

            // All three sliders share one listener, which tells them apart by comparing the event
            // source by identity.
            wavelengthSlider.addChangeListener(changeListener);
            diameterSlider.addChangeListener(changeListener);
            amplitudeSlider.addChangeListener(changeListener);

            // Labels go in column 0, right-aligned at natural size; sliders go in column 1,
            // left-anchored and filling, with weightx 1 so they take all spare width.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;

            // row 0
            add(new JLabel(editor.DIAMETER_LABEL),c);

            // row 1
            c.gridy++;
            add(new JLabel(editor.WAVELENGTH_LABEL),c);

            // row 2
            c.gridy++;
            add(new JLabel(editor.AMPLITUDE_LABEL),c);

            // column 1
            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;

            // row 0
            add(diameterSlider,c);
            
            // row 1
            c.gridy++;
            add(wavelengthSlider,c);
            
            // row 2
            c.gridy++;
            add(amplitudeSlider,c);

            // extra row to suck up rest of space
            c.gridy++;
            // A blank panel spanning the whole last row with weighty 1 takes all leftover height,
            // keeping the three rows packed at the top.
            c.gridx = 0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weighty = 1.0;
            add(new JPanel(),c);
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
        // Only this editor's field changes; the sliders keep the old filter's values until
        // updatePanel runs. A null argument fails instanceof, and the getName call in the message
        // then throws NullPointerException.
        if (filter instanceof Ripple)
        {
            this.filter = (Ripple) filter;
        } else
        {
            throw new IllegalArgumentException(
                    "Trying to set an unknown ImageFilter: " + filter.getName());
        }
    }
}
