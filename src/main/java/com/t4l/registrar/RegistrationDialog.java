package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.swing.MessageDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The modal dialog in which the user enters his registration code.  It shows the
 * registrar's text (the days left in the trial period, for example).
 * <p>
 * While the program is not locked down the user may go on evaluating it; once it is locked
 * down, the only ways out of the dialog are a valid code or quitting the program.
 */
public class RegistrationDialog extends JDialog {
    final Registrar registrar;
    final JFrame host;
    JTextField nameField = new JTextField(20);
    JTextField codeField = new JTextField(20);
    JCheckBox onlineBox = new JCheckBox(Registrar.strings.get("RegistrationDialog.RegisterOnline"), true);
    JButton registerButton = new JButton(Registrar.strings.get("RegistrationDialog.Register"));
    JButton buyButton = new JButton(Registrar.strings.get("RegistrationDialog.Buy"));
    JButton closeButton;

    public RegistrationDialog(JFrame host, Registrar registrar) {
        // The true argument makes the dialog modal, so showing it blocks the caller until the
        // dialog is disposed.
        super(host, registrar.registrationDialogTitle(), true);
        this.host = host;
        this.registrar = registrar;
        boolean lockedDown = registrar.isLockedDown();
        // Only the label is fixed here. close() asks isLockedDown again when the button is
        // pressed.
        closeButton = new JButton(Registrar.strings.get(lockedDown ? "RegistrationDialog.Quit" : "RegistrationDialog.Continue"));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        // The image spans four rows to its right: text, name, code and the check box.
        c.gridheight = 4;
        c.insets = new Insets(3, 3, 3, 10);
        c.anchor = GridBagConstraints.NORTH;
        BufferedImage image = registrar.getImage();
        if (image != null) panel.add(new JLabel(new ImageIcon(image)), c);

        JTextArea text = new JTextArea(registrar.getText(), 0, 32);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setEditable(false);
        text.setOpaque(false);
        c.gridx = 1;
        c.gridheight = 1;
        // The text spans both the label column and the field column.
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.insets = new Insets(3, 3, 3, 3);
        panel.add(text, c);

        // Without registration there are no fields and no Register button, and Enter goes to the
        // close button.
        if (registrar.canRegister()) {
            c.gridy++;
            c.gridwidth = 1;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.EAST;
            panel.add(new JLabel(Registrar.strings.get("RegistrationDialog.Name")), c);
            c.gridy++;
            panel.add(new JLabel(Registrar.strings.get("RegistrationDialog.Code")), c);
            // The labels sit in rows 1 and 2 of column 1. gridy steps back so the fields line up
            // beside them in column 2.
            c.gridx = 2;
            c.gridy--;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            panel.add(nameField, c);
            c.gridy++;
            panel.add(codeField, c);
            c.gridy++;
            panel.add(onlineBox, c);
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (registrar.isPurchasable()) buttons.add(buyButton);
        buttons.add(closeButton);
        if (registrar.canRegister()) buttons.add(registerButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter presses Register when there are fields to fill, otherwise the close button.
        getRootPane().setDefaultButton(registrar.canRegister() ? registerButton : closeButton);

        registerButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                register();
            }
        });
        buyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog stays open, so the user can enter the code after buying.
                RegistrationDialog.this.registrar.getCode(RegistrationDialog.this.host);
            }
        });
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        // The window's close box runs close() as well, so it cannot get past the quit when the
        // program is locked down.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        pack();
    }

    /** Whether the user asked to complete his registration online. */
    public boolean registerOnline() {
        return onlineBox.isSelected();
    }

    /** Checks and stores the code the user entered; closes the dialog if it was accepted. */
    protected void register() {
        String code = codeField.getText().trim();
        // A non-null result is the message to show. It leaves the dialog open for another try.
        String error = registrar.register(code, nameField.getText().trim(), true);
        if (error != null) {
            MessageDialog.showErrorDialog(host, error);
            return;
        }
        // The registrar may have hidden this dialog to finish the registration itself.
        if (registerOnline() && isVisible()) OSTricks.openURL(registrar.getCompletionURL() + code);
        dispose();
    }

    /** Closes the dialog; if the program is locked down and still not registered, it quits. */
    protected void close() {
        // register() disposes directly rather than calling close(), so a successful registration
        // never reaches this exit.
        dispose();
        if (registrar.isLockedDown()) System.exit(0);
    }
}
