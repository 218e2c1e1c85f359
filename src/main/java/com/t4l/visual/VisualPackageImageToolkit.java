package com.t4l.visual;

import com.t4l.Closet;
import com.t4l.Tech4Learning;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageToolkit;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * A VisualPackageImageToolkit allows the user to obtain images from
 * visual document sources as if they were regular images. The images will
 * not be editable through this toolkit.
 */
public class VisualPackageImageToolkit implements ImageToolkit {
  VectorSelectableNode documentRoot;

  /**
   * Tests to see if a file can be opened by this toolkit.
   *
   * @param file  The file to test.
   */
  public static boolean accepts(File file) {
    return Tech4Learning.GRAPHIC_FILEFILTER.accept(file.getParentFile(), file.getName());
  }

  /**
   * Creates a BufferedImage from a file name.
   *
   * @param filename  The fully qualified file name or URL.
   *
   * @return  The BufferedImage, if one could be created from the source image.
   */
  public Image createImage(String filename, String expectedFileType) {
    File file = new File(filename);
    if (file.exists()) {
      return createImage(file, expectedFileType);
    } else {
      try {
        URL url = new URL(filename);
        // A name that is not an existing file is tried as a URL; both kinds of failure fall
        // through to the message below.
        return getBufferedImage(url);
      } catch (MalformedURLException e) {
      } catch (IOException e) {
      }
    }
    System.err.println("Couldn't identify \"" + filename + "\" as a URL or a valid file.");
    return null;
  }


  /**
   * A cache key that compares URLs by their string form, avoiding URL.equals, which may resolve
   * host names.
   */
  class URLKey {
    String data;

    public URLKey(URL url) {
      data = url.toString();
    }

    public boolean equals(Object obj) {
      if (obj instanceof URLKey) {
        return ((URLKey) obj).data.equals(data);
      } else {
        return false;
      }
    }

    public int hashCode() {
      super.hashCode();
      return data.hashCode();
    }
  }

