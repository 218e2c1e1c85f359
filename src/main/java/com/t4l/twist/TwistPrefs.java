/*
 * Builds a tabbed preferences panel (general, proxy and spell-check settings) and copies values
 * between its Swing controls and the roaming and non-roaming preference stores. The constructor
 * builds each tab, and building the general and proxy tabs creates the undo-limit panel and the
 * proxy enable/disable listener. It then calls load(), which depends on both of those. save()
 * writes the controls back to the stores, pushes handle colour and size changes to the visual
 * controls, and applies proxy settings through ProxySettings. The reset button clears the stored
 * preferences and calls load() again, so the controls show the defaults without saving.
 */
package com.t4l.twist;

import com.t4l.Misc;
import com.t4l.action.ActionManager;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.net.ProxySettings;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

class TwistPrefs extends SaveablePanel {
 
  public String getRevertText() { return null; }
  
  /**
   * Instance fields are initialised in the order they are written, so this must stay above every
   * component below that reads its label or tooltip from it; moving it lower would make those
   * calls hit a null field.
   */
  private final Strings strings = new Strings("com/t4l/twist/resources/prefs");
  boolean resetPrefsClicked = false;
  JButton resetPrefs = new JButton(
    strings.getString("TwistPrefs.ResetToProgramDefaults"));
  JCheckBox largeDialogFont = new JCheckBox(
    strings.getString("TwistPrefs.LargerDialogFontSize"));
  JCheckBox largeButtons = new JCheckBox(
    strings.getString("TwistPrefs.UseLargeButtons"));
  JCheckBox changeTools = new JCheckBox(
    strings.getString("TwistPrefs.ChangeToSelectionToolAfterCompletingAShape"));
  JCheckBox doubleClickChangesHandles = new JCheckBox(
    strings.getString("TwistPrefs.DoubleClickToCycleThroughTransformModes"));
  /**
   * Handle size slider with a range of 0 to 100; load() clamps the stored value into this range,
   * and save() writes the integer value back as a float.
   */
  JSlider controlSize = new BetterSlider(0, 100);
  JCheckBox coloredControls = new JCheckBox(
    strings.getString("TwistPrefs.colorControls"), true);
  JCheckBox checkUpperCase = new JCheckBox(
    strings.getString("TwistPrefs.CheckUppercaseWords"));
  JCheckBox checkInternetAddress = new JCheckBox(
    strings.getString("TwistPrefs.CheckWordsThatLookLikeInternetAddresses"));
  JCheckBox checkWordsWithNumbers = new JCheckBox(
    strings.getString("TwistPrefs.CheckWordsWithNumbers"));
  JCheckBox checkCapitalization = new JCheckBox(
    strings.getString("TwistPrefs.CheckCapitalization"));
  /**
   * The index order is the contract used by load() and save(): 0 means zoom, 1 means scroll, 2
   * means the wheel is disabled.
   */
  String [] swItems = { strings.getString("TwistPrefs.Zoom"), 
    strings.getString("TwistPrefs.Scroll"), strings.getString("TwistPrefs.Disable") };
  JComboBox scrollWheelComboBox = new JComboBox(swItems);
  /**
   * Taken from the look and feel's panel font when the panel is built; it is the baseline for both
   * reading and writing the dialog font size preference.
   */
  private final float defaultFontSize =
    UIManager.getFont("Panel.font").getSize2D();
  Preference undoLimitPanel;
  
  public boolean isDirty() { return true; }
  
  /**
   * Layout and tab building come before load(), because load() uses undoLimitPanel from
   * generalPanel() and actionListener from proxyPanel(); calling load() earlier would throw on the
   * null listener.
   */
  public TwistPrefs(TwistFrame frame) {
    this.frame = frame;
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(3, 3, 3, 3);
    c.gridx = 0; c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab(strings.getString("TwistPrefs.General"),
      null, generalPanel(), strings.getString("TwistPrefs.GeneralTip"));
    tabs.addTab(strings.getString("TwistPrefs.ProxySetting"), null, proxyPanel(),
      strings.getString("TwistPrefs.ProxySettingTip"));
    tabs.addTab(strings.getString("TwistPrefs.SpellCheck"), null,
      spellCheckPanel(), strings.getString("TwistPrefs.SpellCheckTip"));
    add(tabs, c);
    MiscAWT.tintTabs(tabs);
    load();
    // If the non-roaming store cannot be written, the large-font box is disabled here, and
    // generalPanel() also leaves it off the layout.
    largeDialogFont.setEnabled(PreferenceManager.nonroaming.canWrite());
  }
  
