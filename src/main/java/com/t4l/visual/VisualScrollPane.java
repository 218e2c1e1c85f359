/*
 * Wraps a single child visual member in a scrolling pane whose scroll position, bounds, insets,
 * colours and scrollbar visibility are stored as keyed values through getValue() and setValue().
 * Two Swing scrollbars are sized by updateScrollBars(), which also works out the viewport and
 * tells the child to resize to it. setPosition() clamps the scroll offset and moves the bars,
 * while the adjustment listener turns bar moves back into a position. Mouse events over the bar
 * areas are rescaled into bar pixels and fed to the bars. paintMember() draws the bars through a
 * shared scratch image, and paintMemberChildren() draws the child shifted by the scroll position
 * and clipped to the viewport.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Flippable;
import com.t4l.awt.MiscAWT;
import com.t4l.math.LinearFunction;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.JScrollBar;
import javax.swing.JWindow;
import javax.swing.tree.TreeNode;

// The scrolling pane is a visual member that contains 1 member (the
// field to be scrolled).  The field that is part of the scrolling pane
// is sized with respect to our bounds.
//
public class VisualScrollPane extends VisualMember implements Serializable,
	Flippable, BackgroundFillable {

    /**
     * Static, so while set it stops setPosition() for every pane at once, including the positions
     * set by the scrollbars, by scrollTo() and by transform().
     */
    public static boolean SCROLL_LOCK = false; 	// when set, the scroll position is not changed

    // Link queries are passed on to the child inside the scroll pane.
    public Object[] getLinks(Class c)
    {
        // The child at index 0 is the single scrolled member added by the constructor and by
        // read().
        VisualMember m = (VisualMember)getChildAt(0);
        return m.getLinks(c);
    }
    public Object getLink()
    {
        VisualMember m = (VisualMember)getChildAt(0);
        return m.getLink();
    }
    // The child's cursor is only reported within the viewport of the scrollpane.
    public Cursor getCursor(Point2D p)
    {
        // The point is cloned so the caller's point is not shifted. It is moved from the pane's
        // coordinates into the child's by adding the scroll position and subtracting the bounds
        // origin. Example: point (30,40), position (0,100) and bounds origin (10,10) give
        // (20,130). A shifted point outside the viewport gets the pane's own cursor instead of the
        // child's.
        p = (Point2D)p.clone();
        Point2D v = getPosition();
        Rectangle2D b = getBounds();
        p.setLocation(p.getX()+v.getX()-b.getX(),p.getY()+v.getY()-b.getY());
        if (!viewport.contains(p))
            return super.getCursor(p);
        VisualMember m = (VisualMember)getChildAt(0);
        return m.getCursor(p);
    }
    public Object getLink(Point2D p)
    {
        // Same shift as in getCursor(), but with no viewport check, so points over the scrollbars
        // are passed to the child as well.
        p = (Point2D)p.clone();
        Point2D v = getPosition();
        Rectangle2D b = getBounds();
        p.setLocation(p.getX()+v.getX()-b.getX(),p.getY()+v.getY()-b.getY());
        VisualMember m = (VisualMember)getChildAt(0);
        return m.getLink(p);
    }
    public String getLinkType()
    {
        VisualMember m = (VisualMember)getChildAt(0);
        return m.getLinkType();
    }
    public String getLinkType(Point2D p)
    {
        // Same shift into the child's coordinates as getLink(Point2D).
        p = (Point2D)p.clone();
        Point2D v = getPosition();
        Rectangle2D b = getBounds();
        p.setLocation(p.getX()+v.getX()-b.getX(),p.getY()+v.getY()-b.getY());
        VisualMember m = (VisualMember)getChildAt(0);
        return m.getLinkType(p);
    }
    public void setLink(Object obj)
    {
        VisualMember m = (VisualMember)getChildAt(0);
        m.setLink(obj);
    }
    public void setLinkType(String obj)
    {
        VisualMember m = (VisualMember)getChildAt(0);
        m.setLinkType(obj);
    }
    public void setLocked(boolean locked)
    {
        // The lock is set on both the child and the pane, but isLocked() reports the child's state
        // whenever a child is present.
        VisualMember m = (VisualMember)getChildAt(0);
        if (m != null) m.setLocked(locked);
        super.setLocked(locked);
    }
    public boolean isLocked()
    {
        VisualMember m = (VisualMember)getChildAt(0);
        if (m != null) return m.isLocked();
        return super.isLocked();
    }

    // for use with setRenderingHint(...)
    public static final RenderingHints.Key KEY_LOCKED_CONTROLS = new MyRenderingHintsKey("lock controls");  
    public static final Boolean VALUE_LOCKED_CONTROLS_ON = Boolean.TRUE;
    public static final Boolean VALUE_LOCKED_CONTROLS_OFF = Boolean.FALSE;
      

    /**
     * Keys for the values kept with setValue(); when a value is missing each getter returns its
     * own default.
     */
    public static final String CORNER_COLOR_KEY = "corner_color";
    public static final String CORNER_SHADOW_COLOR_KEY = "corner_shadow_color";
    public static final String HORIZONTAL_SCROLLBAR_VISIBLE_KEY="horizontal_scrollbar_visible";
    public static final String VERTICAL_SCROLLBAR_VISIBLE_KEY="vertical_scrollbar_visible";
    public static final String SCROLLBAR_SCALING_KEY = "scrollbar_scaling";
    public static final String SCROLL_POSITION_KEY = "scroll_position";
    public static final String BOUNDS_KEY = "bounds";
    public static final String INSETS_KEY = "insets";
    public static final String BACKGROUND_KEY = "background";
    public static final String BACKGROUND_ACTIVE_KEY = "background_active";
 
    public void setBackgroundFill(Color c) {
	setValue(BACKGROUND_KEY,c);
    }
    public Color getBackgroundFill() {
	// White is used when no background colour was stored.
	Color c = (Color)getValue(BACKGROUND_KEY);
	if (c == null) {
	    return Color.white;
	}
	return c;
    }
    /**
     * Clears each stored value that equals what its getter returns by default. Scrollbar
     * visibility is cleared while visible because those getters default to true; the background
     * activity is cleared while false because that getter defaults to false.
     */
    public void trimProperties() {
	super.trimProperties();
	if (getBackgroundFill().equals(Color.white)) {
	    setValue(BACKGROUND_KEY,null,true);
	}
	if (!isBackgroundFillActive()) {
	    setValue(BACKGROUND_ACTIVE_KEY,null,true);
	}
	if (getCornerColor().equals(defaultCornerColor)) {
	    setValue(CORNER_COLOR_KEY,null,true);
	}
	if (getCornerShadowColor().equals(defaultCornerShadowColor)) {
	    setValue(CORNER_SHADOW_COLOR_KEY,null,true);
	}
	if (isVerticalScrollBarVisible()) {
	    setValue(VERTICAL_SCROLLBAR_VISIBLE_KEY,null,true);
	}
	if (isHorizontalScrollBarVisible()) {
	    setValue(HORIZONTAL_SCROLLBAR_VISIBLE_KEY,null,true);
	}
	if (getInsets().equals(defaultInsets)) {
	    setValue(INSETS_KEY,null,true);
	}
    }
        
    public boolean isBackgroundFillActive() {
	// Defaults to false, so the viewport is filled only after setBackgroundFillActive(true).
	Boolean b = (Boolean)getValue(BACKGROUND_ACTIVE_KEY);
	if (b == null) {
	    return false;
	}
	return b.booleanValue();
    }
    public void setBackgroundFillActive(boolean b) {
	setValue(BACKGROUND_ACTIVE_KEY,new Boolean(b));
    }
    
    // A null value means no insets; the default is 3 on every side.
    public void setInsets(Insets i) {
	if (i == null) {
	    i = new Insets(0,0,0,0);
	}
	setValue(INSETS_KEY,i);
    }
    private final static Insets defaultInsets = new Insets(3,3,3,3);
    /**
     * The shared default object is returned without a copy, while a stored value is cloned, so
     * callers should not change the returned Insets.
     */
    public Insets getInsets() {
	Insets i = (Insets)getValue(INSETS_KEY);
	if (i == null) {
	    return defaultInsets;
	}
	return (Insets)i.clone();
    }


    /**
     * Shared by every pane. The scrollbars are added to its content pane only during
     * paintMember(), so they can be laid out by pack() and painted into an image.
     */
    private static JWindow window = new JWindow();
    // A scroll bar whose processEvent() can be called by the pane,
    // so mouse events on the pane can be passed on to it.
    static class UnprotectedScrollBar extends JScrollBar {
	final VisualScrollPane owner;
	public UnprotectedScrollBar(VisualScrollPane pane, int orientation) {
	    // Arguments are value 0, visible amount 5, minimum 0 and maximum 100, so every scroll
	    // position is mapped onto the range 0 to 100.
	    super(orientation,0,5,0,100);
	    owner = pane;
	}	
	protected void processEvent(AWTEvent e) {
	    super.processEvent(e);
	}
    }
    /**
     * Transient, so readObject() recreates both bars with initialize() and initScrollbars() before
     * reading the stored values.
     */
    transient UnprotectedScrollBar hScroll;
    transient UnprotectedScrollBar vScroll;
    transient AdjustmentListener adjustmentListener;

    // The viewport is the area the child is shown in, and viewportInsets
    // is the same area less the insets.  Both are updated whenever
    // the scrollbars are updated.
    private Rectangle2D viewport;  
    private Rectangle2D viewportInsets;



    /**
     * The bars are rebuilt first because they are not serialized; updateScrollBars() runs after
     * the values are read so the viewport comes from the restored bounds and insets.
     */
    private void readObject(ObjectInputStream in) throws 
      java.io.IOException, ClassNotFoundException {
	initialize();
	initScrollbars();
	super.readObjectData(in);
	updateScrollBars(null, true);
    }
    private void writeObject(ObjectOutputStream out) throws IOException {
	super.writeObjectData(out);
    }


    // Used by clone()
    public VisualScrollPane(VisualScrollPane t) {
	// The bars are created before assign() copies the values, viewport and child contents;
	// setPosition() then clamps the copied position and moves the new bars to it.
	initialize();
	initScrollbars();
	assign(t);
	setPosition(getPosition());	
	if (VisualGroup.HIDE_CHILDREN_OF_GROUPS) {
	    setHidingChildren(true);
	}
    }

    // This is of course the "read" function for this object.
    //
    // The following format is used for VisualScrollPane objects:
    // <scroll ...>
    //   <child ...>
    //     XML data for the child
    //   </child>
    // </scroll>
    public static VisualScrollPane read(XMLTag tag, Hashtable resources,
      FeedbackMonitor pm) {
	// Every child tag is parsed, but only the last one is kept in m; any count other than exactly
	// one is rejected below.
	VisualMember m = null;
	int ctr = 0;
	for (int a = 0; a < tag.getTagCount(); a++) {
	    XMLTag t = tag.getTag(a);
	    if (t.getName().toLowerCase().equals("child")) {
		ctr++;
		m = VisualMember.createVisualMember(t, resources, pm);
	    }
	}
	if (ctr != 1) {
	    throw new RuntimeException("A scroll pane must have 1 child.  "
	      + "This one appeared to have " + ctr + " children.");
	}
	if (m == null) {
	    throw new NullPointerException("There did not appear to be a "
	      + "child inside this scrollpane.");
	}
	// The pane starts with only the vertical bar shown. loadKeys() then sets the stored values
	// from the tag, and the position and bounds are set again so the bars, viewport and child size
	// match what was loaded.
	VisualScrollPane vsp = create(m, false, true, pm);
	vsp.loadKeys(tag,resources);
	vsp.setPosition(vsp.getPosition());
	vsp.setBounds(vsp.getBounds(false));
	// Cancellation is checked once, after the whole pane has been read.
	if (pm != null && pm.isCancelled()) {
	    throw new UserCancelledException();
	}
	return vsp;
    }


    // Sizes the scrollbars, readies the off-screen window for them and listens to them.
    private void initScrollbars() { 
	// Each bar takes its preferred size here; these sizes are the bar width and height later used
	// by updateScrollBars(), mouseEvent() and painting.
	hScroll.setVisible(true);
	vScroll.setVisible(true);
	hScroll.setSize(hScroll.getPreferredSize());
	vScroll.setSize(vScroll.getPreferredSize());
	window.pack();
	// global listener for scrollbar events
	if (adjustmentListener == null) {
	    // Made once per pane and added to both bars; it turns the value of whichever bar moved
	    // into a scroll position.
	    adjustmentListener = new AdjustmentListener() {
	      public void adjustmentValueChanged(AdjustmentEvent e) {
		  // Changes made by setPosition() while it moves the bars are ignored here, so the
		  // listener and setPosition() do not call each other back.
		  if (adjustingControls > 0) return;
		  Object src = e.getSource();
		  VisualMember m = (VisualMember)getChildAt(0);
		  if (m != null) {
		      Rectangle2D r2 = m.getBounds();
		      Point2D p = getPosition();
		      Insets i = getInsets();
		      // The child's size is enlarged by the insets so its far edge can scroll fully into
		      // the viewport.
		      r2.setFrame(r2.getX(),r2.getY(),
			r2.getWidth() + i.left + i.right,
			r2.getHeight() + i.top + i.bottom);
		      if (src == hScroll) {
			  // The value can reach at most maximum minus visible amount, so it is divided by that
			  // span. Example: with 0 to 100 and visible amount 5, a value of 19 gives 19/95 =
			  // 0.2; a child plus insets 600 wide in a 200 wide viewport then scrolls to x = 0.2 ×
			  // 400 = 80.
			  float f = (float)(hScroll.getValue()-hScroll.getMinimum())/
			    (float)(hScroll.getMaximum() - hScroll.getMinimum() - hScroll.getVisibleAmount());
			  p.setLocation(f*(r2.getWidth()-viewport.getWidth()),
			    p.getY());
		      }
		      if (src == vScroll) {
			  float f = (float)(vScroll.getValue()-vScroll.getMinimum())/
			    (float)(vScroll.getMaximum() - vScroll.getMinimum() - vScroll.getVisibleAmount());
			  p.setLocation(p.getX(), 
			    f*(r2.getHeight()-viewport.getHeight()));
		      }
		      // false, because the bars already show this position and must not be moved again.
		      setPosition(p,false);
		  }
	      }
	    };
	}
	hScroll.addAdjustmentListener(adjustmentListener);
	vScroll.addAdjustmentListener(adjustmentListener);
    }

    // Creates a pane suited to the child; text boxes get their own kind.
    public static VisualScrollPane create(VisualMember child, 
      boolean showHorizontal, boolean showVertical, Cancellable cancellable) {
	// Text boxes get their own subclass of the pane; every other child gets a plain pane.
	if (child instanceof VisualTextBox) {
	    return new VisualScrollPaneTextBox((VisualTextBox)child,
	      showHorizontal,showVertical,cancellable);
	}
	else {
	    return new VisualScrollPane(child, showHorizontal, showVertical,
	      cancellable);
	}
    }

    private void initialize() {
	hScroll = new UnprotectedScrollBar(this, JScrollBar.HORIZONTAL);
	vScroll = new UnprotectedScrollBar(this, JScrollBar.VERTICAL);
    }
    
    // The boolean flags indicate whether the scrollpane should show
    // horizontal and vertical scrollbars.  This is protected so that the
    // 'create' function must be accessed.  This way we can automatically
    // make the proper child if necessary (e.g. for textboxes).
    protected VisualScrollPane(VisualMember child, 
      boolean showHorizontal, boolean showVertical,
      Cancellable cancellable) {
	// The bars must exist before anything reads their sizes, and the child must be added before
	// setBounds() and updateScrollBars() resize it to the viewport.
	initialize();
	initScrollbars();
	add(child);
	// Every new pane starts at 200 by 200.
	setBounds(new Rectangle(0,0,200,200));
	updateScrollBars(null,true);
	// Vertical visibility is set first; hiding the vertical bar also scrolls the position back to
	// the origin.
	setVerticalScrollBarVisible(showVertical);
	setHorizontalScrollBarVisible(showHorizontal);
	setPosition(getPosition());
	if (VisualGroup.HIDE_CHILDREN_OF_GROUPS) {
	    setHidingChildren(true);
	}
    }

    public void setBounds(Rectangle2D r) {
	// Every bounds change recomputes the viewport and resizes the child.
	setValue(BOUNDS_KEY,r);
	updateScrollBars(null,true);
    }

    // Used when no transform is given.
    private static AffineTransform identity_transform = new AffineTransform();
    /**
     * Builds the viewport from the outline less the visible bar sizes, then the inner area less
     * the insets, and resizes the child to that inner area. t is the transform used for painting;
     * when bars keep their screen size, their pixel sizes are divided by its scale. Example: 15
     * pixel bars at scale 2 take 7.5 units, so a 200 by 200 pane with both bars and insets of 3
     * gets a viewport of 192.5 and an inner area of 186.5 on each side.
     */
    private void updateScrollBars(AffineTransform t, boolean visible) {
	Rectangle2D r = (Rectangle2D)getMemberOutline();
	if (t == null) {
	    t = identity_transform;
	}
	float scrollW = (float)this.getVisibleVerticalScrollBarWidth();
        if (!isScrollBarScaling()) {
	    scrollW = (float)(scrollW/t.getScaleX());
	}
	float scrollH = (float)this.getVisibleHorizontalScrollBarHeight();
        if (!isScrollBarScaling()) {
	    scrollH = (float)(scrollH/t.getScaleY());
	}
	// With visible false the viewport covers the whole outline.
	if (!visible) {
	    scrollW = 0;
	    scrollH = 0;
	}

	Insets i = getInsets();
	viewport = new Rectangle2D.Double(r.getX(),r.getY(),
	  r.getWidth()-scrollW, r.getHeight()-scrollH);
	viewportInsets = new Rectangle2D.Double(
	  viewport.getX()+i.left,viewport.getY()+i.top,
	  viewport.getWidth()-i.left-i.right,
	  viewport.getHeight()-i.top-i.bottom);
	if (getRealChildCount() > 0) {
	    VisualMember m = (VisualMember)getChildAt(0);
	    m.resizeToScrollingPane(viewportInsets.getWidth(),
	      viewportInsets.getHeight());
	    // Each bar is enabled only while the child is larger than the viewport in that bar's
	    // direction.
	    vScroll.setEnabled(viewport.getHeight() < m.getHeight());
	    hScroll.setEnabled(viewport.getWidth() < m.getWidth());
	}
	hScroll.validate();
	vScroll.validate();
    }

    // We must always have a 'position' in order to know how the
    // child is panned.
    public Point2D getPosition() {
	// With no stored position the child is unscrolled at (0,0); stored points are cloned so
	// callers can change the result freely.
	Point2D p = (Point2D)getValue(SCROLL_POSITION_KEY);
	if (p == null) {
	    return new Point2D.Double(0,0);
	}
	return (Point2D)p.clone();
    }
    // Nonzero while the scrollbars are set from code, so the
    // adjustment listener ignores those changes.
    private int adjustingControls = 0;
    /**
     * Set on a press over a bar and cleared on release, so a drag that leaves the bar's area keeps
     * going to that bar.
     */
    private JScrollBar lastPressedScrollBar;
    // Sets the scroll position of the child and moves the scrollbars
    // to match.
    public void setPosition(Point2D p) {
	setPosition(p,true);
    }
    // Does nothing while SCROLL_LOCK is set or the vertical scrollbar
    // is hidden.  Otherwise the position is limited to the child's size
    // and, if asked, the scrollbars are moved to match it.
    protected void setPosition(Point2D p, boolean updateScrollbars) {
	if (SCROLL_LOCK) {
	    return;
	}
	if (!isVerticalScrollBarVisible()) {
	    return;
	}	
	// Only the far end is clamped: a coordinate past the child's size plus insets less the
	// viewport is pulled back to that limit. The clamping changes the caller's point object
	// itself.
	if (updateScrollbars) {
	    VisualMember m = (VisualMember)getChildAt(0);
	    Rectangle2D r = 
	      m.getBounds();
	// Raised around the bar updates so the adjustment listener ignores the events they fire.
	adjustingControls++;

	Insets i = getInsets();
	r.setFrame(r.getX(),r.getY(),
	  r.getWidth()+i.left+i.right,
	  r.getHeight()+i.top+i.bottom);

	    // Example: a child 500 high with insets of 3 is 506; in a viewport 185 high h is 321, so y
	    // = 160.5 is a fraction of 0.5 and sets the bar to 0 + (int)(100 × 0.5 + .5) = 50.
	    float h = (float)(r.getHeight()-viewport.getHeight());
	    if (p.getY() > h) {
		p.setLocation(p.getX(),h);
	    }
	    // When the child fits, the bar is disabled and its value is left as it was.
	    if (h <= 0) {
		vScroll.setEnabled(false);
	    }
	    else {
		vScroll.setEnabled(true);
 		float percent = (float)(p.getY()/h);
		int v =  vScroll.getMinimum() +
                  (int)((vScroll.getMaximum()-vScroll.getMinimum())
		  *percent + .5);
		if (v > vScroll.getMaximum()) v = vScroll.getMaximum();
		vScroll.setValue(v);
	    }
  	    float w = (float)(r.getWidth()-viewport.getWidth());
	    if (p.getX() > w) {
		p.setLocation(w,p.getY());
	    }
	    if (w <= 0) {
		hScroll.setEnabled(false);
	    }
	    else {
		hScroll.setEnabled(true);
 		float percent = (float)(p.getX()/w);
		int v =  hScroll.getMinimum() +
                  (int)((hScroll.getMaximum()-hScroll.getMinimum())
		  *percent + .5);
		if (v > hScroll.getMaximum()) v = hScroll.getMaximum();
		hScroll.setValue(v);
	    }
	adjustingControls--;
	}
	setValue(SCROLL_POSITION_KEY,p);
    }

    public double getPositionX() {
	return getPosition().getX();
    }
    public double getPositionY() {
	return getPosition().getY();
    }
    private int getVisibleVerticalScrollBarWidth() {
	if (!isVerticalScrollBarVisible()) {
	    return 0;
	}
	return vScroll.getWidth();
    }

    public boolean isHorizontalScrollBarVisible() {
	Boolean b = (Boolean)getValue(HORIZONTAL_SCROLLBAR_VISIBLE_KEY);
	if (b != null) return b.booleanValue();
	return true; //horizontal scrollbars are default
    }
    public boolean isVerticalScrollBarVisible() {
	Boolean b = (Boolean)getValue(VERTICAL_SCROLLBAR_VISIBLE_KEY);
	if (b != null) return b.booleanValue();
	return true; //vertical scrollbars are default
    }
    public void setHorizontalScrollBarVisible(boolean b) {
	setValue(HORIZONTAL_SCROLLBAR_VISIBLE_KEY,new Boolean(b));
	if (b == true) {
	    // Only showing a bar recomputes the viewport at once; hiding one takes effect on the next
	    // updateScrollBars().
	    updateScrollBars(null,true);
	}
    }
    public void setVerticalScrollBarVisible(boolean b) {
	// This runs before the value is stored, because setPosition() does nothing once the vertical
	// bar is hidden.
	if (!b) {	    
	    // If the user doesn't want a visible vertical scrollbar,
	    // the vertical scrollbar should be "scrolled" to y=0.
	    this.setPosition(new Point2D.Double(0,0));
	}
	setValue(VERTICAL_SCROLLBAR_VISIBLE_KEY,new Boolean(b));
	if (b == true) {
	    updateScrollBars(null,true);
	}
    }
    private int getVisibleHorizontalScrollBarHeight() {
	if (!isHorizontalScrollBarVisible()) {
	    return 0;
	}
	return hScroll.getHeight();
    }

    // We always allow children.
    public boolean getAllowsChildren() {
	return true;
    }

    // Only a single child is accepted.
    public boolean canAcceptChild(TreeNode obj) {
	// A second child is refused, keeping exactly one scrolled member.
	if (getRealChildCount() == 0) {
	    return true;
	}
	return false;
    }
    public void assign(Object obj) {
	// A locked pane ignores assignment.
	if (isLocked()) return;
	if (!(obj instanceof VisualScrollPane)) {
	    if (obj == null) {
		throw new NullPointerException("No object was provided.");
	    }
	    throw new IllegalArgumentException("Illegal attempt to assign a "
	      + this.getClass().getName() + " from a "
	      + obj.getClass().getName());
	} 
	VisualScrollPane vsp = (VisualScrollPane)obj;
	// The pane's and the child's IDs are saved and requested back after copying, so both keep
	// their identity while taking the other pane's values, viewport and child contents.
	long l = getID();
	assignMember(vsp, true);
	viewport = (Rectangle2D)vsp.viewport.clone();
	viewportInsets = (Rectangle2D)vsp.viewportInsets.clone();
	requestID(l);
	VisualMember oldChild = (VisualMember)getChildAt(0);
	l = oldChild.getID();
	// The existing child object is kept and given the other child's contents rather than being
	// replaced.
	oldChild.assign(vsp.getChildAt(0));
	oldChild.requestID(l);
    }

    // The outline of the scrolling pane is its bounds rectangle.
    // A stored bounds shape that is not a rectangle is replaced by
    // its bounding rectangle.
    public Shape getMemberOutline() {
	Object obj = getValue(BOUNDS_KEY);
	if (!(obj instanceof Rectangle2D)) {
	    obj = MiscAWT.getBounds((Shape)obj,null,null);
	    setValue(BOUNDS_KEY,obj);
        }
	// A clone is returned so callers can change it without altering the stored bounds.
	return (Rectangle2D)((Rectangle2D)obj).clone();
    }
    /**
     * Same conversion of a non-rectangular bounds shape as getMemberOutline(), written into dest
     * after reset, or into a new path when dest is null.
     */
    public GeneralPath getMemberOutline(GeneralPath dest) {
	if (dest == null) {
	    dest = new GeneralPath();
	}
	else {
	    dest.reset();
	}
	Object obj = getValue(BOUNDS_KEY);
	if (!(obj instanceof Rectangle2D)) {
	    obj = MiscAWT.getBounds((Shape)obj,null,null);
	    setValue(BOUNDS_KEY,obj);
        }
	dest.append((Rectangle2D)obj,true);
	return dest;
    }

    // Scroll by one block increment.
    public void scrollLeft() {
	// Moving a bar fires the adjustment listener, which turns the new value into a scroll
	// position.
	hScroll.setValue(Math.max(hScroll.getMinimum(),
	  hScroll.getValue()-hScroll.getBlockIncrement()));
    }
    public void scrollRight() {
	hScroll.setValue(Math.min(hScroll.getMaximum(),
	  hScroll.getValue()+hScroll.getBlockIncrement()));
    }
    public void scrollUp() {
	vScroll.setValue(Math.max(vScroll.getMinimum(),
	  vScroll.getValue()-vScroll.getBlockIncrement()));
    }
    // Scrolls vertically so that the bounds of the shape (in the
    // child's coordinates) are visible.
    public void scrollTo(Shape shape)
    {
        // The shape's bounds are shifted by the insets, and the visible window is built in the
        // same coordinates from the child's origin, the current position and the viewport less the
        // insets.
        Insets i = getInsets();
        Rectangle2D r = shape.getBounds();
        r.setFrame(r.getX()+i.left,r.getY()+i.top,
                r.getWidth(),r.getHeight());
	Rectangle2D m = ((VisualMember)getChildAt(0)).getBounds();
        Rectangle2D v = (Rectangle2D)viewport.clone();
        Point2D oldP = getPosition();
        v.setFrame(m.getX()+oldP.getX()+i.left,m.getY()+oldP.getY()+i.top,
                   v.getWidth()-i.left-i.right,v.getHeight()-i.top-i.bottom);
        // Only the vertical position changes: a shape below the window moves the window's bottom
        // to the shape's bottom, otherwise a shape above moves the window's top to the shape's
        // top. Example: a window from y 0 to 180 and a shape from 200 to 220 move the window to
        // start at 40.
        if (v.contains(r)) return;
        if (r.getY()+r.getHeight() > v.getY()+v.getHeight())
            v.setFrame(v.getX(),r.getY()+r.getHeight()-v.getHeight(),v.getWidth(),v.getHeight());
	else if (r.getY() < v.getY())
	    v.setFrame(v.getX(),r.getY(),v.getWidth(),v.getHeight());
	// The window's corner is turned back into a position by removing the child's origin and the
	// insets; setPosition() then clamps it and moves the bars.
	setPosition(new Point2D.Double(v.getX()-m.getX()-i.left,v.getY()-m.getY()-i.top));
    }
    public void scrollDown() {
	vScroll.setValue(Math.min(vScroll.getMaximum(),
	  vScroll.getValue()+vScroll.getBlockIncrement()));
    }


    // The bounds of the outline, transformed if asked.
    public Rectangle2D getBounds(boolean transform) {
	Rectangle2D r = (Rectangle2D)getMemberOutline();
	if (!transform) {
	    return (Rectangle2D)r.clone();
	}
	// The bounding box of the outline after getTransform() is applied.
	return MiscAWT.getBounds(r,getTransform(),null);
    }
    /**
     * The strip along the bottom of the outline, as high as the horizontal bar and stopping short
     * of the vertical bar. The scales turn bar pixels into pane units; example: a 15 pixel bar at
     * scaleY 1.5 is 10 units high.
     */
    public Rectangle2D getHorizontalScrollBarBounds(double scaleX,
      double scaleY) {
	Rectangle2D r = (Rectangle2D)getMemberOutline();
	float h = (float)(getVisibleHorizontalScrollBarHeight()
	  /scaleY);
	float w = (float)(getVisibleVerticalScrollBarWidth()
      /scaleX);
	r.setFrame(r.getX(),r.getY()+r.getHeight()-h,r.getWidth()-w,h);
	return r;
    }
    /**
     * The strip along the right of the outline, as wide as the vertical bar and stopping above the
     * horizontal bar.
     */
    public Rectangle2D getVerticalScrollBarBounds(double scaleX, 
      double scaleY) {
	Rectangle2D r = (Rectangle2D)getMemberOutline();
	float h = (float)(getVisibleHorizontalScrollBarHeight()
	  /scaleY);
	float w = (float)(getVisibleVerticalScrollBarWidth()
	  /scaleX);
	r.setFrame(r.getX()+r.getWidth()-w,r.getY(),w,r.getHeight()-h);
	return r;
    }

    /**
     * Each node is replaced by the outermost pane in an unbroken chain of enclosing panes, so
     * selecting a scrolled child selects its pane; the input array is not changed.
     */
    public static VectorSelectableNode[] adjustSelection(VectorSelectableNode[] n) {
	VectorSelectableNode[] n2 = new VectorSelectableNode[n.length];
	for (int a = 0; a < n.length; a++) {
	    n2[a] = n[a];
	    while (n2[a].getParent() instanceof VisualScrollPane) {
		n2[a] = (VisualScrollPane)n2[a].getParent();
	    }
	}
	return n2;
    }

    /**
     * Returns true when the point is over a bar area or belongs to a drag begun on a bar, and
     * false so the caller handles other events. The point is mapped through the inverse of the
     * pane transform; when that transform has no inverse the point is used unmapped.
     */
    public boolean mouseEvent(MouseEvent e, Point2D p, double scaleX, double scaleY) {
	p = (Point2D)p.clone();
	try {
	    AffineTransform inverse = getTransform().createInverse();
	    inverse.transform(p,p);
	}
	catch (NoninvertibleTransformException e1) {}
	Rectangle2D r = getHorizontalScrollBarBounds(scaleX,scaleY);
	if (r.contains(p) || lastPressedScrollBar == hScroll) {
	    // A disabled bar still consumes the event.
	    if (!hScroll.isEnabled()) return true;
	    // The point's place in the bar's area is rescaled to the bar's pixel size. Example: a
	    // click 30% across a strip on a bar 450 pixels wide arrives at x = 135.
	    double percent = (p.getX()-r.getX())/r.getWidth();
	    int scrollX = (int)(hScroll.getWidth()*percent);	    
	    percent = (p.getY()-r.getY())/r.getHeight();
	    int scrollY = (int)(hScroll.getHeight()*percent);
	    // A new event with the bar as source is passed straight to processEvent(), so the bar
	    // reacts as if it had been clicked directly.
	    e = new MouseEvent(hScroll, e.getID(), e.getWhen(), 
	      e.getModifiers(), scrollX, scrollY, e.getClickCount(),
	      e.isPopupTrigger());
	    hScroll.processEvent(e);
	    if (e.getID() == MouseEvent.MOUSE_RELEASED) {
		lastPressedScrollBar = null;
	    }
	    else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
		lastPressedScrollBar = hScroll;
	    }
	 }
	else {
	 // The vertical area is tested only when the point missed the horizontal area.
	 r = getVerticalScrollBarBounds(scaleX,scaleY);
	 if (r.contains(p) || lastPressedScrollBar == vScroll) {
	    if (!vScroll.isEnabled()) return true;	
	    double percent = (p.getX()-r.getX())/r.getWidth();
	    int scrollX = (int)(vScroll.getWidth()*percent);	    
	    percent = (p.getY()-r.getY())/r.getHeight();
	    int scrollY = (int)(vScroll.getHeight()*percent);
	    e = new MouseEvent(vScroll, e.getID(), e.getWhen(), 
	      e.getModifiers(), scrollX, scrollY, e.getClickCount(),
	      e.isPopupTrigger());
	    vScroll.processEvent(e);
	    if (e.getID() == MouseEvent.MOUSE_RELEASED) {
		lastPressedScrollBar = null;
	    }
	    else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
		lastPressedScrollBar = vScroll;
	    }
	 }
	 else {
	     return false;
	 }
	}
	return true;
    }

    private final static Color defaultCornerColor = SystemColor.control;
    private static Color defaultCornerShadowColor;
    static {
	// On a Mac the corner shadow uses the control shadow colour, elsewhere the scrollbar colour.
	if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1) {
	    defaultCornerShadowColor = SystemColor.controlShadow;
	}
	else {
	    defaultCornerShadowColor = SystemColor.scrollbar;
	}
    }
    public Color getCornerColor() {
	Color c = (Color)getValue(CORNER_COLOR_KEY);
	if (c == null) {
	    return defaultCornerColor;
	}
	return c;
    }
    public Color getCornerShadowColor() {
	Color c = (Color)getValue(CORNER_SHADOW_COLOR_KEY);
	if (c == null) {
	    return defaultCornerShadowColor;
	}
	return c;
    }

    /**
     * One ARGB image shared by all panes; users hold scratchImageLock while drawing into it and
     * copying it out.
     */
    private static Object scratchImageLock = new Object();
    private static BufferedImage scratchImage;
    private static BufferedImage getScratchImage(int maxWidth, int maxHeight) {
        // Zero sizes are raised to 1 because a BufferedImage needs positive sizes.
        if (maxWidth == 0) maxWidth = 1;
        if (maxHeight == 0) maxHeight = 1;
	if (scratchImage == null) {
	    scratchImage = new BufferedImage(maxWidth,maxHeight,
	      BufferedImage.TYPE_INT_ARGB);
	}
	// The image never shrinks: each side grows to the larger of its current size and the request.
	// Example: a request of 20×300 after 400×15 gives 400×300.
	if (scratchImage.getWidth() < maxWidth 
	   || scratchImage.getHeight() < maxHeight) {
	   int w = Math.max(scratchImage.getWidth(),maxWidth);
	   int h = Math.max(scratchImage.getHeight(),maxHeight);
	   if (scratchImage != null) {
	       scratchImage.flush();
	   }
	   scratchImage = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
	}
	return scratchImage;
    }


    /**
     * Cleared after the first paint on a Mac.
     */
    boolean notPaintedYet = true;
    /**
     * The transform of the last unlocked paint that included controls, used when painting locked.
     */
    AffineTransform lastUsedTransform;
    public final static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
    /**
     * Paints only the scrollbars, and only when KEY_INCLUDE_CONTROLS is on; the child, background
     * and border are painted by paintMemberChildren().
     */
    public void paintMember(Graphics2D g, boolean destOver) {	
	AffineTransform originalTransform = g.getTransform();
	// A missing hint is set to FALSE on g so the equals() calls here and in paintMemberChildren()
	// find a value.
	if (g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS) == null)
	    g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS,
	      VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
	boolean paintingScrollbars = 
	  g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals
	  (VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
	// The scrollbars are placed in a shared window that is never shown, so that they are laid out
	// and can be painted into an image. They are in it only while this pane is painted, so the
	// window does not keep the pane once it is dropped.
	if (paintingScrollbars) {
	    window.getContentPane().add(hScroll);
	    window.getContentPane().add(vScroll);
	}
        boolean isLocked = false;
	if (g.getRenderingHint(KEY_LOCKED_CONTROLS) == null)
	    g.setRenderingHint(KEY_LOCKED_CONTROLS,VALUE_LOCKED_CONTROLS_OFF);
           if (g.getRenderingHint(KEY_LOCKED_CONTROLS) == VALUE_LOCKED_CONTROLS_ON)
               isLocked = true;
	// Locked painting keeps the viewport worked out on the last unlocked paint.
	if (!isLocked && paintingScrollbars) updateScrollBars(originalTransform,paintingScrollbars);

	// On the first painting on a Mac, the pane is transformed
	// and its bounds are set again once.
	if (notPaintedYet && OSTricks.usingMac) {
	    AffineTransform t2 = identity_transform;
	    t2.scale(1,1);
	    transform(t2);
	    setBounds(
	       (Rectangle2D)getMemberOutline());
	    notPaintedYet = false;
	}
	    
	
	// The transform the bars are sized for: the current one normally, or the one saved on the last
	// unlocked paint with controls when locked.
	AffineTransform pretendOriginal = originalTransform;
	if (isLocked) pretendOriginal = lastUsedTransform;
	else if (paintingScrollbars)
	    lastUsedTransform = originalTransform;
	
	Rectangle2D r = (Rectangle2D)getMemberOutline();	
	int w = getVisibleVerticalScrollBarWidth();
	int h = getVisibleHorizontalScrollBarHeight();

	double dx, dy;
	// On a Mac the scrollbars are shifted by one pixel.
	int offset=0;
	if (usingMac) offset=1;

	/// PAINT VERTICAL SCROLLBAR ///
	if (isVerticalScrollBarVisible() 
	  && paintingScrollbars) {
	    if (!isScrollBarScaling()) {
		// The scrollbar keeps its screen size, so its width
		// is divided by the scale.
 		dx = r.getX()+r.getWidth()-
		  w/pretendOriginal.getScaleX();
  	        dy = r.getY()+offset;
	    }
	    else {
		dx = r.getX()+r.getWidth()-w;
		dy = r.getY()+offset;
	    }
	    g.translate(dx,dy);
	    if (!isScrollBarScaling()) {
		// We translated, but only the translation is kept and
		// the scaling is dropped, so the scrollbar is painted
		// at its own size.
		AffineTransform currentTransform = g.getTransform();
		AffineTransform translate = new AffineTransform();
		translate.translate(currentTransform.getTranslateX(),
		  currentTransform.getTranslateY());
		g.setTransform(translate);
		// When locked, undo the scale of the last used transform.
		if (pretendOriginal != originalTransform)
		    g.scale(1/pretendOriginal.getScaleX(),
		 	 1/pretendOriginal.getScaleY());
	    }
	    synchronized (scratchImageLock) { 
		vScroll.setVisible(true);
		// size the scrollbar to the pane before painting it
		int desiredHeight = (int)(r.getHeight()*
		  pretendOriginal.getScaleY())
		  - getVisibleHorizontalScrollBarHeight();
		vScroll.setPreferredSize(new Dimension(
		  vScroll.getWidth(),
		  desiredHeight));
		vScroll.setSize(new Dimension(
		  vScroll.getWidth(),
		  desiredHeight)); 
		// Packing lays the bar out at its new size before it is painted.
		window.pack();

		int w2 = vScroll.getWidth();
		int h2 = vScroll.getHeight();
	
		// The image may be larger than the bar, so it is cleared and only its w2 by h2 corner is
		// drawn.
		BufferedImage bi = getScratchImage(w2,h2);
		Graphics2D g2 = bi.createGraphics();
		g2.setComposite(AlphaComposite.Clear);
		g2.fillRect(0,0,bi.getWidth(),bi.getHeight());
		g2.setComposite(AlphaComposite.SrcOver);
		// The bar paints at its place in the window, so the graphics are shifted to put its corner
		// at the image origin.
		g2.translate(-vScroll.getLocation().x,
	  	  -vScroll.getLocation().y);
		vScroll.paint(g2);
		g2.dispose();
		g.drawImage(bi,0,0,w2,h2,0,0,w2,h2,null);
	    }
	    g.setTransform(originalTransform);
	}
	if (isHorizontalScrollBarVisible() 
	  && paintingScrollbars) {
	    if (!isScrollBarScaling()) {
	    dx = r.getX()+
	      offset;
  	    dy = r.getY()+
	      r.getHeight()-
	      h/
	      originalTransform.getScaleY();
	    }
	    else {
		dx = r.getX()+offset;
		dy = r.getY()+r.getHeight()-h;
	    }
	    g.translate(dx,dy);
	    if (!isScrollBarScaling()) {
		// We translated, but only the translation is kept and
		// the scaling is dropped.
		AffineTransform currentTransform = g.getTransform();
		AffineTransform translate = new AffineTransform();
		translate.translate(currentTransform.getTranslateX(),
		  currentTransform.getTranslateY());
		g.setTransform(translate);
		// When locked, undo the scale of the last used transform.
		if (pretendOriginal != originalTransform)
		    g.scale(1/pretendOriginal.getScaleX(),
		 	 1/pretendOriginal.getScaleY());
	    }
	    synchronized (scratchImageLock) { 
		// The horizontal bar is as wide in pixels as the pane at the current scale, less the
		// vertical bar.
		hScroll.setSize(
		(int)(r.getWidth()*originalTransform.getScaleX())-
		  getVisibleVerticalScrollBarWidth(),hScroll.getHeight());
		int w2 = hScroll.getWidth();
		int h2 = hScroll.getHeight();
		BufferedImage bi = getScratchImage(w2,h2);
		Graphics g2 = bi.createGraphics();
		g2.translate(-hScroll.getLocation().x,
	          -hScroll.getLocation().y);
		hScroll.paint(g2);    	    
		g2.dispose();
		g.drawImage(bi,0,0,w2,h2,0,0,w2,h2,null);
	    }
	    g.setTransform(originalTransform);
	}
	window.getContentPane().remove(hScroll);
	window.getContentPane().remove(vScroll);
    }
    public boolean isVerticalScrollBarCapable() {
	// True only when the child is strictly taller than the pane's bounds; equal heights give
	// false.
	Rectangle2D r = ((VisualMember)getChildAt(0)).getBounds();
	Rectangle2D b = getBounds();
	if (r.getHeight() > b.getHeight()) {
	    return true;
	}
	return false;
    }
    public boolean isHorizontalScrollBarCapable() {
	// True only when the child is strictly wider than the pane's bounds.
	Rectangle2D r = ((VisualMember)getChildAt(0)).getBounds();
	Rectangle2D b = getBounds();
	if (r.getWidth() > b.getWidth()) {
	    return true;
	}
	return false;
    }
    public boolean isScrollBarScaling() {
	// Defaults to false, so bars keep their screen size whatever the zoom.
	Boolean b = (Boolean)getValue(SCROLLBAR_SCALING_KEY);
	if (b == null) {
	    return false;
	}
	return b.booleanValue();
    }
    public void setScrollBarScaling(boolean b) {
	setValue(SCROLLBAR_SCALING_KEY, new Boolean(b));
    }

    /**
     * The children of the scroll pane are drawn to clip the viewport.  This function
     * paints each member into the viewport, using the viewport itself as a clipping
     * area into the Graphics object.
     */
    protected void paintMemberChildren(Graphics g1, boolean previewMode) {

	Graphics2D g2 = (Graphics2D)g1;
	boolean isLocked = false;
        if (g2.getRenderingHint(KEY_LOCKED_CONTROLS) == VALUE_LOCKED_CONTROLS_ON)
	    isLocked = true;
	boolean paintingScrollbars = g2.getRenderingHint(
	      VisualComponent.KEY_INCLUDE_CONTROLS).equals(
	      VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
	if (!isLocked && paintingScrollbars) updateScrollBars(g2.getTransform(),paintingScrollbars);
	Rectangle2D viewportBounds = (Rectangle2D)viewport.clone();
	// With destination-over compositing, later drawing ends up underneath, so the order is
	// reversed: border first, children from last to first, background last.
	boolean destOver = isUsingDestOverComposite(g2);
	if (!destOver) {
	    fillBackground(g2,viewport);
	}
	else {
	    paintPaneBorder(g2);
	}
	viewportBounds.setFrame(viewportBounds.getX()+1,viewportBounds.getY()+1,
		  viewportBounds.getWidth()-2,viewportBounds.getHeight()-2);
	if (!destOver) {
	    for (int a = 0; a < getRealChildCount(); a++) {
    		Object obj = getChildAt(a);
		VisualMember m = (VisualMember)obj;
		Rectangle2D r2 = m.getBounds();
		// Each child gets its own copy of the graphics, clipped to the viewport, so the clip and
		// translation never reach g2.
		Graphics2D g3 = (Graphics2D)g2.create();
		g3.clip(viewport);
		Point2D p = getPosition();
		// The child's origin is placed at the inner viewport corner, moved back by the scroll
		// position. Example: inner corner (13,13), child bounds at (0,0) and position (0,100) give
		// dx 13 and dy -87.
		double dx = -p.getX()+
		  viewportInsets.getX()-r2.getX();
		double dy = -p.getY()+
		  viewportInsets.getY()-r2.getY();
		g3.translate(dx,dy);
		m.paint(g3,false,true,previewMode);
		g3.translate(-dx,dy);
		g3.dispose();
	    }
	    paintPaneBorder(g2);	
	}
	else {
	    for (int a = getRealChildCount()-1; a >= 0; a--) {
		Object obj = getChildAt(a);
		VisualMember m = (VisualMember)obj;
		Rectangle2D r2 = m.getBounds();
		Graphics2D g3 = (Graphics2D)g2.create();
		g3.clip(viewport);
		Point2D p = getPosition();
		double dx = -p.getX()+
		  viewportInsets.getX()-r2.getX();
		double dy = -p.getY()+
		  viewportInsets.getY()-r2.getY();
		g3.translate(dx,dy);
		m.paint(g3,false,true,previewMode);
		g3.translate(-dx,dy);
		g3.dispose();
	    }
	viewportBounds.setFrame(viewportBounds.getX()-1,viewportBounds.getY()-1,
	  viewportBounds.getWidth()+2,viewportBounds.getHeight()+2);
	    fillBackground(g2,viewport);
	}
    }
    /**
     * Draws shadow lines along the top and left of the outline, fills the corner between the bars
     * when both are shown, and draws shadow lines along the right and bottom edges next to the bar
     * area.
     */
    private void paintPaneBorder(Graphics2D g2) {
	boolean paintingBorder = isVerticalScrollBarVisible() 
                                   || isHorizontalScrollBarVisible();
	boolean paintingScrollbars = g2.getRenderingHint(
	      VisualComponent.KEY_INCLUDE_CONTROLS).equals(
	      VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
	if (paintingBorder) {
	    Rectangle2D r = (Rectangle2D)getMemberOutline();	
	    g2.setColor(getCornerShadowColor());
	    Line2D l = new Line2D.Double(r.getX(), r.getY(),
		r.getX()+r.getWidth()-1, r.getY());
	    g2.draw(l);
	    l.setLine(r.getX(), r.getY(), r.getX(), r.getY()+r.getHeight()-1);
	    g2.draw(l);
	    int w = getVisibleVerticalScrollBarWidth();
	    int h = getVisibleHorizontalScrollBarHeight();
	    // Bar sizes in pane units, divided by the current scale when bars keep their screen size;
	    // without controls they count as zero so the lines run along the outline's edges.
	    if (!isScrollBarScaling()) {
		AffineTransform t = g2.getTransform();
		w=(int)(getVisibleVerticalScrollBarWidth()/t.getScaleX()); 
		h=(int)(getVisibleHorizontalScrollBarHeight()/t.getScaleY());
		
	    }
	    if (!paintingScrollbars) {
		w = 0;
		h = 0;
	    }
	    boolean visibleV = false, visibleH = false;
	    if (isVerticalScrollBarVisible()) {
		visibleV = true;
	    }
	    if (isHorizontalScrollBarVisible()) {
		visibleH = true;
	    }
	    double leftEdge = r.getX();
	    double topEdge = r.getY();
	    // r becomes the w by h corner square at the bottom right of the outline.
	    r.setFrame(r.getX()+r.getWidth()-w,
	      r.getY()+r.getHeight()-h,
	      w,h);
	  
	    // Paint the area in the corner between the scrollbars.
	    g2.setColor(getCornerColor());	
	    // On a Mac the corner is inset by one unit on every side.
	    if (usingMac) 
  	        r.setFrame(r.getX()+1,r.getY()+1,
	            r.getWidth()-2,r.getHeight()-2);
	    // The corner is only filled if both scrollbars are visible.
	    if (visibleH && visibleV) {
		g2.fill(r);	
	    }
	        
	    // Paint the edges of the scrollpane to give it shadow
	    g2.setColor(getCornerShadowColor());
	    r.setFrame(r.getX()-1,r.getY()-1,
	      r.getWidth(),r.getHeight());
	    l = new Line2D.Double(r.getX()+r.getWidth()+1,
		topEdge, r.getX()+r.getWidth()+1, r.getY()+r.getHeight()+1);
	    g2.draw(l);
	    l.setLine(leftEdge,
		r.getY()+r.getHeight()+1,
		r.getX()+r.getWidth(), r.getY()+r.getHeight()+1 );
	    g2.draw(l);
	}
    }
    private void fillBackground(Graphics2D g2, Rectangle2D viewport) {
	// Nothing is filled unless the fill was made active.
	if (isBackgroundFillActive()) {
	    Color c = getBackgroundFill();
	    if (c != null) {
		g2.setColor(c);
		g2.fill(viewport);
	    }
	}
    }
    // This transforms the scrollpane itself, not the view of the
    // child contained in it.  The pane is not flipped and is kept
    // at least 50 units wide and high.
    public synchronized void transform(AffineTransform t) {
	super.transform(t);

	// No flipping allowed in ScrollPanes.
	Rectangle2D bounds = (Rectangle2D)getMemberOutline();
	t = getTransform();
	Point2D oldP1 = new Point2D.Double(bounds.getX(),bounds.getY());
	Point2D oldP2 = new Point2D.Double(bounds.getX()+bounds.getWidth(),bounds.getY());
	Point2D oldP3 = new Point2D.Double(bounds.getX(),bounds.getY()+bounds.getHeight());
	Point2D newP1, newP2, newP3;
	if (t.getScaleX() < 0 && !isFlippingEnabled()) {
	    if (t.getScaleY() < 0) {
		newP1 = t.transform(new Point2D.Double(bounds.getX()+bounds.getWidth(),bounds.getY()+bounds.getHeight()),null);
		newP2 = t.transform(new Point2D.Double(bounds.getX(),bounds.getY()+bounds.getHeight()),null);
		newP3 = t.transform(new Point2D.Double(bounds.getX()+bounds.getWidth(),bounds.getY()),null);
	    }
	    else {
		newP1 = t.transform(new Point2D.Double(bounds.getX()+bounds.getWidth(),bounds.getY()),null);
		newP2 = t.transform(new Point2D.Double(bounds.getX(),bounds.getY()),null);
		newP3 = t.transform(new Point2D.Double(bounds.getX()+bounds.getWidth(),bounds.getY()+bounds.getHeight()),null);
	    }
	}
	else if (t.getScaleY() < 0  && !isFlippingEnabled()) {
	    newP1 = t.transform(new Point2D.Double(bounds.getX(),bounds.getY()+bounds.getHeight()),null);
	    newP2 = t.transform(new Point2D.Double(bounds.getX()+bounds.getWidth(),bounds.getY()+bounds.getHeight()),null);
	    newP3 = t.transform(new Point2D.Double(bounds.getX(),bounds.getY()),null);
	}
	else {
	    newP1 = t.transform(oldP1,null);
	    newP2 = t.transform(oldP2,null);
	    newP3 = t.transform(oldP3,null);
	}
	// Width and height are distances between the mapped corners, so rotation and shear do not
	// change the measured size.
	double newWidth = newP1.distance(newP2);
	double newHeight = newP1.distance(newP3);	
	boolean invalidate = t.getScaleX() < 0 || t.getScaleY() < 0 
	          || newWidth < 50|| newHeight < 50;
	// ScrollPanes are kept at least 50 wide and high.
	if (Math.abs(newWidth) < 50) {
	    int sign = (int)(Math.abs(newWidth)/newWidth);
	    newP2 = LinearFunction.extrapolate(newP1,newP2,50*sign);
	    newWidth = newP1.distance(newP2);
	}	
	if (Math.abs(newHeight) < 50) {
	    int sign = (int)(Math.abs(newHeight)/newHeight);
	    newP3 = LinearFunction.extrapolate(newP1,newP3,50*sign);
	    newHeight = newP1.distance(newP3);
	}
	invalidate = invalidate || Math.abs(bounds.getWidth()-newWidth) > .001 
	   || Math.abs(bounds.getHeight()-newHeight) > .001;
	// When the size changed, the bounds become an upright rectangle at newP1 with the new size,
	// and a transform is built from the three mapped corners and that rectangle's three corners,
	// so the size lives in the bounds and the transform carries the rest.
	if (invalidate) {
	    invalidateShadow();
	    try {
		Rectangle2D newBounds = new Rectangle2D.Double(newP1.getX(), newP1.getY(),
		  newWidth, newHeight);
		setBounds(newBounds);
		oldP1.setLocation(newBounds.getX(), newBounds.getY());
		oldP2.setLocation(newBounds.getX()+newBounds.getWidth(), newBounds.getY());
		oldP3.setLocation(newBounds.getX(), newBounds.getY()+newBounds.getHeight());
		AffineTransform t2 = AffineTransformUtils.createTransform(
		  newP1,newP2,newP3,oldP1,oldP2,oldP3);
		setTransform(t2);
	    }
	    catch (RuntimeException e) {
		e.printStackTrace();
	    }
	}
	// Setting the position again clamps it against the new viewport and moves the bars.
	setPosition(getPosition());
    }

    // The pane itself is never flipped; flip commands are passed
    // on to the child instead.
    public boolean isFlippingEnabled() {
	return false;
    }

    // Fill and stroke are not translated; translateMember() transforms
    // the pane instead.
    protected void translateFill(double dx, double dy) {
	// don't translate (do nothing).
    }
    protected void translateStroke(double dx, double dy) {
	// don't translate (do nothing).
    }
    public void translateMember(double dx, double dy) {
	// Moving the pane goes through transform(), so the no-flip rule and the 50 unit minimum apply
	// to moves too.
	transform(AffineTransform.getTranslateInstance(dx,dy));
    }

    // Returns a copy made with the copy constructor.
    public Object clone() {
	// Copies values, viewport and the child's contents through assign().
	return new VisualScrollPane(this);
    }

    public String getXMLObjectType() {
	// Matches the tag name read() expects.
	return "scroll";
    }



    // Propagates the flip commands to child.
    public void flipHorizontal(Rectangle2D r) {
	for (int a = 0; a < getRealChildCount(); a++) {
	    ((VisualMember)getChildAt(0)).flipHorizontal(r);
	}
    }
    public void flipVertical(Rectangle2D r) {
	for (int a = 0; a < getRealChildCount(); a++) {
	    ((VisualMember)getChildAt(0)).flipVertical(r);
	}
    }

}
