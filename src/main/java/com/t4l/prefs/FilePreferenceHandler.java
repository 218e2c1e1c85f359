/*
 * Keeps preferences in a single file as java.util.Properties, written through a best-compression
 * deflate stream and read back through an inflater. The file is either given directly or placed by
 * getFile in a folder chosen from the operating system and the roaming flag. Windows folders are
 * resolved once in the static initializer. Constructors try to create the file but only log
 * failures, so canRead and canWrite guard later use. load returns an empty Properties instead of
 * failing when the file is null, unreadable, empty or missing.
 */
package com.t4l.prefs;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.util.win32.registry.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stores preferences as a deflate-compressed properties file.
 */

public class FilePreferenceHandler implements PreferenceStorageHandler
{
	/**
	 * May be null when getFile fails; canRead, canWrite, toString and load check for that case.
	 */
	File file;
	/**
	 * When false, load prints no messages and isHidden reports true.
	 */
	boolean includeOutput = true;
	
	public boolean isHidden()
	{
		return !includeOutput;
	}
	
	/**
	 * Chooses between the roaming and non-roaming folder in the name-based constructor.
	 */
	boolean roaming;
	boolean supportsExternalResources = true;
	
	/**
	 * @param file - file to use as the backing store for preferences
	 * @param supportsExternalResources - tell the solution if we should save external resources
	 * at this time.
	 */	
	public FilePreferenceHandler(File file, boolean supportsExternalResources)
	{
		this.file = file;
		this.supportsExternalResources = supportsExternalResources;
		try
		{
			// A failure here is logged and the constructor still completes, leaving a handler
			// whose canRead or canWrite may report false.
			file.createNewFile();
		}
		catch(Exception e)
		{
			System.err.println("file: \"" + file + "\"");
			if (file == null)
				System.err.println("file: null");
			else
				System.err.println("file: \"" + file.getAbsolutePath() + "\"");
			ErrorManager.println(e);
		}	
	}
	
	public FilePreferenceHandler(String name, boolean roaming, boolean includeOutput, boolean supportsExternalResources) throws Exception
	{
		this.roaming = roaming;
		this.supportsExternalResources = supportsExternalResources;
		this.includeOutput = includeOutput;
		// getFile can return null if creation fails, and it throws on a null name.
		file = getFile(name, roaming);
		// If getFile returned null, createNewFile throws a NullPointerException; the catch logs it
		// and file stays null.
		try
		{
			file.createNewFile();
		}
		catch(Exception e)
		{
			System.err.println("name: \"" + name + "\"");
			System.err.println("roaming: " + roaming);
			System.err.println("includeOutput: " + includeOutput);
			if (file == null)
				System.err.println("file: null");
			else
				System.err.println("file: \"" + file.getAbsolutePath() + "\"");
			ErrorManager.println(e);
		}	
	}	
	
	public boolean canRead()
	{
		if (file == null)
			return false;
		try
		{
			// A null file or an exception such as a SecurityException yields false instead of
			// propagating.
			return file.canRead();
		}
		catch(Exception e)
		{
			if (PreferenceManager.debugging)
				ErrorManager.println(e);
			return false;
		}
	}
	
	public boolean canWrite()
	{
		if (file == null)
			return false;
		try
		{
			return file.canWrite();
		}
		catch(Exception e)
		{
			if (PreferenceManager.debugging)
				ErrorManager.println(e);
			return false;
		}
	}
	
	/**
	 * writes out Preferences
	 */
	public void save(Properties info) throws IOException
	{
		// FileOutputStream truncates any earlier contents, so each save replaces the whole file.
		file.createNewFile();
		FileOutputStream fos = new FileOutputStream(file);
		DeflaterOutputStream dos = new DeflaterOutputStream(fos, new Deflater(Deflater.BEST_COMPRESSION));
		// The stored text, including its "Preferences" header line, is compressed; load must read
		// it back through an InflaterInputStream to match.
		info.store(dos, "Preferences");

		// Closing the deflater stream flushes the final compressed block; without this the file
		// would end mid-stream and could not be inflated.
		dos.close();	
		fos.close();
	}
	
	public String toString() {
		if (file == null)
			return "File (null)";
		
		return "FilePreferenceHandler[" + file.getAbsolutePath() +
			" canRead=" + canRead() +
			" canWrite=" + canWrite() +
			" supportsExternalResources=" + supportExternalResources() + "]";
	}
		
	/**
	 * These flags are computed once when the class loads.
	 */
	public static boolean usingMac = System.getProperties().getProperty("os.name").toLowerCase().indexOf("mac") != -1;
	
	/**
	 * If os.name contains neither "mac" nor "windows", both flags are false and getOtherPrefFolder
	 * is used.
	 */
	public static boolean usingWindows = System.getProperties().getProperty("os.name").toLowerCase().indexOf("windows") != -1;

	/**
	 * On a Mac, roaming preferences go under the user's home folder and non-roaming ones under the
	 * system-wide /Library/Preferences.
	 */
	private static String macRoamingPrefFolder = System.getProperty("user.home") + "/Library/Preferences/";
	/**
	 * Both Windows folders stay null unless the static block below runs on Windows.
	 */
	private static String windowsRoamingPrefFolder;		
	private static String macNonroamingPrefFolder = "/Library/Preferences/";
	private static String windowsNonroamingPrefFolder;

	public static String getRoamingPrefFolder()
	{
		if (usingMac)
			return macRoamingPrefFolder;
		else
		if (usingWindows)
			return windowsRoamingPrefFolder;
		
		return getOtherPrefFolder();
	}	
	
	/**
	 * Other systems keep both kinds of preferences in a folder of the user's home.
	 */
	private static String getOtherPrefFolder()
	{
		// Other systems use the same folder for roaming and non-roaming files, a vendor-named
		// hidden folder in the user's home.
		return System.getProperty("user.home") + File.separator + ".ExampleVendor" + File.separator;
	}
	
