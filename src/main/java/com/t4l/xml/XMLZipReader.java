package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.io.FileManager;
import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** This class is used for reading xml data that is compressed in
 * a zip dataformat with more than one entry. The first .xml entry is
 * parsed into the main tag, and the other entries are extracted to
 * temporary files that are listed in the resource map. An example of its use follows.
<pre>
XMLZipReader reader = new XMLZipReader(myFile,monitor,null,true,null);
reader.read();
</pre>
 */
public class XMLZipReader{

	/** Maps the names of extracted zip entries to the URLs of their temporary files
	*/
	public final Hashtable resourceMap = new Hashtable();
	/** Stores the main tag read in from the first XML file found */
	private XMLTag mainTag;
	/** Size in bytes of the data we're reading, if known */
	private final long estimatedSize;
	/** File to read the data from (null if the input stream constructor is used)*/
	private File file;

	private InputStream inputStream;
	/** True when this reader opened inputStream itself, so it closes it even when reading fails */
	private boolean ownStream;
	/** Note that the monitor can be null - this signifies that no users feedback will
	occur.
	*/
	private final FeedbackMonitor monitor;
	/** If this is cancelled by another thread, the reading will stop and a
	* UserCancelledException will be thrown; */
	private Cancellable cancellable;
	/** A list of names of files that should be ignored (i.e., zip entry names)
	*/
	private final String[] ignorableEntries;
	/** If non-null, this is a file that should be used as a lookup tool for
	finding other files mentioned in the document, e.g., in a save_path statement.
	*/
	private File resolveAgainst;

	/** This simply returns the type of the given file, meaning, it looks
	* inside the file and returns the value of its nested xml.document.type
	* element, or null if it can't be read.
	* @param file The file whose type is desired
	*/
	public static String getFileType(File file){
		try{
			// The wildcard keeps all entries from being extracted and from being cleaned, so only
			// the xml tree is read.
			XMLZipReader reader = new XMLZipReader(file,null,new String[]{"*"},true,null);
			reader.read();
			// Any missing level along xml/document/type ends as a RuntimeException and so null.
			XMLTag tag = reader.mainTag;
			XMLTag xml = tag.getTag("xml");
			XMLTag document = xml.getTag("document");
			XMLTag type = document.getTag("type");
			return type.getValue();
		}//try
		catch(RuntimeException data){
			return null;
		}
		catch(IOException ie){
			return null;
		}//catch
	}//getFileType

	public XMLTag getMainTag(){
		return mainTag;
	}//getMainTag
	
	/** Reads a single zip entry: the first .xml entry is parsed into the
	 * main tag, and other entries that aren't ignored are extracted to
	 * temporary files.
	 * @param entry The zip entry whose data we should read
	 * @param in The stream containing the entry's data
	*/
	private final void readEntry(ZipEntry entry, InputStream in)
		throws IOException{
		String name = entry.getName();
		// Only the first .xml entry becomes the main tag; any later .xml entry is handled like a
		// resource.
		if(name.toLowerCase().endsWith(".xml") && !foundXMLFileYet){
			XMLParser parser = new XMLParser(in);
			mainTag = parser.getTags();
			cleanTag(mainTag,ignorableEntries);
			foundXMLFileYet = true;
		}//if
		else if(!(name.endsWith(".DS_Store") || name.startsWith("__MACOSX/"))){
			// store the other entries in temporary files:
			boolean shouldUnzip = true;
			if(ignorableEntries != null){
				for(int i = 0;i < ignorableEntries.length;i++){
					if(ignorableEntries[i] == null)
						continue;
					if(name.equals(ignorableEntries[i]) ||
							ignorableEntries[0].equals("*")){
						shouldUnzip = false;
					}//if
				}//for
			}//if
			if(shouldUnzip){
				String suffix = "";
				if(name.indexOf("/") != -1)
					name = name.substring(name.lastIndexOf("/") + 1);
				String rootName = name;
				// A suffix is split off only when the last dot falls within the last four
				// characters and the name is over five long; "picture.jpeg" gives "picture" and
				// ".jpeg".
				if(name.length() > 5 && name.lastIndexOf(".") > name.length() - 5){
					suffix = name.substring(name.lastIndexOf("."));
					rootName = name.substring(0,name.length() - suffix.length());
				}//if
				File tempFile = FileManager.createTempFile(null,
						rootName,suffix,true);
				try{
					MiscIO.readFileFromInputStream(tempFile,in,-1,suffix);
					resourceMap.put(name,tempFile.toURL());
				}//try
				catch(IOException e){
					System.err.println(entry);
					throw e;
				}//catch
			}//if
		}//else
	}//readEntry

