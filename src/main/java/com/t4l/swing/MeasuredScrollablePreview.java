/*
 * Builds a scrollable preview with a horizontal ruler above the content and a vertical ruler to
 * its left, joined by a corner panel and laid out in a grid with the scroll bars. Each nested
 * Ruler works out tick spacing from the ruler units, resolution and zoom, and draws ticks, labels
 * and knobs for the shared Guides. Pressing and dragging on a ruler moves or creates a guide, and
 * releasing it back on the ruler removes it. Every guide edit and every clear goes through the
 * subclass's ActionManager as an undoable action. Actions from one drag share a key, so they merge
 * into a single undo step.
 */
package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.Guides;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.SimpleTextBoxFactory;
import com.t4l.math.Fraction;
import com.t4l.math.UnitConversion;
import com.t4l.visual.VisualComponent;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputListener;

/** A scrollable preview that features measurement guides, known as rulers. */
public abstract class MeasuredScrollablePreview extends ScrollablePreview
{
	/**
	 * Knob images, loaded once in the static block below. The vertical ruler uses verticalKnob to
	 * mark horizontal guides, and the horizontal ruler uses horizontalKnob to mark vertical
	 * guides.
	 */
	private static BufferedImage verticalKnob, horizontalKnob;
	/**
	 * Composite for the knob being dragged: source-over at 0.7 alpha, so it shows as partly
	 * transparent.
	 */
	private static AlphaComposite draggingImageComposite = 
		AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
	/**
	 * Multiplies the knob image sizes both for drawing and for hit testing in getKnobIndex. The
	 * static block sets it to 0.5.
	 */
	private static float knobScale = 1.0f;

  /** A property change notification that will fire whenever setRulersVisible()
  turns the rulers on or off. */
  public static final String RULERS_VISIBLE_PROPERTY = "rulers visible property";
  /** A property change notification that will fire whenever the horizontal 
  ruler is turned on or off. */
  public static final String HORIZONTAL_RULER_VISIBLE_PROPERTY = 
    "horizontal ruler visible property";
  /** A property change notification that will fire whenever the vertical 
  ruler is turned on or off. */
  public static final String VERTICAL_RULER_VISIBLE_PROPERTY = 
    "vertical ruler visible property";
  /** A change notification that will fire whenever the color used in the top-left
  corner of the scrollable panel changes. */
  public static final String CORNER_COLOR_PROPERTY = "corner color property";
  /** The minimum size (width and height) for both rulers. */
	public static int RULER_MINIMUM_SIZE = 20;
  /** A property change notification that will fire whenever the units used by the
  rulers changes.  The units are described by the constants in UnitConversion. */
	public static final String RULER_UNITS_PROPERTY = "ruler units property";
	
	/**
	 * Both rulers are built while fields are initialized, which runs after the superclass
	 * constructor. That is why the Ruler constructor can already call getContentPanel() to attach
	 * its listeners.
	 */
	Ruler hRuler = new Ruler ( this, RULER_MINIMUM_SIZE, SwingConstants.HORIZONTAL );
	Ruler vRuler = new Ruler ( this, RULER_MINIMUM_SIZE, SwingConstants.VERTICAL );
	
	/** Choose from the units defined in  com.t4l.math.UnitConversion. */
	int rulerUnits = 1;
	/**
	 * Colour that the corner panel paints over its whole area, replacing the default background.
	 */
	Color topLeftCornerColor = Color.white;
	/**
	 * Fills the top-left cell where the two rulers meet. The ruler setters show it only while both
	 * rulers are visible.
	 */
	JPanel corner = new JPanel ()
	  {
	    protected void paintComponent ( Graphics g )
	    {
	      super.paintComponent ( g );
	      g.setColor ( topLeftCornerColor );
	      g.fillRect ( 0, 0, getWidth(), getHeight() );
	    }
	  };
	
	private Guides guides;
	
  /**
   * Swaps in the guide set that the rulers and paintGuides read. It may be null, in which case the
   * rulers skip guides and paintGuides throws.
   */
  public void setGuides ( Guides g )
  {
    guides = g;
    repaint();
  }
  public final Guides getGuides ()
  {
    return guides;
  }
  /**
   * Undoable action that clears every guide. It takes a clone of the guides when it is built so
   * that undo can restore them.
   */
  static class ClearGuidesAction extends Action
  {
    Guides oldCopy, guides;
    final MeasuredScrollablePreview preview;
    public ClearGuidesAction ( MeasuredScrollablePreview preview, Guides g ) throws LockedException
    {
      // The action has no name, no arguments and no third parameter. The LockedException that the
      // constructor declares can come from this super call.
      super ( null, new Object[ 0 ], null );
      this.preview = preview;
      // Snapshot taken before doWork clears the set. undoWork copies it back with assign, so later
      // edits to the live set do not affect it.
      oldCopy = (Guides) g.clone();
      guides = g;
    }
    /**
     * A clear never merges with a neighbouring action, so each clear is its own undo step.
     */
    public boolean concatenateAfter ( Action action )
    {
      return false;
    }
    public void doWork ()
    {
      guides.clear();
      preview.repaint();
    }
    public void undoWork ()
    {
      guides.assign ( oldCopy );
      preview.repaint();
    }
  }
  /**
   * Passes the action to the subclass's ActionManager so it can be undone. If a LockedException is
   * thrown, it is dropped and the method returns without reporting anything.
   */
  public void clearGuides ()
  {
    try
    {
      ClearGuidesAction action = new ClearGuidesAction ( this, guides );
      getActionManager().perform ( action );
    }
    catch ( LockedException e )
    {
    }
  }
  /** Returns false if the color wasn't changed.
  @see CORNER_COLOR_PROPERTY */
	public boolean setTopLeftCornerColor ( Color c )
	{
	  // A null colour is rejected. An equal colour returns false and fires no event.
	  if ( c==null )
	    throw new NullPointerException ( "the color provided was null" );
	  if ( c.equals ( topLeftCornerColor ) )
	    return false;
	  Color oldColor = topLeftCornerColor;
	  topLeftCornerColor = c;
	  corner.setBackground ( c );
      firePropertyListeners ( CORNER_COLOR_PROPERTY, oldColor, c );
	  return true;
	}
	public int getRulerUnits ()
	{
	  return rulerUnits;
	}
	/** Sets the units of the rulers.  
	@param newUnits The units should be supported by com.t4l.math.UnitConversion.
	@return Returns false if the new mode was already in the "rulerUnits" variable.
  @exception IllegalArgumentException If the new mode wasn't supported by
  UnitConversion.
  @see RULER_UNITS_PROPERTY */
	public boolean setRulerUnits ( int newUnits )
	{
    // The unit code is checked before it is compared, so an unsupported code throws even if
    // nothing would change.
    if ( !UnitConversion.isUnitSupported ( newUnits ) )
      throw new IllegalArgumentException ( "Unrecognized ruler units: \"" + newUnits + "\".  " +
        "The units should be supported by com.t4l.math.UnitConversion." );
		Integer oldMode = new Integer ( rulerUnits );
		if ( rulerUnits==newUnits )
			return false;
		rulerUnits = newUnits;
    firePropertyListeners ( RULER_UNITS_PROPERTY, oldMode, new Integer ( newUnits ) );
		// Setting major to -1 marks the cached tick spacing as stale. Each ruler's next
		// paintComponent then calls calculateTickSpacing with the new units.
		hRuler.major = -1;
		vRuler.major = -1;
		hRuler.repaint();
		vRuler.repaint();
		return true;
	}
	
