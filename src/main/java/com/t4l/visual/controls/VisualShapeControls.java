/*
 * Lets the user edit the nodes of vector shapes on a canvas. It paints square node handles, and
 * for the selected node two triangular curve handles joined by a connector, all laid out in screen
 * pixels. Pointer and key input is hit-tested against these handles and becomes undoable
 * SetPointAction, AddPointAction, RemovePointAction and SetJointAction objects run through the
 * document editor's action manager. The selected and hovered node, the cached spline mode and the
 * triangle shapes are fields shared by painting, hit-testing and bounds code. A press picks the
 * node and records a grab offset that later drags rely on, and controls go inactive while a
 * consumed press is held.
 */
package com.t4l.visual.controls;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Guides;
import com.t4l.awt.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Transform;
import com.t4l.awt.Vectorizer;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.AddPointAction;
import com.t4l.visual.action.RemovePointAction;
import com.t4l.visual.action.SetJointAction;
import com.t4l.visual.action.SetPointAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Each instance keeps its own node selection for the one panel and editor given to the
 * constructor, but the palette, handle size and add-point switch are static and shared by all
 * instances.
 */
public class VisualShapeControls extends VisualComponentControls
{

  /**
   * Returns an adjusted rectangle such that all the control points are included.
   * Does useful work only for VisualShapes.
   */
  public Rectangle2D getAdjacentControlBounds(Rectangle2D original, VisualComponent c, Transform filterTransform)
  {
    // Inactive controls draw no handles, so the bounds are returned unchanged.
    if (!isActive()) return original;
    if (c instanceof VisualShape)
    {
      VisualShape s = (VisualShape) c;
      // Only selected shapes contribute handle boxes here; a merely hovered shape leaves the
      // bounds as given.
      if (s.isSelected() == false) return original;
      
      // tempR is an integer Rectangle, so setRect below rounds each handle box outward to whole
      // pixels.
      Rectangle2D tempR = new Rectangle();
      Point2D p = new Point2D.Float();
      for (int a = 0; a < s.getPathCount(); a++)
      {
        for (int b = 0; b < s.getPointCount(a); b++)
        {
          // Arguments are point index, then path index; p is reused as the output point to avoid
          // allocating one per node.
          p = s.getPoint(b, a, p);
          // The filter transform acts on the shape-space point before it is mapped to screen
          // space, so the boxes match where a filtered rendering draws the node.
          if (filterTransform != null) p = filterTransform.transform(p, null);
          p = vcp.transformToScreen(p);
          // The box is centred on the node: with pointWidth 6 and a node at screen (100, 50), the
          // box is (97, 47, 6, 6).
          tempR.setRect(p.getX() - pointWidth / 2f, p.getY() - pointWidth / 2f, pointWidth, pointWidth);
          // A null original is replaced by a copy of the first box and then grown by union, so a
          // null input stays null only when the shape has no points.
          if (original == null)
            original = (Rectangle2D)tempR.clone();
          else
            original = original.createUnion(tempR);
        }
      }
      return original;
    }
    else return original;
  }

  boolean paintVectorizerPoints = false;

  public void setPaintVectorizerPoints(boolean b)
  {
    paintVectorizerPoints = b;
  }

  /** The working point array for manipulation points. */
  protected float pointArray[];
  protected float keyPointArray[];

  /**
   * Used for screen conversion and repaints by the constructor listener and eventWasConsumed;
   * several other methods take their own vcp parameter that hides this field.
   */
  VisualCanvasPanel vcp;
  DocumentEditor docEditor;

