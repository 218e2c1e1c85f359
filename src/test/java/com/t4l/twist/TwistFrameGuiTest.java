/*
 * Starts one TwistFrame for the whole class and drives its actions, menu items, object editors and
 * dialogs much as a user would, then checks the drawing, the stored preferences or the written
 * files. Every test works on the shared static frame, so drawings opened by earlier tests can stay
 * open. Each test usually starts with newDrawing so its checks see only a canvas it made itself.
 * Work that touches Swing goes through invokeAndWait, and calls that open a dialog go through
 * invokeLater so the test thread can find and answer the dialog. waitFor then polls until the
 * program's later event-thread work shows up.
 */
package com.t4l.twist;

import static org.junit.Assert.*;

import com.t4l.doc.SimpleDocumentManager;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Paintable;
import com.t4l.awt.Patterns;
import com.t4l.editor.Editor;
import com.t4l.editor.FontEditor;
import com.t4l.editor.GroupingEditor;
import com.t4l.editor.OrderEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.export.ExportDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print;
import com.t4l.print.PrintPageDialog;
import com.t4l.swing.FontChooser;
import com.t4l.swing.IntegerPanel;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.twist.editor.TwistCanvasDimensionsEditor;
import com.t4l.twist.editor.TwistCanvasGridEditor;
import com.t4l.twist.editor.TwistCloseShapeEditor;
import com.t4l.twist.editor.TwistFillableEditor;
import com.t4l.twist.editor.TwistFlippableEditor;
import com.t4l.twist.editor.TwistLockEditor;
import com.t4l.twist.editor.TwistShadowEditor;
import com.t4l.twist.editor.TwistTransparencyEditor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the jobs of the drawing program through its main window.
 */
public class TwistFrameGuiTest {
  /**
   * Set once by makeFrame and shared by all tests. JUnit gives no fixed test order, so a test must
   * not rely on what another test left open or selected.
   */
  static TwistFrame frame;

  @BeforeClass
  public static void makeFrame() throws Exception {
    // The string tables are set before anything else is built, since the editors and the frame
    // read their labels from these static fields.
    Twist.editorStrings = new Strings ("com/t4l/twist/editor/Editors");
    Twist.strings = new Strings ("com/t4l/twist/resources/Main");
    // the media folders the program looks for beside itself
    File media = File.createTempFile ("twist", "media");
    media.delete();
    media.mkdirs();
    // Paths registered with deleteOnExit are removed in reverse order of registration. The
    // subfolders registered below therefore go before this folder, which can only be deleted once
    // it is empty.
    media.deleteOnExit();
    String[] folders = new String[] { "Patterns", "Cool Shapes" };
    for (int i = 0; i < folders.length; i++) {
      new File (media, folders[i]).mkdir();
      new File (media, folders[i]).deleteOnExit();
    }
    // user.dir is pointed at the temp folder only while the initializers below run, so they find
    // the empty Patterns and Cool Shapes folders there. It is restored at once so that later
    // relative paths resolve as usual.
    String dir = System.getProperty ("user.dir");
    System.setProperty ("user.dir", media.getPath());
    // what Twist.main prepares before it builds the window
    ImageUtilities.initialize (false);
    FileManager.initialize ("Twist tmp.log");
    MiscIO.initialize();
    Patterns.initialize();
    CoolShapes.initialize();
    System.setProperty ("user.dir", dir);
    // invokeAndWait keeps makeFrame from returning until frame is assigned and shown, so no test
    // can see it null.
    SwingUtilities.invokeAndWait (new Runnable() {
      public void run() {
        frame = new TwistFrame (null);
        frame.setVisible (true);
      }
    });
  }

  /**
   * Runs the action on the event thread and returns only after actionPerformed has returned, so
   * effects made in that call can be asserted right away.
   */
  static void fire (final AbstractAction action) throws Exception {
    SwingUtilities.invokeAndWait (new Runnable() {
      public void run() {
        action.actionPerformed (new ActionEvent (action, 0, "test"));
      }
    });
  }

  /**
   * Fires an action that opens a dialog; the program drops a second dialog asked for within 800 ms
   * of the last one, so this waits that long first.
   */
  static void fireDialog (AbstractAction action) throws Exception {
    // 850 ms leaves a 50 ms margin over the 800 ms window.
    Thread.sleep (850);
    fire (action);
  }

  /**
   * doClick goes through the button's own listeners, as a real click would, rather than calling
   * its action directly.
   */
  static void click (final AbstractButton button) throws Exception {
    SwingUtilities.invokeAndWait (new Runnable() {
      public void run() {
        button.doClick();
      }
    });
  }

  interface Condition { boolean holds(); }

  /**
   * Polls at most 400 times with 25 ms sleeps, so it gives up after at least 10 seconds. The empty
   * invokeAndWait after each sleep lets every event queued before it finish first, so state set by
   * queued event-thread work is visible. If the condition still fails after the last try, the
   * final assertTrue fails the test.
   */
  static void waitFor (Condition c) throws Exception {
    for (int i = 0; i < 400 && !c.holds(); i++) {
      Thread.sleep (25);
      SwingUtilities.invokeAndWait (new Runnable() { public void run() {} });
    }
    assertTrue (c.holds());
  }

  /** A new drawing holding one 100 by 100 square, selected. */
  static VisualShape newDrawingWithSquare() throws Exception {
    // The square spans 10 to 110 on both axes. Selecting it makes the editing panel's object
    // editors act on it.
    fire (frame.actions.newDrawing);
    final VisualShape s = new VisualShape (new Rectangle2D.Float (10, 10, 100, 100), true);
    SwingUtilities.invokeAndWait (new Runnable() {
      public void run() {
        frame.add (s, 1, false, false);
        frame.getSelectionModel().setSelection (new Object[] { s });
      }
    });
    return s;
  }

