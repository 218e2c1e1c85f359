/*
 * Shows the HTTP proxy host and port and an optional user name and password, read from and written
 * to ProxySettings. One shared action listener is fired by both check boxes and once at the end of
 * load. It enables the fields and greys the labels to match the two boxes, so load leaves the
 * controls consistent without a user click. save turns the port text into a number, clears the
 * proxy and credentials when the boxes are off, then saves the non-roaming preference store.
 */
package com.t4l.prefs.general;

import com.t4l.net.ProxySettings;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ProxyPreference extends Preference
{
    JCheckBox useProxySettings = new JCheckBox(Messages.getString("prefsProxyUseProxy"));
    JLabel proxyLabel = new JLabel(Messages.getString("prefsProxyServerLabel"));
    JLabel portLabel = new JLabel(Messages.getString("prefsProxyPortLabel"));
    JTextField proxyField = new JTextField(15);
    JTextField portField = new JTextField(5);
    JCheckBox useUserSettings = new JCheckBox(Messages.getString("prefsProxyUserLabel"));
    JLabel nameLabel = new JLabel(Messages.getString("prefsProxyIDLabel"));
    JLabel passwordLabel = new JLabel(Messages.getString("prefsProxyPasswordLabel"));
    JTextField nameField = new JTextField(15);
    JPasswordField passwordField = new JPasswordField(15);
    JLabel extraLabel = new JLabel(Messages.getString("prefsProxyExtraLabel"));
    ActionListener actionListener;
    JPanel panel;
    
    public ProxyPreference()
    {
        super(Preference.PROXY_GROUP);
        panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // The indented insets place the labels under their check box.
        Insets indent = new Insets(3,16,3,3);
        Insets norm = new Insets(3,3,3,3);
        c.gridx = 0; c.gridy = 0;
        c.anchor = c.WEST;
        c.weightx = 1; c.weighty = 0;
        c.insets = norm;
        c.gridwidth = 2;
        panel.add(useProxySettings, c);
        c.gridy++; c.insets = indent;
        c.gridwidth = 1;
        c.anchor = c.EAST;
        panel.add(proxyLabel, c);
        c.gridy++;
        panel.add(portLabel, c);
        // Steps back up a row so each field sits in column 1 beside the label placed before it.
        c.gridy--;
        c.gridx++; c.anchor = c.WEST;
        c.insets = norm;
        panel.add(proxyField, c);
        c.gridy++;
        panel.add(portField, c);
        c.gridy++;
        c.gridx = 0;c.gridwidth = 2;
        c.insets = indent;
        panel.add(extraLabel, c);
        c.gridy++;
        c.gridwidth = 2;
        c.insets = norm;
        panel.add(useUserSettings, c);
        c.gridy++;
        c.insets = indent;
        c.anchor = c.EAST;
        c.gridwidth = 1;
        panel.add(nameLabel, c);
        c.gridy++;
        panel.add(passwordLabel, c);
        c.gridy--;
        c.gridx++;
        c.anchor = c.WEST;
        c.insets = norm;
        panel.add(nameField, c);
        c.gridy++;
        panel.add(passwordField, c);
        // The empty panel in the last row takes all spare height, which keeps the rows above
        // packed at the top.
        c.weighty = 1;
        c.gridy++;
        passwordField.setFont(nameField.getFont());
        panel.add(new JPanel(), c);
        
        // Ignores its event, which lets load call it with null. The name and password fields need
        // both boxes checked, while the user box follows only the proxy box.
        actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ProxyPreference.this.proxyField.setEnabled(useProxySettings.isSelected());
                ProxyPreference.this.portField.setEnabled(useProxySettings.isSelected());
                ProxyPreference.this.useUserSettings.setEnabled(useProxySettings.isSelected());
                ProxyPreference.this.nameField.setEnabled(useProxySettings.isSelected() && useUserSettings.isSelected());
                ProxyPreference.this.passwordField.setEnabled(useProxySettings.isSelected() && useUserSettings.isSelected());
                // Testing isEnabled as well greys the name and password labels when the user box
                // is checked but disabled, as it is whenever the proxy box is off.
                if(ProxyPreference.this.useUserSettings.isSelected() && ProxyPreference.this.useUserSettings.isEnabled()) {
                    ProxyPreference.this.nameLabel.setForeground(Color.black);
                    ProxyPreference.this.passwordLabel.setForeground(Color.black);
                }
                else{
                    ProxyPreference.this.nameLabel.setForeground(Color.gray);
                    ProxyPreference.this.passwordLabel.setForeground(Color.gray);
                }
                if(ProxyPreference.this.useProxySettings.isSelected()) {
                    ProxyPreference.this.proxyLabel.setForeground(Color.black);
                    ProxyPreference.this.portLabel.setForeground(Color.black);
                    ProxyPreference.this.extraLabel.setForeground(Color.black);
                }
                else {
                    ProxyPreference.this.proxyLabel.setForeground(Color.gray);
                    ProxyPreference.this.portLabel.setForeground(Color.gray);
                    ProxyPreference.this.extraLabel.setForeground(Color.gray);
                }
            }};
        useProxySettings.addActionListener(actionListener);
        useUserSettings.addActionListener(actionListener);
    }

    public boolean isDirty()
    {
        return false;
    }
    /**
     * Expects the proxy array as host then port text, and the user array as name then password. A
     * null proxy array or an empty host unchecks the proxy box and leaves the fields' earlier text
     * in place.
     */
    public void load() throws Exception
    {
        String[] proxySettings = ProxySettings.getHttpProxy();
        String[] userInfo = ProxySettings.getUserInfo();
        if(proxySettings == null || proxySettings[0].length() == 0)
            useProxySettings.setSelected(false);
        else {
            useProxySettings.setSelected(true);
            proxyField.setText(proxySettings[0]);
            portField.setText(proxySettings[1]);
        }
        if(userInfo == null)
            useUserSettings.setSelected(false);
        else {
            useUserSettings.setSelected(true);
            nameField.setText(userInfo[0]);
            passwordField.setText(userInfo[1]);
        }
        // JCheckBox.setSelected fires no action event, so the listener is run by hand to refresh
        // enabled states and label colours.
        actionListener.actionPerformed(null);
    }

    public boolean save() throws Exception
    {
        if(useProxySettings.isSelected()) {
            // -1 stands for no port. An empty field and text that fails to parse, such as "80a",
            // both give -1 rather than an error.
            int port = -1;
            try {
                if(portField.getText().length() > 0)
                    port = Integer.parseInt(portField.getText());
            }catch(Exception e){}
            ProxySettings.setHttpProxy(proxyField.getText(), port);
            // Credentials are written only while the proxy box is checked; otherwise both are
            // cleared below.
            if(useUserSettings.isSelected())
                ProxySettings.setUserInfo(nameField.getText(), new String(passwordField.getPassword()));
            else
                ProxySettings.setUserInfo(null, null);
        }
        else {
            ProxySettings.setHttpProxy(null, -1);
            ProxySettings.setUserInfo(null, null);
        }
        // The non-roaming store is saved here, once the proxy values have been set.
        PreferenceManager.nonroaming.save();
        return true;
    }

    public JPanel getPanel()
    {
        return panel;
    }
}
