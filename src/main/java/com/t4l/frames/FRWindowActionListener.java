/*
 * Routes the commands of an animation window (menu items, toolbar buttons and image buttons) to
 * the matching operation on the shared FRWindow. actionPerformed resolves the event source to its
 * bound Action where there is one, then compares it by identity against the fields of
 * window.actions and a few window members, running at most one branch. Long jobs such as opening,
 * exporting, saving, importing folders and loading images run on new threads so the handler
 * returns at once. The listener also keeps its own state: the preset shape size and the time of
 * the last added text box, used to ignore rapid repeats.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.ba.SimpleBatchConverter;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.ImageButton;
import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.tree.TreePath;

final class FRWindowActionListener implements ActionListener {
  final FRWindow window;
  
  FRWindowActionListener(FRWindow window){
    this.window = window;
    // Side length of the triangle, circle and rectangle templates built below; nothing in this
    // class changes it after construction.
    width = 200;
    // Zero lets the first text box be added at any time, since the 500 ms repeat check compares
    // against this value.
    lastAddedText = 0;
  }  
  int width;
  long lastAddedText;

  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
      // Image buttons are compared as themselves; any other button bound to an Action is replaced
      // by that Action, so a menu item and a toolbar button sharing one action reach the same
      // branch. Unbound buttons stay as the source.
      if (!(src instanceof ImageButton)) {
        if (src instanceof AbstractButton) {
          // If it's a bound, AbstractButton, get the associated action.
          Action action = ((AbstractButton)src).getAction();
          if (action != null) src = action;
        }
      }
    if (src == window.actions.openBatchConverter) {
      // The batch converter dialog is made once and kept on the window; later requests only show
      // it again.
      if (window.bcDialog == null) {
        window.bcDialog = SimpleBatchConverter.makeDialog(window, FRWindow.strings.get("BatchConverterDialogTitle"),
                                        FRWindow.strings.get("BatchConverterWelcomeText"));
      } else {
        window.bcDialog.show();
      }
    }
    else if (src == window.actions.doChromakeying) {
      window.setProjectChromakey();
    }

   else if (src == window.clearGuidesItem) {
    // Guides are left alone when they are locked or when there is no canvas panel.
    if (window.vcp != null && !window.vcp.getGuides().areLocked()) {
      window.vcp.clearGuides();
    }
  }
    
 else if (src == window.actions.resize)
  {
    // The editor is created on first use and reused for every later resize.
    if (window.canvasDimensionEditor == null) {
      window.canvasDimensionEditor = new FRCanvasDimensionEditor(window);
    }
    window.canvasDimensionEditor.showDialog();
  }
  else if (src == window.actions.newAnimation) {
      long t = System.currentTimeMillis();
      // Ignores a request within 500 ms of the stored time. Because that time is set 500 ms into
      // the future after each new window, repeats are blocked for about one second: opening at
      // t=10000 stores 10500, so a request at 10900 gives 400 and returns.
      if (t - FRWindow.lastNewAnimationTime < 500) return;
			
      int openDocs = WindowManager.getOpenWindowCount();                                                                 
      // Caps open documents at five; a request with five already open shows an error instead of a
      // window.
      if (openDocs >= 5) {
         MessageDialog.showErrorDialog(window, FRWindow.strings.get("OpeningExceedingMaxError"));
         return; 
      }

      FRWindow fr = new FRWindow();
      WindowManager.handleNewFrame(fr, true, false, false);
      FRWindow.lastNewAnimationTime = System.currentTimeMillis() + 500;
    }
   
    
    
    
    else if (src == window.actions.openAnimation) {
      // Opening runs off the event thread, so its dialogs and loading don't hold up this handler.
      Thread thread = new Thread() {
        public void run() {
          window.open();
        }
      };
      thread.start();
    }   else if (src == window.actions.makeAnimation) {
      // The export button is disabled before the thread starts, so it cannot be clicked again once
      // this handler returns.
      window.toolbar.setEnabled(window.actions.makeAnimation, false);

      Thread thread = new Thread() {
        public void run() {
          window.exportAnimation();
        }
      };
      thread.start();
    }

  
   else if (src == window.actions.stepNext) {
      // Selection moves to the following canvas through the document editor's selection model;
      // with no current canvas or no next one, nothing changes.
      VisualCanvas vc = window.vcp.getCanvas();
      if (vc != null) {
        vc = vc.getNextCanvas();
        if (vc != null) {
          window.docEditor.getSelectionModel().setSelection(new Object[] { vc });
        }
      }
    } else if (src == window.actions.collapse) {
      window.frameTree.collapseNodes();
      window.updateMenus();
    } else if (src == window.actions.expand) {
      window.frameTree.expandNodes();
      window.updateMenus();
    } else if (src == window.actions.addShape || src == window.actions.addAudio) {
      // Nothing to do for these
    } else if (src == window.actions.stepPrev) {
      // Same as stepping forward, but towards the previous canvas.
      VisualCanvas vc = window.vcp.getCanvas();
      if (vc != null) {
        vc = vc.getPreviousCanvas();
        if (vc != null) {
          window.docEditor.getSelectionModel().setSelection(new Object[] { vc });
        }
      }
    } else if (src == window.actions.rename) {
      // Tab 0 of the left tabs edits the name in the frame tree at the lead selection; any other
      // tab edits the storyboard cell instead. With no lead selection (null path or index -1)
      // nothing is edited.
      if (window.leftTabs.getSelectedIndex() == 0) {
        TreePath path = window.frameTree.getLeadSelectionPath();
        if (path == null) return;

        window.frameTree.startEditingAtPath(path);
      } else {
        int i = window.storyboard.list.getLeadSelectionIndex();
        if (i == -1) return;
        window.storyboard.list.editCellName(i);
      }
    }
    else if (src == window.actions.cut) {
      window.cut();
    } else if (src == window.actions.copy) {
      window.copy();
    } else if (src == window.actions.paste) {
      window.paste();
    } else if (src == window.actions.pasteMultiple) {
      Thread thread = new Thread() {
        public void run() {
          window.pasteMultiple();
        }
      };
      thread.start();
    } else if (src == window.actions.selectAll) {
      window.selectAll();
    } else if (src == window.actions.selectSimilar) {
      window.selectSimilar();
    } else if (src == window.actions.cropToGuides) {
      window.cropToGuides();
    } else if (src == window.actions.transition) {
      // Both effect commands first switch the right tabs to index 0 and then activate their panel.
      window.rightTabs.setSelectedIndex(0);
      window.transitionPanel.activate();
    } else if (src == window.actions.textEffect) {
      window.rightTabs.setSelectedIndex(0);
      window.textEffectPanel.activate();
    } else if (src == window.actions.unselect) {
      window.unselect();
    } else if (src == window.actions.duplicate) {
      window.duplicate();
    } else if (src == window.actions.delete) {
      window.delete(false);
    } else if (src == window.actions.undo) {
      window.actionManager.undo();
    } else if (src == window.actions.redo) {
      window.actionManager.redo();
    } else if (src == window.actions.addFrameBlank) {
      window.addFrame(null);
    } else if (src == window.actions.addFrameFile) {
      // The dialog accepts images, movies and project files together.
      FilenameFilter c = new CombinedFilenameFilter(Tech4Learning.GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER,
                                              Tech4Learning.FR_VBD_FILEFILTER,
                                              FRWindow.strings.get("SupportedFiles"));
      File file = MiscIO.openFileDialog(null, window,
                                        c,
                                        FRWindow.strings.get("SupportedImageTypes"));
      if (file != null) {
        // A file that passes the project-file filter is merged with addFRFile; every other chosen
        // file becomes a new frame.
        if (Tech4Learning.FR_VBD_FILEFILTER.accept(file.getParentFile(), file.getName())) {
          window.addFRFile(file);
        } else {
          window.addFrame(file, true);
        }

      }
    } else if (src == window.actions.addFrameFolder) {
      // Only the chooser runs here; the folder import itself runs on a new thread, and a null
      // folder does nothing.
      final File file = MiscIO.openFolderDialog(null, window, FRWindow.strings.get("ChooseFolderDialogTitle"));
      if (file != null) {
        Thread thread = new Thread() {
          public void run() {
            window.addFolder(file);
          }
        };

        thread.start();
      }
    }
    else if (src == window.actions.addShapeTriangle) {
      Polygon p = new Polygon();
      // Equilateral triangle with side width: apex at (width/2, 0) and base at height width times
      // cos 30 degrees, rounded by adding 0.5 before the cast. For width 200 the points are
      // (100,0), (0,173), (200,173), since 200 x 0.866 = 173.2 rounds to 173; width/2 is integer
      // division. The apex is repeated at the end to close the outline.
      p.addPoint((int)(width/2 + 0.5), 0);
      p.addPoint(0, (int)((width * Math.cos(Math.toRadians(30))) + 0.5));
      p.addPoint(width, (int) ((width * Math.cos(Math.toRadians(30))) + 0.5));
      p.addPoint((int)(width/2 + 0.5), 0);

      VisualShape s = new VisualShape(p, true);

      // Each preset shape is handed to the canvas panel as a template through setShapeMode after
      // setAction records the active command; nothing is added to the canvas in this branch.
      window.vcp.setAction(window.actions.addShapeTriangle);
      window.vcp.setShapeMode(s);
    }
    else if (src == window.actions.addShapeCircle) {
      // Circle and rectangle templates are width by width, 200 by 200 here, with their corner at
      // the origin.
      VisualShape s = new VisualShape(new Ellipse2D.Float(0, 0, width, width), true);

      window.vcp.setAction(window.actions.addShapeCircle);
      window.vcp.setShapeMode(s);
    }
  else if (src == window.actions.addShapePolygon) {
    // Polygons are drawn freehand on the canvas, so no template is built.
    window.vcp.setAction(window.actions.addShapePolygon);
    window.vcp.setMode(VisualCanvasPanel.FREEHAND_MODE);
  }
  else if (src == window.actions.addShapeStar) {
      // Eleven points trace a five-pointed star inside a 100 by 94 box, the first point repeated
      // at the end to close it; unlike the other presets its size does not follow width.
      Polygon star = new Polygon();

      star.addPoint(50, 0);
      star.addPoint(38, 36);
      star.addPoint(0, 36);
      star.addPoint(32, 58);
      star.addPoint(19, 94);
      star.addPoint(50, 72);
      star.addPoint(81, 94);
      star.addPoint(68, 58);
      star.addPoint(100, 36);
      star.addPoint(62, 36);
      star.addPoint(50, 0);

      VisualShape s = new VisualShape(star);

      window.vcp.setAction(window.actions.addShapePolygon);
      window.vcp.setShapeMode(s);
    }
  else if (src == window.actions.addShapeRectangle) {
      VisualShape s = new VisualShape(new Rectangle2D.Float(0, 0, width, width), true);

      window.vcp.setAction(window.actions.addShapeRectangle);
      window.vcp.setShapeMode(s);
    }

  else if (src == window.actions.addText) {
      // The leading selection is read before the new box is added, so it refers to what was
      // selected when the command arrived.
      final Object sel = window.getSelectionModel().getLeadingSelection();
      long currentTime = System.currentTimeMillis();

      // A repeat within 500 ms of the last added text box is ignored; the time is stored only
      // after a box has actually been added.
      if (currentTime - lastAddedText < 500) return;

      final VisualTextBox textBox = new VisualTextBox(FRWindow.ORIGINAL_TEXT_BOX_TEXT, true);
      window.formatDefaultTextbox(textBox, null);
      window.add(textBox, 0, true, true);
      window.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);

      // Offset the new text box if it would sit exactly on top of an untouched one
      if (sel instanceof VisualTextBox || sel instanceof VisualScrollPane) {
        VisualMember member = (VisualMember) sel;
        boolean deleteText = false;
        if (member instanceof VisualTextBox) {
          deleteText = ((VisualTextBox) member).isDeleteTextWhenEditingBegins();
        } else {
          // For a scroll pane the flag is read from its child 0, which the cast requires to be a
          // text box.
          deleteText = ((VisualTextBox) ((VisualScrollPane) member).getChildAt(0)).isDeleteTextWhenEditingBegins();
        }
        boolean sameBounds = member.getBounds().equals(textBox.getBounds());

        // When the flag is off or the bounds differ, the new box stays where add placed it;
        // otherwise it shifts 20 units right and down.
        if (deleteText && sameBounds) {
          textBox.translate(20.0, 20.0);
        }
      }

      lastAddedText = System.currentTimeMillis();
    }
 else if (src == window.actions.addImage) {
      File file = MiscIO.openFileDialog(null, window, Tech4Learning.GRAPHIC_AND_IMAGE_FILEFILTER,
                                        FRWindow.strings.get("SupportedImageFiles"));
      if (file != null) {
        final File f = file;
        // Image loading runs on a new thread behind an indeterminate feedback monitor whose note
        // is updated at each stage.
        Thread thread = new Thread() {
          public void run() {
            final FeedbackMonitor monitor = window.showFeedbackMonitor(0, FRWindow.strings.get("LoadingFile"), FRWindow.strings.get("LoadingFileDialogTitle"));
            try {
              monitor.setIndeterminate(true);

              // Files ImageUtilities accepts become one VisualImage, resized by the window first,
              // flagged as JPEG when the type is jpeg or jpg, and named after the file without its
              // suffix.
              if (ImageUtilities.accepts(f)) {
                BufferedImage bi = ImageUtilities.createBufferedImage(f);
                monitor.setNote(FRWindow.strings.get("Resizing"));

                bi = window.resizeImage(bi, true);

                monitor.setNote(FRWindow.strings.get("Adding"));

                String type = MiscIO.getFileType(f, true);
                boolean isJPEG = type.equals("jpeg") || type.equals("jpg");

                VisualImage vi = new VisualImage(bi, isJPEG);
                vi.setOriginalFile(f);
                vi.setName(MiscIO.getFileNameWithoutSuffix(f));

                window.add(vi, 0, true, true);
              } else {
                // Other files may yield several members: none finishes the monitor and adds
                // nothing, one is added as is, and more are wrapped in a single group so they
                // arrive as one member.
                VisualMember[] m = VisualMember.createVisualMember(f, monitor);
                monitor.setNote(FRWindow.strings.get("Adding"));

                if (m.length == 0) {
                  monitor.finish();
                  return;
                }

                VisualMember m2;
                if (m.length == 1)
                  m2 = m[0];
                else { //Group the extracted objects together ... (multiple objects were imported)
                  m2 = VisualGroup.group(m);
                }

                window.add(m2, 0, true, true);
              }

              monitor.finish();
            } catch (Exception ex) {
              // The monitor is finished on failure too, so it is not left running; the error is
              // only printed.
              monitor.finish();

              ex.printStackTrace();
            }
          }
        };

        thread.start();
      }
    }
 

    else if (src == window.actions.addAudioFile) {
      window.addAudioFile(null, null);
    } else if (src == window.actions.addAudioRecord) {
      // A null entry from recording adds nothing.
      AudioEntry r = AudioUtilities.record(window);
      if (r != null) {
        window.addAudioEntry(r, null);
      }
    } else if (src == window.actions.saveAnimation) {
      // Saving runs off the event thread. A false result or any exception other than a cancel
      // shows the save error; a cancel is silent.
      Thread thread = new Thread("save") {
        public void run() {
          try {
            if (!window.docEditor.save()) showSaveError();
          } catch (UserCancelledException ex) {
            // the user cancelled the file dialog of an animation not saved before
          } catch (Exception ex) {
            ex.printStackTrace();
            showSaveError();
          }
        }
      };
      thread.start();
    } else if (src == window.actions.revertAnimation) {
      Thread thread = new Thread("save") {
        public void run() {
          try {
            // An IOException from reverting is only printed; the user sees no message.
            window.docEditor.revertFile();
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }
      };
      thread.start();
    }
  else if (src == window.actions.saveAnimationAs) {
    Thread t = new Thread() {
      public void run() {
        try {
         // The current file is kept both as the last saved file and in prevSavedFile before it is
         // cleared.
         File prevSavedFile = window.docEditor.getSavedFile();
          window.docEditor.setLastSavedFile(prevSavedFile);

          // Clearing the saved file makes save() ask for a new location
          window.docEditor.setSavedFile(null);
          // saved starts true and a cancel leaves it unchanged, so cancelling shows no error.
          boolean saved = true;
          try {
            saved = window.docEditor.save();
          } catch (UserCancelledException ex1) {
          } catch (Exception ex1) {
            ex1.printStackTrace();
            saved = false;
          }

          // If the user cancelled or the file could not be written, the previous file is restored
          // so the document keeps its location.
          if (window.docEditor.getSavedFile() == null) {
            window.docEditor.setSavedFile(prevSavedFile);
          }
          if (!saved) showSaveError();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    };

    t.start();
  }
    else if (src == window.actions.closeAnimation) {
      window.close();
    } else if (src == window.actions.newGroup) {
      window.createNewGroup(false);
    } else if (src == window.actions.group) {
      window.createNewGroup(true);
    } else if (src == window.actions.ungroup) {
      window.ungroup();
    } else {
      // Sources matching no branch are printed to standard error and otherwise ignored.
      System.err.println("Unrecognized action: " + src);
    }
  }

  /**
   * Tells the user that the animation could not be saved, as when saving it on closing fails.
   */
  void showSaveError() {
    // The document name is quoted and preceded by a space before it is passed to the window
    // manager.
    WindowManager.showSaveError(window, " \"" + window.docEditor.getName() + "\"");
  }
}
