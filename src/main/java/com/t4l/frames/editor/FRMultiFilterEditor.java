/*
 * Edits one combined image filter (chroma key, lightness, brightness, contrast, saturation, hue,
 * sharpen) on the selected images and groups of a window. A compact SimplePanel holds an on/off
 * checkbox and an edit button. A DetailedPanel reads the MultiFilter from the leading selection
 * into sliders and writes changes back as a SetImageFilterAction performed through the document's
 * action manager. Changes never touch the member's filter directly: a clone is edited and then
 * swapped into the member's filter array. When the document manager reports a
 * SetFilterActiveAction or SetImageFilterAction, both panels reload, and the press time of the
 * last mouse or key gesture travels with every action as eventKey.
 */
package com.t4l.frames.editor;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.job.JobManager;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.ColorObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  This is editor panel for new t4l filters
 * 
 */
public class FRMultiFilterEditor extends Editor 
{
    /**
     * Source of the localized labels and tips, looked up by keys such as "FILTER_DISPLAY_NAME";
     * being a field initializer, it is already set when the constructor builds the panels.
     */
    Strings strings = Frames.editorStrings;
    
    /**
     * Timestamp, as a Long, of the most recent mouse or key press on one of the detailed panel's
     * controls; null until the first press. Every SetImageFilterAction and SetFilterActiveAction
     * built here is given it, so all actions produced during one drag carry the same key.
     */
    Object eventKey;
    
    /**
     * On press, records the event time in eventKey and sets the background JobManager inactive; on
     * release, sets it active again, so background jobs are held back only while a control is held
     * down.
     */
    MouseListener eventKeyMouseListener = new MouseAdapter()
    {
        public void mousePressed(final MouseEvent e)
        {
            eventKey = new Long(e.getWhen());
            JobManager.background.setActive(false, true);
        }
        
        public void mouseReleased(final MouseEvent e)
        {
            JobManager.background.setActive(true, true);
        }
    };
    
    /**
     * Keyboard counterpart of the mouse listener: keyPressed refreshes eventKey and pauses
     * background jobs, keyReleased resumes them.
     */
    KeyListener eventKeyKeyListener = new KeyAdapter()
    {
        public void keyPressed(final KeyEvent e)
        {
            eventKey = new Long(e.getWhen());
            JobManager.background.setActive(false, true);
        }
        
        public void keyReleased(final KeyEvent e)
        {
            JobManager.background.setActive(true, true);
        }
    };
    
