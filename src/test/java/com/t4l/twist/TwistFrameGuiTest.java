package com.t4l.twist;

import static org.junit.Assert.*;

import com.t4l.doc.SimpleDocumentManager;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Paintable;
import com.t4l.awt.Patterns;
import com.t4l.editor.Editor;
import com.t4l.editor.GroupingEditor;
import com.t4l.editor.OrderEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print;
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
import java.awt.print.Printable;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the jobs of the drawing program through its main window.
 */
public class TwistFrameGuiTest {
  static TwistFrame frame;

  @BeforeClass
  public static void makeFrame() throws Exception {
    Twist.editorStrings = new Strings ("com/t4l/twist/editor/Editors");
    Twist.strings = new Strings ("com/t4l/twist/resources/Main");
    // the media folders the program looks for beside itself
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
    System.setProperty ("user.dir", media.getPath());
    // what Twist.main prepares before it builds the window
    ImageUtilities.initialize (false);
    FileManager.initialize ("Twist tmp.log");
    MiscIO.initialize();
    Patterns.initialize();
    CoolShapes.initialize();
    System.setProperty ("user.dir", dir);
    SwingUtilities.invokeAndWait (new Runnable() {
      public void run() {
        frame = new TwistFrame (null);
        frame.setVisible (true);
      }
    });
  }

  static void fire (final AbstractAction action) throws Exception {
    SwingUtilities.invokeAndWait (new Runnable() {
      public void run() {
        action.actionPerformed (new ActionEvent (action, 0, "test"));
      }
    });
  }

  static void click (final AbstractButton button) throws Exception {
    SwingUtilities.invokeAndWait (new Runnable() {
      public void run() {
        button.doClick();
      }
    });
  }

  interface Condition { boolean holds(); }

  static void waitFor (Condition c) throws Exception {
    for (int i = 0; i < 400 && !c.holds(); i++) {
      Thread.sleep (25);
      SwingUtilities.invokeAndWait (new Runnable() { public void run() {} });
    }
    assertTrue (c.holds());
  }

  /** A new drawing holding one 100 by 100 square, selected. */
  static VisualShape newDrawingWithSquare() throws Exception {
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
    final SimpleDocumentManager dm = frame.getSimpleDocumentManager();
    final int count = dm.getDocumentEditorCount();
    fire (frame.actions.newDrawing);
    assertEquals (count + 1, dm.getDocumentEditorCount());
    assertNotNull (frame.getCanvas());
    assertTrue (frame.getVisualCanvasPanel() instanceof TwistPreview);
    fire (frame.actions.closeDrawing);
    waitFor (new Condition() { public boolean holds() { return dm.getDocumentEditorCount() == count; } });
  }

  /** Saves the current drawing to a new file through the save action. */
  static File save() throws Exception {
    final File file = File.createTempFile ("twist", ".twi");
    file.deleteOnExit();
    final TwistFrame.TwistFileDocumentEditor docEditor =
      (TwistFrame.TwistFileDocumentEditor) frame.getDocumentEditor();
    docEditor.setSavedFile (file);
    fire (frame.actions.saveDrawing);
    waitFor (new Condition() { public boolean holds() { return !docEditor.isDirty() && file.length() > 0; } });
    return file;
  }

  @Test
  public void savedDrawingOpensAgainEqual() throws Exception {
    newDrawingWithSquare();
    File file = save();
    VisualCanvas saved = (VisualCanvas) frame.parse (file, null, false);
    assertEquals (canvas().getWidth(), saved.getWidth());
    assertEquals (canvas().getHeight(), saved.getHeight());
    assertEquals (1, saved.getRealChildCount());
    assertTrue (saved.getChildAt (0) instanceof VisualShape);

    // closed and opened again, the drawing comes back in a new tab
    final SimpleDocumentManager dm = frame.getSimpleDocumentManager();
    final int count = dm.getDocumentEditorCount();
    fire (frame.actions.closeDrawing);
    waitFor (new Condition() { public boolean holds() { return dm.getDocumentEditorCount() == count - 1; } });
    frame.openDocument (file);
    waitFor (new Condition() { public boolean holds() { return dm.getDocumentEditorCount() == count; } });
    waitFor (new Condition() { public boolean holds() { return canvas() != null && canvas().getRealChildCount() == 1; } });
    assertEquals (file, ((TwistFrame.TwistFileDocumentEditor) frame.getDocumentEditor()).getSavedFile());
  }

  @Test
  public void revertReadsTheSavedFileBack() throws Exception {
    newDrawingWithSquare();
    save();
    Thread.sleep (600);
    fire (frame.actions.addText);
    assertEquals (2, canvas().getRealChildCount());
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
    assertEquals (frame.actions.magnifyTool, vcp.getAction());
    fire (frame.actions.arrowTool);
    assertEquals (VisualCanvasPanel.NO_MODE, vcp.getMode());
    fire (frame.actions.canvasTool);
    assertSame (canvas(), frame.getSelectionModel().getSelection()[0]);
  }