	/**
	 * Resolution passed to UnitConversion.convert for every tick and label. It starts at 0 until
	 * the constructor calls setResolution(72.0).
	 */
	double resolution;
  /** A property change notification that will fire whenever the resolution
  used by the rulers changes. */
  public static final String RULER_RESOLUTION_PROPERTY = "ruler resolution";

  /** Returns false if the new resolution was the same value as was already 
  in the variable.
  @see RULER_RESOLUTION_PROPERTY */
	public boolean setResolution ( double newResolution )
	{
    // An exact double comparison; an equal value fires no event and leaves the cached spacing
    // alone.
    if ( resolution == newResolution )
      return false;
    double oldResolution = resolution;
		resolution = newResolution;
    firePropertyListeners ( RULER_RESOLUTION_PROPERTY, 
      new Double ( oldResolution ), new Double ( newResolution ) );
		// Tick spacing depends on the resolution, so both rulers must recompute it on their next
		// paint.
		hRuler.major = -1;
		vRuler.major = -1;
		hRuler.repaint();
		vRuler.repaint();
		return true;
	}
  public double getResolution ()
  {
    return resolution;
  }
  
	/**
	 * Returns false when nothing changes, so no event fires. Otherwise it fires
	 * HORIZONTAL_RULER_VISIBLE_PROPERTY with the old and new values.
	 */
	public boolean setHorizontalRulerVisible ( boolean b )
	{
		if ( hRuler.isVisible()==b )
			return false;
		hRuler.setVisible ( b );
    if ( b )
      firePropertyListeners ( HORIZONTAL_RULER_VISIBLE_PROPERTY, 
        Boolean.FALSE, Boolean.TRUE );
    else
      firePropertyListeners ( HORIZONTAL_RULER_VISIBLE_PROPERTY,
        Boolean.TRUE, Boolean.FALSE );
		// The corner fills the cell where the two rulers cross, so it is only shown when both
		// rulers are visible.
		corner.setVisible ( hRuler.isVisible() && vRuler.isVisible() );
		return true;
	}
	/**
	 * Returns true only when both rulers are visible; one ruler alone counts as not visible.
	 */
	public boolean areRulersVisible ()
	{
	  if ( hRuler.isVisible() && vRuler.isVisible() )
	    return true;
    return false;
	}

  /** The default is false, to not include ruler line borders. */
  protected boolean includeRulerLineBorders;
  /** The property change notification fires whenever the boolean property
  indicating whether or not to include ruler line borders (to the right of the
  horizontal ruler and to the bottom of the vertical ruler) changes. */
  public static final String INCLUDE_RULER_LINE_BORDERS_KEY = "include ruler line borders key";
  public boolean isIncludingRulerLineBorders ()
  {
    return includeRulerLineBorders;
  }
  /**
   * Returns false when the value is unchanged. Otherwise it stores the value and fires
   * INCLUDE_RULER_LINE_BORDERS_KEY through firePropertyChange. The rulers read the field on their
   * next paint.
   */
  public boolean setIncludeRulerLineBorders ( boolean b )
  {
    if ( b==includeRulerLineBorders )
      return false;
    includeRulerLineBorders = b;
    if ( b )
      firePropertyChange ( INCLUDE_RULER_LINE_BORDERS_KEY, Boolean.FALSE, Boolean.TRUE );
    else
      firePropertyChange ( INCLUDE_RULER_LINE_BORDERS_KEY, Boolean.TRUE, Boolean.FALSE );
    return true;
  }
	
	/**
	 * Mirror of setHorizontalRulerVisible for the left ruler, with the same return value, event
	 * and corner rule.
	 */
	public boolean setVerticalRulerVisible ( boolean b )
	{
		if ( vRuler.isVisible()==b )
			return false;
		vRuler.setVisible ( b );
    if ( b )
      firePropertyListeners ( VERTICAL_RULER_VISIBLE_PROPERTY,
        Boolean.FALSE, Boolean.TRUE );
    else
      firePropertyListeners ( VERTICAL_RULER_VISIBLE_PROPERTY,
        Boolean.TRUE, Boolean.FALSE );
		corner.setVisible ( hRuler.isVisible() && vRuler.isVisible() );
		return true;
	}

  /**
   * Same as the overload below, with blue as the guide paint.
   */
  public void paintGuides ( Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform )
  {
    paintGuides ( g, Color.blue, screenTransform, abstractTransform );
  }

  /** Paints the guides across the whole panel.  A guide that is being dragged
  on a ruler is left out. */
  public void paintGuides ( Graphics2D g, Paint guidePaint, AffineTransform screenTransform,
    AffineTransform abstractTransform )
  {
    // Unlike the rulers, which just skip painting when there are no guides, this method needs a
    // non-null Guides and throws otherwise.
    Guides guides = getGuides();
    if ( guides==null )
      throw new RuntimeException ( "Illegal request to paint the guides when getGuides() returns null." );
    if ( !guides.areVisible() )
      return;
    g.setPaint ( guidePaint );
    AffineTransform old = g.getTransform();
    // The screen transform is applied for the drawing and the previous transform is put back at
    // the end. Each guide value still goes through transformToScreen to find its pixel row or
    // column.
    g.setTransform ( screenTransform );
    Point2D p = new Point2D.Double();
    int w = getWidth();
    int h = getHeight();
    double[] d = guides.getHorizontalGuides();
    for ( int i=0; i<d.length; i++ )
    {
      // Horizontal guides are edited on the vertical ruler, so vRuler's selection decides which
      // line to skip. A line is hidden only while that index is selected and disableGuide is set.
      if ( (i!=vRuler.selectedGuide) || (!vRuler.disableGuide) )
      {
        // Both coordinates get the guide value and only the relevant axis is read. Adding 0.5
        // before the int cast rounds non-negative positions to the nearest pixel.
        p.setLocation ( d[i], d[i] );
        p = transformToScreen ( p );
        int t = (int) (p.getY()+0.5);
        g.drawLine ( 0, t, w, t );
      }
    }
    d = guides.getVerticalGuides();
    for ( int i=0; i<d.length; i++ )
    {
      // Vertical guides are edited on the horizontal ruler, so hRuler's selection decides which
      // line to skip.
      if ( (i!=hRuler.selectedGuide) || (!hRuler.disableGuide) )
      {
        p.setLocation ( d[i], d[i] );
        p = transformToScreen ( p );
        int t = (int) (p.getX()+0.5);
        g.drawLine ( t, 0, t, h );
      }
    }
    g.setTransform ( old );
  }
	
