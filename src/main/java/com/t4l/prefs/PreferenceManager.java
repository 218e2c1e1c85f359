package com.t4l.prefs;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Encrypt;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.resources.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;

/**
 * <p>
 * This class can be used to manage all user-changeable preferences. It can
 * store colors, strings, files, images, rectangles, and numerous other types.
 * It stores keys and values assuming that the keys are unique IDs. The getXXX
 * and setXXX functions will get and set values for any particular key.
 * </p>
 * <p>
 * The PreferenceManager also supports backups: when a key has no value in this
 * manager, the backup managers added through addBackup are asked for it.
 * </p>
 */
public class PreferenceManager {

  public static boolean debugging = true;

  /**
   * Provides access to the roaming preference manager when a configuration is
   * running.
   */
  public static PreferenceManager roaming;

  /**
   * Provides access to the non-roaming preference manager when a configuration
   * is running.
   */
  public static PreferenceManager nonroaming = new PreferenceManager(
      "ExampleCo.pref", false, true);

  /**
   * Provides access to the hidden preference manager when a configuration is
   * running.
   */
  public static PreferenceManager hidden;

  public static final PreferenceManager shared = new PreferenceManager(
      "ExampleCo Network Settings.pref", true, true);

  /**
   * The internal data.
   */
  private Properties data = new Properties();

  private String name;

  PreferenceStorageHandler handler;

  private Vector backups = new Vector();

  /**
   * Associates a preference manager that provides backup values when keys do
   * not have any values here.
   */
  public void addBackup(PreferenceManager pm) {
    backups.add(pm);
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Uses the OS's native methods to add an operation that would normally
   * display a prefs dialog to the application menu.
   * 
   * @return
   *         null if it was handled, an Action of that needs to be added to a
   *         menu/button/etc.
   */
  public static Action addPreferenceHandler(final PreferenceHandler p) {
    // Ctrl+comma is used as the default shortcut.
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA,
        InputEvent.CTRL_MASK);

    return addPreferenceHandler(p, ks);
  }

  /**
   * Uses the OS's native methods to add an operation that would normally
   * display a prefs dialog to the application menu.
   * 
   * @return
   *         null if it was handled, an Action of that needs to be added to a
   *         menu/button/etc.
   */
  public static Action addPreferenceHandler(final PreferenceHandler p,
      final KeyStroke shortcut) {
    try {
      // Each platform handler is tried in turn; any Throwable, including a missing class, moves on
      // to the next, and only when both fail is a menu Action returned.
      new Mac141PrefsHandler(p);
      return null;
    } catch (Throwable e) {
    }
    try {
      new Mac131PrefsHandler(p);
      return null;
    } catch (Throwable ex) {
    }

    Action prefAction = new PreferencesMenuAction(p);
    prefAction.putValue(Action.NAME, Messages.getString("PreferenceManager.PreferencesMenu")); //$NON-NLS-1$
    if (shortcut != null)
      prefAction.putValue(Action.ACCELERATOR_KEY, shortcut);

    return prefAction;
  }

  /**
   * Returns true if both roaming and nonroaming have been initialized with
   * prefs.
   */
  public static boolean isInitialized() {
    if (roaming != null && nonroaming != null)
      return true;
    return false;
  }

  /**
   * Checks to see if a key has a value here or in one of the backups.
   * 
   * @return returns true if the key is non-null and has a value; returns false
   *         otherwise
   */
  public boolean isDefined(String key) {
    if (key == null)
      return false;
    String s = getString(key, null);
    if (s == null)
      return false;
    return true;
  }

  private static boolean triedBefore = false;

  /**
   * Runs only once per VM: a second call returns at once even if the first passed nulls.
   */
  public static void initialize(String roaming, String hidden) {
    if (triedBefore)
      return;
    triedBefore = true;
    if (PreferenceManager.roaming == null && roaming != null)
      PreferenceManager.roaming = new PreferenceManager(roaming, true, true);
    if (PreferenceManager.hidden == null && hidden != null)
      PreferenceManager.hidden = new PreferenceManager(hidden, true, false);
  }

