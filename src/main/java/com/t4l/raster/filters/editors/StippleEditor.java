/*
 * Builds a Swing panel for choosing a Stipple filter's pattern from a combo box of three display
 * strings. One ItemListener handles both controls. For the combo box it maps the selected string
 * to the matching Stipple pattern constant; for the preserve-color check box it copies the
 * selected state into the filter. It then forwards a ChangeEvent built from the item event's
 * source. The editor's adjustingControls flag is raised while an event is handled, so nested item
 * events are dropped. setImageFilter only swaps the filter reference that the listener writes to.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Stipple;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

public class StippleEditor extends ImageFilterEditor
{
    /**
     * The display strings are also the keys the listener compares the selection against. Changing
     * one here changes both what the combo shows and what it matches.
     */
    String PATTERN_LABEL = "Style:";

    String PATTERN_STIPPLE = "Stipple";

    String PATTERN_SCRIBBLE = "Scribble";

    String PATTERN_CROSSHATCH = "Crosshatch";

    String PRESERVECOLOR_LABEL = "Preserve Color";

    Stipple filter;

    SimplePanel simplePanel;

    public StippleEditor(Stipple filter)
    {
        super(filter);
        this.filter = filter;
        this.simplePanel = new SimplePanel(this);
    }

    /**
     * Re-entry guard checked at the top of itemStateChanged; while true, item events are ignored.
     */
    boolean adjustingControls = false;

    static class SimplePanel extends JPanel
    {
        JComboBox patternBox;
        JCheckBox colorCheck;

        ItemListener itemListener;

        final StippleEditor editor;

        public void updatePanel()
        {
        }

        public SimplePanel(StippleEditor editor)
        {
            super(new GridBagLayout());
            this.editor = editor;

            itemListener = new ItemListener()
            {

                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    if (editor.adjustingControls)
                        return;
                    // Held until the end of handling so that item events raised from within
                    // fireChangeListener are not processed again.
                    editor.adjustingControls = true;

                    if (e.getSource().equals(patternBox))
                    {
                        // A combo selection change delivers a DESELECTED and then a SELECTED
                        // event, and both run this branch. Each reads the current selection rather
                        // than the item carried by the event, so both apply the new pattern.
                        String pattern = (String) patternBox.getSelectedItem();

                        // With nothing selected, the stipple pattern is used as the fallback.
                        if (pattern == null)
                            pattern = editor.PATTERN_STIPPLE;

                        // A string matching none of the three leaves the filter's pattern as it
                        // was, though listeners are still notified below.
                        if (pattern.equals(editor.PATTERN_STIPPLE))
                        {
                            editor.filter.setPattern(Stipple.PATTERN_STIPPLE);
                        } else if (pattern.equals(editor.PATTERN_SCRIBBLE))
                        {
                            editor.filter.setPattern(Stipple.PATTERN_SCRIBBLE);
                        } else if (pattern.equals(editor.PATTERN_CROSSHATCH))
                        {
                            editor.filter
                                    .setPattern(Stipple.PATTERN_CROSSHATCH);
                        }
                    } else if (e.getSource().equals(colorCheck))
                    {
                        editor.filter.setPreservecolor(colorCheck.isSelected());
                    }

                    // The item event is rewrapped as a ChangeEvent with the same source, so
                    // listeners get the same event type that the slider-based editors send.
                    editor.fireChangeListener(new ChangeEvent(e.getSource()));

                    editor.adjustingControls = false;
                }

            };

            // Items are added before the listener is attached. An empty JComboBox selects the
            // first item added, so this initial selection never reaches the filter.
            patternBox = new JComboBox();
            patternBox.addItem(editor.PATTERN_STIPPLE);
            patternBox.addItem(editor.PATTERN_SCRIBBLE);
            patternBox.addItem(editor.PATTERN_CROSSHATCH);
            patternBox.addItemListener(itemListener);

            colorCheck = new JCheckBox(editor.PRESERVECOLOR_LABEL);
            colorCheck.addItemListener(itemListener);

            // The label goes in column 0, right-aligned at natural size; the combo box goes in
            // column 1, left-anchored and filling, with weightx 1 for spare width.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;

            // row 0
            add(new JLabel(editor.PATTERN_LABEL), c);

            // row 1
            c.gridy++;
            add(new JPanel(),c);
            
            // column 1
            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            add(patternBox, c);

            // extra row to suck up rest of space
            c.gridy++;
            // The final blank panel spans from column 0 across the row with weighty 1, taking
            // leftover height so the control row stays at the top.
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
        // A null argument fails instanceof, and the getName call in the message then throws
        // NullPointerException.
        if (filter instanceof Stipple)
            this.filter = (Stipple) filter;
        else
            throw new IllegalArgumentException(
                    "Trying to set an unknown ImageFilter: " + filter.getName());
    }
}