	/**
	 * One ruler strip, horizontal or vertical by direction. It paints ticks, unit labels and guide
	 * knobs, and turns mouse gestures on itself into SetGuideAction instances.
	 */
	static class Ruler extends JPanel implements javax.swing.SwingConstants
	{
	  SimpleTextBoxFactory textBoxFactory;
		/**
		 * Sets selectedGuide to -1, meaning no knob is selected. It attaches the same mouse
		 * listener to the preview's content panel and to the ruler, so the hairline follows the
		 * pointer over both. It also listens to the preview for zoom changes.
		 */
		public Ruler ( MeasuredScrollablePreview preview, int minimumSize, int direction )
		{
		  this.preview = preview;
		  textBoxFactory = new SimpleTextBoxFactory ( "Default", 11, 
		    Color.black, true, true );
		  selectedGuide = -1;
		  disableGuide = true;
			// The minimum size is used for both dimensions. Along its length the ruler is
			// stretched by the grid fill.
			setPreferredSize ( new Dimension ( minimumSize, minimumSize ) );
			setMinimumSize ( new Dimension ( minimumSize, minimumSize ) );
			this.direction = direction;
			preview.getContentPanel().addMouseListener ( mouseInputListener );
			preview.getContentPanel().addMouseMotionListener ( mouseInputListener );
			addMouseListener ( mouseInputListener );
			addMouseMotionListener ( mouseInputListener );
			preview.addPropertyChangeListener ( propertyChangeListener );
		}
		
		/**
		 * Either SwingConstants.HORIZONTAL or SwingConstants.VERTICAL. A VERTICAL ruler edits
		 * horizontal guides and a HORIZONTAL one edits vertical guides.
		 */
		int direction;
		/**
		 * Index of the knob being dragged, or -1. During creation it equals the current guide
		 * count, so it points one past the last guide.
		 */
		int selectedGuide;
		
		protected boolean disableGuide;

		/**
		 * mouseLoc is the last pointer position, or null once the pointer leaves. clickLoc is the
		 * press position, kept until release. The tick painters shade the band between them.
		 */
		Point mouseLoc, clickLoc;
		MouseInputListener mouseInputListener = new MouseInputListener ()
			{
				/** Identifies the actions of one drag, so they can be concatenated. */
				Object dragKey;
				// Set once a drag has produced a SetGuideAction. mouseReleased only removes a
				// guide that was actually moved.
				boolean moved;
				public void mouseClicked ( MouseEvent e )	{}
				public void mouseEntered ( MouseEvent e )	{}
				public void mouseExited ( MouseEvent e )
				{
					// Clearing the location hides the hairline on the next repaint.
					mouseLoc = null;
					repaint();
				}
				public void mouseMoved ( MouseEvent e )
				{
					// Positions from the content panel are used as if they were ruler coordinates.
					// This lines up because the horizontal ruler shares the content's grid column
					// and the vertical ruler shares its grid row.
					mouseLoc = e.getPoint();
					repaint();
				}
				public void mousePressed ( MouseEvent e )
				{
					// Presses on the content panel are ignored, so only presses on this ruler can
					// select or create a guide.
					if ( e.getSource()!=Ruler.this )
						return;
					clickLoc = e.getPoint();
					// A fresh key for each press, so the actions of this drag can merge with each
					// other but not with any other drag's actions.
					dragKey = new Object();
					moved = false;
					selectedGuide = -1;
					Guides guides = preview.getGuides();
					if ( preview.areGuidesEditable() && (guides!=null) && guides.areVisible() )
						selectedGuide = getKnobIndex ( guides, e.getPoint() );
					repaint();
				}
				public void mouseDragged ( MouseEvent e )
				{
					// The hairline is updated for drags from any source. Guide editing below only
					// runs for drags on this ruler.
					mouseLoc = e.getPoint();
					if ( e.getSource()==Ruler.this )
					{
						Guides guides = preview.getGuides();
						if ( preview.areGuidesEditable() && (guides!=null) && guides.areVisible() )
						{
							// A VERTICAL ruler reports y positions, which become horizontal
							// guides.
							boolean horizontalGuide = direction==VERTICAL;
							// Dragging out of the ruler creates a new guide
							if ( (selectedGuide==-1) && isOutsideRuler ( e.getPoint() ) )
								selectedGuide = horizontalGuide ? guides.getHorizontalGuideCount() : guides.getVerticalGuideCount();
							// Each drag event makes its own action with the same dragKey. The
							// ActionManager can then merge them through concatenateAfter into one
							// undo step.
							if ( selectedGuide!=-1 )
							{
								try
								{
									SetGuideAction action = new SetGuideAction ( preview, guides, selectedGuide, 
										toLogical ( e.getPoint() ), horizontalGuide, dragKey );
									preview.getActionManager().perform ( action );
									moved = true;
								}
								catch ( LockedException e1 )
								{
								}
							}
						}
					}
					repaint();
				}
				public void mouseReleased ( MouseEvent e )
				{
					// Only releases that end a press on this ruler finish a guide drag.
					if ( e.getSource()!=Ruler.this )
						return;
					Guides guides = preview.getGuides();
					boolean horizontalGuide = direction==VERTICAL;
					// A guide dragged back onto its ruler is removed
					if ( moved && (selectedGuide!=-1) && (guides!=null) && preview.areGuidesEditable() 
						&& !isOutsideRuler ( e.getPoint() ) )
					{
						int count = horizontalGuide ? guides.getHorizontalGuideCount() : guides.getVerticalGuideCount();
						// The index must still exist. During creation it becomes valid once the
						// first drag action has added the guide.
						if ( selectedGuide<count )
						{
							try
							{
								// This removal action reuses the drag's key so it can merge with
								// the move actions. Undoing the whole gesture then brings back the
								// guide's state from before the press.
								SetGuideAction action = new SetGuideAction ( preview, guides, selectedGuide, 
									horizontalGuide, dragKey );
								preview.getActionManager().perform ( action );
							}
							catch ( LockedException e1 )
							{
							}
						}
					}
					// Resets the gesture state. The full preview repaint brings back the guide
					// line that paintGuides hid while it was selected.
					selectedGuide = -1;
					clickLoc = null;
					dragKey = null;
					moved = false;
					repaint();
					preview.repaint();
				}
				// The ruler's inner edge faces the content: the right edge for the vertical ruler
				// and the bottom edge for the horizontal one. Points at or beyond that edge count
				// as outside.
				private boolean isOutsideRuler ( Point point )
				{
					if ( direction==VERTICAL )
						return point.x>=getWidth();
					return point.y>=getHeight();
				}
				// Maps the pointer's screen coordinate along the ruler to a logical guide value
				// through the inverse of the preview transform. If the transform cannot be
				// inverted, the exception is dropped.
				private float toLogical ( Point point )
				{
					double screen = (direction==VERTICAL) ? point.y : point.x;
					Point2D scratch = new Point2D.Double ( screen, screen );
					try
					{
						preview.calculateTransform().inverseTransform ( scratch, scratch );
					}
					catch ( NoninvertibleTransformException e1 )
					{
					}
					double value = (direction==VERTICAL) ? scratch.getY() : scratch.getX();
					// When the preview confines guides, the value is clamped into [0, contents
					// size]. For example, with contents 400 wide, 450 becomes 400 and -10 becomes
					// 0.
					if ( preview.isConstrainingGuidesToContents() )
					{
						double max = (direction==VERTICAL) ? preview.getContentsHeight() : preview.getContentsWidth();
						value = Math.max ( 0.0, Math.min ( max, value ) );
					}
					return (float) value;
				}
				/** Returns the index of the guide whose knob contains the point, or -1. */
				private int getKnobIndex ( Guides guides, Point point )
				{
					// Hit test: each guide is mapped to screen space and checked against its
					// knob's rectangle, which is centred on the guide and starts at the ruler's
					// edge. With a knob image 20 pixels tall and knobScale 0.5, a point within 5
					// pixels of a horizontal guide's y, and no further across than the scaled knob
					// width, hits it. The lowest matching index wins.
					AffineTransform t = preview.calculateTransform();
					double[] d = (direction==VERTICAL) ? guides.getHorizontalGuides() : guides.getVerticalGuides();
					Point2D scratch = new Point2D.Double();
					for ( int i=0; i<d.length; i++ )
					{
						scratch.setLocation ( d[i], d[i] );
						t.transform ( scratch, scratch );
						if ( direction==VERTICAL )
						{
							double halfHeight = verticalKnob.getHeight()*knobScale/2.0;
							if ( (point.x<=verticalKnob.getWidth()*knobScale) && (Math.abs ( point.y-scratch.getY() )<=halfHeight) )
								return i;
						}
						else
						{
							double halfWidth = horizontalKnob.getWidth()*knobScale/2.0;
							if ( (point.y<=horizontalKnob.getHeight()*knobScale) && (Math.abs ( point.x-scratch.getX() )<=halfWidth) )
								return i;
						}
					}
					return -1;
				}
			};
		
