/*
 * Wraps an FTP client object with stored connection settings, which are applied when a session
 * opens, and reports protocol traffic to one FTPListener. Setters record host, login, port,
 * timeout, mode, type and directory, and push them to the live client only where they can take
 * effect. connect() opens the session, logs in, re-applies the stored mode, type and directory,
 * and checks connectAllowed after each step so abort() can stop it. Commands and replies flow from
 * the client into Collector, then into log and reply, then to the listener.
 */
package com.t4l.io.ftp;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPMessageCollector;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;
import com.t4l.io.NaturalStringComparator;
import com.t4l.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class FTP
{
  private static final String BUNDLE_NAME = "com.t4l.io.ftp.resources.messages";
  public static final Strings strings = new Strings(BUNDLE_NAME);
  
  /**
   * Connection-mode codes shared with FTPAccount.getConnectMode; setConnectMode maps them to the
   * library's FTPConnectMode and does nothing for any other value.
   */
  public static int PASV = 0;
  public static int ACTIVE = 1;
  
  /**
   * Transfer-type codes for setType; they are distinct from the mode codes so the two cannot be
   * confused when compared.
   */
  public static int ASCII = 2;
  public static int BINARY = 3;

  JFrame frame;

  Client ftp;

  /**
   * Kept so connect() can re-apply them after login, because while disconnected the setters only
   * store these values.
   */
  int connectMode;

  int type;

  int port;

  int timeout;

  String host;

  String user;

  String password;

  /**
   * Last directory passed to chdir, even if the server call failed; connect() changes to it once
   * logged in.
   */
  String dir;

  String currentFilename;

  private static Logger log;

  /**
   * Overriding the protected checkConnection makes it callable from this package, which
   * isConnected relies on.
   */
  static class Client extends FTPClient
  {
    final FTP owner;
    Client(FTP owner)
    {
      super();
      this.owner = owner;
    }
    
    protected void checkConnection(boolean error) throws FTPException
    {
      super.checkConnection(error);
    }
  }
  
  /**
   * Registered with the client as both message listener and progress monitor; commands and replies
   * are forwarded to the owning FTP, while progress callbacks are dropped here.
   */
  static class Collector extends FTPMessageCollector implements FTPProgressMonitor
  {
    final FTP owner;
    
    Collector(FTP owner)
    {
      super();
      this.owner = owner;
    }
    
    public void logCommand(String cmd)
    {
      super.logCommand(cmd);
      owner.log(cmd);
    } 

    public void logReply(String reply)
    {
      super.logReply(reply);
      owner.reply(reply);
    }
    
    public void bytesTransferred(long bytes)
    {
    }
  }

  Collector collector = new Collector(this);

  FTPListener listener;

  /**
   * Total size of the byte array being uploaded by put(byte[]...), reported to the listener as the
   * expected total.
   */
  long transferBytes;

  //===========================
  public FTP(JFrame frame)
  {
    super();
    ftp = new Client(this);
    ftp.setMessageListener(collector);
    ftp.setProgressMonitor(collector);
    // Fixes the locale for parsing directory listings, so dirDetails does not depend on the user's
    // default locale.
    ftp.setParserLocale(Locale.ENGLISH);
    // Not yet connected here, so this only records ACTIVE as the mode to apply in connect().
    setConnectMode(ACTIVE);
    this.frame = frame;
  }

  //===========================
  public FTP(JFrame frame, FTPAccount a)
  {
    this(frame);
    loadAccount(a);
  }

  //===========================
  public String toString()
  {
    return super.toString();
  }

  //===========================
  public void addFTPListener(FTPListener l)
  {
    listener = l;
  }

  //===========================
  public FTPListener getFTPListener()
  {
    return listener;
  }

  //===========================
  public void loadAccount(FTPAccount a)
  {
    setRemoteHost(a.getHost());
    setLogin(a.getUser(), a.getPassword());
    setConnectMode(a.getConnectMode());
    // chdir records dir before calling the server, so the default directory is still applied by a
    // later connect() even if this call fails while disconnected.
    chdir(a.getDefaultDir());
    setPort(a.getPort());
    setTimeout(a.getTimeout());
  }

  //===========================
  public void setRemoteHost(String host)
  {
    this.host = host;
  }

  //===========================
  public void setLogin(String user, String password)
  {
    this.user = user;
    this.password = password;
  }

  //===========================
  public void setPort(int port)
  {
    this.port = port;
    try
    {
      // If the client refuses the port, the exception is ignored and the stored field still
      // changes.
      ftp.setControlPort(port);
    }
    catch(FTPException e)
    {
    }
  }

  //===========================
  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
    try
    {
      ftp.setTimeout(timeout);
    }
    catch(IOException e)
    {
    }
  }

  //===========================
  private void log(String cmd)
  {
    if(listener != null) listener.logCommand(cmd);
  }

  //===========================
  private void reply(String cmd)
  {
    // A null reply text falls back to the text of the client's last valid reply.
    if(cmd == null)
    {
      FTPReply r = ftp.getLastValidReply();
      cmd = r.getReplyText();
    }
    if(listener != null) listener.logReply(cmd);
  }

  //===========================
  private void bytes(long b)
  {
    if(listener != null)
    {
      listener.bytesTransferred(b);
      // Sends both the running count and the total recorded by put(byte[]...), so a listener can
      // compute a fraction.
      listener.bytesTransferred(b, transferBytes);
    }
  }

  //================
  public void chdir(String o)
  {
    // A null directory leaves both the stored dir and the server state unchanged; connect() relies
    // on this when no directory was set.
    if(o == null) return;
    dir = o;
    try
    {
      log.info("Changing directoy to: " + o);
      ftp.chdir(o);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  //================
  public void cdup()
  {
    try
    {
      ftp.cdup();
    }
    catch(IOException e)
    {
      e.printStackTrace();
    }
    catch(FTPException e)
    {
      e.printStackTrace();
    }
  }

  //================
  public String pwd() throws Exception
  {
    return ftp.pwd();
  }

  //================
  public void rmdir(String dir)
  {
    rmdir(dir, false);
  }

  //================
  public void rmdir(String dir, boolean recurse)
  {
    try
    {
      // Entries are addressed as dir + "/" + name relative to this starting directory p, so the
      // session must be back at p before each delete or recursive call. For example, "a" holding
      // x.txt and sub-directory b deletes "a/x.txt", recurses into "a/b", then removes "a". The
      // first exception stops everything and is printed, which can leave a partial deletion.
      String p = ftp.pwd();
      if(recurse == true)
      {
        ftp.chdir(dir);
        FTPFile[] files = ftp.dirDetails(null);
        ftp.chdir(p);
        for(int i = 0; i < files.length; i++)
        {
          if(files[i].isDir() == true)
          {
            String dpath = dir + "/" + files[i].getName();
            rmdir(dpath, true);
          }
          else
          {
            String file = dir + "/" + files[i].getName();
            delete(file);
          }
        }
      }
      ftp.chdir(p);
      ftp.rmdir(dir);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  //================
  public void rename(String f, String t)
  {
    try
    {
      ftp.rename(f, t);
    }
    catch(IOException e)
    {
      e.printStackTrace();
    }
    catch(FTPException e)
    {
      e.printStackTrace();
    }
  }

  //================
  public void delete(String file) throws IOException, FTPException
  {
    ftp.delete(file);
  }

  //================
  public void get(OutputStream os, String file) throws Exception
  {
    ftp.get(os, file);
  }

  //================
  public byte[] get(String file) throws Exception
  {
    return ftp.get(file);
  }

  //================
  public void get(String local, String file) throws Exception
  {
    ftp.get(local, file);
  }

  //================
  public void mkdir(String dir, String name) throws Exception
  {
    // Changes into the target to test for name there, then returns to the previous directory; the
    // directory is created only when absent, so repeating the call does nothing.
    if(dir == null) dir = ftp.pwd();
    String cdir = ftp.pwd();
    ftp.chdir(dir);
    if(exists(null, name) == false) ftp.mkdir(name);
    ftp.chdir(cdir);
  }

  //================
  public String[] dir(String path, boolean full, boolean directories)
  {
    String[] ret = null;
    if(path == null)
    {
      try
      {
        path = pwd();
      }
      catch(Exception e)
      {
      }
    }
    // When no path is given and pwd fails, null is returned rather than an empty array.
    if(path == null) return null;

    if(directories == true)
    {
      try
      {
        // use dirDetails
        log.debug("Getting directory details");
        // This leaves the session's working directory at path afterwards.
        ftp.chdir(path);
        FTPFile[] files = ftp.dirDetails(null);
        Vector<String> dirs = new Vector<String>();
        for(int i = 0; i < files.length; i++)
        {
          if(files[i].isDir() == true) dirs.add(files[i].getName());
        }
        ret = dirs.toArray(new String[dirs.size()]);
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
      catch(FTPException e)
      {
        e.printStackTrace();
      }
      catch(ParseException e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      try
      {
        // use fast dir()
      	ret = ftp.dir(path, full);
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
      catch(FTPException e)
      {
      	e.printStackTrace();
      }
    }
    if(ret != null)
    {
      // Sorting runs on both branches; any error leaves ret null and skips it.
      Arrays.sort(ret, new NaturalStringComparator(false));
    }
    return ret;
  }

  //================
  public boolean exists(String path, String file)
  {
    if(path == null)
    {
      try
      {
        path = pwd();
      }
      catch(Exception e)
      {
      }
    }
    if(path == null) return false;
    try
    {
    	String[] files = ftp.dir(path, false);
    	for(int i=0; i<files.length; i++)
    	{
    		// Servers may list entries with a path prefix, so "pub/readme.txt" or "pub\readme.txt"
    		// both match file "readme.txt".
    		if(files[i].equals(file) ||
    		   files[i].endsWith("/" + file) ||
    		   files[i].endsWith("\\" + file)) return true;
    	}
    	return false;
    }
    catch(IOException e)
    {
    }
    catch(FTPException e)
    {
    }
    return false;
  }

  //================
  public boolean exists(String path)
  {
    int i = path.lastIndexOf("/");
    // Splits at the last slash, so "pub/docs/a.txt" checks for "a.txt" in "pub/docs"; with a slash
    // only at index 0, as in "/a.txt", the whole string is looked up in the current directory.
    if(i > 0)
    {
      String root = path.substring(0, i);
      String file = path.substring(i + 1, path.length());
      return exists(root, file);
    }
    return exists(null, path);
  }

  //================
  public void setConnectMode(int m)
  {
    connectMode = m;
    // While disconnected the mode is only stored; connect() applies it after login.
    if(isConnected())
    {
      log.debug("Setting up transfers");
      if(connectMode == PASV)
      {
        ftp.setConnectMode(FTPConnectMode.PASV);
      }
      else if(connectMode == ACTIVE)
      {
        ftp.setConnectMode(FTPConnectMode.ACTIVE);
      }
    }
  }

  //===========================
  public void setType(int type)
  {
    this.type = type;
    if(isConnected())
    {
      try
      {
        log.debug("Setting up type");
        if(type == ASCII)
        {
          ftp.setType(FTPTransferType.ASCII);
        }
        else if(type == BINARY)
        {
          ftp.setType(FTPTransferType.BINARY);
        }
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
      catch(FTPException e)
      {
        e.printStackTrace();
      }
    }
  }

  //===========================
  public boolean isConnected()
  {
    try
    {
      // Throws when the client has no open session; the PWD round trip below then confirms that
      // the server still answers.
      ftp.checkConnection(true);
    }
    catch(FTPException e)
    {
      return false;
    }

    try
    {
      String pwd = ftp.pwd();
      if(pwd != null) return true;
    }
    catch(IOException e)
    {
    }
    catch(FTPException e)
    {
    }
    return false;
  }

  //===========================
  public boolean canWrite(String path)
  {
    // Reports true for any path without asking the server.
    return true;
  }

  //================
  boolean connectAllowed = true;

  // The logger is keyed on the FTPOutputStream class
  static Class loggerClass = null;
  static
  {
    Class loggerClass2 = FTP.loggerClass;
    if(loggerClass2 == null)
    {
      try
      {
        // Loads the logger key class by name; if it is absent, class initialization fails with
        // NoClassDefFoundError.
        loggerClass2 = Class.forName("com.t4l.io.ftp.FTPOutputStream");
      }
      catch(ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
      FTP.loggerClass = loggerClass2;
    }
    log = Logger.getLogger(FTP.loggerClass);
  }
  
  public void connect() throws Exception
  {
    if(isConnected() == false)
    {
      // Reset before each attempt; abort() clears it, and each check below then quits and returns
      // without an exception.
      connectAllowed = true;
      Logger.setLevel(Level.OFF);
      ftp.setRemoteHost(host);
      log.info("Connecting");
      ftp.connect();
      if(connectAllowed == false)
      {
        ftp.quit();
        return;
      }
      // With no stored password the user is asked; if they cancel, login proceeds with null.
      if(password == null) password = getPassword();
      log.info("Logging in");
      ftp.login(user, password);
      if(connectAllowed == false)
      {
        ftp.quit();
        return;
      }
      // Re-applied now because isConnected was false when these were first set.
      setConnectMode(connectMode);
      if(connectAllowed == false)
      {
        ftp.quit();
        return;
      }
    
      setType(type);
      if(connectAllowed == false)
      {
        ftp.quit();
        return;
      }
    
      chdir(dir);
    }
  }

  public void setFilename(String o)
  {
    currentFilename = o;
  }

  public void quit() throws Exception
  {
    log.info("Quitting client");
    ftp.quit();
    
    // Dumps everything the collector gathered during the session at debug level.
    String messages = collector.getLog();
    log.debug("Listener log:");
    log.debug(messages);
  }

  public boolean testConnection()
  {
    try
    {
      // Success means connect and quit threw nothing, which includes a connect cut short by
      // abort().
      connect();
      quit();
    }
    catch(Exception e)
    {
      return false;
    }
    return true;
  }

  public void put(byte[] b, String name) throws Exception
  {
    put(b, name, false);
  }

  public void put(byte[] b, String name, boolean overwrite) throws Exception
  {
    log.info("Putting file:" + name + " length: " + b.length + " bytes");
    // Deleting first makes overwrite work on servers that refuse to replace a file; the delete
    // fails, and is ignored, when the file does not exist yet.
    transferBytes = b.length;
    if(overwrite)
    {
      try
      {
        delete(name);
      }
      catch(Exception e)
      {
      }
    }
    ftp.put(b, name);
  }

  public void put(String localPath, String name) throws Exception
  {
    put(localPath, name, false);
  }

  public void put(String localPath, String name, boolean overwrite)
    throws Exception
  {
    log.info("Putting file:" + name);
    if(overwrite)
    {
      try
      {
        delete(name);
      }
      catch(Exception e)
      {
      }
    }
    ftp.put(localPath, name);
  }

  public String getPassword()
  {
    JPasswordField passField = new JPasswordField();
    String message = "Please enter your password.";
    // Ask for password
    Object[] aMsg =
    {
      message, passField
    };
    int result = JOptionPane.showOptionDialog(
      frame,
      aMsg,
      "Login Password",
      JOptionPane.OK_CANCEL_OPTION,
      JOptionPane.QUESTION_MESSAGE,
      null,
      null,
      null);
    // Returns null when the dialog is cancelled or closed.
    if(result == JOptionPane.OK_OPTION) return new String(passField.getPassword());
    return null;
  }

  public void abort()
  {
    // The flag is cleared first so that a connect() between steps quits at its next check; quit
    // errors are ignored so cancelTransfer still runs.
    connectAllowed = false;
    try
    {
      ftp.quit();
    }
    catch(IOException e)
    {
    }
    catch(FTPException e)
    {
    }
    ftp.cancelTransfer();
  }
}