  public VisualShapeControls(VisualCanvasPanel vcp, DocumentEditor docEditor)
  {
    this.vcp = vcp;
    this.docEditor = docEditor;
    // setUsingWhite is static, so building any instance resets the shared palette to match the
    // coloredControls preference.
    setUsingWhite(useWhite);
    // Storing this object under VISUAL_SHAPE_CONTROLS_KEY lets other code reach these controls
    // through the document editor.
    docEditor.set(VISUAL_SHAPE_CONTROLS_KEY, this);
    docEditor.getActionManager().addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // A joint change can switch the selected node between sharp, smooth and angled, so the
        // cached splineMode is re-read from the joint to keep the drawn arrows consistent.
        if (e.getSource() instanceof SetJointAction)
        {
          if (selectedShape != null)
          {
            int i = splineMode;
            splineMode = getSplineMode(selectedPoint, selectedPath, selectedShape);
          }
        }
        else if (e.getSource() instanceof AddPointAction)
        {
          AddPointAction action = (AddPointAction) e.getSource();
          // A finished add-point makes the new node the selected one, so arrow keys and the
          // following drag act on it.
          if (action.getState() == Action.STATE_FINISHED)
          {
            selectedShape = action.getVisualShape();
            selectedPath = action.getPath();
            selectedPoint = action.getPoint();
          }
          else if (action.getState() == Action.STATE_UNDONE)
          {
            selectedShape = null;
            selectedPath = selectedPoint = -1;
          }
        }
      }
    });
  }

  /**
   * Side length, in screen pixels, of each square node handle; it also sets the size of the spline
   * triangles and the hit tolerance.
   */
  public static float pointWidth = updateControlSize();

  /**
   * Maps the controlSize preference (default 10) to a handle width of 5 plus one tenth of it: 10
   * gives 6.0, 50 gives 10.0 and 100 gives 15.0. The result is stored in pointWidth and returned.
   */
  public static float updateControlSize()
  {
    float f;
    // Without roaming preferences the default size of 10 is used, giving a width of 6.
    if (PreferenceManager.roaming != null)
    {
      f = PreferenceManager.roaming.getFloat("controlSize", 10);
    }
    else f = 10f;
    pointWidth = (float) (5.0 + 10 * (f) / 100);
    return pointWidth;
  }

  /**
   * Shown by getCursor while the pointer is over a shape edge where an alt-press will insert a
   * node; the hotspot sits at (8, 0) of the image.
   */
  protected static Cursor addPointCursor =
    Tech4Learning.createCursor(
    "visual/resources/addNodeLight.gif", new Point(8, 0), "Add a node.");

  /**
   * The node being edited; -1 in either index means no node is selected. Arrow keys, drags and the
   * spline arrows all use these three fields.
   */
  public VisualShape selectedShape = null;
  /**
   * Offset from the pointer to the grabbed node or handle tip, taken on press and added on each
   * drag so the grabbed item does not jump under the pointer.
   */
  private double dy = 0;
  private double dx = 0;
  public int selectedPoint = -1;
  public int selectedPath = -1;
  
  /**
   * The node under the pointer, drawn with the hover colors; -1 means none.
   */
  public VisualShape indicatedShape = null;
  public int indicatedPoint = -1;
  public int indicatedPath = -1;
  /**
   * Built in screen coordinates by adjustSplineArrows for the selected node and reused by paint,
   * contains, getBounds and processEvent. They are null while the node is sharp.
   */
  private Shape splineTriangle1 = null;
  private Shape splineTriangle2 = null;
  private Shape splineConnector = null;
  /**
   * 0 means no triangle; 1 is the first-handle triangle and 2 the second-handle triangle.
   */
  private int indicatedSplineTriangle = 0;
  private int selectedSplineTriangle = 0;

  /**
   * Returns true if the point lies on one of the shape's control points or spline arrows.
   */
  public boolean contains(VisualComponent c, Point2D p, VisualCanvasPanel vcp)
  {
    // Inactive controls claim no points, so clicks pass through to other handlers.
    if (!isActive()) return false;

    if (c instanceof VisualShape)
    {
      VisualShape s = (VisualShape) c;
      
      // Added this to prevent the ability to grab control points that don't appear
      Shape clipping = s.getClipping();
      // An unselected shape shows no handles outside its clipping area, so a pointer outside the
      // clip, taken through the shape's transform, is not a hit.
      if (s.isSelected() == false && clipping != null)
      {
        if (clipping.contains(s.getTransform().transform(p, null)) == false)
          return false;
      }

      // shapePoint is reused as scratch for the pointer's screen position; each node is converted
      // the same way and compared with it.
      shapePoint.setLocation(p);
      shapePoint = vcp.transformToScreen(shapePoint);
      for (int a = 0; a < s.getPathCount(); a++)
      {
        for (int b = 0; b < s.getPointCount(a); b++)
        {
          screenPoint = s.getPoint(b, a, screenPoint);
          screenPoint = vcp.transformToScreen(screenPoint);
          // The test is strict per axis: with pointWidth 6 a node counts only if the pointer is
          // under 3 pixels away in both x and y.
          if (Math.abs(shapePoint.getX() - screenPoint.getX()) < pointWidth / 2.0
            && Math.abs(shapePoint.getY() - screenPoint.getY()) < pointWidth / 2.0)
          {
            return true;
          }
        }
      }
      // The triangles belong to whichever node is selected, so they count for any shape passed in
      // as c.
      if (splineTriangle1 != null && splineTriangle1.contains(shapePoint)) return true;
      if (splineTriangle2 != null && splineTriangle2.contains(shapePoint)) return true;
      return false;
    }
    else return false;
  }

  /**
   *  working points
   */
  private Point2D tempPoint = new Point2D.Float();
  /**
   * Scratch points and a rectangle shared by several methods to avoid allocation; callers
   * overwrite them, so no value survives from one call to the next.
   */
  private Point2D screenPoint = new Point2D.Float();
  private Point2D shapePoint = new Point2D.Float();
  private Point2D nodeScreenPoint = new Point2D.Float();
  private Rectangle r = new Rectangle();


  /**
   *  colors for various elements
   */
  static Color regularIndicatedPointFill = new Color(255, 255, 255, 128);
  /**
   * These starting values equal the colored palette of setUsingWhite(false) and are replaced
   * whenever setUsingWhite runs.
   */
  static Color regularIndicatedPointFrame = new Color(0, 0, 0, 128);
  static Color regularSelectedPointFill = new Color(255, 255, 255, 255);
  static Color regularSelectedPointFrame = new Color(0, 0, 0, 255);
  static Color indicatedPointFill = new Color(128, 128, 128, 255);
  static Color indicatedPointFrame = new Color(0, 0, 0, 255);
  static Color selectedPointFill = new Color(0, 0, 0, 255);
  static Color selectedPointFrame = new Color(255, 255, 255, 255);
  static Color connectorFill = new Color(255, 255, 255, 190);
  static Color connectorFrame = new Color(0, 0, 0, 190);
  static Color smoothSplineFill = new Color(0, 220, 190, 210);
  static Color smoothSplineFrame = new Color(0, 0, 0, 230);
  static Color smoothIndicatedSplineFill = new Color(0, 150, 120, 210);
  static Color smoothSelectedSplineFill = new Color(0, 90, 70, 210);
  static Color smoothSelectedSplineFrame = new Color(255, 255, 255, 230);
  static Color angledSplineFill = new Color(190, 0, 220, 210);
  static Color angledSplineFrame = new Color(0, 0, 0, 230);
  static Color angledIndicatedSplineFill = new Color(120, 0, 150, 210);
  static Color angledSelectedSplineFill = new Color(70, 0, 90, 210);
  static Color angledSelectedSplineFrame = new Color(255,255,255,230);
  /**
   * True when the coloredControls preference is false (it defaults to true). paint reads this
   * field to decide whether node fills are tinted by spline mode.
   */
  private static boolean useWhite=!PreferenceManager.roaming.getBoolean("coloredControls",true);

  /**
   * Node fill and frame colors are the same in both branches; only spline handle colors differ.
   * True gives a grey palette, false gives teal for smooth and purple for angled. The useWhite
   * field is left as it is.
   */
  public static void setUsingWhite(boolean b)
  {
    if (b)
    {
      regularIndicatedPointFill = new Color(255, 255, 255, 128);
      regularIndicatedPointFrame = new Color(0, 0, 0, 128);
      regularSelectedPointFill = new Color(255, 255, 255, 255);
      regularSelectedPointFrame = new Color(0, 0, 0, 255);
      indicatedPointFill = new Color(128, 128, 128, 255);
      indicatedPointFrame = new Color(0, 0, 0, 255);
      selectedPointFill = new Color(0, 0, 0, 255);
      selectedPointFrame = new Color(255, 255, 255, 255);
      connectorFill = new Color(255, 255, 255, 190);
      connectorFrame = new Color(0, 0, 0, 190);
      smoothSplineFill = new Color(255, 255, 255, 210);
      smoothSplineFrame = new Color(0, 0, 0, 230);
      smoothIndicatedSplineFill = new Color(150, 150, 150, 210);
      smoothSelectedSplineFill = new Color(0, 0, 0, 210);
      smoothSelectedSplineFrame = new Color(255, 255, 255, 230);
      angledSplineFill = new Color(120, 120, 120, 210);
      angledSplineFrame = new Color(0, 0, 0, 230);
      angledIndicatedSplineFill = new Color(200, 200, 200, 210);
      angledSelectedSplineFill = new Color(0, 0, 0, 210);
      angledSelectedSplineFrame = new Color(255, 255, 255, 230);
    }
    else
    {
      regularIndicatedPointFill = new Color(255, 255, 255, 128);
      regularIndicatedPointFrame = new Color(0, 0, 0, 128);
      regularSelectedPointFill = new Color(255, 255, 255, 255);
      regularSelectedPointFrame = new Color(0, 0, 0, 255);
      indicatedPointFill = new Color(128, 128, 128, 255);
      indicatedPointFrame = new Color(0, 0, 0, 255);
      selectedPointFill = new Color(0, 0, 0, 255);
      selectedPointFrame = new Color(255, 255, 255, 255);
      connectorFill = new Color(255, 255, 255, 190);
      connectorFrame = new Color(0, 0, 0, 190);
      smoothSplineFill = new Color(0, 220, 190, 210);
      smoothSplineFrame = new Color(0, 0, 0, 230);
      smoothIndicatedSplineFill = new Color(0, 150, 120, 210);
      smoothSelectedSplineFill = new Color(0, 90, 70, 210);
      smoothSelectedSplineFrame = new Color(255, 255, 255, 230);
      angledSplineFill = new Color(190, 0, 220, 210);
      angledSplineFrame = new Color(0, 0, 0, 230);
      angledIndicatedSplineFill = new Color(120, 0, 150, 210);
      angledSelectedSplineFill = new Color(70, 0, 90, 210);
      angledSelectedSplineFrame = new Color(255,255,255,230);      
    }
  }

  /**
   * The three modes follow the Joint types: sharp joints show no handles, smooth joints are built
   * from one handle vector, and angled joints keep two independent handles.
   */
  private static final int SHARP_MODE = 0;
  private static final int SMOOTH_MODE = 1;
  private static final int ANGLE_MODE = 2;
  /**
   * Cached mode of the selected node. It is refreshed by adjustSplineMode, setSplineMode and the
   * joint listener, and paint reads it instead of the joint.
   */
  private int splineMode = SHARP_MODE;

  /**
   * True from a consumed press or drag until a release. While set, isActive reports false, so
   * handles hide and hit tests fail.
   */
  boolean mouseIsPressed;
  /**
   * Time of the current press. Each action made during that press and drag gets this same key
   * object.
   */
  Long mouseEventKey;
  /**
   * Replaced by a new Long of value 0 on each key event and passed to the nudge actions.
   */
  Long keyEventKey;

  /**
   * Paints necessary control point indicators. The graphics transform should be the canvas transform
   * when passed in.
   */
  public boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp,
                       AffineTransform screenTransform, AffineTransform abstractTransform)
  {
    // Returns true when something was drawn: live sample points for an unfinished SimpleVectorizer
    // shape, or the shape plus handles when active. Otherwise it returns false.
    if (c instanceof VisualShape)
    {
      VisualShape s = (VisualShape) c;
      Vectorizer v = s.getVectorizer();

      // While a freehand shape is still being drawn, only its raw samples are shown, as 4-pixel
      // orange squares, and no handles.
      if (v instanceof SimpleVectorizer && !s.isFinished())
      {
        // paint as we go
        pointArray = v.getPoints(pointArray, 0);
        // Squares are drawn in pixels, so the screen transform replaces the canvas transform
        // before each point is converted.
        g.setTransform(screenTransform);
        for (int a = 0; a < v.size() * 2; a += 2)
        {
          tempPoint.setLocation(pointArray[a], pointArray[a + 1]);
          tempPoint = vcp.transformToScreen(tempPoint);
          r.setFrame(tempPoint.getX() - 2, tempPoint.getY() - 2, 4, 4);
          g.setColor(new Color(255, 100, 0));
          g.fill(r);
        }
        return true;
      }
      else
      {
        // An unfinished polygon still gets painted when the controls are inactive, so it stays
        // visible while it is built.
        if (isActive() || (v instanceof PolygonVectorizer && !s.isFinished()))
        {
          AffineTransform oldTransform = g.getTransform();
          AffineTransform newTransform = new AffineTransform();
          VisualMember m = (VisualMember) c;

          // Each ancestor transform is pre-concatenated, so for a shape in group G inside group H
          // the result is old·H·G: points pass through G, then H, then the canvas transform.
          while (m.getParent() instanceof VisualMember)
          {
            m = (VisualMember) m.getParent();
            newTransform.preConcatenate(m.getTransform());
          }

          newTransform.preConcatenate(oldTransform);
          g.setTransform(newTransform);

          // call the shape to do a partial fill
          c.paint(g, false);

          /**
           * For selected shapes, show outside the clipping mask
           */
          if (c.isSelected())
          {
            // Available only for VisualShape
            Area unclipped = ((VisualShape) c).getUnclippedShape();

            // Parts of a selected shape cut away by its mask are outlined in gray so the user can
            // still see them.
            if (unclipped != null)
            {
              g.setColor(Color.gray);
              g.draw(unclipped);
            }
          }

          // Handles appear only on visible shapes that are selected or hovered, and not while the
          // panel is in shape or line drawing mode.
          if (s.isVisible() &&
              (c.isSelected() || c.isIndicated()) &&
              vcp.getMode() != VisualCanvasPanel.SHAPE_MODE &&
              vcp.getMode() != VisualCanvasPanel.LINE_MODE)
          {
            // Node positions are converted to screen space below, so the screen transform is
            // needed to draw them at their true pixel size.
            g.setTransform(screenTransform);

            for (int a = 0; a < (s).getPathCount(); a++)
            {
              for (int b = 0; b < s.getPointCount(a); b++)
              {
                s.getPoint(b, a, tempPoint);
                tempPoint = vcp.transformToScreen(tempPoint);

                // The selected node's arrows are drawn before its square, so the square sits on
                // top of the connector where they overlap.
                if ((s == selectedShape) && (b == selectedPoint) && (a == selectedPath))
                {
                  // Recomputing the arrows every paint lets them follow zoom and node moves; the
                  // triangles are rebuilt only when a tip has moved.
                  adjustSplineArrows(vcp);

                  // Sharp nodes have no connector to draw.
                  if (splineConnector != null && splineMode != SHARP_MODE)
                  {
                    // The smooth connector is a thin bar worth filling. The angled connector is a
                    // V path with no area, so it is only stroked.
                    if (splineMode == SMOOTH_MODE)
                    {
                      g.setColor(connectorFill);
                      g.fill(splineConnector);
                    }

                    g.setColor(connectorFrame);
                    g.draw(splineConnector);

                    if (splineMode == SMOOTH_MODE &&
                        splineTriangle1 != null &&
                        splineTriangle2 != null)
                    {
                      // Fill priority is pressed, then hovered, then normal; outlines further down
                      // only tell pressed from not pressed.
                      if (selectedSplineTriangle == 1)
                      {
                        g.setColor(smoothSelectedSplineFill);
                      }
                      else if (indicatedSplineTriangle == 1)
                      {
                        g.setColor(smoothIndicatedSplineFill);
                      }
                      else
                      {
                        g.setColor(smoothSplineFill);
                      }

                      g.fill(splineTriangle1);

                      if (selectedSplineTriangle == 2)
                      {
                        g.setColor(smoothSelectedSplineFill);
                      }
                      else if (indicatedSplineTriangle == 2)
                      {
                        g.setColor(smoothIndicatedSplineFill);
                      }
                      else
                      {
                        g.setColor(smoothSplineFill);
                      }

                      g.fill(splineTriangle2);

                      // Next, paint outlines
                      if (selectedSplineTriangle == 1)
                      {
                        g.setColor(smoothSelectedSplineFrame);
                      }
                      else
                      {
                        g.setColor(smoothSplineFrame);
                      }
                      g.draw(splineTriangle1);

                      if (selectedSplineTriangle == 2)
                      {
                        g.setColor(smoothSelectedSplineFrame);
                      }
                      else
                      {
                        g.setColor(smoothSplineFrame);
                      }
                      g.draw(splineTriangle2);
                    }
                    else if (splineMode == ANGLE_MODE &&
                        splineTriangle1 != null &&
                        splineTriangle2 != null)
                    {
                      // Same priority rules as the smooth case, with the angled palette.
                      if (selectedSplineTriangle == 1)
                      {
                        g.setColor(angledSelectedSplineFill);
                      }
                      else if (indicatedSplineTriangle == 1)
                      {
                        g.setColor(angledIndicatedSplineFill);
                      }
                      else
                      {
                        g.setColor(angledSplineFill);
                      }

                      g.fill(splineTriangle1);
                      if (selectedSplineTriangle == 2)
                      {
                        g.setColor(angledSelectedSplineFill);
                      }
                      else if (indicatedSplineTriangle == 2)
                      {
                        g.setColor(angledIndicatedSplineFill);
                      }
                      else
                      {
                        g.setColor(angledSplineFill);
                      }

                      g.fill(splineTriangle2);

                      // Next, paint outlines
                      if (selectedSplineTriangle == 1)
                      {
                        g.setColor(angledSelectedSplineFrame);
                      }
                      else
                      {
                        g.setColor(angledSplineFrame);
                      }
                      g.draw(splineTriangle1);

                      if (selectedSplineTriangle == 2)
                      {
                        g.setColor(angledSelectedSplineFrame);
                      }
                      else
                      {
                        g.setColor(angledSplineFrame);
                      }

                      g.draw(splineTriangle2);
                    }
                  }
                }

                // Each handle square is centred on its node's screen position.
                r.setFrame(tempPoint.getX() - pointWidth / 2f, tempPoint.getY() - pointWidth / 2f, pointWidth, pointWidth);

                Color splineColor = null;
                // The mode is read from each node's own joint, not the cache, so every node square
                // is tinted by its own type. Sharp nodes leave splineColor null and get the plain
                // fill.
                int t = getSplineMode(b, a, s);

                if (t == ANGLE_MODE)
                {
                  splineColor = angledSplineFill;
                }
                else if (t == SMOOTH_MODE)
                {
                  splineColor = smoothSplineFill;
                }

                // Fill priority: the selected node, then the hovered node, then any node of a
                // selected shape, and otherwise a node of a shape that is only hovered.
                if ((s == selectedShape) && (b == selectedPoint) && (a == selectedPath))
                {
                  // The grey palette skips tinting. Otherwise the base fill is mixed half and half
                  // with the spline color.
                  if (splineColor != null && !useWhite)
                  {
                    g.setColor(MiscAWT.blendColors(selectedPointFill, splineColor,.5f));
                  }
                  else
                  {
                    g.setColor(selectedPointFill);
                  }
                }
                else if ((s == indicatedShape) && (b == indicatedPoint) && (a == indicatedPath))
                {
                  if (splineColor != null && !useWhite)
                  {
                    g.setColor(MiscAWT.blendColors(indicatedPointFill, splineColor,.5f));
                  }
                  else
                  {
                    g.setColor(indicatedPointFill);
                  }
                }
                else if (s.isSelected())
                {
                  if (splineColor != null && !useWhite)
                  {
                    g.setColor(MiscAWT.blendColors(regularSelectedPointFill, splineColor,.5f));
                  }
                  else
                  {
                    g.setColor(regularSelectedPointFill);
                  }
                }
                else
                {
                  if (splineColor != null && !useWhite)
                  {
                    g.setColor(MiscAWT.blendColors(regularIndicatedPointFill, splineColor,.5f));
                  }
                  else
                  {
                    g.setColor(regularIndicatedPointFill);
                  }
                }

                g.fill(r);

                // Frames follow the same priority as the fills but are never tinted.
                if ((s == selectedShape) && (b == selectedPoint) && (a == selectedPath))
                {
                  g.setColor(selectedPointFrame);
                }
                else if ((s == indicatedShape) && (b == indicatedPoint) && (a == indicatedPath))
                {
                  g.setColor(indicatedPointFrame);
                }
                else if (s.isSelected())
                {
                  g.setColor(regularSelectedPointFrame);
                }
                else
                {
                  g.setColor(regularIndicatedPointFrame);
                }

                g.draw(r);
              }
            }
          }

          // The abstract transform is restored, not the transform found on entry, so callers get
          // the graphics state they passed as abstractTransform.
          g.setTransform(abstractTransform);
        }
        else
        {
          // Inactive controls on anything other than an unfinished polygon draw nothing, and false
          // tells the caller so.
          return false;
        }
        return true;
      }
    }
    else return false;
  }

  public void eventWasConsumed(AWTEvent e)
  {
    // Called with events that another handler used. It tracks whether a press is in progress and
    // clears all hover highlights, since this component did not handle the pointer.
    if (e instanceof MouseEvent)
    {
      boolean mouseWasPressed = mouseIsPressed;
      // Handle bounds depend on isActive, which depends on mouseIsPressed. Bounds are read before
      // and after the state change so both the old and new handle areas are repainted.
      Rectangle r = vcp.getPaddedSelectionBounds();

      // A drag counts as pressed too, so controls go inactive even if the press itself was not
      // seen here.
      if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_DRAGGED)
      {
        mouseIsPressed = true;
      }
      else if (e.getID() == MouseEvent.MOUSE_RELEASED)
      {
        mouseIsPressed = false;
      }

      if (mouseIsPressed != mouseWasPressed)
      {
        vcp.getRepaintable().repaint(r);
        vcp.getRepaintable().repaint(vcp.getPaddedSelectionBounds());
      }

      MouseEvent event = (MouseEvent) e;

      // A hovered triangle loses its highlight and its area is repainted.
      if (indicatedSplineTriangle == 1)
      {
        vcp.repaint(splineTriangle1, true);
        indicatedSplineTriangle = 0;
      }
      else if (indicatedSplineTriangle == 2)
      {
        vcp.repaint(splineTriangle2, true);
        indicatedSplineTriangle = 0;
      }

      // Clearing the hovered node repaints the selected shape's area.
      if (indicatedPoint >= 0 || indicatedPath >= 0)
      {
        indicatedPoint = -1;
        vcp.getRepaintable().repaint(selectedShape);
      }

      // The old hovered shape is repainted before the reference is cleared so its handles are
      // erased.
      if (indicatedShape != null)
      {
        vcp.getRepaintable().repaint(indicatedShape);
        indicatedShape = null;
      }
    }
  }

  public boolean setIndicatedPoint(VisualShape shape, int pathIndex, int pointIndex)
  {
    // True only if the shape, path or point differs from the current hover, so callers can skip a
    // repaint when nothing changed. Setting (s, 0, 2) twice returns true and then false.
    boolean returnValue = (shape != indicatedShape ||
        indicatedPath != pathIndex || indicatedPoint != pointIndex);

    indicatedShape = shape;
    indicatedPath = pathIndex;
    indicatedPoint = pointIndex;
    return returnValue;
  }


  /**
   * Helper variable for mouse handling
   */
  VisualShape addPointToShape = null;

  /**
   * Gets the cursor to use, returns null if there is nothing particularly special.
   */
  public Cursor getCursor(MouseEvent e, Point2D p)
  {
    // edgeHit comes from the last processEvent call, which sets it only for an alt-hover or
    // alt-press on a shape edge.
    if (edgeHit)
    {
      return addPointCursor;
    }
    else
    {
      return null;
    }
  }


  /**
   * draggingBlock is true while background jobs are paused for a drag. edgeHit is true when the
   * last mouse event landed on an edge where a node can be added.
   */
  boolean draggingBlock = false;
  boolean edgeHit = false;


  /**
   * Event handling that has the side effect of setting various points internal to this component.
   * If the event is dropped on the floor, return false.
   */
  public boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel vcp, AffineTransform screenTransform, AffineTransform abstractTransform, boolean insideScrollPane)
  {
    // Read once up front; later steps that call isActive() again can see a different value once
    // mouseIsPressed changes.
    boolean isActive = isActive();
    VisualCanvas canvas = vcp.getCanvas();

    // With no canvas there is nothing to hit-test, so every event is declined.
    if (canvas == null)
    {
      return false;
    }
    else if (e instanceof KeyEvent)
    {
      // A key event ends any pressed state, so the controls become active for the nudge below.
      mouseIsPressed = false;
      KeyEvent k = (KeyEvent) e;
      keyEventKey = new Long(0);

      // The index check guards against a selection that points past the end of a path that has
      // since lost points.
      if (isActive() && selectedShape != null && selectedPoint != -1 && selectedPath != -1 && selectedPoint < selectedShape.getPointCount(selectedPath))
      {
        p = selectedShape.getPoint(selectedPoint, selectedPath, p);
        // One arrow press moves the node one screen pixel, expressed in abstract units: at a zoom
        // of 2 the step is 0.5.
        float scaleY = 1f / (float) abstractTransform.getScaleY();
        float scaleX = 1f / (float) abstractTransform.getScaleX();

        try
        {
          if (k.getKeyCode() == KeyEvent.VK_UP)
          {
            // Up subtracts from y because y grows downward on screen.
            p.setLocation(p.getX(), p.getY() - scaleY);
            SetPointAction action = new SetPointAction(docEditor, selectedShape, selectedPoint, selectedPath, p, keyEventKey);
            docEditor.getActionManager().perform(action);
            return true;
          }
          else if (k.getKeyCode() == KeyEvent.VK_DOWN)
          {
            p.setLocation(p.getX(), p.getY() + scaleY);
            SetPointAction action = new SetPointAction(docEditor, selectedShape, selectedPoint, selectedPath, p, keyEventKey);
            docEditor.getActionManager().perform(action);
            return true;
          }
          else if (k.getKeyCode() == KeyEvent.VK_LEFT)
          {
            p.setLocation(p.getX() - scaleX, p.getY());
            SetPointAction action = new SetPointAction(docEditor, selectedShape, selectedPoint, selectedPath, p, keyEventKey);
            docEditor.getActionManager().perform(action);
            return true;
          }
          else if (k.getKeyCode() == KeyEvent.VK_RIGHT)
          {
            p.setLocation(p.getX() + scaleX, p.getY());
            SetPointAction action = new SetPointAction(docEditor, selectedShape, selectedPoint, selectedPath, p, keyEventKey);
            docEditor.getActionManager().perform(action);
            return true;
          }
          else if (k.getKeyCode() == KeyEvent.VK_DELETE || k.getKeyCode() == KeyEvent.VK_BACK_SPACE)
          {
            // Deleting the only point of a path goes through the path-level RemovePointAction
            // instead. When the shape has two or fewer paths the key is declined and nothing is
            // removed.
            if (selectedShape.getPointCount(selectedPath) <= 1)
            {
              if (selectedShape.getPathCount() <= 2) return false;
              RemovePointAction action = new RemovePointAction(docEditor, selectedShape, selectedPath, new Object());
              docEditor.getActionManager().perform(action);
            }
            else
            {
              RemovePointAction action = new RemovePointAction(docEditor, selectedShape, selectedPath, selectedPoint, new Object());
              docEditor.getActionManager().perform(action);
            }

            // The indices pointed at the removed point, so selection and hover are both cleared.
            selectedPoint = selectedPath = indicatedPath = indicatedPoint = -1;
            return true;
          }
        }
        catch (LockedException e1)
        {
        }

        // Reached for other keys or a locked document: the result is whatever edgeHit the last
        // mouse event left behind.
        return edgeHit;
      }
    }



    else if (e instanceof MouseEvent)
    {
      MouseEvent m = (MouseEvent) e;
      // Reset on every mouse event; only the alt-edge test below can set it again.
      edgeHit = false;

      if (m.getID() == MouseEvent.MOUSE_PRESSED)
      {
        // The press time becomes the key shared by every action in this press-and-drag gesture.
        mouseEventKey = new Long(m.getWhen());
      }
      else if (m.getID() == MouseEvent.MOUSE_RELEASED)
      {
        mouseIsPressed = false;
      }

      // The first drag event pauses background jobs and the first non-drag event resumes them, so
      // each pause is paired with one resume.
      if (m.getID() == MouseEvent.MOUSE_DRAGGED && draggingBlock == false)
      {
        draggingBlock = true;
        // Pause background operations while dragging
        JobManager.background.setActive(false, true);
      }
      else if (m.getID() != MouseEvent.MOUSE_DRAGGED && draggingBlock == true)
      {
        draggingBlock = false;
        // Turn back on background file operations
        JobManager.background.setActive(true, true);
      }

      // After an alt-press on an edge, each drag event performs another AddPointAction on that
      // shape with the same gesture key, and returns before normal node dragging runs.
      if (m.getID() == MouseEvent.MOUSE_DRAGGED && addPointToShape != null)
      {
        try
        {
          edgeHit = true;
          AddPointAction action = new AddPointAction(docEditor, addPointToShape, p, true, mouseEventKey);
          docEditor.getActionManager().perform(action);
          return true;
        }
        catch (LockedException e2)
        {
          e2.printStackTrace();
        }
      }
      else if (m.getID() == MouseEvent.MOUSE_RELEASED && addPointToShape != null)
      {
        // Release ends the add-point gesture so later drags move nodes again.
        addPointToShape = null;
      }

      // Press, move and enter events are hit-tested in this order: spline triangles, then nodes,
      // then alt-edges for inserting nodes.
      if (m.getID() == MouseEvent.MOUSE_PRESSED ||
          m.getID() == MouseEvent.MOUSE_MOVED ||
          m.getID() == MouseEvent.MOUSE_ENTERED)
      {
        boolean returnValue = false;

        // The triangles are stored in screen coordinates, so the pointer is converted before the
        // test.
        screenPoint.setLocation(p);
        screenPoint = vcp.transformToScreen(screenPoint);

        // Only a selected node with both triangles built can be grabbed by its arrows.
        if (isActive && !returnValue && selectedShape != null && splineTriangle1 != null && splineTriangle2 != null)
        {
          if (m.getID() == MouseEvent.MOUSE_PRESSED)
          {
            // Pressing a triangle selects it and stores the offset to its tip: a tip at (120, 80)
            // pressed at (118, 83) gives dx 2 and dy -3.
            if (splineTriangle1.contains(screenPoint))
            {
              // Pressing an already selected triangle returns at once, keeping the earlier offset.
              if (selectedSplineTriangle == 1) return true;
              selectedSplineTriangle = 1;
              dx = (leftSplinePoint.getX() - screenPoint.getX());
              dy = (leftSplinePoint.getY() - screenPoint.getY());
              vcp.repaint(splineTriangle1, true);
              returnValue = true;
            }
            else if (splineTriangle2.contains(screenPoint))
            {
              if (selectedSplineTriangle == 2) return true;
              selectedSplineTriangle = 2;
              dx = (rightSplinePoint.getX() - screenPoint.getX());
              dy = (rightSplinePoint.getY() - screenPoint.getY());
              vcp.repaint(splineTriangle2, true);
              returnValue = true;
            }
            else
            {
              // A press away from both triangles deselects any triangle and falls through to the
              // node test.
              if (selectedSplineTriangle == 1)
              {
                selectedSplineTriangle = 0;
                vcp.repaint(splineTriangle1, true);
              }
              else if (selectedSplineTriangle == 2)
              {
                selectedSplineTriangle = 0;
                vcp.repaint(splineTriangle2, true);
              }
              returnValue = false;
            }
          }
          else
          {
            // Move and enter events only change the hover highlight of the triangles.
            if (splineTriangle1.contains(screenPoint))
            {
              if (indicatedSplineTriangle == 1) return true;
              indicatedSplineTriangle = 1;
              vcp.repaint(splineTriangle1, true);
              returnValue = true;
            }
            else if (splineTriangle2.contains(screenPoint))
            {
              if (indicatedSplineTriangle == 2) return true;
              indicatedSplineTriangle = 2;
              vcp.repaint(splineTriangle2, true);
              returnValue = true;
            }
            else
            {
              if (indicatedSplineTriangle == 1)
              {
                indicatedSplineTriangle = 0;
                vcp.repaint(splineTriangle1, true);
              }
              else if (indicatedSplineTriangle == 2)
              {
                indicatedSplineTriangle = 0;
                vcp.repaint(splineTriangle2, true);
              }
              returnValue = false;
            }
          }
        }

        if (!returnValue)
        {
          int pointIndex = -1;
          int pathIndex = -1;
          VisualShape hit = null;

          // Children are scanned from the last index down, and a hit sets a to -1 to end the scan
          // after the current shape. Within that shape, the last node whose box contains the
          // pointer wins.
          for (int a = canvas.getRealChildCount() - 1; a >= 0; a--)
          {
            VisualMember member = (VisualMember) canvas.getChildAt(a);

            if (isActive && member instanceof VisualShape)
            {
              VisualShape s = (VisualShape) member;

              // Added this to prevent the ability to grab control points that don't appear
              Shape clipping = s.getClipping();

              for (int b = 0; b < s.getPathCount(); b++)
              {
                for (int c = 0; c < s.getPointCount(b); c++)
                {
                  tempPoint = s.getPoint(c, b, tempPoint);

                  // Unselected clipped shapes only offer nodes whose transformed positions lie
                  // inside the clip, matching what contains accepts.
                  if (s != null && s.isSelected() ||
                             clipping == null ||
                             clipping.contains(tempPoint))
                  {
                    tempPoint = vcp.transformToScreen(tempPoint);
                    if (Math.abs(tempPoint.getX() - screenPoint.getX()) < pointWidth / 2.0 && Math.abs(tempPoint.getY() - screenPoint.getY()) < pointWidth / 2.0)
                    {
                      pointIndex = c;
                      pathIndex = b;
                      hit = s;
                      a = -1;
                    }
                  }
                }
              }
            }
          }

          // Node insertion needs no node under the pointer, adding enabled, active controls and
          // the alt key held during a move or press.
          if (canAddPoints && isActive() && pointIndex == -1 && pathIndex == -1 && ((MouseEvent) e).isAltDown() && (e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_PRESSED))
          {           
            Object objs[];

            
            // With no node hit, the candidate shapes are the selected VisualShapes; two passes
            // first count them, then fill the array.
            if (hit == null)
            {
              // No control point was hit; look at the selected shapes instead
              Object selection[] = vcp.getSelectionModel().getSelection();
              int ctr = 0;

              for (int a=0; a < selection.length; a++)
              {
                if (selection[a] instanceof VisualShape)
                {
                  ctr++;
                }
              }

              objs = new Object[ctr++];
              ctr = 0;

              for (int a=0; a < selection.length; a++)
              {
                if (selection[a] instanceof VisualShape)
                {
                  objs[ctr++] = (VisualShape) selection[a];
                }
              }

              // The shapes are sorted by the first shape's canvas so the loop below visits them in
              // canvas order.
              if (objs.length > 0)
              {
                 // Sort the selected shapes into canvas order
                 VisualShape vs = (VisualShape)objs[ 0 ];

                 VisualCanvas vc = vs.getCanvas();

                 vc.sortChildren(objs);
              }
            }
            else
            {
              objs = new Object[1];
              objs[0] = hit;
            }

            VisualShape s = null;

            // Every candidate is tested, and the last one whose edge contains p is kept in s.
            for (int a = 0; a < objs.length; a++)
            {
              VisualShape theShape = (VisualShape) objs[a];
              edgeHit = false;

              // The stroked shape is tried first. Failing that, the outline widened by 8 screen
              // pixels is used: at a zoom of 2 the stroke is 4 units wide, 2 on each side of the
              // edge.
              Shape stroke = theShape.getStrokedShape(true);
              if (stroke.contains(p))
              {
                edgeHit = true;
                s = theShape;
              }
              else
              {
                Shape outline = theShape.getOutline();
                BasicStroke b = new BasicStroke( (float) (8 / abstractTransform.getScaleX()));
                outline = b.createStrokedShape(outline);
                if (outline.contains(p))
                {
                  edgeHit = true;
                  s = theShape;
                }
              }
            }

            // edgeHit is reset for each candidate inside the loop, so it is recomputed from
            // whether any candidate matched.
            edgeHit = (s != null);

            if (edgeHit)
            {
              returnValue = true;

              // An alt-press on an edge inserts a node at once and remembers the shape, so the
              // following drags keep adding nodes to it.
              if (m.getID() == MouseEvent.MOUSE_PRESSED)
              {
                try
                {
                  addPointToShape = s;
                  AddPointAction action = new AddPointAction(docEditor, s, p, true, mouseEventKey);
                  action.doWork();
                  docEditor.getActionManager().perform(action);
                }
                catch (LockedException e2)
                {
                  e2.printStackTrace();
                }
              }


              // The edge's shape becomes hit with pointIndex -1, so the branches below treat it as
              // a hovered shape with no hovered node.
              hit = s;
            }
          }

          // When inactive, no node was scanned and selection is left alone; only the edge result
          // is reported.
          if (!isActive)
          {
            return edgeHit ? true : returnValue;
          }
          else if (hit == null && !edgeHit && !returnValue)
          {
            if (indicatedShape != null)
            {
              vcp.getRepaintable().repaint(indicatedShape);
            }

            if (m.getID() == MouseEvent.MOUSE_PRESSED)
            {
              if (selectedShape != null)
              {
                vcp.getRepaintable().repaint(selectedShape);
              }

              selectedShape = null;
              selectedPoint = -1;
              selectedPath = -1;

              if (adjustSplineMode(false))
              {
                vcp.repaint(splineTriangle1, true);
                vcp.repaint(splineTriangle2, true);
                vcp.repaint(splineConnector, true);
              }
            }

            indicatedShape = null;
            indicatedPoint = -1;
            indicatedPath = -1;
            returnValue = edgeHit ? true : returnValue;
          }
          else if (m.getID() == MouseEvent.MOUSE_PRESSED && !edgeHit && !returnValue)
          {
            returnValue = true;

            SelectionModel selectionModel = vcp.getSelectionModel();

            if (m.isShiftDown())
            {
              if (hit.isSelected())
              {
                selectionModel.removeObjects(new Object[] { hit } );
              }
              else
              {
                selectionModel.addObjects(new Object[] { hit } );
              }
            }
            else if (hit.isSelected() == false)
            {
              selectionModel.setSelection(new Object[] { hit } );
            }

            // If the shape ends up selected, the node becomes both selected and hovered, and the
            // old and new areas are repainted.
            if (hit.isSelected())
            {
              if (selectedShape != hit)
              {
                vcp.getRepaintable().repaint(hit);
                vcp.getRepaintable().repaint(selectedShape);
              }

              if (selectedPoint != pointIndex || selectedPath != pathIndex)
              {
                vcp.getRepaintable().repaint(selectedShape);
              }

              if (indicatedShape != hit)
              {
                vcp.getRepaintable().repaint(indicatedShape);
              }

              if (indicatedPoint != pointIndex || indicatedPath != pathIndex)
              {
                vcp.getRepaintable().repaint(selectedShape);
              }

              selectedShape = hit;
              selectedPoint = pointIndex;
              selectedPath = pathIndex;

              indicatedShape = hit;
              indicatedPoint = pointIndex;
              indicatedPath = pathIndex;


              // The grab offset is kept in abstract units: node (40, 60) pressed at (42, 59) gives
              // dx -2 and dy 1, so the drag places the node at the pointer plus that offset.
              tempPoint = hit.getPoint(pointIndex, pathIndex, tempPoint);
              dx = tempPoint.getX() - p.getX();
              dy = tempPoint.getY() - p.getY();

              // The cached mode must match the newly selected node before the double-click cycle
              // below reads it.
              adjustSplineMode(false);

              // Each double-click moves one step through the cycle, so three double-clicks bring a
              // node back to its starting mode.
              if (m.getClickCount() > 1)
              {
                // Double-click cycles the node: sharp -> smooth -> angled -> sharp
                if (splineMode == ANGLE_MODE)
                {
                  setSplineMode(SHARP_MODE);
                }
                else if (splineMode == SMOOTH_MODE)
                {
                  setSplineMode(ANGLE_MODE);
                }
                else
                {
                  setSplineMode(SMOOTH_MODE);
                }
                vcp.getRepaintable().repaint(selectedShape);
                vcp.repaint(splineTriangle1, true);
                vcp.repaint(splineTriangle2, true);
                vcp.repaint(splineConnector, true);
              }

              if (adjustSplineArrows(vcp))
              {
                vcp.repaint(splineTriangle1, true);
                vcp.repaint(splineTriangle2, true);
                vcp.repaint(splineConnector, true);
                vcp.getRepaintable().repaint(selectedShape);
              }
            }
            else
            {
              // A shift-press that deselected the shape drops the node selection; the node is only
              // hovered.
              if (selectedShape != null)
              {
                vcp.getRepaintable().repaint(selectedShape);
              }

              selectedShape = null;
              selectedPoint = -1;
              selectedPath = -1;

              if (indicatedShape != hit)
              {
                vcp.getRepaintable().repaint(hit);
                vcp.getRepaintable().repaint(indicatedShape);
              }

              if (indicatedPoint != pointIndex || indicatedPath != pathIndex)
              {
                vcp.getRepaintable().repaint(selectedShape);
              }

              indicatedShape = hit;
              indicatedPoint = pointIndex;
              indicatedPath = pathIndex;

              if (adjustSplineArrows(vcp))
              {
                vcp.getRepaintable().repaint(indicatedShape);
              }
            }
          }
          else
          {
            // A move or enter over a node, or an alt-hover over an edge, only updates the hover.
            returnValue = true;

            if (indicatedShape != hit)
            {
              vcp.getRepaintable().repaint(indicatedShape);
              vcp.getRepaintable().repaint(hit);
            }

            if (indicatedPoint != pointIndex || indicatedPath != pathIndex)
            {
              vcp.getRepaintable().repaint(indicatedShape);
            }

            indicatedShape = hit;
            indicatedPoint = pointIndex;
            indicatedPath = pathIndex;
          }
        }

        // When nothing claimed the event, the answer falls back to the edge result.
        if (!returnValue)
        {
          return edgeHit ? true : returnValue;
        }

        return true;
      }
      else if (isActive && m.getID() == MouseEvent.MOUSE_DRAGGED)
      {
        // Drags do nothing unless a node is selected; an unselected drag falls to the final
        // edgeHit check.
        if (selectedShape != null && selectedPoint != -1 && selectedPath != -1)
        {
          try
          {
            // Dragging a triangle reshapes the handle. The pointer plus the grab offset goes to
            // screen, then abstract space, then through the inverse shape transform into the
            // untransformed space where handle vectors live.
            if (selectedSplineTriangle != 0)
            {
              AffineTransform shapeTransform = selectedShape.getTransform();
              AffineTransform inverse = shapeTransform.createInverse();

              screenPoint.setLocation(p);
              screenPoint = vcp.transformToScreen(screenPoint);
              screenPoint.setLocation(screenPoint.getX() + dx, screenPoint.getY() + dy);
              screenPoint = vcp.transformToAbstract(screenPoint);
              inverse.transform(screenPoint, screenPoint);
              shapePoint = selectedShape.getUntransformedPoint(selectedPoint, selectedPath, shapePoint);


              double d1[] = new double[6];
              shapeTransform.getMatrix(d1);
              // The vector from the pointer to the node is scaled up tenfold to reverse the
              // display scaling: node (50, 50) with the pointer at (47, 46) gives (3, 4), length 5
              // then 50, so the handle becomes (30, 40).
              float distance = (float) expandHandleDistance(Math.sqrt( (shapePoint.getX() - screenPoint.getX()) * (shapePoint.getX() - screenPoint.getX()) + (shapePoint.getY() - screenPoint.getY()) * (shapePoint.getY() - screenPoint.getY())));
              float angle = (float) Math.atan2(shapePoint.getY() - screenPoint.getY(), shapePoint.getX() - screenPoint.getX());
              float dx = (float) (distance * Math.cos(angle));
              float dy = (float) (distance * Math.sin(angle));
              Joint j = selectedShape.getJoint(selectedPoint, selectedPath);

              SetJointAction action = null;

              try
              {
                // The first handle tip is drawn at node minus (dx1, dy1) and the second at node
                // plus (dx2, dy2), so triangle 2 stores the negated vector. Angled joints keep the
                // untouched handle from the current joint.
                if (selectedSplineTriangle == 1)
                {
                  if (splineMode == SMOOTH_MODE)
                  {
                    action = new SetJointAction(docEditor, selectedShape, selectedPoint, selectedPath, new Joint(dx, dy, Joint.TYPE_SMOOTH), mouseEventKey);
                  }
                  else
                  {
                    action = new SetJointAction(docEditor, selectedShape, selectedPoint, selectedPath, new Joint(dx, dy, j.dx2, j.dy2, Joint.TYPE_ANGLED), mouseEventKey);
                  }
                }
                else if (selectedSplineTriangle == 2)
                {
                  if (splineMode == SMOOTH_MODE)
                  {
                    action = new SetJointAction(docEditor, selectedShape, selectedPoint, selectedPath, new Joint(-dx, -dy, Joint.TYPE_SMOOTH), mouseEventKey);
                  }
                  else
                  {
                    action = new SetJointAction(docEditor, selectedShape, selectedPoint, selectedPath, new Joint(j.dx1, j.dy1, -dx, -dy, Joint.TYPE_ANGLED), mouseEventKey);
                  }
                }
                docEditor.getActionManager().perform(action);
              }
              catch (LockedException e1)
              {
              }

              // Node shape and all three arrow shapes are repainted whether or not the action ran.
              vcp.getRepaintable().repaint(selectedShape);
              vcp.repaint(splineTriangle1, true);
              vcp.repaint(splineTriangle2, true);
              vcp.repaint(splineConnector, true);
              return true;
            }

            // Dragging a node snaps to guides: getDX and getDY get the pointer coordinate, the
            // grab offset and a tolerance of 6 screen pixels in abstract units, and return the
            // offset to use.
            Guides g = selectedShape.getCanvas().getGuides();
            AffineTransform t = vcp.getRendererTransform();

            float dx, dy;
            dx = g.getDX((float) p.getX(), (float) this.dx, (float) (6 / t.getScaleX()));
            dy = g.getDY((float) p.getY(), (float) this.dy, (float) (6 / t.getScaleY()));
            screenPoint.setLocation(p.getX() + dx, p.getY() + dy);

            SetPointAction action = new SetPointAction(docEditor, selectedShape, selectedPoint, selectedPath, screenPoint, mouseEventKey);
            docEditor.getActionManager().perform(action);
            // Waiting for the action to finish ensures adjustSplineArrows below reads the moved
            // point.
            docEditor.getActionManager().waitForActionsToFinish();
          }
          catch (NoninvertibleTransformException e2)
          {
            // Only the triangle branch inverts a transform, so a shape with a non-invertible
            // transform (such as zero scale) cannot have its handles dragged.
            e2.printStackTrace();
          }
          catch (LockedException e1)
          {
          }
          
          adjustSplineArrows(vcp);

          vcp.getRepaintable().repaint(selectedShape);
          vcp.repaint(splineTriangle1, true);
          vcp.repaint(splineTriangle2, true);
          vcp.repaint(splineConnector, true);
          return true;
        }
      }
      else if (isActive && m.getID() == MouseEvent.MOUSE_RELEASED)
      {
        // Release drops the grabbed triangle so it is no longer drawn as pressed.
        if (selectedSplineTriangle != 0)
        {
          selectedSplineTriangle = 0;
          vcp.repaint(splineTriangle1, true);
          vcp.repaint(splineTriangle2, true);
          vcp.repaint(splineConnector, true);
        }
      }
    }

    // Events that fall through claim the event only when the last edge test hit.
    if (!edgeHit)
    {
      return false;
    }

    return true;
  }



  /**
   * Returns the spline mode of a node
   */
  protected int getSplineMode(int point, int path, VisualShape shape)
  {
    // Any joint type other than sharp or smooth is treated as ANGLE_MODE.
    Joint j = shape.getJoint(point, path);
    int theMode;

    if (j.getType() == Joint.TYPE_SHARP)
    {
      theMode = SHARP_MODE;
    }
    else if (j.getType() == Joint.TYPE_SMOOTH)
    {
      theMode = SMOOTH_MODE;
    }
    else
    {
      theMode = ANGLE_MODE;
    }
    return theMode;
  }


  /**
   * The node adjustSplineMode last saw; its joint is read again only when the selection moves to
   * another node, or when forced.
   */
  VisualShape lastSelectedShape;
  int lastSelectedPoint;
  int lastSelectedPath;

  /**
   * Returns true if the cached mode changed. With no selected node nothing is read and the mode
   * stays the same. Joint edits to the same node are not seen unless forceUpdate is true or the
   * action listener refreshes the mode.
   */
  public boolean adjustSplineMode(boolean forceUpdate)
  {
    int oldSplineMode = splineMode;

    if (selectedShape != null)
    {
      if (forceUpdate == true || (lastSelectedShape != selectedShape ||
          lastSelectedPoint != selectedPoint ||
          lastSelectedPath != selectedPath))
      {
        splineMode = getSplineMode(selectedPoint, selectedPath, selectedShape);
      }

      lastSelectedShape = selectedShape;
      lastSelectedPoint = selectedPoint;
      lastSelectedPath = selectedPath;
    }

    if (oldSplineMode != splineMode)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Starting at (-100, -100) makes the first comparison in adjustSplineArrows differ, so the
   * triangles are built on first use and again after each reset in sharp mode.
   */
  Point2D lastLeftSplinePoint = new Point2D.Float( -100, -100);
  Point2D lastRightSplinePoint = new Point2D.Float( -100, -100);
  /**
   * Screen positions of the two handle tips; processEvent measures grab offsets from them.
   */
  Point2D leftSplinePoint = new Point2D.Float();
  Point2D rightSplinePoint = new Point2D.Float();

  /**
   * Synchronized with getBounds, which reads the same shapes. Returns true when the mode changed
   * or the triangles were rebuilt or removed, meaning the caller should repaint.
   */
  private synchronized boolean adjustSplineArrows(VisualCanvasPanel vcp)
  {
    boolean repaint = adjustSplineMode(false);

    if (selectedShape != null)
    {
      // The node's screen position sets the arrows' orientation, while handle offsets are added to
      // the untransformed point because joint vectors live in shape space.
      selectedShape.getPoint(selectedPoint, selectedPath, nodeScreenPoint);
      nodeScreenPoint = vcp.transformToScreen(nodeScreenPoint);
      Point2D untransformedNode = new Point2D.Float();
      selectedShape.getUntransformedPoint(selectedPoint, selectedPath, untransformedNode);

      AffineTransform shapeTransform = selectedShape.getTransform();

      Joint j = null;

      if (splineMode == SHARP_MODE)
      {
        // Removing existing triangles changes what is on screen, so a repaint is requested.
        if (splineTriangle1 != null) repaint = true;
        if (splineTriangle2 != null) repaint = true;
        splineTriangle1 = null;
        splineTriangle2 = null;
        lastLeftSplinePoint.setLocation( -100, -100);
        lastRightSplinePoint.setLocation( -100, -100);
      }
      else if (splineMode != SHARP_MODE)
      {
        j = selectedShape.getJoint(selectedPoint, selectedPath);
        // Tips are drawn at one tenth of the stored handle length. dx1 30 and dy1 40 have length
        // 50, shown as 5, so the offset is (3, 4) and a node at (50, 50) gets its left tip at (47,
        // 46) before the transforms.
        float distance = (float) (scaleDistanceDown(Math.sqrt(j.dx1 * j.dx1 + j.dy1 * j.dy1)));
        float angle = (float) Math.atan2(j.dy1, j.dx1);
        float dx = (float) (distance * Math.cos(angle));
        float dy = (float) (distance * Math.sin(angle));

        leftSplinePoint.setLocation(untransformedNode.getX() - dx, untransformedNode.getY() - dy);
        shapeTransform.transform(leftSplinePoint, leftSplinePoint);
        leftSplinePoint = vcp.transformToScreen(leftSplinePoint);

        distance = (float) (scaleDistanceDown(Math.sqrt(j.dx2 * j.dx2 + j.dy2 * j.dy2)));
        angle = (float) Math.atan2(j.dy2, j.dx2);
        dx = (float) (distance * Math.cos(angle));
        dy = (float) (distance * Math.sin(angle));
        rightSplinePoint.setLocation(untransformedNode.getX() + dx, untransformedNode.getY() + dy);
        shapeTransform.transform(rightSplinePoint, rightSplinePoint);
        rightSplinePoint = vcp.transformToScreen(rightSplinePoint);

        // The triangles are rebuilt only when a tip moves more than 0.001 pixels on either axis,
        // so repeated paints reuse the shapes.
        if (Math.abs(lastLeftSplinePoint.getX() - leftSplinePoint.getX()) > .001 ||
            Math.abs(lastLeftSplinePoint.getY() - leftSplinePoint.getY()) > .001 ||
            Math.abs(lastRightSplinePoint.getX() - rightSplinePoint.getX()) > .001 ||
            Math.abs(lastRightSplinePoint.getY() - rightSplinePoint.getY()) > .001)
        {
          repaint = true;
          // theta points from the left tip toward the node. The base corners sit pointWidth to
          // each side, and the apex 2·pointWidth beyond the tip away from the node, so the arrow
          // points outward. With pointWidth 6 the base is 12 wide and the apex 12 beyond the tip.
          float theta = (float) Math.atan2( -leftSplinePoint.getY() + nodeScreenPoint.getY(), -leftSplinePoint.getX() + nodeScreenPoint.getX());
          GeneralPath path = new GeneralPath();
          path.moveTo((float)
                      (leftSplinePoint.getX() + pointWidth * Math.cos(theta + Math.PI / 2)),
                      (float)
                      (leftSplinePoint.getY() + pointWidth * Math.sin(theta + Math.PI / 2)));
          path.lineTo((float)
                      (leftSplinePoint.getX() + pointWidth * Math.cos(theta - Math.PI / 2)),
                      (float)
                      (leftSplinePoint.getY() + pointWidth * Math.sin(theta - Math.PI / 2)));
          path.lineTo((float)
                      (leftSplinePoint.getX() + pointWidth * 2 * Math.cos(theta + Math.PI)),
                      (float)
                      (leftSplinePoint.getY() + pointWidth * 2 * Math.sin(theta + Math.PI)));
          path.closePath();
          splineTriangle1 = path;
          // For the right tip theta already points from the node outward, so the apex is placed
          // along theta itself.
          theta = (float) Math.atan2(rightSplinePoint.getY() - nodeScreenPoint.getY(), rightSplinePoint.getX() - nodeScreenPoint.getX());
          path = new GeneralPath();
          path.moveTo((float)
                      (rightSplinePoint.getX() + pointWidth * Math.cos(theta + Math.PI / 2)),
                      (float)
                      (rightSplinePoint.getY() + pointWidth * Math.sin(theta + Math.PI / 2)));
          path.lineTo((float)
                      (rightSplinePoint.getX() + pointWidth * Math.cos(theta - Math.PI / 2)),
                      (float)
                      (rightSplinePoint.getY() + pointWidth * Math.sin(theta - Math.PI / 2)));
          path.lineTo((float)
                      (rightSplinePoint.getX() + pointWidth * 2 * Math.cos(theta)),
                      (float)
                      (rightSplinePoint.getY() + pointWidth * 2 * Math.sin(theta)));
          path.closePath();
          splineTriangle2 = path;
          lastLeftSplinePoint.setLocation(leftSplinePoint);
          lastRightSplinePoint.setLocation(rightSplinePoint);
        }
      }

      // The smooth connector is a bar from tip to tip with a half-width of pointWidth/5, 1.2
      // pixels at width 6. Its right end takes its direction from the joint's second handle
      // vector, not from screen positions.
      if (splineMode == SMOOTH_MODE)
      {
        float theta = (float) Math.atan2(leftSplinePoint.getY() - nodeScreenPoint.getY(), leftSplinePoint.getX() - nodeScreenPoint.getX());
        GeneralPath path = new GeneralPath();
        path.moveTo((float)
                    (leftSplinePoint.getX() + pointWidth / 5f * Math.cos(theta + Math.PI / 2)),
                    (float)
                    (leftSplinePoint.getY() + pointWidth / 5f * Math.sin(theta + Math.PI / 2)));
        path.lineTo((float)
                    (leftSplinePoint.getX() + pointWidth / 5f * Math.cos(theta - Math.PI / 2)),
                    (float)
                    (leftSplinePoint.getY() + pointWidth / 5f * Math.sin(theta - Math.PI / 2)));
        theta = (float) Math.atan2(j.dy2, j.dx2);
        path.lineTo((float)
                    (rightSplinePoint.getX() + pointWidth / 5f * Math.cos(theta - Math.PI / 2)),
                    (float)
                    (rightSplinePoint.getY() + pointWidth / 5f * Math.sin(theta - Math.PI / 2)));
        path.lineTo((float)
                    (rightSplinePoint.getX() + pointWidth / 5f * Math.cos(theta + Math.PI / 2)),
                    (float)
                    (rightSplinePoint.getY() + pointWidth / 5f * Math.sin(theta + Math.PI / 2)));
        path.closePath();
        splineConnector = path;
      }
      else if (splineMode == ANGLE_MODE)
      {
        // The path runs tip, node, tip, node and closes, tracing two segments with no enclosed
        // area, so only its stroke shows.
        GeneralPath path = new GeneralPath();

        path.moveTo((float) leftSplinePoint.getX(), (float) leftSplinePoint.getY());
        path.lineTo((float) nodeScreenPoint.getX(), (float) nodeScreenPoint.getY());
        path.lineTo((float) rightSplinePoint.getX(), (float) rightSplinePoint.getY());
        path.lineTo((float) nodeScreenPoint.getX(), (float) nodeScreenPoint.getY());
        path.closePath();
        splineConnector = path;
      }
      else
      {
        splineConnector = null;
      }
    }
    return repaint;
  }

  Point2D untransformedStart = new Point2D.Float();
  Point2D untransformedEnd = new Point2D.Float();

  private void setSplineMode(int newMode)
  {
    // The selected node must exist before its joint can be replaced.
    if (selectedShape == null)
    {
      throw new IllegalStateException("Illegal attempt to assign a point's spline: no point is selected.");
    }

    if (newMode == SHARP_MODE)
    {
      try
      {          
        // A joint built with no arguments is used to make the node sharp.
        SetJointAction action = new SetJointAction(docEditor, selectedShape, selectedPoint, selectedPath, new Joint(), mouseEventKey);
        docEditor.getActionManager().perform(action);
      }
      catch (LockedException e)
      {
      }
    }
    else if (newMode == SMOOTH_MODE)
    {      
      // The smooth handle lies parallel to the line from the previous to the next node, with
      // indices wrapping. With exactly two points, the node itself is the start and the other
      // point the end.
      int c = selectedShape.getPointCount(selectedPath);
      if (c == 2)
      {
        untransformedStart = selectedShape.getUntransformedPoint(selectedPoint, selectedPath, untransformedStart);
        untransformedEnd = selectedShape.getUntransformedPoint( (selectedPoint + 1) % c, selectedPath, untransformedEnd);
      }
      else
      {
        untransformedStart = selectedShape.getUntransformedPoint( (selectedPoint - 1 + c) % c, selectedPath, untransformedStart);
        untransformedEnd = selectedShape.getUntransformedPoint( (selectedPoint + 1) % c, selectedPath, untransformedEnd);
      }
      float dx = (float) (untransformedEnd.getX() - untransformedStart.getX());
      float dy = (float) (untransformedEnd.getY() - untransformedStart.getY());
      // The chord length is scaled by this fixed factor: a chord of (30, 40) has length 50, which
      // gives about 41.42, so the handle is about (24.85, 33.14).
      float distance = (float) (0.8284270763397217 * Math.sqrt(dx * dx + dy * dy));
      float theta = (float) Math.atan2(dy, dx);
      dx = (float) (distance * Math.cos(theta));
      dy = (float) (distance * Math.sin(theta));

      try
      {
        SetJointAction action = new SetJointAction(docEditor, selectedShape, selectedPoint, selectedPath, new Joint(dx, dy, Joint.TYPE_SMOOTH), mouseEventKey);
        docEditor.getActionManager().perform(action);
      }
      catch (LockedException e)
      {
      }
    }
    else
    {
      // Switching to angled keeps both current handles and changes only the type, so the curve
      // does not move until a handle is dragged.
      Joint j = selectedShape.getJoint(selectedPoint, selectedPath);
      // Keep the current handles, but make the joint angled.

      try
      {
        Joint newJoint = new Joint(j.dx1, j.dy1, j.dx2, j.dy2, Joint.TYPE_ANGLED);

        SetJointAction action = new SetJointAction(docEditor, selectedShape, selectedPoint, selectedPath, newJoint, mouseEventKey);
        docEditor.getActionManager().perform(action);
      }
      catch (LockedException e)
      {
      }
    }

    // The cache is updated directly so the next paint draws arrows for the new mode.
    splineMode = newMode;
  }


  double exponent = .65;

  /**
   * Display scale for handle tips, one tenth of the stored length; expandHandleDistance applies
   * the inverse when a drag writes the handle back.
   */
  private double scaleDistanceDown(double d)
  {
    return d / 10d;
  }


  protected boolean active = true;

  public boolean isActive()
  {
    // A held press hides and disables the handles whatever the active flag says.
    if (mouseIsPressed) return false;
    return active;
  }

  public void setActive(boolean b)
  {
    active = b;
  }

  /**
   * Static, so turning off node insertion applies to every instance.
   */
  protected static boolean canAddPoints = true;

  public static boolean isAddingPointsEnabled()
  {
    return canAddPoints;
  }

  public static void setAddingPointsEnabled(boolean b)
  {
    canAddPoints = b;
  }

  public synchronized Rectangle getBounds(VisualComponent c, VisualCanvasPanel vcp)
  {
    // Null means no handle area is needed while inactive; the same holds for components that are
    // not selected or hovered shapes.
    if (!isActive()) return null;

    Rectangle r = null;

    if ((c.isSelected() || c.isIndicated()) && c instanceof VisualShape)
    {
      r = vcp.getBounds(c, false);
      // The padding is cast to int: pointWidth 6 gives 5, so each side grows by 5 pixels and the
      // width by 10.
      int i = (int) (pointWidth / 2f + 2f);
      r.setFrame(r.x - i, r.y - i, r.width + 2 * i, r.height + 2 * i);

      // Arrow bounds are added whenever some node is selected and its arrows exist, even when that
      // node belongs to another shape.
      if (selectedPoint != -1)
      {
        if (splineTriangle1 != null)
        {
          r.add(splineTriangle1.getBounds2D());
          r.add(splineTriangle2.getBounds2D());
          r.add(splineConnector.getBounds2D());
        }
      }

    }
    return r;
  }

  /**
   * Inverse of scaleDistanceDown: a tip dragged 5 units from the node stores a handle of length
   * 50.
   */
  private double expandHandleDistance(double d)
  {
    return d * 10d;
  }

  /**
   * Key under which the constructor stores each instance in the document editor.
   */
  public static final String VISUAL_SHAPE_CONTROLS_KEY = "visual shape controls";
}
