package com.t4l.io;

import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.window.WindowManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
* FileManager creates temp files, keeps track of them, registers them for deletion at
* shutdown in a log, provides methods for deleting them, etc.
*/

public class FileManager_Old{
	/**
	 * Compared by identity in deleteTempFiles to skip the progress dialog when running at
	 * shutdown.
	 */
	private static Thread shutdownHookThread = new Thread(){
			public void run(){FileManager_Old.deleteTempFiles();}
	};

	/**
	 * Guards extraFiles and the file pools so two threads never take the same pooled file.
	 */
	private static Object fileManagerLock = new Object();

	static FileLogger tempFileLogger;
	static File tempFileLog;

	private static boolean initialized = false;
	private static boolean initializationResult = false;

	public static boolean initialize(String logName){
		if (initialized) return initializationResult;
		else{
			// Set first so a failure is never retried; later calls return the stored result.
			initialized = true;
			try{
				if (logName == null) logName = "JavaTempFiles.log";
				if (tempFileLog == null){
					tempFileLog = getTempFileLog(logName);
					// If the logger cannot be made, it stays null and pooled files are not
					// recorded in the log.
					try{tempFileLogger = new FileLogger(tempFileLog, false);}catch (Exception e){ErrorManager.println(e);}

					// Perform a clean up pass in case of system crash last time
					if (tempFileLog != null && tempFileLog.exists()) deleteTempFiles();
					Runtime.getRuntime().addShutdownHook(shutdownHookThread);

					if (tempFileLog != null) System.out.println(new StringBuffer("Temp File Log located at: ").append(tempFileLog.getAbsolutePath()).toString());
					else System.out.println("No temp file log was created.");
				}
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
	 * Attempts to get a log file to write the path and file names of temp files to, in case of system crash.
	 * The following places are attempted to be used:
	 * <UL>
	 * <LI>Check the preferences for a saved location (and verify that it still exists and is writable).</LI>
	 * <LI>Use a file in the roaming preferences folder (creating it if needed, and verifying that it is
	 * writable).</LI>
	 * <LI>Try to create the temp file log as a plain temp file.</LI>
	 * <LI>If all else fails return <CODE>null</CODE>.  Note, this will result no temp files ever being
	 * cleaned up if the system crashes (since there is no log to tell which files they are and
	 *  where they are).</LI>
	 * </UL>
	 */
	protected static File getTempFileLog(String fileName){
		// A saved log location is used only if that file still exists and can be written.
		if (PreferenceManager.roaming != null && PreferenceManager.roaming.getString("FileManager.tempFileLog", null) != null){
			File file = new File(PreferenceManager.roaming.getString("FileManager.tempFileLog", null));
			if (file.exists() && file.canWrite()) return file;
		}

		{// Try to create a file in the roaming folder
			File file = new File(FilePreferenceHandler.getRoamingPrefFolder(), fileName);
			if (file.exists() && file.canWrite())  return file;
			try{
				file.createNewFile();
				if (file.canWrite())  return file;
			}catch (IOException e){
				System.err.println(new StringBuffer("An error occurred while trying to create the temp file log: \"").append(file.getAbsolutePath()).append("\".").toString());
				ErrorManager.println(e);
			}
		}

		// Try to create the file as a temp file
		try{
			// "log" is passed with no dot, so the name ends in "log" and not ".log".
			File file = File.createTempFile("TempFileLog", "log");
			return file;
		}catch (IOException e){
			System.err.println("An error occurred while trying make the temp file log itself a temporary file");
			ErrorManager.println(e);
		}

		return null;
	}

	/**
	* Deletes all of the entries in the temp file log
	*/
	public static void deleteTempFiles(){
		if (tempFileLog == null) return;
		if (!tempFileLog.exists()) return;

		Vector list = new Vector();

		try{
			FileReader fr = new FileReader(tempFileLog);
			BufferedReader br = new BufferedReader(fr);

			String line = br.readLine();
			while (line != null){
				list.add(line);
				line = br.readLine();
			}
			br.close();
			fr.close();

			FeedbackMonitor monitor = null;
			JDialog dialog = null;
			JFrame frame = null;
			final boolean[] finished = new boolean[1];
			// The progress dialog appears only for more than 50 entries, never while the system is
			// closing, and never from the shutdown hook.
			if (list.size() > 50 && !WindowManager.systemClosing && Thread.currentThread() != shutdownHookThread){
				monitor = new FeedbackMonitor("Cleaning Up...", 0, list.size());

				// Try to get an icon to use
				JFrame dummy_frame = null;
				if (Tech4Learning.frameIconImage != null){
					dummy_frame = new JFrame();
					dummy_frame.setIconImage(Tech4Learning.frameIconImage);
				}
				dialog = new JDialog(dummy_frame, true);
				final JDialog myDialog = dialog;
				frame = dummy_frame;
				final JFrame myFrame = dummy_frame;
				// If the dialog opens after the clean up is done, close it at once
				dialog.addWindowListener(new WindowAdapter(){
					public void windowOpened(WindowEvent e){
						synchronized(finished){
							if (finished[0]){
								myDialog.dispose();
								if (myFrame != null) myFrame.dispose();
							}
						}
					}
				});

				dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				dialog.setContentPane(monitor);
				dialog.pack();
				dialog.setLocationRelativeTo(null);

				// Show the modal dialog from another thread so the clean up can continue
				Thread thread = new Thread("Cleaning Up Dialog"){public void run(){myDialog.show();}};
				thread.start();
			}

			int index = 0;
			int ctr = 0;
			while (index < list.size()){
				if (monitor != null) monitor.setProgress(ctr ++);
				line = (String)list.get(index);
				int oldSize = list.size();
				File d = new File(line);
				try{
					// The entry is removed even when the file is already gone; only an exception
					// keeps it, and index then moves past it.
					if (d.exists()) d.delete();
					list.remove(index);
				}catch (Exception e){e.printStackTrace();}

				// The list only shrinks when an entry was removed, so index moves on only for
				// entries that failed.
				if (list.size() == oldSize) index ++;

				Thread.yield();
			}
			if (monitor != null) monitor.finish();

			if (dialog != null){
				synchronized(finished){finished[0] = true;}
				dialog.hide();
				dialog.dispose();
				if (frame != null) frame.dispose();
			}

			// Delete the log
			tempFileLog.delete();

			// Recreate the log
			tempFileLog.createNewFile();

			// If tempFileLogger is null and any entries remain, this throws NullPointerException.
			for (int z = 0; z < list.size(); z ++) tempFileLogger.println(((String)list.get(z)));

		}catch (IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Maps a parent/name/suffix key to a pool of temp files already created and logged.
	 */
	static Hashtable extraFiles = new Hashtable();

	/**
	* Create a temp file and register it for deletion when the current CR session quits.
	**/
	public static File createTempFile() throws IOException{
		return createTempFile(null, "random", "tmp", true);
	}

	/**
	* Create a temp file and register it for deletion when the current CR session quits.  If
	* deleteOnExit is false the file will remain on the disk when the session quits.
	* @param parent A parent directory for the file.  If <CODE>null</CODE>, the default
	* TEMP directory will be used.
	* @param name The base name that should be used for this temp file.  The temp file
	* will have a randomly generated name that uses <CODE>name</CODE> as a base.  If <CODE>null</CODE>
	* a default name will be used.
	* @param deleteOnExit if <CODE>true</CODE>, the file is taken from a pool of temp files
	* that are recorded in the temp file log for deletion.
	**/
	public static File createTempFile(File parent, String name, String suffix, boolean deleteOnExit) throws IOException{
		// Make sure the temp file logger is set up
		initialize(null);
		synchronized(fileManagerLock){
			File file = null;
			try{
				if (name == null) name = "tmp";

				// Make sure the suffix is in the right format
				if (suffix != null && suffix.startsWith(".")) suffix = suffix.substring(1);
				if (suffix == null || suffix.length() ==0){ // Suffix is blank.
					suffix = MiscIO.getSuffix(name);

					if (suffix != null && suffix.length() != 0) name = name.substring(0, name.lastIndexOf(new StringBuffer(".").append(suffix).toString()));
					else suffix = "tmp";
				}

				// A name of 12 or more characters is cut to 10; a name of exactly 11 is kept
				// whole.
				if (name.length() > 11) name = name.substring(0, 10);

				// Files that are kept on exit are made one at a time and never logged for
				// deletion.
				if (!deleteOnExit){
					// The name must be 3 characters in length - There is a problem if not.
					while (name.length() < 3) name = new StringBuffer(name).append("x").toString();

					file = File.createTempFile(name,new StringBuffer(".").append(suffix).toString(), parent);
				}else{
					// A null parent appears as "null" in the key, so it gets a pool of its own.
					String key = new StringBuffer().append(parent).append(File.separator).append(name).append(".").append(suffix).toString();


					Vector list = (Vector)extraFiles.get(key);
					if (list == null){
						list = new Vector(50);
						extraFiles.put(key, list);
					}

					// When a pool is empty, 50 files are made at once, and the log is written once
					// for all of them.
					if (list.size() == 0){

						// The name must be 3 characters in length - There is a problem if not.
						while (name.length() < 3) name = new StringBuffer(name).append("x").toString();


						for (int i = 0; i < 50; i ++){
							file = File.createTempFile(name,new StringBuffer(".").append(suffix).toString(), parent);
							if (tempFileLogger != null) tempFileLogger.println(file.getPath());
							list.add(file);
						}
						// The log is saved right away so a crash after this still leaves a record
						// of every pooled file.
						if (tempFileLogger != null) tempFileLogger.saveLog();
					}
					// Pooled files already exist and are empty when handed out; each one is given
					// to only one caller.
					file = (File)list.remove(0);
				}
				return file;
			}catch (IOException e){
				System.err.println(new StringBuffer("File: ").append(file).toString());
				if (file != null) System.err.println(new StringBuffer("file.exists(): ").append(file.exists()).append(" file.canWrite(): ").append(file.canWrite()).append(" file.canRead(): ").append(file.canRead()).toString());
				System.err.println(new StringBuffer("Parent: ").append(parent).toString());
				if (parent != null) System.err.println(new StringBuffer("parent.exists(): ").append(parent.exists()).append(" parent.canWrite(): ").append(parent.canWrite()).append(" parent.canRead(): ").append(parent.canRead()).toString());
				System.err.println(new StringBuffer("Suffix: ").append(suffix).toString());
				System.err.println(new StringBuffer("Name: ").append(name).toString());
				System.err.println("The following error occurred while trying to create a temp file:");
				e.printStackTrace();
			}
			// Reached only after an IOException; callers get null instead of an exception.
			return null;
		}
	}
}
