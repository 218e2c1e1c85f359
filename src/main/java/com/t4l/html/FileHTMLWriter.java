package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;

/**
 *  A convenience class for writing HTML files to a given directory.
 *
 */
public class FileHTMLWriter extends AbstractHTMLWriter{
	
	/** To what path shall we save the html files.
	 */
	File rootPath;
	
	/** The frame that is causing this writer to be created.*/
	JFrame frame;
	
	/** This vector will account for all files written in this saving session.*/
	Vector writtenFiles ;

	/** This vector will account for all files written in last saving session.
	 * When the save session is all done, the old files that are their still will
	 * be wiped.*/
	Vector previousFiles;
	
	String filemap = "media/site_files.map";
	
    public static String DIALOG_TITLE = HTMLUtils.strings.getString("HTMLWriter.DialogTitle");
    public static String DEFAULT_NAME = HTMLUtils.strings.getString("HTMLWriter.DefaultPublishName");
    
    
	
	/** Create the writer, spawn a file chooser for saving.*/
	public FileHTMLWriter(JFrame frame) {
		this(frame, null);
	}
	
	/**
	 * With a null rootPath the user picks a folder, and cancelling throws UserCancelledException.
	 */
	public FileHTMLWriter(JFrame frame, File rootPath) {
		super();
		this.frame = frame;
        if (rootPath == null) {
            File destination = MiscIO.saveFolderDialog(null, frame,
            DIALOG_TITLE, DEFAULT_NAME);
            if (destination == null) throw new UserCancelledException();
            this.rootPath = destination;
        }
        else {
            this.rootPath = rootPath;
        }
		// delete() only removes an empty directory or a plain file at that path. A folder with
		// content is kept, and mkdirs recreates it in write().
		this.rootPath.delete();
		writtenFiles = new Vector();
		previousFiles = new Vector();
	}
		
	public boolean isWriting() {
		if (rootPath != null) return true;
		return false;		
	}
	
    /** Gets a vector of old files in the directory*/
    private void readOldFiles() { 
			// The file map from the last save lists paths relative to rootPath, such as index.html
			// and media/a.png.
			try {
				File f = new File(rootPath, filemap);
				BufferedReader in = new BufferedReader(new FileReader(f));
				String str;
				while ((str = in.readLine()) != null) {
					previousFiles.add(str);
				}
				 in.close();				 
			}
			catch (IOException e) {
				//this is hopefully a recoverable error, so fail silently
				//assume either the file doesn't exist
				//or there is not much to be done
				return;   		
			}
    }
	
	/** Write the array of pages that have been exported, in HTML, into the
	 * 	previously specified folder directory.*/
	public void write(HTMLExporter [] exportedObjects, FeedbackMonitor feedbackMonitor) 
		throws Exception {	
		this.feedbackMonitor = feedbackMonitor;
		
    	// Just in case the folder does not already exist, create it.
		boolean success = rootPath.mkdirs();
		// mkdirs also returns false when the folder already exists, so this message does not
		// always mean failure.
		if (!success) {
			// Directory creation failed
			System.err.println("Failed creating directory: " + rootPath);
		}
		
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step1"));
		}
		
		readOldFiles();
		
		String filename;
		for (int pageIndex=0; pageIndex<exportedObjects.length; pageIndex++) {
			if (feedbackMonitor != null) {
				if (feedbackMonitor.isDone()) {
    				throw new UserCancelledException();
				}
				
				feedbackMonitor.setProgress(pageIndex);
			}
				
    		if (pageIndex == 0) {
    			filename = "index.html";
    		}
    		else {
    			filename = new StringBuffer("page").append(pageIndex+1).append(".html").toString();
    		}
    		// create the main page file, which also gets the inital page text
			File currentHTMLPage = new File(rootPath, filename);
			// The old page is removed and recreated, so the append-mode stream below starts on an
			// empty file.
			currentHTMLPage.delete();
			try {
				currentHTMLPage.createNewFile();
			}
			catch (IOException e) {
				System.err.println("The following error occurred when I tried to create the file \"" +
				currentHTMLPage.getAbsolutePath() + "\":");
				throw (e);
			}
    		FileOutputStream fileOut = new FileOutputStream(currentHTMLPage,true);
			StringWriter htmlString = new StringWriter();
			BufferedWriter html = new BufferedWriter(htmlString);
			exportedObjects[pageIndex].exportHTML(html,"",rm,style,null);

    		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOut));
    		writePage(writer,html,htmlString,exportedObjects[pageIndex],rm);
    		writer.close();
    		fileOut.close();
    		String rname = currentHTMLPage.getName();
    		writtenFiles.add(rname);
    		// Page names match map entries exactly, since pages sit directly in rootPath.
    		if (previousFiles.contains(rname)) previousFiles.remove(rname);
    											
		}	
		
		// output the resources
		flushResources();		
		
		
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step3"));
			feedbackMonitor.setIndeterminate(true);							
		}
		
		File resourceFile = new File(rootPath, filemap);
		resourceFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(resourceFile);
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos));
		for (int i=0; i<writtenFiles.size(); i++) {
			out.write((String)writtenFiles.get(i));
			out.newLine();
		}
		out.close();
		fos.close();		
		
		// Files from the last save that were not written this time are removed. A failed delete is
		// ignored.
		for (int i=0; i<previousFiles.size(); i++) {
			File f = new File(rootPath, (String)previousFiles.get(i));
			f.delete();
		}		
	}	
		

	
	/**
	 * Writes each resource to rootPath/key. Failures become non-fatal errors, and an empty file
	 * left behind by a failure is deleted.
	 */
	public void flushResources() throws IOException {
    	// Just in case the folder does not already exist, create it.
		boolean success = new File(rootPath, "media").mkdirs();
		if (!success) {
			// Directory creation failed
			System.err.println("Failed creating media directory: " + rootPath);
		}
		
		Hashtable resourceTable = rm.getResourceTable();				
  
		int progress = 0;
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(resourceTable.size());
			feedbackMonitor.setProgress(0);
			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step2"));
		}	
    	
		ResourceWriter writer;
		for (Enumeration e = resourceTable.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
            Object value = resourceTable.get(key);
            if (value == placeHolder) continue;
			if (feedbackMonitor != null) {
		    	if (feedbackMonitor.isDone()) {
    				throw new UserCancelledException();
			    }
			    feedbackMonitor.setProgress(progress++);
		    }
	    	File resourceFile=null;
	    	FileOutputStream out = null;
			try {
			    writer = (ResourceWriter)value;				
			    resourceFile = new File(rootPath, key.toString());
				resourceFile.createNewFile();
				out = new FileOutputStream(resourceFile);				
				writer.outputResource(out);
				// This is rebuilt as media/ plus the file name, which matches the key only while
				// keys have no deeper folders.
				String rname = new StringBuffer("media/").append(resourceFile.getName()).toString();
				writtenFiles.add(rname);
				if (previousFiles.contains(rname)) previousFiles.remove(rname);					
		    }
		    catch (Exception ex) {
						   addNonFatalError(HTMLUtils.strings.getString("HTMLWriter.MissingResourceMessage") + ": " + ex.getMessage());
				   }
				   finally{
							 // Closing in finally also releases the stream when outputResource
							 // throws.
							 if (out != null) out.close();	 
					   }
		    // This also removes a resource that legitimately wrote zero bytes.
		    if (resourceFile != null && resourceFile.length()==0) {
			    resourceFile.delete();
		    }
		}
	}
	
	protected String getSavedFromString() {
		return "<!-- saved from url=(0017)http://localhost/ -->";	
	}
	
}
