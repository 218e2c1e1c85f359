package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Buffers text in memory and appends it to the file every savingFrequency calls, and once more at
 * shutdown.
 */
public class FileLogger{
	File file;
	StringBuffer sb = new StringBuffer();

	/**
	 * How many calls to print/println before the log is saved to disk (zero calls if immediate saves are to be made)
	 */
	int savingFrequency = 0;
	/**
	 * The current tally toward the saving frequency
	 */
	int savingCtr = 0;

	public FileLogger(File file, boolean emptyFirst) throws IOException{
		if (file == null) throw new IllegalArgumentException("The file passed to a FileLogger cannot be null.");

		// Create the file now
		try{file.createNewFile();}catch (IOException e){
			System.err.println(new StringBuffer("An error occurred while trying to create the file \"").append(file.getAbsolutePath()).append("\".").toString());
			throw e;
		}

		if (!file.canWrite()) throw new IllegalArgumentException(new StringBuffer("Attempted use the file \"").append(file.getName()).append("\" as a log, but that file is write-protected.").toString());

		this.file = file;

		// Deleting right after the write check is safe: saveLog creates the file again before
		// appending.
		if (emptyFirst) file.delete();

		// The shutdown hook flushes whatever is still buffered; it keeps this logger reachable for
		// the life of the JVM.
		Runtime.getRuntime().addShutdownHook(new Thread(){public void run(){saveLog();}});
	}

	public FileLogger(File file, boolean emptyFirst, int loggingFrequency) throws IOException{
		this(file, emptyFirst);
		setLoggingFrequency(loggingFrequency);
	}

	protected void finalize(){
		saveLog();
	}

	public boolean print(Object object){
		synchronized(this){
			// Unlike println, a null object throws NullPointerException here.
			sb.append(object.toString());
			savingCtr ++;
			// With the default frequency of zero, or any value up to one, every call saves at
			// once.
			if (savingCtr >= savingFrequency){
				savingCtr = 0;
				return saveLog();
			}
			return true;
		}
	}

	public boolean println(Object object){
		synchronized(this){
			if (object == null) {sb.append("null\r\n");}
			else sb.append(new StringBuffer(String.valueOf(object.toString())).append("\r\n").toString());

			savingCtr ++;
			if (savingCtr >= savingFrequency){
				savingCtr = 0;
				return saveLog();
			}
			return true;
		}
	}

	public boolean saveLog(){
		boolean returnValue = false;
		synchronized(this){
			try{
				file.createNewFile();
				// Opened in append mode, so each save adds only the text buffered since the last
				// save.
				FileOutputStream os = new FileOutputStream(file.getAbsolutePath(), true);
				os.write(sb.toString().getBytes());
				os.close();
				// The buffer is cleared only after a successful write; on failure the text stays
				// and is retried on the next save.
				sb.delete(0, sb.length());
				returnValue = true;
			}catch (Exception e){
			}
		}
		return returnValue;
	}

	/**
	 * Sets how many calls to print/println before the log is saved to disk (zero calls if immediate saves are to be made)
	 */
	public boolean setLoggingFrequency(int f){
		synchronized(this){
			savingFrequency = f;
			// Lowering the frequency below the current tally flushes at once instead of waiting
			// for the next print.
			if (savingCtr >= savingFrequency){
				savingCtr = 0;
				return saveLog();
			}
			// False here means no save was needed, not that a save failed.
			return false;
		}
	}
}
