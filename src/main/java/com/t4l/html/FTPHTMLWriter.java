/*
 * Publishes exported pages and their resources to an FTP server picked in a dialog when the writer
 * is built. write downloads the file list saved by the previous run, uploads each page, then calls
 * flushResources to upload each resource, saves the new list as media/site_files.map and deletes
 * any old names that were not uploaded again. writtenFiles and previousFiles are shared by write
 * and flushResources. flushResources uses the ftpOutput stream that write creates, so it has to
 * run after write has set that stream up.
 */
package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.io.FileManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.ftp.FTP;
import com.t4l.io.ftp.FTPFileDialog;
import com.t4l.io.ftp.FTPOutputStream;
import com.t4l.swing.FeedbackMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;

public class FTPHTMLWriter extends AbstractHTMLWriter {
	FTP ftp;
	FTPOutputStream ftpOutput;
	JFrame frame;
	/**
	 * Names uploaded in this run, in upload order; they become the new map file.
	 */
	Vector writtenFiles;
	/**
	 * Names read from the previous map; entries are removed as they are uploaded again, and the
	 * ones left over are deleted from the server at the end.
	 */
	Vector previousFiles;
	String filemap = "media/site_files.map";
	
	public FTPHTMLWriter(JFrame frame) {
		this.frame=frame;		
		FTPFileDialog dialog = new FTPFileDialog(frame);
		dialog.setVisible(true);
		// A null result leaves isWriting false and makes write return at once.
		ftp = dialog.getResult();
		writtenFiles = new Vector();
		previousFiles = new Vector();
	}
	
    /**
     * Downloads the map to a temporary file and adds its lines to previousFiles. Any exception is
     * swallowed, so a missing map just means nothing is deleted later.
     */
    private void readOldFiles() {  
    	try {
    		File f = FileManager.createTempFile();
    		ftp.get(f.getAbsolutePath(),filemap);
    		BufferedReader in = new BufferedReader(new FileReader(f));
    		String str;
    		while ((str = in.readLine()) != null) {
    			previousFiles.add(str);
    		}
    		in.close();    		
    	}
    	catch (Exception e) {}    	    		    	
    }
	
	public boolean isWriting() {
		if (ftp!=null) {
			return true;
		}
		return false;
	}
	
	public void write(HTMLExporter[] exportedObjects, FeedbackMonitor feedbackMonitor) throws Exception {
		if (ftp==null) {
			return;
		}
		System.out.println(ftp.toString());
		this.feedbackMonitor = feedbackMonitor;
		
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step1"));
		}
		
		readOldFiles();
		
		String filename;
		ftpOutput = new FTPOutputStream(ftp);
		ftp.setType(FTP.BINARY);
		for (int pageIndex=0; pageIndex<exportedObjects.length; pageIndex++) {
			if (feedbackMonitor != null) {
				if (feedbackMonitor.isDone()) {
    				throw new UserCancelledException();
				}
				
				feedbackMonitor.setProgress(pageIndex);
			}
				
    		// Page 0 is always index.html; the others are numbered from 2, so pageIndex 1 gives
    		// page2.html and pageIndex 2 gives page3.html.
    		if (pageIndex == 0) {
    			filename = "index.html";
    		}
    		else {
    			filename = new StringBuffer("page").append(pageIndex+1).append(".html").toString();
    		}
    		// create the main page file, which also gets the inital page text
			ftpOutput.setFilename(filename);
			StringWriter htmlString = new StringWriter();
			BufferedWriter html = new BufferedWriter(htmlString);
			// The page body is rendered into memory first, so writePage can receive both the
			// writer and its text.
			exportedObjects[pageIndex].exportHTML(html,"",rm,style,null);

    		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ftpOutput));
    		writePage(writer,html,htmlString,exportedObjects[pageIndex],rm);
    		writer.close();
    		writtenFiles.add(filename);
    		
    		// An uploaded name is dropped from the old list so that the cleanup below does not
    		// delete it.
    		if (previousFiles.contains(filename)) previousFiles.remove(filename);
    											
		}	
		
		// output the resources
		flushResources();
		
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step3"));
			feedbackMonitor.setIndeterminate(true);							
		}
		
		// The map is uploaded after the pages and resources, so it lists everything written in
		// this run.
		ftpOutput.setFilename(filemap);
		ftp.setType(FTP.BINARY);
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(ftpOutput));
		for (int i=0; i<writtenFiles.size(); i++) {
			out.write((String)writtenFiles.get(i));
			out.newLine();
		}
		out.close();
				
		for (int i=0; i<previousFiles.size(); i++) {			
			String name = (String)previousFiles.get(i);
			// Blank lines from the old map are skipped.
			if (name.length()>0) {
				try {
					// Failed deletes are ignored, so the cleanup goes on to the remaining names.
					ftp.delete((String)previousFiles.get(i));				
				}
				catch (Exception e) {}
			}
		}
			
		ftp.quit();
	}	
		

	
	
	public void flushResources() throws Exception {
		try {
		    // Any failure here is ignored and the uploads go ahead.
		    ftp.mkdir(null,"media");
		}
		catch (Exception e) {}
		
		Hashtable resourceTable = rm.getResourceTable();				
		
		int progress = 0;
		if (feedbackMonitor != null) {
			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setMaximum(resourceTable.size());
			feedbackMonitor.setProgress(0);		
			feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step2"));			
		}			  	
  
    	
		ResourceWriter writer;
		ftp.setType(FTP.BINARY);		
		for (Enumeration e = resourceTable.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
            Object value = resourceTable.get(key);
            // Placeholder entries have no writer, so nothing is uploaded for them.
            if (value == placeHolder) continue;
		    if (feedbackMonitor != null) {
				if (feedbackMonitor.isDone()) {
    				throw new UserCancelledException();
				}
				feedbackMonitor.setProgress(progress++);
				String msg = HTMLUtils.strings.getString("HTMLWriter.Step2a");
				msg += " - "+key.toString();
                feedbackMonitor.setNote(msg);
		    }
			try {
				writer = (ResourceWriter)value;									
				ftpOutput.setFilename(key.toString());				
				writer.outputResource(ftpOutput);
				ftpOutput.close();

				String rname = key.toString();
				writtenFiles.add(rname);
				if (previousFiles.contains(rname)) previousFiles.remove(rname);
				
		    }
		    catch (Exception ex) {
							   // A failed resource is not added to writtenFiles, and its name
							   // stays in previousFiles, so a copy from an earlier run is deleted
							   // in the cleanup.
							   addNonFatalError(HTMLUtils.strings.getString("HTMLWriter.MissingResourceMessage") + ": " + ex.getMessage());
			}
		}
				
	}
	
}
