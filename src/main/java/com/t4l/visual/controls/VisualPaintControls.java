/*
 * Draws and drags handles for the control points of the leading selection's fill on a canvas
 * panel. defineShapes turns the fill's points, fetched through SetFillAction.getPoint, into
 * screen-space arrows and circles, caching them until the paint object or either transform
 * changes. processEvent finds the handle under the mouse, remembers the offset from cursor to
 * point on press and then sends a SetFillAction through the document editor for each drag step.
 * paint draws the cached shapes and colours them by hover and selection state. A selection-model
 * listener and updateEnabledState switch the controls off when a multiple selection mixes fills
 * with different point counts.
 */
package com.t4l.visual.controls;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
*
* Controls for Paints: indicated, selectable arrow handles for the control points
* of the fill of the leading selection.
* <br/>Dragging a handle moves the matching control point of the fill.
* <br/>The handles are recomputed when the paint or a transform changes.
*/
public class VisualPaintControls extends VisualComponentControls
{
	/**
	 * Key under which the constructor registers this instance with the DocumentEditor.
	 */
	public static final String VISUAL_PAINT_CONTROLS_KEY = "visual paint controls";

	/**
	 * Both flags must hold: enabled is computed from the selection, active is set from outside.
	 */
	public boolean isActive()
	{ if (!enabled) return false;
	  return active;
	}
	
	public void setActive(boolean value)
	{ active = value;
	}
	
	
//////////////////////////// member variables
	protected boolean active = true;

	/**
	 * One slot per control point index as used by SetFillAction; null means that point has no
	 * handle for the current paint.
	 */
	final Shape[] shapes = new Shape[5];
	final Color[] colors = new Color[5];
	/**
	 * Hover and press colours are derived lazily from colors in paint and reset whenever
	 * defineShapes rebuilds the handles.
	 */
	final Color[] indicatedColors = new Color[5];
	final Color[] selectedColors = new Color[5];
	
	Color texturePaintColor = new Color(255,120,0);
	SelectionModel selectionModel;
	Component repaintable;
	/**
	 * Index of the handle being dragged and of the handle under the mouse; -1 means none.
	 */
	int selectedShape = -1;
	int indicatedShape = -1;
	/**
	 * Offset, in document coordinates, from the mouse press to the pressed control point, added to
	 * every drag position.
	 */
	private double dx = 0;
	private double dy = 0;
	Object lastLeadingSelection;
	
////////////////
	ChangeListener changeListener = new ChangeListener() 
	{ public void stateChanged(ChangeEvent e)
	  { Object obj = selectionModel.getLeadingSelection();
	    // A new leading selection invalidates any handle index still held from the previous one.
	    if (obj != lastLeadingSelection)
	    { selectedShape = -1;                             
	      lastLeadingSelection = obj;
	    }
	    updateEnabledState();
	  }
	};
	
////////////////
	public static final String ENABLED_PROPERTY = "enabled";
	/**
	 * Changes go through setEnabled so that registered listeners hear about them.
	 */
	boolean enabled = true;                           // updated in paint()
    private void setEnabled(boolean value)
    { if (value != enabled)
      {	enabled = value;
        // Fires only on a real change; the old value is always the negation of the new one.
        firePropertyChange(ENABLED_PROPERTY, new Boolean(!value), new Boolean(value));
      }
    }
    
	Vector listeners;
	