  public BufferedImage getBufferedImage(URL url) {
    BufferedImage out;
    URLKey key = new URLKey(url);
    out = (BufferedImage) Closet.get(key);
    // Putting the hit back into Closet again refreshes its entry.
    if (out != null) {
      Closet.put(key, out);
      return out;
    }
    InputStream in = null;
    try {
      in = url.openStream();
      out = createBufferedImage(in, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (in != null) {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
    // Failures are also stored as null under the key; the 20000 and true are passed as given to
    // Closet.
    Closet.put(key, out, 20000, true);
    return out;
  }

  /**
   * Creates a BufferedImage from an InputStream.
   *
   * @param in  The InputStream of an image that is compatible with the
   *            image reader associated with the implementing class.
   *
   * @return  The BufferedImage, if one could be created from the source image.
   */
  public BufferedImage createBufferedImage(InputStream in, FeedbackMonitor pm) {
    Graphics2D g2;
    BufferedImage bi = null;
    Paintable p;
    Hashtable resources = null;
    XMLTag tag;
    XMLTag xml;
    XMLTag document;
    XMLTag type;

    try {
      // Buffering is needed so that mark and reset are supported on the stream.
      if (! (in instanceof BufferedInputStream)) {
        in = new BufferedInputStream(in);
      }
      tag = null;
      // The mark allows up to 1024 bytes to be re-read. The stream is reset before the plain
      // XML fallback, so that it reads from the start of the data.
      in.mark(1024);
      resources = null;
      try {
        // Only the two named preview images are passed to the reader here. The reader closes its
        // stream when done, so it gets one whose close() leaves this stream open for the reset.
        XMLZipReader reader = new XMLZipReader(new java.io.FilterInputStream(in) { public void close() {} }, -1, null, new String[]{"large_preview.png", "preview.png"}, null);
        reader.read();
        tag = reader.getMainTag();
        resources = reader.resourceMap;
      } catch (Exception e) {
      }
      if (tag == null) {
        try {
          in.reset();
          tag = new XMLParser(in).getTags();
        } catch (Exception e) {
        }
      }
      if (tag == null) {
        return null;
      }
      
      // This expects the xml and document wrappers to be present; a missing one throws a
      // NullPointerException, which the outer catch logs before null is returned.
      xml = tag.getTag("xml");
      document = xml.getTag("document");
      type = document.getTag("type");
      // The field is cleared first so that a failed parse does not leave the previous document
      // visible through getLastDocumentRoot.
      documentRoot = null;
      if (type.getValue().equalsIgnoreCase("chapter")) {
        documentRoot = new VisualCanvasGroup(document, resources, null, false, pm, null);
      } else if (type.getValue().equalsIgnoreCase("canvas")) {
        documentRoot = new VisualCanvas(document, resources, false, pm, null);
      } else if (VisualMember.supportsXMLType(type.getValue())) {
        documentRoot = VisualMember.createVisualMember(document, resources, pm);
      } else {
        throw new RuntimeException("Unsupported object of type: \"" + type.getValue() + "\"");
      }
      if (documentRoot instanceof VisualCanvasGroup) {
        // For a chapter, only its first canvas is rendered.
        documentRoot = ((VisualCanvasGroup) documentRoot).getCanvas(0);
      }
      if (! (documentRoot instanceof Paintable)) {
        throw new RuntimeException("The document was not a paintable document type: " +
                                   documentRoot.getClass().getName());
      }
      p = (Paintable) documentRoot;
      // The image is drawn at the document's natural size with quality hints; a zero width or
      // height makes the constructor throw, and null is returned.
      bi = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_ARGB);
      g2 = bi.createGraphics();
      g2.setRenderingHints(VisualComponent.qualityHints);
      p.paint(g2, true);
      g2.dispose();
    } catch (Exception e) {
      ErrorManager.println(e);
    }
    return bi;
  }

  public VectorSelectableNode getLastDocumentRoot() {
    return documentRoot;
  }

  /**
   * Creates a BufferedImage from a File object.
   *
   * @param file  The File object.
   *
   * @return  The BufferedImage, if one could be created from the source image.
   */
  public Image createImage(File file, String expectedFileType) {
    try {
      return getBufferedImage(file.toURL());
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Creates a BufferedImage from a section of a byte array.
   *
   * @param data    The byte array.
   * @param offset  The start of the useful data in the byte array.
   * @param len     The number of bytes, starting at offset, that are useful
   *                data.
   *
   * @return  The BufferedImage, if one could be created from the source image.
   */
  public Image createImage(byte[] data, int offset, int len, String expectedFileType) {
    BufferedImage out;
    // A negative length means the whole array from the offset; an offset above zero makes this
    // read past the end, and ByteArrayInputStream clips the count.
    if (len < 0) {
      len = data.length;
    }
    ByteArrayInputStream in = new ByteArrayInputStream(data, offset, len);
    out = createBufferedImage(in, null);
    try {
      in.close();
    } catch (IOException e) {
    }
    return out;
  }

  /**
   * Creates a BufferedImage from a byte array. This is the same as calling
   * createImage(data, 0, data.length, expectedFileType).
   *
   * @param data  The byte array.
   *
   * @return  The BufferedImage, if one could be created from the source image.
   */
  public Image createImage(byte[] data, String expectedFileType) {
    return createImage(data, 0, data.length, expectedFileType);
  }

  /**
   * Provides the file types the implementing class can read.
   *
   * @return  A string[] containing the SHORT suffixes that can be read
   *          (Don't use .jpg, use jpg).
   */
  public String[] getReadableFileTypes() {
    return Tech4Learning.GRAPHIC_SUFFIXES;
  }

  /**
   * Provides the file types the implementing class can write. This toolkit
   * writes none.
   *
   * @return  An empty string[].
   */
  public String[] getWriteableFileTypes() {
    return new String[0];
  }

  /**
   * Determines if the implementing class can edit files of the specified type.
   *
   * @return  Always false; this toolkit does not edit files.
   */
  public boolean isEditable(String fileType) {
    return false;
  }

  /**
   * Does nothing; this toolkit does not edit files.
   */
  public void editFileType(String fileName, String appName, JFrame host) {
  }

  /**
   * Not supported by this toolkit.
   *
   * @return A message stating that this toolkit does not write images.
   */
  public String writeImage(Paintable image, OutputStream out, String fileType, Object properties) {
    return "This toolkit does not write images.";
  }

  /**
   * Not supported by this toolkit.
   *
   * @return A message stating that this toolkit does not write images.
   */
  public String writeImage(Paintable image, File fullFileName, String fileType, Object properties) {
    return "This toolkit does not write images.";
  }

  public ImageToolkitEditor getEditor() {
    return null;
  }
}