  private final TwistFrame frame;
  
  /**
   * Lays out the general tab as a single column, one control per row, by advancing gridy after
   * each add. The handle size label and slider go into the nested panel t so they can share a row
   * with their own column weights.
   */
  public JPanel generalPanel() {
    JPanel p = new JPanel(new GridBagLayout());
    largeButtons.setToolTipText(strings.get("TwistPrefs.UseLargeButtonsTip"));
    changeTools.setToolTipText(
      strings.get("TwistPrefs.ChangeToSelectionToolAfterCompletingAShapeTip"));
    doubleClickChangesHandles.setToolTipText(
      strings.get("TwistPrefs.DoubleClickToCycleThroughTransformModesTip"));
    controlSize.setToolTipText(strings.get("TwistPrefs.HandleSizeTip"));
    largeDialogFont.setToolTipText(strings.get("TwistPrefs.LargerDialogFontSizeTip"));
    resetPrefs.setToolTipText(strings.get("TwistPrefs.ResetToProgramDefaultsTip"));
    coloredControls.setToolTipText(strings.get("TwistPrefs.colorControlsTip"));
    
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(3, 3, 3, 3);
    c.gridx = 0; c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    p.add(changeTools, c); c.gridy++;
    p.add(doubleClickChangesHandles, c); c.gridy++;
    c.fill = GridBagConstraints.HORIZONTAL;
    JPanel t = new JPanel(new GridBagLayout());
    p.add(t, c); c.gridy++;
    c.fill = GridBagConstraints.NONE;
    p.add(coloredControls, c);
    // The large dialog font setting is stored in the non-roaming store, so its row is only added
    // when that store is writable.
    if (PreferenceManager.nonroaming.canWrite()) {
      c.gridy++;
      p.add(largeDialogFont, c);
    }
    c.fill = GridBagConstraints.NONE;
    // The scroll-wheel row is only built on Java versions above 1.3; load() and save() use the
    // same check, so the combo is never read or written when it is not shown.
    if (Misc.getJavaVersion() > 1.3) {
      scrollWheelComboBox.setToolTipText(
        strings.get("TwistPrefs.MouseScrollWheelTip"));
      c.gridy++;
      JPanel wee = new JPanel();
      wee.add(new JLabel(strings.getString("TwistPrefs.MouseScrollWheel")));
      wee.add(scrollWheelComboBox);
      p.add(wee, c);
    }
    c.gridy++;
    c.insets = new Insets(3, 3, 3, 3);
    // Creates the panel that load() and save() later delegate to; until this runs, undoLimitPanel
    // is null.
    undoLimitPanel = ActionManager.createUndoLimitPanel();
    p.add(undoLimitPanel.getPanel(), c);
    c.gridy++;
    p.add(resetPrefs, c);
    resetPrefs.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A confirmed warning clears every roaming preference and only the dialog font size in the
        // non-roaming store. The controls are then reloaded from those now-default values, and
        // nothing is written until save() runs.
        boolean b = MessageDialog.showWarningDialog(frame,
          strings.getString("TwistPrefs.RevertWarning"), true);
        if (b) {
          PreferenceManager.roaming.clear();
          PreferenceManager.nonroaming.setString("dialog.font.size", null);
          load();
        }
      }
    });
    // The same constraints object is reset for the nested handle-size panel: the label keeps its
    // natural width, while the slider takes all spare width (weightx 1) and stretches
    // horizontally.
    c.gridx = 0; c.gridy = 0;
    c.insets = new Insets(0, 0, 0, 5);
    c.weightx = 0;
    c.weighty = 1;
    c.fill = GridBagConstraints.NONE;
    t.add(new JLabel(strings.getString("TwistPrefs.HandleSize")), c);
    c.gridx++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    t.add(controlSize, c);
    return p;
  }
  
  JCheckBox useProxySettings = new JCheckBox(
    strings.getString("TwistPrefs.UseProxyServer"));
  JLabel proxyLabel = new JLabel(strings.getString("TwistPrefs.ProxyServer"));
  JLabel portLabel = new JLabel(strings.getString("TwistPrefs.PortNumber"));
  JTextField proxyField = new JTextField(15);
  JTextField portField = new JTextField(5);
  JCheckBox useUserSettings = new JCheckBox(
    strings.getString("TwistPrefs.UseUserSettings"));
  JLabel nameLabel = new JLabel(strings.getString("TwistPrefs.UserID"));
  JLabel passwordLabel = new JLabel(strings.getString("TwistPrefs.Password"));
  JTextField nameField = new JTextField(15);
  JPasswordField passwordField = new JPasswordField(15);
  JLabel extraLabel = new JLabel(strings.getString("TwistPrefs.DefaultPortBlank"));
  ActionListener actionListener;
  
  /**
   * Lays out a two-column grid: each checkbox spans both columns, labels sit right-aligned and
   * indented in column 0, and fields sit in column 1. gridy is stepped down and back up so that
   * each label lands on the same row as its field.
   */
  public JPanel proxyPanel() {
    JPanel p = new JPanel(new GridBagLayout());
    useProxySettings.setToolTipText(strings.get("TwistPrefs.UseProxyServerTip"));
    proxyField.setToolTipText(strings.get("TwistPrefs.ProxyServerTip"));
    portField.setToolTipText(strings.get("TwistPrefs.PortNumberTip"));
    useUserSettings.setToolTipText(strings.get("TwistPrefs.UseUserSettingsTip"));
    nameField.setToolTipText(strings.get("TwistPrefs.UserIDTip"));
    passwordField.setToolTipText(strings.get("TwistPrefs.PasswordTip"));
    
    GridBagConstraints c = new GridBagConstraints();
    Insets indent = new Insets(3, 16, 3, 3);
    Insets norm = new Insets(3, 3, 3, 3);
    c.gridx = 0; c.gridy = 0; c.anchor = GridBagConstraints.WEST;
    c.weightx = 1;
    c.weighty = 0;
    c.insets = norm;
    c.gridwidth = 2;
    p.add(useProxySettings, c); c.gridy++; c.insets = indent; c.gridwidth = 1;
    
    c.anchor = GridBagConstraints.EAST;
    p.add(proxyLabel, c);
    c.gridy++;
    p.add(portLabel, c);
    c.gridy--;
    
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    c.insets = norm;
    p.add(proxyField, c);
    c.gridy++;
    p.add(portField, c);
    c.gridy++;
    c.gridx = 0;
    c.gridwidth = 2;
    c.insets = indent;
    p.add(extraLabel, c);
    c.gridy++;
    c.gridwidth = 2;
    c.insets = norm;
    p.add(useUserSettings, c); c.gridy++; c.insets = indent; 
        c.anchor = GridBagConstraints.EAST; c.gridwidth = 1;
    
    p.add(nameLabel, c);
    c.gridy++;
    p.add(passwordLabel, c);
    c.gridy--;
        
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    c.insets = norm;
    p.add(nameField, c);
    c.gridy++;
    p.add(passwordField, c);
    
    c.weighty = 1;
    c.gridy++;
    
    // Gives the password field the same font as the name field so the two rows look alike.
    passwordField.setFont(nameField.getFont());
        
    // An empty panel with weighty 1 takes up the spare vertical space, which keeps the rows packed
    // at the top.
    p.add(new JPanel(), c);
    
    // Recomputes every enabled state and label colour from the two checkboxes, without reading the
    // event. This lets load() call it with a null event after filling the fields.
    actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        proxyField.setEnabled(useProxySettings.isSelected() );
        portField.setEnabled(useProxySettings.isSelected());
        useUserSettings.setEnabled(useProxySettings.isSelected());
        // The name and password fields depend on useUserSettings being enabled as well as
        // selected. Because of this, turning off the proxy disables them even while the user box
        // stays ticked. The setEnabled call just above must run first for this check to see the
        // current state.
        nameField.setEnabled(useUserSettings.isSelected() 
          && useUserSettings.isEnabled() );
        passwordField.setEnabled(useUserSettings.isSelected() 
          && useUserSettings.isEnabled());
        
        if (useUserSettings.isSelected() && useUserSettings.isEnabled()) {
          nameLabel.setForeground(Color.black);
          passwordLabel.setForeground(Color.black);
        
        }
        else {
          nameLabel.setForeground(Color.gray);
          passwordLabel.setForeground(Color.gray);
        }
      
        if (useProxySettings.isSelected()) {
          proxyLabel.setForeground(Color.black);
          portLabel.setForeground(Color.black);
          extraLabel.setForeground(Color.black);
        }
        else {
          proxyLabel.setForeground(Color.gray);
          portLabel.setForeground(Color.gray);
          extraLabel.setForeground(Color.gray);
        }
      }
      
    };
    
    useProxySettings.addActionListener(actionListener);
    useUserSettings.addActionListener(actionListener);
    
    return p;
  }
  
  public JPanel spellCheckPanel() {
    checkUpperCase.setToolTipText(strings.get("TwistPrefs.CheckUppercaseWordsTip"));
    checkInternetAddress.setToolTipText(
      strings.get("TwistPrefs.CheckWordsThatLookLikeInternetAddressesTip"));
    checkWordsWithNumbers.setToolTipText(
      strings.get("TwistPrefs.CheckWordsWithNumbersTip"));
    checkCapitalization.setToolTipText(
      strings.get("TwistPrefs.CheckCapitalizationTip"));
    
    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(3, 3, 3, 3);
    c.gridx = 0; c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    p.add(checkUpperCase, c); c.gridy++;
    p.add(checkInternetAddress, c); c.gridy++;
    p.add(checkWordsWithNumbers, c); c.gridy++;
    p.add(checkCapitalization, c); c.gridy++;
    c.weighty = 1;
    p.add(new JPanel(), c);
    return p;    
  }
  
  /**
   * Copies every stored value into its control, using the defaults given here when a key is
   * absent. It is also called again by the reset button.
   */
  public void load() {
    // The box shows as checked only when the stored size is strictly above the baseline. For
    // example, with a 12pt panel font, save() stores 16 and this test passes; a missing key
    // returns 12, and 12 > 12 is false.
    largeDialogFont.setSelected(
      PreferenceManager.nonroaming.getFloat("dialog.font.size",
      defaultFontSize) > defaultFontSize);
    largeButtons.setSelected(PreferenceManager.roaming.getBoolean(
      "twist.largeButtons", true));
    try {
      // Any exception from the undo panel is caught here so the remaining controls still load.
      undoLimitPanel.load();
    } catch (Exception e) {}
    // Rounds the stored float to the nearest integer, then clamps it to the slider range. For
    // example, 10.0 becomes 10, 150.4 becomes 150 and is clamped to 100, and -3 becomes -2 and is
    // clamped to 0.
    int i = (int) (
      PreferenceManager.roaming.getFloat("controlSize", 10.0f) + 0.5f);
    controlSize.setValue(Math.max(controlSize.getMinimum(), 
      Math.min(controlSize.getMaximum(), i)));
    changeTools.setSelected(PreferenceManager.roaming.getBoolean(
    "changeToolsAfterShapeCompletion", true));
    doubleClickChangesHandles.setSelected(PreferenceManager.roaming.getBoolean(
      "doubleClickCyclesTransformHandles", false));
    coloredControls.setSelected(PreferenceManager.roaming.getBoolean(
    "coloredControls", true));
    if (Misc.getJavaVersion() > 1.3) {
      boolean active = PreferenceManager.roaming.getBoolean("mousewheel.active", true);
      boolean zooming = PreferenceManager.roaming.getBoolean("mousewheel.zooming", true);
      // A disabled wheel wins regardless of the zooming flag; otherwise zooming off selects scroll
      // and zooming on selects zoom.
      if (!active) scrollWheelComboBox.setSelectedIndex(2);
      else if (!zooming) scrollWheelComboBox.setSelectedIndex(1);
      else scrollWheelComboBox.setSelectedIndex(0);
    }
    
    // The preferences store "ignore" flags; the checkboxes show the inverse.
    boolean sel = true;
    sel = PreferenceManager.roaming.getBoolean(
      SpellCheck.SPELL_IGNOREUPPERCASE, true);
    checkUpperCase.setSelected(!sel);
    sel = PreferenceManager.roaming.getBoolean(
      SpellCheck.SPELL_IGNOREINTERNETADDRESSES, true);
    checkInternetAddress.setSelected(!sel);
    sel = PreferenceManager.roaming.getBoolean(
      SpellCheck.SPELL_IGNOREDIGITWORDS, false);
    checkWordsWithNumbers.setSelected(!sel);
    sel = PreferenceManager.roaming.getBoolean(
      SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, false);
    checkCapitalization.setSelected(!sel);
    
    String [] proxySettings = ProxySettings.getHttpProxy();
    String [] userInfo = ProxySettings.getUserInfo();
    
    // The proxy box is checked only when a host is stored and is not empty; the port text is taken
    // from element 1 unchanged.
    if (proxySettings != null && proxySettings[0].length() != 0) {
      useProxySettings.setSelected(true);
      proxyField.setText(proxySettings[0]);
      portField.setText(proxySettings[1]);
    }
    else useProxySettings.setSelected(false);
    
    if (userInfo == null)
      useUserSettings.setSelected(false);
    else {
      useUserSettings.setSelected(true);
      nameField.setText(userInfo[0]);
      passwordField.setText(userInfo[1]);
    }
    // Brings the enabled states and label colours in line with the checkboxes just set, because
    // setSelected does not fire the action listener.
    actionListener.actionPerformed(null);
    
  }
  
  /**
   * Writes every control back and applies the visual changes, then returns true.
   */
  public boolean save() {
    frame.setLargeButtons(largeButtons.isSelected());
    try {
      undoLimitPanel.save();
    } catch (Exception e) {}
    // Stores the baseline size plus 4 for the larger font, or the baseline itself otherwise. The
    // comparison in load() relies on this: only a value strictly above the baseline counts as
    // large.
    if (largeDialogFont.isSelected())
      PreferenceManager.nonroaming.setFloat("dialog.font.size", defaultFontSize + 4.0f);
    else
      PreferenceManager.nonroaming.setFloat("dialog.font.size", defaultFontSize);
    
    PreferenceManager.roaming.setBoolean("changeToolsAfterShapeCompletion",
      changeTools.isSelected());
    PreferenceManager.roaming.setBoolean("doubleClickCyclesTransformHandles",
      doubleClickChangesHandles.isSelected());
    float f = controlSize.getValue();
    PreferenceManager.roaming.setFloat("controlSize", f);
    PreferenceManager.roaming.setBoolean("coloredControls",
      coloredControls.isSelected());
    // Unchecking coloured controls switches both the transform handles and the shape controls to
    // white.
    VisualTransformControls.useWhiteHandles = !coloredControls.isSelected();
    VisualShapeControls.setUsingWhite(!coloredControls.isSelected());
    
    if (Misc.getJavaVersion() > 1.3) {
      int sel = scrollWheelComboBox.getSelectedIndex();
      // When the wheel is disabled, only the active flag is written and the stored zooming flag is
      // left unchanged. load() ignores zooming in that case anyway.
      if (sel == 2) PreferenceManager.roaming.setBoolean("mousewheel.active", false);
      else {
        PreferenceManager.roaming.setBoolean("mousewheel.active", true);
        if (sel == 1) PreferenceManager.roaming.setBoolean("mousewheel.zooming", false);
        else PreferenceManager.roaming.setBoolean("mousewheel.zooming", true);
      }
    }
    
    // Each ignore flag is stored as the inverse of its checkbox, matching how load() reads it.
    PreferenceManager.roaming.setBoolean(
      SpellCheck.SPELL_IGNOREUPPERCASE, !checkUpperCase.isSelected());
    PreferenceManager.roaming.setBoolean(
      SpellCheck.SPELL_IGNOREINTERNETADDRESSES, !checkInternetAddress.isSelected());
    PreferenceManager.roaming.setBoolean(
      SpellCheck.SPELL_IGNOREDIGITWORDS, !checkWordsWithNumbers.isSelected());
    PreferenceManager.roaming.setBoolean(
      SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, !checkCapitalization.isSelected());
    
    // This runs after the new controlSize value has been stored. The paint controls are only
    // updated when a document editor is currently selected.
    VisualShapeControls.updateControlSize();
    DocumentEditor docEditor = frame.getDocumentManager().getSelectedDocumentEditor();
    if (docEditor != null) {
      ((VisualPaintControls)docEditor.get("visual paint controls", null)).updateSize();
    }
    if (useProxySettings.isSelected()) {
      // A blank or unparsable port is passed on as -1.
      int i = -1;
      try {
        if (portField.getText().length() > 0) i = Integer.parseInt(portField.getText());
      } catch (Exception e) {}
      
      ProxySettings.setHttpProxy(proxyField.getText(), i);
      if (useUserSettings.isSelected())
        ProxySettings.setUserInfo (nameField.getText(),
          new String(passwordField.getPassword()) );
      else ProxySettings.setUserInfo(null, null);
    }
    else {
      // Turning the proxy off clears both the host and the credentials, whatever is still typed in
      // the fields.
      ProxySettings.setHttpProxy(null, -1);
      ProxySettings.setUserInfo(null, null);
    }
    // Only the non-roaming store is saved explicitly here.
    PreferenceManager.nonroaming.save();
    return true;
  }
}