	boolean foundXMLFileYet = false;

	ZipFile zipFile;

	Stack zipEntries = new Stack();

	boolean reading = false;

	volatile IOException workerError;

	class WorkerRunnable implements Runnable{
		ZipEntry entry;
		public WorkerRunnable(){}//constructor
		public void setEntry(ZipEntry entry){
			this.entry = entry;
		}//setEntry
		public void run(){
			// Keeps running while the dispatcher is still handing out entries or while this worker
			// has one to finish.
			while(reading || entry != null){
				if(entry != null){
					try{
						readEntry(entry,zipFile.getInputStream(entry));
						if(monitor != null){
							if(monitor.isDone())
								throw new UserCancelledException();
							monitor.setProgress(monitor.getProgress() + 1);
						}//if
					}//try
					catch(IOException e){
						e.printStackTrace();
						if(workerError == null)
							workerError = e;
					}//catch
					finally{
						// Clearing the entry marks this worker free for the dispatcher, even after
						// a failure.
						entry = null;
					}//finally
				}//if
				else{
					try{
						Thread.sleep(50);
					}//try
					catch(InterruptedException ie){
						Thread.yield();
					}//catch
				}//else
			}//while
		}//run
	}//WorkerRunnable

	/** Performs the actual reading and adding to resources for this class. */
	public void read() throws IOException{
		// The zip-file path with worker threads is used only on a Mac, for a writable file and no
		// given stream; otherwise the data is read sequentially.
		if(OSTricks.usingMac && inputStream == null && checkFile(file).canWrite()){
			read_zipfile();
		}//if
		else{
			if(inputStream == null){
				inputStream = new FileInputStream(checkFile(file));
				ownStream = true;
			}//if
			read_inputstream();
		}//else
	}//read

	private void read_inputstream() throws IOException{
		try{
			MeasuredInputStream measured = new MeasuredInputStream(inputStream);
			if(monitor != null){
				if(monitor.isDone())
					throw new UserCancelledException("The user appears " +
							"to have cancelled this operation before it began.");
				monitor.setIndeterminate(estimatedSize < 0);
				if(estimatedSize > 0){
					monitor.setMaximum((int)estimatedSize);
					monitor.setProgress(0);
				}//if
			}//if
			// The leading byte is restored before the zip parser sees it, so a stored 'O'
			// signature is read as 'P'.
			ZipInputStream in = new ZipInputStream(new XMLZipInputStream(measured));
			ZipEntry entry = in.getNextEntry();
			while(entry != null){
				if(monitor != null){
					if(monitor.isCancelled())
						throw new UserCancelledException();
					// Progress here is bytes consumed, matching the maximum set from the estimated
					// size.
					monitor.setProgress((int)measured.getBytesRead());
				}//if
				if(cancellable != null && cancellable.isCancelled())
					throw new UserCancelledException();
				readEntry(entry,in);
				in.closeEntry();
				entry = in.getNextEntry();
			}//while
			if(monitor != null)
				monitor.setProgress(monitor.getMaximum());
			measured.close();
			inputStream.close();
		}//try
		finally{
			try{
				if(ownStream)
					inputStream.close();
			}//try
			finally{
				// Files are resolved even when reading failed or was cancelled, as long as a main tag
				// was read.
				if(resolveAgainst != null)
					resolveFiles(resolveAgainst);
			}//finally
		}//finally
	}//read_inputstream

