/*
 * Base class for a product's registration support. Subclasses supply the product name, the
 * registration state and the register operation, while this class shows a RegistrationDialog and
 * builds a Register menu. Localized texts come from the shared strings bundle. Only showDialog
 * sets the dialog field, so getDialog returns null and registerOnline throws until a dialog has
 * been shown.
 */
package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public abstract class Registrar {
    private static final String BUNDLE_NAME = "com.t4l.registrar.resources.messages"; //$NON-NLS-1$
    public static final Strings strings = new Strings(BUNDLE_NAME);

    RegistrationDialog dialog;
    
    public abstract String register(String application, String code, boolean online);
    
    public BufferedImage getImage() {
        return Tech4Learning.getImage("registrar/registration.png");
    }
    
    public abstract String getCompletionURL();
    
    /**
     * Opens a web page whose path is the lowercase application name; dialogHost is not used.
     */
    public void getCode(JFrame dialogHost) {
        // open the code getting web page
        OSTricks.openURL("http://www.vendor.example/"+getApplicationName().toLowerCase()+"/");
    }
    
    public abstract String getText();
    
    public abstract String getApplicationName();
    public abstract boolean isRegistered();
    public abstract boolean canRegister();
    public abstract boolean isLockedDown();
    
    public boolean isPurchasable() {
        return true;
    }
    
    public String registrationDialogTitle() {
        return getApplicationName()+" "+strings.get("Registrar.RegistrationDialogTitle");
    }
    
    public void showDialog(JFrame host) {
        showDialog(null, host);
    }
    
    /**
     * Each call builds a new dialog and replaces the stored one. A given splash screen is hidden
     * before the dialog is shown.
     */
    public void showDialog(Window splashScreen, JFrame host) {
        dialog = new RegistrationDialog(host,this);
        WindowManager.centerWindow(dialog);

        if (splashScreen != null) {
            splashScreen.hide();
        }
        dialog.show();
    }
    
    public JDialog getDialog() {
        return dialog;
    }
    
    /**
     * Delegates to the most recently shown dialog.
     */
    public boolean registerOnline() {
        return dialog.registerOnline();
    }
    
    public static JMenu makeRegisterMenu(final Registrar registrar, final JFrame host) {
        AbstractAction showDialogAction = new AbstractAction(strings.get("Registrar.RegisterActionItem")) { //$NON-NLS-1$
            public void actionPerformed(ActionEvent e) {
                registrar.showDialog(host);
            }
        };

        AbstractAction getCodeAction = new AbstractAction(strings.get("Registrar.GetRegistrationCode")) { //$NON-NLS-1$
            public void actionPerformed(ActionEvent e) {
                registrar.getCode(host);
            }
        };

        // Enabling or disabling the menu also applies to every item in it, so the item with the
        // accelerator follows the menu's state.
        JMenu registerMenu = new JMenu(strings.get("Registrar.RegisterMenuItem")) { //$NON-NLS-1$
                public void setEnabled(boolean b) {
                    super.setEnabled(b);
                    for (int a=0;a<getItemCount();a++) {
                        getItem(a).setEnabled(b);
                    }
                }
            };

        JMenuItem registerItem = new JMenuItem(showDialogAction);
        // Uses R with the platform's menu shortcut modifier, such as Ctrl on Windows.
        registerItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        registerMenu.add(registerItem);
        registerMenu.add(new JMenuItem(getCodeAction));
        // The enabled state is set once here from isRegistered, and a later registration does not
        // change it unless setEnabled is called again.
        registerMenu.setEnabled(registrar.isRegistered() == false);
        
        return registerMenu;
    }
}