  static VisualCanvas canvas() {
    return frame.getCanvas();
  }

  @Test
  public void newAndCloseDrawing() throws Exception {
    // Counts are compared with the count before the test, not with fixed numbers, because other
    // tests may leave drawings open on the shared frame.
    final SimpleDocumentManager dm = frame.getSimpleDocumentManager();
    final int count = dm.getDocumentEditorCount();
    fire (frame.actions.newDrawing);
    assertEquals (count + 1, dm.getDocumentEditorCount());
    assertNotNull (frame.getCanvas());
    assertTrue (frame.getVisualCanvasPanel() instanceof TwistPreview);
    fire (frame.actions.closeDrawing);
    // Closing may finish after fire returns, so the count is polled rather than asserted once.
    waitFor (new Condition() { public boolean holds() { return dm.getDocumentEditorCount() == count; } });
  }

  /** Saves the current drawing to a new file through the save action. */
  static File save() throws Exception {
    // createTempFile makes an empty file, so length() > 0 below shows that the save actually wrote
    // to it.
    final File file = File.createTempFile ("twist", ".twi");
    file.deleteOnExit();
    final TwistFrame.TwistFileDocumentEditor docEditor =
      (TwistFrame.TwistFileDocumentEditor) frame.getDocumentEditor();
    // With the target file set on the document editor beforehand, the save is expected to write
    // there without asking for a file, as no file dialog is answered here.
    docEditor.setSavedFile (file);
    fireDialog (frame.actions.saveDrawing);
    // Both checks are needed: the drawing being clean alone would not prove the file was written,
    // and a non-empty file alone would not prove the document took the save.
    waitFor (new Condition() { public boolean holds() { return !docEditor.isDirty() && file.length() > 0; } });
    return file;
  }

  @Test
  public void savedDrawingOpensAgainEqual() throws Exception {
    newDrawingWithSquare();
    File file = save();
    // parse reads the file into a separate canvas without opening a tab, so the saved content can
    // be compared with the live canvas.
    VisualCanvas saved = (VisualCanvas) frame.parse (file, null, false);
    assertEquals (canvas().getWidth(), saved.getWidth());
    assertEquals (canvas().getHeight(), saved.getHeight());
    assertEquals (1, saved.getRealChildCount());
    assertTrue (saved.getChildAt (0) instanceof VisualShape);

    // closed and opened again, the drawing comes back in a new tab
    final SimpleDocumentManager dm = frame.getSimpleDocumentManager();
    final int count = dm.getDocumentEditorCount();
    fire (frame.actions.closeDrawing);
    // count includes the saved drawing's tab, so closing it brings the count down by one.
    // Reopening the file should bring it back to count.
    waitFor (new Condition() { public boolean holds() { return dm.getDocumentEditorCount() == count - 1; } });
    frame.openDocument (file);
    waitFor (new Condition() { public boolean holds() { return dm.getDocumentEditorCount() == count; } });
    // canvas() can be null while the reopened document is still being set up, so it is checked
    // before use.
    waitFor (new Condition() { public boolean holds() { return canvas() != null && canvas().getRealChildCount() == 1; } });
    assertEquals (file, ((TwistFrame.TwistFileDocumentEditor) frame.getDocumentEditor()).getSavedFile());
  }

  @Test
  public void revertReadsTheSavedFileBack() throws Exception {
    newDrawingWithSquare();
    save();
    // Waits past the half-second window in which a repeated addText is dropped, since an earlier
    // test may have fired addText just before.
    Thread.sleep (600);
    fire (frame.actions.addText);
    assertEquals (2, canvas().getRealChildCount());
    // Revert rereads the saved file. The text box added after the save disappears, leaving only
    // the square.
    fire (frame.actions.revert);
    waitFor (new Condition() { public boolean holds() { return canvas().getRealChildCount() == 1; } });
    assertTrue (canvas().getChildAt (0) instanceof VisualShape);
  }

  @Test
  public void drawingToolsSetTheModeAndMarkTheirButton() throws Exception {
    fire (frame.actions.newDrawing);
    VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
    fire (frame.actions.pencilTool);
    assertEquals (VisualCanvasPanel.FREEHAND_MODE, vcp.getMode());
    fire (frame.actions.penTool);
    assertEquals (VisualCanvasPanel.POLYGON_MODE, vcp.getMode());
    fire (frame.actions.addLine);
    assertEquals (VisualCanvasPanel.LINE_MODE, vcp.getMode());
    fire (frame.actions.handTool);
    assertEquals (TwistPreview.MOVE_MODE, vcp.getMode());
    fire (frame.actions.magnifyTool);
    assertEquals (TwistPreview.ZOOM_IN_MODE, vcp.getMode());
    // Besides the mode, the panel remembers which action chose it, which is how the matching tool
    // button is marked.
    assertEquals (frame.actions.magnifyTool, vcp.getAction());
    fire (frame.actions.arrowTool);
    assertEquals (VisualCanvasPanel.NO_MODE, vcp.getMode());
    fire (frame.actions.canvasTool);
    // The canvas tool makes the canvas itself the selected object.
    assertSame (canvas(), frame.getSelectionModel().getSelection()[0]);
  }

  @Test
  public void shapeToolsUseTheFillLastRecorded() throws Exception {
    fire (frame.actions.newDrawing);
    VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
    // Records a red fill under the key built from the shape class name. The shape tools read it
    // when they make the shape the panel will draw.
    frame.getDocumentEditor().set ("fill." + VisualShape.class.getName(), Color.red);
    fire (frame.actions.addCircle);
    assertEquals (VisualCanvasPanel.SHAPE_MODE, vcp.getMode());
    assertEquals (Color.red, ((VisualShape) vcp.getShape()).getFill());
    fire (frame.actions.addTriangle);
    assertEquals (Color.red, ((VisualShape) vcp.getShape()).getFill());
    fire (frame.actions.addRectangle);
    assertEquals (Color.red, ((VisualShape) vcp.getShape()).getFill());
  }