	/**
	 * An exception from one listener is printed and the remaining listeners are still called.
	 */
	protected void firePropertyChange(String property, Object oldValue, Object newValue)
	{ if (listeners == null) return;
	  for(int i=0;i<listeners.size();i++)
	  { PropertyChangeListener listener = (PropertyChangeListener) listeners.get(i);
	    try { listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));}
	    catch(Exception ex){ex.printStackTrace();} 
	  }
	}
	
    /**
     * The Vector is created on first registration, and a listener already present is not added
     * twice.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener)
    { if (listeners == null) listeners = new Vector();
      if (!listeners.contains(listener))
        listeners.add(listener);
    }
	
    public void removePropertChangeListener(PropertyChangeListener listener)
    { if (listeners == null) return;
      listeners.remove(listener);
    }

	
////////////////
	DocumentEditor docEditor;
	VisualCanvasPanel vcp;
	/**
	 * Listens to the panel's selection model before any events arrive, so selection changes reset
	 * the state from the start.
	 */
	public VisualPaintControls(VisualCanvasPanel vcp, DocumentEditor docEditor)
	{ selectionModel = vcp.getSelectionModel();
	  selectionModel.addChangeListener(changeListener);
	  this.vcp = vcp;
	  repaintable = vcp.getContentPanel();
  	  // Makes this instance reachable by other code through the editor under
  	  // VISUAL_PAINT_CONTROLS_KEY.
  	  docEditor.set(VISUAL_PAINT_CONTROLS_KEY,this);
  	  this.docEditor = docEditor;
	}
	public boolean isEnabled()
	{ return enabled;
	}
	
	
	Point2D p3 = new Point2D.Float();
	
	/**
	 * The component argument is replaced by the leading selection when that is a VisualComponent.
	 * The point is converted to screen space because the handle shapes are built in screen pixels.
	 */
	public boolean contains(VisualComponent component, Point2D point, VisualCanvasPanel vcp)
	{ if (!isActive()) return false;
	  Object obj = vcp.getSelectionModel().getLeadingSelection();
	  if (obj instanceof VisualComponent)
	  { component = (VisualComponent) obj;
	  }
	  if (component instanceof Fillable)
	  { if (component instanceof HasOptionalFill)
	    { if  (!(((HasOptionalFill)component).isFillActive()) ) return false;
	    }
	    defineShapes(component, vcp);
	    p3.setLocation(point);
	    p3 = vcp.transformToScreen(p3);
	    for(int i=0;i < shapes.length; i++)
	    { if ((shapes[i] != null)
	      && (shapes[i].contains(p3))) return true;
	    }
	    return false;
	  }
	  else return false;
	}
	
