/*
 * Shows a modal dialog where the user tunes a Chromakey filter on an image with a live, zoomable
 * preview, and returns OK, CANCEL or -1. showDialog reuses one static dialog per owner frame. It
 * copies the image into a scratch ARGB buffer, binds the editor to the given filter, and blocks on
 * setVisible until a button hides the dialog. Each editor change calls filterImage, which hands
 * requests to a background worker that waits for them to settle; the worker re-copies the source,
 * captures the visible part of the preview and asks the filter to render into it. The eyedropper
 * publishes a sampled screen pixel through ColorObservable.immediate, and colorWellObserver turns
 * that color into the key color.
 */
package com.t4l.frames.editor;

import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.ImageFilterUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.swing.BufferedImagePanel;
import com.t4l.swing.MessageDialog;
import com.t4l.util.ColorObservable;
import com.t4l.visual.VisualComponent;
import com.t4l.window.WindowManager;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRChromakeyDialog extends JDialog {

  /**
   * A new dialog is built only when none exists or its owner differs from parent. Because the
   * dialog is modal, setVisible(true) blocks until OK or Cancel hides it, so the result is 1, 0,
   * or -1 when the window is closed another way.
   */
  public static int showDialog(Frame parent, BufferedImage image, ImageFilter filter) {

    if (dialog==null||dialog.getOwner()!=parent) {
      dialog = new FRChromakeyDialog(parent);
    }

    // Hides the dialog and stops painting the previous preview bitmap before a new image and
    // filter are set.
    dialog.setVisible(false);
    dialog.preview.paintPreview(false);

    dialog.setResult(-1);
    dialog.setImage(image);
    // setFilter throws IllegalArgumentException for anything that is not a Chromakey.
    dialog.setFilter(filter);
    dialog.setTitle(ImageFilterUtilities.getLocalizedName(filter.getName()));

    // Registers the change listener, refreshes the editor from the filter and queues a first
    // render.
    dialog.update();
    dialog.pack();
    dialog.pack();
    dialog.setMagnification("ZOOM TO FIT");

    // Stores the unfiltered image as the preview bitmap, then turns preview painting off again
    // until a render supplies its own result.
    dialog.preview.repaint(image, true);
    dialog.preview.paintPreview(false);

    WindowManager.centerWindow(dialog);
    dialog.setVisible(true);
    return dialog.getResult();
  }

  private void setMagnification(String mag) {
    preview.setMagnification(mag);
  }

  /**
   * Set while the change listener runs, so changes fired by its own work are ignored instead of
   * re-entering it.
   */
  boolean adjustingControls = false;

  ChangeListener changeListener = new ChangeListener() {

    public void stateChanged(ChangeEvent e) {

      if (adjustingControls) return;
      adjustingControls = true;

      // An event whose source equals the string "eyedropperButton" toggles eyedrop mode; in both
      // directions the color observer is registered, and it acts only while eyedrop mode is on.
      if (e.getSource().equals("eyedropperButton")) {
        int mode = preview.getMode();
        if (mode!=preview.EYEDROP_MODE) {
          preview.setMode(preview.EYEDROP_MODE, false);
        }
        else {
          preview.setMode(FilterPreviewBufferedImagePanel.NO_MODE, false);
        }
        ColorObservable.immediate.addObserver(colorWellObserver);
      }
      else {
        // Any other editor change re-renders the preview.
        filterImage();
      }
  
      adjustingControls = false;
    }

  };

  /**
   * In eyedrop mode a sampled Color becomes the filter's key color, with chroma keying switched
   * on. The observer then leaves eyedrop mode and removes itself, so one sample sets one color. A
   * Paint that is not a Color throws IllegalArgumentException.
   */
  Observer colorWellObserver = new Observer() {
    public void update(Observable o, Object arg) {

      int mode = preview.getMode();

      if (mode==preview.EYEDROP_MODE) {
        Paint p = ColorObservable.immediate.getColor();
        if (p instanceof Color) {
          filter.setChromaKeying(true);
          filter.setChromaKeyColor((Color)p);
          preview.setMode(FilterPreviewBufferedImagePanel.NO_MODE);
          ColorObservable.immediate.deleteObserver(colorWellObserver);
    
          filterImage();
        }
        else {
          throw new IllegalArgumentException("Cannot set the Chroma Key color to a Paint.");
        }
      }
    }
  };


  Chromakey filter;
  ImageFilterEditor editor;
  BufferedImage source, scratch;
  FilterPreviewBufferedImagePanel preview;
  JPanel panel;
  JButton okButton, cancelButton;

  Dimension previewDim = new Dimension(320, 320);

  /**
   * Dialog shared by showDialog; replaced when a different owner is passed.
   */
  static FRChromakeyDialog dialog = null;
  public static final int OK = 1;
  public static final int CANCEL = 0;

  /**
   * OK, CANCEL, or -1 while no button has been pressed.
   */
  int result = -1;
  
  ActionListener actionListener = new ActionListener() {

    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source instanceof AbstractButton) {
        source = ((AbstractButton)source).getAction();
      }

      // The result is stored before hiding because hiding the modal dialog returns control to
      // showDialog, which reads the result at once.
      if (e.getSource()==okButton) {
        setResult(OK);

        setVisible(false);
      }
      else if (e.getSource()==cancelButton) {
        setResult(CANCEL);

        setVisible(false);
      }
      else {
        System.out.println(e);
      }
    }

  };

  /**
   * Zoomable panel that paints a checkerboard behind the image and, when paintPreview is set,
   * draws the latest filtered bitmap over the visible part of the image.
   */
  static class FilterPreviewBufferedImagePanel extends BufferedImagePanel {

    BufferedImage preview;
    boolean paintPreview;

    /**
     * Mode id for the eyedropper, taken from modeCtr, which is then incremented.
     */
    public final int EYEDROP_MODE;

    /**
     * Smallest and largest magnification returned by getMagnificationRange: 2% to 2000%.
     */
    double[] range = new double[] {0.02, 20};

    final FRChromakeyDialog dialog;

    public FilterPreviewBufferedImagePanel(FRChromakeyDialog dialog, BufferedImage image) {
      super(image);

      this.dialog = dialog;

      paintPreview = false;

      EYEDROP_MODE = modeCtr++;


      paintPreview = false;

      setContentInsets(new Insets(15, 15, 15, 15));

      setIgnoreRepaint(true);

      // Eyedrop mode uses an eyedropper cursor with its hot spot at (3, 13), and one listener is
      // registered for that mode's mouse, motion and key events.
      cursorTable.put(new Integer(EYEDROP_MODE), createCursor("images/eyedropper.gif", new Point(3, 13), "Eyedropper"));
      EyedropperListener eyedropperListener = new EyedropperListener();
      addMouseListener(eyedropperListener, EYEDROP_MODE);
      addMouseMotionListener(eyedropperListener, EYEDROP_MODE);
      addKeyListener(eyedropperListener, EYEDROP_MODE);
    }

    public void repaint(BufferedImage preview, boolean paintPreview) {
      this.preview = preview;
      this.paintPreview = paintPreview;
      repaint();
    }

    public void paintPreview(boolean b) {
      paintPreview = b;
    }

    public void setMagnification(double d) {
      super.setMagnification(d);
    }

    public double[] getMagnificationRange() {
      return range;
    }

    /**
     * The Robot is created on the first press. If AWT refuses to create it, robot stays null and
     * presses and drags do nothing.
     */
    class EyedropperListener implements MouseListener, MouseMotionListener, KeyListener {
      java.awt.Robot robot;

      /**
       * Reads a 1 by 1 screen capture at the pointer, so the color is what is displayed,
       * checkerboard and preview included, not the source pixel. Publishing it notifies
       * colorWellObserver.
       */
      private void capture(Point p) {
        SwingUtilities.convertPointToScreen(p, FilterPreviewBufferedImagePanel.this);
        BufferedImage bkgnd = robot.createScreenCapture(new Rectangle(p.x, p.y, 1, 1));

        Color c = new Color(bkgnd.getRGB(0, 0));

        ColorObservable.immediate.setColor(c);
      }

      public void mouseDragged(MouseEvent e) {
        if (robot!=null) {
          Point p = e.getPoint();
          capture(p);
        }
      }

      public void mousePressed(MouseEvent e) {

        if (robot==null) {
          try {
            robot = new Robot();
          }
          catch (AWTException ex) {}
        }

        if (robot!=null) {
          Point p = e.getPoint();
          capture(p);
        }
      }

      public void mouseEntered(MouseEvent e) {}

      public void keyPressed(KeyEvent e) {}
      public void keyReleased(KeyEvent e) {}
      public void keyTyped(KeyEvent e) {}

      public void mouseClicked(MouseEvent e) {}
      public void mouseExited(MouseEvent e) {}
      public void mouseReleased(MouseEvent e) {}

      public void mouseMoved(MouseEvent e) {}
    }

    protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) throws NoninvertibleTransformException {

      // For a screenshot render, the area is cleared to transparent first and objects are drawn as
      // selected.
      if ( (g.getRenderingHint(KEY_SCREENSHOT)!=null)&&g.getRenderingHint(KEY_SCREENSHOT).equals(VALUE_SCREENSHOT_TRUE) ) {
        g.setComposite(AlphaComposite.Clear);
        g.fill(bounds);
        g.setComposite(AlphaComposite.SrcOver);

        // hint to render objects as if selected
        g.setRenderingHint(VisualComponent.KEY_RENDER_OBJECTS, VisualComponent.VALUE_RENDER_SELECTED_OBJECTS);
      }

      if (image!=null) {
        // Bounds one pixel smaller than the image: a 640 by 480 image gives 639 by 479, mapped to
        // screen for the fill and outline.
        Rectangle rectBounds = new Rectangle(image.getWidth()-1, image.getHeight()-1);

        // Builds the texture once: a tile of 2 by 2 squares of transparentCheckerSize, white at
        // top left and bottom right and light gray elsewhere.
        if (checkerFill==null) {
          BufferedImage bi = ImageUtilities.createBufferedImage(transparentCheckerSize*2, transparentCheckerSize*2);
          Graphics2D g3 = bi.createGraphics();
          g3.setColor(Color.lightGray);
          g3.fillRect(0, 0, bi.getWidth(), bi.getHeight());
          g3.setColor(Color.white);
          g3.fillRect(0, 0, transparentCheckerSize, transparentCheckerSize);
          g3.fillRect(transparentCheckerSize, transparentCheckerSize, transparentCheckerSize, transparentCheckerSize);
          g3.dispose();

          checkerFill = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
        }

        // draw checkerboard and bounds
        g.setTransform(screenTransform);
        Rectangle2D b = transformToScreen(rectBounds);

        // The checkerboard and dark gray outline are drawn when the panel asks for them or when a
        // preview will be drawn over them.
        if (drawCheckerboard()||(paintPreview&&preview!=null)) {
          g.setPaint(checkerFill);
          g.fill(b);

          g.setColor(Color.darkGray);
          g.setStroke(new BasicStroke(1.0f));
          g.draw(b);
        }
        g.setTransform(abstractTransform);

        // The preview bitmap holds only the visible part of the image, so its origin is clamped to
        // the panel edge. With b at x = -40 it is drawn from x = 0, using the screen width of the
        // image bounds.
        if (paintPreview&&preview!=null) {
          g.setTransform(screenTransform);
          int x = (int)b.getX();
          int y = (int)b.getY();
          if (x<0) x = 0;
          if (y<0) y = 0;
          g.drawImage(preview, x, y, (int)b.getWidth(), (int)b.getHeight(), null);
        }
      }
    }

  }


  com.t4l.border.RoundedBorder roundedBorder;

  Color bkgnd;
  /**
   * A default Chromakey supplies the editor whose panel is laid out here; setFilter later points
   * that editor at the caller's filter.
   */
  public FRChromakeyDialog(Frame parent) {
    super(parent);

    setModal(true);
    setResizable(false);

    filter = new Chromakey();
    editor = filter.getEditor();

    JPanel editorPanel = new JPanel();
    editorPanel.add(editor.getPanel());

    bkgnd = MiscAWT.getDarkenedBackgroundColor();
    roundedBorder = new com.t4l.border.RoundedBorder(bkgnd);
    MiscAWT.tintPanel(editorPanel, bkgnd);

    editorPanel.setBorder(roundedBorder);

    panel = new JPanel();

    // The preview starts with no image; setImage supplies the scratch copy.
    preview = new FilterPreviewBufferedImagePanel(this, null);
    preview.setScrollbarVisible(false);
    preview.setContentInsets(new Insets(0, 0, 0, 0));
    preview.setPreferredSize(previewDim);

    okButton = new JButton(MessageDialog.OK_TEXT);
    okButton.setDefaultCapable(true);
    getRootPane().setDefaultButton(okButton);
    cancelButton = new JButton(MessageDialog.CANCEL_TEXT);

    okButton.addActionListener(actionListener);
    cancelButton.addActionListener(actionListener);

    panel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.anchor = GridBagConstraints.NORTH;
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.gridheight = 2;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0;
    gbc.weighty = 1;
    gbc.insets = new Insets(10, 10, 5, 10);

    // These replace the settings just above before anything is added. The preview keeps only their
    // row, weighty of 1 and insets of 10, 10, 5, 10, and goes in column 1.
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx ++;
    gbc.weightx = 1;

    panel.add(preview, gbc);

    gbc.insets = new Insets(10, 0, 10, 10);
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.gridx ++;
    // The editor goes in column 2, anchored at the top, with no left inset.
    panel.add(editorPanel, gbc);

    JPanel p2 = new JPanel();
    // Two-column grid, so Cancel and OK get equal widths, with Cancel on the left.
    p2.setLayout(new GridLayout(0, 2));
    p2.add(cancelButton);
    p2.add(okButton);

    // The button row spans every column below, right-aligned and not stretched.
    gbc.gridy ++;
    gbc.gridx = 0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weighty = 0;
    gbc.anchor = GridBagConstraints.EAST;
    panel.add(p2, gbc);

    getContentPane().add(panel);

    pack();
    pack();

    // Renders again once the window is open, when the preview's content panel has the on-screen
    // size that previewCapture intersects with.
    this.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        super.windowOpened(e);
        filterImage();
      }
    });
  }

  public int getResult() {
    return result;
  }

  public void setResult(int result) {
    this.result = result;
  }

  /**
   * Copies the image into a pooled ARGB buffer of the same size. The buffer is cleared to
   * transparent first, so no leftover pixels show where the source is transparent.
   */
  public void setImage(BufferedImage image) {
    source = image;

    scratch = ImageUtilities.checkoutImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);

    // copy our image in
    Graphics2D g = scratch.createGraphics();
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, scratch.getWidth(), scratch.getHeight());
    g.setComposite(AlphaComposite.SrcOver);
    g.drawImage(source, 0, 0, null);
    g.dispose();

    preview.setImage(scratch);
  }

  /**
   * The caller's filter object itself is kept, so the eyedropper's key color is set on that object
   * directly.
   */
  public void setFilter(ImageFilter filter) {
    if (!(filter instanceof Chromakey)) {
      throw new IllegalArgumentException("Cannot use this dialog with filter type: "+filter.getClass());
    }

    this.filter = (Chromakey)filter;
    editor.setImageFilter(filter);
  }

  public void update() {

    editor.addChangeListener(changeListener);
    editor.updatePanel();

    filterImage();
  }

  /**
   * Disables OK, waits until no request has come in for 75 ms, renders under filterLock, and stops
   * only if no newer request arrived meanwhile. Example: requests at 0 and 50 ms give one render
   * at about 125 ms; a request at 130 ms, during that render, causes a second pass at about 205
   * ms.
   */
  Runnable filterRunnable = new Runnable() {
    public void run() {
      if (filter==null) return;
      if (!filter.supportsPreview()) return;

      filterRunning = true;

      okButton.setEnabled(false);

      while (true) {
        // wait until no new request has come in for 75 ms
        while ((System.currentTimeMillis()-filterTimer)<75) {
          try {Thread.sleep(25);}
          catch (Exception e) {Thread.yield();}
        }
        // The request time this pass renders for; compared afterwards to detect requests made
        // during the render.
        long rendered = filterTimer;

        synchronized(filterLock){
          filter();
        }

        // Inside this anonymous class, this is the Runnable, the same monitor filterImage holds.
        // The final check and the clearing of filterRunning therefore cannot interleave with a new
        // request's timestamp and thread check.
        synchronized(this) {
          if (filterTimer==rendered) {
            okButton.setEnabled(true);
            filterRunning = false;
            break;
          }
        }
      }
    }
  };
  Object filterLock = new Object();

  Thread filterThread;

  boolean filterRunning = false;
  long filterTimer;
  /**
   * Records the request time and starts a worker only when none is running; a running worker sees
   * the new time on its next check. Does nothing without a filter or when the filter has no
   * preview.
   */
  public void filterImage() {
    if (filter==null) return;
    if (!filter.supportsPreview()) return;

    synchronized(filterRunnable) {
      filterTimer = System.currentTimeMillis();

      if (!filterRunning) {
        Thread t = new Thread(filterRunnable);
        t.start();
      }
    }
  }

  /**
   * Returns the visible part of the preview image scaled to its screen size, or null if any step
   * throws.
   */
  private BufferedImage previewCapture() {
    try {
      // PREVIEW
      AffineTransform t = preview.calculateTransform();

      // Maps the content corners to panel coordinates; transform returns the Point passed as its
      // destination, so the cast holds.
      Point p1 = new Point(0, 0);
      Point p2 = new Point(preview.getContentsWidth(), preview.getContentsHeight());

      p1 = (Point)t.transform(p1, p1);
      p2 = (Point)t.transform(p2, p2);

      // Shrinks the area by one pixel on each side: corners at (10, 10) and (330, 250) give (11,
      // 11) to (329, 249), which is 318 by 238.
      Rectangle r = new Rectangle(p1.x+1, p1.y+1, 0, 0);
      r.add(p2.x-1, p2.y-1);

      // now intersect it with the area of the panel
      JPanel contents = preview.getContentPanel();
      Rectangle screen = new Rectangle(0, 0, contents.getWidth(), contents.getHeight());
      // Clipping to the content panel keeps the capture no larger than what is on screen, however
      // far the view is zoomed.
      Rectangle intersection = screen.intersection(r);

      // now figure out the portion of the image that should be shown
      Rectangle2D abs = preview.transformToAbstract(intersection);
      Rectangle srcRect = abs.getBounds();

      BufferedImage bi = ImageUtilities.checkoutImage(intersection.width, intersection.height, BufferedImage.TYPE_INT_ARGB, true);
      Graphics2D g = bi.createGraphics();
      g.drawImage(preview.getImage(), 0, 0, intersection.width, intersection.height, srcRect.x, srcRect.y, srcRect.x+srcRect.width, srcRect.y+srcRect.height, null);
      g.dispose();
  
      return bi;
    }
    catch (Exception e) {
      return null;
    }
  }


  /**
   * Runs on the worker thread. It resets scratch to an unfiltered copy of the source, then passes
   * scratch, the captured region and the current magnification to previewFilter. The boolean it
   * returns decides whether the panel paints the region.
   */
  private void filter() {

    if (scratch==null) return;

    try {
      // first copy the source into the scratch image
      Graphics2D g = scratch.createGraphics();
      g.setComposite(AlphaComposite.Clear);
      g.fillRect(0, 0, scratch.getWidth(), scratch.getHeight());
      g.setComposite(AlphaComposite.SrcOver);
      g.drawImage(source, 0, 0, null);
      g.dispose();
  
      BufferedImage bi = previewCapture();
      if (bi!=null) {
        boolean previewRenderered = filter.previewFilter(scratch, bi, null, preview.getMagnification());
        preview.repaint(bi, previewRenderered);
        ImageUtilities.checkinImage(bi);
      
      }
    }
    catch (RuntimeException e) {
    }
  }
}