		PropertyChangeListener propertyChangeListener = new PropertyChangeListener ()
			{
				public void propertyChange ( PropertyChangeEvent e )
				{
					// Only zoom changes make the spacing stale; scrolling is handled by
					// panelListener in the outer class.
					if ( e.getPropertyName().equals ( ZOOM_LEVEL_PROPERTY ) )
					{
						major = -1;
						repaint ();
					}
				}
			};
		
		/**
		 * The owning preview. The ruler reads its units, resolution, transform and guides on every
		 * paint.
		 */
		final MeasuredScrollablePreview preview;
		
		/**
		 * Paint order: recompute spacing if stale, fill white, draw a grey line along the start
		 * edge, then draw the ticks, labels and knobs. The optional border lines are drawn last,
		 * on the far edges.
		 */
		protected void paintComponent ( Graphics g )
		{
			super.paintComponent ( g );
      Guides guides;
      guides = preview.getGuides();
			// Spacings are computed lazily, on the first paint and after each zoom, units or
			// resolution change.
			if ( major==-1 )
			{
				// The vertical array is computed first and the horizontal array second. Both calls
				// write the shared minor and major indexes, so the horizontal call's indexes are
				// used for vTicks as well.
				calculateTickSpacing ( false );
				calculateTickSpacing ( true );
			}
			//Paint background
			g.setColor ( Color.white );
			g.fillRect ( 0, 0, getWidth(), getHeight() );
			g.setColor ( Color.gray );
			// A horizontal ruler gets a line on its left edge and a vertical ruler gets one on its
			// top edge.
			if ( direction==HORIZONTAL )
				g.drawLine ( 0, 0, 0, getHeight() );
			else
				g.drawLine ( 0, 0, getWidth(), 0 );
			AffineTransform t = preview.calculateTransform();
			Graphics2D g2 = (Graphics2D) g;
			if ( direction==HORIZONTAL )
			{
				drawHorizontalTicks ( g2, t, guides );
        if ( preview.includeRulerLineBorders )
        {
          g.setColor ( Color.gray );
          g.drawLine ( 0, 0, getWidth()-1, 0 );
          g.drawLine ( getWidth()-1, 0, getWidth()-1, getHeight() );
        }
			}
			else
			{
			  drawVerticalTicks ( g2, t, guides );
        if ( preview.includeRulerLineBorders )
        {
          g.setColor ( Color.gray );
          g.drawLine ( 0, 0, 0, getHeight()-1 );
          g.drawLine ( 0, getHeight()-1, getWidth()-1, getHeight()-1 );
        }
			}
		}

