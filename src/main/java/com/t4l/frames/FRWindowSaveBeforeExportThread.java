/*
 * Before an export runs, walks every visible application frame and saves its document where
 * needed, then brings the frontmost frame back and queues the export on the event thread. Clean
 * documents are skipped, dirty ones with a file prompt the user first, and dirty ones never saved
 * are saved without a question. A failed save shows an error but does not stop the export.
 */
package com.t4l.frames;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.awt.Frame;

import javax.swing.SwingUtilities;

final class FRWindowSaveBeforeExportThread extends Thread {
  final FRWindow window;
  
  FRWindowSaveBeforeExportThread(FRWindow window, String name, Runnable runnable){
    super(name);
    this.window = window;
    this.exportRunnable = runnable;
  }
  
  private final Runnable exportRunnable;

  public void run() {
    int r = -1;

    // Save all applications prior to exporting
    Frame front = WindowManager.getForemost();
    Frame[] f = WindowManager.getVisibleFrames();
    for (int i = 0; i < f.length; i++) {
      Frame fr = f[i];

      if (fr instanceof ApplicationFrame) {
        DocumentManager dm = ((ApplicationFrame) fr).getDocumentManager();
        // Only the first editor of each frame's document manager is checked.
        FileDocumentEditor de = (FileDocumentEditor)dm.getDocumentEditor(0);

        // Dirty documents that were never saved are saved without asking
        r = 1;

        if (!de.isDirty()) {
          r = -1;
        }
        else if (de.getSavedFile() != null) {
          String msg = FRWindow.strings.get("SaveBeforeExport", "\"" + de.getName() + "\"");
          String title = FRWindow.strings.get("SaveBeforeExportTitle");
          r = MessageDialog.showDialog(window,
            title,
            MessageDialog.QUESTION_ICON,
            msg,
            null,
            MessageDialog.interpretOptions(MessageDialog.NO_YES_OPTIONS),
            null,
            null,
            null,
            true
          );
        }

        // Only a result of 1 saves; any other answer leaves the document as it is and the export
        // still goes ahead.
        if (r == 1 && !de.save()) {
          WindowManager.showSaveError(window, " \"" + de.getName() + "\"");
        }

      }
    }
    // The frame that was in front before the dialogs is brought to front again once every save has
    // returned.
    front.toFront();

    // The export runs later on the event thread, after all saves on this thread are done.
    SwingUtilities.invokeLater(exportRunnable);
  }
}
