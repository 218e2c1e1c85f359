/*
 * Static helpers that read and write string values, list subkeys and test keys in the Windows
 * registry through a native library. One shared RegistryKey, made in the static block, acts as a
 * cursor. Each access first calls updateRegistryKey to point it at the wanted root and path, so
 * its position is whatever the last call left. Off Windows, or when the library failed to load,
 * every method returns null, false or nothing. App values live under PATH_T4L in
 * HKEY_LOCAL_MACHINE, and shell folders come from the user's Shell Folders key.
 */
package com.t4l.util.win32.registry;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import java.util.Iterator;
import java.util.Vector;

/**
All this does is read and write registry entries. There is no info here about
registry values or anything. This is really just an interface into
the ca.beq registry library.

**/

public class Registry {
    /**
     * Stays null when creation fails, and the guard at the top of each public method treats that
     * as no registry.
     */
    private static RegistryKey registryKey;

    static {
	// RuntimeException, UnsatisfiedLinkError and NoClassDefFoundError are logged instead of
	// thrown, so the class still loads with a null key.
	if (com.t4l.OSTricks.usingWindows)
	    try {
		registryKey = new RegistryKey();
	    }catch (RuntimeException e) {
		com.t4l.error.ErrorManager.println(e);
	    }catch( UnsatisfiedLinkError e ) {
		com.t4l.error.ErrorManager.println(e);
	    }catch( NoClassDefFoundError e ) {
		com.t4l.error.ErrorManager.println(e);
	    }
    }

    /**
     * Diagnostic dump to standard output; with no native key it prints java.library.path instead
     * of values.
     */
    public static void dumpCommonValues(){
	if (!com.t4l.OSTricks.usingWindows)
	    return;
	if (registryKey == null){
	    System.out.println("####################################");
	    System.out.println("##      Registry dll not found    ##");
	    System.out.println("Path:" + System.getProperty("java.library.path"));
	    System.out.println("####################################");
	    return;
	}

	System.out.println("Version="+getAppValue("Twist",VALUE_VERSION));
	System.out.println("Registration="+getAppValue("Twist",VALUE_REGCODE));
	System.out.println("Install loc="+getAppValue("Twist",VALUE_INSTALL_LOC));
	System.out.println("Media loc="+getT4LMediaFolder());
	System.out.println("My Documents="+getShellFolder(VALUE_PERSONAL));
	System.out.println("Desktop="+getShellFolder(VALUE_DESKTOP));
	System.out.println("My Video="+getShellFolder(VALUE_MYVIDEO));
	System.out.println("My Pictures="+getShellFolder(VALUE_MYPICTURES));
	System.out.println("My Music="+getShellFolder(VALUE_MYMUSIC));
	System.out.println("Local AppData="+getShellFolder(VALUE_LOCALAPPDATA));	
	System.out.println("AppData="+getShellFolder(VALUE_APPDATA));
    }

    /**
     * A new RegistryKey is made only when root or path differ, so repeated reads of one key reuse
     * the current object.
     */
    private static void updateRegistryKey(RootKey key, String path){
	if (!com.t4l.OSTricks.usingWindows)
	    return;
	if (registryKey == null)
	    return;

	if (!(registryKey.getRootKey().equals(key)) ||
	    !(registryKey.getPath().equals(path)))
	    registryKey = new RegistryKey(key,path);
    }

    
//user header
    public static String PATH_T4L = "SOFTWARE\\Tech4Learning\\";
    /**
     * Paths end in a backslash, so PATH_T4L plus an app name such as Twist gives
     * SOFTWARE\Tech4Learning\Twist.
     */
    public static String PATH_SHELLFOLDERS = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\";
//user keys
    public static String VALUE_VERSION  = "VERSION";
    public static String VALUE_REGCODE  = "REGCODE";
    public static String VALUE_INSTALL_LOC  = "INSTALL_LOC";
    public static String VALUE_INSTALL_DATE  = "INSTALL_DATE";

// shell keys
    public static String VALUE_PERSONAL = "Personal";
    public static String VALUE_MYVIDEO = "My Video";
    public static String VALUE_MYPICTURES = "My Pictures";
    public static String VALUE_MYMUSIC = "My Music";
    public static String VALUE_LOCALAPPDATA = "Local AppData";
    public static String VALUE_DESKTOP = "Desktop";
    public static String VALUE_APPDATA = "AppData";
    public static String VALUE_RECENT = "Recent";
    
    /**
     * Returns null when the value is absent or the library throws a RuntimeException while
     * checking or reading it.
     */
    public static String get(RootKey key, String path, String value){
	if (!com.t4l.OSTricks.usingWindows)
	    return null;
	if (registryKey == null)
	    return null;

	updateRegistryKey(key,path);
	String r = null;
	try{
	    if (registryKey.hasValue(value)){
		RegistryValue v = registryKey.getValue(value);
		return v.getStringValue();
	    }
	}catch(RuntimeException e){
	}
	return (r);
    }
    
