/*
 * Builds and drives the font panel for the frames editor, which holds a family combo box, a size
 * slider running from 8 to 150 points, and bold and italic check boxes. Listeners on these
 * controls collect every HasFont object in the current selection. They then pass that array to the
 * inherited setFontSize, setFontBold, setFontItalic or setFontFamily call. updatePanel works the
 * other way: it copies the selected font back into the controls with adjustingValues set to true,
 * so the listeners ignore the events this raises. Mouse and key presses on the slider and combo
 * box store their event time in eventKey, which is handed to the size and family calls.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.awt.HasFont;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.FontEditor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FontChooser;
import com.t4l.swing.LabeledSlider;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 UI to edit font settings.
 **/
public class FRFontEditor extends FontEditor
{
            
            Strings strings = Frames.editorStrings;
            SelectionModel selectionModel;
            DocumentManager docManager;
            DisplaysPanels displayer;
  FRWindow frame;
    /**
     * Takes the selection model and document manager from the window both for the superclass and
     * for its own fields, so the SimplePanel listeners read the same selection the superclass
     * works on.
     */
    public FRFontEditor (FRWindow w,DisplaysPanels displayer)
        {
                    super(w.getSelectionModel(),w.getDocumentManager());
            this.selectionModel = w.getSelectionModel();
            this.docManager = w.getDocumentManager();
            this.displayer = displayer;
            this.frame = w;
        }
            /**
             * Capture mode in the window hides this editor outright; otherwise the superclass
             * decides.
             */
            public boolean shouldShow ()
            {
      if (frame.isCaptureMode())
        return false;
      return super.shouldShow();
            }

    /**
     * Set to true by SimplePanel.updatePanel for the whole time it writes to the controls. Both
     * listeners return at once while it is true, so setSelected and setSelectedIndex calls made
     * there never write back to the selection.
     */
    boolean adjustingValues = false;
    /**
     * Stores the press time as a Long. Every slider or combo box change that follows one press
     * therefore carries the same key, until the next press replaces it.
     */
    MouseListener eventKeyMouseListener = new MouseAdapter ()
    {
        public void mousePressed (MouseEvent e)
        {
            eventKey = new Long (e.getWhen());
        }
    };
    
    /**
     * Does the same as the mouse listener for key presses, so keyboard-driven changes get their
     * own key per press.
     */
    KeyListener eventKeyKeyListener = new KeyAdapter ()
    {
        public void keyPressed (KeyEvent e)
        {
            eventKey = new Long (e.getWhen());
        }
    };
    /**
     * Stays null until the first press, so a change made before any press passes null as its key.
     */
    Object eventKey = null;
    
    /**
     Gets the adjustmentPanel for this editor.
     **/
    public JPanel getPanel ()
    {
        // Each call returns the single SimplePanel built when the field initialisers run.
        return simplePanel;
    }
  
  /**
   * Field initialisers run in textual order, so strings and both eventKey listeners are already
   * set when the SimplePanel constructor reads them. Moving this line above them would hand the
   * constructor nulls.
   */
  SimplePanel simplePanel = new SimplePanel(this);
  
    
    

    /**
     All the panels are combined in here.
     **/
    static class SimplePanel extends JPanel
    {
        /**
         * Controls are laid out on a grid. Row 0 holds the font label and combo box, and row 1 the
         * size label and slider. Row 2 holds the slider's value label, and row 3 the style label
         * with bold and italic.
         */
        JComboBox comboBox;
        LabeledSlider slider;
        JCheckBox bold, italic;
        JButton edit;
        
        ChangeListener changeListener;
        ItemListener itemListener;
        
