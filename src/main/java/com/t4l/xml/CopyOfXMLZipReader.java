/*
 * Reads a zipped document from a stream. The first entry whose name ends in ".xml" is parsed into
 * mainTag, and each other entry, apart from Mac OS metadata and ignorable names, is copied to a
 * temp file whose URL goes into resourceMap under the entry's base name. Progress goes to an
 * optional FeedbackMonitor, and a finished monitor or a cancelled Cancellable stops the read with
 * UserCancelledException. Constructors only store settings and read does the work; when built from
 * a File with resolveFiles set, read ends by resolving file references in mainTag against that
 * file.
 */
package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.io.FileManager;
import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Opens a zipped document.

	The first entry with ".xml" at the end is parsed as the main tag.
	The other entries are extracted to temp files and their URLs
	are stored in resourceMap.
**/
public class CopyOfXMLZipReader {

	/**
	 * Runs before the FileInputStream is opened, so a directory fails with
	 * IllegalArgumentException, which getFileType turns into null.
	 */
	private static File checkFile(File file) {
		if (file.isDirectory())
			throw new IllegalArgumentException(
				"The file \""+file.getName()+"\" is actually a directory, and so it cannot be loaded as a saved document."
			);
		return file;
	}
	
	public final Hashtable resourceMap = new Hashtable();
	private XMLTag mainTag;
	private final long estimatedSize;
	private final InputStream in;
	private final FeedbackMonitor monitor;
	private Cancellable cancellable;
	private final String[] ignorableEntries;

	/** Returns the document type stored in the given file, or null
		if it cannot be read. **/
	public static String getFileType(File file) {
		try {
			// An ignorable list whose first element is "*" skips extracting every resource, so
			// only the XML entry is parsed. A tag missing from the xml/document/type chain gives a
			// NullPointerException, and that is caught below as null.
			CopyOfXMLZipReader xzr = new CopyOfXMLZipReader(file, null, new String[]{"*"}, true, null);
			xzr.read();
			XMLTag main = xzr.mainTag;
			XMLTag xml = main.getTag("xml");
			XMLTag document = xml.getTag("document");
			XMLTag type = document.getTag("type");
			return type.getValue();
		}
		catch (RuntimeException ex) { //including IllegalArgumentException
			return null;
		}
		catch (IOException ex) {
			return null;
		}
	}

	public XMLTag getMainTag() {
		return mainTag;
	}
	
	public CopyOfXMLZipReader(InputStream in, long estimatedSize, FeedbackMonitor monitor, String[] ignorableEntries, Cancellable cancellable)
	throws IOException {
		this.estimatedSize = estimatedSize;
		this.in = in;
		this.monitor = monitor;
		this.ignorableEntries = ignorableEntries;
		this.cancellable = cancellable;
		resolveAgainst = null;
	}

