/*
 * Edits drop shadows for a frame window through two panels: a compact one with an on/off checkbox
 * and an edit button, and a detailed one with on/off radio buttons, opacity and blur sliders, an
 * angle/displacement control and a global checkbox. The live detailed panel is registered with the
 * editing panel at construction, and the edit button shows it later. A second detailed panel,
 * built without live interaction, opens as a dialog from the object menu and writes its values
 * only through save. updatePanel copies the leading selection's shadow into editor state and then
 * reloads both panels. Mouse and key presses on the detailed controls stamp eventKey, and each
 * live change carries that key.
 */
package com.t4l.frames.editor;

import com.t4l.awt.HasDropShadow;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.editor.ShadowEditor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRShadowEditor extends ShadowEditor {

   /**
    * Localized strings shared by both panels for labels, tooltips, the display name and the dialog
    * title.
    */
   Strings strings = Frames.editorStrings;

   /**
    * Boxed time of the latest mouse or key press on a live control, passed with each diffusion,
    * position and alpha change, so every change event from one drag carries the same key until the
    * next press.
    */
   Object eventKey;
   /**
    * Added to each live control with MiscAWT.addMouseListenerFirst, so a new press replaces the
    * key with that press's time.
    */
   MouseListener eventKeyMouseListener = new MouseAdapter() {
         public void mousePressed(MouseEvent e) {
            eventKey = new Long(e.getWhen());
         }
      };

   KeyListener eventKeyKeyListener = new KeyAdapter() {
         public void keyPressed(KeyEvent e) {
            eventKey = new Long(e.getWhen());
         }
      };

   /**
    * Compact panel handed out by getPanel and refreshed by updatePanel.
    */
   SimplePanel simplePanel = new SimplePanel(this);
   /**
    * Detailed panel with liveInteraction true, so each control change is written to the editor at
    * once.
    */
   DetailedPanel detailedPanel = new DetailedPanel(this, true);
   DisplaysPanels displayer;
   SelectionModel selectionModel;
   FRWindow frw;
   JMenuItem shadowItem;

   /**
    * The editing panel is kept as displayer so the edit button can show the same registered panel
    * again under the same key and name.
    */
   public FRShadowEditor(FRWindow f, EditingPanel ep) {
      super(f.getSelectionModel(), f.getDocumentManager());

      frw = f;

      ep.registerPanel(detailedPanel, "shadow", strings.get("SHADOW_DISPLAY_NAME"));
      displayer = ep;
      selectionModel = f.getSelectionModel();
   }

   /**
    * Checkbox mirrors whether the shadow is active; the edit button asks the displayer to show the
    * detailed panel.
    */
   static class SimplePanel extends JPanel {
      JCheckBox shadowButton;
      JButton editButton;
      /**
       * True only while load writes editor state into the checkbox, so the item event this fires
       * does not write the same value back.
       */
      boolean adjustingControls;

      ItemListener itemListener;
      ActionListener actionListener;

      final FRShadowEditor shadowEditor;

      public void load() {
         adjustingControls = true;
         shadowButton.setSelected(shadowEditor.isShadowActive());
         adjustingControls = false;
      }

      public SimplePanel(FRShadowEditor editor) {
         super(new GridBagLayout());

         shadowEditor = editor;

         adjustingControls = false;

         itemListener = new ItemListener() {
               public void itemStateChanged(ItemEvent e) {
                  if (adjustingControls) {
                     return;
                  }

                  shadowEditor.setShadowActive(shadowButton.isSelected());
               }
            };

         actionListener = new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  shadowEditor.displayer.showPanel(shadowEditor.detailedPanel, "shadow",
                     shadowEditor.strings.get("SHADOW_DISPLAY_NAME"));
               }
            };

         editButton = new JButton(editor.strings.get("SHADOW_EDIT_BUTTON"));
         editButton.setToolTipText(editor.strings.get("SHADOW_EDIT_BUTTON_TIP"));
         editButton.setFont(preferedFont);

         // On Mac the edit button gets the pad-button UI and loses its border.
         if (usingMac) {
            editButton.setUI(new PadButtonUI());
            editButton.setBorder(null);
         }

         editButton.setText(editor.strings.get("SHADOW_EDIT_BUTTON"));

         // Checkbox sits in column 0 anchored west and the edit button in column 1 anchored east;
         // both cells weigh 1.0, so extra width is split between them.
         GridBagConstraints c = new GridBagConstraints();

         c.fill      = c.NONE;
         c.gridx     = 0;
         c.gridy     = 0;
         c.weightx   = 1.0;
         c.weighty   = 1.0;
         c.anchor    = c.WEST;
         c.insets    = normalInsets;

         shadowButton = new JCheckBox(editor.strings.get("SHADOW_BUTTON"));
         shadowButton.setToolTipText(editor.strings.get("SHADOW_BUTTON_TIP"));

         add(shadowButton, c);
         c.gridx++;
         c.anchor    = c.EAST;
         c.fill      = c.NONE;

         add(editButton, c);
         shadowButton.addItemListener(itemListener);
         editButton.addActionListener(actionListener);

         Editor.setFont(this, preferedFont, null);
      }
   }

   /**
    * recordShadow must run first: both load methods read the shadow back through the editor's
    * getters, so reversing the order would show the previous selection's values.
    */
   public void updatePanel() {
      recordShadow(selectionModel.getLeadingSelection());
      detailedPanel.load();
      simplePanel.load();
   }

   /**
    * Hidden whenever the window is in capture mode, regardless of what the superclass decides.
    */
   public boolean shouldShow() {
      if (frw.isCaptureMode()) {
         return false;
      }

      return super.shouldShow();
   }

   public JPanel getPanel() {
      return simplePanel;
   }

   /**
    * Used live inside the editing panel and non-live inside the object-menu dialog;
    * liveInteraction selects which.
    */
   static class DetailedPanel extends SaveablePanel {
      /**
       * Greater than zero while load sets control values; both listeners return early then, so
       * programmatic updates are not written back to the editor.
       */
      int adjustingControls;

      JCheckBox globalCheckbox;
      JLabel onLabel;
      JRadioButton onButton;
      JRadioButton offButton;
      JLabel transparencyLabel;
      JSlider transparencySlider;
      JLabel diffusionLabel;
      JSlider diffusionSlider;
      JLabel angleLabel;
      AnglePanel anglePanel;
      ItemListener itemListener;
      ChangeListener changeListener;
      /**
       * When false, the listeners only update enabling, and values reach the editor all at once
       * through save.
       */
      boolean liveInteraction;

      final FRShadowEditor shadowEditor;

      /**
       * Two passes over the selection: the first counts HasDropShadow entries to size the array,
       * the second copies them in selection order; other objects are skipped and an empty
       * selection gives an empty array.
       */
      private HasDropShadow[] getSelectedShadowedObjects() {
         Object[] obj = shadowEditor.selectionModel.getSelection();
         int ctr = 0;

         for (int a = 0; a < obj.length; a++) {
            if (obj[a] instanceof HasDropShadow) {
               ctr++;
            }
         }

         HasDropShadow[] h = new HasDropShadow[ctr];
         ctr = 0;

         for (int a = 0; a < obj.length; a++) {
            if (obj[a] instanceof HasDropShadow) {
               h[ctr++] = (HasDropShadow)obj[a];
            }
         }

         return h;
      }

      public DetailedPanel(FRShadowEditor editor, boolean liveInteraction) {
         shadowEditor      = editor;
         adjustingControls = 0;

         globalCheckbox    = new JCheckBox(editor.strings.get("SHADOW_GLOBAL_CHECKBOX"));
         onLabel           = new JLabel(editor.strings.get("SHADOW_LABEL"));
         onButton          = new JRadioButton(editor.strings.get("SHADOW_ON_BUTTON"));
         offButton         = new JRadioButton(editor.strings.get("SHADOW_OFF_BUTTON"));
         transparencyLabel = new JLabel(editor.strings.get("SHADOW_OPACITY_LABEL"));
         // Both sliders run from 0 to 100; the listeners, load and save scale these values to and
         // from editor units.
         transparencySlider = new BetterSlider(0, 100);
         diffusionLabel    = new JLabel(editor.strings.get("SHADOW_BLUR_LABEL"));
         diffusionSlider   = new BetterSlider(0, 100);
         angleLabel        = new JLabel(editor.strings.get("SHADOW_DISPLACEMENT_LABEL"));
         anglePanel        = new AnglePanel(true);

         itemListener = new ItemListener() {
               public void itemStateChanged(ItemEvent e) {
                  // Enabling runs before the guard, so the dependent controls follow the on/off
                  // state during load and in the dialog as well.
                  boolean enabled = onButton.isSelected();
                  transparencyLabel.setEnabled(enabled);
                  transparencySlider.setEnabled(enabled);
                  diffusionLabel.setEnabled(enabled);
                  diffusionSlider.setEnabled(enabled);
                  anglePanel.setEnabled(enabled);
                  angleLabel.setEnabled(enabled);
                  globalCheckbox.setEnabled(enabled);

                  if ((adjustingControls > 0) || !DetailedPanel.this.liveInteraction) {
                     return;
                  }

                  // Because the two radio buttons share a group, each toggle fires an event from
                  // onButton whose selection is the new state; only that event writes, so
                  // offButton's own event changes nothing here.
                  if (e.getSource() == onButton) {
                     shadowEditor.setShadowActive(enabled);
                  } else if (e.getSource() == globalCheckbox) {
                     // Rewrites the whole shadow with the new global flag, the shadow forced on,
                     // the editor's current alpha, diffusion, color, angle and offset, and a null
                     // key.
                     shadowEditor.setShadow(globalCheckbox.isSelected(), true, shadowEditor.getShadowAlpha(), shadowEditor.getShadowDiffusion(), shadowEditor.getShadowColor(), shadowEditor.getShadowTheta(), shadowEditor.getShadowOffset(), (Object)null);
                  }
               }
            };

         changeListener = new ChangeListener() {
               public void stateChanged(final ChangeEvent e) {
                  if ((adjustingControls > 0) || !DetailedPanel.this.liveInteraction) {
                     return;
                  }

                  // The write is deferred with invokeLater, so the control's value is read when r
                  // runs, not when the event fired.
                  Runnable r = new Runnable() {
                        public void run() {
                           float d,
                                 theta,
                                 t,
                                 offset;
                           Object src = e.getSource();

                           if (src == diffusionSlider) {
                              // Maps the blur slider to a diffusion of 0 to 25: a value of 40 on
                              // 0..100 gives 25 * 40 / 100 = 10.0.
                              d = 25.0f * (diffusionSlider.getValue() - diffusionSlider.getMinimum()) / (float)(diffusionSlider.getMaximum() - diffusionSlider.getMinimum());
                              shadowEditor.setShadowDiffusion(d, shadowEditor.eventKey);
                           } else if (src == anglePanel) {
                              theta = anglePanel.getAngle();
                              // Displacement is scaled by 50: a displacement of 0.5 gives an
                              // offset of 25; the angle is passed unchanged.
                              offset = 50.0f * anglePanel.getDisplacement();
                              shadowEditor.setShadowPosition(offset, theta, shadowEditor.eventKey);
                           } else if (src == transparencySlider) {
                              // Opacity becomes a fraction of the slider range: a value of 75 on
                              // 0..100 gives 0.75.
                              t = (float)(transparencySlider.getValue() - transparencySlider.getMinimum()) / (float)(transparencySlider.getMaximum() - transparencySlider.getMinimum());
                              shadowEditor.setShadowAlpha(t, shadowEditor.eventKey);
                           }
                        }
                     };

                  SwingUtilities.invokeLater(r);
               }
            };

         this.liveInteraction = liveInteraction;

         BufferedImage grayGradient = new BufferedImage(200, 25, BufferedImage.TYPE_INT_RGB);
         Graphics2D g               = grayGradient.createGraphics();

         g.setPaint(new GradientPaint(0, 0, Color.lightGray, grayGradient.getWidth(), 0, Color.black));
         g.fillRect(0, 0, grayGradient.getWidth(), grayGradient.getHeight());

         setLayout(new GridBagLayout());

         GridBagConstraints c = new GridBagConstraints();

         c.gridx      = 0;
         c.gridy      = 0;
         c.weightx    = 1.0;
         c.weighty    = 1.0;
         c.fill       = c.NONE;
         // One constraints object is reused for the row panels and for this panel, so each section
         // resets gridx, fill and weightx before adding.
         c.insets     = new Insets(1, 3, 1, 3);

         // Grouping makes on and off mutually exclusive.
         ButtonGroup group = new ButtonGroup();
         group.add(onButton);
         group.add(offButton);

         JPanel row1 = new JPanel(new GridBagLayout());

         c.weightx = 0.0;
         row1.add(onLabel, c);
         c.gridx++;
         row1.add(onButton, c);
         c.gridx++;
         row1.add(offButton, c);
         c.gridx++;
         c.fill   = c.HORIZONTAL;
         c.weightx = 1.0;
         // An empty filler with weight 1.0 takes the spare width, keeping the label and buttons on
         // the left.
         row1.add(new JPanel(), c);
         c.gridx  = 0;
         c.fill   = c.NONE;

         JPanel row2 = new JPanel(new GridBagLayout());

         c.weightx    = 0.0;
         c.fill       = c.HORIZONTAL;
         row2.add(transparencyLabel, c);
         c.gridy++;
         c.fill         = c.HORIZONTAL;

         // Both sliders get the same Dimension, a width of 100 with the transparency slider's
         // preferred height.
         Dimension d    = transparencySlider.getPreferredSize();
         d.width        = 100;
         c.weightx      = 1.0;
         transparencySlider.setPreferredSize(d);
         diffusionSlider.setPreferredSize(d);
         row2.add(transparencySlider, c);
         c.gridx        = 0;
         c.fill         = c.NONE;

         JComponent row5 = angleLabel;
         JComponent row6 = anglePanel;
         anglePanel.setPreferredSize(new Dimension(100, 100));

         JComponent row7 = diffusionLabel;
         JComponent row8 = diffusionSlider;

         // Sections are stacked in one column in this order: on/off row, opacity row, angle label,
         // angle panel, blur label, blur slider and global checkbox, each stretched across the
         // width.
         JPanel contents = this;
         c.gridx         = 0;
         c.gridy         = 0;
         c.weightx       = 1.0;
         c.weighty       = 1.0;
         c.fill          = c.HORIZONTAL;
         c.insets        = new Insets(3, 3, 3, 3);
         contents.add(row1, c);
         c.gridy++;
         contents.add(row2, c);
         c.gridy++;

         contents.add(row5, c);
         c.gridy++;
         contents.add(row6, c);
         c.gridy++;
         contents.add(row7, c);
         c.gridy++;
         contents.add(row8, c);
         c.gridy++;
         contents.add(globalCheckbox, c);
         // The shared editor listeners stamp eventKey on each press, giving the change events that
         // follow their key.
         MiscAWT.addMouseListenerFirst(transparencySlider, editor.eventKeyMouseListener);
         transparencySlider.addKeyListener(editor.eventKeyKeyListener);

         MiscAWT.addMouseListenerFirst(diffusionSlider, editor.eventKeyMouseListener);
         diffusionSlider.addKeyListener(editor.eventKeyKeyListener);

         MiscAWT.addMouseListenerFirst(anglePanel, editor.eventKeyMouseListener);
         anglePanel.addKeyListener(editor.eventKeyKeyListener);

         transparencySlider.addChangeListener(changeListener);
         diffusionSlider.addChangeListener(changeListener);
         anglePanel.addChangeListener(changeListener);

         onButton.addItemListener(itemListener);
         offButton.addItemListener(itemListener);
         globalCheckbox.addItemListener(itemListener);

         Editor.setFont(this, preferedFont, null);

         onButton.setToolTipText(editor.strings.get("SHADOW_ON_BUTTON_TIP"));
         offButton.setToolTipText(editor.strings.get("SHADOW_OFF_BUTTON_TIP"));
         transparencySlider.setToolTipText(editor.strings.get("SHADOW_OPACITY_TIP"));
         diffusionSlider.setToolTipText(editor.strings.get("SHADOW_BLUR_TIP"));
         anglePanel.setToolTipText(editor.strings.get("ROTATE_ANGLEPANEL_TIP"));
         globalCheckbox.setToolTipText(editor.strings.get("SHADOW_GLOBAL_TIP"));
      }

      /**
       * Inverse of the listener scaling: a diffusion of 10.0 gives 4 * 10.0 + 0.5 = 40.5,
       * truncated to 40; an alpha of 0.75 gives 75; an offset of 25 gives a displacement of 0.5.
       */
      public void load() {
         adjustingControls++;

         boolean active = shadowEditor.isShadowActive();

         onButton.setSelected(active);
         offButton.setSelected(!active);
         // Enabling of the other controls follows active; the on/off buttons and their label are
         // passed separately to MiscAWT.setEnabled.
         MiscAWT.setEnabled(this, active, new Component[] { onButton, offButton, onLabel });

         diffusionSlider.setValue((int)(4.0f * shadowEditor.getShadowDiffusion() + 0.5f));
         transparencySlider.setValue((int)((100.0f * shadowEditor.getShadowAlpha()) + 0.5f));
         globalCheckbox.setSelected(shadowEditor.isGlobal());

         anglePanel.setAngle(shadowEditor.getShadowTheta());
         anglePanel.setDisplacement((shadowEditor.getShadowOffset() / 50.0f));

         adjustingControls--;
      }

      /**
       * Writes every value in one call, with the color fixed to black and a null key, scaled as on
       * the live path: opacity 75 becomes 0.75 and blur 40 becomes 10.0.
       */
      public boolean save() {
         shadowEditor.setShadow(globalCheckbox.isSelected(), onButton.isSelected(), transparencySlider.getValue() / 100.0f, 25.0f * diffusionSlider.getValue() / 100.0f, Color.black, anglePanel.getAngle(), 50.0f * anglePanel.getDisplacement(), (Object)null);

         return true;
      }

      public boolean isDirty() {
         return true;
      }
   }

   /**
    * A separator is added only when the menu already has items; the single menu item is created
    * once and reused on later calls.
    */
   public void updateObjectMenu(JMenu objectMenu) {
      if (objectMenu.getItemCount() > 0) {
         objectMenu.addSeparator();
      }

      if (shadowItem == null) {
         shadowItem = new JMenuItem(strings.get("SHADOW_MENU_ITEM"));
         shadowItem.addActionListener(new ActionListener() {
               // Created on first use and reused, with liveInteraction false, so dialog edits
               // reach the editor only through save.
               DetailedPanel dp;

               public void actionPerformed(ActionEvent e) {
                  if (dp == null) {
                     dp = new DetailedPanel(FRShadowEditor.this, false);
                  }

                  // Reloaded before each showing so the dialog reflects the current shadow, not
                  // the values from the last time it was opened.
                  dp.load();
                  dp.showDialog(frw, strings.get("SHADOW_DIALOG_TITLE"));
               }
            });
      }

      objectMenu.add(shadowItem);
   }
}