        /**
         * updatePanel reaches the editor through this field; the listeners use the constructor
         * parameter, which is the same object.
         */
        final FRFontEditor fontEditor;
        public SimplePanel (final FRFontEditor editor)
        {
            super (new GridBagLayout());
            fontEditor = editor;
            // Reports itself as not focus traversable, so keyboard traversal skips the combo box.
            comboBox = new JComboBox()
            {
                public boolean isFocusTraversable ()
                {
                    return false;
                }
            };
            
            slider = new LabeledSlider (8.0f,150.0f,false);
            
            bold = new JCheckBox (editor.strings.get("FONT_BOLD_BUTTON"));
            italic = new JCheckBox (editor.strings.get("FONT_ITALIC_BUTTON"));
            
            edit = new JButton (editor.strings.get("FONT_EDIT_BUTTON"));
            
            changeListener = new ChangeListener ()
            {
                public void stateChanged (ChangeEvent e)
                {
                    // Ignores changes while updatePanel is copying the selected font into the
                    // controls.
                    if (editor.adjustingValues)
                        return;
                    
                    Object[] selection = editor.selectionModel.getSelection();
                    
                    // Only slider events are handled here; any other source falls through and does
                    // nothing.
                    if (e.getSource() == slider)
                    {
                        Vector v = new Vector();
                        
                        float f = slider.getFloatValue();
                        
                        // Objects that are not HasFont are skipped, so a mixed selection only
                        // changes its font-bearing items. For example, a text box plus an image
                        // yields a one-element array, and a selection with no HasFont yields an
                        // empty array.
                        for (int i = 0; i  < selection.length; i++)
                            if (selection[i] instanceof HasFont)
                                v.add (selection[i]);
                        editor.setFontSize ((HasFont[]) v.toArray (new HasFont[v.size()]),f,editor.eventKey);
                        
                        return;
                    }
                }
            };
            
            itemListener = new ItemListener ()
            {
                public void itemStateChanged (ItemEvent e)
                {
                    if (editor.adjustingValues)
                        return;
                    
                    // Read before the change is applied, and used only to decide whether focus
                    // goes back to the canvas content panel.
                    DocumentEditor docEditor = editor.docManager.getSelectedDocumentEditor();
                    
                    Object[] selection = editor.selectionModel.getSelection();
                    
                    // One listener serves bold, italic and the combo box. The event source picks
                    // the case, and any source other than the two check boxes is treated as a
                    // family change.
                    if (e.getSource() == bold)
                    {
                        Vector v = new Vector();
                        
                        // The check box's new state is applied to every collected item, whatever
                        // that item's current style.
                        boolean b = bold.isSelected ();
                        
                        for (int i = 0; i  < selection.length; i++)
                            if (selection[i] instanceof HasFont)
                                v.add (selection[i]);
                        editor.setFontBold ((HasFont[]) v.toArray (new HasFont[v.size()]),b);
                        
                        
                        return;
                    }
                    else
                    if (e.getSource() == italic)
                    {
                        Vector v = new Vector();
                        
                        boolean b = italic.isSelected ();
                        
                        for (int i = 0; i  < selection.length; i++)
                            if (selection[i] instanceof HasFont)
                                v.add (selection[i]);
                        editor.setFontItalic ((HasFont[]) v.toArray (new HasFont[v.size()]),b);
                        
                        
                        return;
                    }
                    
                    Vector v = new Vector();
                    
                    // The selected item's toString text is taken as the family name.
                    String s = comboBox.getSelectedItem().toString();
                    
                    for (int i = 0; i  < selection.length; i++)
                        if (selection[i] instanceof HasFont)
                            v.add (selection[i]);
                    editor.setFontFamily ((HasFont[]) v.toArray (new HasFont[v.size()]),s,editor.eventKey);
                    
                  // The family is applied in either case. With no open document editor the method
                  // stops here; otherwise focus moves to the canvas content panel.
                  if (docEditor == null)
                                return;
                    VisualDocumentEditor visualEditor = (VisualDocumentEditor) docEditor;
                    editor.frame.getVisualCanvasPanel().getContentPanel ().requestFocus();
                    
                }
            };
            
            if (usingMac)
            {
                edit.setUI (new PadButtonUI());
                edit.setBorder (null);
            }
            
            edit.setFont (preferedFont);
            comboBox.setFont (preferedFont);
            
            bold.setFont (bold.getFont().deriveFont (Font.BOLD));
            // On Mac the italic label is drawn in Helvetica italic at the check box's current
            // size, instead of a font derived from its own.
            if (usingMac)
            {
                italic.setFont (new Font ("Helvetica",Font.ITALIC,italic.getFont().getSize()));
            }
            else
            {
                italic.setFont (italic.getFont().deriveFont (Font.ITALIC));
            }
            
            // Clicking these controls does not take focus, so focus stays where it was while fonts
            // are adjusted.
            comboBox.setRequestFocusEnabled (false);
            slider.setRequestFocusEnabled (false);
            bold.setRequestFocusEnabled (false);
            italic.setRequestFocusEnabled (false);
            
            // The slider label shows the bare number followed by the localised point suffix.
            slider.setPrefix ("");
            slider.setSuffix (editor.strings.get("FONT_POINT_SUFFIX"));
            
            GridBagConstraints c = new GridBagConstraints();
            
            c.anchor = GridBagConstraints.WEST;
            
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            
            c.insets = normalInsets;
            
            // Row 0 puts the label in column 0; the combo box spans the remaining columns and
            // takes all extra width.
            c.gridwidth = 1;
            add (new JLabel (editor.strings.get("FONT_FONT_LABEL")),c);
            
            c.gridx++;
            
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.insets = normalInsets;
            add (comboBox,c);
            
            
            c.gridy++;
            
            // Row 1 puts the size label across columns 0 and 1, and the slider from column 2 to
            // the end.
            c.gridx = 0;
            c.anchor = GridBagConstraints.WEST;
                c.weightx = 0;
            c.gridwidth = 1;
            c.fill = GridBagConstraints.NONE;
            
            
            c.insets = normalInsets;
            
            c.gridwidth = 2;
            add (new JLabel (editor.strings.get("FONT_SIZE_LABEL")),c);
            
            c.gridx += 2;
            
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = normalInsets;
            
            c.gridwidth = GridBagConstraints.REMAINDER;
            add (slider.getSlider(),c);
            
            // Row 2 keeps gridx at 2 and the remaining width, so the value label sits under the
            // slider with no top inset.
            c.gridy++;
            
            c.insets = new Insets (0,3,3,3);
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            
            add (slider.getLabel(),c);
            
            c.weightx = 0;
            
            c.gridy++;
            
            // Row 3 puts the style label across columns 0 and 1, bold in column 2 and italic in
            // column 3.
            c.gridx = 0;
            c.gridwidth = 1;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            
            c.gridwidth = 2;
            add (new JLabel (editor.strings.get("FONT_STYLE_LABEL")),c);
            
            c.insets = normalInsets;
            
            c.gridwidth = 1;
            c.gridx += 2;
            
            c.fill = GridBagConstraints.HORIZONTAL;
            
            add (bold,c);
            
            c.gridx++;
            
                add (italic,c);
            
            
            // Fonts are loaded before the listeners are attached, so items added while filling the
            // list never reach itemListener.
            FontChooser.initFonts (comboBox,null,null);
            
            comboBox.setRenderer (new FontCellRenderer (comboBox));
            
            comboBox.addItemListener (itemListener);
            slider.addChangeListener (changeListener);
            bold.addItemListener (itemListener);
            italic.addItemListener (itemListener);
            Dimension d = comboBox.getPreferredSize();
            
            
            
            
            // Only the slider and combo box get the eventKey listeners; bold and italic changes
            // are made without a key.
            MiscAWT.addMouseListenerFirst(slider.getSlider(), editor.eventKeyMouseListener);
            slider.addKeyListener(editor.eventKeyKeyListener);
            
            comboBox.addMouseListener(editor.eventKeyMouseListener);
            comboBox.addKeyListener(editor.eventKeyKeyListener);
            
            // Preferred width is fixed at 100 whatever the longest font name. On Mac a preferred
            // height above 100 is cut to 27.
            d.width = 100;
      if ((OSTricks.usingMac) && (d.height > 100))
        d.height = 27;
            comboBox.setPreferredSize (d);
            comboBox.setMinimumSize (d);
            
            d = slider.getPreferredSize();
            d.width = 100;
            slider.setPreferredSize (d);
            
            Editor.setFont (this,preferedFont,null);
            
            
            comboBox.setToolTipText(editor.strings.get("FONT_CHOOSER_TIP"));
            slider.setToolTipText(editor.strings.get("FONT_SIZE_TIP"));
            bold.setToolTipText(editor.strings.get("FONT_BOLD_TIP"));
            italic.setToolTipText(editor.strings.get("FONT_ITALIC_TIP"));        }
        
