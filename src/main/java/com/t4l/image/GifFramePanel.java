/*
 * Settings panel for exporting GIF frames: a radio group picks a grayscale, basic or optimized
 * palette, a slider from 4 to 256 sets the color count, and a checkbox toggles diffusion. Values
 * live in PreferenceManager.roaming under keys prefixed by settingsName. The constructor's load
 * runs while settingsName is still null, so it reads keys beginning with "null"; setSettings must
 * be called before the values belong to a named setting. Two listeners keep the label text and the
 * enabled states in step with the palette choice.
 */
package com.t4l.image;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SettingsPanel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GifFramePanel extends SettingsPanel {
   String settingsName;
   JRadioButton grays;
   JRadioButton basic;
   JRadioButton optimized;
   JSlider colorSlider = new JSlider(4, 256);
   JCheckBox diffusion;
   JLabel colorLabel;
   JPanel flow;
   
   /**
    * Runs on every palette change and at the end of load. It enables the count controls for
    * grayscale and optimized palettes and refreshes the label by calling changeListener directly.
    * It can use changeListener, declared below, because field initializers finish before the
    * constructor or load can trigger it.
    */
   ActionListener buttonListener = new ActionListener(){

      @Override
      public void actionPerformed(ActionEvent e) {
         colorLabel.setEnabled(optimized.isSelected() || grays.isSelected());
         colorSlider.setEnabled(optimized.isSelected() || grays.isSelected());
         changeListener.stateChanged(null);
         flow.setEnabled(optimized.isSelected());
      }
   };
   
   /**
    * Rewrites the label from the slider value and palette choice, for example "Grays: (128) ". w
    * and h hold the largest size seen, so a shorter text never narrows the label; until a nonzero
    * width is known, the preferred size is left alone.
    */
   ChangeListener changeListener = new ChangeListener() {
      int w = 0;
      int h = 0;

      public void stateChanged(ChangeEvent e) {
          if(grays.isSelected()){
             colorLabel.setText("Grays: (" + colorSlider.getValue() + ") ");
          }
          else {
             colorLabel.setText("Colors: (" + colorSlider.getValue() + ") ");
          }
          //keep the label from shrinking as its text changes
          w = Math.max(w, colorLabel.getWidth());
          w = Math.max(w, colorLabel.getPreferredSize().width);
          h = Math.max(h, colorLabel.getHeight());
          h = Math.max(h, colorLabel.getPreferredSize().height);
          if (w > 0) {
              colorLabel.setPreferredSize(new Dimension(w,h));
          }
      }
  };
  
   public GifFramePanel() {
       super();
       setLayout(new GridBagLayout());
       GridBagConstraints c = new GridBagConstraints();
       Insets defaultInsets = new Insets(2,5,2,5);
       c.gridx = 0;
       c.gridy = 0;
       c.insets = defaultInsets;
       c.anchor = GridBagConstraints.WEST;
       ButtonGroup group = new ButtonGroup();
       
       grays = new JRadioButton("Grayscale Palette", false);
       group.add(grays);
       c.gridy++;
       add(grays, c);
       
       basic = new JRadioButton("Basic Palette", false);
       group.add(basic);
       c.gridy++;
       add(basic, c);
       
       optimized = new JRadioButton("Optimized Palette", true);
       group.add(optimized);
       c.gridy++;
       add(optimized, c);
       
       flow = new JPanel(new FlowLayout());
       colorLabel = new JLabel(" ");
       // With snapping on, drags settle on ticks spaced 4 apart starting from the minimum: 4, 8,
       // up to 256.
       colorSlider.setMinorTickSpacing(4);
       colorSlider.setSnapToTicks(true);
       colorSlider.addChangeListener(changeListener);
       // A new slider starts at the midpoint, 130, so setting 256 changes its value and fires
       // changeListener, which gives the label its first real text.
       colorSlider.setValue(256);
       flow.add(colorLabel);
       flow.add(colorSlider);
       c.gridy++;
       add(flow,c);
       
       c.gridy++;
       diffusion = new JCheckBox("Use Diffusion", false);
       add(diffusion, c);
       
       grays.addActionListener(buttonListener);
       basic.addActionListener(buttonListener);
       optimized.addActionListener(buttonListener);
       load();
   }

   /** Always reports unsaved changes.
    * @return
    */
   @Override
   public boolean isDirty() {
      return true;
   }

   @Override
   public boolean save() {
      // Every control is written on each call; each key is settingsName, then .gifFrameExport,
      // then the field name.
      PreferenceManager.roaming.setBoolean(settingsName + ".gifFrameExport.grays", 
            grays.isSelected());
      PreferenceManager.roaming.setBoolean(settingsName + ".gifFrameExport.basic", 
            basic.isSelected());
      PreferenceManager.roaming.setBoolean(settingsName + ".gifFrameExport.optimized", 
            optimized.isSelected());
      PreferenceManager.roaming.setInt(settingsName + ".gifFrameExport.colors",
            colorSlider.getValue());
      PreferenceManager.roaming.setBoolean(settingsName + ".gifFrameExport.diffusion",
            diffusion.isSelected());
      return true;
   }

   @Override
   public void load() {
      // These selections go through the shared ButtonGroup, where a later selection replaces an
      // earlier one; if nothing is stored, the defaults leave Optimized selected.
      grays.setSelected(PreferenceManager.roaming.getBoolean(
            settingsName + ".gifFrameExport.grays", 
            false));
      basic.setSelected(PreferenceManager.roaming.getBoolean(
            settingsName + ".gifFrameExport.basic", 
            false));
      optimized.setSelected(PreferenceManager.roaming.getBoolean(
            settingsName + ".gifFrameExport.optimized", 
            true));
      colorSlider.setValue(PreferenceManager.roaming.getInt(
            settingsName + ".gifFrameExport.colors", 
            256));
      diffusion.setSelected(PreferenceManager.roaming.getBoolean(
            settingsName + ".gifFrameExport.diffusion", 
            false));
      // Passing null works because the listener never reads its event; the call brings enabled
      // states and label text in line with the values just loaded.
      buttonListener.actionPerformed(null);
   }

   @Override
   public void setSettings(String settings) {
      // Changing the name reloads at once, replacing any unsaved control values with those stored
      // under the new prefix.
      this.settingsName = settings;
      load();
   }

   @Override
   public String getSettings() {
      return settingsName;
   }
}
