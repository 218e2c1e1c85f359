package com.t4l.visual;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * A light visual document renderer provides quick thumbnail images and
 * sub-component access to visual packages.
 */
public class VisualDocumentRenderer {
  VectorSelectableNode doc;
  URL preview;

  /**
   * Constructor
   *
   * @param in   The InputStream containing the data to be parsed.
   * @param pm   The monitor that receives loading feedback.
   */
  public VisualDocumentRenderer(InputStream in, FeedbackMonitor pm)
      throws IOException {
    this(in, false, pm);
  }

  /**
   * Constructor
   *
   * @param in                 The InputStream containing the data to be parsed.
   * @param loadMultiplePages  When true, and the document is a group type
   *                           document, all child pages will be real-ified.
   *                           Otherwise, only the first page will be
   *                           real-ified.
   * @param pm                 The monitor that receives loading feedback.
   */
  public VisualDocumentRenderer(InputStream in, boolean loadMultiplePages, FeedbackMonitor pm)
      throws IOException {
    XMLTag tag;
    XMLTag tempTag;
    // The -1, nulls and empty array are passed through as given; their meaning lies in
    // XMLZipReader.
    XMLZipReader reader = new XMLZipReader(in, -1, null, new String[0], null);
    reader.read();
    tag = reader.getMainTag();
    // The root may be wrapped in an "xml" tag and then a "document" tag; each level is unwrapped
    // only when present, so bare documents also load.
    if ((tempTag = tag.getTag("xml")) != null) tag = tempTag;
    if ((tempTag = tag.getTag("document")) != null) tag = tempTag;
    // Unless multiple pages are wanted, nested chapters are followed down through their first
    // "child" tag until a non-chapter tag is reached. A chapter with no "type" or "child" tag
    // fails here with a NullPointerException.
    while (tag.getTag("type").getValue().equalsIgnoreCase("chapter")) {
      if (loadMultiplePages) break;
      tag = tag.getTag("child");
    }
    // Only the first created component is kept as the document; a null result falls back to the
    // chapter check below.
    VisualComponent c[] = VisualComponent.createVisualComponent(tag, reader.resourceMap, false, pm);
    if (c == null) {
      String s = tag.getTag("type").getValue();
      // This comparison is case-sensitive, unlike the loop above, so "Chapter" reaches the
      // exception.
      if (s.equals("chapter")) {
        doc = new VisualCanvasGroup(tag, reader.resourceMap, null, false, pm, null);
      } else {
        throw new IllegalArgumentException("Successfully parsed the file, but unrecognized component type \"" + s +
                                           "\".");
      }
    } else {
      doc = c[0];
    }
    // The first resource whose key starts with "preview", in any case, and whose value is a URL
    // becomes the thumbnail source. Hashtable order decides which one wins when there are several.
    for (Enumeration e = reader.resourceMap.keys(); e.hasMoreElements();) {
      String s = e.nextElement().toString();
      if (s.toLowerCase().startsWith("preview")) {
        if (reader.resourceMap.get(s) instanceof URL) {
          preview = (URL) reader.resourceMap.get(s);
          break;
        }
      }
    }
  }

  /**
   * Creates a quick thumbnail BufferedImage.
   *
   * @return  A BufferedImage containing the preview.
   */
  public BufferedImage createThumbnail() {
    // The preview stays null when no preview resource was found.
    return ImageUtilities.createBufferedImage(preview);
  }

  /**
   * Provides the preferred size of the document in integer pixel units.
   *
   * @return The size of the document.
   */
  public Dimension getPreferredSize() {
    // Sizes always come from the first page, even when a whole chapter is loaded.
    VisualComponent c = getVisualComponent();
    return new Dimension(c.getWidth(), c.getHeight());
  }

  /**
   * Provides the preferred size of the document in floating point units.
   *
   * @return The size of the document in floating point units.
   */
  public Dimension2D getPreferredSize2D() {
    VisualComponent c = getVisualComponent();
    Rectangle2D r = c.getBounds();
    return new MeasuredDimension2D(r.getWidth(), r.getHeight());
  }

  /**
   * Creates a Swing JComponent that can be used to render the document.
   *
   * @return The JComponent.
   */
  public JComponent createJComponent(boolean includeThumbnail) {
    return new VisualJComponent(this, includeThumbnail);
  }

