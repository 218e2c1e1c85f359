package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.debug.BuildInfo;
import com.t4l.error.ErrorManager;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.job.SleepJob;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.swing.MessageDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

/**
 * Provides facilities for helping with temporary files and a session log.
 */
public final class SessionManager {
    /**
     * The number of milliseconds that a log's contents matter within.
     * When filtering a log, data older than this will be removed.
     */
    public static long THRESHOLD_TIME = 1000*60*60*24*7;
    
    /**
     * The log file to save a session's data. This will be created automatically. 
     * Further, it might write to a different location if the original location fails.
     */
    private static File file;
    
	/**
	 * Returns the log file to save a session's data. This will be created automatically. 
	 * Further, it might write to a different location if the original location fails.
	 */
	public static File getFile() {
		return file;
	}

	/**
     * The logger that writes the session's data to the log file.
     */
    protected static FileLogger logger;
    
    /**
     * Whether a Macintosh or similar machine is being used. This is used to select the console
     * location according to Macintosh conventions.
     */
    public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
    
    
    
    /**
     * Stays at 1.3 when the version string cannot be parsed, so usingJava14OrHigher is then false.
     */
    private static float javaVersion = 1.3f;
    
    static {
    	//Remove extraneous characters from the version string to get a floating-point number.
    	String javaVersionString = System.getProperty("java.version");
    	// Keeps the digits and only the first dot, so "1.4.2_05" becomes "1.4205". Digits after
    	// later dots are appended to the fraction.
    	StringBuffer sb = new StringBuffer();
    	boolean hitDecimal = false;
    	for(int i=0;i<javaVersionString.length();i++){
    		char ch = javaVersionString.charAt(i);
    		if(Character.isDigit(ch)){
    			sb.append(ch);
    		} else if (ch == '.' && !hitDecimal){
    			sb.append(ch);
    			hitDecimal = true;
    		}
    	}
    	try{
    		javaVersion = Float.parseFloat(sb.toString());
    	}
    	catch(Exception e){
    		//Keep the default version.
    	}
    	// The comparison uses 1.39 rather than 1.4 so that float rounding of "1.4" still counts.
    	usingJava14OrHigher = javaVersion > 1.39f;
    }
    
    /**
     * Whether the running Java VM is version 1.4 or higher. Otherwise, it's presumably
     * Java 1.3.You still need to perform your own checks to see if anything like Java 1.2
     * or 1.1 is being used. Presuming that your VM isn't likely to use either, that is why
     * this field treats all non-1.4SorHigher VMs as if they're Java 1.3. It should be safe to
     * use Java 1.4+ functionality if this is true, though you should still provide workarounds
     * to avoid crashes.
     */
    public static boolean usingJava14OrHigher;
    
	
    