		/**
		 * Chooses the candidate spacings for the current unit code and turns each one into screen
		 * pixels. The first spacing over 50 pixels becomes major, and the spacing just before it
		 * becomes minor. Only unit codes 0, 1, 2, 3 and 6 have tables, and any other code throws
		 * here while painting. A new array is built on each call, so overwriting its entries in
		 * place is harmless.
		 */
		protected void calculateTickSpacing ( boolean horizontal )
		{
		  AffineTransform t = preview.calculateTransform();
			double[] ticks;
			if ( preview.rulerUnits==1 )
				ticks = new double[] { 0.0625, 0.125, 0.25, 0.5, 1, 5 };
			else if ( preview.rulerUnits==0 )
				ticks = new double[] { 1, 10, 50, 100, 200 };
			else if ( preview.rulerUnits==2 )
				ticks = new double[] { 0.5, 1, 5, 10, 100 };
			else if ( preview.rulerUnits==3 )
				ticks = new double[] { 3, 6, 12, 36, 72, 144 };
			else if ( preview.rulerUnits==6 )
			  ticks = new double[] { 1, 10, 50, 100 };
			else
				throw new RuntimeException ( "Unsupported units type (" + preview.rulerUnits + ") \"" +
					UnitConversion.global.getUnitsName ( preview.rulerUnits ) + "\"" );
			if ( horizontal )
			  hTicks = ticks;
			else
			  vTicks = ticks;
			minor = -1;
			major = -1;
			// A worked example: if the scaled spacings were 4.5, 9, 18, 36, 72 and 360 pixels,
			// index 4 is the first over 50, so major is 4 and minor is 3.
			for ( int i=0; i<ticks.length; i++ )
			{
				// Unit code 6 treats the table as percentages of the contents size, using 800 by
				// 600 when the size is not positive. For example, with a width of 800, the values
				// 1, 10, 50 and 100 become 8, 80, 400 and 800, which gives major 1 and minor 0.
				if ( preview.rulerUnits==6 )
				{
				  int width = preview.getContentsWidth();
				  int height = preview.getContentsHeight();
				  if ( width<=0 )
				    width = 800;
				  if ( height<=0 )
				    height = 600;
				  if ( horizontal )
					  ticks[i] = (ticks[i]/((double)100))*width;
					else
					  ticks[i] = (ticks[i]/((double)100))*height;
				}
				else
				{
					// Other codes are converted to unit 0, the unit of the preview's logical
					// coordinates, using the current resolution.
					ticks[i] = UnitConversion.convert ( ticks[i], preview.rulerUnits, 0, preview.resolution );
				}
				// Both axes are scaled by the transform's x scale. abs keeps the spacing positive
				// if the transform flips the axis.
				ticks[i] *= t.getScaleX();
				ticks[i] = Math.abs ( ticks[i] );
				if ( (ticks[i]>50) && (major==-1) )
				{
					minor = i-1;
					major = i;
				}
			}
			// When no spacing reaches 50 pixels, the largest becomes major and the one before it
			// becomes minor.
			if ( major==-1 )
			{
				major = ticks.length-1;
				minor = major-1;
			}
			else if ( minor==-1 )
			{
				// When the very first spacing already exceeds 50 pixels, minor would be -1.
				// Instead the two smallest spacings become minor and major.
				major = 1;
				minor = 0;
			}
		}
		
		/**
		 * Lengths in pixels of the minor and major tick marks. Labels start just below the major
		 * tick length.
		 */
		int minorTickSize = 3;
		int majorTickSize = 5;
		int minor = -1;
		int major = -1;
		double[] hTicks;
		double[] vTicks;
		Color reallyLightGray = new Color ( 240, 240, 240 );