	private void read_zipfile() throws IOException{
		try{
			foundXMLFileYet = false;
			workerError = null;
			reading = true;
			WorkerRunnable w1 = new WorkerRunnable();
			WorkerRunnable w2 = new WorkerRunnable();
			WorkerRunnable w3 = new WorkerRunnable();
			WorkerRunnable w4 = new WorkerRunnable();
			Thread t1 = new Thread(w1,"Worker 1");
			Thread t2 = new Thread(w2,"Worker 2");
			Thread t3 = new Thread(w3,"Worker 3");
			Thread t4 = new Thread(w4,"Worker 4");
			WorkerRunnable[] workers = {w1,w2,w3,w4};
			Thread[] threads = {t1,t2,t3,t4};
			// Opening this file writes 'P' into its first byte so the zip library accepts it;
			// close writes 'O' back.
			zipFile = new OurZipFile(this,file);
			Enumeration e = zipFile.entries();
			while(e.hasMoreElements()){
				ZipEntry ze = (ZipEntry)e.nextElement();
				zipEntries.push(ze);
				if(cancellable != null && cancellable.isCancelled())
					throw new UserCancelledException();
			}//while
			if(monitor != null){
				if(monitor.isDone())
					throw new UserCancelledException("The user appears " +
							"to have cancelled this operation before it began.");
				monitor.setIndeterminate(estimatedSize < 0);
				if(estimatedSize > 0){
					// Progress here counts entries, not bytes, so the maximum is the entry count.
					monitor.setMaximum(zipEntries.size());
					monitor.setProgress(0);
				}//if
			}//if
			for(int i = 0;i < threads.length;i++){
				threads[i].start();
			}//for
			while(reading){
				if(monitor != null){
					if(monitor.isDone()){
						reading = false;
						throw new UserCancelledException("The user appears " +
							"to have cancelled this operation " +
							"before it began.");
					}//if
				}//if
				// The loop ends once the stack is empty; workers then finish their last entries
				// and stop on their own.
				reading = !zipEntries.empty();
				if(reading){
					// At most one entry is handed out per pass, to the first free worker, then the
					// dispatcher sleeps.
					for(int i = 0;i < workers.length;i++){
						WorkerRunnable w = workers[i];
						if(w.entry == null){
							w.setEntry((ZipEntry)zipEntries.pop());
							break;
						}//if
					}//for
					try{
						Thread.sleep(10);
					}//try
					catch(InterruptedException ie){
						Thread.yield();
					}//catch
				}//if
			}//while
			// Waits for all workers to end before closing, so the first byte is only rewritten
			// after every entry is read.
			for(boolean threadalive = true;threadalive;){
				boolean anyAlive = false;
				for(int i = 0;i < threads.length;i++){
					if(threads[i].isAlive())
						anyAlive = true;
				}//for
				threadalive = anyAlive;
				try{
					Thread.sleep(10);
				}//try
				catch(InterruptedException ie){
					Thread.yield();
				}//catch
			}//for
			// The zip file is closed in the finally block below, on every path.
			if(workerError != null)
				throw workerError;
			if(monitor != null)
				monitor.setProgress(monitor.getMaximum());
		}//try
		finally{
			try{
				if(zipFile != null){
					ZipFile z = zipFile;
					zipFile = null;
					z.close();
				}//if
			}//try
			finally{
				if(resolveAgainst != null)
					resolveFiles(resolveAgainst);
			}//finally
		}//finally
	}//read_zipfile
	/**
	 * @param file the file to be read. The main tag is read from the first
	 * .xml entry in it.
	 * @param monitor A feedback monitor to notify of our progress
	 * @param ignorableEntries names of entries that should not be extracted,
	 * or <code>new String[]{"*"}</code> to extract none of them
	 * @param resolveFiles if this is true, files will be accessed relative to this one
	 * when resolveFiles is called just after reading is completed. Otherwise files won't
	 * be resolved, and the user will need to manage that aspect for themselves
	 * @param cancellable may be cancelled by another thread
	 */
	public XMLZipReader(File file,FeedbackMonitor monitor,String[] ignorableEntries,
		boolean resolveFiles, Cancellable cancellable)throws IOException{
		this.file = file;
		estimatedSize = file.length();
		this.monitor = monitor;
		this.ignorableEntries = ignorableEntries;
		this.cancellable = cancellable;
		inputStream = null;
		if(resolveFiles)
			this.resolveAgainst = file;
		
	}//constructor
	/**
	 * @param in The input stream to read from. The main tag is read from
	 * the first .xml entry in it.
	 * @param estimatedSize The estimated size of the zip data. It's okay if this
	 * number is approximate; a negative value makes the monitor indeterminate.
	 * @param monitor if non-null, this will be notified of the progress and will be checked periodically
	 * to see if the action should be cancelled.
	 * @param ignorableEntries names of entries that should not be extracted. They
	 * can be <code>null</code> or they can be <code>new String[]{"*"}</code> to ignore all files.
	 * @param cancellable may be cancelled by another thread
	*/
	public XMLZipReader(InputStream in,long estimatedSize,FeedbackMonitor monitor,
			String[] ignorableEntries, Cancellable cancellable) throws IOException{
		this.estimatedSize = estimatedSize;
		inputStream = in;
		this.monitor = monitor;
		this.ignorableEntries = ignorableEntries;
		this.cancellable = cancellable;
		file = null;
		resolveAgainst = null;
	}//constructor

