package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

/**
* FileManager creates temp files in a cache directory and deletes that directory
* at shutdown.
*/

public class FileManager{

	/**
	 * One thread instance is kept so the same hook is registered once and can be identified later.
	 */
	private static Thread shutdownHookThread = new Thread(){
			public void run(){FileManager.deleteTempFiles();}
	};

	/**
	 * Key string that can be used in PreferenceManager.roaming to see where temp
	 * files are being written to.
	 */
	public static String CACHEDIR_KEY = "cache.directory";


	private static File tmpDir = null;

	private static boolean initialized = false;
	private static boolean initializationResult = false;

	public static boolean initialize(String appName){
		// Only the first call does any work; its appName decides the cache directory, and later
		// names are ignored.
		if (initialized) return initializationResult;
		else{
			// Set before the work, so a failed attempt is never retried and later calls return
			// false.
			initialized = true;
			try{
				// Choose a cache directory name (and make sure it is not an unknown app)
				if (appName == null) appName = "Unknown";
				appName = MiscIO.getFileNameWithoutSuffix(appName);
				appName = MiscIO.replaceText(appName, " ", "", true);

				File preferredTemp = null;

				// See what cache directory was used last time
				if (PreferenceManager.roaming != null) preferredTemp = PreferenceManager.roaming.getFile(CACHEDIR_KEY, null);

				// It it is the same as the unknown cache dir, ignore it (not worth the problem - we may want to upgrade from unknown to the given app name)
				if (preferredTemp != null && preferredTemp.getName().toLowerCase().indexOf("unknowncache") != -1) preferredTemp = null;

				// If no appropriate cache directory was used by the prefs before, use one based on this app name
				if (preferredTemp == null) preferredTemp = new File(System.getProperty("java.io.tmpdir"), new StringBuffer(String.valueOf(appName)).append("cache").toString());

				// Now cache directory in use is setup
				tmpDir = testCacheAccess( preferredTemp );

				// Setup a preference that can be used to find out the cache directory
				if (PreferenceManager.roaming != null) PreferenceManager.roaming.setFile(CACHEDIR_KEY, tmpDir);

				System.out.println(new StringBuffer("Cache Directory: ").append(tmpDir.getAbsolutePath()).toString());

				if (!tmpDir.exists()) tmpDir.mkdir();

				// Register the cache directory for deletion at shutdown
				Runtime.getRuntime().addShutdownHook(shutdownHookThread);
				// The result is false if any step above throws, including testCacheAccess finding
				// no usable directory.
				initializationResult = true;
				return initializationResult;
			}catch (Throwable e){
				e.printStackTrace();
				/// Initialization Error
				initializationResult = false;
				return initializationResult;
			}
		}
	}

	/**
	 * Creates and tests the use of a cache directory.  If the directory is usable as
	 * passed in, it is returned.  Otherwise, a newly created folder in the system temp
	 * directory is tested and returned.
	 */
	public static File testCacheAccess( File dir ){
		// mkdirs creates missing parents too; a failure shows up only as the write test failing
		// below.
		if (!dir.exists()) dir.mkdirs();

		if (dir.canWrite()){
			File test = new File( dir, "testwrite" );
			try{
				// Writing and deleting a probe file tests real access, which canWrite alone does
				// not.
				if (test.createNewFile() && test.delete()) return dir;
			}catch (Exception e){}
		}

		// If we got here, the given folder can't be written to directly.  Try
		// creating a temp directory in the system temp directory instead
		File tempFile = null;
		try{
			// createTempFile makes a plain file with a unique name; it is deleted and remade as a
			// folder under that name.
			tempFile = File.createTempFile( dir.getName(), "" );
			String path = tempFile.getAbsolutePath();

			System.err.println(new StringBuffer("Preffered Cache Directory Access Failed, testing use of: ")
				.append(path).toString());

			// Delete the empty file and recreate it as a temp folder
			tempFile.delete();
			tempFile = new File( path );
			boolean created = tempFile.mkdir();
			if (created){
				File test = new File( tempFile, "testwrite" );
				try{
					if (test.createNewFile() && test.delete()) return tempFile;
				}catch (Exception e){}
			}
		}catch (Exception e){}

		// If createTempFile itself threw, tempFile is still null and building this message throws
		// NullPointerException first.
		throw new RuntimeException(new StringBuffer("Unable to create a usable cache location in either ")
			.append(dir.getAbsolutePath()).append(" or ").append(tempFile.getAbsolutePath()).toString());

	}

	/**
	 * Returns a temp folder and specifically deletes the temp file that it was based on
	 */
	public static File createTempFolder( String name ) throws Exception{
		File t = File.createTempFile(name, "");
		String p = t.getAbsolutePath();
		t.delete();
		File dir = new File( p );
		boolean b = dir.mkdir();
		// Returns the original File object, which has the same path as the new folder.
		if (b) return t;
		else throw new RuntimeException("Unable to create temp folder");
	}

	/**
	 * Deletes the cache directory and everything in it
	 */
	public static void deleteTempFiles(){
		deleteTempFiles( false );
	}