  @Test
  public void textToolAddsOneTextBox() throws Exception {
    // Same reason as in revertReadsTheSavedFileBack: an addText from another test must not fall
    // within the half-second window.
    Thread.sleep (600);
    fire (frame.actions.newDrawing);
    fire (frame.actions.addText);
    fire (frame.actions.addText);   // a repeat within half a second is dropped
    assertEquals (1, canvas().getRealChildCount());
    assertTrue (canvas().getChildAt (0) instanceof VisualTextBox);
  }

  @Test
  public void zoomItems() throws Exception {
    fire (frame.actions.newDrawing);
    VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
    // Zoom is reset to 100% first, so the next two steps are checked from a known start: 1.0 in to
    // 1.5, then back out to 1.0.
    click (frame.zoom100Item);
    assertEquals (1.0, vcp.getMagnification(), 0.001);
    click (frame.zoomInItem);
    assertEquals (1.5, vcp.getMagnification(), 0.001);
    click (frame.zoomOutItem);
    assertEquals (1.0, vcp.getMagnification(), 0.001);
  }

  @Test
  public void editCommandsAndUndo() throws Exception {
    newDrawingWithSquare();
    // Count trace: the square alone is 1, duplicate makes 2, delete removes the selection back to
    // 1, undo restores 2, and redo deletes again to 1.
    fire (frame.actions.duplicate);
    assertEquals (2, canvas().getRealChildCount());
    fire (frame.actions.delete);
    assertEquals (1, canvas().getRealChildCount());
    fire (frame.actions.undo);
    assertEquals (2, canvas().getRealChildCount());
    fire (frame.actions.redo);
    assertEquals (1, canvas().getRealChildCount());
    fire (frame.actions.selectAll);
    assertTrue (frame.getSelectionModel().getSelection().length >= 1);
    fire (frame.actions.copy);
    // The copy of the remaining shape is pasted back, giving 2. Cut then removes the selection,
    // giving 1, and unselect empties the selection.
    fire (frame.actions.paste);
    assertEquals (2, canvas().getRealChildCount());
    fire (frame.actions.cut);
    assertEquals (1, canvas().getRealChildCount());
    fire (frame.actions.unselect);
    assertEquals (0, frame.getSelectionModel().getSelection().length);
  }

  @Test
  public void fillEditorFillsTheSelection() throws Exception {
    final VisualShape s = newDrawingWithSquare();
    // Editors change shapes and Swing state, so they are called on the event thread. invokeAndWait
    // makes sure the fill is set before the assert.
    onEventThread (new Runnable() { public void run() {
      ((TwistFillableEditor) editor (TwistFillableEditor.class)).setFill (Color.blue);
    } });
    assertEquals (Color.blue, s.getFill());
  }

  /**
   * Returns the first object editor of the editing panel that is an instance of type. If none
   * matches, the test fails with the class name as message.
   */
  static Editor editor (Class type) {
    Editor[] editors = frame.getEditingPanel().getObjectEditors();
    for (int i = 0; i < editors.length; i++)
      if (type.isInstance (editors[i])) return editors[i];
    fail (type.getName());
    return null;
  }

  static void onEventThread (Runnable r) throws Exception {
    SwingUtilities.invokeAndWait (r);
  }

  @Test
  public void transparencyLockAndShadowEditorsChangeTheSelection() throws Exception {
    final VisualShape s = newDrawingWithSquare();
    onEventThread (new Runnable() { public void run() {
      ((TwistTransparencyEditor) editor (TwistTransparencyEditor.class)).setTransparency (0.5f, null);
      ((TwistShadowEditor) editor (TwistShadowEditor.class)).setShadowActive (true);
      ((TwistLockEditor) editor (TwistLockEditor.class)).setLocked (true);
    } });
    assertTrue (s.getAlpha() < 1f);
    assertTrue (s.isShadowActive());
    assertTrue (s.isLocked());
  }

  @Test
  public void flipEditorMirrorsTheSelection() throws Exception {
    VisualShape[] st = twoShapes();
    // The square spans x 10 to 110 and the second shape x 200 to 250, so before the flip s lies
    // left of t.
    VisualShape s = st[0], t = st[1];
    onEventThread (new Runnable() { public void run() {
      ((TwistFlippableEditor) editor (TwistFlippableEditor.class)).flipHorizontal();
    } });
    // the two shapes swap sides within their common bounds
    assertTrue (s.getBounds (false).getX() > t.getBounds (false).getX());
  }

  @Test
  public void gridAndDimensionsEditorsChangeTheCanvas() throws Exception {
    fire (frame.actions.newDrawing);
    // Selecting the canvas puts the canvas grid and dimensions editors into the editing panel,
    // where editor() can find them.
    fire (frame.actions.canvasTool);
    onEventThread (new Runnable() { public void run() {
      ((TwistCanvasGridEditor) editor (TwistCanvasGridEditor.class)).setGridVisible (true);
      ((TwistCanvasDimensionsEditor) editor (TwistCanvasDimensionsEditor.class)).setWidth (800, 0, false, false, null);
    } });
    assertTrue (canvas().isGridVisible());
    assertEquals (800, canvas().getWidth());
  }