	/**
	 * @param file the File to be read. It must not be a directory.
	 * @param monitor A feedback monitor to notify of our progress
	 * @param makeIndeterminate sets monitor's indeterminate value to this before we start our work
	 * @param ignorableEntries names of entries that should not be extracted,
	 * or <code>new String[]{"*"}</code> to extract none of them
	 * @param resolveFiles if this is true, files will be accessed relative to this one
	 * when resolveFiles is called just after reading is completed. Otherwise files won't
	 * be resolved, and the user will need to manage that aspect for themselves
	 * @param cancellable may be cancelled by another thread
	 */
	public XMLZipReader(File file,FeedbackMonitor monitor, boolean makeIndeterminate,
		String[] ignorableEntries,boolean resolveFiles,
		Cancellable cancellable)
		throws IOException{
		// checkFile runs before the other constructor so a directory is refused before its length
		// is taken.
		this(checkFile(file),monitor,ignorableEntries,resolveFiles,cancellable);
		if(monitor != null)
			monitor.setIndeterminate(makeIndeterminate);
	}//constructor

	protected void resolveFiles(File openedFile){
		if(mainTag == null)
			return;
		String[] s = mainTag.resolveFiles(openedFile);
		if(s.length > 0){
			System.err.println("Warning: the following files could not be resolved:");
			for(int i = 0;i < s.length;i++)
				System.err.println("\t\"" + s[i] + "\"");
		}//if
	}//resolveFiles

	/** Throws an IllegalArgumentException if the file is a directory;
	 * otherwise returns the file.
	*/
	private static File checkFile(File file){
		if(file.isDirectory()){
			throw new IllegalArgumentException("The file \"" + file.getName() +
					"\" is actually a directory, and so it cannot be loaded as " +
					"a saved document.");
		}//if
		return file;
	}//checkFile

	/**
	 * @param url the URL of the data to be read. The main tag is read from
	 * the first .xml entry in it.
	 * @param estimatedSize The estimated size of the zip data. It's okay if this
	 * number is approximate; a negative value makes the monitor indeterminate.
	 * @param monitor A feedback monitor to notify of our progress
	 * @param ignorableEntries names of entries that should not be extracted,
	 * or <code>new String[]{"*"}</code> to extract none of them
	 * @param cancellable may be cancelled by another thread
	 */
	public XMLZipReader(URL url,long estimatedSize,FeedbackMonitor monitor,String[] ignorableEntries,
		Cancellable cancellable)throws Exception{
		this(url.openStream(),estimatedSize,monitor,ignorableEntries,cancellable);
		ownStream = true;
	}//constructor

	/** This method removes all "resource" tags whose value is listed in
	 * the array ignored, along with the "key" tag preceding each of them.
	 * Other tags are cleaned recursively.
	 * @param ignored A list of resource keys to ignore, if they are present
	*/
	public static void cleanTag(XMLTag tag,String[] ignored){
		if(ignored == null)
			return;
		for(int i =0;i < tag.getTagCount();i++){

			// clean up unused resources:
			XMLTag t1 = tag.getTag(i);
			if(t1.getName().equals("resource")){
				boolean hit = false;
				for(int j = 0;j < ignored.length;j++){
					if(ignored[j] == null)
						continue;
					// A resource tag with no value throws here.
					if(t1.getValue().equals(ignored[j])){
						hit = true;
						break;
					}//if
				}//for
				if(hit){
					// Removing the resource and its key shifts the later tags down, so the index
					// goes back by the number removed.
					tag.removeTag(i);

					// also remove the previous key tag:
					t1 = tag.getTag(i-1);
					if(t1 != null && t1.getName().equals("key")){
						tag.removeTag(i-1);
						i--;
					}//if
					// the following tags have moved down
					i--;
				}//if
			}//if
			else
				cleanTag(t1,ignored);

		}//for
	}//cleanTag

	/** A ZipFile that, for a writable file, writes 'P' over the first byte
	 * of the file while it is open, and writes 'O' back when it is closed.
	*/
	static class OurZipFile extends ZipFile{
		RandomAccessFile raf;
		final XMLZipReader owner;
		public OurZipFile(XMLZipReader reader, File file)throws ZipException, IOException{
			super(file);
			this.owner = reader;
			// The rewritten byte is only possible on a writable file; a failure to open it leaves
			// the file as it is.
			if(file.canWrite()){
				try{
					raf = new RandomAccessFile(file,"rw");
					raf.write('P');
				}//try
				catch(RuntimeException e){
					raf = null;
				}//catch
			}//if
		}//constructor
		public void close()throws IOException{
			super.close();
			if(raf != null){
				raf.seek(0);
				raf.write('O');
				raf.close();
			}//if
		}//close
	}//OurZipFile
}//XMLZipReader
