package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;

/**
 * The ZIPHTMLWriter subclasses AbstractHTMLWriter, managing the creation
 * of a HTML/CSS ZIP file.
 */
public class ZIPHTMLWriter extends AbstractHTMLWriter {
	File zipFile;
	JFrame frame;
	ZipOutputStream zos;

	public ZIPHTMLWriter(JFrame frame) {
		this.frame = frame;
		File destination = MiscIO.saveFileDialog(
			null,
			frame,
			HTMLUtils.strings.getString("HTMLWriter.ZipDialogTitle"),
			HTMLUtils.strings.getString("HTMLWriter.DefaultPublishName"),
			"zip");
		
		// Any file already at the chosen path is deleted as soon as the user picks it, before
		// anything is written.
		if (destination != null)
			destination.delete();
			
 		// A cancelled dialog throws instead of returning, so a constructed writer always has a
 		// zipFile.
 		if (destination == null)
			throw new UserCancelledException();

		zipFile = destination;
	}

	public boolean isWriting() {
		if (zipFile != null)
			return true;
		return false;
	}

	public void write(
		HTMLExporter[] exportedObjects,
		FeedbackMonitor feedbackMonitor)
		throws Exception {

		this.feedbackMonitor = feedbackMonitor;

		// Set up the feedback monitor.
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step1"));
		}

		// If it exists delete it...
		if (zipFile.exists())
			zipFile.delete();

		zipFile.createNewFile();

		// Append mode does no harm here, because the file was just deleted and recreated empty.
		FileOutputStream fileOut = new FileOutputStream(zipFile, true);
		zos =
			new ZipOutputStream(fileOut);

		// Pages ---
		String filename;
		for (int i = 0; i < exportedObjects.length; i++) {
			// First see if we are done canceling...
			if (feedbackMonitor != null) {
				if (feedbackMonitor.isDone()) {
					throw new UserCancelledException();
				}
				// Cancellation is checked once per page, before that page is exported, so a page
				// already being written still completes.
				feedbackMonitor.setProgress(i);
			}
			// Page1 is index.html, the rest for now use pageX.html
			if (i == 0)
				filename = "index.html";
			else
				filename = "page" + (i + 1) + ".html";

			// Export the page body into a buffer first.
			StringWriter htmlString = new StringWriter();
			BufferedWriter html = new BufferedWriter(htmlString);

			// The body is rendered before writePage, so the resources and styles it registers in
			// rm and style exist when the page is written.
			exportedObjects[i].exportHTML(html, "", rm, style, null);

			// Write to ZIP ---
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			BufferedWriter writer =
				new BufferedWriter(new OutputStreamWriter(bos));

			writePage(writer, html, htmlString, exportedObjects[i], rm);

			// The writer is closed first so its buffered text reaches bos before the bytes are
			// copied into the entry.
			writer.close();

			ZipEntry entry = new ZipEntry(filename);
			zos.putNextEntry(entry);

			// Write the contents of the stream
			zos.write(bos.toByteArray(), 0, bos.size());

			// Cleanup
			zos.closeEntry();
			bos.close();
		}

		// Now dump all the resources...
		flushResources();

		// All done writing!
		zos.finish();
		// If any earlier step throws, including a cancel, zos is left unclosed and the partial ZIP
		// remains on disk.
		zos.close();

		// Finished...
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step3"));
			feedbackMonitor.setIndeterminate(true);
		}
	}

	/**
	 * Write all the resources into the ZIP file at once.
	 */
	public void flushResources() throws IOException {
		Hashtable resourceTable = rm.getResourceTable();

		int count = 0;
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(resourceTable.size());
			feedbackMonitor.setProgress(0);
			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step2"));
		}

		Enumeration keys = resourceTable.keys();

		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = resourceTable.get(key);

			// Entries holding placeHolder are skipped, and they do not count toward progress.
			if (value != placeHolder) {
				// Display the feedback
				if (feedbackMonitor != null) {
					if (feedbackMonitor.isDone()) {
						throw new UserCancelledException();
					}
					// The maximum is set to the full table size, including placeholders, so
					// progress may stop short of it.
					feedbackMonitor.setProgress(count++);
				}

				// Output resource
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					ResourceWriter writer = (ResourceWriter) value;

					writer.outputResource(bos);
					String rname = key.toString();
					ZipEntry entry = new ZipEntry(rname);
					// When outputResource fails, putNextEntry has not been called yet, but the
					// finally block still runs closeEntry.
					zos.putNextEntry(entry);

					// Write the contents of the stream
					zos.write(bos.toByteArray(), 0, bos.size());
				} catch (Exception ex) {
					// A resource that fails is recorded as a non-fatal error and the export
					// continues without it.
					addNonFatalError(
						HTMLUtils.strings.getString("HTMLWriter.MissingResourceMessage") + ": " + key);
				} finally {
					// Cleanup
					zos.closeEntry();
					bos.close();
				}
			}
		}
	}
}
