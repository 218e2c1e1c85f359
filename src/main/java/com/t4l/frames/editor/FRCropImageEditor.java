/*
 * Lays a crop panel and two object-menu check items over CropImageEditor and keeps both in step
 * with the editor's cropping state. The panel's checkbox decides whether a crop exists: unchecking
 * clears it and checking applies a default crop. Its toggle button, like the mode menu item,
 * switches cropping mode. The menu items are refreshed by listeners on the document manager
 * (SetClipAction events) and on the canvas panel's "mode" property, while the panel is refreshed
 * through updatePanel. In the panel, an adjusting counter keeps state written by code from being
 * fed back as user edits.
 */
package com.t4l.frames.editor;

import com.t4l.editor.CropImageEditor;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.util.Strings;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class FRCropImageEditor extends CropImageEditor {

    Strings strings = Frames.editorStrings;
    
    static class SimplePanel extends JPanel { 
        JCheckBox cropButton;
        JToggleButton editButton;
        /**
         * Counts nested updates made by code. Each handler returns at once while it is above zero,
         * so setSelected calls from updatePanel or the mode listener do not call back into the
         * editor.
         */
        int adjusting;
        ItemListener itemListener;
        ActionListener actionListener;
        PropertyChangeListener modeListener;
        
        final FRCropImageEditor editor;
        
        public SimplePanel(FRCropImageEditor editor) {
            super(new GridBagLayout());
            
            this.editor = editor;
            
            cropButton = new JCheckBox(editor.strings.get("CROP_MASK_CHECKBOX"));
            editButton = new JToggleButton(editor.strings.get("CROP_EDIT_BUTTON"));
            adjusting = 0;
            // A JToggleButton's ItemListener also fires when setSelected is called by code, which
            // is why this handler needs the adjusting guard.
            itemListener = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (adjusting > 0) return;
                    adjusting++;
                    // Passes the toggle's new state straight to setCropping(boolean): selected
                    // enters cropping mode and deselected leaves it.
                    editor.setCropping(editButton.isSelected());
                    adjusting--;
                }
            };
            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (adjusting > 0) return;
                    adjusting++;
                    // Unchecked means the crop is removed with a null pair. Checked applies the
                    // default crop rather than restoring any earlier one.
                    if (!cropButton.isSelected()) {
                        editor.setCropping(null, null);
                    } else {
                        editor.setDefaultCropping();
                    }
                    adjusting--;
                }
            };
            modeListener = new PropertyChangeListener() {
               public void propertyChange(PropertyChangeEvent e) {
                   if (e.getPropertyName().equals("mode")) {
                       // No early return here: this listener only reflects the canvas mode onto
                       // the edit toggle, and raising adjusting keeps that programmatic change from
                       // firing the toggle handler.
                       adjusting++;
                       editButton.setSelected(editor.frw.getVisualCanvasPanel().getMode() == 
                                           VisualCanvasPanel.CROPPING_MODE);
                       adjusting--;
                   }
               } 
            };
            // The mode listener is registered later, in updatePanel, because editor.frw is still
            // null while this constructor runs (see the simplePanel field).
            addedListenerYet = false;
            
            GridBagConstraints constraints = new GridBagConstraints();
                                                     
            constraints.gridx = constraints.gridy = 0;
            constraints.weightx = 0.0; constraints.weighty = 1.0;
            constraints.fill = GridBagConstraints.NONE;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = normalInsets;
            add(cropButton,constraints);
            
            // The toggle takes the spare width and is anchored EAST, so it sits at the right edge
            // while the checkbox stays at the left.
            constraints.weightx = 1.0;
            constraints.gridx++;
            constraints.anchor = GridBagConstraints.EAST;
            add(editButton,constraints);
            editButton.addItemListener(itemListener);
            cropButton.addActionListener(actionListener);

            if (usingMac) {
                editButton.setUI(new PadButtonUI());
            }
            
            Editor.setFont(this,preferedFont,null);
            
            cropButton.setToolTipText(editor.strings.get("CROP_MASK_BUTTON_TIP"));
            editButton.setToolTipText(editor.strings.get("CROP_EDIT_BUTTON_TIP"));
       }
       
       private boolean addedListenerYet;
       
       /**
        * Holds adjusting raised for the whole refresh. The flag makes sure the mode listener is
        * added to the canvas panel only once, however often this is called.
        */
       public void updatePanel() {
           adjusting++;

           if (!addedListenerYet) {
               addedListenerYet = true;
               editor.frw.getVisualCanvasPanel().addPropertyChangeListener(modeListener);
           }
           
           // These are two separate states: the toggle follows whether cropping mode is on, and
           // the checkbox follows whether a crop exists.
           editButton.setSelected(editor.isCropping());
           cropButton.setSelected(editor.hasCropping());
                                                                                                            
           adjusting--;
       }
    }
    
    /**
     * Field initializers run after super(f) but before the constructor body, so frw is null here.
     * The strings field is declared above, so it is already set when the panel reads it; moving it
     * below this line would hand the panel a null.
     */
    SimplePanel simplePanel = new SimplePanel(this);
    FRWindow frw;
    JCheckBoxMenuItem croppingItem, croppingModeItem;
    
    public FRCropImageEditor(final FRWindow f) {
        super(f);
        
        this.frw = f;
        
        // Only events whose source is a SetClipAction refresh the menu items; other document
        // actions are ignored.
        frw.getDocumentManager().addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               Object src = e.getSource();
               if (src instanceof SetClipAction) {
                   updateMenuItems();
               }
           } 
        });
        
        // Both listeners only refresh the menu items, which stay null until updateObjectMenu first
        // runs; updateMenuItems checks for that.
        frw.getVisualCanvasPanel().addPropertyChangeListener(new PropertyChangeListener() {
           public void propertyChange(PropertyChangeEvent e) {
               if (e.getPropertyName().equals("mode")) {
                   updateMenuItems();
               }
           }
        });
    }
    
    public boolean shouldShow() {
        if (frw.isCaptureMode()) {
            return false;
        }
        return super.shouldShow();
    }
    
    public JPanel getPanel() {
        return simplePanel;
    }
    public void updatePanel() {
        simplePanel.updatePanel();
    }
    
    /**
     * The separator is added only when the menu already holds items. The check items are built and
     * wired once, then re-added on later calls, so their listeners are never attached twice.
     */
    public void updateObjectMenu(JMenu objectMenu) {
        if (objectMenu.getItemCount()>0) {
          objectMenu.addSeparator();
        }
        if (croppingItem == null) {
            croppingModeItem = new JCheckBoxMenuItem(strings.get("CROPPING_MODE_MENU_ITEM"));
            croppingItem = new JCheckBoxMenuItem(strings.get("CROPPING_MENU_ITEM"));
        
            croppingItem.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                   // By the time the action fires, the menu item's selected state already shows
                   // the user's toggle.
                   if (croppingItem.isSelected()) {
                     setDefaultCropping();
                   } else {
                     setCropping(null,null);
                   }
               }
            });
           
            croppingModeItem.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                   setCropping(croppingModeItem.isSelected());
               }
            });
        }
        // Syncs the items before they are shown. setSelected fires no ActionEvent, so this cannot
        // loop back into the listeners above.
        updateMenuItems();
        objectMenu.add(croppingItem);
        objectMenu.add(croppingModeItem);
    }
    
    private void updateMenuItems() {
        if (croppingItem != null) {
            croppingItem.setSelected(hasCropping());
            croppingModeItem.setSelected(isCropping());
        }        
    }
}
