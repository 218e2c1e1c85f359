/*
 * Exports paintables as SVG text but reads nothing. The constructor succeeds only when Batik's SVG
 * generator classes can be loaded, so callers can catch ClassNotFoundException to skip this
 * toolkit. writeImage turns any supported paintable into a VisualCanvas and streams
 * VisualCanvasToSvg's output as UTF-8. The File overload opens the file and delegates to the
 * stream overload, and the editor is created lazily and then reused.
 */
package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.SVGImageToolkitEditor;
import com.t4l.image.svg.VisualCanvasToSvg;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.swing.JFrame;

public class SVGImageToolkit implements ImageToolkit {
   public static final String[] readable = new String[]{};
   public static final String[] writeable = new String[]{"svg"};
   SVGImageToolkitEditor editor;

   public SVGImageToolkit() throws ClassNotFoundException {
      try {
         // Any Throwable from this probe, such as a linkage error, is reported as
         // ClassNotFoundException, so construction fails in one predictable way.
         Class.forName("org.apache.batik.svggen.ExtensionHandler");
      } catch (Throwable e) {
         throw new ClassNotFoundException();
      }
   }

   /**
    * Reading is not supported: readable is empty and every createImage overload returns null.
    */
   public Image createImage(String filename, String expectedFileType) throws Exception {
      return null;
   }

   public Image createImage(File f, String expectedFileType) throws Exception {
      return null;
   }

   public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception {
      return null;
   }

   public Image createImage(byte[] array, String expectedFileType) throws Exception {
      return null;
   }

   public String[] getReadableFileTypes() {
      return readable;
   }

   public String[] getWriteableFileTypes() {
      return writeable;
   }

   public boolean isEditable(String type) {
      return false;
   }

   public void editFileType(String type, String settings, JFrame host) {
   }

   /**
    * Returns null on success or a message on failure, including IO errors during the write.
    */
   public String writeImage(Paintable paintable, OutputStream s, String type, Object settings) {
      // Input that is not a canvas is wrapped in a new canvas of the same width and height. A
      // BufferedImagePaintable becomes a VisualImage, a VisualMember is added directly, and
      // anything else is rejected before any output is written.
      if (!(paintable instanceof VisualCanvas)) {
         VisualCanvas canvas = new VisualCanvas(null, paintable.getWidth(), paintable.getHeight());
         if (paintable instanceof BufferedImagePaintable) {
            VisualImage i = new VisualImage(((BufferedImagePaintable) paintable).getBufferedImage());
            canvas.add(i, true);
         } else if (paintable instanceof VisualMember) {
            canvas.add((VisualMember) paintable);
         } else {
            return "The paintable was not an expected type.";
         }
         paintable = canvas;
      }
      VisualCanvasToSvg tosvg = new VisualCanvasToSvg((VisualCanvas) paintable);
      try {
         OutputStreamWriter out = new OutputStreamWriter(s, "UTF-8");
         tosvg.write(out);
         // Closing the writer also closes s, so the caller's stream cannot be written to
         // afterwards.
         out.close();
      } catch (IOException e) {
         e.printStackTrace();
         return "An IO error occurred while writing the SVG.";
      }
      return null;
   }

   public String writeImage(Paintable paintable, File file, String type, Object settings) {
      try {
         // The file is created or truncated before the stream overload runs, so a rejected
         // paintable still leaves an empty file.
         FileOutputStream out = new FileOutputStream(file);
         String s = this.writeImage(paintable, out, type, settings);
         out.close();
         return s;
      } catch (IOException e) {
         ErrorManager.println(e);
         return "An IO error occurred while trying to prepare the file to write to.";
      } catch (Throwable t) {
         ErrorManager.println(t);
         return t.toString();
      }
   }

   public ImageToolkitEditor getEditor() {
      if (this.editor == null) {
         this.editor = new SVGImageToolkitEditor(this);
      }
      return this.editor;
   }
}
