/*
 * Builds the Swing form for GIF animation export settings: palette kind (grayscale, basic or
 * optimized), a color-count slider, how many frames colors are gathered from, a diffusion checkbox
 * and looping options. The constructor lays the widgets out in one GridBagLayout column, then
 * calls load(), which reads each value from the PreferenceManager under keys prefixed with
 * settingsName; save() writes the same keys back. buttonListener keeps the slider and
 * gather-colors row enabled only for the palettes that use them, and load() ends by calling it so
 * the enabled state matches the loaded values. setSettings swaps the key prefix and reloads.
 */
package com.t4l.animation.export;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SettingsPanel;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GifAnimationPanel extends SettingsPanel {
    /**
     * Localized text comes from the exporter's shared Strings; the slider label keys take the
     * current slider value as an argument.
     */
    Strings strings = GifAnimationExporter.strings;
    String settingsName;
    
    JRadioButton grays,basic,optimized;
    JSlider colorSlider ;
    JCheckBox diffusion; 
    JRadioButton loopOnce,loopButton,loopForever;
    JSpinner loopCount;
    JLabel colorLabel;
    JPanel flow;
    JComboBox comboBox;
    
    /**
     * Called with a null event by load(), so it must read state only from the widgets, never from
     * the event.
     */
    ActionListener buttonListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            colorLabel.setEnabled(optimized.isSelected()||grays.isSelected());
            colorSlider.setEnabled(optimized.isSelected()||grays.isSelected());
            // The label wording differs between grays and colors, so switching palette must redraw
            // the label even though the slider did not move.
            changeListener.stateChanged(null);
            // By this point flow refers to the gather-colors panel (the field is reassigned during
            // construction), so that row is enabled only for the optimized palette.
            flow.setEnabled(optimized.isSelected());
        }
    };
    
    ChangeListener changeListener = new ChangeListener() {
        // Running maxima of the label's size, so its preferred size only grows and the slider does
        // not shift as the text length changes between values such as 4 and 256.
        int w = 0,h = 0;
        public void stateChanged(ChangeEvent e) {
            if (grays.isSelected()) {
                colorLabel.setText(strings.get("GraysSliderLabel",colorSlider.getValue()));
            } else {
                colorLabel.setText(strings.get("ColorsSliderLabel",colorSlider.getValue()));
            }
            w = Math.max(w,colorLabel.getWidth());
            w = Math.max(w,colorLabel.getPreferredSize().width);
            h = Math.max(h,colorLabel.getHeight());
            h = Math.max(h,colorLabel.getPreferredSize().height);
            // Before the first layout the label's width and height can still be zero; the
            // preferred size is set only once a width is known.
            if (w>0) {
                colorLabel.setPreferredSize(new Dimension(w,h));
            }
        }
    };
    
    PreferenceManager prefs;
    
    public GifAnimationPanel(PreferenceManager prefs) {
        this.prefs = prefs;
        
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        Insets defaultInsets = new Insets(2,5,2,5);
        c.gridx = 0; c.gridy = 0;
        c.insets = defaultInsets;
        c.anchor = GridBagConstraints.WEST;
        
        {
            ButtonGroup group = new ButtonGroup();
            grays = new JRadioButton(strings.get("GrayscalePalette"),false);
            group.add(grays);
            c.gridy ++;
            add(grays,c);
            
            basic = new JRadioButton(strings.get("BasicPalette"),false);
            group.add(basic);
            c.gridy ++;
            add(basic,c);
            
            optimized = new JRadioButton(strings.get("OptimizedPalette"),true);
            group.add(optimized);
            c.gridy ++;
            add(optimized,c);
            
            flow = new JPanel(new FlowLayout());
            colorLabel = new JLabel(" ");
            // Range 4 to 256 with snapping every 4 steps; the listener is attached before
            // setValue(256) so the label text is filled in at once.
            colorSlider = new JSlider(4,256);
            colorSlider.setMinorTickSpacing(4);
            colorSlider.setSnapToTicks(true);
            colorSlider.addChangeListener(changeListener);
            colorSlider.setValue(256);
            flow.add(colorLabel);
            flow.add(colorSlider);
            c.gridy++;
            add(flow,c);
            
            c.gridy++;
            // The field is reassigned here; the first panel stays in the layout, but
            // buttonListener now reaches this one. The override passes setEnabled on to each child
            // JComponent, which is how the label and combo box get greyed out with the panel.
            flow = new JPanel(new FlowLayout()) {
                public void setEnabled(boolean b) {
                    Component[] components = getComponents();
                    for (int i = 0; i < components.length; i++) {
                        if (components[i] instanceof JComponent) {
                            ((JComponent)components[i]).setEnabled(b);
                        }
                    }
                }
            };
            String s = strings.get("GatherColors1")+" ";
            flow.add(new JLabel(s));
            comboBox = new JComboBox();
            comboBox.addItem(strings.get("GatherColorsSingle"));
            comboBox.addItem(strings.get("GatherColorsSecond"));
            comboBox.addItem(strings.get("GatherColorsThird"));
            comboBox.addItem(strings.get("GatherColorsFourth"));
            comboBox.addItem(strings.get("GatherColorsFifth"));
            comboBox.addItem(strings.get("GatherColorsTenth"));
            flow.add(comboBox);
            flow.add(new JLabel(strings.get("GatherColors2")));
            add(flow,c);
            
            c.gridy ++;
            diffusion = new JCheckBox(strings.get("UseDiffusionCheckbox"),false);
            add(diffusion,c);
            
            c.gridy++;
            add(new JSeparator(SwingConstants.HORIZONTAL),c);
            
            loopForever = new JRadioButton(strings.get("LoopForeverButton"));
            loopOnce = new JRadioButton(strings.get("LoopOnceButton"));
            loopButton = new JRadioButton(strings.get("Loop1")+" ");
            ButtonGroup bg = new ButtonGroup();
            bg.add(loopForever);
            bg.add(loopOnce);
            bg.add(loopButton);
            JPanel loopFlow1 = new JPanel(new FlowLayout());
            JPanel loopFlow2 = new JPanel(new FlowLayout());
            c.gridy ++;            
            add(new JLabel(strings.get("LoopingOptions")),c);
            c.gridy ++;
            add(loopFlow1,c);
            c.gridy ++;
            add(loopFlow2,c);

            // Custom loop count from 1 to 65535 in steps of 1, starting at 1.
            loopCount = new JSpinner(new SpinnerNumberModel(1,1,65535,1));
            loopFlow1.add(loopOnce);
            loopFlow1.add(loopForever);
            loopFlow2.add(loopButton);
            loopFlow2.add(loopCount);
            loopFlow2.add(new JLabel(" "+strings.get("Loop2")));
        }
        
        grays.addActionListener(buttonListener);
        basic.addActionListener(buttonListener);
        optimized.addActionListener(buttonListener);
        
        // initialize
        settingsName = "default";
        // settingsName must be set before load(), since every preference key is built from it.
        load();
    }
    protected String getRevertText() { return null; }
    
    /**
     * Always reports unsaved changes.
     */
    public boolean isDirty() { return true; }
    
    public boolean save() {
        prefs.setBoolean(settingsName+".gifAnimationExport.grays",grays.isSelected());
        prefs.setBoolean(settingsName+".gifAnimationExport.basic",basic.isSelected());
        prefs.setBoolean(settingsName+".gifAnimationExport.optimized",optimized.isSelected());
        prefs.setInt(settingsName+".gifAnimationExport.colors",colorSlider.getValue());
        prefs.setBoolean(settingsName+".gifAnimationExport.diffusion",diffusion.isSelected());
        // Loop count is stored as one int: 1 means play once, 65535 means loop forever, anything
        // else is the custom count. A custom count of 1 or 65535 is therefore reloaded as the once
        // or forever button.
        if (loopButton.isSelected()) {
            prefs.setInt(settingsName+".gifAnimationExport.loop",((Number)loopCount.getValue()).intValue());
        } else if (loopOnce.isSelected()) {
            prefs.setInt(settingsName+".gifAnimationExport.loop",1);
        } else if (loopForever.isSelected()) {
            prefs.setInt(settingsName+".gifAnimationExport.loop",65535);
        }
        // Maps the combo index to a frame count: indices 0 to 4 give 1 to 5 frames, index 5 gives
        // 10. With no selection (index -1) it stays at 1.
        int frames = 1;
        if (comboBox.getSelectedIndex()==0) { frames = 1; }
        if (comboBox.getSelectedIndex()==1) { frames = 2; }
        if (comboBox.getSelectedIndex()==2) { frames = 3; }
        if (comboBox.getSelectedIndex()==3) { frames = 4; }
        if (comboBox.getSelectedIndex()==4) { frames = 5; }
        if (comboBox.getSelectedIndex()==5) { frames = 10; }
        prefs.setInt(settingsName+".gifAnimationExport.colorFromFrames",frames);
        return true;
    }
    
    public void load() {
        grays.setSelected(prefs.getBoolean(settingsName+".gifAnimationExport.grays",false));
        basic.setSelected(prefs.getBoolean(settingsName+".gifAnimationExport.basic",false));
        optimized.setSelected(prefs.getBoolean(settingsName+".gifAnimationExport.optimized",true));
        colorSlider.setValue(prefs.getInt(settingsName+".gifAnimationExport.colors",256));
        diffusion.setSelected(prefs.getBoolean(settingsName+".gifAnimationExport.diffusion",false));
        // A missing key defaults to 65535, so the form starts on loop forever.
        int i = prefs.getInt(settingsName+".gifAnimationExport.loop",65535);
        if (i==1) loopOnce.setSelected(true);
        else if (i==65535) loopForever.setSelected(true);
        else {
            loopButton.setSelected(true);
            loopCount.setValue(new Integer(i));
        }
        // Inverse of the mapping in save(): a stored value outside 1 to 5 and 10, such as 7, falls
        // back to index 0 (single frame).
        int p = prefs.getInt(settingsName+".gifAnimationExport.colorFromFrames",1);
        int c = 0;
        if (p == 1) { c = 0; }
        if (p == 2) { c = 1; }
        if (p == 3) { c = 2; }
        if (p == 4) { c = 3; }
        if (p == 5) { c = 4; }
        if (p == 10) { c = 5; }
        comboBox.setSelectedIndex(c);
        // Runs last so label text, slider enablement and the gather-colors row reflect the palette
        // just loaded rather than the previous one.
        buttonListener.actionPerformed(null);
    }
    /**
     * Switching the settings name discards unsaved widget values, because load() overwrites every
     * control from the new keys.
     */
    public void setSettings(String name) { settingsName = name; load(); }
    public String getSettings() { return settingsName; }
}
