package com.obberex;

import com.t4l.error.ErrorManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class ArchiveReader
{
	public static boolean debugging = false;

	/**
	 * Keyed by Thread objects, and entries stay until clear() runs on that thread, so threads that
	 * never call it keep their table.
	 */
	static private Hashtable tables = new Hashtable();

	static private Object monitorKey = new Object();
	/**
	 * Distinct Object keys cannot collide with the String keys putFile stores in the same
	 * per-thread table.
	 */
	static private Object propertyKey = new Object();

	static public void setProperty(String s, String value)
	{
		if(debugging)System.out.println("Setting \""+s+"\" to \""+value+"\" for thread: "+Thread.currentThread());
		Hashtable t = getMyHashtable();
		Properties p = (Properties)t.get(propertyKey);
		if(p == null)
		{
			p = new Properties();
			t.put(propertyKey, p);
		}
		p.setProperty(s,value);
	}

	static public String getProperty(String s)
	{
		if(debugging)System.out.println("Getting \""+s+"\" for thread: "+Thread.currentThread());
		Hashtable t = getMyHashtable();
		Properties p = (Properties)t.get(propertyKey);
		// An unset property throws instead of returning null, so callers must set it first on the
		// same thread.
		if(p == null)throw new RuntimeException("Illegal attempt to retrieve property \""+s+"\" when no properties have been stored yet.");
		String z = (String)p.get(s);
		if(z == null)throw new RuntimeException("Illegal attempt to retrieve property \""+s+"\" when it has not been stored yet.");
		return z;
	}

	/** Assigns a FeedbackMonitor to the current thread, so tasks
	 *  running in that thread can report their progress to the user. */
	static public void putFeedbackMonitor(FeedbackMonitor monitor)
	{
		if(debugging)System.out.println("Assigned FeedbackMonitor for thread: "+Thread.currentThread());
		Hashtable t = getMyHashtable();
		t.put(monitorKey,monitor);
	}

	/** Accesses the FeedbackMonitor tied to the current thread.
	 *  Returns null if no feedback monitor has been assigned. */
	static public FeedbackMonitor getFeedbackMonitor()
	{
		if(debugging)System.out.println("Retrieving FeedbackMonitor for thread: "+Thread.currentThread());
		Hashtable t = getMyHashtable();
		return (FeedbackMonitor)t.get(monitorKey);
	}

	/**
	 * Creates the current thread's table on first use, so every caller gets a non-null table.
	 */
	static private Hashtable getMyHashtable()
	{
		Thread t = Thread.currentThread();
		Hashtable z = (Hashtable)tables.get(t);
		if(z == null)
			tables.put(t,z = new Hashtable());
		return z;
	}

	/** Use this to add resources to a ZipOutputStream. This method allows
	 *  you to simple suggest a filename, and this method will pick a
	 *  suitable, unique filename that won't crash.
	 *
	 *  @param suggestedKeyName This is the proposed name, like "AVideo".
	 *  @param suffix This is the extension, like "avi" or ".avi".
	 *  @return This will return the unique key (name) of this resource
	 *  as it appears in the archive. But please note that if you want,
	 *  for example, the suggested name of "AVideo" and the extension
	 *  "avi", then this method could return a key of "AVideo.avi".  If
	 *  a resource was previously named "AVideo" and thus in order to
	 *  honor this request at first we appended the ".avi," that  would
	 *  conflict with the other file.  So you'd ultimately get a final
	 *  key like "AVideo 2.avi". */
	static public String addResource(String suggestedKeyName, String suffix, ZipOutputStream out)
	{
		boolean uniqueKey = false;
		long ctr = 2;
		// Both "avi" and ".avi" end up as ".avi".
		if(!suffix.startsWith("."))suffix = "."+suffix;
		String zipKey = suggestedKeyName + suffix;

		//if they give us something like "text.html", we can essentially change that to "text 2.html".
		while(!uniqueKey)
		{
			try
			{
				// A duplicate entry name is treated as a name clash and the loop tries the next
				// numbered name; any other error is thrown to the caller.
				out.putNextEntry(new ZipEntry(zipKey));
				uniqueKey = true;
			}
			catch(Exception e)
			{
				if(debugging)
				{
					System.out.println("When trying to use the key \""+zipKey+"\", the following error occurred:");
					ErrorManager.println(e);
				}
				if(!(e instanceof ZipException) || e.getMessage() == null || !e.getMessage().startsWith("duplicate entry"))
					throw new RuntimeException(e);
			}

			if(!uniqueKey)
				zipKey = suggestedKeyName +" "+ (ctr++) + suffix;
		}

		if(debugging)System.out.println("Identified \""+zipKey+"\" as a unique key name for suggested key \""+suggestedKeyName+"\".");

		return zipKey;
	}

	/** After unzipping, this method will return a file to you, given
	 *  you provide it with the name of the resource within the zip
	 *  file. */
	static public File getFile(String key)
	{
		// Looks the table up without creating it, so a thread with no stored state gets an
		// exception.
		Hashtable t = (Hashtable)tables.get(Thread.currentThread());
		if(t == null)throw new RuntimeException("Illegal attempt to retrieve an archived file \""+key+"\" when no archive has been read.  Or else an archive was read under a different thread.");
		File z = (File)t.get(key);
		if(debugging && z != null)System.out.println("Mapped key \""+key+"\" to file: \""+z.getAbsolutePath()+"\"");
		if(z == null)throw new IllegalArgumentException("No file \""+key+"\" was extracted from this archive.");
		return z;
	}

	/** Use this to map a key (resource name in zip file) to an extracted file. */
	static public void putFile(String key, File z)
	{
		Hashtable t = getMyHashtable();
		if(debugging)System.out.println("Mapped file \""+z.getAbsolutePath()+"\"to key \""+key+"\"");
		t.put(key, z);
	}

	/** Clears the state stored for the current thread. */
	static public void clear()
	{
		if(debugging)System.out.println("Cleared the file table.");
		// Drops files, properties and the monitor together for this thread only.
		tables.remove(Thread.currentThread());
	}
}