  @Test
  public void gridSpacingIsLabelledInTheCanvasUnits() throws Exception {
    final SimpleDocumentManager dm = frame.getSimpleDocumentManager();
    final int count = dm.getDocumentEditorCount();
    fire (frame.actions.newDrawing);
    fire (frame.actions.canvasTool);
    // The editor is fetched on the test thread so the label check after the Runnable can use it.
    final TwistCanvasGridEditor grid = (TwistCanvasGridEditor) editor (TwistCanvasGridEditor.class);
    onEventThread (new Runnable() { public void run() {
      ((TwistCanvasDimensionsEditor) editor (TwistCanvasDimensionsEditor.class)).setUnits (1, 72);
      // updatePanel is called after the unit change so the grid panel's labels are rebuilt for the
      // new units.
      grid.updatePanel();
    } });
    assertEquals (1, canvas().getUnits());
    boolean inches = false;
    Component[] labels = grid.getPanel().getComponents();
    // Only direct children of the panel are checked, so the unit label must sit at the panel's top
    // level.
    for (int i = 0; i < labels.length; i++)
      if (labels[i] instanceof javax.swing.JLabel && "in".equals (((javax.swing.JLabel) labels[i]).getText())) inches = true;
    assertTrue (inches);
    // closed again, so the drawings of the later tests stay within the open document limit
    fire (frame.actions.closeDrawing);
    waitFor (new Condition() { public boolean holds() { return dm.getDocumentEditorCount() == count; } });
  }

  /** The new drawing's square and a second shape beside it, both selected. */
  static VisualShape[] twoShapes() throws Exception {
    final VisualShape s = newDrawingWithSquare();
    // The second shape spans x 200 to 250, clear of the square at 10 to 110. Both are selected, so
    // editors act on the pair.
    final VisualShape t = new VisualShape (new Rectangle2D.Float (200, 10, 50, 100), true);
    onEventThread (new Runnable() { public void run() {
      frame.add (t, 1, false, false);
      frame.getSelectionModel().setSelection (new Object[] { s, t });
    } });
    return new VisualShape[] { s, t };
  }

  @Test
  public void arrangeAndGroupThroughTheEditors() throws Exception {
    final VisualShape[] st = twoShapes();
    onEventThread (new Runnable() { public void run() {
      // Only the square is selected, so moveToFront moves just that shape. The front child is the
      // last one, index 1 of the two.
      frame.getSelectionModel().setSelection (new Object[] { st[0] });
      ((OrderEditor) editor (OrderEditor.class)).moveToFront();
    } });
    assertSame (st[0], canvas().getChildAt (1));
    onEventThread (new Runnable() { public void run() {
      // Grouping both shapes replaces them with one VisualGroup as the canvas's only real child.
      frame.getSelectionModel().setSelection (new Object[] { st[0], st[1] });
      ((GroupingEditor) editor (GroupingEditor.class)).group();
    } });
    assertEquals (1, canvas().getRealChildCount());
    assertTrue (canvas().getChildAt (0) instanceof VisualGroup);
  }

  @Test
  public void closeShapeEditorOpensTheOutline() throws Exception {
    final VisualShape s = newDrawingWithSquare();
    // The new square starts with a closed outline, so the false afterwards shows the editor's
    // change.
    assertTrue (s.isPathClosed (0));
    onEventThread (new Runnable() { public void run() {
      TwistCloseShapeEditor.setShapesClosed (false, frame.getDocumentEditor());
    } });
    assertFalse (s.isPathClosed (0));
  }

  @Test
  public void transformModesFromTheViewMenu() throws Exception {
    newDrawingWithSquare();
    // The transform controls are stored in the document editor under their key, which is where the
    // View menu items set their mode.
    VisualTransformControls controls = (VisualTransformControls)
      frame.getDocumentEditor().get (VisualTransformControls.VISUAL_TRANSFORM_CONTROLS_KEY, null);
    click (menuItem (frame.viewMenu, "Rotate"));
    assertEquals (VisualTransformControls.MODE_ROTATING, controls.getMode());
    click (menuItem (frame.viewMenu, "Skew"));
    assertEquals (VisualTransformControls.MODE_SHEARING, controls.getMode());
    click (menuItem (frame.viewMenu, "Scale"));
    assertEquals (VisualTransformControls.MODE_SCALING, controls.getMode());
  }

  /**
   * Searches depth first, checking each item's text and then descending into submenus. getItem
   * gives null for entries that are not menu items, such as separators, hence the null check.
   */
  static AbstractButton menuItem (javax.swing.JMenu menu, String text) {
    for (int i = 0; i < menu.getItemCount(); i++) {
      javax.swing.JMenuItem item = menu.getItem (i);
      if (item != null && text.equals (item.getText())) return item;
      if (item instanceof javax.swing.JMenu) {
        AbstractButton b = menuItem ((javax.swing.JMenu) item, text);
        if (b != null) return b;
      }
    }
    fail (text);
    return null;
  }

  @Test
  public void extraShapePickedFromThePopupIsACopy() throws Exception {
    fire (frame.actions.newDrawing);
    final VisualShape shape = new VisualShape (new Rectangle2D.Float (0, 0, 40, 40), true);
    // The green fill is recorded before the thumbnail is picked, so the copy the panel draws with
    // should carry it.
    frame.getDocumentEditor().set ("fill." + VisualShape.class.getName(), Color.green);
    onEventThread (new Runnable() { public void run() {
      // Choosing index 0 in the extra shapes list switches the panel to shape mode with a copy of
      // the chosen shape, not the shape itself. The assertNotSame checks that.
      frame.tools.extraShapesThumbs.setVisualMembers (new VisualMember[] { shape });
      frame.tools.extraShapesThumbs.getSelectionModel().setSelectedIndex (0);
    } });
    VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
    assertEquals (VisualCanvasPanel.SHAPE_MODE, vcp.getMode());
    assertNotSame (shape, vcp.getShape());
    assertEquals (Color.green, ((VisualShape) vcp.getShape()).getFill());
  }