	public void read() throws IOException {
		try {
			MeasuredInputStream measured = new MeasuredInputStream(in);
			if (monitor!=null) {
				if (monitor.isDone())
					throw new UserCancelledException("The user appears to have cancelled this operation before it began.");
				// A negative estimatedSize means the total is unknown, and zero leaves the maximum
				// unset.
				monitor.setIndeterminate(estimatedSize<0);
				if (estimatedSize>0) {
					monitor.setMaximum((int) estimatedSize);
					monitor.setProgress(0);
				}
			}
			// This local "in" shadows the field and reads the zip through the counting stream, so
			// getBytesRead reports bytes taken from the source, in the same unit as estimatedSize.
			ZipInputStream in = new ZipInputStream(new XMLZipInputStream(measured));
			ZipEntry entry;

			boolean foundXMLFileYet = false;
			for (entry = in.getNextEntry(); entry!=null; entry = in.getNextEntry()) {
				if (monitor!=null) {
					if (monitor.isDone())
						throw new UserCancelledException();
					monitor.setProgress((int) measured.getBytesRead());
				}
				if (cancellable!=null && cancellable.isCancelled()) {
					throw new UserCancelledException();
				}
				String name = entry.getName();
				// Only the first ".xml" entry, matched ignoring case, becomes the main tag; a
				// later ".xml" entry falls through and is extracted like any other resource.
				if (name.toLowerCase().endsWith(".xml") && !foundXMLFileYet) {
					XMLParser parser = new XMLParser(in);
					mainTag = parser.getTags();
					cleanTag(mainTag, ignorableEntries);
					foundXMLFileYet = true;
				}
				else {
					if (name.endsWith(".DS_Store") || name.startsWith("__MACOSX/")) {
						//Skip Mac OS metadata entries.
					}
					else {
						boolean shouldUnzip = true;
						if (ignorableEntries != null)
							for (int i=0; i<ignorableEntries.length; i++)
								if (ignorableEntries[i]!=null && (name.equals(ignorableEntries[i]) || ignorableEntries[0].equals("*")))
									shouldUnzip = false;
						if (shouldUnzip) {
							{
								//Extract whatever prefix and suffix that might be in
								//the file name.
								String suffix = "";
								if (name.indexOf("/")!=-1)
									name = name.substring(name.lastIndexOf("/")+1);
								String rootName = name;
								// A suffix is split off only when the last dot lies within the
								// final four characters. For example, "photo.jpg" gives root
								// "photo" and suffix ".jpg", while "photo.jpeg" keeps no suffix
								// because its dot at index 5 is not greater than 10-5.
								if (name.length()>5 && name.lastIndexOf(".")>name.length()-5) {
									suffix = name.substring(name.lastIndexOf("."));
									rootName = name.substring(0,name.length()-suffix.length());
								}
								File tempFile = FileManager.createTempFile(null,rootName,suffix,true);
								try {
									MiscIO.readFileFromInputStream(tempFile, in, -1, suffix);
									// Keys are base names, so when two entries share a name in
									// different folders, the map keeps only the later one's URL.
									resourceMap.put(name, tempFile.toURL());
								}
								catch (IOException ex) {
									System.err.println(entry);
									double d = (double) measured.getBytesRead() / (double) estimatedSize;
									System.err.println(d);
									throw ex;
								}
							}
						}
					}
				}
				// Closing the entry skips any bytes the parser or copier left unread, so
				// getNextEntry starts at the next entry header.
				in.closeEntry();
			}
			if (monitor!=null)
				monitor.setProgress(monitor.getMaximum());
			measured.close();
			this.in.close();
		}
		finally {
			// This runs even when reading fails, so whatever part of mainTag was built still has
			// its file references resolved; this.in is the raw source stream.
			if (resolveAgainst!=null)
				resolveFiles(resolveAgainst);
			this.in.close();
		}
	}
	
	private File resolveAgainst;
	
	public CopyOfXMLZipReader(File file, FeedbackMonitor monitor, String[] ignorableEntries, boolean resolveFiles, Cancellable cancellable)
	throws IOException {
		this(new FileInputStream(checkFile(file)), file.length(), monitor, ignorableEntries, cancellable);
		if (resolveFiles)
			resolveAgainst = file;
	}

	public CopyOfXMLZipReader(File file, FeedbackMonitor monitor, boolean makeIndeterminate, String[] ignorableEntries, boolean resolveFiles, Cancellable cancellable)
	throws IOException {
		this(new FileInputStream(checkFile(file)), makeIndeterminate ? -1 : file.length(), monitor, ignorableEntries, cancellable);
		if (resolveFiles)
			resolveAgainst = file;
	}

	protected void resolveFiles(File openedFile) {
		// mainTag stays null when no ".xml" entry was read, and then there is nothing to resolve.
		if (mainTag==null) return;
		String[] s = mainTag.resolveFiles(openedFile);
		if (s.length>0) {
			System.err.println("Warning: the following files could not be resolved:");
			for (int i=0; i<s.length; i++)
				System.err.println("\t\""+s[i]+"\"");
		}
	}

	public CopyOfXMLZipReader(URL url, long estimatedSize, FeedbackMonitor monitor, String[] ignorableEntries, Cancellable cancellable)
	throws IOException {
		this(url.openStream(), estimatedSize, monitor, ignorableEntries, cancellable);
	}

	/**
	 * Walks the tag tree recursively and removes each "resource" tag whose value equals a listed
	 * name, together with a "key" tag directly before it; a null list leaves the tree unchanged.
	 */
	public static void cleanTag(XMLTag tag, String[] ignorableResources) {
		if (ignorableResources==null) return;
		for (int a=0; a<tag.getTagCount(); a++) {
			XMLTag t1 = tag.getTag(a);
			if (t1.getName().equals("resource")) {
				boolean hit = false;
				for (int b=0; b<ignorableResources.length; b++)
					if (ignorableResources[b]!=null && t1.getValue().equals(ignorableResources[b]))
						hit = true;
				if (hit) {
					// The tag at index a-1 is read and may be removed, and the loop index is
					// moved back, so the tag following a removed pair is checked.
					tag.removeTag(a);
					if (a>0) {
						t1 = tag.getTag(a-1);
						if (t1.getName().equals("key")) {
							tag.removeTag(a-1);
							a--;
						}
					}
					// Example: with children [key, resource "a", key, resource "b"] and "a"
					// listed, removing index 1 and then the key at 0 leaves [key, resource "b"]
					// with a at -1, so the loop resumes at index 0.
					a--;
				}
			}
			else cleanTag(t1, ignorableResources);
		}
	}
}