    /**
     * Fields frw and displayer must be set before the panels are built, because the DetailedPanel
     * constructor calls editor.displayer.addChangeListener and reads the strings through the
     * editor.
     */
    public FRMultiFilterEditor(FRWindow f, EditingPanel ep)
    {
        super(f.getSelectionModel());
        this.frw = f;
        displayer = ep;
        
        selectionModel = f.getSelectionModel();
        // Reloads both panels after a filter on/off change or a filter replacement reaches the
        // document manager; any other action source is ignored.
        f.getDocumentManager().addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                Object src = e.getSource();
                if(src instanceof SetFilterActiveAction || (src instanceof SetImageFilterAction))
                        updatePanel();
            }
        });
        // The detailed panel registered here is the live one (liveUpdate true); the menu dialog
        // builds its own non-live instance in updateObjectMenu.
        simplePanel = new SimplePanel(this);
        detailedPanel = new DetailedPanel(this, true);
        displayer.registerPanel(detailedPanel, "multifilter", strings.get("FILTER_DISPLAY_NAME"));
    }
    
    /**
     * One-row panel: a checkbox that switches the filter on or off for the selection and a button
     * that loads and shows the detailed panel.
     */
    static class SimplePanel extends JPanel
    {
        JCheckBox filterLabel;
        JButton editButton;
        
        /**
         Set while load() updates the controls, so that the
         resulting events don't update the filter
         */
        boolean adjustingControls;
        
        ItemListener itemListener;
        ActionListener actionListener;
        
        /**
         * Owning editor; the nested class is static, so selection, strings, displayer and the
         * detailed panel are all reached through it.
         */
        final FRMultiFilterEditor outer;
        
        /**
         * Syncs the checkbox with isFilterActive. setSelected fires item events but not action
         * events, so the action listener, which does the real work, is not triggered by this call.
         */
        public void load()
        {
            adjustingControls = true;
            filterLabel.setSelected(outer.isFilterActive());
            adjustingControls = false;
        }
        
        public SimplePanel(FRMultiFilterEditor editor)
        {
            super(new GridBagLayout());
            outer = editor;
            adjustingControls = false;
            itemListener = new ItemListener()
            {
                public void itemStateChanged(final ItemEvent e)
                {
                    if(adjustingControls)
                        return;
                }
            };
            actionListener = new ActionListener()
            {
                public void actionPerformed(final ActionEvent e)
                {
                    Object src = e.getSource();
                    // The detailed panel is reloaded before it is shown so its sliders reflect the
                    // current leading selection rather than the last one loaded.
                    if(src == editButton)
                    {
                        outer.detailedPanel.load();
                        outer.displayer.showPanel(outer.detailedPanel, "multifilter", outer.strings.get("FILTER_DISPLAY_NAME"));
                    }
                    else if(src == filterLabel)
                    {
                        // A click performs a SetFilterActiveAction carrying the checkbox's new
                        // state and the current eventKey.
                        outer.setFilterActive(filterLabel.isSelected());
                    }
                }
            };
            editButton = new JButton(editor.strings.get("FILTER_EDIT_BUTTON"));
            editButton.setToolTipText(editor.strings.get("FILTER_EDIT_BUTTON_TIP"));
            editButton.setFont(preferedFont);
            // Only when usingMac is set does the edit button get a PadButtonUI and lose its
            // border.
            if(usingMac)
            {
                editButton.setUI(new PadButtonUI());
                editButton.setBorder(null);
            }
            editButton.setText(editor.strings.get("FILTER_EDIT_BUTTON"));
            // Checkbox in column 0 anchored west and edit button in column 1 anchored east; both
            // columns have weight 1, so spare width is shared between them.
            GridBagConstraints c = new GridBagConstraints();
            
            c.fill = c.NONE;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.anchor = c.WEST;
            
            c.insets = normalInsets;
            
            filterLabel = new JCheckBox(editor.strings.get("FILTER_DISPLAY_NAME"));
            filterLabel.setToolTipText(editor.strings.get("FILTER_DISPLAY_TIP"));
            add(filterLabel, c);
            
            c.gridx++;
            c.anchor = c.EAST;
            c.fill = c.NONE;
            add(editButton, c);
            
            editButton.addActionListener(actionListener);
            filterLabel.addActionListener(actionListener);
            
            Editor.setFont(this, preferedFont, null);
        }
           
    }
    
    SimplePanel simplePanel;
    DetailedPanel detailedPanel;
    
    /**
     * The panel that pops up with more info about the filter
     */
    static class DetailedPanel extends SaveablePanel
    {
        /**
         * Raised by load() while it sets controls from code; both listeners return early when it
         * is above zero, so those programmatic changes are not performed as new actions. A counter
         * rather than a flag allows nested increments.
         */
        int adjustingControls;
        /**
         * True for the registered side panel, where every control change is performed at once;
         * false for the menu dialog, where on/off and slider values are applied only by save().
         * Also decides whether the eyedropper button is shown.
         */
        boolean liveUpdate;
        
        JLabel filterLabel;
        JRadioButton onButton;
        JRadioButton offButton;
        FloatSlider chromaAmountSlider;
        FloatSlider lightnessSlider;
        FloatSlider brightnessSlider;
        FloatSlider contrastSlider;
        FloatSlider saturateSlider;
        FloatSlider hueSlider;
        FloatSlider sharpenSlider;
        JButton resetButton;
        ToolbarButton eyedropperButton;
        JCheckBox chromaCheckBox;
        
        JLabel chromaColorLabel;
        JLabel chromaAmontLabel;
        JLabel lightnessLabel;
        JLabel brightnessLabel;
        JLabel contrastLabel;
        JLabel saturateLabel;
        JLabel hueLabel;
        JLabel sharpenLabel;
        
        JSeparator chromaSep;
        
        Observer colorWellObserver;
        ChangeListener changeListener;
        ActionListener actionListener;
        
        /**
         * Last filter found or created by getFilter; each call overwrites it.
         */
        MultiFilter filter;
        final FRMultiFilterEditor outer;
        
        /**
         * Returns the first MultiFilter in the leading member's real filter array, or a new one
         * marked as chroma defaults when the array is null, empty or holds none. A found filter
         * belongs to the member, so every caller clones it before changing it. Returns null with
         * no leading selection; a leading selection that is not a VisualMember throws
         * ClassCastException.
         */
        public MultiFilter getFilter()
        {
            VisualMember m = (VisualMember)(outer.selectionModel.getLeadingSelection());
            if(m == null)
                return null;
            ImageFilter[] mf = m.getRealImageFilter();    
            if(mf == null || mf.length == 0)
            {
                filter = new MultiFilter();
                filter.setChromaDefaults(true);
            }
            else
            {    
                boolean found = false;
                for(int i = 0; i < mf.length; i++)
                {
                    if(mf[i] instanceof MultiFilter)
                    {
                        filter = (MultiFilter)mf[i];
                        found = true;
                        break;
                    }
                }
                if(!found)
                {
                    filter = new MultiFilter();
                    filter.setChromaDefaults(true);
                }
            }
            // Applies to found filters as well as new ones: any filter flagged as chroma defaults
            // is passed with the member's root filters to Chromakey.replaceChromaValues before
            // being returned.
            if(filter.isChromaDefaults())
                Chromakey.replaceChromaValues(m.getRootImageFilter(), new ImageFilter[] { filter });
            return filter;
        }
        
        /**
         * Decides the chroma-defaults flag of the given filter, builds the member's new filter
         * array and performs one SetImageFilterAction over the whole selection, not just the
         * leading member. Examples: real filters [A, M, B] with M a MultiFilter become [A, filter,
         * B]; [A, B] becomes [A, B, filter]; null or empty becomes [filter]. makeActionTransparent
         * is true only when save() has already performed an on/off action in the same save.
         */
        public void updateFilter(MultiFilter filter, boolean makeActionTransparent)
        {
            VisualMember m = (VisualMember)(outer.selectionModel.getLeadingSelection());
            // if we find a filter inside of this object that it equals
            // then we are using chroma defaults...
            filter.setChromaDefaults(false);
            // The flag ends up true only if some Chromakey or MultiFilter among the root filters
            // reports chromaEquals with the new filter; a null root array leaves it false.
            ImageFilter[] rf = m.getRootImageFilter();
            if(rf != null)
            {
                for(int i = 0; i < rf.length; i++)
                {
                    if(rf[i] instanceof Chromakey)
                    {
                        Chromakey c = (Chromakey)(rf[i]);
                        if(c.chromaEquals(filter))
                        {
                            filter.setChromaDefaults(true);
                            break;
                        }
                    }
                    else if(rf[i] instanceof MultiFilter)
                    {
                        MultiFilter c = (MultiFilter)(rf[i]);
                        if(c.chromaEquals(filter))
                        {
                            filter.setChromaDefaults(true);
                            break;
                        }
                    }
                }
            }
            ImageFilter[] mf = m.getRealImageFilter();
            
            if(mf == null || mf.length == 0)
            {
                mf = new ImageFilter[] { filter };
            }
            else // this is not a default, we took it from the object
            {
                boolean found = false;
                for(int i = 0; i < mf.length; i++)
                {
                    if(mf[i] instanceof MultiFilter)
                    {
                        mf[i] = filter;
                        found = true;
                        break;
                    }
                }
                if(!found)  // just add this to be last
                {
                    ImageFilter[] nf = new ImageFilter[mf.length+1];
                    for(int i = 0; i < mf.length; i++)
                        nf[i] = mf[i];
                    nf[nf.length-1] = filter;
                    mf = nf;
                }
            }
            
            DocumentEditor docEditor = outer.frw.getDocumentEditor();
            // Failures while building or performing the action are printed and not rethrown, so a
            // failed edit leaves the caller running.
            try
            {
                SetImageFilterAction action = new SetImageFilterAction(docEditor, outer.selectionModel.getSelection(), 
                                                                       mf, outer.eventKey);
                if(makeActionTransparent)
                    action.setTransparent(true);
                docEditor.getActionManager().perform(action);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
        public DetailedPanel(final FRMultiFilterEditor editor, boolean liveUpdate)
        {
            outer = editor;
            adjustingControls = 0;
            
            filterLabel = new JLabel(editor.strings.get("FILTER_ON_OFF_LABEL"));
            onButton = new JRadioButton(editor.strings.get("FILTER_ON_BUTTON"));
            offButton = new JRadioButton(editor.strings.get("FILTER_OFF_BUTTON"));

            // Every slider spans -1 to 1; 0 is the value that load() starts from and that reset
            // writes.
            chromaAmountSlider = new FloatSlider(-1.0F, 1.0F);
            lightnessSlider = new FloatSlider(-1.0F, 1.0F);
            brightnessSlider = new FloatSlider(-1.0F, 1.0F);
            contrastSlider = new FloatSlider(-1.0F, 1.0F);
            saturateSlider = new FloatSlider(-1.0F, 1.0F);
            hueSlider = new FloatSlider(-1.0F, 1.0F);
            sharpenSlider = new FloatSlider(-1.0F, 1.0F);
            
            resetButton = new JButton(editor.strings.get("FILTER_RESET_LABEL"));
            eyedropperButton = new ToolbarButton(Tech4Learning.getIcon("images/eyedropper.gif"), null, null);
            chromaCheckBox = new JCheckBox(editor.strings.get("FILTER_CHROMA_LABEL"));
            
            chromaColorLabel = new JLabel(editor.strings.get("FILTER_CHROMA_COLOR_LABEL") + ":");
            chromaAmontLabel = new JLabel(editor.strings.get("FILTER_CHROMA_TOLERANCE_LABEL") + ":");
            
            lightnessLabel = new JLabel(editor.strings.get("FILTER_LIGHTNESS_LABEL") + ":");
            brightnessLabel = new JLabel(editor.strings.get("FILTER_BRIGHTNESS_LABEL") + ":");
            contrastLabel = new JLabel(editor.strings.get("FILTER_CONTRAST_LABEL") + ":");
            saturateLabel = new JLabel(editor.strings.get("FILTER_SATURATE_LABEL") + ":");
            hueLabel = new JLabel(editor.strings.get("FILTER_HUE_LABEL") + ":");
            sharpenLabel = new JLabel(editor.strings.get("FILTER_SHARPEN_LABEL") + ":");
            
            chromaSep = new JSeparator(SwingConstants.HORIZONTAL);
            
            // Reacts to colour updates only while the canvas is in eyedropper mode: clones the
            // current filter, turns chroma keying on with the picked colour, leaves eyedropper
            // mode, unregisters itself and performs the change. It calls updateFilter directly,
            // whatever liveUpdate is.
            colorWellObserver = new Observer()
            {
                public void update(Observable observable, Object arg)
                {
                    VisualCanvasPanel vcp = outer.frw.getVisualCanvasPanel();
                    int mode = vcp.getMode();
                    if(mode == VisualCanvasPanel.EYEDROPPER_MODE)
                    {
                        // the picked color becomes the chroma key color
                        Paint p = ColorObservable.immediate.getColor();
                        // A Paint that is not a plain Color, such as a gradient, is rejected with
                        // an IllegalArgumentException thrown out of update.
                        if(!(p instanceof Color))
                            throw new IllegalArgumentException("Cannot set the Chroma Key color to a Paint.");
                        MultiFilter f = getFilter();
                        if(f != null)
                        {
                            try
                            {
                                f = (MultiFilter)(f.clone());
                                f.setChromaKeying(true);
                                f.setChromaKeyColor((Color)p);
                                    
                                // The mode is reset and the observer removed before the action is
                                // performed; load() registers the observer again on the next
                                // reload, and Observable.addObserver ignores an observer already
                                // present, so it is never registered twice.
                                vcp.setMode(VisualCanvasPanel.NO_MODE, false);
                                ColorObservable.immediate.deleteObserver(colorWellObserver);
                            
                                updateFilter(f, false);
                            }
                            catch(CloneNotSupportedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            
            // Turns any slider or chroma checkbox change into a full update: a clone of the
            // current filter receives every control's value and is performed at once. It does
            // nothing while load() is adjusting controls or in the non-live dialog. Each step of a
            // drag becomes its own action, all sharing the eventKey recorded at the press.
            changeListener = new ChangeListener()
            {
                public void stateChanged(final ChangeEvent e)
                {
                    if(adjustingControls > 0 || liveUpdate == false)
                        return;
                    
                    Object src = e.getSource();
                    
                    try
                    {
                        // With no leading selection getFilter returns null and the clone call
                        // throws; the catch below prints the exception and nothing is performed.
                        MultiFilter f = (MultiFilter)((getFilter()).clone());
                        f.setChromaKeying(chromaCheckBox.isSelected());
                        
                        // The tolerance slider is usable only while chroma keying is on.
                        chromaAmountSlider.setEnabled(f.isChromaKeying());
                        f.setChromaRange(chromaAmountSlider.getFloatValue());
                        f.setLightness(lightnessSlider.getFloatValue());
                        f.setBrightness(brightnessSlider.getFloatValue());
                        f.setContrast(contrastSlider.getFloatValue());
                        f.setSaturate(saturateSlider.getFloatValue());
                        f.setHue(hueSlider.getFloatValue());
                        f.setSharpen(sharpenSlider.getFloatValue());
                        updateFilter(f, false);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
            
            actionListener = new ActionListener()
            {
                public void actionPerformed(final ActionEvent e)
                {
                    if(adjustingControls > 0)
                        return;

                    Object src = e.getSource();
                    if(src == onButton)
                    {
                        // In the dialog the on/off buttons only move the radio selection; save()
                        // compares it with the member's state and applies it.
                        if(liveUpdate)
                            outer.setFilterActive(true);
                    }
                    else if(src == offButton)
                    {
                        if(liveUpdate)
                            outer.setFilterActive(false);
                    }
                    else if(src == eyedropperButton)
                    {
                        VisualCanvasPanel vcp = outer.frw.getVisualCanvasPanel();
                        int mode = vcp.getMode();
                        // Toggles eyedropper mode. The observer is added in both directions, and
                        // because Observable ignores a duplicate, repeated clicks do not stack
                        // registrations.
                        if(mode != VisualCanvasPanel.EYEDROPPER_MODE)
                            vcp.setMode(VisualCanvasPanel.EYEDROPPER_MODE, false);
                        else
                            vcp.setMode(VisualCanvasPanel.NO_MODE, false);
                            
                        ColorObservable.immediate.addObserver(colorWellObserver);
                    }
                    else if(src == resetButton)
                    {
                        // Zeroes the six adjustments on a clone while keeping its chroma settings,
                        // moves the sliders to match, and performs the result only in live mode;
                        // in the dialog only the sliders change until save(). Any exception here,
                        // such as no leading selection, is dropped silently.
                        try
                        {
                            MultiFilter f = (MultiFilter)((getFilter()).clone());
                            f.setLightness(0);
                            f.setBrightness(0);
                            f.setContrast(0);
                            f.setSaturate(0);
                            f.setHue(0);
                            f.setSharpen(0);
                            lightnessSlider.setFloatValue(f.getLightness());
                            brightnessSlider.setFloatValue(f.getBrightness());
                            contrastSlider.setFloatValue(f.getContrast());
                            saturateSlider.setFloatValue(f.getSaturate());
                            hueSlider.setFloatValue(f.getHue());
                            sharpenSlider.setFloatValue(f.getSharpen());
                            if(liveUpdate)
                                updateFilter(f, false);
                        }
                        catch(Exception ex) {}
                    }
                }
            };
                    
            // The listeners above capture the constructor argument of the same name, so they see
            // the same value as this field.
            this.liveUpdate = liveUpdate;
            // Any change reported by the displayer takes the canvas out of eyedropper mode.
            editor.displayer.addChangeListener(new ChangeListener()
            {
                public void stateChanged(final ChangeEvent e)
                {
                    VisualCanvasPanel vcp = outer.frw.getVisualCanvasPanel();
                    if(vcp.getMode() == VisualCanvasPanel.EYEDROPPER_MODE)
                        vcp.setMode(VisualCanvasPanel.NO_MODE, false);
                }
            });
            
            // Holds the chroma checkbox and, only in live mode, the eyedropper button; the dialog
            // has no colour picker.
            JToolBar weeToolbar = new JToolBar();
            weeToolbar.setFloatable(false);
            weeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
            weeToolbar.add(chromaCheckBox);
            if(liveUpdate)
                weeToolbar.add(eyedropperButton);
            chromaCheckBox.setOpaque(false);
            
            // gui
            
            setLayout(new GridBagLayout());
            // Column 0 holds labels and column 1 sliders. Rows: 0 on/off, 1 separator, 2 chroma
            // toolbar, 3 tolerance, 4 chroma separator, 5 to 10 lightness, brightness, contrast,
            // saturation, hue and sharpen, 11 reset button.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1.0;
            c.fill = c.NONE;
            c.insets = new Insets(1, 3, 1, 3);
            
            c.anchor = c.WEST;
            c.fill = c.NONE;
            add(filterLabel, c);
            
            c.gridx++;
            
            JPanel topRow = new JPanel(new GridBagLayout());
            add(topRow, c);
            
            c.gridx = 0;
            c.gridy++;
            c.gridwidth = c.REMAINDER;
            c.fill = c.BOTH;
            add(new JSeparator(), c);
            
            c.gridy++;
            c.gridwidth = 2;
            add(weeToolbar, c);
            
            c.gridy++;
            c.gridwidth = 1;
            add(chromaAmontLabel, c);
            
            c.gridy++;
            c.gridwidth = 2;
            c.fill = c.HORIZONTAL;
            c.insets = new Insets(10, 3, 10, 3);
            add(chromaSep, c);
            
            c.gridy++;
            c.fill = c.NONE;
            c.gridwidth = 1;
            c.insets = new Insets(1, 3, 1, 3);
            add(lightnessLabel, c);
            
            c.gridy++;
            add(brightnessLabel, c);
            
            c.gridy++;
            add(contrastLabel, c);
            
            c.gridy++;
            add(saturateLabel, c);
            
            c.gridy++;
            add(hueLabel, c);
            
            c.gridy++;
            add(sharpenLabel, c);
            
            c.gridx++;
            c.weightx = 1.0;
            
            c.gridy = 2;
            // Every slider gets the lightness slider's preferred height with its width pinned to
            // 100, so the column's final width comes from its weight rather than from slider
            // defaults.
            Dimension d = lightnessSlider.getPreferredSize();
            d.width = 100;
            
            c.weightx = 1.0;
            
            chromaAmountSlider.setPreferredSize(d);
            lightnessSlider.setPreferredSize(d);
            brightnessSlider.setPreferredSize(d);
            contrastSlider.setPreferredSize(d);
            saturateSlider.setPreferredSize(d);
            hueSlider.setPreferredSize(d);
            sharpenSlider.setPreferredSize(d);
            
            c.gridy++;
            c.fill = c.HORIZONTAL;
            add(chromaAmountSlider, c);
            
            // Row 4 is skipped because it belongs to the chroma separator, keeping each slider
            // level with its label.
            c.gridy++;
            
            c.gridy++;
            add(lightnessSlider, c);
            
            c.gridy++;
            add(brightnessSlider, c);
            
            c.gridy++;
            add(contrastSlider, c);
            
            c.gridy++;
            add(saturateSlider, c);
            
            c.gridy++;
            add(hueSlider, c);
            
            c.gridy++;
            add(sharpenSlider, c);
            
            c.gridy++;
            c.gridx = 0;
            c.fill = c.NONE;
            c.anchor = c.CENTER;
            c.gridwidth = 2;
            add(resetButton, c);
            
            // The group makes the on and off buttons mutually exclusive.
            ButtonGroup bg = new ButtonGroup();
            bg.add(onButton);
            bg.add(offButton);
            
            // Each slider first records eventKey through the mouse and key listeners and then
            // reports value changes to changeListener; the mouse listener is added with
            // addMouseListenerFirst rather than addMouseListener.
            MiscAWT.addMouseListenerFirst(lightnessSlider, editor.eventKeyMouseListener);
            lightnessSlider.addKeyListener(editor.eventKeyKeyListener);
            lightnessSlider.addChangeListener(changeListener);
            
            MiscAWT.addMouseListenerFirst(brightnessSlider, editor.eventKeyMouseListener);
            brightnessSlider.addKeyListener(editor.eventKeyKeyListener);
            brightnessSlider.addChangeListener(changeListener);
            
            MiscAWT.addMouseListenerFirst(contrastSlider, editor.eventKeyMouseListener);
            contrastSlider.addKeyListener(editor.eventKeyKeyListener);
            contrastSlider.addChangeListener(changeListener);
            
            MiscAWT.addMouseListenerFirst(saturateSlider, editor.eventKeyMouseListener);
            saturateSlider.addKeyListener(editor.eventKeyKeyListener);
            saturateSlider.addChangeListener(changeListener);
            
            MiscAWT.addMouseListenerFirst(hueSlider, editor.eventKeyMouseListener);
            hueSlider.addKeyListener(editor.eventKeyKeyListener);
            hueSlider.addChangeListener(changeListener);
            
            MiscAWT.addMouseListenerFirst(sharpenSlider, editor.eventKeyMouseListener);
            sharpenSlider.addKeyListener(editor.eventKeyKeyListener);
            sharpenSlider.addChangeListener(changeListener);
            
            onButton.addActionListener(actionListener);
            offButton.addActionListener(actionListener);
            resetButton.addActionListener(actionListener);
            
            // The reset button, chroma checkbox and eyedropper button take the eventKey listeners
            // through plain addMouseListener.
            resetButton.addMouseListener(editor.eventKeyMouseListener);
            resetButton.addKeyListener(editor.eventKeyKeyListener);
            
            chromaCheckBox.addMouseListener(editor.eventKeyMouseListener);
            chromaCheckBox.addKeyListener(editor.eventKeyKeyListener);
            chromaCheckBox.addChangeListener(changeListener);
            
            MiscAWT.addMouseListenerFirst(chromaAmountSlider, editor.eventKeyMouseListener);
            chromaAmountSlider.addKeyListener(editor.eventKeyKeyListener);
            chromaAmountSlider.addChangeListener(changeListener);
            
            eyedropperButton.addActionListener(actionListener);
            eyedropperButton.addMouseListener(editor.eventKeyMouseListener);
            eyedropperButton.addKeyListener(editor.eventKeyKeyListener);
            
            Editor.setFont(this, preferedFont, null);
            
            
            // The constraints are reused for topRow: on at column 1, off at column 2, and an empty
            // panel of weight 1 at column 3 that takes the spare width, pushing both buttons left.
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1.0;
            c.fill = c.NONE;
            c.anchor = c.WEST;
            
            c.gridx = 1;
            c.gridheight = 1;
            c.gridwidth = 1;
            topRow.add(onButton, c);
            c.gridx++;
            topRow.add(offButton, c);
            c.gridx++;
            c.weightx = 1.0;
            topRow.add(new JPanel(), c);
            
            onButton.setToolTipText(editor.strings.get("FILTER_ON_BUTTON_TIP"));
            offButton.setToolTipText(editor.strings.get("FILTER_OFF_BUTTON_TIP"));
            chromaCheckBox.setToolTipText(editor.strings.get("FILTER_CHROMA_LABEL_TIP"));
            eyedropperButton.setToolTipText(editor.strings.get("FILTER_CHROMA_COLOR_TIP"));
            chromaAmountSlider.setToolTipText(editor.strings.get("FILTER_CHROMA_TOLERANCE_TIP"));
            resetButton.setToolTipText(editor.strings.get("FILTER_RESET_BUTTON_TIP"));
            lightnessSlider.setToolTipText(editor.strings.get("FILTER_LIGHTNESS_TIP"));
            brightnessSlider.setToolTipText(editor.strings.get("FILTER_BRIGHTNESS_TIP"));
            contrastSlider.setToolTipText(editor.strings.get("FILTER_CONTRAST_TIP"));
            saturateSlider.setToolTipText(editor.strings.get("FILTER_SATURATE_TIP"));
            hueSlider.setToolTipText(editor.strings.get("FILTER_HUE_TIP"));
            sharpenSlider.setToolTipText(editor.strings.get("FILTER_SHARPEN_TIP"));
        }
        
        /**
         * Fills the controls from getFilter with adjustingControls raised, so none of the changes
         * made here are performed. Sliders are zeroed first, so with no leading selection every
         * slider shows 0 and the tolerance slider stays disabled. The radios and the enabled state
         * follow isFilterActive.
         */
        public void load()
        {
            adjustingControls++;
            
            // Registered on every load; duplicates are ignored by Observable, so repeated reloads
            // leave a single registration.
            ColorObservable.immediate.addObserver(colorWellObserver);
            MultiFilter f = getFilter();
            chromaAmountSlider.setEnabled(true);
            chromaAmountSlider.setFloatValue(0);
            chromaAmountSlider.setEnabled(false);
            lightnessSlider.setFloatValue(0);
            brightnessSlider.setFloatValue(0);
            contrastSlider.setFloatValue(0);
            saturateSlider.setFloatValue(0);
            hueSlider.setFloatValue(0);
            sharpenSlider.setFloatValue(0);
            if(f != null)
            {
                chromaCheckBox.setSelected(f.isChromaKeying());
                chromaAmountSlider.setFloatValue(f.getChromaRange());
                chromaAmountSlider.setEnabled(f.isChromaKeying());
                lightnessSlider.setFloatValue(f.getLightness());
                brightnessSlider.setFloatValue(f.getBrightness());
                contrastSlider.setFloatValue(f.getContrast());
                saturateSlider.setFloatValue(f.getSaturate());
                hueSlider.setFloatValue(f.getHue());
                sharpenSlider.setFloatValue(f.getSharpen());
            }
            onButton.setSelected(outer.isFilterActive());
            offButton.setSelected(!outer.isFilterActive());
            
            // With the filter off, everything except the label and the on/off radios is disabled.
            setControlsEnabled(outer.isFilterActive());
            adjustingControls--;
        }
        
        /**
         * Passes the label and the two radio buttons to MiscAWT.setEnabled as the components to
         * leave out.
         */
        private void setControlsEnabled(boolean b)
        {
            MiscAWT.setEnabled(this, b, new Component[] { filterLabel, onButton, offButton });
        }
        
        /**
         * Reports no pending changes in either mode.
         */
        public boolean isDirty()
        {
            return false;
        }
        
        /**
         * In live mode every change has already been performed, so this returns true at once. In
         * the dialog it performs an on/off action only when the radios differ from the member's
         * state, then always performs the filter action, marked transparent when an on/off action
         * came first. Any exception, such as no leading selection, yields false.
         */
        public boolean save()
        {
            if(liveUpdate)  // already done!
                return true;
            try
            {
                boolean madeOneActionAlready = false;
                if(onButton.isSelected() && (!(outer.isFilterActive())))
                {
                    outer.setFilterActive(true);
                    madeOneActionAlready = true;
                }
                else if(offButton.isSelected() && (outer.isFilterActive()))
                {
                    outer.setFilterActive(false);
                    madeOneActionAlready = true;
                }
                
                // The filter action is performed even when no slider moved, using the same steps
                // as the live change listener.
                MultiFilter f = (MultiFilter)((getFilter()).clone());
                f.setChromaKeying(chromaCheckBox.isSelected());
                
                chromaAmountSlider.setEnabled(f.isChromaKeying());
                f.setChromaRange(chromaAmountSlider.getFloatValue());
                f.setLightness(lightnessSlider.getFloatValue());
                f.setBrightness(brightnessSlider.getFloatValue());
                f.setContrast(contrastSlider.getFloatValue());
                f.setSaturate(saturateSlider.getFloatValue());
                f.setHue(hueSlider.getFloatValue());
                f.setSharpen(sharpenSlider.getFloatValue());
                
                updateFilter(f, madeOneActionAlready);
                return true;
            }
            catch(Exception e)
            {
                return false;
            }

        }
    }
    
    /**
     * Window supplying the document editor, selection model, canvas and capture-mode state.
     */
    FRWindow frw;
    /**
     * Host in which the live detailed panel is registered and shown, and whose change events end
     * eyedropper mode.
     */
    DisplaysPanels displayer;
    SelectionModel selectionModel;
    
    /**
     * Built on the first updateObjectMenu call and reused afterwards, so its listener and dialog
     * panel persist.
     */
    JMenuItem menuItem;
    
    /**
     * Reloads both panels only when shouldShow allows it; otherwise they keep their previous
     * contents.
     */
    public void updatePanel()
    {
        if(!shouldShow())
            return;
        detailedPanel.load();
        simplePanel.load();
    }
    
    /**
     Will add a menu item if the filter can be used for the type
     */
    public void updateObjectMenu(JMenu objectMenu)
    {
        // A separator is added only when the menu already has items, so the filter item never
        // follows a leading separator.
        if(!shouldShow())
            return;
        
        if(objectMenu.getItemCount() > 0)
            objectMenu.addSeparator();
        
        if(menuItem == null)
        {
            menuItem = new JMenuItem(strings.get("FILTER_MENU_ITEM"));
            menuItem.addActionListener(new ActionListener()
            {
                DetailedPanel p;
                
                public void actionPerformed(final ActionEvent e)
                {
                    // The dialog panel is created on first use, kept in the listener, and reloaded
                    // before each showing so it reflects the current selection.
                    if(p == null)
                        p = new DetailedPanel(FRMultiFilterEditor.this, false);
                    p.load();
                    p.showDialog(frw, strings.get("FILTER_DIALOG_NAME"));
                }
            });
        }
        objectMenu.add(menuItem);
    }
    
    /**
     * False in capture mode or when any selected object is not accepted. An empty selection skips
     * the loop and returns true.
     */
    public boolean shouldShow()
    {
        if(frw.isCaptureMode())
            return false;
        
        Object[] obj = getSelectionModel().getSelection();
        for(int i = 0; i < obj.length; i++)
        {
            if(!acceptsObject(obj[i]))
                return false;
        }
        return true;
    }
    
    public JPanel getPanel()
    {
        return simplePanel;
    }
    
    /**
     * Prefers the leading selection; otherwise the first VisualMember in selection order, or null.
     * The detailed panel reads the leading selection directly instead of calling this.
     */
    public VisualMember getMember()
    {
        Object obj = selectionModel.getLeadingSelection();
        if(obj instanceof VisualMember)
            return (VisualMember)obj;
        
        Object[] selection = selectionModel.getSelection();
        for(int i = 0; i < selection.length; i++)
        {
            if(selection[i] instanceof VisualMember)
                return (VisualMember)(selection[i]);
        }
        return null;
    }
    
    /**
     * With no VisualMember selected this returns true, so both panels then show the filter as on.
     */
    public boolean isFilterActive()
    {
        VisualMember m = getMember();
        if(m == null)
            return true;
        return m.isFilterActive();
    }

    /**
     * Builds the action from the document editor, the requested state and eventKey only; any
     * failure while building or performing it is printed, not thrown.
     */
    public void setFilterActive(boolean active)
    {
        try
        {
            SetFilterActiveAction action = new SetFilterActiveAction(frw.getDocumentEditor(), active, eventKey);
            frw.getDocumentEditor().getActionManager().perform(action);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Only VisualImage and VisualGroup instances are accepted; null fails both instanceof tests
     * and returns false.
     */
    public boolean acceptsObject(Object obj)
    {
        if(obj instanceof VisualImage || obj instanceof VisualGroup)
            return true;
        return false;
    }
}
