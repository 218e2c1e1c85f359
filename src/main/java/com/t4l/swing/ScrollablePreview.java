package com.t4l.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.font.FontRenderContext;
import java.awt.im.InputMethodRequests;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.t4l.OSTricks;
import com.t4l.awt.PreviewMouseWheelListener;
import com.t4l.error.ErrorManager;

/**
 * A panel that shows contents (measured in their own, "abstract", units) at a
 * magnification, around a center point, with scroll bars.
 * <P>Subclasses paint the contents in <code>paintContents()</code> and give their size.
 * The renderer transform (see <code>calculateTransform()</code>) maps abstract
 * coordinates to the pixels of the content panel.
 * <P>The panel is in one mode at a time. Mouse and key listeners may be registered
 * for one mode, and hear the content panel's events only while that mode is on; the
 * cursor of each mode is kept in <code>cursorTable</code>. Subclasses take new mode
 * numbers from <code>modeCtr</code>. In <code>MOVE_MODE</code> dragging moves the
 * contents, and in <code>ZOOM_IN_MODE</code> a click zooms in (out with alt).
 * <P>Property listeners hear "magnification" and "center" changes; change listeners hear
 * mode changes.
 */
public abstract class ScrollablePreview extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The next free mode number; subclasses take theirs with <code>modeCtr++</code>. */
	public static int modeCtr = 0;
	/**
	 * Numbers follow class initialization order: NO_MODE 0, MOVE_MODE 1, ZOOM_IN_MODE 2, and a
	 * subclass's modeCtr++ gives numbers after these.
	 */
	public static final int NO_MODE = modeCtr++;
	public static final int MOVE_MODE = modeCtr++;
	public static final int ZOOM_IN_MODE = modeCtr++;

	/** The property fired when the magnification changes. */
	public static final String ZOOM_LEVEL_PROPERTY = "magnification";
	/** The property fired when the center changes. */
	public static final String CENTER_PROPERTY = "center";

	/** A magnification that fits the contents in the panel. */
	public static final String ZOOM_TO_FIT = "ZOOM TO FIT";
	/** A magnification of 100%. */
	public static final String ZOOM_TO_100 = "ZOOM TO 100";

	/** A rendering hint set while the contents are painted for a screenshot rather than the screen. */
	public static final RenderingHints.Key KEY_SCREENSHOT = new RenderingHints.Key(4391) {
		// RenderingHints accepts for this key only VALUE_SCREENSHOT_TRUE or null.
		public boolean isCompatibleValue(Object val) {
			return val == VALUE_SCREENSHOT_TRUE || val == null;
		}

		public String toString() {
			return "screenshot";
		}
	};
	public static final Object VALUE_SCREENSHOT_TRUE = "screenshot true";

	/** The current mode. */
	protected int mode = NO_MODE;
	/** The cursor of each mode, keyed by Integer. */
	public Hashtable cursorTable = new Hashtable();

	double magnification = 1;
	/**
	 * NaN means no center has been set, and getCenterX() and getCenterY() then use the middle of
	 * the contents.
	 */
	double centerX = Double.NaN, centerY = Double.NaN;
	/**
	 * Magnification is clamped to 1% through 3200% unless setMagnificationRange() changes it.
	 */
	double minimumMagnification = 0.01, maximumMagnification = 32;
	Insets contentInsets = new Insets(10, 10, 10, 10);
	String forcedZoom;
	String ghostMessage;
	boolean canAcceptFocus = false;
	AffineTransform paintingScreenTransform;

	JScrollBar hBar = new JScrollBar(JScrollBar.HORIZONTAL);
	JScrollBar vBar = new JScrollBar(JScrollBar.VERTICAL);
	/**
	 * A counter rather than a flag, so nested updateScrollbars() calls keep the scroll listener
	 * quiet until the outermost one ends.
	 */
	int adjustingScrollbars = 0;

	Vector changeListeners = new Vector();
	/** Listeners of one mode: {Integer mode, listener}. */
	Vector mouseListeners = new Vector(), mouseMotionListeners = new Vector(), keyListeners = new Vector();

	InputMethodRequests inputMethodRequests;

	JPanel contents = new JPanel() {
		private static final long serialVersionUID = 1L;

		public InputMethodRequests getInputMethodRequests() {
			return inputMethodRequests;
		}

		protected void paintComponent(Graphics g) {
			paintContentPanel((Graphics2D) g);
		}
	};

	public ScrollablePreview() {
		super(new GridBagLayout());
		contents.setBackground(Color.gray);
		contents.setOpaque(true);
		contents.setPreferredSize(new Dimension(200, 200));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(contents, c);
		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.VERTICAL;
		add(vBar, c);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(hBar, c);

		// Hashtable looks keys up by equals(), so a new Integer of the same mode finds these
		// cursors.
		cursorTable.put(new Integer(MOVE_MODE), Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		cursorTable.put(new Integer(ZOOM_IN_MODE), Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

		AdjustmentListener scrollListener = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// Changes made by updateScrollbars() are ignored, so they do not feed back into
				// the center.
				if (adjustingScrollbars > 0) return;
				double m = getMagnification();
				// Scroll values are in panel pixels; dividing by the magnification gives abstract
				// units, e.g. value 300 at 2x is center 150.
				if (e.getSource() == hBar) setCenterX(hBar.getValue() / m);
				else setCenterY(vBar.getValue() / m);
			}
		};
		hBar.addAdjustmentListener(scrollListener);
		vBar.addAdjustmentListener(scrollListener);
		contents.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// A resize changes the visible extent of the scroll bars, and a forced zoom to fit
				// with it.
				updateScrollbars();
			}
		});
		ModeDispatcher dispatcher = new ModeDispatcher();
		contents.addMouseListener(dispatcher);
		contents.addMouseMotionListener(dispatcher);
		contents.addKeyListener(dispatcher);
		contents.addMouseWheelListener(new PreviewMouseWheelListener(this));
	}

	/** Paints the contents, given in abstract coordinates. */
	protected abstract void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform,
			Rectangle2D bounds) throws NoninvertibleTransformException;

	/** The width of the contents, in abstract units (0 or less if there are none). */
	public abstract int getContentsWidth();

	/** The height of the contents, in abstract units (0 or less if there are none). */
	public abstract int getContentsHeight();

	/** The panel the contents are painted in. */
	public JPanel getContentPanel() {
		return contents;
	}

	public JScrollBar getHorizontalScrollBar() {
		return hBar;
	}

	public JScrollBar getVerticalScrollBar() {
		return vBar;
	}

	public void setScrollbarVisible(boolean b) {
		hBar.setVisible(b);
		vBar.setVisible(b);
		revalidate();
	}

	/** The margin kept around the contents when they are zoomed to fit. */
	public void setContentInsets(Insets i) {
		// Cloned so later changes to the caller's Insets do not reach this panel.
		contentInsets = (Insets) i.clone();
		repaint();
	}

	/** The margin kept around the contents in a content panel of the given size. */
	public Insets getContentInsets(int width, int height) {
		Insets i = (Insets) contentInsets.clone();
		// a panel too small for its margins keeps half of its size for the contents
		if (i.left + i.right > width / 2) i.left = i.right = width / 4;
		// e.g. height 30 with top and bottom of 10: 20 is more than 15, so both become 7.
		if (i.top + i.bottom > height / 2) i.top = i.bottom = height / 4;
		return i;
	}

	/** A text shown (centered) where there are no contents, or null. */
	public void setGhostMessage(String s) {
		ghostMessage = s;
		contents.repaint();
	}

	/** Paints an empty content panel: its background and the ghost message. */
	protected void paintEmptyContents(Graphics2D g, int width, int height) {
		AffineTransform t = g.getTransform();
		// While painting, the background is drawn in panel pixels, not in the abstract units g may
		// be using.
		if (paintingScreenTransform != null)
			g.setTransform(paintingScreenTransform);
		g.setColor(contents.getBackground());
		g.fillRect(0, 0, width, height);
		g.setTransform(t);
		paintGhostMessage(g, width, height);
	}

	/** Paints the ghost message, if there is one, centered over the content panel. */
	protected void paintGhostMessage(Graphics2D g, int width, int height) {
		AffineTransform t = g.getTransform();
		if (paintingScreenTransform != null)
			g.setTransform(paintingScreenTransform);
		if (ghostMessage != null && ghostMessage.length() > 0) {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			Font font = contents.getFont().deriveFont(Font.BOLD, 14f);
			g.setFont(font);
			FontRenderContext frc = g.getFontRenderContext();
			Rectangle2D r = font.getStringBounds(ghostMessage, frc);
			g.setColor(new Color(0, 0, 0, 90));
			// Centers the text's bounds; subtracting getY(), the negative ascent, turns the top of
			// the box into the baseline.
			g.drawString(ghostMessage, (float) (width - r.getWidth()) / 2, (float) (height - r.getHeight()) / 2 - (float) r.getY());
		}
		g.setTransform(t);
	}

	void paintContentPanel(Graphics2D g0) {
		// A copy, so the transforms set below never reach the caller's Graphics.
		Graphics2D g = (Graphics2D) g0.create();
		try {
			g.setColor(contents.getBackground());
			g.fillRect(0, 0, contents.getWidth(), contents.getHeight());
			AffineTransform screen = g.getTransform();
			// Set only while paintContents() runs, so helpers can return to panel pixels; the
			// finally block clears it.
			paintingScreenTransform = screen;
			AffineTransform renderer = calculateTransform();
			// abs maps abstract units to the device: the renderer transform first, then the screen
			// transform.
			AffineTransform abs = new AffineTransform(screen);
			abs.concatenate(renderer);
			Rectangle2D clip = g.getClipBounds();
			if (clip == null)
				clip = new Rectangle2D.Double(0, 0, contents.getWidth(), contents.getHeight());
			// bounds is the clip in abstract units, so subclasses can skip what lies outside it; a
			// zero magnification cannot be inverted, which is logged and nothing is painted.
			Rectangle2D bounds = renderer.createInverse().createTransformedShape(clip).getBounds2D();
			g.setTransform(abs);
			paintContents(g, screen, abs, bounds);
		} catch (NoninvertibleTransformException e) {
			ErrorManager.println(e);
		} finally {
			paintingScreenTransform = null;
			g.dispose();
		}
	}

	/** The magnification a named zoom gives, or -1 for an unknown name. */
	double getZoom(String s) {
		if (s.equals(ZOOM_TO_FIT)) {
			int w = contents.getWidth(), h = contents.getHeight();
			int cw = getContentsWidth(), ch = getContentsHeight();
			// With an unsized panel or no contents, zoom to fit keeps the current magnification.
			if (w <= 0 || h <= 0 || cw <= 0 || ch <= 0)
				return magnification;
			Insets i = getContentInsets(w, h);
			// e.g. a 220x120 panel with 10-pixel insets and 400x100 contents: min(200/400,
			// 100/100) = 0.5.
			return Math.min((double) (w - i.left - i.right) / cw, (double) (h - i.top - i.bottom) / ch);
		} else if (s.equals(ZOOM_TO_100)) {
			return 1;
		}
		try {
			// e.g. "150%" and "1.5" both give 1.5; text that is not a number gives -1.
			if (s.endsWith("%"))
				return Double.parseDouble(s.substring(0, s.length() - 1).trim()) / 100;
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** A zoom (such as <code>ZOOM_TO_FIT</code>) kept whatever the size of the panel, or null. */
	public void setForcedZoom(String s) {
		forcedZoom = s;
		updateScrollbars();
		repaint();
	}

	public double getMagnification() {
		if (forcedZoom != null) {
			// A forced zoom that gives 0 or less falls back to the stored magnification; a forced
			// zoom is not clamped to the range.
			double d = getZoom(forcedZoom);
			if (d > 0) return d;
		}
		return magnification;
	}

	/** The smallest and largest magnification. */
	public double[] getMagnificationRange() {
		return new double[] { minimumMagnification, maximumMagnification };
	}

	public void setMagnificationRange(double min, double max) {
		// Arguments given in either order still make a valid range.
		minimumMagnification = Math.min(min, max);
		maximumMagnification = Math.max(min, max);
		// Clamps the current magnification into the new range.
		setMagnification(magnification);
	}

	public void setMagnification(double d) {
		double[] range = getMagnificationRange();
		if (d < range[0]) d = range[0];
		if (d > range[1]) d = range[1];
		// NaN passes both clamps, since comparisons with it are false, and is dropped here.
		if (Double.isNaN(d) || d == magnification) return;
		Double old = new Double(magnification);
		magnification = d;
		updateScrollbars();
		repaint();
		firePropertyListeners(ZOOM_LEVEL_PROPERTY, old, new Double(d));
	}

	/**
	 * Sets a named magnification: <code>ZOOM_TO_FIT</code> (which also centers the
	 * contents), <code>ZOOM_TO_100</code>, or a number (such as "1.5" or "150%").
	 */
	public void setMagnification(String s) {
		if (s == null) return;
		double d = getZoom(s);
		// Unknown names and values of 0 or less are ignored.
		if (d <= 0) return;
		// The center is set before the magnification, so center listeners hear first.
		if (s.equals(ZOOM_TO_FIT) && getContentsWidth() > 0 && getContentsHeight() > 0)
			setCenter(new Point2D.Double(getContentsWidth() / 2.0, getContentsHeight() / 2.0));
		setMagnification(d);
	}

	/** Doubles the magnification, keeping the point in view. */
	public void zoomIn(Point2D zoomCenter) {
		if (zoomCenter != null) setCenter(zoomCenter);
		// This changes only the stored magnification, so while a forced zoom is set nothing
		// visible changes.
		setMagnification(getMagnification() * 2);
	}

	/** Halves the magnification, keeping the point in view. */
	public void zoomOut(Point2D zoomCenter) {
		if (zoomCenter != null) setCenter(zoomCenter);
		setMagnification(getMagnification() / 2);
	}

	public double getCenterX() {
		// With a forced zoom, or no center set, the center is the middle of the contents; no
		// contents (-1) give 0.
		if (forcedZoom != null || Double.isNaN(centerX)) return Math.max(0, getContentsWidth()) / 2.0;
		return centerX;
	}

	public double getCenterY() {
		if (forcedZoom != null || Double.isNaN(centerY)) return Math.max(0, getContentsHeight()) / 2.0;
		return centerY;
	}

	/** The point of the contents at the center of the panel. */
	public Point2D getCenter() {
		return new Point2D.Double(getCenterX(), getCenterY());
	}

	public void setCenter(Point2D p) {
		setCenter(p.getX(), p.getY());
	}

	public void setCenterX(double x) {
		setCenter(x, getCenterY());
	}

	public void setCenterY(double y) {
		setCenter(getCenterX(), y);
	}

	void setCenter(double x, double y) {
		Point2D old = getCenter();
		// An unchanged center is skipped unless centerX is still NaN, so the first call always
		// stores its point.
		if (old.getX() == x && old.getY() == y && !Double.isNaN(centerX)) return;
		centerX = x;
		centerY = y;
		updateScrollbars();
		repaint();
		// Fires even when old and new are equal, since firePropertyListeners() does not compare
		// them.
		firePropertyListeners(CENTER_PROPERTY, old, getCenter());
	}

	/** Brings the scroll bars in line with the center and magnification. */
	void updateScrollbars() {
		adjustingScrollbars++;
		try {
			double m = getMagnification();
			int w = Math.max(1, contents.getWidth()), h = Math.max(1, contents.getHeight());
			// The range is the contents in pixels plus one panel extent, so the value (the center
			// in pixels) runs from 0 to the contents' size: 400 units at 2x in a 300-pixel panel
			// gives maximum 1100, extent 300, values 0 to 800.
			int cw = (int) (Math.max(0, getContentsWidth()) * m), ch = (int) (Math.max(0, getContentsHeight()) * m);
			hBar.setValues((int) (getCenterX() * m), w, 0, cw + w);
			vBar.setValues((int) (getCenterY() * m), h, 0, ch + h);
			// A block step is 90% of the visible extent, keeping a strip of the old view in sight.
			hBar.setBlockIncrement(Math.max(1, w * 9 / 10));
			vBar.setBlockIncrement(Math.max(1, h * 9 / 10));
			hBar.setUnitIncrement(10);
			vBar.setUnitIncrement(10);
		} finally {
			adjustingScrollbars--;
		}
	}

	/**
	 * The transform from abstract coordinates to the pixels of the content panel: the
	 * center of the contents goes to the center of the panel, at the magnification.
	 */
	public AffineTransform calculateTransform() {
		double m = getMagnification();
		AffineTransform t = new AffineTransform();
		// Panel center, then scale, then minus the center: a 200x100 panel at 2x centered on (50,
		// 25) maps (50, 25) to (100, 50) and (60, 25) to (120, 50).
		t.translate(contents.getWidth() / 2.0, contents.getHeight() / 2.0);
		t.scale(m, m);
		t.translate(-getCenterX(), -getCenterY());
		return t;
	}

	/** The transform from abstract coordinates to the content panel's pixels. */
	public AffineTransform getRendererTransform() {
		return calculateTransform();
	}

	/** The transform of the screen: the painting device's while painting, otherwise identity. */
	public AffineTransform getScreenTransform() {
		if (paintingScreenTransform != null)
			return new AffineTransform(paintingScreenTransform);
		return new AffineTransform();
	}

	public Point2D transformToScreen(Point2D p) {
		// "Screen" here means the content panel's pixels, without the painting device's transform.
		return calculateTransform().transform(p, null);
	}

	public Rectangle2D transformToScreen(Rectangle2D r) {
		return calculateTransform().createTransformedShape(r).getBounds2D();
	}

	public Shape transformToScreen(Shape s) {
		return calculateTransform().createTransformedShape(s);
	}

	public Point2D transformToAbstract(Point2D p) {
		try {
			return calculateTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			// A transform that cannot be inverted leaves the point unchanged.
			return new Point2D.Double(p.getX(), p.getY());
		}
	}

	public Rectangle2D transformToAbstract(Rectangle2D r) {
		try {
			return calculateTransform().createInverse().createTransformedShape(r).getBounds2D();
		} catch (NoninvertibleTransformException e) {
			return (Rectangle2D) r.clone();
		}
	}

	/** Lets a subclass take a mouse wheel event; returns false to let the wheel zoom or scroll. */
	public boolean mouseWheelEvent(MouseWheelEvent e) {
		return false;
	}

	/** Whether a mouse event asks for a contextual menu (also control-click on a Mac). */
	public static boolean isPopupTrigger(MouseEvent e) {
		if (e.isPopupTrigger()) return true;
		// On a Mac, control-click counts only on the press.
		return OSTricks.usingMac && e.isControlDown() && e.getID() == MouseEvent.MOUSE_PRESSED;
	}

	/** Whether a contextual menu shown from this panel is open. */
	public boolean isPopupVisible() {
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		for (int a = 0; a < path.length; a++) {
			if (path[a] instanceof JPopupMenu) {
				Component invoker = ((JPopupMenu) path[a]).getInvoker();
				// Only a visible popup whose invoker lies inside this panel counts.
				if (((JPopupMenu) path[a]).isVisible() && invoker != null && SwingUtilities.isDescendingFrom(invoker, this))
					return true;
			}
		}
		return false;
	}

	/** Whether a thin line borders the content panel. */
	public void setIncludeLineBorders(boolean b) {
		contents.setBorder(b ? BorderFactory.createLineBorder(Color.gray) : null);
	}

	/** Gives the content panel the text input method support of a text control. */
	public void setContentInputMethodRequests(InputMethodRequests r) {
		inputMethodRequests = r;
		contents.enableInputMethods(r != null);
	}

	/** Whether the content panel takes the keyboard focus when it is clicked. */
	public void setCanAcceptFocus(boolean b) {
		canAcceptFocus = b;
		contents.setFocusable(b);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int newMode) {
		setMode(newMode, true);
	}

	/** Changes the mode, and (if asked) tells the change listeners. */
	public void setMode(int newMode, boolean fireListeners) {
		int old = mode;
		mode = newMode;
		// The cursor is refreshed even when the mode does not change.
		refreshCursor();
		if (fireListeners && old != newMode)
			fireChangeListeners(new Integer(old), new Integer(newMode));
	}

	/** Shows the cursor of the current mode. */
	public void refreshCursor() {
		Cursor c = (Cursor) cursorTable.get(new Integer(mode));
		setContentCursor(c == null ? Cursor.getDefaultCursor() : c);
	}

	public void setContentCursor(Cursor c) {
		contents.setCursor(c);
	}

	/**
	 * A cursor made of an image found beside this panel's class (or a superclass), or the
	 * default cursor if there is none or the platform makes no custom cursors.
	 */
	public Cursor createCursor(String resource, Point hotSpot, String name) {
		try {
			URL url = null;
			// The class is searched first, then its superclasses, so a subclass finds images kept
			// beside a superclass.
			for (Class c = getClass(); c != null && url == null; c = c.getSuperclass())
				url = c.getResource(resource);
			if (url == null) return Cursor.getDefaultCursor();
			Image image = Toolkit.getDefaultToolkit().getImage(url);
			// Any failure, such as a platform without custom cursors, falls to the catch below and
			// gives the default cursor.
			return Toolkit.getDefaultToolkit().createCustomCursor(image, hotSpot, name);
		} catch (Exception e) {
			return Cursor.getDefaultCursor();
		}
	}

	public void addChangeListener(ChangeListener l) {
		// A listener added twice is kept once.
		if (!changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	/** Tells the change listeners that the mode changed (or that the tool changed within a mode). */
	protected void fireChangeListeners(Integer oldMode, Integer newMode) {
		// The event carries only this panel, not the two modes; listeners read getMode().
		ChangeEvent e = new ChangeEvent(this);
		// A copy, so listeners may add or remove listeners while being told.
		Object[] array = changeListeners.toArray();
		for (int a = 0; a < array.length; a++)
			((ChangeListener) array[a]).stateChanged(e);
	}

	/** Tells the property listeners of a property, even if its old and new values are equal. */
	protected void firePropertyListeners(String name, Object oldValue, Object newValue) {
		PropertyChangeListener[] listeners = getPropertyChangeListeners();
		PropertyChangeEvent e = new PropertyChangeEvent(this, name, oldValue, newValue);
		for (int a = 0; a < listeners.length; a++) {
			// Listeners added for one property come back wrapped in a proxy and hear only that
			// property.
			if (listeners[a] instanceof PropertyChangeListenerProxy) {
				PropertyChangeListenerProxy p = (PropertyChangeListenerProxy) listeners[a];
				if (p.getPropertyName().equals(name))
					p.getListener().propertyChange(e);
			} else {
				listeners[a].propertyChange(e);
			}
		}
	}

	/** Adds a listener that hears the content panel's mouse events while the panel is in the mode. */
	public void addMouseListener(MouseListener l, int forMode) {
		// Kept as {mode, listener} pairs, so one listener may be added for several modes.
		mouseListeners.add(new Object[] { new Integer(forMode), l });
	}

	public void addMouseMotionListener(MouseMotionListener l, int forMode) {
		mouseMotionListeners.add(new Object[] { new Integer(forMode), l });
	}

	public void addKeyListener(KeyListener l, int forMode) {
		keyListeners.add(new Object[] { new Integer(forMode), l });
	}

	/** The listeners of the current mode in a list. */
	Object[] getListeners(Vector v) {
		Vector result = new Vector();
		Object[] array = v.toArray();
		for (int a = 0; a < array.length; a++) {
			Object[] pair = (Object[]) array[a];
			// Matched against the mode at dispatch time; a listener that changes the mode does not
			// change who hears the current event.
			if (((Integer) pair[0]).intValue() == mode) result.add(pair[1]);
		}
		return result.toArray();
	}

	/** Hands the content panel's events to the listeners of the current mode, and runs the built-in modes. */
	class ModeDispatcher implements MouseListener, MouseMotionListener, KeyListener {
		Point lastDrag;

		public void mouseClicked(MouseEvent e) {
			// The built-in zoom runs before the mode's listeners, and popup-trigger clicks do not
			// zoom.
			if (mode == ZOOM_IN_MODE && !isPopupTrigger(e)) {
				Point2D p = transformToAbstract(e.getPoint());
				if (e.isAltDown()) zoomOut(p);
				else zoomIn(p);
			}
			Object[] l = getListeners(mouseListeners);
			for (int a = 0; a < l.length; a++) ((MouseListener) l[a]).mouseClicked(e);
		}

		public void mousePressed(MouseEvent e) {
			if (canAcceptFocus) contents.requestFocus();
			// Every press resets the drag origin, so a drag's first step is measured from the
			// press.
			lastDrag = e.getPoint();
			Object[] l = getListeners(mouseListeners);
			for (int a = 0; a < l.length; a++) ((MouseListener) l[a]).mousePressed(e);
		}

		public void mouseReleased(MouseEvent e) {
			// Clearing it stops MOVE_MODE from using a stale point if a drag arrives without a
			// press.
			lastDrag = null;
			Object[] l = getListeners(mouseListeners);
			for (int a = 0; a < l.length; a++) ((MouseListener) l[a]).mouseReleased(e);
		}

		public void mouseEntered(MouseEvent e) {
			Object[] l = getListeners(mouseListeners);
			for (int a = 0; a < l.length; a++) ((MouseListener) l[a]).mouseEntered(e);
		}

		public void mouseExited(MouseEvent e) {
			Object[] l = getListeners(mouseListeners);
			for (int a = 0; a < l.length; a++) ((MouseListener) l[a]).mouseExited(e);
		}

		public void mouseDragged(MouseEvent e) {
			if (mode == MOVE_MODE && lastDrag != null) {
				double m = getMagnification();
				// Dragging right moves the center left, so the contents follow the mouse: 20
				// pixels at 2x moves the center 10 units.
				setCenter(getCenterX() - (e.getX() - lastDrag.x) / m, getCenterY() - (e.getY() - lastDrag.y) / m);
				// Each step is measured from the last drag point, not from the press.
				lastDrag = e.getPoint();
			}
			Object[] l = getListeners(mouseMotionListeners);
			for (int a = 0; a < l.length; a++) ((MouseMotionListener) l[a]).mouseDragged(e);
		}

		public void mouseMoved(MouseEvent e) {
			Object[] l = getListeners(mouseMotionListeners);
			for (int a = 0; a < l.length; a++) ((MouseMotionListener) l[a]).mouseMoved(e);
		}

		public void keyPressed(KeyEvent e) {
			Object[] l = getListeners(keyListeners);
			for (int a = 0; a < l.length; a++) ((KeyListener) l[a]).keyPressed(e);
		}

		public void keyReleased(KeyEvent e) {
			Object[] l = getListeners(keyListeners);
			for (int a = 0; a < l.length; a++) ((KeyListener) l[a]).keyReleased(e);
		}

		public void keyTyped(KeyEvent e) {
			Object[] l = getListeners(keyListeners);
			for (int a = 0; a < l.length; a++) ((KeyListener) l[a]).keyTyped(e);
		}
	}
}