  @Test
  public void shapeToolsUseTheFillLastRecorded() throws Exception {
    fire (frame.actions.newDrawing);
    VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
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
    onEventThread (new Runnable() { public void run() {
      ((TwistFillableEditor) editor (TwistFillableEditor.class)).setFill (Color.blue);
    } });
    assertEquals (Color.blue, s.getFill());
  }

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
    fire (frame.actions.canvasTool);
    onEventThread (new Runnable() { public void run() {
      ((TwistCanvasGridEditor) editor (TwistCanvasGridEditor.class)).setGridVisible (true);
      ((TwistCanvasDimensionsEditor) editor (TwistCanvasDimensionsEditor.class)).setWidth (800, 0, false, false, null);
    } });
    assertTrue (canvas().isGridVisible());
    assertEquals (800, canvas().getWidth());
  }

  /** The new drawing's square and a second shape beside it, both selected. */
  static VisualShape[] twoShapes() throws Exception {
    final VisualShape s = newDrawingWithSquare();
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
      frame.getSelectionModel().setSelection (new Object[] { st[0] });
      ((OrderEditor) editor (OrderEditor.class)).moveToFront();
    } });
    assertSame (st[0], canvas().getChildAt (1));
    onEventThread (new Runnable() { public void run() {
      frame.getSelectionModel().setSelection (new Object[] { st[0], st[1] });
      ((GroupingEditor) editor (GroupingEditor.class)).group();
    } });
    assertEquals (1, canvas().getRealChildCount());
    assertTrue (canvas().getChildAt (0) instanceof VisualGroup);
  }

  @Test
  public void closeShapeEditorOpensTheOutline() throws Exception {
    final VisualShape s = newDrawingWithSquare();
    assertTrue (s.isPathClosed (0));
    onEventThread (new Runnable() { public void run() {
      TwistCloseShapeEditor.setShapesClosed (false, frame.getDocumentEditor());
    } });
    assertFalse (s.isPathClosed (0));
  }

  @Test
  public void transformModesFromTheViewMenu() throws Exception {
    newDrawingWithSquare();
    VisualTransformControls controls = (VisualTransformControls)
      frame.getDocumentEditor().get (VisualTransformControls.VISUAL_TRANSFORM_CONTROLS_KEY, null);
    click (menuItem (frame.viewMenu, "Rotate"));
    assertEquals (VisualTransformControls.MODE_ROTATING, controls.getMode());
    click (menuItem (frame.viewMenu, "Skew"));
    assertEquals (VisualTransformControls.MODE_SHEARING, controls.getMode());
    click (menuItem (frame.viewMenu, "Scale"));
    assertEquals (VisualTransformControls.MODE_SCALING, controls.getMode());
  }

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
    frame.getDocumentEditor().set ("fill." + VisualShape.class.getName(), Color.green);
    onEventThread (new Runnable() { public void run() {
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
    BufferedImage page = new BufferedImage (612, 792, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = page.createGraphics();
    g.setColor (Color.white);
    g.fillRect (0, 0, 612, 792);
    assertEquals (Printable.PAGE_EXISTS, print.print (g, new PageFormat(), 0));
    g.dispose();
    int red = 0;
    for (int x = 0; x < 612; x += 3)
      for (int y = 0; y < 792; y += 3)
        if (page.getRGB (x, y) == Color.red.getRGB()) red++;
    assertTrue (red > 0);
    assertEquals (Printable.NO_SUCH_PAGE, print.print (page.createGraphics(), new PageFormat(), 1));
  }

  @Test
  public void preferencesDialogSavesItsSettings() throws Exception {
    SwingUtilities.invokeLater (new Runnable() {
      public void run() {
        frame.showPreferences();
      }
    });
    final JDialog[] dialog = new JDialog[1];
    waitFor (new Condition() { public boolean holds() {
      Window[] w = Window.getWindows();
      for (int i = 0; i < w.length; i++)
        if (w[i] instanceof JDialog && w[i].isShowing()
            && TwistFrame.strings.get ("WINDOW_PREFERENCES_TITLE").equals (((JDialog) w[i]).getTitle()))
          dialog[0] = (JDialog) w[i];
      return dialog[0] != null;
    } });
    boolean colored = PreferenceManager.roaming.getBoolean ("coloredControls", true);
    click (findButton (dialog[0], "Colored handles"));
    AbstractButton ok = findButton (dialog[0], "OK");
    assertNotNull (ok);
    click (ok);
    waitFor (new Condition() { public boolean holds() { return !dialog[0].isShowing(); } });
    assertEquals (!colored, PreferenceManager.roaming.getBoolean ("coloredControls", true));
  }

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
    java.lang.reflect.Field[] fields = TwistActions.class.getFields();
    for (int i = 0; i < fields.length; i++)
      if (AbstractAction.class.isAssignableFrom (fields[i].getType())) {
        AbstractAction a = (AbstractAction) fields[i].get (frame.actions);
        assertNotNull (fields[i].getName(), a.getValue (AbstractAction.NAME));
      }
  }
}