    /**
     * Always searches HKEY_LOCAL_MACHINE. Returns an empty array when the path has no subkeys or
     * listing throws, and null only when the registry is unavailable.
     */
    public static String[] getSubkeys(String path){
	if (!com.t4l.OSTricks.usingWindows)
	    return null;
	if (registryKey == null)
	    return null;

	updateRegistryKey(RootKey.HKEY_LOCAL_MACHINE,path);
	Vector v = new Vector();
	try{
	    if (registryKey.hasSubkeys()){
		Iterator i = registryKey.subkeys();
		while (i.hasNext()){
		    RegistryKey x = (RegistryKey)i.next();
		    v.add(x.getName());
		}
	    }
	}catch(RuntimeException e){
	}
	return (String[])v.toArray(new String[v.size()]);
    }

    /**
     * An existing value is retyped to REG_SZ and reused. If it is missing, or the lookup throws
     * before it is fetched, a new one is built. Failures of setValue itself reach the caller.
     */
    public static void put(RootKey key, String path, String value, String string_value) throws Exception{
	if (!com.t4l.OSTricks.usingWindows)
	    return;
	if (registryKey == null)
	    return;
	
	updateRegistryKey(key,path);
	RegistryValue v = null;
	try{
	    if (registryKey.hasValue(value)){
		v = registryKey.getValue(value);
		v.setName(value);
		v.setType(ValueType.REG_SZ);
		v.setData(string_value);
	    }
	}catch(RuntimeException e){
	    // just going to overwrite it
	}
	if (v == null)
	    v = new RegistryValue(value,ValueType.REG_SZ,string_value);	
	registryKey.setValue(v);
    }

    /**
     * For example, app Twist with VALUE_VERSION reads VERSION under
     * HKEY_LOCAL_MACHINE\SOFTWARE\Tech4Learning\Twist.
     */
    public static String getAppValue(String app, String value){
	if (!com.t4l.OSTricks.usingWindows)
	    return null;
	if (registryKey == null)
	    return null;

	RootKey key = RootKey.HKEY_LOCAL_MACHINE;
	String path = PATH_T4L+app;
	return get(key,path,value);
    }
    
    public static void putAppValue(String app, String value, String string_value) throws Exception{
	if (!com.t4l.OSTricks.usingWindows)
	    return;
	if (registryKey == null)
	    return;

	RootKey key = RootKey.HKEY_LOCAL_MACHINE;
	String path = PATH_T4L+app;
	put(key,path,value,string_value);
    }

    public static String getShellFolder(String value){
	if (!com.t4l.OSTricks.usingWindows)
	    return null;
	if (registryKey == null)
	    return null;

	RootKey key = RootKey.HKEY_CURRENT_USER;
	return get(key,PATH_SHELLFOLDERS,value);
    }

    /**
     * SHARED is read directly under PATH_T4L, not under an app subkey.
     */
    public static String getT4LMediaFolder(){
	if (!com.t4l.OSTricks.usingWindows)
	    return null;
	if (registryKey == null)
	    return null;

	RootKey key = RootKey.HKEY_LOCAL_MACHINE;
	return get(key,PATH_T4L,"SHARED");
    }

    public static boolean appExists(String app){
	if (!com.t4l.OSTricks.usingWindows)
	    return false;
	if (registryKey == null)
	    return false;

	RootKey key = RootKey.HKEY_LOCAL_MACHINE;
	String path = PATH_T4L+app;
	return keyExists(key,path);
    }

    /**
     * Leaves the shared key pointing at this path even when it does not exist.
     */
    public static boolean keyExists(RootKey key, String path){
	if (!com.t4l.OSTricks.usingWindows)
	    return false;
	if (registryKey == null)
	    return false;

	updateRegistryKey(key,path);
	return registryKey.exists();
    }

    /**
       reads CPU info from registry
     */
    public static String getCPU(){
	if (!com.t4l.OSTricks.usingWindows)
	    return null;
	if (registryKey == null)
	    return null;

	String ret = get(RootKey.HKEY_LOCAL_MACHINE,
				    "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
				    "ProcessorNameString");
	ret = null;
	if (ret != null)
	    ret = ret.trim();
	else{
	    String vendorIdentifier
		= get(RootKey.HKEY_LOCAL_MACHINE,
				 "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
				 "VendorIdentifier");
	    String identifier
		= get(RootKey.HKEY_LOCAL_MACHINE,
				 "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
				 "Identifier");
	    String mhz
		= get(RootKey.HKEY_LOCAL_MACHINE,
				 "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
				 "~MHz");
	    // Missing parts are skipped: vendor, identifier and speed are joined with spaces and ~Mhz
	    // is appended, so with no vendor the text starts with a space and with nothing found it is
	    // empty.
	    ret = "";
	    if (vendorIdentifier != null)
		ret += vendorIdentifier;
	    if (identifier != null)
		ret += " " +identifier;
	    if (mhz != null)
		ret += " " + mhz + "~Mhz";
	}
	return ret;
    }
    
}
