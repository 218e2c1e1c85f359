/*
 * Builds a modal dialog that asks for the debugging password. It shows an explanatory text box, a
 * password field and a row with Cancel and OK buttons. OK copies the typed characters into the
 * password field and hides the dialog. Cancel only hides it, so getPassword keeps returning the
 * empty string. Debugger.askPassword reads the value after the dialog closes.
 */
package com.t4l.debug;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.swing.SimpleTextBoxComponent;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

class PasswordDialog extends JDialog {
  JPasswordField passField = new JPasswordField();
  JButton cancelButton = new JButton("Cancel");
  JButton okButton = new JButton("OK");

  ActionListener buttonListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      if (src == cancelButton) {
        hide();
      }
      else if (src == okButton) {
        // The password is captured only here, so text typed before Cancel is discarded.
        setPassword(new String(passField.getPassword()));
        hide();
      }
    }
  };

  public PasswordDialog(JFrame parentFrame) {
    // The final true makes the dialog modal.
    super(parentFrame, "Debugging Password", true);
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    SimpleTextBox textBox = new SimpleTextBox(UIManager.getFont("Panel.font"), "Please enter your password to enter debugging mode.  If you did not mean to enter debugging mode, please hit the \"Cancel\" button below.", Color.black, true);
    textBox.setHorizontalAlignment(0.0f);
    SimpleTextBoxComponent textComponent = new SimpleTextBoxComponent(textBox, 350f);
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = new Insets(5, 5, 5, 5);
    constraints.weightx = 1;
    constraints.weighty = 1;
    panel.add(textComponent, constraints);
    // One constraints object is reused, so the insets and weights set above carry over to every
    // later row and to the buttons.
    constraints.gridy++;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    panel.add(passField, constraints);
    constraints.gridy++;
    JPanel buttonRow = new JPanel(new GridBagLayout());
    panel.add(buttonRow, constraints);
    // The button row reuses the same constraints with grid positions reset to 0 inside its own
    // GridBagLayout, placing Cancel then OK side by side at natural size.
    constraints.fill = GridBagConstraints.NONE;
    constraints.gridx = 0;
    constraints.gridy = 0;
    buttonRow.add(cancelButton, constraints);
    constraints.gridx++;
    buttonRow.add(okButton, constraints);
    MiscAWT.equalizeButtons(new JComponent[] { cancelButton, okButton });
    getContentPane().add(panel);
    cancelButton.addActionListener(buttonListener);
    okButton.addActionListener(buttonListener);
    okButton.setDefaultCapable(true);
    // Pressing Enter in the dialog activates OK.
    getRootPane().setDefaultButton(okButton);
    pack();
    setLocationRelativeTo(parentFrame);
  }

  /**
   * Starts empty so a cancelled dialog yields "".
   */
  String password = "";

  public void setPassword(String pw) {
    password = pw;
  }

  public String getPassword() {
    return password;
  }
}