        /**
         * With no selected font the controls are left as they are.
         */
        public void updatePanel ()
        {
            Font font = fontEditor.getSelectedFont();
            if (font == null)
                return;
            
            
            
            fontEditor.adjustingValues = true;
            
            // Matching runs in three passes over the combo items: a case-insensitive match on
            // getName, then a case-insensitive match on getFontName, then the first item starting
            // with getFontName. If none of them hits, the previous selection stays.
            String name = font.getName();
            
            boolean hit = false;
            
            if (true)
            {
                for (int i = 0; i < comboBox.getItemCount(); i++)
                {
                    String s = comboBox.getItemAt (i).toString();
                    if (s.equalsIgnoreCase (name))
                    {
                        hit = true;
                        comboBox.setSelectedIndex (i);
                        // Pushing i to the item count ends the loop at the first match.
                        i = comboBox.getItemCount ();
                    }
                }
            }
            
            if (!hit)
            {
                name = font.getFontName ();
                for (int i = 0; i < comboBox.getItemCount(); i++)
                {
                    String s = comboBox.getItemAt (i).toString();
                    if (s.equalsIgnoreCase (name))
                    {
                        hit = true;
                        comboBox.setSelectedIndex (i);
                        i = comboBox.getItemCount ();
                    }
                }
            }
            
            if (!hit)
            {
                for (int i = 0; i < comboBox.getItemCount(); i++)
                {
                    String s = comboBox.getItemAt (i).toString();
                    // This pass is case-sensitive, unlike the two before it. For example, with a
                    // getFontName of "Gill Sans" it selects an item "Gill Sans MT" when no exact
                    // name exists.
                    if (s.startsWith (name))
                    {
                        hit = true;
                        comboBox.setSelectedIndex (i);
                        i = comboBox.getItemCount ();
                    }
                }
            }
            
            float f = font.getSize2D();
            slider.setFloatValueSafely (f);
            
            italic.setSelected (font.isItalic ());
            bold.setSelected (font.isBold ());
            
            // Cleared only after all four controls are set, so none of those updates reaches the
            // listeners.
            fontEditor.adjustingValues = false;
        }
    }
    
    /**
     * Refreshes the inherited settings first, then lets the panel read the selected font.
     */
    public void updatePanel ()
    {
        updateSettings();
        simplePanel.updatePanel ();
    }
    /**
     * Returns true at the first VisualTextBox that is either not editing or editing with a second
     * selection index other than -1. The result is false when no such box exists, which covers an
     * empty array, an array with no text boxes, or only editing boxes whose getSelection()[1] is
     * -1.
     */
    protected boolean postEvent (HasFont[] array)
    {
        for (int i = 0; i < array.length; i++) {
            if (array[i] instanceof VisualTextBox) {
                VisualTextBox t = (VisualTextBox) array[i];
                if (!t.isEditing())
                    return true;
                if ((t.isEditing()) && (t.getSelection()[1] != -1))
                    return true;
            }
        }
        //allow to pass.
        return false;
    }
}
