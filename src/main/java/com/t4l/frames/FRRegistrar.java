/*
 * Registers the Frames application under a trial-period scheme, supplying its name, version 3,
 * dialog image and completion URL. Forced registration adds an upgrade path: a serial that passes
 * the unforced check and is an upgrade code needs an older code, entered by the user, before it is
 * registered. All other cases go to the superclass.
 */
package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.SimpleTextBox;
import com.t4l.prefs.PreferenceManager;
import com.t4l.registrar.Code;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class FRRegistrar extends TrialPeriodRegistrar
{
  /**
   * Single shared instance, and the registration strings used in its dialogs.
   */
  public static final FRRegistrar global=new FRRegistrar();
  public static final Strings strings=new Strings("com/t4l/frames/resources/Registration");

  public BufferedImage getImage()
  { return Tech4Learning.getImage("frames/resources/regdialog.png"); }
  public int getApplicationVersion()
  { return 3; }
  public String getApplicationName()
  { return "Frames"; }
  public String getCompletionURL()
  { return "http://register.vendor.example/frames.php?regcode="; }

  public String register(String serial, String name, boolean force)
  {
    if(force == false)
      return super.register(serial,name,force);

    // Check for validity, check for upgrade code
    String r = register(serial,name,false);
    boolean valid = r == null;
    if(valid == false)
      return super.register(serial,name,force);

    // Returned when the entered old code is missing or fails the check.
    String ret="Missing or invalid code";

    if(Code.isUpgradeCode(serial)==true)
    {
      // The registration dialog is hidden during the upgrade prompt and shown again only on
      // failure.
      JDialog dialog=getDialog();
      if(dialog!=null)
      {
        if(dialog.isVisible()==true)
          dialog.setVisible(false);
      }

      Font font = new Font("Dialog", Font.PLAIN, 12);
      // Font size comes from non-roaming preferences, defaulting to 12; the text wraps at 350.
      float size = PreferenceManager.nonroaming.getFloat("dialog.font.size", 12);
      font = font.deriveFont(size);
      String msg=strings.get("UpgradeInstructions");
      SimpleTextBox stb=new SimpleTextBox(font, msg, Color.black, true);
      stb.setAlignment(0);
      SimpleTextBoxComponent stbc=
        new SimpleTextBoxComponent(stb, 350);

      // Null when the user cancels, which leads to the error path.
      String ocode=JOptionPane.showInputDialog(null, stbc);
      if(ocode!=null && Code.isOldCode(ocode,10)==true)
      {
        ret= super.register(serial,name,force);

        // The completion page is opened with the serial appended only when online registration is
        // enabled.
        if(registerOnline()==true)
        {
          String url = getCompletionURL();
          OSTricks.openURL(url+serial);
        }
      }
      else
      {
        String err = strings.get("UpgradeError");
        MessageDialog.showErrorDialog(null, err);
        if(dialog!=null)
          dialog.setVisible(true);
      }

      return ret;
    }
    else
      return super.register(serial,name,force);
  }
}
