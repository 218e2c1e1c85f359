/*
 * Starts the drawing program through its main method with one saved drawing, then starts it a
 * second time with another drawing. The test checks that both files end up open in the single
 * frame the first start made. drawing writes a small zipped drawing to a temporary file, and
 * frames lists the displayable TwistFrame windows. waitUntilOpen gives the frame time to open a
 * file.
 */
package com.t4l.twist;

import static org.junit.Assert.*;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Frame;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Starts the drawing program as its main method does.
 */
public class TwistGuiTest {

  /**
   * Saves a 300 by 200 white canvas holding one 50 by 50 rectangle as a zipped XML document in a
   * temporary .twi file.
   */
  static File drawing (String name) throws Exception {
    File file = File.createTempFile (name, ".twi");
    file.deleteOnExit();
    VisualCanvas canvas = new VisualCanvas (Color.white, 300, 200);
    canvas.add (new VisualShape (new Rectangle2D.Float (10, 10, 50, 50), true));
    new XMLZipWriter (file, new XMLDocumentWrapper (canvas, file.getName(), file.getPath(), "Twist 1.0")).run();
    return file;
  }

  /**
   * Two passes over the frames, one to count and one to fill, so the array has exactly one slot
   * per displayable TwistFrame.
   */
  static TwistFrame[] frames() {
    Frame[] f = Frame.getFrames();
    int n = 0;
    for (int i = 0; i < f.length; i++) if (f[i] instanceof TwistFrame && f[i].isDisplayable()) n++;
    TwistFrame[] t = new TwistFrame[n];
    n = 0;
    for (int i = 0; i < f.length; i++) if (f[i] instanceof TwistFrame && f[i].isDisplayable()) t[n++] = (TwistFrame) f[i];
    return t;
  }

  /**
   * Matches the file against the saved file of each open editor, cast as a FileDocumentEditor.
   */
  static boolean isOpen (TwistFrame frame, File file) {
    DocumentManager dm = frame.getDocumentManager();
    for (int i = 0; i < dm.getDocumentEditorCount(); i++)
      if (file.equals (((FileDocumentEditor) dm.getDocumentEditor (i)).getSavedFile())) return true;
    return false;
  }

  static void waitUntilOpen (TwistFrame frame, File file) throws Exception {
    // Polls up to 400 times, 25 ms apart, for about 10 seconds, and flushes the event queue after
    // each pause.
    for (int i = 0; i < 400 && !isOpen (frame, file); i++) {
      Thread.sleep (25);
      SwingUtilities.invokeAndWait (new Runnable() { public void run() {} });
    }
    assertTrue (file.getName(), isOpen (frame, file));
  }

  @Test
  public void startOpensTheDrawingAndASecondStartHandsItsFileOver() throws Exception {
    // A temporary file is deleted and made again as a folder, giving a folder with a unique name.
    File media = File.createTempFile ("twist", "media");
    media.delete();
    media.mkdirs();
    media.deleteOnExit();
    String[] folders = new String[] { "Patterns", "Cool Shapes" };
    for (int i = 0; i < folders.length; i++) {
      new File (media, folders[i]).mkdir();
      new File (media, folders[i]).deleteOnExit();
    }
    String dir = System.getProperty ("user.dir");
    // The program is started with user.dir pointing at the folder holding the two subfolders; the
    // old value is restored right after main returns.
    System.setProperty ("user.dir", media.getPath());
    File first = drawing ("first");
    File second = drawing ("second");

    Twist.main (new String[] { first.getPath() });
    System.setProperty ("user.dir", dir);
    assertEquals (1, frames().length);
    TwistFrame frame = frames()[0];
    waitUntilOpen (frame, first);

    // A second start with another file must open that file in the existing frame, and no second
    // frame may appear.
    new Twist (new String[] { second.getPath() });
    waitUntilOpen (frame, second);
    assertEquals (1, frames().length);
  }
}