  @Test
  public void printedPageShowsTheDrawing() throws Exception {
    VisualShape s = newDrawingWithSquare();
    s.setFill (Color.red);
    Print print = new Print (new Paintable[] { frame.getCanvas() });
    // 612 by 792 matches the default Paper of PageFormat, letter size in points. The page is
    // painted white first, so any red pixel can only come from the drawing.
    BufferedImage page = new BufferedImage (612, 792, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = page.createGraphics();
    g.setColor (Color.white);
    g.fillRect (0, 0, 612, 792);
    assertEquals (Printable.PAGE_EXISTS, print.print (g, new PageFormat(), 0));
    g.dispose();
    int red = 0;
    // Checking every third pixel in each direction is enough to hit a 100 point red square.
    for (int x = 0; x < 612; x += 3)
      for (int y = 0; y < 792; y += 3)
        if (page.getRGB (x, y) == Color.red.getRGB()) red++;
    assertTrue (red > 0);
    // One drawing fits on one page, so page index 1 must report NO_SUCH_PAGE.
    assertEquals (Printable.NO_SUCH_PAGE, print.print (page.createGraphics(), new PageFormat(), 1));
  }

  @Test
  public void printedGridShowsEveryCell() throws Exception {
    // A fixed 50 by 50 red cell, so where each cell lands on the page is predictable.
    class Square implements Paintable, com.t4l.awt.HasBounds {
      public int getWidth() { return 50; }
      public int getHeight() { return 50; }
      public void paint (java.awt.Graphics g, boolean b) { g.setColor (Color.red); g.fillRect (0, 0, 50, 50); }
      public Rectangle2D getBounds() { return new Rectangle2D.Float (0, 0, 50, 50); }
      public java.awt.geom.Point2D getCenter() { return new java.awt.geom.Point2D.Float (25, 25); }
    }
    Print print = new Print (new Paintable[] { new Square(), new Square() });
    // Two columns put the two cells side by side on one row.
    print.setColumns (2);
    BufferedImage page = new BufferedImage (612, 792, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = page.createGraphics();
    assertEquals (Printable.PAGE_EXISTS, print.print (g, new PageFormat(), 0));
    g.dispose();
    // the cells start at the left margin and half way across the imageable width
    assertEquals (Color.red.getRGB(), page.getRGB (90, 90));
    assertEquals (Color.red.getRGB(), page.getRGB (320, 90));
  }

  @Test
  public void preferencesDialogSavesItsSettings() throws Exception {
    // invokeLater lets the test thread go on to find and answer the dialog while showPreferences
    // runs.
    SwingUtilities.invokeLater (new Runnable() {
      public void run() {
        frame.showPreferences();
      }
    });
    final JDialog[] dialog = new JDialog[1];
    // The dialog is recognized by its localized title, since other dialogs may be showing too.
    waitFor (new Condition() { public boolean holds() {
      Window[] w = Window.getWindows();
      for (int i = 0; i < w.length; i++)
        if (w[i] instanceof JDialog && w[i].isShowing()
            && TwistFrame.strings.get ("WINDOW_PREFERENCES_TITLE").equals (((JDialog) w[i]).getTitle()))
          dialog[0] = (JDialog) w[i];
      return dialog[0] != null;
    } });
    // The stored value is read before the click so the test can expect its opposite, whatever an
    // earlier run left stored.
    boolean colored = PreferenceManager.roaming.getBoolean ("coloredControls", true);
    click (findButton (dialog[0], "Colored handles"));
    AbstractButton ok = findButton (dialog[0], "OK");
    assertNotNull (ok);
    click (ok);
    waitFor (new Condition() { public boolean holds() { return !dialog[0].isShowing(); } });
    assertEquals (!colored, PreferenceManager.roaming.getBoolean ("coloredControls", true));
  }

  /**
   * Searches the component tree depth first for a button with exactly this text. Returns null when
   * there is none, so callers must cope with null.
   */
  static AbstractButton findButton (Container c, String text) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component child = c.getComponent (i);
      if (child instanceof AbstractButton && text.equals (((AbstractButton) child).getText()))
        return (AbstractButton) child;
      if (child instanceof Container) {
        AbstractButton b = findButton ((Container) child, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  @Test
  public void everyActionHasAName() throws Exception {
    // getFields gives only public fields, and isAssignableFrom also admits fields whose type is a
    // subclass of AbstractAction. The field name is the failure message.
    java.lang.reflect.Field[] fields = TwistActions.class.getFields();
    for (int i = 0; i < fields.length; i++)
      if (AbstractAction.class.isAssignableFrom (fields[i].getType())) {
        AbstractAction a = (AbstractAction) fields[i].get (frame.actions);
        assertNotNull (fields[i].getName(), a.getValue (AbstractAction.NAME));
      }
  }

  /** The first showing window that is, or holds, a component of the given type. */
  static Window waitForShowing (final Class type) throws Exception {
    // Each match overwrites found, so if several showing windows match, the one latest in
    // getWindows order is returned.
    final Window[] found = new Window[1];
    waitFor (new Condition() { public boolean holds() {
      Window[] w = Window.getWindows();
      for (int i = 0; i < w.length; i++)
        if (w[i].isShowing() && (type.isInstance (w[i]) || find (w[i], type) != null)) found[0] = w[i];
      return found[0] != null;
    } });
    return found[0];
  }

  /**
   * Depth-first search returning the first component that is an instance of type, or null.
   */
  static Component find (Container c, Class type) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component child = c.getComponent (i);
      if (type.isInstance (child)) return child;
      if (child instanceof Container && find ((Container) child, type) != null)
        return find ((Container) child, type);
    }
    return null;
  }

  /** Picks the file in the file dialog the program shows next. */
  static void chooseFile (final File file) throws Exception {
    // Waits until a window holding a file chooser is showing, then uses that chooser.
    final JFileChooser chooser = (JFileChooser) find (waitForShowing (JFileChooser.class), JFileChooser.class);
    onEventThread (new Runnable() { public void run() {
      // Setting the file and approving it on the event thread does what a user choosing the file
      // and pressing the approve button would do.
      chooser.setSelectedFile (file);
      chooser.approveSelection();
    } });
  }

  /** A path in a new folder where no file is yet. */
  static File newFile (String name) throws Exception {
    // As in makeFrame, the reserved temp name is turned into an empty directory, so the returned
    // path names a file that does not yet exist.
    File dir = File.createTempFile ("twist", "dir");
    dir.delete();
    dir.mkdirs();
    dir.deleteOnExit();
    File file = new File (dir, name);
    // Registered after its folder, so at exit the file is deleted before the folder.
    file.deleteOnExit();
    return file;
  }

  @Test
  public void saveAsTiesTheDrawingToTheNewFile() throws Exception {
    newDrawingWithSquare();
    final TwistFrame.TwistFileDocumentEditor docEditor =
      (TwistFrame.TwistFileDocumentEditor) frame.getDocumentEditor();
    final File file = newFile ("drawing.twi");
    fireDialog (frame.actions.saveDrawingAs);
    chooseFile (file);
    waitFor (new Condition() { public boolean holds() { return !docEditor.isDirty() && file.length() > 0; } });
    assertEquals (file, docEditor.getSavedFile());
    // Revert is only useful once the drawing is tied to a file, so its enabled state shows that
    // the tie took.
    assertTrue (frame.actions.revert.isEnabled());
  }

  @Test
  public void failedSaveIsShownToTheUser() throws Exception {
    final SimpleDocumentManager dm = frame.getSimpleDocumentManager();
    final int count = dm.getDocumentEditorCount();
    fire (frame.actions.newDrawing);
    // The new drawing has no saved file, so saving it asks for one through the file chooser
    // answered below.
    fireDialog (frame.actions.saveDrawing);
    // a folder that is not there cannot be written to
    chooseFile (new File (newFile ("missing"), "drawing.twi"));
    dismissSaveError();
    fire (frame.actions.closeDrawing);
    waitFor (new Condition() { public boolean holds() { return dm.getDocumentEditorCount() == count; } });

    // saving a changed drawing as it is closed fails the same way, and the drawing stays open
    newDrawingWithSquare();
    // The square makes the drawing dirty, so closing it first asks whether to save. Yes leads to
    // the file chooser.
    fireDialog (frame.actions.closeDrawing);
    click (findButton (waitForShowing (JDialog.class), "Yes"));
    chooseFile (new File (newFile ("missing"), "drawing.twi"));
    dismissSaveError();
    // The failed save keeps the drawing open: the count stays one above the start.
    assertEquals (count + 1, dm.getDocumentEditorCount());
    fireDialog (frame.actions.closeDrawing);
    // No discards the changes, so this time the close goes through and the count returns to its
    // starting value.
    click (findButton (waitForShowing (JDialog.class), "No"));
    waitFor (new Condition() { public boolean holds() { return dm.getDocumentEditorCount() == count; } });
  }

  /** Waits for the dialog that tells the drawing could not be saved, and clicks its OK. */
  static void dismissSaveError() throws Exception {
    final JDialog[] dialog = new JDialog[1];
    waitFor (new Condition() { public boolean holds() {
      Window[] w = Window.getWindows();
      for (int i = 0; i < w.length; i++) {
        // Save error dialogs are recognized by a text box whose text ends with the failure
        // sentence, not by their title.
        Component text = w[i] instanceof JDialog && w[i].isShowing() ? find (w[i], SimpleTextBoxComponent.class) : null;
        if (text != null && ((SimpleTextBoxComponent) text).getTextBox().getText().endsWith ("could not be saved."))
          dialog[0] = (JDialog) w[i];
      }
      return dialog[0] != null;
    } });
    click (findButton (dialog[0], "OK"));
    waitFor (new Condition() { public boolean holds() { return !dialog[0].isShowing(); } });
  }

  @Test
  public void imageFromAFileIsAdded() throws Exception {
    fire (frame.actions.newDrawing);
    File file = newFile ("red.png");
    // A 30 by 20 image is written as PNG. The width check below shows it was read at its own size.
    BufferedImage image = new BufferedImage (30, 20, BufferedImage.TYPE_INT_RGB);
    ImageIO.write (image, "png", file);
    fireDialog (frame.actions.addImageFile);
    chooseFile (file);
    waitFor (new Condition() { public boolean holds() { return canvas().getRealChildCount() == 1; } });
    assertTrue (canvas().getChildAt (0) instanceof VisualImage);
    assertEquals (30, ((VisualImage) canvas().getChildAt (0)).getWidth());
  }

  @Test
  public void exportDialogWritesAReadableImage() throws Exception {
    newDrawingWithSquare();
    fireDialog (frame.actions.exportDrawing);
    ExportDialog dialog = (ExportDialog) waitForShowing (ExportDialog.class);
    // The Export button of the export dialog opens a file chooser for where to write.
    click (findButton (dialog, "Export"));
    final File file = newFile ("drawing");
    chooseFile (file);
    final File dir = file.getParentFile();
    // The folder is new and empty, so exactly one non-empty file means the export was written,
    // whatever name and extension the dialog gave it. The re-enabled export button shows the
    // export has finished.
    waitFor (new Condition() { public boolean holds() {
      File[] f = dir.listFiles();
      return f.length == 1 && f[0].length() > 0 && frame.exportButton.isEnabled();
    } });
    File image = dir.listFiles()[0];
    image.deleteOnExit();
    BufferedImage read = ImageIO.read (image);
    assertNotNull (image.getName(), read);
    // The image written from the dialog is compared with the canvas size in width only.
    assertEquals (canvas().getWidth(), read.getWidth());
  }

  @Test
  public void proxyPreferencesDialogOpens() throws Exception {
    fire (frame.actions.newDrawing);
    // Same 850 ms wait as fireDialog, but the action is queued with invokeLater so the test can
    // find and cancel the dialog it opens.
    Thread.sleep (850);
    SwingUtilities.invokeLater (new Runnable() { public void run() {
      frame.actions.proxyPreferences.actionPerformed (new ActionEvent (frame.actions.proxyPreferences, 0, "test"));
    } });
    final JDialog[] dialog = new JDialog[1];
    waitFor (new Condition() { public boolean holds() {
      Window[] w = Window.getWindows();
      for (int i = 0; i < w.length; i++)
        if (w[i] instanceof JDialog && w[i].isShowing()
            && TwistFrame.strings.get ("WINDOW_PROXY_PREFERENCES_TITLE").equals (((JDialog) w[i]).getTitle()))
          dialog[0] = (JDialog) w[i];
      return dialog[0] != null;
    } });
    click (findButton (dialog[0], "Cancel"));
    waitFor (new Condition() { public boolean holds() { return !dialog[0].isShowing(); } });
  }

  /** The button of this text in the panel of one of the editors. */
  static AbstractButton editorButton (String text) {
    // Editors without a panel are skipped. The first editor whose panel holds a button with this
    // text wins, and the test fails if none does.
    Editor[] editors = frame.getEditingPanel().getObjectEditors();
    for (int i = 0; i < editors.length; i++) {
      AbstractButton b = editors[i].getPanel() == null ? null : findButton (editors[i].getPanel(), text);
      if (b != null) return b;
    }
    fail (text);
    return null;
  }

  @Test
  public void strokeEditorTurnsTheSelectedBorderOn() throws Exception {
    VisualShape s = newDrawingWithSquare();
    boolean active = s.isStrokeActive();
    // The stroke button is found by its localized label and toggles the border, so the result is
    // checked against the state before the click.
    click (editorButton (Twist.editorStrings.get ("STROKE_LABEL")));
    assertEquals (!active, s.isStrokeActive());
  }

  @Test
  public void fontEditorMakesTheSelectedTextBold() throws Exception {
    fire (frame.actions.newDrawing);
    final VisualTextBox t = new VisualTextBox ("text", true);
    onEventThread (new Runnable() { public void run() {
      frame.add (t, 1, false, false);
      frame.getSelectionModel().setSelection (new Object[] { t });
    } });
    assertFalse (t.getFont().isBold());
    click (editorButton (Twist.editorStrings.get ("FONT_BOLD_BUTTON")));
    assertTrue (t.getFont().isBold());
  }

  /** Two text boxes added to the current drawing, the second bold, both selected. */
  static VisualTextBox[] twoSelectedTextBoxes() throws Exception {
    // Mixed fonts in the selection mean a cancelled font dialog must leave each text box's own
    // font alone, not apply one font to both.
    final VisualTextBox[] t = { new VisualTextBox ("plain", true), new VisualTextBox ("bold", true) };
    t[1].setFontBold (true);
    onEventThread (new Runnable() { public void run() {
      frame.add (t[0], 1, false, false);
      frame.add (t[1], 1, false, false);
      frame.getSelectionModel().setSelection (new Object[] { t[0], t[1] });
    } });
    return t;
  }

  /** Chooses the item, which opens the font dialog, and cancels that dialog. */
  static void cancelFontDialog (final AbstractButton item) throws Exception {
    final boolean[] done = { false };
    // The click runs later on the event thread because it opens the font dialog, and the test
    // thread must stay free to press Cancel. done turns true only once doClick has returned.
    SwingUtilities.invokeLater (new Runnable() { public void run() { item.doClick(); done[0] = true; } });
    Window dialog = waitForShowing (FontChooser.class);
    click (findButton (dialog, "Cancel"));
    waitFor (new Condition() { public boolean holds() { return done[0]; } });
    assertFalse (dialog.isShowing());
  }

  @Test
  public void cancelledFontDialogFromTheMenuKeepsTheFonts() throws Exception {
    VisualTextBox[] t = twoSelectedTextBoxes();
    // The font item is looked up by its localized label inside the object menu's popup.
    cancelFontDialog (findButton (frame.getObjectMenu().getPopupMenu(), Editor.strings.getString ("FontEditor.FontMenu")));
    assertFalse (t[0].getFont().isBold());
    assertTrue (t[1].getFont().isBold());
  }

  @Test
  public void cancelledFontDialogFromTheContextualMenuKeepsTheFonts() throws Exception {
    final VisualTextBox[] t = twoSelectedTextBoxes();
    final JPopupMenu menu = new JPopupMenu();
    onEventThread (new Runnable() { public void run() {
      ((FontEditor) frame.getDocumentManager().get (FontEditor.FONT_EDITOR_KEY, null)).updateContextualMenu (menu, t[1]);
    } });
    cancelFontDialog (findButton (menu, Editor.strings.getString ("FontEditor.FontMenu")));
    assertFalse (t[0].getFont().isBold());
    assertTrue (t[1].getFont().isBold());
  }

  /** Reloading the page options after a cancelled change fits the stored page again. */
  @Test
  public void pageOptionsReloadTheFitScaleOfTheStoredPage() throws Exception {
    // Portrait with scale to fit is stored first, so the dialog opens with the scale fitted to a
    // portrait page.
    PreferenceManager.roaming.setInt (Print.ORIENTATION, PageFormat.PORTRAIT);
    PreferenceManager.roaming.setBoolean (Print.SCALETOFITPAGE, true);
    final PrintPageDialog[] dialog = new PrintPageDialog[1];
    final VisualCanvas page = new VisualCanvas (Color.white, 640, 480);
    onEventThread (new Runnable() { public void run() {
      dialog[0] = new PrintPageDialog (frame);
      dialog[0].setPaintable (page);
    } });
    IntegerPanel scale = (IntegerPanel) find (dialog[0], IntegerPanel.class);
    int portrait = scale.getInt();
    // A 640 by 480 page fits a landscape page at a different scale than a portrait one, so the
    // scale value changes.
    click (findButton (dialog[0], "Landscape"));
    assertTrue (portrait != scale.getInt());
    click (findButton (dialog[0], "Cancel"));
    onEventThread (new Runnable() { public void run() {
      // After Cancel, setPaintable reloads the options from the stored settings, which still say
      // portrait, so the fitted scale returns to its first value.
      dialog[0].setPaintable (page);
    } });
    assertEquals (portrait, scale.getInt());
    // The dialog is never shown, but it is disposed so its window does not stay in
    // Window.getWindows for later searches.
    dialog[0].dispose();
  }

  @Test
  public void pageOptionsStoreTheOrientation() throws Exception {
    newDrawingWithSquare();
    // The opposite orientation is chosen below, so the check holds whatever an earlier run stored.
    // LANDSCAPE is only the fallback when nothing is stored.
    final int before = PreferenceManager.roaming.getInt (Print.ORIENTATION, PageFormat.LANDSCAPE);
    Thread.sleep (850);
    SwingUtilities.invokeLater (new Runnable() { public void run() {
      frame.actions.pageOptions.actionPerformed (new ActionEvent (frame.actions.pageOptions, 0, "test"));
    } });
    final Window dialog = waitForShowing (PrintPageDialog.class);
    click (findButton (dialog, before == PageFormat.PORTRAIT ? "Landscape" : "Portrait"));
    click (findButton (dialog, "OK"));
    waitFor (new Condition() { public boolean holds() { return !dialog.isShowing(); } });
    assertEquals (before == PageFormat.PORTRAIT ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT,
      PreferenceManager.roaming.getInt (Print.ORIENTATION, -1));
  }

  /**
   * A print service that draws each page the printer job hands it into an image, in place of a
   * printer.
   */
  static PrintService imagePrinter (final List pages) {
    // The array lets the handler return the service proxy from getPrintService before that proxy
    // has been assigned.
    final PrintService[] service = new PrintService[1];
    InvocationHandler h = new InvocationHandler() {
      public Object invoke (Object proxy, Method m, Object[] args) throws Exception {
        String n = m.getName();
        // equals compares identity and hashCode is constant, which keeps the two consistent for
        // every proxy this handler serves.
        if (n.equals ("equals")) return Boolean.valueOf (proxy == args[0]);
        if (n.equals ("hashCode")) return Integer.valueOf (1);
        if (n.equals ("getName") || n.equals ("toString")) return "Image printer";
        if (n.equals ("isDocFlavorSupported")) return Boolean.TRUE;
        if (n.equals ("getSupportedDocFlavors"))
          return new DocFlavor[] { DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE };
        if (n.equals ("getAttributes")) return new HashPrintServiceAttributeSet();
        // The print job is a proxy with this same handler, so the job's print call reaches the
        // branch below and its getPrintService returns the service proxy.
        if (n.equals ("createPrintJob")) return Proxy.newProxyInstance (null, new Class[] { DocPrintJob.class }, this);
        if (n.equals ("getPrintService")) return service[0];
        if (n.equals ("print")) {
          Pageable book = (Pageable) ((Doc) args[0]).getPrintData();
          // Renders at most 10 pages, each on a white image the size of its page format truncated
          // to whole points. It stops at the first NO_SUCH_PAGE, which is not kept.
          for (int i = 0; i < 10; i++) {
            PageFormat f = book.getPageFormat (i);
            BufferedImage page = new BufferedImage ((int) f.getWidth(), (int) f.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = page.createGraphics();
            g.setColor (Color.white);
            g.fillRect (0, 0, page.getWidth(), page.getHeight());
            int result = book.getPrintable (i).print (g, f, i);
            g.dispose();
            if (result == Printable.NO_SUCH_PAGE) break;
            pages.add (page);
          }
          // Boolean.TRUE marks the end of the job, so a test can wait for it and then count the
          // page images before it.
          pages.add (Boolean.TRUE);
          return null;
        }
        // Any other call gets false, an empty array or null, depending on its return type.
        if (m.getReturnType() == boolean.class) return Boolean.FALSE;
        if (m.getReturnType().isArray()) return java.lang.reflect.Array.newInstance (m.getReturnType().getComponentType(), 0);
        return null;
      }
    };
    service[0] = (PrintService) Proxy.newProxyInstance (null, new Class[] { PrintService.class }, h);
    return service[0];
  }

  @Test
  public void printRendersTheDrawingOnOnePage() throws Exception {
    VisualShape s = newDrawingWithSquare();
    s.setFill (Color.red);
    final List pages = new Vector();
    // Registering the service lets the print dialog's service lookup list it.
    PrintServiceLookup.registerService (imagePrinter (pages));
    fireDialog (frame.actions.print);
    final Window[] dialog = new Window[1];
    waitFor (new Condition() { public boolean holds() {
      Window[] w = Window.getWindows();
      for (int i = 0; i < w.length; i++)
        if (w[i] instanceof java.awt.Dialog && w[i].isShowing() && findButton (w[i], "Print") != null)
          dialog[0] = w[i];
      return dialog[0] != null;
    } });
    click (findButton ((Container) dialog[0], "Print"));
    waitFor (new Condition() { public boolean holds() { return pages.contains (Boolean.TRUE); } });
    // Two entries are one page image plus the end marker, so the drawing printed on exactly one
    // page.
    assertEquals (2, pages.size());
    BufferedImage page = (BufferedImage) pages.get (0);
    int red = 0;
    // Every second pixel in each direction is checked, which is enough to find the red square on
    // the page.
    for (int x = 0; x < page.getWidth(); x += 2)
      for (int y = 0; y < page.getHeight(); y += 2)
        if (page.getRGB (x, y) == Color.red.getRGB()) red++;
    assertTrue (red > 0);
  }
}
