package com.t4l.twist;

import com.t4l.error.ErrorManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.Color;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Reloads the saved file into the current canvas, replacing its contents while keeping its
 * transient values.
 */
final class TwistFrame$11
    implements Runnable {

	final TwistFrame.TwistFileDocumentEditor editor;
	
	TwistFrame$11(TwistFrame.TwistFileDocumentEditor editor) {
		this.editor = editor;
	}
	
	public void run() {
    FeedbackMonitor feedbackMonitor = null;
    VisualCanvas c = editor.frame.getCanvas();
    VisualCanvas revertedCopy = null;
    // only show progress feedback for larger files
    if (editor.getSavedFile().length() >= 18432L) {
      feedbackMonitor = editor.frame.showFeedbackMonitor(
            TwistFrame.strings.get("WINDOW_REVERTING_DIALOG_NOTE"), TwistFrame.strings.get("WINDOW_REVERTING_DIALOG_TITLE"));
      feedbackMonitor.setIndeterminate(true);
    }
    // The file lock is dropped before the saved file is read back.
    editor.setFileLocking(editor.getSavedFile(), false);
    try {
      XMLZipReader reader = new XMLZipReader(editor.getSavedFile(), feedbackMonitor, true, new String[] {
            "large_preview.png", "preview.png"},
            true, null);
      reader.read();
      XMLTag tag = reader.getMainTag();
      XMLTag xml = tag.getTag("xml");
      XMLTag document = xml.getTag("document");
      XMLTag type = document.getTag("type");
      // A canvas document is rebuilt directly; a single member is wrapped in a transparent canvas
      // of the member's own width and height.
      if (type.getValue().equalsIgnoreCase("canvas")) {
        revertedCopy = new VisualCanvas(document, reader.resourceMap, false, feedbackMonitor, null);
      } else if (VisualMember.supportsXMLType(type.getValue())) {
        VisualMember m = VisualMember.createVisualMember(document,
              reader.resourceMap, feedbackMonitor);
        revertedCopy = new VisualCanvas(new Color(255,255,255,0), m.getWidth(),
              m.getHeight());
        revertedCopy.add(m);
      }

      c.cache();
      // Transient values are taken before assign and written back after it, so they survive the
      // revert.
      Map oldTransients = c.getTransientValues();
      c.assign(revertedCopy);
      c.uncache();
      Iterator i = oldTransients.keySet().iterator();
      while (i.hasNext()) {
        String key = (String)i.next();
        c.setTransientValue(key, oldTransients.get(key));
      }
      editor.getActionManager().revertPerformed();
    } catch (IOException e) {
      if (feedbackMonitor != null) {
        feedbackMonitor.cancel();
      }
      ErrorManager.println(e);
      // Checked IO failures are rethrown unchecked, so run() still ends abnormally after the
      // monitor is cancelled.
      throw new RuntimeException(e.getLocalizedMessage());
    } catch (RuntimeException runtimeException) {
      if (feedbackMonitor != null) {
        feedbackMonitor.cancel();
      }
      throw runtimeException;
    }
    // The monitor is finished only on success; both failure paths cancel it instead.
    if (feedbackMonitor != null) {
      feedbackMonitor.finish();
    }
  }

}