    /**
     * Tries the candidates in order: Mac ~/Library/Logs, the folder of the first class path entry,
     * the roaming preference folder, then a temp file deleted on exit. If all fail, it shows an
     * error and ends the process, so it never returns null normally.
     */
    protected static File getLogLocation(String filename){
    	//Make sure the name ends with .txt.
    	if(!filename.endsWith(".txt"))filename = filename + ".txt";
        if (usingMac) {
            try {
                String folder = System.getProperty("user.home") + File.separator
                        + "Library" + File.separator + "Logs";
                File logsFolder = new File(folder);
                logsFolder.mkdirs();
                folder += File.separator + filename;
                File candidate = new File(folder);
                if (suitableFile(candidate)) {
                    return candidate;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String dir = System.getProperty("java.class.path");
        if (dir.indexOf(File.pathSeparator)!=-1) {
            dir = dir.substring(0,dir.indexOf(File.pathSeparator));
        }
        // Strips the jar name, leaving the folder with its trailing separator. With no separator
        // present, dir becomes "", which makes the path relative to the working directory.
        if (!dir.endsWith(File.separator)) {
            dir = dir.substring(0,dir.lastIndexOf(File.separator)+1);
        }
        File candidate = new File(dir+filename);
        if (suitableFile(candidate)) {
            return candidate;
        }
        candidate = new File(FilePreferenceHandler.getRoamingPrefFolder(), filename);
        if (suitableFile(candidate)) {
            return candidate;
        }
        try {
            candidate = File.createTempFile("session log", ".txt");
		    candidate.deleteOnExit();
            if (suitableFile(candidate)) {
                return candidate;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        //We couldn't find a writable place for the log, so tell the user and quit.
        MessageDialog.showErrorDialog(null, "An error occurred while creating a temporary file.  This program needs to be able to read and write temporary files.");
        System.exit(1);
        return null;
    }
    
    
    /**
     * Finds a place to save data for the session.
     * @param filename A good filename, should end with an extension like .txt
     * @param version The version of the application.
     * @param emptyLogFile Whether to remove older session's data.
     * @return Always false.
     */
	public static boolean initialize(final String filename, float version, boolean emptyLogFile){
	    // getLogLocation exits the program instead of returning null, so this check is only
	    // defensive.
	    File acceptableFile = getLogLocation(filename);
	    if(acceptableFile==null) return false;
		initialize(acceptableFile, emptyLogFile);
		
	    if (BuildInfo.buildDate != null && BuildInfo.buildNumber != null)
			System.out.println("Application Version: "+version+" Build Date: "+BuildInfo.buildDate+" Build Number: "+BuildInfo.buildNumber);
		else  System.out.println("Application Version: "+version);
		System.out.println("Java Version: "+System.getProperty("java.version")+" OS Name: \""+System.getProperty("os.name")+" "+System.getProperty("os.version")+"\"");
		System.out.println("Hardware: "+com.t4l.OSTricks.hwInfo());
		
	    // The return value carries no information: it is always false.
	    return false;
	}
	
	/**
	 * Filters the log file so that it only keeps sessions that started
	 * within the last {@link #THRESHOLD_TIME} milliseconds.
	 */
	public static void filterLog() {
	    filterLog(getFile(), System.currentTimeMillis() - THRESHOLD_TIME);
	}
	
	/**
	 * Rewrites the log file, keeping everything from the first session
	 * that started after the given time. Only the last 512K of the old
	 * log are read when running on Java 1.4 or higher.
	 */
	private static void filterLog(File logFile, long time) {
	    // Raises the logging frequency so the logger pauses during the rewrite. The finally block
	    // always sets it back to 1, and a null logger throws here.
	    if(logFile==null || !logFile.exists()) return;
	    //This is a potentially large operation, so pause all of our regular logging.
	    InputStream in = null;
	    FileOutputStream out = null;
	    File moved=null;
	    synchronized(logger){
	        logger.setLoggingFrequency(Integer.MAX_VALUE);
	    }
	    try{
	        //Move the old log and make a new one.
	        moved = MiscIO.getUniqueFile(logFile);
            // The old log is renamed aside and a fresh empty file is created at the original path,
            // so the logger keeps writing to the same path.
            boolean b = logFile.renameTo(moved);
            if(!b) throw new RuntimeException("Failed to filter the log, because the original file could not be renamed.");
	        logFile.createNewFile();
	        out = new FileOutputStream(logFile);
	        in = new FileInputStream(moved);
	        //Now go through the old log and put in stuff that's recent.
	        long byteSize = 1024*512;//512K
	        //Skip earlier data if there's more than 512K remaining.  But don't mess around with the skip function on Java 1.3,
	        //if applicable, because it might mess up.
	        if(moved.length() > byteSize && usingJava14OrHigher) in.skip(moved.length()-byteSize);
	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        String line = br.readLine();
	        //We will set this flag when we're past our desired date threshold and we shall start relaying output.
	        boolean relayingOutput = false;
	        while(line != null){
	            if(!relayingOutput){
	                //Look for a session header newer than the threshold.
	                if(line.startsWith("Session Log for:") &&
	                   line.endsWith(")") && line.indexOf("(")!=-1){
	                    // Reads the millisecond timestamp from the header that initialize writes,
	                    // for example "(1700000000000)". Once one header is newer than the cutoff,
	                    // every following line is copied, including older ones.
	                    String timeText = line.substring(line.lastIndexOf("(")+1, line.length()-1);
	                    try{
		                    long t = Long.parseLong(timeText);
		                    if(t>time){
		                        line = "***********************************\n" + line;
		                        relayingOutput = true;
		                    }
	                    } catch(Exception e){}
	                }
	            }
	            // Line endings are normalized to CRLF, and the bytes are written in the platform
	            // default encoding.
	            line = line + "\r\n";
	            if(relayingOutput) out.write(line.getBytes());
	            line = br.readLine();
	        }
	        in.close();
	        out.close();
	        moved.delete();
	    } catch(Throwable t){
	        ErrorManager.println(t);
	        //If all else fails, be sure we get rid of the log file.
	        try{
	            logFile.delete();
	            logFile.createNewFile();
	        } catch(IOException e){}
	    } finally{
	        try{
	            if(in!=null) in.close();
	        } catch(Exception e){}
	        try{
	            if(out!=null) out.close();
	        }catch(Exception e){}
	        try{
	            if(moved!=null) moved.delete();
	        }catch(Exception e){}
	        synchronized(logger){
	            logger.setLoggingFrequency(1);
	        }
	    }
	}
	
	/**
	 * A file passes only if writing really grows it. Each check appends "\n\r" to the file, even
	 * to an existing log.
	 */
	private static boolean suitableFile(File candidate) {
	    try{
	        candidate.createNewFile();
	        if(!candidate.canWrite()) return false;
	        if(!candidate.canRead()) return false;
		    long oldFileSize = candidate.length();
		    FileOutputStream out = new FileOutputStream(candidate.getAbsolutePath(), true);
		out.write("\n\r".getBytes());
		out.close();
	    if(oldFileSize == candidate.length()) return false;//Didn't write data
	    } catch (Exception e){
	        ErrorManager.println(e);
	        return false;
        }
	    return true;
	}
	
	private static Vector printedData;
	
	/**
	 * Writes a message to {@link System#out} if the message
	 * was not previously printed (ignoring case).
	 * @param text The text to be printed.
	 * @return Whether the message was printed now.
	 */
	public static boolean printOnce(String text){
		// Keys are lowercased, so texts differing only in case print once. The lazy init is not
		// synchronized.
		if(printedData==null) printedData = new Vector();
		String key = text.toLowerCase();
		if(printedData.contains(key)) return false;
		printedData.add(key);
		System.out.println(text);
		return true;
	}
	
	private static void initialize(File logFile, boolean emptyLogFile) {
		if(logFile == null) throw new NullPointerException("The log file was null.");
		if(logFile != null) file = logFile;
		try{
		    // Logging frequency 1 is the normal setting that filterLog restores afterwards.
		    logger = new FileLogger(file, false, 1);
		    file.createNewFile();
        	Date d = new Date();
        	logger.println("\n*****************************************\nSession Log for: "+d.toString()+" ("+d.getTime()+")");
        	logger.println("Log Location: "+file.getAbsolutePath());
		} catch(Exception e){
		    e.printStackTrace();
		}
    	if(!file.canWrite()) throw new RuntimeException("The log file \""+file.getAbsolutePath()+"\" cannot be written to.  There will be no log for this session.");
    	boolean changed = false;
    	// Wraps the streams only once, so calling initialize again does not stack filters.
    	// ErrorManager is re-initialized only when a stream actually changed.
    	if(!(System.out instanceof LogFilter)){
    		System.setOut(new LogFilter(System.out));
    		changed = true;
    	}
    	if(!(System.err instanceof LogFilter)){
    		System.setErr(new LogFilter(System.err));
    		changed = true;
    	}
    	if(changed) ErrorManager.initialize();
	    if(emptyLogFile){
		    // The filter runs on the background queue after a 3 second sleep job, so startup
		    // logging happens first.
		    JobManager.background.addJob(new SleepJob(3000));
		    JobManager.background.addJob(new Job(){
		        public void run(){
		            filterLog();
		        }
		        public int getPriority(){
		            return 0;
		        }
		    });
	    }
	}
}