		/**
		 * Draws the pointer hairline and the press band (only when no knob is being dragged), then
		 * the ticks and labels, then the knobs for the vertical guides. Antialiasing is turned off
		 * for the crisp lines and turned back on for the knobs.
		 */
		private void drawHorizontalTicks ( Graphics2D g, AffineTransform t, Guides guides )
		{
			g.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
			if ( (mouseLoc!=null) && (selectedGuide==-1) )
			{
				int height = getHeight();
				if ( clickLoc!=null )
				{
					int x = Math.min ( mouseLoc.x, clickLoc.x );
					int w = Math.max ( mouseLoc.x, clickLoc.x ) - x;
					g.setColor ( reallyLightGray );
					g.fillRect ( x, 0, w, height );
				}
				g.setColor ( Color.gray );
				g.drawLine ( mouseLoc.x, 0, mouseLoc.x, height );
				if ( clickLoc!=null )
				{
					g.drawLine ( clickLoc.x, 0, clickLoc.x, height );
				}
			}
			g.setColor ( Color.gray );
			double x;
			x = 0;
			origin.setLocation ( x, x );
			t.transform ( origin, origin );
			int w = getWidth();
			int rounded;
			x = origin.getX();
			// Starts one major step before the first tick at or left of 0, so the ticks stay
			// aligned with the logical origin. For example, with the origin at 130 pixels and a
			// major step of 50, x becomes 130 - 100 - 50 = -20, and ticks fall at -20, 30, 80, 130
			// and so on.
			x = x - (int)(x/hTicks[major])*hTicks[major] - hTicks[major];
			while ( x<w )
			{
				double mini = x;
				rounded = (int)(x+.5);
				// The major tick is drawn at the old x, and the label belongs to the next major
				// position. That position is mapped back to a logical value and converted into the
				// ruler units.
				x += hTicks[major];
				p.setLocation ( x, x );
				try	{	t.inverseTransform ( p, p );	}
				catch ( NoninvertibleTransformException e )	{}
				double z = p.getX();
        z = UnitConversion.convert ( z, 0, preview.rulerUnits, preview.resolution );
        boolean showText = true;
				// For unit code 6 the label is a percentage of the contents width. It is hidden
				// outside 0 to 100, and also when the contents width is not positive.
				if ( preview.rulerUnits==6 )
        {
          int width = preview.getContentsWidth();
          if ( width<=0 )
          {
            width = 800;
          }
          z = z/width*100.0;
          if ( (z<0.0) || (z>100.0) || (preview.getContentsWidth()<=0) )
            showText = false;
        }
				g.drawLine ( rounded, 0, rounded, majorTickSize );
				// Minor ticks run from this major tick to the next one. The 0.1 tolerance stops
				// rounding drift from adding a tick beyond the next major. For example, with steps
				// of 72 and 36, ticks land at 36 and 72, and the next major tick covers the one at
				// 72.
				while ( mini<x-.1 )
				{
					mini += hTicks[minor];
					rounded = (int)(mini+.5);
					g.drawLine ( rounded, 0, rounded, minorTickSize );
				}
        SimpleTextBox scratch;
        if ( showText )
        {
          scratch = textBoxFactory.get ( Fraction.expressWithFraction ( MeasuredDimension2D.round ( z, 3 ) ) + "" );
          double textW = scratch.getWidth (g)+1;
          double textH = scratch.getHeight (g);
          scratch.bounds = new Rectangle2D.Double ( x - (textW/2.0), majorTickSize, textW, textH );
          // A label that would stick out past either end of the ruler is skipped. The continue
          // only skips the drawing, because it is the last step of the loop.
          if ( ((x-(textW/2.0))<0.0) ||  ((x+(textW/2.0))>w) )
            continue;
          scratch.draw ( g, false, false );
        }
			}
			g.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			if ( (guides==null) || (!guides.areVisible()) )
				return;
			double[] guideValues = guides.getVerticalGuides();
			for ( int i=0; i<guideValues.length; i++ )
			{
				p.setLocation ( guideValues[i], guideValues[i] );
				t.transform ( p, p );
				guideValues[i] = p.getX();
				// Each vertical guide is converted to a screen x and drawn as a knob. The knob
				// being dragged is drawn translucent.
				drawVerticalGuide ( g, guideValues[i], i==selectedGuide );
			}
		}
		public void drawVerticalGuide ( Graphics2D g, double x, boolean isSelected )
		{
		  // The knob is centred on x and sits at the top edge, with its size scaled by knobScale.
		  // The original composite is restored afterwards, so the translucency does not spill into
		  // later drawing.
		  Rectangle2D r = new Rectangle2D.Double ( x - (horizontalKnob.getWidth()*knobScale/2.0f), 0.0, 
        horizontalKnob.getWidth()*knobScale, horizontalKnob.getHeight()*knobScale );
		  Composite originalComposite = g.getComposite();
		  if ( isSelected )
		    g.setComposite ( draggingImageComposite );
		  VisualComponent.drawImage ( g, horizontalKnob, r, null );
		  g.setComposite ( originalComposite );
		}
    public void drawHorizontalGuide ( Graphics2D g, double y, boolean isSelected )
    {
      // Same as drawVerticalGuide, rotated: the knob is centred on y and sits at the left edge.
      Rectangle2D r = new Rectangle2D.Double ( 0.0, y-(verticalKnob.getHeight()*knobScale/2.0f),
        verticalKnob.getWidth()*knobScale, verticalKnob.getHeight()*knobScale );
      Composite originalComposite = g.getComposite();
      if ( isSelected )
        g.setComposite ( draggingImageComposite );
      VisualComponent.drawImage ( g, verticalKnob, r, null );
      g.setComposite ( originalComposite );
    }
    /**
     * Reusable points for the painters: origin receives the logical origin's screen position, and
     * p is used for tick and guide mapping.
     */
    Point2D origin = new Point2D.Double();
		Point2D p = new Point2D.Double ();
		/**
		 * rotate90 and temp are reused for each vertical label, so painting allocates no
		 * transforms.
		 */
		AffineTransform rotate90 = new AffineTransform(), temp = new AffineTransform();
		/**
		 * Vertical counterpart of drawHorizontalTicks, working along y. Its labels are rotated to
		 * fit the narrow strip.
		 */
		private void drawVerticalTicks ( Graphics2D g, AffineTransform t, Guides guides )
		{
			g.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
			if ( (mouseLoc!=null) && (selectedGuide==-1) )
			{
				int width = getWidth();
				if ( clickLoc!=null )
				{
					int y = Math.min ( mouseLoc.y, clickLoc.y );
					int h = Math.max ( mouseLoc.y, clickLoc.y ) - y;
					g.setColor ( reallyLightGray );
					g.fillRect ( 0, y, width, h );
				}
				g.setColor ( Color.gray );
				g.drawLine ( 0, mouseLoc.y, width, mouseLoc.y );
				if ( clickLoc!=null )
				{
					g.drawLine ( 0, clickLoc.y, width, clickLoc.y );
				}
			}
			g.setColor ( Color.gray );
      double y = 0;
			origin.setLocation ( y, y );
			t.transform ( origin, origin );
			int h = getHeight();
			y = origin.getY();
			// Same alignment as the horizontal case: start one major step before the first tick at
			// or above 0.
			y = y - (int)(y/vTicks[major])*vTicks[major] - vTicks[major];
			AffineTransform old = g.getTransform();
			while ( y<h )
			{
				double mini = y;
				int rounded = (int)(y+.5);
				g.drawLine ( 0, rounded, majorTickSize, rounded );
				y += vTicks[major];
				while ( mini<y-.1 )
				{
					mini += vTicks[minor];
					rounded = (int)(mini+.5);
					g.drawLine ( 0, rounded, minorTickSize, rounded );
				}
				p.setLocation ( y, y );
				try	{	t.inverseTransform ( p, p );	}	catch ( NoninvertibleTransformException e )	{}
				double z = p.getY();
        z = UnitConversion.convert ( z, 0, preview.rulerUnits, preview.resolution );
        boolean showText = true;
        if ( preview.rulerUnits==6 )
        {
          int height = preview.getContentsHeight();
          if ( height<=0 )
          {
            height = 600;
          }
          z = z/height*100.0;
          if ( (z<0.0) || (z>100.0) || (preview.getContentsHeight()<=0) )
            showText = false;
        }
        // Vertical labels use MeasuredDimension2D.roundString rather than the fraction form used
        // on the horizontal ruler.
        SimpleTextBox scratch = textBoxFactory.get ( MeasuredDimension2D.roundString ( z, 3 ) );
        double textW = scratch.getWidth (g)+1;
        double textH = scratch.getHeight (g);
        // The label is centred half a text height in from the right edge, next to the content. It
        // is rotated a quarter turn counter-clockwise about its centre, so it reads from bottom to
        // top.
        double centerTextX = getWidth() - textH/2.0;
        double centerTextY = y;
        scratch.bounds = new Rectangle2D.Double ( centerTextX - textW/2.0, centerTextY - textH/2.0, textW, textH );
        rotate90.setToRotation ( -Math.PI/2.0f, centerTextX, centerTextY );
        temp.setTransform ( old );
        temp.concatenate ( rotate90 );
        g.setTransform ( temp );
        // After rotation the text's width lies along y, so textW is checked against the top and
        // bottom edges. The original transform is restored in every case.
        if ( !((centerTextY-(textW/2.0))<0.0) && !((centerTextY+(textW/2.0))>h) && showText )
          scratch.draw ( g, false, false );
        g.setTransform ( old );
			}
			g.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			if ( (guides==null) || (!guides.areVisible()) )
				return;
			// Each horizontal guide is converted to a screen y and drawn as a knob at the left
			// edge.
			double[] guideValues = guides.getHorizontalGuides();
			for ( int i=0; i<guideValues.length; i++ )
			{
				p.setLocation ( guideValues[i], guideValues[i] );
				t.transform ( p, p );
        guideValues[i] = p.getY();
				drawHorizontalGuide ( g, guideValues[i], i==selectedGuide );
			}
		}
	}
	
