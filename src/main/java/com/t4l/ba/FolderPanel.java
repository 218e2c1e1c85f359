/*
 * Lets the user pick a folder and remembers the choice in roaming preferences under "com.t4l.ba."
 * plus the given key. An instruction label and the chosen folder's name and icon sit on the left,
 * with a change button on the right that opens a directories-only chooser. setFolder is the single
 * path for every change: it updates the label, notifies change listeners when the folder really
 * differs and stores the path. On construction the saved path is restored, falling back to no
 * folder when none is saved or it no longer exists.
 */
package com.t4l.ba;

import com.t4l.image.ImageUtilities;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class FolderPanel extends JPanel {
   JLabel instructionLabel;
   JLabel fileLabel;
   JButton changeButton;

   ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         changeFolder();
      }
   };
   
   String prefKey;
   
   private static String changeFolderButton = SimpleBatchConverter.strings
         .get("changeFolderButton");

   boolean open;

   /**
    * Created on the first click and reused afterwards, so it keeps its state between uses.
    */
   JFileChooser folderChooser;

   File theFolder;

   public FolderPanel(String preferenceKey, String userText, boolean open) {
      super(new GridBagLayout());
      this.open = open;
      prefKey = "com.t4l.ba." + preferenceKey;
      instructionLabel = new FixedLabel(userText);
      changeButton = new JButton(changeFolderButton);
      fileLabel = new FixedLabel();
      
      if (PadButtonUI.usingMac) {
         changeButton.setUI(new PadButtonUI());  
      }
      
      // Column 0 stacks the instruction label above the file label; weightx 1 lets them take the
      // spare width.
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.WEST;
      add(instructionLabel, c);
      c.gridy++;
      // Puts a 7-pixel gap above the file label; the insets are reset before the button is added.
      c.insets = new Insets(7,0,0,0);
      add(fileLabel, c);

      c.gridy = 0;
      c.gridx = 1;
      c.insets = new Insets(0,0,0,0);
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      add(changeButton, c);
      changeButton.addActionListener(actionListener);
      
      // No listeners are registered yet, so restoring here fires nothing.
      String savedFolder = PreferenceManager.roaming.getString(prefKey, null);
      if (savedFolder != null) {
         File file = new File(savedFolder);
         setFolder(file);
      }
      else {
         setFolder(null);
      }
   }

   public void changeFolder() {
      File lastFile = getFolder();
      if (folderChooser == null) {
         folderChooser = new JFileChooser();
         folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      }
      // Opens the chooser at the current folder. Cancelling keeps the current folder.
      folderChooser.setSelectedFile(lastFile);
      int result;
      if (open) {
         result = folderChooser.showOpenDialog(this);
      }
      else {
         result = folderChooser.showOpenDialog(this);
      }
      if (result != JFileChooser.APPROVE_OPTION) {
         return;
      }
      File newFile = folderChooser.getSelectedFile();
      setFolder(newFile);
   }

   public File getFolder() {
      return theFolder;
   }

   /**
    * JPanel.setEnabled does not reach child components, so each one is switched as well.
    */
   public void setEnabled(boolean b) {
      super.setEnabled(b);
      fileLabel.setEnabled(b);
      changeButton.setEnabled(b);
      instructionLabel.setEnabled(b);
   }

   private static String noFileLabel = SimpleBatchConverter.strings.get("noFileLabel");

   public void setFolder(File file) {
      // A path that no longer exists is treated the same as no folder.
      if (file != null && !file.exists()) {
         file = null;
      }
      if (file == null) {
         fileLabel.setText(noFileLabel);
         fileLabel.setFont(fileLabel.getFont().deriveFont(Font.ITALIC));
         fileLabel.setIcon(null);
         boolean fireListeners = false;
         // theFolder.equals(null) is false, so listeners fire whenever a folder was set; clearing
         // an already empty panel fires nothing.
         if (theFolder != null && theFolder.equals(file) == false) {
            fireListeners = true;
         }
         theFolder = file;
         PreferenceManager.roaming.setString(prefKey, null);
         if (fireListeners) {
            fireChangeListeners();
         }
         return;
      }
      fileLabel.setText(file.getName());
      fileLabel.setFont(fileLabel.getFont().deriveFont(Font.PLAIN));
      BufferedImage image = ImageUtilities.getFileIconImage(file);
      // Icons larger than 24 pixels in either dimension are scaled to 24 by 24, so a 32x32 icon
      // becomes 24x24; smaller icons are kept as they are.
      if (image.getHeight() > 24 || image.getWidth() > 24) {
         image = ImageUtilities.createScaledImage(image, 24, 24, true, true);
      }
      fileLabel.setIcon(new ImageIcon(image));
      boolean fireListeners = false;
      // Picking the same folder again fires no listeners, but the label and preference are still
      // rewritten.
      if (theFolder == null || theFolder.equals(file) == false) {
         fireListeners = true;
      }
      theFolder = file;
      // Listeners run before the path is saved, so one that reads the preference still sees the
      // previous path.
      if (fireListeners) {
         fireChangeListeners();
      }
      PreferenceManager.roaming.setString(prefKey, file.getAbsolutePath());
   }
   
   /**
    * A listener added twice is stored twice and notified twice; remove takes out only the first
    * occurrence.
    */
   Vector listeners = new Vector();
   public void addChangeListener(ChangeListener c) {
      if (listeners == null) {
         listeners = new Vector();
      }
      listeners.add(c);
   }
   
   public void removeChangeListener(ChangeListener c) {
      if (listeners == null) {
         return;
      }
      listeners.remove(c);
   }
   
   
   /**
    * Each listener gets its own ChangeEvent, and an exception from one is printed so the remaining
    * listeners still run.
    */
   protected void fireChangeListeners() {
      if (listeners == null) {
         return;
      }
      for (int i = 0; i < listeners.size(); i++) {
         ChangeListener l = (ChangeListener) listeners.get(i);
         try {
            l.stateChanged(new ChangeEvent(this));
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
