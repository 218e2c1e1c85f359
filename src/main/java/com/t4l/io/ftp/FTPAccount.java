/*
 * Stores FTP account settings in the shared preferences under keys prefixed "ftpaccount.<name>.".
 * Only the name and an in-memory password live in the object; each getter reads the preference,
 * falling back to port 21, ACTIVE mode, "/" directory, rememberpass false and a 30000 ms timeout.
 * Renaming moves the whole key family, and clone writes a copy under a new name.
 */
package com.t4l.io.ftp;

import com.t4l.prefs.PreferenceManager;

/**
 Each account is stored under the keys ftpaccount.ACC.name, ftpaccount.ACC.host,
 ftpaccount.ACC.user, ftpaccount.ACC.password, ftpaccount.ACC.port,
 ftpaccount.ACC.connectMode (integer, 0=PASV, 1=ACTIVE), ftpaccount.ACC.defaultdir,
 ftpaccount.ACC.rememberpass and ftpaccount.ACC.timeout
*/
public class FTPAccount implements Comparable
{
  String name;
  String pass;

  //===========================
  public FTPAccount(String name)
  {
    super();
    this.name = name;
    // Creating an account writes its name key at once, so even an empty account exists in the
    // preferences.
    PreferenceManager.shared.setString("ftpaccount." + name + ".name", name);
  }

  //===========================
  public String toString()
  {
    // Shows only whether a password is known, never its text.
    return "FTPAccount: name="
      + getName()
      + " host="
      + getHost()
      + " user="
      + getUser()
      + " password="
      + (getPassword() == null ? "null" : "****")
      + " port="
      + getPort()
      + " timeout="
      + getTimeout()
      + " mode="
      + getConnectMode();
  }

  //===========================
  public static void delete(String name)
  {
    PreferenceManager.shared.deleteFamily("ftpaccount." + name + ".");
  }

  // get/set name
  public String getName()
  {
    return name;
  }
  public void setName(String name)
  {
    // A null name throws NullPointerException here; an unchanged name leaves the preferences
    // untouched.
    if(!name.equals(this.name))
    {
      PreferenceManager.shared.renameFamily("ftpaccount." + this.name + ".", "ftpaccount." + name + ".");
      this.name = name;
      // The renamed family still holds the old name value, so the name key is rewritten.
      PreferenceManager.shared.setString("ftpaccount." + this.name + ".name", this.name);
    }
  }

  // get/set host
  public String getHost()
  {
    return PreferenceManager.shared.getString("ftpaccount." + name + ".host", null);
  }
  public void setHost(String host)
  {
    PreferenceManager.shared.setString("ftpaccount." + name + ".host", host);
  }

  // get/set user
  public String getUser()
  {
    return PreferenceManager.shared.getString("ftpaccount." + name + ".user", null);
  }
  public void setUser(String user)
  {
    PreferenceManager.shared.setString("ftpaccount." + name + ".user", user);
  }

  // get/set password
  public String getPassword()
  {
    String t = PreferenceManager.shared.getEncryptedString("ftpaccount."+name+".password", null);
    // A stored password replaces the in-memory one; without one, the value last given to
    // setPassword is returned.
    if(t!=null) this.pass = t;
    return pass;
  }
  public void setPassword(String pass)
  {
    this.pass = pass;
    // Only persisted when rememberpass is set; otherwise the stored copy is cleared. Set
    // rememberpass first, as clone does.
    if(getRememberPass())
    {
      PreferenceManager.shared.setEncryptedString("ftpaccount."+name+".password", pass);
    }
    else
    {
      PreferenceManager.shared.setEncryptedString("ftpaccount."+name+".password", null);
    }
  }

  // get/set port
  public int getPort()
  {
    return PreferenceManager.shared.getInt("ftpaccount." + name + ".port", 21);
  }
  public void setPort(int port)
  {
    PreferenceManager.shared.setInt("ftpaccount." + name + ".port", port);
  }

  // get/set connectMode
  public int getConnectMode()
  {
    return PreferenceManager.shared.getInt("ftpaccount."+name+".connectMode", FTP.ACTIVE);
  }
  public void setConnectMode(int mode)
  {
    PreferenceManager.shared.setInt("ftpaccount."+name+".connectMode", mode);
  }

  // get/set defaultDir
  public String getDefaultDir()
  {
    return PreferenceManager.shared.getString("ftpaccount."+name+".defaultdir", "/");
  }
  public void setDefaultDir(String dir)
  {
    PreferenceManager.shared.setString("ftpaccount."+name+".defaultdir", dir);
  }

  // get/set rememberPass
  public boolean getRememberPass()
  {
    return PreferenceManager.shared.getBoolean("ftpaccount."+name+".rememberpass", false);
  }
  public void setRememberPass(boolean tf)
  {
    PreferenceManager.shared.setBoolean("ftpaccount."+name+".rememberpass", tf);
  }

  public void setTimeout(int millis)
  {
    PreferenceManager.shared.setInt("ftpaccount."+name+".timeout", millis);
  }

  public int getTimeout()
  {
    return PreferenceManager.shared.getInt("ftpaccount."+name+".timeout", 30000);
  }

  //===========================
  public int compareTo(Object o)
  {
    if(!(o instanceof FTPAccount))
      throw new ClassCastException("A FTPAccount object expected.");
    // Accounts sort by name; any other type throws ClassCastException.
    return getName().compareTo(((FTPAccount) o).getName());
  }

  //===========================
  public Object clone()
  {
    long c = System.currentTimeMillis();
    // The copy's name is this name with the current milliseconds appended, for example "work" at
    // 12345 gives "work12345", so it gets its own key family.
    FTPAccount n = new FTPAccount(getName()+c);
    n.setConnectMode(getConnectMode());
    n.setDefaultDir(getDefaultDir());
    n.setHost(getHost());
    n.setRememberPass(getRememberPass());
    n.setPassword(getPassword());
    n.setPort(getPort());
    n.setTimeout(getTimeout());
    n.setUser(getUser());
    return n;
  }
}
