/*
 * Swing form for editing the HTTP proxy host, port and proxy user credentials, backed by the
 * static ProxySettings store. The instance initializer lays out the controls in a two-column grid,
 * installs one shared listener on both checkboxes and then calls load(), so a new panel opens
 * showing the stored values. save() writes the form back through ProxySettings, and isDirty()
 * always reports false, so changes apply only when save() is called.
 */
package com.t4l.net;

import com.t4l.swing.SaveablePanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

class HttpProxyPanel extends SaveablePanel
{
    JCheckBox useProxySettings = new JCheckBox("Use Proxy Server");
    JLabel proxyLabel = new JLabel("Proxy Server: ");
    JLabel portLabel = new JLabel("Port Number: ");
    JTextField proxyField = new JTextField(15);
    JTextField portField = new JTextField(5);

    JCheckBox useUserSettings = new JCheckBox("Use User Settings");
    JLabel nameLabel = new JLabel("User ID: ");
    JLabel passwordLabel = new JLabel("Password: ");
    JTextField nameField = new JTextField(15);
    JPasswordField passwordField = new JPasswordField(15);

    JLabel extraLabel = new JLabel("(Leave port number blank to use the default value.)");
    
    ActionListener actionListener;

    {
	// Instance initializers run in textual order after the field initializers above, so every
	// component already exists here.
	setLayout(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();

	Insets indent = new Insets(3, 16, 3, 3);
	Insets norm = new Insets(3, 3, 3, 3);

	c.gridx = 0;
	c.gridy = 0;
	c.anchor = GridBagConstraints.WEST;
	c.weightx = 1;
	c.weighty = 1;

	c.insets = norm;
	c.gridwidth = 2;
	add(useProxySettings, c);

	c.gridy++;
	c.insets = indent;
	c.gridwidth = 1;
	c.anchor = GridBagConstraints.EAST;
	add(proxyLabel, c);
	c.gridy++;
	add(portLabel, c);

	// Steps back up one row so each field lands in column 1 beside its label, e.g. proxyLabel at
	// (0,1) and proxyField at (1,1).
	c.gridy--;
	c.gridx++;
	c.anchor = GridBagConstraints.WEST;
	c.insets = norm;
	add(proxyField, c);
	c.gridy++;
	add(portField, c);

	c.gridy++;
	c.gridx = 0;
	c.gridwidth = 2;
	c.insets = indent;
	add(extraLabel, c);
	
	c.gridy++;
	c.gridwidth = 2;
	c.insets = norm;
	add(useUserSettings, c);

	c.gridy++;
	c.insets = indent;
	c.anchor = GridBagConstraints.EAST;
	c.gridwidth = 1;
	add(nameLabel, c);
	c.gridy++;
	add(passwordLabel, c);

	c.gridy--;
	c.gridx++;
	c.anchor = GridBagConstraints.WEST;
	c.insets = norm;
	add(nameField, c);
	c.gridy++;
	add(passwordField, c);

	// Ignores its event argument, which lets load() call it with null; the user fields are enabled
	// only when both boxes are ticked, and their labels turn gray otherwise.
	actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
		    proxyField.setEnabled(useProxySettings.isSelected());
		    portField.setEnabled(useProxySettings.isSelected());

		    useUserSettings.setEnabled(useProxySettings.isSelected());

		    nameField.setEnabled(useProxySettings.isSelected() &&
					 useUserSettings.isSelected());
		    passwordField.setEnabled(useProxySettings.isSelected() &&
					     useUserSettings.isSelected());

		    if (useUserSettings.isSelected() &&
			useUserSettings.isEnabled())
		    {
			nameLabel.setForeground(Color.black);
			passwordLabel.setForeground(Color.black);
		    } else {
			nameLabel.setForeground(Color.gray);
			passwordLabel.setForeground(Color.gray);
		    }

		    if (useProxySettings.isSelected()) {
			proxyLabel.setForeground(Color.black);
			portLabel.setForeground(Color.black);
			extraLabel.setForeground(Color.black);
		    } else {
			proxyLabel.setForeground(Color.gray);
			portLabel.setForeground(Color.gray);
			extraLabel.setForeground(Color.gray);
		    }
		}
	    };

	useProxySettings.addActionListener(actionListener);
	useUserSettings.addActionListener(actionListener);

	// Must follow the listener assignment, because load() ends by invoking actionListener to sync
	// the enabled states.
	load();
    }

    public HttpProxyPanel()
    {
    }

    public void load()
    {
	String[] proxySettings = ProxySettings.getHttpProxy();
	String[] userInfo = ProxySettings.getUserInfo();

	// getHttpProxy returns null when no proxy is flagged as set, and an empty host also counts as
	// no proxy.
	if (proxySettings != null &&
	    proxySettings[0].length() != 0)
	{
	    useProxySettings.setSelected(true);
	    proxyField.setText(proxySettings[0]);
	    portField.setText(proxySettings[1]);
	} else {
	    useProxySettings.setSelected(false);
	}

	if (userInfo == null) {
	    useUserSettings.setSelected(false);
	} else {
	    useUserSettings.setSelected(true);
	    nameField.setText(userInfo[0]);
	    passwordField.setText(userInfo[1]);
	}

	actionListener.actionPerformed(null);
    }
	
    public boolean save()
    {
	if (useProxySettings.isSelected()) {
	    // A blank or unparseable port leaves -1, which setHttpProxy treats as "use the default";
	    // "8080" becomes 8080.
	    int i = -1;
	    try {
		if (portField.getText().length() > 0)
		    i = Integer.parseInt(portField.getText());
	    } catch (Exception ex) {}
	    ProxySettings.setHttpProxy(proxyField.getText(), i);

	    if (useUserSettings.isSelected()) {
		ProxySettings.setUserInfo(nameField.getText(),
					  new String(passwordField.getPassword()));
	    } else {
		ProxySettings.setUserInfo(null, null);
	    }

	} else {
	    // Turning the proxy off also clears the stored user name and password.
	    ProxySettings.setHttpProxy(null, -1);
	    ProxySettings.setUserInfo(null, null);
	}

	return true;

    }

    public boolean isDirty()
    {
	return false;  // You must hit save to apply any changes.
    }

}