  /**
   * Returns true if this manager is not read-only.
   */
  public boolean canWrite() {
    // A null handler throws here and is reported as not writable.
    try {
      return handler.canWrite();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns true if this manager or one of its backups contains the key.
   */
  public boolean containsKey(String s) {
    return containsKey(s, true);
  }

  /**
   * Returns true if this manager contains the key.
   * 
   * @param testBackups
   *          if true, the backup managers are consulted as well
   */
  public boolean containsKey(String s, boolean testBackups) {
    // Local keys win; backups are searched depth first, in the order they were added.
    if (data.containsKey(s))
      return true;
    if (!testBackups || backups == null)
      return false;
    for (int i = 0; i < backups.size(); i++) {
      PreferenceManager pm = (PreferenceManager)backups.get(i);
      if (pm == null)
        continue;
      boolean found = pm.containsKey(s, true);
      if (found)
        return true;
    }
    return false;
  }

  /**
   * Gets the handler using the name, roaming, and includeOutput flags. Then
   * reads in the data. Then adds all keys/pairs that have the prefix "System."
   * to System.getProperties();
   * 
   * @param includeOutput
   *          if true, the assigned handler is printed.
   */
  public PreferenceManager(String name, boolean roaming, boolean includeOutput) {
    // A null name falls back to "Unknown" so the file handler always gets a name to build its
    // storage from.
    if (name == null)
      name = "Unknown";
    if (handler == null) {
      try {
        // If the handler cannot be built it stays null; load() then returns empty Properties and
        // save() returns false, so the manager still works in memory.
        handler = new FilePreferenceHandler(name, roaming, includeOutput, true);
      } catch (Throwable t) {
        System.err.println("name: " + name);
        System.err.println("roaming: " + roaming);
        System.err.println("includeOutput: " + includeOutput);
        ErrorManager.println(t);
        handler = null;
      }
    }
    if (includeOutput) {
      if (handler != null)
        System.out
            .println("PreferenceManager: Assigned Preference Handler: "
                + handler);
      else
        System.out
            .println("PreferenceManager: Preference Handler = null.  Can neither read nor write.");
    }
    // Data must be loaded before the "System." pass below, which copies from it.
    data = load();

    // now tack these values into system
    Enumeration e = data.keys();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      // A key "System.foo" sets the JVM system property "foo"; the prefix is stripped, so
      // "System.user.dir" becomes "user.dir".
      if (key.startsWith("System.")) {
        String systemKey = key.substring("System.".length());
        System.getProperties().put(systemKey, data.getProperty(key));
      }
    }

    // make sure it gets saved when the VM shuts down
    Runtime.getRuntime().addShutdownHook(new ShutdownSaveThread(this));
  }

  /**
   * No shutdown hook is added here; a caller using this constructor must call save() itself.
   */
  public PreferenceManager(PreferenceStorageHandler handler) {
    this.handler = handler;
    data = load();
  }

  public Properties getFamily(String keyPrefix) {
    Enumeration e = data.keys();
    Properties p = new Properties();
    while (e.hasMoreElements()) {
      String s = (String)e.nextElement();
      if (s.startsWith(keyPrefix))
        p.put(s, data.get(s));
    }
    return p;
  }

  public void renameFamily(String oldPrefix, String newPrefix) {
    // Keys are enumerated from the same table that is being changed; a new key that also starts
    // with oldPrefix may or may not be met again.
    Enumeration e = data.keys();
    Properties p = new Properties();
    while (e.hasMoreElements()) {
      String s = (String)e.nextElement();
      if (s.startsWith(oldPrefix)) {
        String newKey = newPrefix + s.substring(oldPrefix.length());
        Object value = data.get(s);
        data.remove(s);
        data.put(newKey, value);
      }
    }
  }

  public void deleteFamily(String family) {
    // Only local data is affected; backups keep their entries for the family.
    Enumeration e = data.keys();
    Properties p = new Properties();
    while (e.hasMoreElements()) {
      String s = (String)e.nextElement();
      if (s.startsWith(family))
        data.remove(s);
    }
  }

  /**
   * This manager has no handler, so save() returns false and setImageAsFile does nothing.
   */
  public PreferenceManager(String name, Properties properties) {
    if (properties == null)
      properties = new Properties();
    data = properties;
    this.name = name;
  }

  public Date getDate(String key, Date defaultDate) {
    Date date = new Date();
    // -1 means "absent", so a stored time of exactly -1 ms also yields defaultDate.
    long time = getLong(key, -1L);
    if (time == -1L)
      return defaultDate;
    date.setTime(time);
    return date;
  }

  public void setDate(String key, Date value) {
    setLong(key, value.getTime());
  }

  public void remove(String key) {
    if (key == null)
      return;
    data.remove(key);

    // also remove the matching system property
    if (key.startsWith("System.")) {
      String systemKey = key.substring("System.".length());
      System.getProperties().remove(systemKey);
    }
  }

  /**
   * Stores the boolean value by converting it to a string.
   */
  public void setBoolean(String key, boolean b) {
    setString(key, new Boolean(b).toString());
  }

  /**
   * Retrieves a boolean value.
   */
  public boolean getBoolean(String key, boolean defaultValue) {
    try {
      // Any text other than "true" (ignoring case) parses as false, so a stored junk value gives
      // false, not defaultValue.
      defaultValue = (new Boolean(
          getString(key, new Boolean(defaultValue).toString()))).booleanValue();
    } catch (Exception e) {
    }
    return defaultValue;
  }

  public void putAll(Properties p) {
    if (p == null)
      return;
    data.putAll(p);
  }

  public void saveToBackups() {
    if (backups == null)
      return;
    for (int i = 0; i < backups.size(); i++) {
      PreferenceManager p = (PreferenceManager)backups.get(i);
      // Local values overwrite matching keys in every backup; a null entry in backups would throw
      // here.
      p.putAll(data);
    }
  }

  public Properties getData() {
    return data;
  }

  /**
   * Loads a File from the preference object.
   * 
   * @param defaultValue
   *          return this if not found
   */
  public File getFile(String key, File defaultValue) {
    String s = getString(key, null);
    if (s == null)
      return defaultValue;
    return new File(s);
  }

  /**
   * If key is not in the local data, this manager will ask all of its backup
   * managers, if any, for a value.
   */
  public String getString(String key, String defaultValue) {
    // Only a backup's own local data is checked before asking it, so a key found only in a
    // backup's backup is not reached from here.
    if (!data.containsKey(key)) {
      for (int i = 0; i < backups.size(); i++) {
        if (((PreferenceManager)backups.get(i)).data.containsKey(key)) {
          return ((PreferenceManager)backups.get(i)).getString(key,
              defaultValue);
        }
      }
      // A key stored locally as "" (see setString) returns "" and hides the backup value.
      return defaultValue;
    }
    return data.getProperty(key);
  }

  public int getInt(String key, int defaultValue) {
    // Passing the default as text means a missing key parses back to defaultValue.
    String s = getString(key, Integer.toString(defaultValue));
    if (s == null)
      return defaultValue;
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public void setInt(String key, int v) {
    setInt(key, null, v);
  }

  public long getLong(String key, long defaultValue) {
    // An absent key returns defaultValue; a null or unparsable value gives NumberFormatException,
    // which also returns defaultValue.
    String s = getString(key, Long.toString(defaultValue));
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public void setLong(String key, long l) {
    setLong(key, null, l);
  }

  public void setLong(String key, String value, long defaultValue) {
    // A null or unparsable value keeps defaultValue, so setLong(key, l) always stores l.
    try {
      defaultValue = Long.parseLong(value);
    } catch (Exception e) {
    }
    setString(key, Long.toString(defaultValue));
  }

  public void setInt(String key, String value, int defaultValue) {
    try {
      defaultValue = Integer.parseInt(value);
    } catch (Exception e) {
    }
    setString(key, Integer.toString(defaultValue));
  }

  public float getFloat(String key, float defaultValue) {
    String s = getString(key, Float.toString(defaultValue));
    if (s == null)
      return defaultValue;
    try {
      return Float.parseFloat(s);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public void setFloat(String key, float v) {
    setFloat(key, null, v);
  }

  public void setFloat(String key, String value, float defaultValue) {
    if (value != null)
      try {
        defaultValue = Float.parseFloat(value);
      } catch (Exception e) {
      }
    setString(key, Float.toString(defaultValue));
  }

  public double getDouble(String key, double defaultValue) {
    String s = getString(key, Double.toString(defaultValue));
    if (s == null)
      return defaultValue;
    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public void setDouble(String key, double v) {
    setDouble(key, null, v);
  }

  public void setDouble(String key, String value, double defaultValue) {
    if (value != null)
      try {
        defaultValue = Double.parseDouble(value);
      } catch (Exception e) {
      }
    setString(key, Double.toString(defaultValue));
  }

  /**
   * This will remove all values except for those whose keys start with
   * "protected". Backups are left untouched.
   */
  public void clear() {
    clear(false, new String[] { "protected" });
  }

  /**
   * This will remove all values except for those whose keys start with any one
   * of the protectedFamilies.
   * 
   * @param clearBackupsToo
   *          will cascade to all backup managers as well. Only set it to true if
   *          you have not yet populated any backups.
   */
  public void clear(boolean clearBackupsToo, String[] protectedFamilies) {
    // Keys are copied aside first because data is cleared wholesale afterwards.
    Properties preservedValues = null;
    if (protectedFamilies != null) {
      Enumeration e = data.keys();
      while (e.hasMoreElements()) {
        String key = (String)e.nextElement();
        for (int i = 0; i < protectedFamilies.length; i++)
          if (protectedFamilies[i] != null && key.startsWith(protectedFamilies[i])) {
            if (preservedValues == null)
              preservedValues = new Properties();
            preservedValues.put(key, data.get(key));
          }
      }
    }
    data.clear();
    if (preservedValues != null)
      data.putAll(preservedValues);
    if (clearBackupsToo) {
      // The cascade passes true, so every backup in the chain is cleared with the same protected
      // families.
      for (int i = 0; i < backups.size(); i++) {
        ((PreferenceManager)backups.get(i)).clear(true, protectedFamilies);
      }
    }
  }

  public void setColor(String key, Color c) {
    if (c == null)
      setString(key, null);
    else
      setInt(key, c.getRGB());
  }

  public Color getColor(String key, Color defaultColor) {
    String s = getString(key, null);
    if (s == null)
      return defaultColor;
    // The string is known to exist; an unparsable value falls back to -1, which is opaque white.
    int t = getInt(key, -1);

    try {
      return new Color(t);
    } catch (Exception e) {
      return defaultColor;
    }
  }

  public void setPaint(String key, Paint p) {
    if (p instanceof Color) {
      setColor(key, (Color)p);
      // Color and texture share one key base, so the other form is removed to keep getPaint
      // unambiguous.
      setTexturePaint(key, null); // clears any out-dated texture with this key
    } else if (p instanceof IsTexturePaint) {
      setColor(key, null); // clears any out-dated color with this key
      setTexturePaint(key, p);
    } else {
      // doesn't support these
      throw new IllegalArgumentException(
          "PreferenceManager: Asked to set unsupported paint of type "
              + p.getClass());
    }
  }

  public Paint getPaint(String key, Paint defaultValue) {
    // The texture wins over a color when both exist; only local data is checked, not backups.
    if (data.containsKey(key + ".texture.image")) {
      return getTexturePaint(key, defaultValue);
    } else if (data.containsKey(key)) { // there's a color value
      Color c = getColor(key, defaultValue instanceof Color ? (Color)defaultValue : null);
      return c == null ? defaultValue : c;
    }

    return defaultValue;
  }

  private void setTexturePaint(String key, Paint p) {
    if (p == null) {
      setImageAsFile(key + ".texture.image", null);
      setRectangle2D(key + ".texture.anchorrect", null);
    } else if (p instanceof IsTexturePaint) {
      IsTexturePaint t = (IsTexturePaint)p;

      setImageAsFile(key + ".texture.image", t.getImage());

      setRectangle2D(key + ".texture.anchorrect", t.getAnchorRect());
    } else {
      // Callers outside setPaint must pass a TexturePaint here, or the cast throws.
      TexturePaint t = (TexturePaint)p;

      setImageAsFile(key + ".texture.image", t.getImage());

      setRectangle2D(key + ".texture.anchorrect", t.getAnchorRect());
    }
  }

  private Paint getTexturePaint(String key, Paint defaultValue) {
    // Both the image and the four anchor values must be present to rebuild a texture.
    BufferedImage b = getImage(key + ".texture.image", null);

    Rectangle2D anchor = getRectangle2D(key + ".texture.anchorrect", null);

    if (b != null && anchor != null)
      return new CachingTexturePaint(b, anchor);
    else
      return defaultValue;
  }

  public void setImage(String key, BufferedImage image) {
    if (image == null) {
      setString(key, null);
      return;
    }

    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      MiscAWT.cache(image, out);
      out.close();

      byte[] o = out.toByteArray();

      // The image is kept inline as Base64 text inside the properties.
      String s = Encrypt.base64Encode(o);

      setString(key, s);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setImageAsFile(String key, BufferedImage image) {
    if (image == null) {
      setString(key, null);
      if (handler == null)
        return;
      File pfile = handler.getFile();
      if (pfile != null) {
        // The image file is named by the key and placed next to the preferences file.
        File tfile = new File(pfile.getParentFile(), key);
        if (tfile.exists())
          tfile.delete();
      }
      return;
    }

    try {
      if (handler == null)
        return;
      File pfile = handler.getFile();

      if (!handler.supportExternalResources() || pfile == null) { // can't save relative files
        setImage(key, image); // make it in property manager
      } else {
        File tfile = new File(pfile.getParentFile(), key);
        if (tfile.exists())
          tfile.delete();
        MiscAWT.cache(image, tfile);
        // The absolute path is stored, so getImage reads it back as a file.
        setString(key, tfile.getAbsolutePath());
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public BufferedImage getImage(String key, BufferedImage defaultValue) {
    try {
      String s = getString(key, null);

      if (s == null)
        return defaultValue;

      // A stored value is tried first as a file path, then as Base64 data.
      File tfile = new File(s);
      if (tfile.exists() && tfile.canRead()) {
        BufferedImage b = MiscAWT.uncache(null, tfile, key);

        if (b != null)
          return b;
      }

      // it must be a direct key encoding of the image
      byte[] in = Encrypt.base64Decode(s);
      ByteArrayInputStream bis = new ByteArrayInputStream(in);
      BufferedImage b = MiscAWT.uncache(null, bis, null);
      bis.close();

      if (b == null)
        return defaultValue;
      return b;
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public void setDimension(String key, Dimension d) {
    if (d != null) {
      setInt(key + ".width", d.width);
      setInt(key + ".height", d.height);
    } else {
      setString(key + ".width", null);
      setString(key + ".height", null);
    }
  }

  public void setPoint(String key, Point d) {
    setInt(key + ".x", d.x);
    setInt(key + ".y", d.y);
  }

  /**
   * Stores a file object by its path.
   */
  public void setFile(String key, File file) {
    setString(key, file.getPath());
  }

  public Rectangle getRectangle(String key, Rectangle defaultValue) {
    try {
      String s = getString(key, null);

      if (s == null)
        return defaultValue;

      StringTokenizer st = new StringTokenizer(s);
      return new Rectangle(Integer.parseInt(st.nextToken()), Integer
          .parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer
          .parseInt(st.nextToken()));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public void setRectangle(String key, Rectangle value) {
    if (value == null)
      setString(key, null);
    else {
      // Stored as four space-separated ints, e.g. "10 20 300 200"; getRectangle reads them back in
      // that order.
      setString(key, value.x + " " + value.y + " " + value.width + " "
          + value.height);
    }
  }

  public void setRectangle2D(String key, Rectangle2D value) {
    if (value == null)
      setString(key, null);
    else {
      setDouble(key + ".x", value.getX());
      setDouble(key + ".y", value.getY());
      setDouble(key + ".width", value.getWidth());
      setDouble(key + ".height", value.getHeight());
    }
  }

  public Rectangle2D getRectangle2D(String key, Rectangle2D defaultValue) {
    try {
      // Only local data is checked, unlike getDimension, which also looks in backups.
      if (!data.containsKey(key + ".x"))
        return defaultValue;
      if (!data.containsKey(key + ".y"))
        return defaultValue;
      if (!data.containsKey(key + ".width"))
        return defaultValue;
      if (!data.containsKey(key + ".height"))
        return defaultValue;

      return new Rectangle2D.Double(getDouble(key + ".x", 0), getDouble(key
          + ".y", 0), getDouble(key + ".width", 0), getDouble(key + ".height", 0));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public Dimension getDimension(String key, Dimension defaultValue) {
    try {
      if (!containsKey(key + ".width"))
        return defaultValue;
      if (!containsKey(key + ".height"))
        return defaultValue;
      return new Dimension(getInt(key + ".width", -1), getInt(
          key + ".height", -1));
    } catch (Exception e) {
      ErrorManager.println(e);
      return defaultValue;
    }
  }

  public Point getPoint(String key, Point defaultValue) {
    try {
      if (!data.containsKey(key + ".x"))
        return defaultValue;
      if (!data.containsKey(key + ".y"))
        return defaultValue;
      return new Point(getInt(key + ".x", -1), getInt(key + ".y", -1));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * If this manager has backups and one of the backups happens to have a value
   * for the key, the old value will be set to an empty string instead, allowing
   * backups to set values on an as-needed basis.
   */
  public void setString(String key, String value) {
    if (value == null) {
      // If a backup holds the key, an empty string is stored instead of removing it, so the backup
      // value stays hidden.
      if (backups != null) {
        for (int i = 0; i < backups.size(); i++) {
          PreferenceManager p = (PreferenceManager)backups.get(i);
          if (p == this || p == null)
            continue;
          else if (p.data.containsKey(key)) {
            data.setProperty(key, "");
            return;
          }
        }
      }
      data.remove(key);
    } else {
      data.setProperty(key, value);
    }

    // now tack these values into system
    if (key.startsWith("System.") && value != null) {
      String systemKey = key.substring("System.".length());
      System.getProperties().put(systemKey, value);
    }
  }

  /**
   * Stores a string using Encrypt.encodeString()
   */
  public void setEncryptedString(String key, String value) {
    String enc = value;
    try {
      if (enc != null && enc != "")
        enc = Encrypt.encodeString(value);
    } catch (IOException e) {
    }
    setString(key, enc);
  }

  /**
   * Retrieves an encrypted string using Encrypt.decodeString().
   * @return defaultValue if the string could not be decoded, or if the string is
   *         the same as the default value (these will be the same, by default).
   */
  public String getEncryptedString(String key, String defaultValue) {
    // A value equal to the default is returned unchanged and not decoded.
    String s = getString(key, defaultValue);
    if (s == null || s.equals(defaultValue))
      return defaultValue;
    try {
      return Encrypt.decodeString(s);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * Loads from the appropriate storage source.
   */
  public Properties load() {
    Properties data;
    if (handler == null) {
      System.err.println("No handler was associated with this PreferenceManager.");
      return new Properties();
    }
    try {
      data = handler.load();
    } catch (Throwable t) {
      t.printStackTrace();
      data = new Properties();
    }

    return data;
  }

  Vector saveRunnables = new Vector();

  public void addSaveHook(Runnable r) {
    saveRunnables.add(r);
  }

  /**
   * Runs all save hooks, then saves all properties.
   * @return true if preferences have been successfully saved.
   */
  public boolean save() {
    // Hooks run before writing, so values they set are saved too.
    if (saveRunnables.size() > 0) {
      for (int i = 0; i < saveRunnables.size(); i++) {
        Runnable r = (Runnable)saveRunnables.get(i);
        r.run();
      }
    }
    if (handler == null)
      return false;
    // Hooks still run when there is no handler or it cannot write; the data is then not saved.
    if (handler.canWrite()) {
      try {
        handler.save(data);
        return true;
      } catch (Throwable t) {
        ErrorManager.println(t);
      }
    } else if (handler.isHidden()) {
      System.err.println("A hidden preference handler could not write any data.");
    } else {
      System.err
          .println("The following preference handler could not write any data, so your preferences cannot be saved:\n"
              + handler);
    }
    return false;
  }

  public static JComboBox getJVMComboBox() {
    try {
      final String current = getJVMVersion();
      if(current==null) return null;
      final JComboBox combo = new JComboBox();
      // Only the 1.3 and 1.4 families are offered; any other current version leaves the selection
      // at the first item.
      combo.addItem("1.3*");
      combo.addItem("1.4*");
      if (current.startsWith("1.3"))
        combo.setSelectedIndex(0);
      if (current.startsWith("1.4"))
        combo.setSelectedIndex(1);
      combo.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            setJVMVersion(combo.getSelectedItem().toString());
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      });
      return combo;
    } catch (Throwable t) {
      t.printStackTrace();
      return null;
    }
  }

  public static String getJVMVersion() throws Exception {
    String[] info = getJVMBlocks();
    if(info==null)
      return null;
    else
      return info[1];
  }

  public static boolean setJVMVersion(String newText) throws Exception {
    String[] info = getJVMBlocks();
    if(info==null) return false;
    info[1] = newText;
    // The blocks are written back in order, giving the original text with only the version
    // replaced.
    MiscIO.writeFile(plist, info[0] + info[1] + info[2]);
    return true;
  }

  private static File plist;

  /**
   * Splits the application's Info.plist into the text before the JVMVersion
   * value, the value itself, and the text after it.
   */
  private static String[] getJVMBlocks() throws Exception {
    // Only on Mac OS; elsewhere null means there is nothing to edit.
    if (System.getProperty("os.name").toUpperCase().indexOf("MAC") == -1)
      return null;
    // The class path is taken as a single jar path; three parents up is expected to reach the
    // folder that holds Info.plist.
    String path = System.getProperty("java.class.path");
    File file = new File(path);
    file = file.getParentFile();
    file = file.getParentFile();
    file = file.getParentFile();
    file = new File(file, "Info.plist");

    if (!file.exists())
      return null;

    // Remembered so setJVMVersion writes back to the same file it read.
    plist = file;
    String data = MiscIO.readFile(file).toString();
    if (data.indexOf("JVMVersion") != -1) {
      String lowerHalf = data.substring(0, data.indexOf("JVMVersion"));
      data = data.substring(lowerHalf.length());
      // The value ends at the first "</string>" after the JVMVersion key.
      String upperHalf = data.substring(data.indexOf("</string>"));
      data = data.substring(0, data.length() - upperHalf.length());
      // Text up to the last ">" before that point, the key and its opening tag, moves into the
      // prefix, leaving only the bare value in blocks[1].
      String snippet = data.substring(0, data.lastIndexOf(">") + 1);
      lowerHalf += snippet;
      data = data.substring(snippet.length());

      String[] blocks = new String[3];
      blocks[0] = lowerHalf;
      blocks[1] = data;
      blocks[2] = upperHalf;
      return blocks;
    } else
      return null;
  }

}