  /**
   * Creates an ARGB BufferedImage of the specified dimensions.
   *
   * @param width  The desired width of the image.
   * @param height The desired height of the image.
   *
   * @return  The image.
   */
  public BufferedImage createImage(int width, int height) {
    // Scaling maps the preferred size onto the requested size, so the aspect ratio can change; for
    // example, a 400x300 document drawn at 200x300 uses ratios 0.5 and 1.0. A zero preferred
    // dimension gives an infinite ratio.
    BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bi.createGraphics();
    Dimension preferredSize = getPreferredSize();
    float widthRatio = (float) width / (float) preferredSize.width;
    float heightRatio = (float) height / (float) preferredSize.height;

    g.scale(widthRatio, heightRatio);
    paint(g);
    g.dispose();
    return bi;
  }

  /**
   * Paints the component to the specified graphics. Before calling this always
   * be sure to reset any property that might conflict when rendering the
   * component multiple times (different scalings, etc). Be sure to call
   * clearCachedImage before remapping the graphics transform.
   *
   * @param g The graphics to render on.
   */
  public void paint(Graphics2D g) {
    VisualComponent c;
    // The cache is cleared before painting so that a new transform is not served from an image
    // cached at another scale, and it is rebuilt afterwards.
    doc.uncache();
    c = getVisualComponent();
    c.paint(g, true);
    doc.cache();
  }

  /**
   * Provides a reference to the component that would paint the natural size
   * of the document. The component may be lightweight (unrealified).
   *
   * @return  The natural size component.
   */
  public VisualComponent getVisualComponent() {
    // A document is either a single VisualComponent or a canvas group, whose first canvas is
    // shown.
    if (doc instanceof VisualComponent) {
      return (VisualComponent) doc;
    }
    if (doc instanceof VisualCanvasGroup) {
      return ((VisualCanvasGroup) doc).getCanvas(0);
    }
    throw new RuntimeException("Unrecognized document type: " + doc.getClass().getName());
  }

  /**
   * Provides access to the document's root node.
   *
   * @return The root node of the document.
   */
  public VectorSelectableNode getDocument() {
    return doc;
  }

  /**
   * Test method
   */
  public static void main(String[] args) {
    JFrame frame = new JFrame("Test");
    FileDialog fd = new FileDialog(frame);
    fd.show();
    String s = fd.getFile();
    // When the dialog is cancelled both parts are null, which gives the path "nullnull" and an
    // IOException.
    File f = new File(fd.getDirectory() + s);
    FileInputStream in;
    VisualDocumentRenderer renderer = null;

    try {
      in = new FileInputStream(f);
      renderer = new VisualDocumentRenderer(in, null);
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (renderer == null) {
      // Any load failure ends the test program, since there is nothing to display.
      System.exit(1);
    }
    frame.getContentPane().add(renderer.createJComponent(true));
    frame.pack();
    frame.show();
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
  }

  //INNER CLASSES
  //-------------------------------------------------------------------------
  static class VisualJComponent extends JComponent {
    final VisualDocumentRenderer owner;
    Dimension preferredSize;
    boolean includeThumbnail = true;

    /**
     * Constructor.
     *
     * @param renderer  The renderer to use to paint the image.
     */
    public VisualJComponent(VisualDocumentRenderer renderer, boolean includeThumbnail) {
      owner = renderer;
      this.includeThumbnail = includeThumbnail;
      // The size is captured once, so later document size changes do not resize this component.
      preferredSize = renderer.getPreferredSize();
      setPreferredSize(preferredSize);
    }

    /**
     * Constructor.
     *
     * @param renderer  The renderer to use to paint the image.
     */
    public VisualJComponent(VisualDocumentRenderer renderer) {
      this(renderer, false);
    }

    /**
     * Paints the document scaled to this component's size, then the
     * thumbnail at its natural size if requested.
     */
    protected void paintComponent(Graphics g) {
      // The component's current size over the captured preferred size stretches the document to
      // fill it.
      float widthRatio = (float) getWidth() / (float) preferredSize.width;
      float heightRatio = (float) getHeight() / (float) preferredSize.height;
      Graphics2D g2 = (Graphics2D) g;
      AffineTransform oldTransform = g2.getTransform();
      g2.scale(widthRatio, heightRatio);
      owner.paint(g2);
      if (includeThumbnail) {
        BufferedImage bi = owner.createThumbnail();
        // The original transform is restored first, so the thumbnail is drawn unscaled at the
        // top-left corner.
        g2.setTransform(oldTransform);
        g.drawImage(bi, 0, 0, null);
        bi.flush();
      }
    }
  }
}