  protected BasicStroke dottedStroke = new BasicStroke ( 1, 
      BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, 
      new float[] { 0, 1 }, 0 );

  /**
   * Repaints both rulers without recomputing their spacing.
   */
  public void repaintRulers ()
  {
    hRuler.repaint();
    vRuler.repaint();
  }
  
  /** Determines whether creation, deletion, and movement of ruler guides is 
enabled. */
  public boolean areGuidesEditable ()
  {
    return true;
  }

  /** Derived classes can keep guides inside the contents rectangle by
  returning true from this method. */
  public boolean isConstrainingGuidesToContents ()
  {
    return false;
  }
  
  /**
   * Scratch objects shared by the sliver repaint methods, so guide moves allocate nothing here.
   */
  Rectangle scratchRectangle = new Rectangle();
  Point2D scratchPoint = new Point2D.Float();
  
  /** Repaints only the thin strip around a horizontal guide, in the contents
  and in the vertical ruler. */
  private void repaintHorizontalSliver ( float y )
  {
    // Marks a 3-pixel band, from one pixel above the guide's screen y to one below, in the content
    // panel. It then reuses the same rectangle, narrowed to the ruler's width, for the vertical
    // ruler.
    AffineTransform t = calculateTransform ();
    scratchPoint.setLocation ( y, y );
    t.transform ( scratchPoint, scratchPoint );
    scratchRectangle.y = (int) (scratchPoint.getY()-1);
    scratchRectangle.x = 0;
    scratchRectangle.height = 3;
    scratchRectangle.width = getContentPanel().getWidth();
    getContentPanel().repaint ( scratchRectangle );
    scratchRectangle.width = vRuler.getWidth();
    vRuler.repaint ( scratchRectangle );
  }

  /** Repaints only the thin strip around a vertical guide. */
  private void repaintVerticalSliver ( float x )
  {
    // The band is 3 pixels wide around the guide's screen x. Clones are passed to repaint because
    // the same scratch rectangle is changed between the two calls.
    AffineTransform t = calculateTransform ();
    scratchPoint.setLocation ( x, x );
    t.transform ( scratchPoint, scratchPoint );
    scratchRectangle.x = (int) (scratchPoint.getX()-1);
    scratchRectangle.y = 0;
    scratchRectangle.width = 3;
    scratchRectangle.height = getContentPanel().getHeight();
    getContentPanel().repaint ( (Rectangle) scratchRectangle.clone() );
    scratchRectangle.height = vRuler.getHeight();
    vRuler.repaint ( (Rectangle) scratchRectangle.clone() );
  }

  /**
   * Starts with the rulers hidden.
   */
  public MeasuredScrollablePreview ()
  {
    this ( false );
  }
  public MeasuredScrollablePreview ( boolean rulersVisible )
  {
		// Only the components added below remain as children of this panel.
		removeAll ();
    setLayout ( new GridBagLayout() );
    // Grid: corner at (0,0), horizontal ruler at (1,0), vertical scroll bar at column 2 spanning
    // rows 0 and 1, vertical ruler at (0,1), content at (1,1), and the horizontal scroll bar on
    // row 2 spanning columns 0 and 1. Only the content has weight, so it takes all extra space.
    GridBagConstraints c = new GridBagConstraints();
   
    c.gridx = 1;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    add ( hRuler, c );

    c.gridx = 0;
    c.gridy = 1;
    c.fill = GridBagConstraints.VERTICAL;
    add ( vRuler, c );

    c.gridx = 2;
    c.gridy = 0;
    c.gridheight = 2;
    c.fill = GridBagConstraints.VERTICAL;
    add ( getVerticalScrollBar(), c );

    c.gridy = 2;
    c.gridx = 0;
    c.gridheight = 1;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    add ( getHorizontalScrollBar(), c );

    c.gridx = 1;
    c.gridy = 1;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = 1;
    c.gridheight = 1;
    add ( getContentPanel(), c );

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.BOTH;
    add ( corner, c );
    corner.setOpaque ( true );
    corner.setBackground ( Color.white );

    // Both rulers start visible as JPanels, so passing false hides them. Passing true finds
    // nothing to change.
    setRulersVisible ( rulersVisible );
    // Resolution starts at 0, so this call always takes effect and fires
    // RULER_RESOLUTION_PROPERTY.
    setResolution ( 72.0 );
    
    addPropertyChangeListener ( panelListener );
  }
  
  /**
   * Supplies the manager that performs every guide edit and every clear.
   */
  public abstract ActionManager getActionManager ();
  /** Repaints the rulers whenever the center of the preview changes. */
  PropertyChangeListener panelListener = new PropertyChangeListener ()
    {
      public void propertyChange ( PropertyChangeEvent e )
      {
        String s = e.getPropertyName();
        // Scrolling moves the logical origin on screen, so the rulers must redraw. Zoom changes
        // are caught by each ruler's own listener, which also recomputes the spacing.
        if ( s.equals ( "center" ) )
        {
          hRuler.repaint();
          vRuler.repaint();
        }
      }
    };

  /**
   * Runs once when the class loads. It sets knobScale to 0.5 and picks the Aqua knob images when
   * WindowManager.usingMac is true, and the plain images otherwise.
   */
  static
  {
    knobScale = 0.5f;
    if ( WindowManager.usingMac )
    {
      horizontalKnob = Tech4Learning.getImage ( "swing/resources/aquaHorizontalGuide.png" );
      verticalKnob = Tech4Learning.getImage ( "swing/resources/aquaVerticalGuide.png" );
    }
    else
    {
      horizontalKnob = Tech4Learning.getImage ( "swing/resources/horizontalGuide.png" );
      verticalKnob = Tech4Learning.getImage ( "swing/resources/verticalGuide.png" );
    }
  }

  /** Returns false if both rulers already had the requested visibility.
  @see RULERS_VISIBLE_PROPERTY */
  public boolean setRulersVisible ( boolean b )
  {
    // When hiding, each ruler setter fires its own event and updates the corner first.
    // RULERS_VISIBLE_PROPERTY fires only afterwards, and only if at least one ruler was visible.
    if ( b==false && (hRuler.isVisible() || vRuler.isVisible()) )
    {
      setHorizontalRulerVisible ( false );
      setVerticalRulerVisible ( false );
      firePropertyListeners ( RULERS_VISIBLE_PROPERTY,
        Boolean.TRUE, Boolean.FALSE );
    }
    else if ( b==true && (hRuler.isVisible()==false || vRuler.isVisible()==false) )
    {
      setHorizontalRulerVisible ( true );
      setVerticalRulerVisible ( true );
      firePropertyListeners ( RULERS_VISIBLE_PROPERTY,
        Boolean.FALSE, Boolean.TRUE );
    }
    else
      return false;
    return true;
  }
  /**
   * Hook for subclasses; this base version returns false.
   */
  public boolean showRulerPopup ( MouseEvent e )
  {
    return false;
  }

