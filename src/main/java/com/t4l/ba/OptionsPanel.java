/*
 * Builds the panel where the user picks an output image type and a resize mode, and applies the
 * chosen resize to images. Each choice is written to roaming preferences as it changes and read
 * back in the constructor, so the panel reopens with the last settings. `resize` reads its sizes
 * from those preferences rather than from the widgets. The type combo box sets the label and
 * enabled state of the options button, which opens a modal dialog holding a cloned editor panel
 * for that type. A card layout keyed by the size combo box index switches among three sub-panels:
 * none, percent and fit.
 */
package com.t4l.ba;

import com.t4l.image.ImageToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.image.editors.AbstractToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.TiffImageToolkitEditor;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualComponent;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class OptionsPanel extends JPanel {
  private static String typeText = SimpleBatchConverter.strings.get("imageTypeLabel");
  private static String sizeText = SimpleBatchConverter.strings.get("imageSizeLabel");
  
  /**
   * The percent preference holds a fraction rather than a percent: the spinner's 50 is stored as
   * 0.5 by percentListener and multiplied back by 100 in the constructor.
   */
  String percentPrefKey = "com.t4l.ba.percentScale";
  String sizeOptionNone = SimpleBatchConverter.strings.get("originalSizeOption");
  String sizeOptionPercent = SimpleBatchConverter.strings.get("scaleByPercentOption");
  String sizeOptionFit = SimpleBatchConverter.strings.get("scaleToFitOption");
  
  JLabel typeLabel = new FixedLabel(typeText);
  JLabel sizeLabel = new FixedLabel(sizeText);
  
  JComboBox typeOptions = new JComboBox();
  JComboBox sizeOptions = new JComboBox();
  
  JButton imageOptionsButton = new JButton(SimpleBatchConverter.strings.get("editOptionsButton", "JPG"));
  
  String imageTypePrefKey = "com.t4l.ba.imageType";
  
  /**
   * Saves the chosen type and relabels the options button. The constructor and setEnabled also
   * call it with a null event to bring the button in line, so it must not read its event.
   */
  ActionListener imageTypeListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      String type = typeOptions.getSelectedItem().toString();
      PreferenceManager.roaming.setString(imageTypePrefKey, type);
      
      boolean value = isEditorAvailableForFileType(type);
      if (value)
        imageOptionsButton.setText(SimpleBatchConverter.strings.get("editOptionsButton", type));
      else
        imageOptionsButton.setText(SimpleBatchConverter.strings.get("editOptionsButtonNoSettings"));
      imageOptionsButton.setEnabled(value);
    }
  };
  
  ActionListener changeImageOptionsListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      changeImageOptions();
    }
  };
  
  String widthPrefKey = "com.t4l.ba.widthKey";
  String heightPrefKey = "com.t4l.ba.heightKey";
  private static String autoText = SimpleBatchConverter.strings.getString("autoText");
  
  /**
   * Routes edits of either editable size combo box to fieldChanged. When input is rejected, width
   * falls back to "160" and height to the auto text.
   */
  ActionListener comboBoxListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      if (src == widthOptions) {
        fieldChanged(widthOptions, widthPrefKey, "160");
      } else
      if (src == heightOptions) {
        fieldChanged(heightOptions, heightPrefKey, autoText);
      }
    }
  };
  
  /**
   * A value that parses as an int, or as a double, is accepted and the typed string itself is
   * stored. Otherwise, text containing the auto text (ignoring case) stores the canonical auto
   * text. Anything else puts the combo box back to the stored preference. For example, "320" is
   * stored as "320", and "abc" reverts the combo box to the saved value. A value that parses to
   * exactly -1 counts as unparsed.
   */
  private void fieldChanged(JComboBox comboBox, String prefKey, String defaultValue) {
    String str = comboBox.getSelectedItem().toString();
    int i = -1;
    try {
      i = Integer.parseInt(str);
    } catch (Exception e) {i = -1;}
    // Reached only when the int parse failed. "640.7" gives 640 here, but the stored preference
    // stays the string "640.7".
    if (i == -1) {  
      try {
        double d = Double.parseDouble(str);
        i = (int)d;
      } catch (Exception e) {i = -1;}
    }
    
    if (i != -1) {
      PreferenceManager.roaming.setString(prefKey, str);
    } else {
      String low = str.toLowerCase();
      String pattern = autoText.toLowerCase();
      if (low.indexOf(pattern) != -1) {
        PreferenceManager.roaming.setString(prefKey, autoText);
      } else {
        comboBox.setSelectedItem(PreferenceManager.roaming.getString(prefKey, defaultValue));
      }
    }
  }
  
  /**
   * True only when a matching editor clone exists and it offers a simple panel. Each call clones a
   * fresh editor just to check this.
   */
  public static boolean isEditorAvailableForFileType(String type) {
    AbstractToolkitEditor editor = getEditorForFileType(type);
    if (editor == null || editor.getSimplePanel() == null)
      return false;
    return true;
  }
  
  /**
   * Scans the editable toolkits in order and returns a clone of the first AbstractToolkitEditor
   * whose toolkit can write the type, compared ignoring case. A toolkit with another kind of
   * editor, or one whose clone fails, is passed over and the scan goes on. Returns null if nothing
   * matches. Cloning gives each caller its own editor instance.
   */
  public static AbstractToolkitEditor getEditorForFileType(String type) {
    ImageToolkit[] tools = ImageUtilities.getEditableToolkits();
    
    for (int i = 0; i < tools.length; i++) {
      String[] types = tools[i].getWriteableFileTypes();
      for (int j = 0; j < types.length; j++) {
        if (types[j].equalsIgnoreCase(type)) {
          if (tools[i].getEditor() instanceof AbstractToolkitEditor) {
            try {
              return (AbstractToolkitEditor)((AbstractToolkitEditor)tools[i].getEditor()).clone();
            } catch (CloneNotSupportedException e) {}
          }
        }
      }
    }
    
    return null;
  }
  
  JButton dialogOKButton = new JButton(SimpleBatchConverter.strings.get("okButton"));
  JButton dialogCancelButton = new JButton(SimpleBatchConverter.strings.get("cancelButton"));
  
  /**
   * On the first call this builds the modal dialog, parented to this panel's window when that is a
   * Frame or Dialog. On every call it refills the dialog with a new editor's simple panel above
   * the shared button row. After SimpleBatchConverter.show returns, it calls the editor's
   * getSettings.
   */
  public void changeImageOptions() {
    if (dialog == null) {
      Window window = SwingUtilities.getWindowAncestor(this);
      if (window instanceof Frame)
        dialog = new JDialog((Frame)window, true);
      else if (window instanceof Dialog)
        dialog = new JDialog((Dialog)window, true);
      else
        dialog = new JDialog((Frame)null, true);
      
      dialog.getContentPane().setLayout(new GridBagLayout());
      
      // Holds only the OK button. It is created once and re-added on every call.
      buttons = new JPanel(new GridBagLayout());
      
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.weighty = 0;
      gbc.fill = gbc.NONE;
      buttons.add(dialogOKButton, gbc);
      dialogOKButton.setDefaultCapable(true);
      dialog.getRootPane().setDefaultButton(dialogOKButton);
      
      // Registered inside the one-time block, so repeated calls do not stack listeners. OK just
      // hides the dialog.
      dialogOKButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          dialog.hide();
        }
      });
    }
    
    if ( typeOptions == null)
      throw new NullPointerException();
    
    // Falls back to JPG when no type is selected.
    String type = "JPG";
    if (typeOptions.getSelectedItem() != null)
      type = typeOptions.getSelectedItem().toString();
    final AbstractToolkitEditor editor = getEditorForFileType(type);
    
    // Removes the previous editor panel and button row so that only the current type's panel is
    // shown.
    dialog.getContentPane().removeAll();
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0; gbc.gridy = 0;
    gbc.weightx = 1; gbc.weighty = 1;
    gbc.fill = gbc.BOTH;
    gbc.insets = new Insets(10, 10, 10, 10);
    
    dialog.getContentPane().add(editor.getSimplePanel(), gbc);
    gbc.gridy++;
    gbc.fill = gbc.HORIZONTAL;
    gbc.weighty = 0;
    dialog.getContentPane().add(buttons, gbc);
    
    dialog.pack();
    dialog.getRootPane().setDefaultButton(dialogOKButton);
    dialog.setTitle(type + " " + SimpleBatchConverter.strings.get("settingsLabel"));
    
    SimpleBatchConverter.show(dialog);
    
    editor.getSettings();
  }
  
  JDialog dialog;
  JPanel buttons;
  
  /**
   * Index 0 (original size) returns src itself. Percent mode scales both sides by the stored
   * fraction and floors each at 1, so 640x480 at 0.5 becomes 320x240. Fit mode takes width and
   * height from preferences. When neither contains the auto text, both numbers are used as given
   * and the aspect ratio may change. The result is a new ARGB image drawn with quality hints.
   */
  public BufferedImage resize(BufferedImage src) {
    int index = sizeOptions.getSelectedIndex();
    if (index == 0)
      return src;
    
    int width;
    int height;
    
    if (index == 1) { // scale by percent
      double perc = PreferenceManager.roaming.getDouble(percentPrefKey, 1.0);
      width = Math.max(1, (int)(src.getWidth() * perc));
      height = Math.max(1, (int)(src.getHeight() * perc));
    } else {
      String widthString = PreferenceManager.roaming.getString(widthPrefKey, "160");
      String heightString = PreferenceManager.roaming.getString(heightPrefKey, autoText);
      // A value of -1 means the preference did not parse as a number. A decimal like "160.5" is
      // truncated to 160 here, as in fieldChanged.
      width = -1;
      height = -1;
      try {
        width = (int)Double.parseDouble(widthString);
      } catch (Exception e) {}
      try {
        height = (int)Double.parseDouble(heightString);
      } catch (Exception e) {}
      
      // Auto width is checked first and keeps the aspect ratio from the height. Height 240 on a
      // 640x480 source gives a scale of 0.5, so width 320. When the height is also unparsed, the
      // original size is kept.
      if (widthString.toLowerCase().indexOf
          (autoText.toLowerCase()) != -1) {
        if (height == -1) {
          width = src.getWidth();
          height = src.getHeight();
        } else {
          double scale = height / (double)src.getHeight();
          width = (int)(scale * src.getWidth());
        }
      } else
      if (heightString.toLowerCase().indexOf
          (autoText.toLowerCase()) != -1) {
        if (width == -1) {
          width = src.getWidth();
          height = src.getHeight();
        } else {
          double scale = width / (double)src.getWidth();
          height = (int)(scale * src.getHeight());
        }
      }
    }
    
    // Returns the source itself when the target size matches, with no copy.
    if (width == src.getWidth() && height == src.getHeight())
      return src;
    // Truncation can reach zero: width 2 with auto height on a 1000x100 source gives a height of
    // 0.2, which becomes 0. In that case callers get null.
    if (width == 0 || height == 0)
      return null;
    
    BufferedImage dest = new BufferedImage
      (width, height, src.TYPE_INT_ARGB);
    Graphics2D g = dest.createGraphics();
    g.setRenderingHints(VisualComponent.qualityHints);
    Rectangle srcRect = new Rectangle(0, 0, src.getWidth(), src.getHeight());
    Rectangle dstRect = new Rectangle(0, 0, width, height);
    VisualComponent.drawImage(g, src, dstRect, srcRect);
    g.dispose();
    
    return dest;
  }
  
  /**
   * Re-applies the size listener so the visible card and the saved size index match the current
   * selection.
   */
  public void updateCurrentOptions() {
    sizeOptionsListener.actionPerformed(null);
  }
  
  public String getFileType() {
    return typeOptions.getSelectedItem().toString();
  }
  
  String sizeOptionPrefKey = "com.t4l.ba.sizeOptionChoice";
  
  /**
   * Card names are the selected index as a string, "0" to "2", matching the names used when the
   * cards are added. The event is ignored, so null may be passed.
   */
  ActionListener sizeOptionsListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      int index = sizeOptions.getSelectedIndex();
      cardLayout.show(sizeOptionsPanel, index + "");
      PreferenceManager.roaming.setInt(sizeOptionPrefKey, index);
    }
  };
  
  CardLayout cardLayout;
  JPanel sizeOptionsPanel;
  
  JLabel percentLabel;
  JSpinner percentSpinner;
  
  private static String widthText = SimpleBatchConverter.strings.getString("widthLabel");
  private static String heightText = SimpleBatchConverter.strings.getString("heightLabel");
  private static String percentText = SimpleBatchConverter.strings.getString("percentLabel");
  
  JLabel widthLabel;
  JComboBox widthOptions;
  
  JLabel heightLabel;
  JComboBox heightOptions;
  
  ChangeListener percentListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      Number number = (Number)percentSpinner.getValue();
      double percent = number.doubleValue() / 100.0;
      PreferenceManager.roaming.setDouble(percentPrefKey, percent);
    }
  };
  
  /**
   * Widgets are filled from preferences before their listeners are attached, so loading the saved
   * values does not write them straight back. The size index and the type listener are applied
   * last.
   */
  public OptionsPanel() {
    super(new GridBagLayout());
    
    GridBagConstraints gbc = new GridBagConstraints();
    
    // set up containers and panels
    
    cardLayout = new CardLayout();
    sizeOptionsPanel = new JPanel(cardLayout);
    
    // add components
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0;
    gbc.weighty = 1;
    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.WEST;
    add(typeLabel, gbc);
    gbc.gridy++;
    add(sizeLabel, gbc);
    
    gbc.gridx = 1;
    gbc.gridy = 0;
    
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.fill = gbc.HORIZONTAL;
    add(typeOptions, gbc);
    gbc.fill = gbc.NONE;
    
    gbc.gridy++;
    gbc.gridwidth = 2;
    add(sizeOptions, gbc);
    
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.gridwidth = 1;
    
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.fill = gbc.NONE;
    gbc.weightx = 1;
    gbc.anchor = gbc.EAST;
    gbc.gridwidth = gbc.REMAINDER;
    add(imageOptionsButton, gbc);
    
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.fill = gbc.HORIZONTAL;
    gbc.anchor = gbc.NORTH;
    gbc.gridwidth = gbc.REMAINDER;
    add(sizeOptionsPanel, gbc);
    gbc.gridwidth = 1;
    
    imageOptionsButton.addActionListener(changeImageOptionsListener);
    
    if (PadButtonUI.usingMac)
      imageOptionsButton.setUI(new PadButtonUI());
    
    // type combo box
    
    ImageToolkit[] tools = ImageUtilities.getEditableToolkits();
    
    // Collects editor titles, skipping toolkits with no editor and the TIFF editor, and sorts
    // them. Later these titles are matched against toolkits' writeable file types in
    // getEditorForFileType.
    Vector types = new Vector();
    
    for (int i = 0; i < tools.length; i++) {
      ImageToolkitEditor ed = tools[i].getEditor();
      if (ed == null) continue;
      if (ed instanceof TiffImageToolkitEditor) continue;
      String name = ed.getTitle();
      types.add(name);
    }
    
    Collections.sort(types);
    
    String description = PreferenceManager.roaming.getString(imageTypePrefKey, "JPG");
    
    // Selects the item whose title equals the saved type, ignoring case. If none matches, the
    // combo box keeps its default first item.
    for (int i = 0; i < types.size(); i++) {
      typeOptions.addItem(types.get(i));
      if (description.equalsIgnoreCase((String)types.get(i))) {
        typeOptions.setSelectedIndex(i);
      }
    }
    
    // Widens the combo box by 10 pixels and fixes its preferred, minimum and maximum size to that
    // width.
    Dimension dim = typeOptions.getPreferredSize();
    dim = new Dimension(dim.width + 10, dim.height);
    typeOptions.setPreferredSize(dim);
    typeOptions.setMinimumSize(dim);
    typeOptions.setMaximumSize(dim);
    
    typeOptions.addActionListener(imageTypeListener);
    
    // size options (size panel)
    
    sizeOptions.addItem(sizeOptionNone);
    sizeOptions.addItem(sizeOptionPercent);
    sizeOptions.addItem(sizeOptionFit);
    
    dim = sizeOptions.getPreferredSize();
    dim = new Dimension(dim.width + 10, dim.height);
    sizeOptions.setPreferredSize(dim);
    sizeOptions.setMinimumSize(dim);
    sizeOptions.setMaximumSize(dim);
    
    sizeOptions.addActionListener(sizeOptionsListener);
    
    // add size panels
    
    // none:
    cardLayout.addLayoutComponent(new JPanel(), "0");
    
    // percent:
    
    JPanel percentPanel = new JPanel(new GridBagLayout());
    cardLayout.addLayoutComponent(percentPanel, "1");
    
    // scale to fit:
    
    JPanel scaleToFitPanel = new JPanel(new GridBagLayout());
    cardLayout.addLayoutComponent(scaleToFitPanel, "2");
    
    // The first-column inset is the type label's width plus 8 pixels, so sub-panel labels are
    // pushed right past the type label column.
    Insets gridBagInsets1 = new Insets
      (4, typeLabel.getPreferredSize().width + 8, 4, 4);
    Insets gridBagInsets2 = new Insets(4, 4, 4, 4);
    
    // percent components/layout
    
    percentLabel = new JLabel(percentText);
    // The spinner works in percent: a stored 1.0 shows as 100, within a range of 1 to 10000 in
    // steps of 5.
    percentSpinner = new JSpinner(new SpinnerNumberModel
      (PreferenceManager.roaming.getDouble(percentPrefKey, 1.0) * 100.0, 1.0, 10000.0, 5.0));
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0;
    gbc.weighty = 1;
    gbc.fill = gbc.NONE;
    gbc.insets = gridBagInsets1;
    percentPanel.add(percentLabel, gbc);
    gbc.gridx++;
    gbc.insets = gridBagInsets2;
    percentPanel.add(percentSpinner, gbc);
    gbc.gridx++;
    gbc.weightx = 1;
    percentPanel.add(new JPanel(), gbc);
    
    // scale to fit components/layout
    
    widthLabel = new JLabel(widthText);
    widthOptions = new JComboBox(new Object[] {"160", "320", "640", "800", "1024", autoText});
    heightLabel = new JLabel(heightText);
    heightOptions = new JComboBox(new Object[] {"160", "320", "640", "800", "1024", autoText});
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0;
    gbc.weighty = 1;
    gbc.fill = gbc.NONE;
    gbc.insets = gridBagInsets1;
    gbc.anchor = gbc.EAST;
    scaleToFitPanel.add(widthLabel, gbc);
    gbc.gridy++;
    scaleToFitPanel.add(heightLabel, gbc);
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.anchor = gbc.WEST;
    gbc.insets = gridBagInsets2;
    scaleToFitPanel.add(widthOptions, gbc);
    gbc.gridy++;
    scaleToFitPanel.add(heightOptions, gbc);
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.gridheight = 2;
    gbc.weightx = 1;
    scaleToFitPanel.add(new JPanel(), gbc);
    
    // Adding the cards to sizeOptionsPanel is what places them in the container. Their names must
    // match the index strings used by sizeOptionsListener.
    sizeOptionsPanel.add(scaleToFitPanel, "2");
    sizeOptionsPanel.add(percentPanel, "1");
    sizeOptionsPanel.add(new JPanel(), "0");
    
    // Editable so users can type custom sizes, which fieldChanged then checks.
    widthOptions.setEditable(true);
    heightOptions.setEditable(true);
    widthOptions.setSelectedItem(PreferenceManager.roaming.getString(widthPrefKey, "160"));
    heightOptions.setSelectedItem
      (PreferenceManager.roaming.getString(heightPrefKey, autoText));
    percentSpinner.addChangeListener(percentListener);
    widthOptions.addActionListener(comboBoxListener);
    heightOptions.addActionListener(comboBoxListener);
    
    // Restores the saved size mode after sizeOptionsListener is attached.
    sizeOptions.setSelectedIndex
      (PreferenceManager.roaming.getInt(sizeOptionPrefKey, 0));
    
    // Brings the options button label and enabled state in line with the restored type, without a
    // user event.
    imageTypeListener.actionPerformed(null);
  }
  
  /**
   * When enabling, the options button goes through imageTypeListener, so it stays disabled for a
   * type with no editor panel.
   */
  public void setEnabled(boolean b) {
    super.setEnabled(b);
    
    heightLabel.setEnabled(b);
    heightOptions.setEnabled(b);
    if (b)   
      imageTypeListener.actionPerformed(null);
    else
      imageOptionsButton.setEnabled(b);
    percentLabel.setEnabled(b);
    percentSpinner.setEnabled(b);
    sizeLabel.setEnabled(b);
    sizeOptions.setEnabled(b);
    typeLabel.setEnabled(b);
    typeOptions.setEnabled(b);
    widthLabel.setEnabled(b);
    widthOptions.setEnabled(b);
  }
}
