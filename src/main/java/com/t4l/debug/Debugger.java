/*
 * Holds global debugging state shared across the program in static fields: an on/off flag and a
 * long bit mask of debug options. Each *_MASK constant is one bit of that mask, and DebugMenu
 * finds them by reflection. Changes made through setMask or setDebugging notify registered
 * ChangeListeners. askPassword enables debugging after a modal password prompt.
 */
package com.t4l.debug;

import com.t4l.swing.MessageDialog;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Debugger {

  private static boolean isDebugging = false;

  private static long mask = 0;
  private static long maskCtr = 1;

  /**
   * maskCtr starts at 1 and doubles for each constant in declaration order. DEBUG_MASK is
   * therefore 2, REPAINT_MASK is 4, and the fourteenth, ACTION_LOG_MASK, is 16384.
   */
  public static final long DEBUG_MASK = maskCtr *= 2;
  public static final long REPAINT_MASK = maskCtr *= 2;
  public static final long WINDOW_MANAGER_MASK = maskCtr *= 2;
  public static final long REPAINT_SLOWLY_MASK = maskCtr *= 2;
  public static final long CLIPBOARD_MASK = maskCtr *= 2;
  public static final long UNREGISTER_MASK = maskCtr *= 2;
  public static final long MEMORY_MASK = maskCtr *= 2;
  public static final long ZIP_MASK = maskCtr *= 2;
  public static final long ROBOT_SWIRL_MASK = maskCtr *= 2;
  public static final long ENLARGE_AND_CROP_MASK = maskCtr *= 2;
  public static final long IMAGE_OUTPUT_MASK = maskCtr *= 2;
  public static final long SHUTDOWN_CHECKOUT_IMAGE_MASK = maskCtr *= 2;
  public static final long CLOSET_TIMER_DISABLED_MASK = maskCtr *= 2;
  public static final long ACTION_LOG_MASK = maskCtr *= 2;

  /**
   * Listeners fire only when the mask actually changes.
   */
  public static void setMask(long newMask) {
    if (newMask == mask) return;
    mask = newMask;
    fireChangeListeners();
  }

  public static void setMask(long modifier, boolean state) {
    // The bit is added or subtracted arithmetically only when its state differs. For example, with
    // mask 6, setMask(4, false) gives 2, and setMask(4, true) returns without change.
    if ((mask & modifier) > 0) {
      if (state == true)
        return;
      else
        setMask(mask - modifier);
    }
    else {
      if (state == false)
        return;
      else
        setMask(mask + modifier);
    }
  }

  /**
   * Prints each entry with the class names of its key and value. Every value must be non-null,
   * because getClass is called on it.
   */
  public static void println(Map map) {
    for (Iterator i = map.keySet().iterator(); i.hasNext();) {
      Object key = i.next();
      System.out.println(key + " (" + key.getClass().getName() + ") -> " + map.get(key) + " (" + map.get(key).getClass().getName() + ")");
    }
  }

  public static boolean getMask(long modifier) {
    if ((mask & modifier) > 0) return true;
    return false;
  }

  public static long getMask() {
    return mask;
  }

  public static boolean isDebugging() {
    return isDebugging;
  }

  public static void askPassword(JFrame host) {
    PasswordDialog dialog = new PasswordDialog(host);
    dialog.show();
    // The modal dialog blocks until hidden. After Cancel the password is still the empty string,
    // so the error message is shown.
    String password = dialog.getPassword();
    if (password.equalsIgnoreCase("DEBUG_PASSWORD_PLACEHOLDER"))
      setDebugging(true);
    else
      MessageDialog.showErrorDialog(host, "The password you entered was incorrect.");
  }

  /**
   * Unlike setMask, this notifies listeners even when the value does not change.
   */
  public static void setDebugging(boolean val) {
    isDebugging = val;
    fireChangeListeners();
  }

  /**
   * Created lazily by the first addChangeListener call. Until then, firing and removal do nothing.
   */
  private static Vector listeners;

  public static void addChangeListener(ChangeListener cl) {
    if (listeners == null) listeners = new Vector();
    listeners.add(cl);
  }

  public static void removeChangeListener(ChangeListener cl) {
    if (listeners == null) return;
    listeners.remove(cl);
  }

  private static void fireChangeListeners() {
    if (listeners == null) return;
    for (int i = 0; i < listeners.size(); i++) {
      ChangeListener cl = (ChangeListener)listeners.get(i);
      try {
        // Each listener gets a new event whose source is a fresh Object. Exceptions are printed so
        // that the remaining listeners still run.
        cl.stateChanged(new ChangeEvent(new Object()));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