	// initialize Preference folders
	static
	{
		// This block follows the flag fields in the source, so usingWindows is already set when it
		// runs.
		if (usingWindows)
		{
			// first get nonroaming folder:
			//  this is typically the same folder as the program's classpath.
			//  parse this string to work for window's paths.
			windowsNonroamingPrefFolder = System.getProperty("java.class.path");
			// Only the first class-path entry is used; for example,
			// "C:\App\app.jar;C:\App\lib.jar" becomes "C:\App\app.jar" and then "C:\App\". An
			// entry with no separator becomes "", which resolves file names against the working
			// directory.
			if (windowsNonroamingPrefFolder.indexOf(File.pathSeparator) != -1)
				windowsNonroamingPrefFolder = windowsNonroamingPrefFolder.substring(0, windowsNonroamingPrefFolder.indexOf(File.pathSeparator));
		
			if (windowsNonroamingPrefFolder.indexOf(File.separator) != -1)
				windowsNonroamingPrefFolder = windowsNonroamingPrefFolder.substring(0, windowsNonroamingPrefFolder.lastIndexOf(File.separator)+1);
			else
				windowsNonroamingPrefFolder = "";
						
			// roaming folder
			String p = Registry.getShellFolder(Registry.VALUE_APPDATA);
			// If the registry gives no AppData folder, the user's home "Application Data" folder
			// is used instead.
			if (p == null)
				p = System.getProperty("user.home") + File.separator + "Application Data";
			p += File.separator + "ExampleVendor";
			try {
				// Folder creation is best effort; neither its result nor a runtime failure stops
				// class loading.
				new File(p).mkdirs();
			} catch (RuntimeException e) {}
		 	windowsRoamingPrefFolder = p + File.separator;
		}
	}	

	/**
	 * returns file in the correct pref folder with the name provided.
	 * if file doesn't exists it will create it.
	 * if can't create it, this runs System.err.println
	 * and returns null.
	 */
	protected static File getFile(String fileName, boolean roaming)
	{
		// A null name throws instead of returning null, unlike an I/O failure below.
		if (fileName == null)
			throw new RuntimeException("Attempt to access preferences before told the name of the preference file.");
		File f;
		if (usingMac && roaming)
		{
			f = new File(macRoamingPrefFolder + fileName);
		}
		else
		if (usingMac && !roaming)
		{
			f = new File(macNonroamingPrefFolder + fileName);
		}
		else
		if (usingWindows && roaming)
		{
			f = new File(windowsRoamingPrefFolder + fileName);
		}
		else
		if (usingWindows && !roaming)
		{
			f = new File(windowsNonroamingPrefFolder + fileName);
		}
		else
		{
			// Only this branch creates its folder here; Windows roaming folders are made in the
			// static block, and Mac folders are assumed to exist.
			new File(getOtherPrefFolder()).mkdirs();
			f = new File(getOtherPrefFolder() + fileName);
		}
		try {
			// Only a file created by this call is touched; an existing file keeps its permissions.
			if (!f.exists())
			{
				f.createNewFile();
				if (usingMac && !roaming)
				{
					// A newly created file in the shared Mac folder is given mode 775 so that
					// group members can write it. The command's output and exit status are
					// printed, and any failure is ignored.
					String[] cmd = {"chmod", "775", f.getAbsolutePath()};
					try
					{
						Process process;
						process = Runtime.getRuntime().exec(cmd);
						InputStream in = process.getInputStream();
						System.out.println(new String(MiscIO.readInputStream(in, null, -1)));
						int exitStatus = process.waitFor();
						System.out.println("Exit Status: " + exitStatus);
					} catch (Exception e) {}
				}
			}
		} catch (IOException e) {
			System.err.println("The following error occurred while trying to create the file \"" + f.getAbsolutePath() + "\":");
			ErrorManager.println(e);
			// Creation errors are logged and reported as null rather than thrown.
			return null;
		}
		
		return f;
	}
	
	public Properties load() throws IOException
	{
		if (!canRead())
		{
			if (includeOutput)
				if (file == null)
					System.err.println("FilePreferenceHandler: null preferences can not be read.");
				else
					System.err.println("FilePreferenceHandler: \"" + file.getAbsolutePath() + "\" could not be read.  No preferences loaded from this file.");
			// Reading is skipped but no exception is thrown, so callers always receive a
			// Properties object.
			return new Properties();
		}
		Properties data = new Properties();
		// Zero-length files are not inflated, because an empty stream has no valid compressed
		// header to read.
		if (file.exists() && file.length() > 0) {
			try {
				FileInputStream in = new FileInputStream(file);
				InflaterInputStream inflaterIn = new InflaterInputStream(in);
				
				data.load(inflaterIn);
				
				inflaterIn.close();
				in.close();
			} catch (IOException e) {
				// Read errors are swallowed here, and any entries loaded before the error are
				// still returned in data.
				if (includeOutput)
					System.err.println("FilePreferenceHandler: Preferences \"" + file.getAbsolutePath() + "\" could not be read:");
				e.printStackTrace();
			}	
		} else
		if (file.exists())
		{
			if (includeOutput)
				System.err.println("FilePreferenceHandler: \"" + file.getAbsolutePath() + "\" had a length of zero.  No preferences loaded from this file.");
		}
		else
		{
			if (includeOutput)
				System.err.println("FilePreferenceHandler: \"" + file.getAbsolutePath() + "\" was not found.  No preferences loaded from this file.");
		}
		return data;
	}
	
	public File getFile()
	{
		return file;
	}
	
	public boolean supportExternalResources()
	{
		return supportsExternalResources;
	}
}