////////
	Paint lastDefinedPaint = null;
	/**
	 * Cache keys for defineShapes: the paint is compared by identity and the two transforms with
	 * equals.
	 */
	AffineTransform lastDefinedVCPTransform = new AffineTransform();
	AffineTransform lastDefinedShapeTransform = new AffineTransform();
	
	/**
	 * Clearing lastDefinedPaint defeats the cache, so the handles are rebuilt even if paint and
	 * transforms look unchanged.
	 */
	public void updateSize()
	{ Object obj = selectionModel.getLeadingSelection();
	  if (obj instanceof VisualComponent)
	  { lastDefinedPaint = null;
	    defineShapes((VisualComponent)obj, vcp);
	  }
	}
	
	/**
	 * Fills shapes and colors for the component's paint, or clears every shape when it has no
	 * active fill. Paint types not listed below leave all slots null, so no handles appear.
	 */
	private void defineShapes(VisualComponent component, VisualCanvasPanel vcp) 			// definition of control points here
	{ if (! (component instanceof Fillable)
	   || ((component instanceof HasOptionalFill) && ! ((HasOptionalFill)component).isFillActive()))
	  { lastDefinedPaint = null;
	    for(int i=0; i < shapes.length; i++)
	    { shapes[i] = null;
	    }
	    return;
	  }
	  Fillable fillable = (Fillable) component;
	  Paint paint = fillable.getFill();
	  if ((fillable instanceof HasOptionalFill) && !((HasOptionalFill)fillable).isFillActive())
	   paint = Color.white;
	  // Non-members keep the identity transform here.
	  AffineTransform shapeTransform = new AffineTransform();                                // transform of fillable only 
	  if (fillable instanceof VisualMember) shapeTransform = ((VisualMember)fillable).getTransform();
	  // Returns early so repeated mouse moves and repaints reuse the existing shapes and lazily
	  // built colours.
	  if ((lastDefinedPaint == paint)   // nothing changed since the last call
	   && lastDefinedVCPTransform.equals(vcp.getRendererTransform()) 
	   && lastDefinedShapeTransform.equals(shapeTransform)
	     ) 
	  { return;
	  }

	  // The derived colour caches must be dropped along with the shapes, or a new paint would show
	  // the old hover colours.
	  for(int i=0; i < shapes.length; i++) // clear shapes
	  { shapes[i] = null;
	    colors[i] = null;
	    indicatedColors[i] = null;
	    selectedColors[i] = null;
	  }
	  
	  lastDefinedPaint = paint;
	  lastDefinedVCPTransform = vcp.getRendererTransform();
	  lastDefinedShapeTransform = shapeTransform;

      // Two-point fills get a pair of arrows, each placed on one point and oriented by the other,
      // coloured with the start and end colours.
      if (paint instanceof CircularGradientPaintExt)
      { shapes[0] = defineArrow(SetFillAction.getPoint(0,fillable,paint), SetFillAction.getPoint(1,fillable,paint), vcp);
        shapes[1] = defineArrow(SetFillAction.getPoint(1,fillable,paint), SetFillAction.getPoint(0,fillable,paint), vcp);
        colors[0] = createOpaqueColor(((CircularGradientPaintExt)paint).getColor1());
        colors[1] = createOpaqueColor(((CircularGradientPaintExt)paint).getColor2());
      }
      else if (paint instanceof GradientPaintExt)
      { GradientPaintExt gPaint = (GradientPaintExt) paint;
        shapes[0] = defineArrow(SetFillAction.getPoint(0,fillable,paint), SetFillAction.getPoint(1,fillable,paint), vcp);
        shapes[1] = defineArrow(SetFillAction.getPoint(1,fillable,paint), SetFillAction.getPoint(0,fillable,paint), vcp);
        Color[] colors = gPaint.getColors();
        this.colors[0] = createOpaqueColor(colors[0]);
        this.colors[1] = createOpaqueColor(colors[colors.length - 1]);
      }
      else if (paint instanceof IsTexturePaint)
      {	
  	    // one fixed color for all texture handles
  	    colors[4] = createOpaqueColor(texturePaintColor);
  	    // All five slots share one Color object.
  	    colors[3] = colors[4]; 
  	    colors[2] = colors[4];
  	    colors[1] = colors[4];
  	    colors[0] = colors[4];
  	    
        // Points 0 to 3 get arrows oriented by point 4, and point 4 itself gets a round handle.
        shapes[0] = defineArrow(SetFillAction.getPoint(0,fillable,paint), SetFillAction.getPoint(4,fillable,paint), vcp);
        shapes[1] = defineArrow(SetFillAction.getPoint(1,fillable,paint), SetFillAction.getPoint(4,fillable,paint), vcp);
        shapes[2] = defineArrow(SetFillAction.getPoint(2,fillable,paint), SetFillAction.getPoint(4,fillable,paint), vcp);
        shapes[3] = defineArrow(SetFillAction.getPoint(3,fillable,paint), SetFillAction.getPoint(4,fillable,paint), vcp);
        shapes[4] = defineCircle(SetFillAction.getPoint(4,fillable,paint), vcp);
      }
      else if (paint instanceof AngularGradientPaint)
      { AngularGradientPaint angularGradient = (AngularGradientPaint) paint;
        Color[] colors = angularGradient.getColors();
        this.colors[0] = createOpaqueColor(colors[0]);
        this.colors[1] = this.colors[0];
        // Both arrows take the first colour of the angular gradient.
        shapes[0] = defineArrow(SetFillAction.getPoint(0, fillable, paint)
                          ,SetFillAction.getPoint(1, fillable, paint)
                          ,vcp);
        shapes[1] = defineArrow(SetFillAction.getPoint(1,fillable,paint), SetFillAction.getPoint(0,fillable,paint), vcp);
      }
      else if (paint instanceof RadialGradientPaintExt)
      { Color[] colors = ((RadialGradientPaintExt)paint).getColors();
        // The round handle at point 4 shows the first gradient colour, and the four outer arrows
        // show the last.
        this.colors[4] = createOpaqueColor(colors[0]);
        this.colors[0] = createOpaqueColor(colors[colors.length - 1]);
        this.colors[1] = this.colors[0];
        this.colors[2] = this.colors[0];
        this.colors[3] = this.colors[0];
            
        shapes[0] = defineArrow(SetFillAction.getPoint(0,fillable,paint),SetFillAction.getPoint(4,fillable,paint), vcp);
        shapes[1] = defineArrow(SetFillAction.getPoint(1,fillable,paint),SetFillAction.getPoint(4,fillable,paint), vcp);
        shapes[2] = defineArrow(SetFillAction.getPoint(2,fillable,paint),SetFillAction.getPoint(4,fillable,paint), vcp);
        shapes[3] = defineArrow(SetFillAction.getPoint(3,fillable,paint),SetFillAction.getPoint(4,fillable,paint), vcp);
        shapes[4] = defineCircle(SetFillAction.getPoint(4,fillable,paint), vcp);
      }
	}

	/**
	 * Converts the dragged position into the member's local space by inverting its transform, then
	 * applies the change to the whole selection as one undoable action. If the document is locked,
	 * the LockedException is swallowed and the drag step is dropped.
	 */
	private void setPoint(int index, Point2D point)
	{ Object leadingSelection = selectionModel.getLeadingSelection();
	  if (leadingSelection instanceof Fillable)
      {
		Point2D point2 = null;
        if (leadingSelection instanceof VisualMember)
		{ try {
		     AffineTransform at = ((VisualMember)leadingSelection).getTransform();
			 AffineTransform inverse = at.createInverse();
			 // If the transform is not invertible, point2 stays null.
			 point2 = inverse.transform(point, point2);
			 }
		  catch(NoninvertibleTransformException e){}
		}
		else point2 = (Point2D) point.clone();

        Object[] selection = selectionModel.getSelection();
        Paint leadingSelectionFill = null;
        if (leadingSelection instanceof Fillable)
        { leadingSelectionFill = ((Fillable)leadingSelection).getFill();
        }
        // eventKey is the time of the current press, so every action created during one drag
        // carries the same key.
        try { SetFillAction action = new SetFillAction(docEditor,selection,index,point2,leadingSelectionFill,leadingSelection,eventKey);
              docEditor.getActionManager().perform(action);
        } catch(LockedException e){}
      }
	}
	
	/**
	 * Square bounding box of side 2*double_r centred on the screen position of p1.
	 */
	private Shape defineCircle(Point2D p1, VisualCanvasPanel vcp)
	{ Point2D p3 = vcp.transformToScreen(p1);
	  float double_r = VisualShapeControls.pointWidth;
	  return new Ellipse2D.Float((float)(p3.getX() - double_r),(float)(p3.getY() - double_r)
		                        ,2*double_r,2*double_r
		                        );
	}
	
	/**
	 * theta is the direction from p1 to p2. The first two vertices lie l pixels on either side of
	 * p1's screen position, perpendicular to that direction, and the third lies l pixels behind
	 * it. This gives a triangle pointing away from p2. For example, with theta 0, screen point
	 * (100,50) and l 6, the vertices are (100,44), (100,56) and (94,50). Adding 0.5 before the int
	 * cast rounds non-negative coordinates.
	 */
	private Shape defineArrow(Point2D p1, Point2D p2, VisualCanvasPanel vcp)
	{ double theta = Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());
	  Point2D p3 = vcp.transformToScreen(p1);
	  float l = VisualShapeControls.pointWidth * 3f / 2f;
	  Polygon arrow = new Polygon();
	  arrow.addPoint((int)(p3.getX() + l * Math.cos(theta - Math.PI / 2) + 0.5),
	                 (int)(p3.getY() + l * Math.sin(theta - Math.PI / 2) + 0.5)
	                 );
	  arrow.addPoint((int)(p3.getX() + l * Math.cos(theta + Math.PI / 2) + 0.5),
	 	             (int)(p3.getY() + l * Math.sin(theta + Math.PI / 2) + 0.5)
	 	             );
	  arrow.addPoint((int)(p3.getX() + l * Math.cos(theta + Math.PI) + 0.5),
                     (int)(p3.getY() + l * Math.sin(theta + Math.PI) + 0.5)
	                 );
	  // Repeats the first vertex to close the outline.
	  arrow.addPoint((int)(p3.getX() + l * Math.cos(theta - Math.PI / 2) + 0.5),
                     (int)(p3.getY() + l * Math.sin(theta - Math.PI / 2) + 0.5)
	                 );
	  
	  return arrow;
	}

	
	/**
	 * Another control took the mouse event, so any hover or drag state here is cleared and the
	 * canvas repainted.
	 */
	public void eventWasConsumed(AWTEvent e)
	{ if (e instanceof MouseEvent) 
	  { MouseEvent mouseEvent = (MouseEvent) e;
	    if (indicatedShape != -1)
	    { indicatedShape = -1;
	      repaintable.repaint();
	    }
	    if (selectedShape != -1)
	    { selectedShape = -1;
	      repaintable.repaint();
	    }
	  }
	}
	
	Object eventKey = null;       // time of the last mouse press, passed on with each SetFillAction
	                              
	/**
	 * Returns true when the event is claimed: hovering over a handle, pressing one or dragging
	 * one. A release returns false even when it ends a drag.
	 */
	public boolean processEvent(AWTEvent e, Point2D point
	                           ,VisualCanvasPanel vcp
	                           ,AffineTransform screenTransform
	                           ,AffineTransform abstractTransform
	                           ,boolean insideScrollPane) 
	{ if (!isActive()) return false;
	  if (e instanceof MouseEvent) 
	  { MouseEvent mouseEvent = (MouseEvent) e; 
	    Point2D p3 = vcp.transformToScreen(point);
	  	// Shapes are rebuilt only on move and press; a drag keeps the handles found at press time.
	  	if (mouseEvent.getID() == MouseEvent.MOUSE_MOVED 
		 || mouseEvent.getID() == MouseEvent.MOUSE_PRESSED)
	  	{ Object obj = vcp.getSelectionModel().getLeadingSelection(); 
		  if (obj instanceof VisualComponent)
		  { defineShapes((VisualComponent) obj, vcp);
		  }
	    }
	  	if (mouseEvent.getID() == MouseEvent.MOUSE_MOVED)
	    { int oldIndicatedShape = indicatedShape;
	      indicatedShape = -1;
	      // When handles overlap, the highest index containing the point wins.
	      for(int i = 0; i < shapes.length; i++)
	      { if ((shapes[i] != null)
	          && shapes[i].contains(p3))
	        {	indicatedShape = i;
	        }
	      }
	      if (indicatedShape != oldIndicatedShape)
	      { repaintable.repaint();
	      }
	      if (indicatedShape != -1) return true;
	      else return false;
	    }
	    else if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) 
	    { eventKey = new Long(mouseEvent.getWhen());
	      int oldIndicatedShape = indicatedShape;
	      int oldSelectedShape = selectedShape;
	      indicatedShape = -1;
	      selectedShape = -1;
	      for(int i=0; i < shapes.length; i++)
	      { if ((shapes[i] != null)
		     && shapes[i].contains(p3)
			   )
	        { selectedShape = i;
	        }
	      }
	      Point2D point2 = null ;
	      if (selectedShape != -1)
	      { Object leadingSelection = vcp.getSelectionModel().getLeadingSelection();
		    Paint leadingSelectionFill = null;
		    if (leadingSelection instanceof Fillable)
		    { leadingSelectionFill = ((Fillable)leadingSelection).getFill();
		    }

		    point2 = SetFillAction.getPoint(selectedShape,leadingSelection,leadingSelectionFill);
		  }
	      // The press is claimed only if the selection or hover state changed and the pressed
	      // point could be read. For example, a point at (10,10) pressed at (12,9) gives dx -2 and
	      // dy 1.
	      if ((selectedShape != oldSelectedShape
	        || indicatedShape != oldIndicatedShape)
	        && point2 != null)
		  { dx = point2.getX() - point.getX();
	        dy = point2.getY() - point.getY();
	        repaintable.repaint();
	      }
	      else return false;
	      return true;
	    }
	    else if (mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED)
	    { if (selectedShape == -1) return false;
	      // Continuing the example, dragging to (20,20) moves the point to (18,21). p3 is reused
	      // here to hold a document position, not a screen position.
	      p3.setLocation(point.getX() + dx, point.getY() + dy);                           // keep the offset between the mouse and the control point
	      setPoint(selectedShape, p3);
	      repaintable.repaint();
	      return true;
	    }
	    else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED)
	    { if (selectedShape != -1)
	      { selectedShape = -1;
	        repaintable.repaint();
	        return false;
	      }
	    }
	  }
	  return false;
	}
	
	/**
	 * A selection of zero or one item is always enabled. For larger selections, non-Fillables are
	 * skipped and numPoints takes the first positive count. Any later fill with a different count,
	 * or a zero-count fill met before any positive one, disables the controls. Counts 2 and 2 stay
	 * enabled; counts 2 and 5 do not.
	 */
	private void updateEnabledState()
	{ int numPoints = -1;
	  Object selection[] = selectionModel.getSelection();
	  if (selection.length >= 2)
	  { boolean b = true;
        for(int i=0; i < selection.length; i++)
        { if (selection[i] instanceof Fillable)
          { Paint p = ((Fillable)selection[i]).getFill();
            int count = SetFillAction.getPointCount(p);
            if (numPoints == -1  && (count > 0)
             ) 
            { numPoints = count;
            }
            else if (numPoints != count)
            { b = false;
            }
          }
        }
        setEnabled(b);
	  }
	  else setEnabled(true);
	}

	/**
	 * Outline stroke for every handle.
	 */
	private BasicStroke thinStroke = new BasicStroke(1f);
	/**
	 * Refreshes the enabled state on each repaint. A non-null component returns at once, so
	 * drawing happens only in the call made without a component. The method returns false in every
	 * case.
	 */
	public boolean paint(Graphics2D graphics, VisualComponent component
	                    ,VisualCanvasPanel vcp
	                    ,AffineTransform screenTransform
	                    ,AffineTransform abstractTransform) 
	{ updateEnabledState();
	  if (!isActive()) return false;
	  if (component != null) return false;										// only draw paint controls if leading selection is VisualComponent
	  if (selectionModel.getLeadingSelection() instanceof VisualComponent)
	  { component = (VisualComponent) selectionModel.getLeadingSelection();
	    if (component == null) return false;
	    defineShapes(component, vcp);
	    // Handles are in screen pixels, so the screen transform is set for drawing and the
	    // abstract one restored afterwards.
	    graphics.setTransform(screenTransform);
	    for(int i=0; i < shapes.length; i++) 
	    { if (shapes[i] != null)
	      { Color color;
	        // A handle being dragged outranks one merely hovered.
	        if (i == selectedShape)
	        { if (selectedColors[i] == null)
	          { selectedColors[i] = createSelectedColor(colors[i]);
	          }
	          color = selectedColors[i];
	        }
	        else if (i == indicatedShape)
	        { if (indicatedColors[i] == null)
		      { indicatedColors[i] = createIndicatedColor(colors[i]);
	          }
	          color = indicatedColors[i];
		    }
	        else color = colors[i];
	        graphics.setColor(color);
	        graphics.fill(shapes[i]);
	        graphics.setStroke(thinStroke);
	        // The outline colour is picked to contrast with the fill just used.
	        graphics.setColor(getFrameColor(color));
	        graphics.draw(shapes[i]);
	      }
	    }
	    graphics.setTransform(abstractTransform);
	  }
	  return false;
	}
	
    //////////////////////// static utilities
    public static Color createOpaqueColor(Color orig)
    {
      // Keeps the RGB channels and drops alpha, so handles stay visible even for transparent
      // fills.
      return new Color(orig.getRed(), orig.getGreen(), orig.getBlue());
    }

    /**
     * Shared across instances and keyed by fill colour, so each distinct fill colour computes its
     * frame once.
     */
    private static Hashtable frameColors = new Hashtable();
    private Color getFrameColor(Color fillColor)
    { Color frameColor = (Color)frameColors.get(fillColor);
      if (frameColor == null)
      {	float[] hsb = Color.RGBtoHSB(fillColor.getRed(),fillColor.getGreen(),fillColor.getBlue(), new float[3]);
        // Fills with brightness below 0.7 get a white frame and brighter ones a black frame. The
        // orange texture colour has brightness 1.0, so it gets black.
        if (hsb[2] < 0.7)
        { frameColor = Color.white;
        }
        else frameColor = Color.black;
        // The frame keeps the fill's alpha.
        frameColor = new Color(frameColor.getRed(), frameColor.getGreen(), frameColor.getBlue(),fillColor.getAlpha());
  	    frameColors.put(fillColor,frameColor);
      }
      return frameColor;
    }
    
    private static float[] hsbBuffer = new float[3];
    
    /**
     * Moves brightness 0.2 toward the other end of the scale: 0.3 becomes 0.5, and 1.0 becomes
     * 0.8. Hue and saturation are kept.
     */
    public static Color createIndicatedColor(Color orig)
    { synchronized(hsbBuffer)
      { hsbBuffer = Color.RGBtoHSB(orig.getRed(), orig.getGreen(), orig.getBlue(), hsbBuffer);
        if (hsbBuffer[2] < .5)
        { return Color.getHSBColor(hsbBuffer[0], hsbBuffer[1], hsbBuffer[2] + .2f);
        }
        else
        { return Color.getHSBColor(hsbBuffer[0], hsbBuffer[1], hsbBuffer[2] - .2f);
        }
      }
    }

    /**
     * Same rule as the hover colour but with a 0.4 step, so 1.0 becomes 0.6 and 0.3 becomes 0.7,
     * which makes the handle being dragged stand out more.
     */
    public static Color createSelectedColor(Color orig)
    { synchronized(hsbBuffer)
      { hsbBuffer = Color.RGBtoHSB(orig.getRed(), orig.getGreen(), orig.getBlue(), hsbBuffer);
        if (hsbBuffer[2] < .5) //change brightness --> opposite direction
        { return Color.getHSBColor(hsbBuffer[0], hsbBuffer[1], hsbBuffer[2] + .4f);
        }
        else
        { return Color.getHSBColor(hsbBuffer[0], hsbBuffer[1], hsbBuffer[2] - .4f);
        }
      }
    }

}