	/**
	 * Deletes the cache directory and everything in it
	 * @param blocking if <CODE>true</CODE> the thread will not return until all files
	 * have been deleted. 
	 */
	public static void deleteTempFiles( boolean blocking ){
		// Nothing was set up, or the directory is already gone, so there is nothing to delete.
		if (tmpDir == null) return;
		if (!tmpDir.exists()) return;

		Process process = null;

		try{
			// The cache is removed with a shell command: rmdir on Windows, rm on Mac OS X and the
			// other Unix systems.
			if (OSTricks.usingWindows){ // Windows
				String[] cmd = {"cmd","/C","rmdir",tmpDir.getAbsolutePath(), "/S", "/Q"};
				process = Runtime.getRuntime().exec(cmd);
			}else{ // Mac OS X and other Unix systems
				process = Runtime.getRuntime().exec(new String[]{"rm", "-R", tmpDir.getAbsolutePath()});
			}

			if (process == null) throw new RuntimeException("FileManager: Failure Deleting Temp Files (Unknown Operating System)");

			// When not blocking, the delete may still be running as this returns, which matters
			// for the shutdown hook.
			if (blocking) process.waitFor();
		}catch (IOException e){ e.printStackTrace();
		}catch (InterruptedException e){e.printStackTrace();}
	}

	public static File createTempFile() throws IOException{
		return createTempFile(null, "random", "tmp", true);
	}

	/**
	* Create a temp file.  If deleteOnExit is <CODE>true</CODE> the file is created in
	* <CODE>parent</CODE> (by default the cache directory, which is deleted at shutdown),
	* otherwise it is created in the system temp directory.
	* @param parent A parent directory for the file.  If <CODE>null</CODE>, the cache
	* directory will be used.
	* @param name The base name that should be used for this temp file.  The temp file
	* will have a randomly generated name that uses <CODE>name</CODE> as a base.  If <CODE>null</CODE>
	* a default name will be used.
	* @param deleteOnExit if <CODE>true</CODE>, create the file in <CODE>parent</CODE>;
	* if <CODE>false</CODE>, create it in the system temp directory.
	**/
	public static File createTempFile(File parent, String name, String suffix, boolean deleteOnExit) throws IOException{
		// Make sure the temp directory is set up
		initialize(null);

		// Falls back to the cache directory; if initialization failed this stays null and the file
		// goes in the system temp directory.
		if (parent == null) parent = tmpDir;

		File file = null;
		try{

			// Create the file
			if (name == null) name = "tmp";

			// URLEncode the name so that there are no slashes
			name = URLEncoder.encode(name, "UTF-8");

			// Make sure the suffix is in the right format
			if (suffix != null && suffix.startsWith(".")) suffix = suffix.substring(1);
			// With no suffix, one is taken from the name, so "photo.jpg" becomes name "photo" and
			// suffix "jpg".
			if (suffix == null || suffix.length() ==0){ // Suffix is blank.
				suffix = MiscIO.getSuffix(name);

				if (suffix != null && suffix.length() != 0) name = name.substring(0, name.lastIndexOf(new StringBuffer(".").append(suffix).toString()));
				else suffix = "tmp";
			}

			// Keep the base name short
			if (name.length() > 11) name = name.substring(0, 10);

			// Remove any path separator characters, otherwise they'll mess up the temp file creation
			name = MiscIO.replaceText(name, "\\", "");
			name = MiscIO.replaceText(name, "/", "");


			// The name must be 3 characters in length - There is a problem if not.
			while (name.length() < 3) name = new StringBuffer(name).append("x").toString();

			if (deleteOnExit) file = File.createTempFile(name,new StringBuffer(".").append(suffix).toString(), parent);
			else file = File.createTempFile(name,new StringBuffer(".").append(suffix).toString());

		}catch (IOException e){
			System.err.println(new StringBuffer("File: ").append(file).toString());
			if (file != null) System.err.println(new StringBuffer("file.exists(): ").append(file.exists()).append(" file.canWrite(): ").append(file.canWrite()).append(" file.canRead(): ").append(file.canRead()).toString());
			System.err.println(new StringBuffer("Parent: ").append(parent).toString());
			if (parent != null) System.err.println(new StringBuffer("parent.exists(): ").append(parent.exists()).append(" parent.canWrite(): ").append(parent.canWrite()).append(" parent.canRead(): ").append(parent.canRead()).toString());
			System.err.println(new StringBuffer("Suffix: ").append(suffix).toString());
			System.err.println(new StringBuffer("Name: ").append(name).toString());
			System.err.println("The following error occurred while trying to create a temp file:");
			e.printStackTrace();
			// On failure null is returned rather than throwing, so callers must check for it.
			return null;
		}
		return file;
	}

	/**
	* Returns <CODE>true</CODE> if the given file lies within the cache directory.
	**/
	public static boolean isTempFile(File file){
		// This is a substring match, so a path that only contains the cache path, not just one
		// starting with it, also counts.
		if (file.getAbsolutePath().indexOf(tmpDir.getAbsolutePath()) != -1) return true;
		else return false;
	}
}
