/*
 * Accepts files dragged onto an empty animation panel and imports them into the panel's window.
 * While a drag is over the panel it is flagged as dragged over; the flag is cleared on exit and
 * after every drop. A dropped file list is accepted at once and processed on a new thread: folders
 * go to addFolder, files the audio filter rejects become frames, audio files go to addAudioFile,
 * and names that produced nothing are reported together in one error dialog.
 */
package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualMember;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

final class FRWindowFileDropListener implements DropTargetListener {
  final FRWindow.EmptyAnimationPanel panel;
  
  FRWindowFileDropListener(FRWindow.EmptyAnimationPanel panel){
    this.panel = panel;
  }

  public void dragEnter(DropTargetDragEvent e) {
    dragOver(e);
  }

  public void dragExit(DropTargetEvent e) {
    panel.setDraggingOver(false);
  }

  public void dragOver(DropTargetDragEvent e) {
    panel.setDraggingOver(true);

    // A move request is accepted as a move; every other drop action is accepted as a copy.
    int preferredAction = e.getDropAction();
    if (preferredAction == DnDConstants.ACTION_MOVE) {
      e.acceptDrag(DnDConstants.ACTION_MOVE);
    } else {
      e.acceptDrag(DnDConstants.ACTION_COPY);
    }
  }

  public void dropActionChanged(DropTargetDragEvent e) {
  }

  public void drop(DropTargetDropEvent e) {
    try {
      if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        int preferredAction = e.getDropAction();
        if (preferredAction == DnDConstants.ACTION_MOVE) {
          e.acceptDrop(DnDConstants.ACTION_MOVE);
        } else {
          e.acceptDrop(DnDConstants.ACTION_COPY);
        }
        // The list is read here, before the worker starts and before dropComplete is called.
        final List list = (List) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);

        Thread thread = new Thread() {
          public void run() {
            String unsupportedFiles = "";
            boolean foundActionYet = false;

            for (int i = 0; i < list.size(); i++) {
              final File file = (File) list.get(i);
              // Hidden files are skipped and not reported as unsupported.
              if (file.isHidden()) continue;
              if (file.isDirectory() || !AudioUtilities.getFilenameFilter().accept(file)) {

                Action action = null;
                try {
                  if (file.isDirectory()) {
                    action = panel.window.addFolder(file);
                  } else {
                    action = panel.window.addFrame(file, true);
                  }
                } catch (Exception ex) {
                  ErrorManager.println(ex);
                  // A cancel stops the whole remaining import; other errors leave action null, so
                  // the file is listed as unsupported.
                  if (ex instanceof UserCancelledException) return;
                }

                // Every action after the first one is made transparent
                if (action != null) {
                  if (!foundActionYet) {
                    foundActionYet = true;
                  } else {
                    action.setTransparent(true);
                  }
                } else {
                  unsupportedFiles += file.getName() + "\n";
                }
              } else {
                // The name in the shared drag table goes to the first audio file; the table is
                // then cleared, so later audio files in the same drop get a null name.
                String name = (String) VisualMember.DRAG_HASHTABLE.get("name");
                VisualMember.DRAG_HASHTABLE.clear();

                panel.window.addAudioFile(file, name);
              }
            }

            if (unsupportedFiles.length() > 0) {
              MessageDialog.showErrorDialog(panel.window, FRWindow.strings.get("UnsupportedError1"), unsupportedFiles);
            }
          }
        };
        thread.start();
        // Completion is reported as soon as the thread starts, before any file has been imported.
        e.dropComplete(true);
      } else {
        e.rejectDrop();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      panel.setDraggingOver(false);
    }
  }
  }