  /**
   * Undoable edit of one guide: create, move or remove, chosen by the flags. Actions that share an
   * eventKey merge, so one drag becomes one undo step.
   */
  static class SetGuideAction extends Action
  {
      Guides guides;
      int guideIndex;
      boolean horizontal;
      float newValue;
  		/**
  		 * oldGuides holds the whole list as it was just before a removal. oldValue holds the
  		 * guide's value from before the first doWork.
  		 */
  		double[] oldGuides = null;
			Float oldValue;
      Object eventKey;
      /**
       * addedThisGuide means the action appends the guide. removedThisGuide means it deletes the
       * guide. After merging, both can be true.
       */
      boolean addedThisGuide = false, removedThisGuide = false;
      final MeasuredScrollablePreview preview;
      /**
       * An index at or past the current count means the guide is new. For example, with 3
       * horizontal guides, index 3 creates a fourth.
       */
      public SetGuideAction ( MeasuredScrollablePreview preview, Guides g, int guideIndex, float newValue,
          boolean horizontal, Object eventKey ) throws LockedException
        {
          super ( null, new Object[ 0 ], null );
          this.preview = preview;
          this.eventKey = eventKey;
          this.guideIndex = guideIndex;
          guides = g;
          this.horizontal = horizontal;
          this.newValue = newValue;
          if ( horizontal )
            addedThisGuide = guideIndex>=guides.getHorizontalGuideCount();
          else
            addedThisGuide = guideIndex>=guides.getVerticalGuideCount();
        }
      /** Removes the guide at the given index. */
      public SetGuideAction ( MeasuredScrollablePreview preview, Guides g, int guideIndex, boolean horizontal, Object eventKey )
        throws LockedException
        {
          super ( null, new Object[ 0 ], null );
          this.preview = preview;
          this.eventKey = eventKey;
          this.guideIndex = guideIndex;
          guides = g;
          this.horizontal = horizontal;
          removedThisGuide = true;
        }
      public void doWork ()
        {
          if ( horizontal )
          {
            // Adds the guide only when it is missing, so redoing after undo adds it again instead
            // of adding a duplicate.
            if ( addedThisGuide && guideIndex>=guides.getHorizontalGuideCount() )
              guides.addHorizontalGuide ( newValue );
						// Captured on the first doWork only, so a redo keeps the value from before
						// the action.
						if ( oldValue==null )
							oldValue = new Float ( guides.getHorizontalGuide ( guideIndex ) );
  					float prevValue = (float) guides.getHorizontalGuide ( guideIndex );
            guides.setHorizontalGuide ( guideIndex, newValue );
            if ( removedThisGuide )
            {
  						// Read after newValue has been written. Undo therefore restores this list
  						// first and then writes oldValue back into the index.
  						if ( oldGuides==null )
  							oldGuides = guides.getHorizontalGuides();
              guides.removeHorizontalGuide ( guideIndex );
            }
            // Repaints the bands at the guide's old and new positions, then the whole ruler,
            // because its knob has moved.
            preview.repaintHorizontalSliver ( prevValue );
            preview.repaintHorizontalSliver ( newValue );
            preview.vRuler.repaint();
          }
          else
          {
            if ( addedThisGuide && guideIndex>=guides.getVerticalGuideCount() )
              guides.addVerticalGuide ( newValue );
						if ( oldValue==null )
							oldValue = new Float ( guides.getVerticalGuide ( guideIndex ) );
  					float prevValue = (float) guides.getVerticalGuide ( guideIndex );
            guides.setVerticalGuide ( guideIndex, newValue );
            if ( removedThisGuide )
            {
  						if ( oldGuides==null )
  							oldGuides = guides.getVerticalGuides();
              guides.removeVerticalGuide ( guideIndex );
            }
            preview.repaintVerticalSliver ( prevValue );
            preview.repaintVerticalSliver ( newValue );
            preview.hRuler.repaint();
          }
        }
      /**
       * Runs the steps of doWork in reverse. It puts back the list saved at removal, restores
       * oldValue at the index, and drops the guide again if this action created it.
       */
      public void undoWork ()
        {
          if ( horizontal )
          {
            if ( removedThisGuide )
            {
							// oldGuides is null if doWork never reached the removal step. In that
							// case only the value at the index is restored.
							if ( oldGuides!=null )
								guides.setHorizontalGuides ( oldGuides );
              preview.repaint();
            }
  					float prevValue = (float) guides.getHorizontalGuide ( guideIndex );
            guides.setHorizontalGuide ( guideIndex, oldValue.floatValue() );
            if ( addedThisGuide )
              guides.removeHorizontalGuide ( guideIndex );
            preview.repaintHorizontalSliver ( prevValue );
            preview.repaintHorizontalSliver ( oldValue );
            preview.vRuler.repaint();
          }
          else
          {
            if ( removedThisGuide )
            {
							if ( oldGuides!=null )
								guides.setVerticalGuides ( oldGuides );
              preview.repaint();
            }
  					float prevValue = (float) guides.getVerticalGuide ( guideIndex );
            guides.setVerticalGuide ( guideIndex, oldValue.floatValue() );
            if ( addedThisGuide )
              guides.removeVerticalGuide ( guideIndex );
            preview.repaintVerticalSliver ( prevValue );
            preview.repaintVerticalSliver ( oldValue );
            preview.hRuler.repaint();
          }
        }
      /**
       * Merges only with another SetGuideAction of the same drag key, axis, index and guide set.
       * It takes other's starting value, flags and saved list, so undoing the merged action
       * returns to the state other started from.
       */
      public boolean concatenateAfter ( Action action )
        {
          SetGuideAction other = (SetGuideAction) action;
          if ( (other.eventKey==null) || (eventKey==null) || (other.eventKey.equals ( eventKey )==false) )
          {
            return false;
          }
          if ( other.horizontal!=horizontal || other.guideIndex!=guideIndex || other.guides!=guides )
            return false;
					oldValue = other.oldValue;
          addedThisGuide = addedThisGuide || other.addedThisGuide;
          removedThisGuide = removedThisGuide || other.removedThisGuide;
					if ( other.oldGuides!=null )
						oldGuides = other.oldGuides;
          return true;
        }
    }
}
