/*
 * Gathers static helpers for Swing and Java2D work: walking component trees to set fonts, enabled
 * state, opacity, tint, drop targets and key bindings; measuring, translating, flipping, parsing
 * and encoding shapes and paints; color arithmetic; and rendering a set of objects into one image.
 * Images can also be written to and read back from a raw format, which is a 16-byte header of four
 * big-endian ints (type, width, height, payload byte count) followed by pixel data, with buffers
 * and reusable images borrowed from Closet and ImageUtilities. Several helpers keep lazily created
 * static state, such as the recorded event thread, highlight color, editor kits, focus strokes, a
 * translation transform and a scratch image, and the transform and scratch image are used only
 * inside synchronized blocks. Many methods change their arguments in place, including shapes,
 * points and the object arrays given to paint and getBounds, so callers should not expect those
 * inputs to stay untouched.
 */
package com.t4l.awt;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Closet;
import com.t4l.Misc;
import com.t4l.OSTricks;
import com.t4l.TechnicalException;
import com.t4l.error.ErrorManager;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FontChooser;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;
import javax.swing.tree.TreeNode;

public class MiscAWT {

	private static final String BUNDLE_NAME = "com.t4l.awt.resources.messages"; //$NON-NLS-1$

	public static final Strings strings = new Strings(BUNDLE_NAME);

	/**
	 * This property is true if the "os.name" system property contains "mac".
	 */
	@SuppressWarnings("all")
	public static boolean usingMac = System.getProperty("os.name")
			.toLowerCase().indexOf("mac") != -1;

	/**
	 * Used by isEventDispatchThread only when OSTricks.usingMac is set; it stays null until the
	 * first such call and then holds the thread that ran a Swing task, which later calls compare
	 * by identity.
	 */
	static Thread eventDispatchThread;

	/**
	 * Client-property key under which setFontSize saves a component's font size before its first
	 * change, so a later negative size can restore it.
	 */
	private static final String ORIGINAL_FONT_SIZE = "original font size";

	static {
		// Seeds the "dialog.font.size" preference with the current "Panel.font" size only when the
		// non-roaming store exists, is writable and has no value yet; -1 is the default that
		// signals a missing value, so an existing setting is left as it is.
		if (PreferenceManager.nonroaming == null)
			;
		else if (!PreferenceManager.nonroaming.canWrite())
			;
		else if (PreferenceManager.nonroaming.getFloat("dialog.font.size", -1) == -1)
			PreferenceManager.nonroaming.setFloat("dialog.font.size",
					UIManager.getFont("Panel.font").getSize2D());
	}

	/**
	 * Adds a mouse listener ahead of those already installed, so it hears
	 * each event before them.
	 */
	public static void addMouseListenerFirst(Component comp, MouseListener l) {
		// Snapshot and remove every current listener, so that once l is added the old ones can be
		// re-added behind it in their original order.
		MouseListener[] old = comp.getMouseListeners();
		for (int i = 0; i < old.length; i++)
			comp.removeMouseListener(old[i]);
		comp.addMouseListener(l);
		for (int i = 0; i < old.length; i++)
			comp.addMouseListener(old[i]);
	}

	/**
	 * Returns true if the shape is a moveto followed by a lineto, optionally
	 * followed by a close.
	 */
	public static boolean isLine(Shape s) {
		// The first segment that breaks the moveto-then-lineto order decides the result: it
		// returns true only if that segment is a close, and nothing after it is read. So moveto,
		// lineto, close gives true; moveto, lineto, lineto gives false at the second lineto; an
		// empty path or a lone moveto leaves the loop and returns false.
		PathIterator iter = s.getPathIterator(null);
		int step = 0;
		float[] coords = new float[6];
		while (!iter.isDone()) {
			int segType = iter.currentSegment(coords);
			iter.next();
			// begin in the moveto
			if (segType == PathIterator.SEG_MOVETO && step == 0)
				step++;
			// followed by a line
			else if (segType == PathIterator.SEG_LINETO && step == 1)
				step++;
			// and maybe a close
			else
				return segType == PathIterator.SEG_CLOSE;
			// Tested after next() so a path that ends right after its lineto is accepted without a
			// close.
			if (iter.isDone() && step == 2)
				return true;
		}
		return false;
	}

	/**
	 * Under OSTricks.usingMac the answer is an identity test against a thread recorded once in
	 * eventDispatchThread rather than a SwingUtilities call; on other platforms SwingUtilities
	 * decides directly.
	 */
	public static boolean isEventDispatchThread() {
		if (OSTricks.usingMac) {
			if (eventDispatchThread == null) {
				if (SwingUtilities.isEventDispatchThread()) {
					eventDispatchThread = Thread.currentThread();
					return true;
				} else {
					// Called off the event thread before any thread is recorded: queue a task that
					// records the event thread, then poll every 10 ms until it has run, which
					// blocks the caller until the event queue reaches that task.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							eventDispatchThread = Thread.currentThread();
						}
					});
					while (eventDispatchThread == null) {
						try {
							Thread.sleep(10);
						} catch (Exception e) {
							// An interrupted sleep yields instead, and the loop keeps polling.
							Thread.yield();
						}
					}
				}
			}
			if (Thread.currentThread() == eventDispatchThread)
				return true;
			return false;
		}
		return SwingUtilities.isEventDispatchThread();
	}

	/**
	 * Builds the copy in three passes: the plain text with empty attributes, then each paragraph's
	 * attributes, then each character run's attributes, applied to the same offsets in the copy
	 * with replace set to false.
	 */
	public static DefaultStyledDocument clone(DefaultStyledDocument doc) {
		DefaultStyledDocument doc2 = new DefaultStyledDocument();
		try {
			int max = doc.getLength();
			doc2.insertString(0, doc.getText(0, doc.getLength()),
					new SimpleAttributeSet());
			Element root = doc.getDefaultRootElement();
			// copy the attributes of each paragraph
			for (int paraIdx = 0; paraIdx < root.getElementCount(); paraIdx++) {
				Element paragraph = root.getElement(paraIdx);
				int start = paragraph.getStartOffset();
				// Element end offsets can reach one past the document length, because a Swing
				// document's element structure also covers the implied final newline; clamping to
				// max keeps each range inside the copied text. For the text "ab" the last run ends
				// at 3 and is trimmed to 2.
				int end = Math.min(max, paragraph.getEndOffset());
				if (start >= max)
					;// nothing to copy past the end of the text
				else
					doc2.setParagraphAttributes(start, end - start, paragraph
							.getAttributes(), false);
				// for each run in the paragraph, copy character attributes
				for (int runIdx = 0; runIdx < paragraph.getElementCount(); runIdx++) {
					Element run = paragraph.getElement(runIdx);
					start = run.getStartOffset();
					end = Math.min(max, run.getEndOffset());
					if (start >= max)
						;// nothing to copy past the end of the text
					else
						doc2.setCharacterAttributes(start, end - start, run
								.getAttributes(), false);
				}
			}
			return doc2;
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return doc2;
	}

	/**
	 * Each RGB channel is mirrored around 255 while alpha is kept: (10, 200, 255, 128) becomes
	 * (245, 55, 0, 128).
	 */
	public static Color invert(Color c) {
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255
				- c.getBlue(), c.getAlpha());
	}

	/**
	 * Fills dest row-major with stride w, so the pixel at (x + i, y + j) lands at dest[j * w + i];
	 * dest needs at least w * h entries.
	 */
	public static void grabPixels(BufferedImage bi, int x, int y, int w, int h,
			int[] dest) {
		int type = bi.getType();
		int[] row;
		if (type != BufferedImage.TYPE_INT_ARGB
				&& type != BufferedImage.TYPE_INT_ARGB_PRE) {
			ErrorManager
					.printOnce("The method \"grabPixels\" has not been optimized for other image types.");
			ColorModel cm = bi.getColorModel();
			row = new int[w];
			for (int rowIdx = y; rowIdx < y + h; rowIdx++) {
				bi.getRGB(x, rowIdx, w, 1, row, 0, w);
				for (int colIdx = x; colIdx < x + w; colIdx++)
					dest[(rowIdx - y) * w + colIdx - x] = row[colIdx - x];
			}
		} else {
			bi.getRaster().getDataElements(x, y, w, h, dest);
		}
	}

	/**
	 * Returns white for darker colors and black for brighter ones.
	 */
	public static Color roundInvert(Color c) {
		// Uses HSB brightness, the largest channel over 255: pure red has brightness 1.0 and gets
		// black, while gray (100, 100, 100) has about 0.39 and gets white.
		float[] f = new float[3];
		Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), f);
		if (f[2] < .75)
			return Color.white;
		return Color.black;
	}

	/**
	 * Only the menu's direct items are searched, by identity of their Action; the first match is
	 * changed and returned, and null comes back when no item uses the action. Null entries, which
	 * JMenu reports for separators, are skipped.
	 */
	public static JMenuItem setEnabled(JMenu menu, Action action, boolean state) {
		for (int idx = 0; idx < menu.getItemCount(); idx++) {
			JMenuItem item = menu.getItem(idx);
			if (item != null) {
				Action itemAction = item.getAction();
				if (itemAction == action) {
					item.setEnabled(state);
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Descends into submenus, and the submenu item itself also receives the listener because the
	 * null check below runs for JMenu items too.
	 */
	public static void addActionListener(JMenu menu, ActionListener actionListener) {
		for (int idx = 0; idx < menu.getItemCount(); idx++) {
			JMenuItem item = menu.getItem(idx);
			if (item instanceof JMenu)
				addActionListener((JMenu) item, actionListener);
			if (item != null)
				item.addActionListener(actionListener);
		}
	}

	/**
	 * Does something only when usingMac is set; then every tab's component tree is made non-opaque
	 * through setOpaque.
	 */
	public static void tintTabs(JTabbedPane tabs) {
		if (usingMac) {
			for (int idx = 0; idx < tabs.getTabCount(); idx++) {
				Component tab = tabs.getComponentAt(idx);
				setOpaque(tab, false);
			}
		}
	}

	/**
	 * Text fields and scroll panes are left alone together with everything inside them, since the
	 * recursion stops at them; any other JComponent is set and then its children are visited. A
	 * component that is not a JComponent is also skipped with its subtree.
	 */
	private static void setOpaque(Component c, boolean b) {
		if (c instanceof JTextField)
			; // skip it
		else if (c instanceof JScrollPane)
			; // skip it
		else if (c instanceof JComponent) {
			JComponent j = (JComponent) c;
			j.setOpaque(b);
			for (int idx = 0; idx < j.getComponentCount(); idx++)
				setOpaque(j.getComponent(idx), b);
		}
	}

	/**
	 * Creates a DropTarget with the same listener on c and on each descendant. With the flag set,
	 * a component that already has a drop target is skipped along with its whole subtree and null
	 * is returned for it; otherwise the return value is the target made for c itself.
	 */
	public static DropTarget makeDropTargets(Component c, DropTargetListener d,
			boolean dontAddIfDropTargetAlreadyExists) {
		if (c.getDropTarget() != null && dontAddIfDropTargetAlreadyExists)
			return null;
		DropTarget target = new DropTarget(c, d);
		if (c instanceof Container) {
			Component[] kids = ((Container) c).getComponents();
			for (int idx = 0; idx < kids.length; idx++)
				makeDropTargets(kids[idx], d, dontAddIfDropTargetAlreadyExists);
		}
		return target;
	}

	/**
	 * Same identity search as setEnabled(JMenu, ...), over direct items only, without changing the
	 * item.
	 */
	public static JMenuItem find(JMenu menu, AbstractAction action) {
		for (int idx = 0; idx < menu.getItemCount(); idx++) {
			JMenuItem item = menu.getItem(idx);
			if (item != null && item.getAction() == action)
				return item;
		}
		return null;
	}

	/**
	 * Grows to whole pixels: the origin is truncated toward zero by the int cast and the far edge
	 * is raised with ceil. For x = 1.2 and width 3.5, x1 = 1 and x2 = ceil(4.7) = 5, giving x 1
	 * and width 4.
	 */
	public static Rectangle round(Rectangle2D r, boolean exaggerate) {
		if (exaggerate) {
			double x = r.getX();
			double y = r.getY();
			double w = r.getWidth();
			double h = r.getHeight();
			int x1 = (int) x;
			int x2 = (int) Math.ceil(x + w);
			int y1 = (int) y;
			int y2 = (int) Math.ceil(y + h);
			return new Rectangle(x1, y1, (x2 - x1), (y2 - y1));
		}
		// A Rectangle already has integer fields, so a copy is returned and the result is
		// independent of the caller's object.
		if (r instanceof Rectangle)
			return (Rectangle) r.clone();
		// Starting from a zero-size rectangle at the truncated origin, add() grows it to include
		// the ceiled far corner, which gives the same span as the exaggerate branch.
		Rectangle rounded = new Rectangle((int) (r.getX()), (int) (r.getY()),
				0, 0);
		rounded.add((int) Math.ceil(r.getX() + r.getWidth()), (int) Math
				.ceil(r.getY() + r.getHeight()));
		return rounded;
	}

	public static Rectangle round(Rectangle2D r) {
		// A null bounds, for example from getBounds on an array with nothing measurable, fails
		// here with NullPointerException.
		if (r == null)
			throw new NullPointerException();
		return round(r, false);
	}

	public static BufferedImage paint(Object[] obj, Color background,
			boolean includeControls, boolean ignoreVisibility,
			boolean ignoreCanvases) {
		// This overload always includes drop shadows.
		return paint(obj, background, includeControls, ignoreVisibility, true,
				ignoreCanvases);
	}

	@SuppressWarnings("unchecked")
	public static BufferedImage paint(Object[] obj, Color background,
			boolean includeControls, boolean ignoreVisibility,
			boolean includeShadows, boolean ignoreCanvases) {
		// BufferedImage entries are wrapped in place, so the caller's array changes; getBounds
		// below may also null out canvas entries in that same array.
		for (int idx = 0; idx < obj.length; idx++)
			if (obj[idx] instanceof BufferedImage)
				obj[idx] = new BufferedImagePaintable((BufferedImage) obj[idx]);
		// The union of all bounds sets both the image size, after rounding outward, and the region
		// that the transform below maps onto the image.
		Rectangle2D r = getBounds(obj, null, includeShadows, ignoreCanvases);
		Rectangle rounded = round(r);
		BufferedImage bi = ImageUtilities.checkoutImage(rounded.width,
				rounded.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		// Clear wipes every pixel to fully transparent before SrcOver is restored for normal
		// drawing, so only what is painted below appears, over the optional background.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		RenderingHints qualityHints = new RenderingHints(
				RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		qualityHints.put(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		qualityHints.put(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		qualityHints.put(RenderingHints.KEY_DITHERING,
				RenderingHints.VALUE_DITHER_ENABLE);
		qualityHints.put(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		qualityHints.put(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		qualityHints.put(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		qualityHints.put(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);
		qualityHints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Besides rendering quality, the hints carry the VisualScrollPane and VisualComponent
		// keys, which the painted objects can read from g; the controls key follows
		// includeControls.
		qualityHints.put(VisualScrollPane.KEY_LOCKED_CONTROLS,
				VisualScrollPane.VALUE_LOCKED_CONTROLS_ON);
		if (includeControls)
			qualityHints.put(VisualComponent.KEY_INCLUDE_CONTROLS,
					VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
		else
			qualityHints.put(VisualComponent.KEY_INCLUDE_CONTROLS,
					VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
		g.setRenderingHints(qualityHints);
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		}
		Rectangle2D nr = new Rectangle2D.Double(0, 0, rounded.width,
				rounded.height);
		// Built from r and nr, this transform is set once and applies to every object painted
		// below.
		AffineTransform transform = AffineTransformUtils.createTransform(r, nr);
		g.setTransform(transform);
		for (int idx = 0; idx < obj.length; idx++) {
			if (obj[idx] instanceof Paintable) {
				boolean hadShadow = false;
				VisualMember m = null;
				boolean wasVisible = true;
				// Visibility and shadow state are overridden only for this one paint call and
				// restored right after it.
				if (obj[idx] instanceof VisualMember) {
					m = (VisualMember) obj[idx];
					wasVisible = m.isVisible();
					if (ignoreVisibility)
						m.setVisible(true);
					if (!includeShadows) {
						hadShadow = m.isShadowActive();
						m.setShadowActive(false);
					}
				}
				Paintable p = (Paintable) obj[idx];
				p.paint(g, false);
				// wasVisible is applied only when m is set, and hadShadow is true only if the
				// shadow was active and was switched off above, so only changed state is put back.
				if (m != null)
					m.setVisible(wasVisible);
				if (hadShadow)
					m.setShadowActive(true);
			} else if (obj[idx] != null)
				// canvases removed by getBounds() are null here
				System.err.println("Object is not a paintable "
						+ obj[idx].getClass());
		}
		return bi;
	}

	public static Rectangle2D getBounds(Object[] obj) {
		return getBounds(obj, true);
	}

	public static Rectangle2D getBounds(Object[] obj, boolean includeShadows) {
		return getBounds(obj, null, includeShadows, true);
	}

	/**
	 * Accumulates a union in r, which may start null and comes back null when nothing in obj has
	 * bounds or a size. Tree children are measured by recursion that passes the running union
	 * along.
	 */
	public static Rectangle2D getBounds(Object[] obj, Rectangle2D r,
			boolean includeShadows, boolean ignoreCanvases) {
		for (int idx = 0; idx < obj.length; idx++) {
			// With ignoreCanvases, canvas entries are cleared from the caller's array, which is
			// why paint later meets null entries.
			if (obj[idx] instanceof VisualCanvas && ignoreCanvases)
				obj[idx] = null;
			if (obj[idx] instanceof HasBounds) {
				// Cloned so the shadow step below can reshape r2 without touching the object's own
				// rectangle.
				Rectangle2D r2 = (Rectangle2D) ((HasBounds) obj[idx])
						.getBounds().clone();
				if (r == null)
					r = (Rectangle2D) r2.clone();
				else
					r = r.createUnion(r2);
				// Look for shadows
				if (includeShadows) {
					if (obj[idx] instanceof HasDropShadow) {
						if (((HasDropShadow) obj[idx]).isShadowActive()) {
							HasDropShadow h = (HasDropShadow) obj[idx];
							// Create a rectangle that reflects the current
							// shadow
							// settings and include that in the bounds
							float offset = h.getShadowOffset();
							float angle = h.getShadowTheta();
							// The offset is taken at theta minus a quarter turn, so dx = offset *
							// sin(theta) and dy = -offset * cos(theta), and the diffusion then
							// widens each side by d. With bounds (0, 0, 10, 10), offset 4, theta =
							// pi and diffusion 2, the shadow rectangle is (-2, 2, 14, 14) and the
							// union becomes (-2, 0, 14, 16).
							float dx = (float) (offset * Math
									.cos(angle - Math.PI / 2));
							float dy = (float) (offset * Math
									.sin(angle - Math.PI / 2));
							float d = h.getShadowDiffusion();
							r2.setRect(r2.getX() + dx - d, r2.getY() + dy - d,
									r2.getWidth() + 2 * d, r2.getHeight() + 2
											* d);
							r = r.createUnion(r2);
						}
					}
				}
			} else if (obj[idx] instanceof Paintable) {
				// A Paintable without bounds is treated as sitting at the origin with its own
				// width and height.
				Rectangle2D r4 = new Rectangle2D.Float(0, 0,
						((Paintable) obj[idx]).getWidth(),
						((Paintable) obj[idx]).getHeight());
				if (r == null)
					r = r4;
				else
					r = r.createUnion(r4);
			}
			// Scroll panes and groups count as single objects; any other tree node also adds each
			// of its children, recursively.
			if (obj[idx] instanceof TreeNode
					&& !(obj[idx] instanceof VisualScrollPane)
					&& !(obj[idx] instanceof VisualGroup)) {
				TreeNode node = (TreeNode) obj[idx];
				Object[] children;
				// Sized by getRealChildCount for this node type but filled over getChildCount;
				// slots past getChildCount stay null, and the instanceof tests in the recursive
				// call pass over them.
				if (node instanceof VectorSelectableNode) {
					children = new Object[((VectorSelectableNode) node)
							.getRealChildCount()];
				} else {
					children = new Object[node.getChildCount()];
				}
				for (int childIdx = 0; childIdx < node.getChildCount(); childIdx++) {
					children[childIdx] = node.getChildAt(childIdx);
				}
				r = getBounds(children, r, includeShadows,
						ignoreCanvases);
			}
		}
		return r;
	}

	/**
	 * A negative newFontSize restores each component's saved original size; a non-negative one
	 * saves the current size once under ORIGINAL_FONT_SIZE and then applies the new size, so
	 * repeated calls still restore the first size. Buttons left out by omitButtons still have
	 * their children visited, but a FontChooser ends the walk for its whole subtree.
	 */
	public static void setFontSize(Component c, float newFontSize,
			boolean omitButtons) {
		if (c instanceof JComponent) {
			if (!omitButtons || !(c instanceof JButton)) {
				JComponent j = (JComponent) c;
				if (j instanceof FontChooser)
					return;
				Font f = j.getFont();
				Float originalSize = (Float) j
						.getClientProperty(ORIGINAL_FONT_SIZE);
				if (f != null) {
					if (newFontSize < 0) {
						// restore the original size, if one was recorded
						if (originalSize != null)
							f = f.deriveFont(originalSize.floatValue());
					} else {
						if (originalSize == null)
							j.putClientProperty(ORIGINAL_FONT_SIZE, new Float(
									f.getSize2D()));
						f = f.deriveFont(newFontSize);
					}
					j.setFont(f);
				}
			}
		}
		if (c instanceof Container) {
			Container container = (Container) c;
			for (int idx = 0; idx < container.getComponentCount(); idx++) {
				Component child = container.getComponent(idx);
				setFontSize(child, newFontSize, omitButtons);
			}
		}
	}

	/**
	 * Takes the largest width and the largest height found in any preferred or minimum size, then
	 * gives every component that size as both preferred and maximum; sizes 80x20 and 60x25 make
	 * both 80x25. Each component gets its own clone, so a later change to one Dimension does not
	 * reach the others.
	 */
	public static void equalizeButtons(JComponent[] c) {
		Dimension targetSize = new Dimension(0, 0);
		int idx;
		for (idx = 0; idx < c.length; idx++) {
			Dimension compSize = c[idx].getPreferredSize();
			if (compSize.width > targetSize.width)
				targetSize.width = compSize.width;
			if (compSize.height > targetSize.height)
				targetSize.height = compSize.height;
			compSize = c[idx].getMinimumSize();
			if (compSize.width > targetSize.width)
				targetSize.width = compSize.width;
			if (compSize.height > targetSize.height)
				targetSize.height = compSize.height;
		}
		for (idx = 0; idx < c.length; idx++) {
			c[idx].setPreferredSize((Dimension) targetSize.clone());
			c[idx].setMaximumSize((Dimension) targetSize.clone());
		}
	}

	/**
	 * The search starts at the parent, so c itself is not returned even when it is a Frame; null
	 * means no Frame encloses it.
	 */
	public static Frame getFrameAncestor(Component c) {
		Container parent = c.getParent();
		while (parent != null) {
			if (parent instanceof Frame)
				return (Frame) parent;
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Converts a shape made of a single path into a polygon, flattening any
	 * curves. Throws an IllegalArgumentException if the shape has more than
	 * one path.
	 */
	public static java.awt.Polygon createPolygon(Shape s) {
		// The flattening iterator with flatness 0.1 replaces curves by lines, so only moveto,
		// lineto and close arrive. Coordinates are rounded by adding 0.5 and truncating, so 3.5
		// becomes 4, and a close repeats the first point to shut the ring.
		PathIterator iter = s.getPathIterator(null, 0.1);
		Polygon p = new Polygon();
		double[] d = new double[6];
		while (!iter.isDone()) {
			int segType = iter.currentSegment(d);
			if (segType == PathIterator.SEG_CLOSE)
				p.addPoint(p.xpoints[0], p.ypoints[0]);
			else
				p.addPoint((int) (d[0] + 0.5), (int) (d[1] + 0.5));
			// The moveto just added must be the polygon's first point; a second moveto starts
			// another subpath.
			if (segType == PathIterator.SEG_MOVETO && p.npoints != 1)
				throw new IllegalArgumentException(
						"A java.awt.Polygon cannot be created from a shape with more than 1 path.");
			iter.next();
		}
		return p;
	}

	/**
	 * Reads the encoding written by toString: whitespace-separated tokens, where a token starting
	 * with m, l, q, c or z begins a command and the numbers after it fill coords. A command is
	 * emitted only when the next command token arrives or the input ends, since its numbers are
	 * still being collected until then. For "m 0 0 l 10 0 z" the moveTo is issued on reading l,
	 * the lineTo on reading z, and the close after the loop.
	 */
	public static Shape inputShape(String s) {
		StringTokenizer tokenizer = new StringTokenizer(s);
		GeneralPath path = new GeneralPath();
		float[] coords = new float[6];
		int ctr = 0;
		char c;
		char lastType = 'x';
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			// Only the first character is tested, so a token such as "m5" counts as a bare m
			// command and its digits are dropped.
			c = token.charAt(0);
			if (c == 'm' || c == 'l' || c == 'q' || c == 'c' || c == 'z') {
				// finish off the last type of command added to the path
				ctr = 0;
				if (lastType == 'x')
					;
				else if (lastType == 'm')
					path.moveTo(coords[0], coords[1]);
				else if (lastType == 'l')
					path.lineTo(coords[0], coords[1]);
				else if (lastType == 'q')
					path.quadTo(coords[0], coords[1], coords[2], coords[3]);
				else if (lastType == 'c')
					path.curveTo(coords[0], coords[1], coords[2], coords[3],
							coords[4], coords[5]);
				else if (lastType == 'z')
					path.closePath();
				// set the last type equal to the current one
				lastType = c;
				// fill coords with the rest of the tokens, if any
				continue;
			}
			// parse the token as a coordinate
			float divisor = 1;
			// Digits build up an integer-like value, and every digit after the point multiplies
			// the divisor by 10, so "-12.5" gives value 125, divisor 10 and negate set, which ends
			// as -12.5.
			float value = 0;
			boolean foundDecimal = false;
			boolean failed = false;
			boolean negate = false;
			int start = 0;
			if (c == '-') {
				negate = true;
				start = 1;
			}
			for (int pos = start; pos < token.length(); pos++) {
				c = token.charAt(pos);
				switch (c) {
				case '0':
					value = value * 10.0f + (float) 0;
					if (foundDecimal)
						divisor *= 10.0f;
					break;
				case '1':
					value = value * 10.0f + (float) 1;
					if (foundDecimal)
						divisor *= 10.0f;
					break;
				case '2':
					value = value * 10.0f + (float) 2;
					if (foundDecimal)
						divisor *= 10.0f;
					break;
				case '3':
					value = value * 10.0f + (float) 3;
					if (foundDecimal)
						divisor *= 10.0f;
					break;
				case '4':
					value = value * 10.0f + (float) 4;
					if (foundDecimal)
						divisor *= 10.0f;
					break;
				case '5':
					value = value * 10.0f + (float) 5;
					if (foundDecimal)
						divisor *= 10.0f;
					break;
				case '6':
					value = value * 10.0f + (float) 6;
					if (foundDecimal)
						divisor *= 10.0f;
					break;
				case '7':
					value = value * 10.0f + (float) 7;
					if (foundDecimal)
						divisor *= 10.0f;
					break;
				case '8':
					value = value * 10.0f + (float) 8;
					if (foundDecimal)
						divisor *= 10.0f;
					break;
				case '9':
					value = value * 10.0f + (float) 9;
					if (foundDecimal)
						divisor *= 10.0f;
					break;
				case '.':
					foundDecimal = true;
					break;
				default:
					// treat invalid characters as parse errors
					failed = true;
				}
			}
			// Any other character, such as an exponent, falls back to Float.parseFloat after a
			// message on stderr: "1e3" yields 1000, while text it cannot parse throws
			// NumberFormatException.
			if (failed) {
				System.err.println("Unrecognized value: \"" + token + "\"");
				value = Float.parseFloat(token);
			} else {
				if (negate)
					value = -value;
				value /= divisor;
			}
			// ctr restarts at 0 for each command, so the numbers after a command fill coords from
			// index 0; the array holds six, the most any command (c) takes.
			coords[ctr++] = value;
		}
		// finish off the last type of command added to the path
		if (lastType == 'x')
			;
		else if (lastType == 'm')
			path.moveTo(coords[0], coords[1]);
		else if (lastType == 'l')
			path.lineTo(coords[0], coords[1]);
		else if (lastType == 'q')
			path.quadTo(coords[0], coords[1], coords[2], coords[3]);
		else if (lastType == 'c')
			path.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4],
					coords[5]);
		else if (lastType == 'z')
			path.closePath();
		return path;
	}

	/**
	 * Generate an encoded string from a shape.
	 */
	public static String toString(Shape shape) {
		return toString(shape, null);
	}

	/**
	 * Generate an encoded string from a shape.
	 */
	public static String toString(Shape shape, AffineTransform transform) {
		// Writes one letter per segment followed by its points, each coordinate truncated, not
		// rounded, to three decimals by scaling by 1000 and casting to int, so 1.23456 becomes
		// 1.234 and -1.23456 becomes -1.234. A path of moveto (0, 0), lineto (1, 0) and close
		// comes out as "m 0.0 0.0 l 1.0 0.0 z", which inputShape reads back.
		PathIterator iter = shape.getPathIterator(transform);
		StringBuffer sb = new StringBuffer();
		float[] f = new float[6];
		int segType;
		// An empty path gives this fixed message instead of an encoding.
		if (iter.isDone())
			return "no path information provided";
		char[] moveCmd = { 'm', ' ' };
		char[] curveCmd = { 'c', ' ' };
		char[] quadCmd = { 'q', ' ' };
		char[] lineCmd = { 'l', ' ' };
		char[] closeCmd = { 'z', ' ' };
		while (!iter.isDone()) {
			segType = iter.currentSegment(f);
			switch (segType) {
			case PathIterator.SEG_CLOSE:
				// The iterator moves on before the check, so a close that ends the path is written
				// as a bare "z" with no trailing space.
				iter.next();
				if (iter.isDone()) {
					sb.append('z');
				} else {
					sb.append(closeCmd);
				}
				break;
			case PathIterator.SEG_CUBICTO:
				// round off, to three places
				f[0] = ((int) (f[0] * 1000)) / 1000f;
				f[1] = ((int) (f[1] * 1000)) / 1000f;
				f[2] = ((int) (f[2] * 1000)) / 1000f;
				f[3] = ((int) (f[3] * 1000)) / 1000f;
				f[4] = ((int) (f[4] * 1000)) / 1000f;
				f[5] = ((int) (f[5] * 1000)) / 1000f;
				sb.append(curveCmd);
				sb.append(f[0]);
				sb.append(' ');
				sb.append(f[1]);
				sb.append(' ');
				sb.append(f[2]);
				sb.append(' ');
				sb.append(f[3]);
				sb.append(' ');
				sb.append(f[4]);
				sb.append(' ');
				sb.append(f[5]);
				sb.append(' ');
				iter.next();
				break;
			case PathIterator.SEG_LINETO:
				// round off, to three places
				f[0] = ((int) (f[0] * 1000)) / 1000f;
				f[1] = ((int) (f[1] * 1000)) / 1000f;
				sb.append(lineCmd);
				sb.append(f[0]);
				sb.append(' ');
				sb.append(f[1]);
				sb.append(' ');
				iter.next();
				break;
			case PathIterator.SEG_MOVETO:
				// round off, to three places
				f[0] = ((int) (f[0] * 1000)) / 1000f;
				f[1] = ((int) (f[1] * 1000)) / 1000f;
				sb.append(moveCmd);
				sb.append(f[0]);
				sb.append(' ');
				sb.append(f[1]);
				sb.append(' ');
				iter.next();
				break;
			case PathIterator.SEG_QUADTO:
				// round off, to three places
				f[0] = ((int) (f[0] * 1000)) / 1000f;
				f[1] = ((int) (f[1] * 1000)) / 1000f;
				f[2] = ((int) (f[2] * 1000)) / 1000f;
				f[3] = ((int) (f[3] * 1000)) / 1000f;
				sb.append(quadCmd);
				sb.append(f[0]);
				sb.append(' ');
				sb.append(f[1]);
				sb.append(' ');
				sb.append(f[2]);
				sb.append(' ');
				sb.append(f[3]);
				sb.append(' ');
				iter.next();
				break;
			default:
				throw new RuntimeException("Unrecognized segment type: "
						+ segType);
			}
		}
		return sb.toString();
	}

	/**
	 * Draws each edge and then the closing edge from the last point back to the first, all under a
	 * half-pixel translation that is removed at the end, so g's transform is left as it was. The
	 * polygon needs at least one point.
	 */
	public static void drawPolygonAsLines(Graphics g, Polygon p) {
		Graphics2D g2 = (Graphics2D) g;
		g2.translate(0.5, 0.5);
		for (int idx = 1; idx < p.npoints; idx++) {
			g.drawLine(p.xpoints[idx - 1], p.ypoints[idx - 1], p.xpoints[idx],
					p.ypoints[idx]);
		}
		g.drawLine(p.xpoints[p.npoints - 1], p.ypoints[p.npoints - 1],
				p.xpoints[0], p.ypoints[0]);
		g2.translate(-0.5, -0.5);
	}

	/**
	 * Returns true if the summed difference of the red, green and blue
	 * components of two colors is less than errorTolerance.
	 */
	public static boolean equals(Color c1, Color c2, int errorTolerance) {
		// Alpha is ignored and the test is strict: (10, 10, 10) against (12, 9, 10) has error 3,
		// so the colors count as equal under tolerance 4 but not under 3.
		int error = Math.abs(c1.getRed() - c2.getRed());
		error += Math.abs(c1.getGreen() - c2.getGreen());
		error += Math.abs(c1.getBlue() - c2.getBlue());
		if (error < errorTolerance)
			return true;
		return false;
	}

	/**
	 * Two nulls are equal, a single null is not, and otherwise Stroke.equals decides.
	 */
	public static boolean equals(Stroke s1, Stroke s2) {
		if (s1 == null && s2 == null)
			return true;
		if (s1 == null || s2 == null)
			return false;
		return s1.equals(s2);
	}

	/**
	 * Uses the button's icon, which must not be null. The icon sits at the top inset and, when
	 * narrower than the space between the side insets, is centered horizontally: width 100 with
	 * insets 5 and 5 leaves 90, so a 30-pixel icon gets xOffset 5 + 30 = 35.
	 */
	public static void shadowIcon(Graphics g, AbstractButton button, float alpha) {
		Insets insets = button.getInsets();
		int xOffset = insets.left;
		Icon icon = button.getIcon();
		// center the icon in the component, if need be
		int width = button.getWidth() - insets.left - insets.right;
		if (icon.getIconWidth() < width)
			xOffset += (width - icon.getIconWidth()) / 2;
		shadowIcon(g, button, icon, xOffset, insets.top, alpha);
	}

	/**
	 * DST_OUT keeps the destination only where the source is transparent, so painting the icon
	 * this way erases the pixels under its opaque parts, scaled by alpha, instead of drawing the
	 * icon. The previous composite is restored afterwards.
	 */
	public static void shadowIcon(Graphics g, Component who, Icon icon, int x,
			int y, float alpha) {
		Graphics2D g2 = (Graphics2D) g;
		Composite old = g2.getComposite();
		AlphaComposite shadow = AlphaComposite.getInstance(
				AlphaComposite.DST_OUT, alpha);
		g2.setComposite(shadow);
		icon.paintIcon(who, g2, x, y);
		g2.setComposite(old);
	}

	/**
	 * Writes the raw format that uncache reads: four big-endian ints (image type, width, height,
	 * payload byte count) followed by the pixel data. A 10x5 TYPE_INT_ARGB image writes a count of
	 * 1 * 10 * 5 * 4 = 200 and then 200 bytes, each pixel as four big-endian bytes; a byte raster
	 * writes its data elements unchanged.
	 */
	public static void cache(BufferedImage image, OutputStream os)
			throws IOException {
		byte[] block = Closet.getByteArray(4096);
		int imageType = image.getType();
		int width = image.getWidth();
		int height = image.getHeight();
		block[0] = (byte) ((imageType >> 24) & 0xff);
		block[1] = (byte) ((imageType >> 16) & 0xff);
		block[2] = (byte) ((imageType >> 8) & 0xff);
		block[3] = (byte) ((imageType >> 0) & 0xff);
		block[4] = (byte) ((width >> 24) & 0xff);
		block[5] = (byte) ((width >> 16) & 0xff);
		block[6] = (byte) ((width >> 8) & 0xff);
		block[7] = (byte) ((width >> 0) & 0xff);
		block[8] = (byte) ((height >> 24) & 0xff);
		block[9] = (byte) ((height >> 16) & 0xff);
		block[10] = (byte) ((height >> 8) & 0xff);
		block[11] = (byte) ((height >> 0) & 0xff);
		// The count is in data elements and is turned into bytes for int rasters; for byte rasters
		// one element is one byte.
		int length = image.getRaster().getNumDataElements() * width * height;
		int transferType = image.getRaster().getTransferType();
		if (transferType == DataBuffer.TYPE_INT)
			length *= 4;
		block[12] = (byte) ((length >> 24) & 0xff);
		block[13] = (byte) ((length >> 16) & 0xff);
		block[14] = (byte) ((length >> 8) & 0xff);
		block[15] = (byte) ((length >> 0) & 0xff);
		os.write(block, 0, 16);
		if (transferType == DataBuffer.TYPE_INT) {
			// The int buffer holds a quarter of block's length, so each chunk of ints fits in
			// block once it is expanded to four bytes apiece.
			int[] intArray = Closet.getIntArray(block.length / 4);
			length = image.getRaster().getNumDataElements() * width * height;
			// ctr counts pixels already written and width is reused as each chunk's length, so ctr
			// advances by exactly what was sent; a chunk never crosses a row end and never exceeds
			// the int buffer.
			for (int ctr = 0; ctr < length; ctr += width) {
				int x = ctr % image.getWidth();
				int y = ctr / image.getWidth();
				width = image.getWidth() - x;
				if (width > intArray.length)
					width = intArray.length;
				image.getRaster().getDataElements(x, y, width, 1, intArray);
				for (int idx = 0; idx < width; idx++) {
					int pixel = intArray[idx];
					int base = 4 * idx;
					block[base + 0] = (byte) ((pixel >> 24) & 0xff);
					block[base + 1] = (byte) ((pixel >> 16) & 0xff);
					block[base + 2] = (byte) ((pixel >> 8) & 0xff);
					block[base + 3] = (byte) ((pixel) & 0xff);
				}
				os.write(block, 0, width * 4);
			}
			Closet.putIntArray(intArray, 30000L);
		} else if (transferType == DataBuffer.TYPE_BYTE) {
			int elements = image.getRaster().getNumDataElements();
			length = width * height;
			// Same pixel chunking as above, with a chunk capped so its elements fit in block; the
			// raster's bytes go to the stream unchanged.
			for (int ctr = 0; ctr < length; ctr += width) {
				int x = ctr % image.getWidth();
				int y = ctr / image.getWidth();
				width = image.getWidth() - x;
				if (width > block.length / elements)
					width = block.length / elements;
				image.getRaster().getDataElements(x, y, width, 1, block);
				os.write(block, 0, width * elements);
			}
		} else {
			throw new RuntimeException(
					"The data elements of this image were not of a recognized type: "
							+ transferType);
		}
		Closet.putByteArray(block, 30000L);
	}

	/**
	 * Writes the image to a new file from FileManager.createTempFile and returns that file for a
	 * later uncache.
	 */
	public static File cache(BufferedImage bi) throws Exception {
		File file = FileManager.createTempFile();
		cache(bi, file);
		return file;
	}

	private static Object fileCacheLock = new Object();

	/**
	 * Serialized on fileCacheLock, so only one thread writes through this method at a time. The
	 * stream is closed on success and on IOException or RuntimeException, and those exceptions are
	 * rethrown unchanged.
	 */
	public static void cache(BufferedImage image, File cacheFile)
			throws IOException {
		synchronized (fileCacheLock) {
			cacheFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(cacheFile);
			try {
				cache(image, fos);
			} catch (IOException e) {
				fos.close();
				throw e;
			} catch (RuntimeException e) {
				fos.close();
				throw e;
			}
			fos.close();
		}
	}

	public static BufferedImage uncache(BufferedImage dest, File file,
			String key) throws IOException {
		return uncache(dest, file, key, true);
	}

	public static BufferedImage uncache(BufferedImage dest, File file,
			String key, boolean coerceData) throws IOException {
		// A missing or empty file is rejected at once with IllegalArgumentException. Files that
		// ImageUtilities.accepts are decoded as ordinary images; any other file is read as the raw
		// format written by cache. An IOException while reading is logged and not rethrown, and bi
		// is then left null.
		BufferedImage bi = null;
		if (!file.exists())
			throw new IllegalArgumentException("The file \""
					+ file.getAbsolutePath()
					+ "\" does not exist, so it could not be uncached.");
		if (file.length() == 0)
			throw new IllegalArgumentException(
					"The file \""
							+ file.getAbsolutePath()
							+ "\" has a size of 0 bytes, so it could not be uncached.");
		// Opened for both branches and closed below, whichever one ran.
		FileInputStream in = new FileInputStream(file);
		boolean closed = false;
		try {
			if (ImageUtilities.accepts(file))
				bi = ImageUtilities.createBufferedImage(file);
			else
				bi = uncache(dest, in, key, coerceData);
			// A null result becomes a NullPointerException, which is not caught here and so
			// reaches the caller.
			if (bi == null)
				throw new NullPointerException();
		} catch (IOException e) {
			System.err.println("Error uncaching file: "
					+ file.getAbsolutePath());
			ErrorManager.println(e);
		}
		if (!closed)
			try {
				in.close();
				closed = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		if (OSTricks.usingTiger)
			ImageUtilities.prepImageForTiger(bi);
		return bi;
	}

	public static BufferedImage uncache(BufferedImage dest, InputStream in,
			String key) throws IOException {
		return uncache(dest, in, key, true);
	}

	/**
	 * Shared by every call, so the size or type mismatch warning in uncache is printed only the
	 * first time.
	 */
	private static boolean uncachedErrorReported = false;

	/**
	 * Reads the header written by cache, picks or creates a destination image of the stored type
	 * and size, then streams the payload into its raster in chunks. dest is reused only when its
	 * type, width and height all match the header; otherwise a warning is printed once and a
	 * matching image is taken from Closet under a key built from key and the size, or checked out
	 * and stored there when key is not null.
	 */
	public static BufferedImage uncache(BufferedImage dest, InputStream in,
			String key, boolean coerceData) throws IOException {
		int ctr = -1;
		int arraySize = -1;
		int width = -1;
		int height = -1;
		int type = -1;
		int read;
		byte[] block = Closet.getByteArray(4096);

		// Read in the variables that determine how this method will be
		// interpreted
		ctr = 0;
		read = 0;
		// read may deliver fewer bytes than asked for, so the loop continues until all 16 header
		// bytes are in; the end of the stream before that means the data is corrupt.
		while (ctr < 16 && read != -1) {
			read = in.read(block, ctr, 16 - ctr);
			if (read == -1)
				throw new IOException(
						"Cached image is corrupt, unable to proceed.");
			ctr += read;
		}
		int headerRead = read;
		// Each field is rebuilt from four big-endian bytes, masked with 0xff so bytes above 127 do
		// not sign-extend.
		type = ((block[0] & 0xff) << 24) + ((block[1] & 0xff) << 16)
				+ ((block[2] & 0xff) << 8) + ((block[3] & 0xff) << 0);
		width = ((block[4] & 0xff) << 24) + ((block[5] & 0xff) << 16)
				+ ((block[6] & 0xff) << 8) + ((block[7] & 0xff) << 0);
		height = ((block[8] & 0xff) << 24) + ((block[9] & 0xff) << 16)
				+ ((block[10] & 0xff) << 8) + ((block[11] & 0xff) << 0);
		arraySize = ((block[12] & 0xff) << 24) + ((block[13] & 0xff) << 16)
				+ ((block[14] & 0xff) << 8) + ((block[15] & 0xff) << 0);

		String error = "";

		if (dest != null) {
			if (type != dest.getType()) {
				error += "Illegal attempt to assign the type of an existing BufferedImage: "
						+ type + "!=" + dest.getType() + "\n";
			}
			if (width != dest.getWidth()) {
				error += "Illegal attempt to assign the width of an existing BufferedImage: "
						+ width + "!=" + dest.getWidth() + "\n";
			}
			if (height != dest.getHeight()) {
				error += "Illegal attempt to assign the height of an existing BufferedImage: "
						+ height + "!=" + dest.getHeight() + "\n";
			}
		}
		if (error.length() > 0) {
			// the warning is only printed once
			if (!uncachedErrorReported) {
				uncachedErrorReported = true;
				String stackTrace = ErrorManager.getStackTrace();
				System.err
						.println("Warning: uncaching encountered the following error[s]:\n"
								+ error
								+ "A new buffered image will be created to fix these errors, but this is bad use of the uncache() method.\nStack trace:" + stackTrace);
			}
			dest = null;
		}
		// When key is null nothing is looked up or stored, so a fresh image is checked out each
		// time.
		if (error.length() > 0 || dest == null) {
			Dimension d = new Dimension(width, height);
			// Dimension.toString is part of the key, so images of different sizes under the same
			// key are kept apart.
			String realKey = "Misc.uncache." + key + "." + d;
			if (key != null)
				dest = (BufferedImage) Closet.get(realKey);
			if (dest == null) {
				dest = ImageUtilities.checkoutImage(width, height, type);
				if (key != null)
					Closet.put(realKey, dest, 10000L, true);
			}
		}

		// Sets the destination's premultiplied state to match coerceData before the raw data is
		// written, so the stored values are interpreted in that state.
		if (dest.isAlphaPremultiplied() != coerceData)
			dest.coerceData(coerceData);

		// The payload length from the header picks the layout: four bytes per pixel of an int
		// raster means int-packed pixels, one byte per data element means byte data. For a 10x5
		// image, an arraySize of 200 takes the int path and 50 (or 150 for three bytes per pixel)
		// takes the byte path. Any other length is rejected.
		int elements = dest.getRaster().getNumDataElements();
		if (arraySize == (width * height * 4)
				&& dest.getRaster().getTransferType() == DataBuffer.TYPE_INT) {
			// Same quarter-size int buffer as in cache, so one full block of bytes unpacks into
			// it.
			int[] ints = Closet.getIntArray(block.length / 4);
			ctr = 0;
			int intCtr = 0;
			read = 1;
			int intsHandled = 0;
			int y = 0;
			while (ctr < arraySize) {
				int offset = 0;
				read = 1;
				// Fills block as far as the stream allows: the inner loop stops when the block is
				// full, since a zero-length request returns 0, or when the stream ends with -1. A
				// pass that gets nothing while bytes are still expected means the data is
				// truncated.
				while (read > 0) {
					read = in.read(block, offset, block.length - offset);
					if (read > 0)
						offset += read;
				}
				if (offset == 0)
					throw new IOException(
							"Cached image is corrupt, unable to proceed.");
				// Bytes become ints and are written one row segment at a time, with x and y taken
				// from the running pixel index intCtr + intsHandled; with intCtr 7 in a 10-wide
				// image, the first segment covers x 7 to 9 of row 0 and the next starts at row 1.
				int newInts = offset / 4;
				intsHandled = 0;
				while (intsHandled < newInts) {
					int x = (intCtr + intsHandled) % dest.getWidth();
					y = (intCtr + intsHandled) / dest.getWidth();
					int w = Math.min(newInts - intsHandled, dest.getWidth() - x);
					for (int idx = 0; idx < w; idx++) {
						ints[idx] = ((block[idx * 4 + 0 + (4 * intsHandled)] & 0xff) << 24)
								+ ((block[idx * 4 + 1 + (4 * intsHandled)] & 0xff) << 16)
								+ ((block[idx * 4 + 2 + (4 * intsHandled)] & 0xff) << 8)
								+ ((block[idx * 4 + 3 + (4 * intsHandled)] & 0xff) << 0);
					}
					dest.getRaster().setDataElements(x, y, w, 1, ints);
					intsHandled += w;
				}
				intCtr += intsHandled;
				ctr += offset;
			}
			Closet.putIntArray(ints, 30000L);
			Closet.putByteArray(block, 30000L);
		} else if (arraySize == (width * height * elements)) {
			int destCtr = 0;
			ctr = 0;
			// Holds one full scanline, so any row segment fits.
			byte[] line = new byte[dest.getWidth() * elements];
			// Blocks are filled to whole pixels only, so no pixel is split between two passes.
			int limit = block.length - block.length % elements;
			read = 1;
			while (ctr < arraySize) {
				int offset = 0;
				read = 1;
				while (read > 0) {
					read = in.read(block, offset, limit - offset);
					if (read > 0)
						offset += read;
				}
				if (offset == 0)
					throw new IOException(
							"Cached image is corrupt, unable to proceed.");
				int handled = 0;
				// handled counts bytes taken from this block; each step copies one row segment
				// into line first, since setDataElements reads its data from index 0.
				while (handled + elements <= offset) {
					int x = destCtr % dest.getWidth();
					int y = destCtr / dest.getWidth();
					// take care not to exceed the boundary of the current scanline
					int w = Math.min((offset - handled) / elements, dest.getWidth() - x);
					System.arraycopy(block, handled, line, 0, w * elements);
					dest.getRaster().setDataElements(x, y, w, 1, line);
					destCtr += w;
					handled += w * elements;
				}
				ctr += offset;
			}
			Closet.putByteArray(block, 30000L);
		} else {
			// The cached image cannot be interpreted
			throw new RuntimeException(
					"Could not interpret cached image.  Array length: "
							+ arraySize + " width: " + width + " height: "
							+ height);
		}
		if (OSTricks.usingTiger)
			ImageUtilities.prepImageForTiger(dest);
		return dest;
	}

	/**
	 * Computed once by getHighlightColor and then reused.
	 */
	private static Color hColor;

	/**
	 * An already translucent system highlight is used as it is; an opaque one is darkened by 128
	 * per channel, floored at 0, and given alpha 128, so (180, 200, 255) becomes (52, 72, 127,
	 * 128). The result is cached, so later changes to the system color are not seen.
	 */
	public static Color getHighlightColor() {
		if (hColor == null) {
			Color c = SystemColor.textHighlight;
			if (c.getAlpha() < 255) {
				hColor = c;
			} else {
				hColor = new Color(Math.max(c.getRed() - 128, 0), Math.max(c
						.getGreen() - 128, 0), Math
						.max(c.getBlue() - 128, 0), 128);
			}
		}
		return hColor;
	}

	/**
	 * Scales the existing alpha by newAlpha / 255 instead of replacing it: alpha 200 with newAlpha
	 * 128 gives 200 * 128 / 255 = 100 after integer division.
	 */
	public static Color diluteColor(Color c, int newAlpha) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()
				* newAlpha / 255);
	}

	/**
	 * On the event thread the runnable runs at once, whatever forceNow says. Elsewhere forceNow
	 * waits with invokeAndWait; if that throws, whether from interruption or from an exception
	 * inside the runnable, the runnable is queued again with invokeLater and the caller does not
	 * wait.
	 */
	public static void runInEventDispatchThread(Runnable runnable,
			boolean forceNow) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			if (forceNow) {
				try {
					SwingUtilities.invokeAndWait(runnable);
				} catch (Exception e) {
					SwingUtilities.invokeLater(runnable);
				}
			} else {
				SwingUtilities.invokeLater(runnable);
			}
		}
	}

	/**
	 * Tests to see if two paints are equal. Two null references are equal; a
	 * null reference never equals a non-null paint.
	 */
	public static boolean equals(Paint p1, Paint p2) {
		if (p1 == null && p2 == null)
			return true;
		if (p1 == null)
			return false;
		if (p2 == null)
			return false;
		return p1.equals(p2);
	}

	/**
	 * Scratch transform for translate(Shape, ...), created on first use; each use resets it and
	 * runs while holding its lock.
	 */
	static AffineTransform translateTransform = null;

	/**
	 * Most shape kinds are moved in place and returned, so the caller's shape changes. A Rectangle
	 * is replaced by a Rectangle2D.Float copy so fractional offsets survive and the original stays
	 * put, and any other class of shape comes back as a new transformed shape, so callers should
	 * use the returned shape.
	 */
	public static Shape translate(Shape s, double dx, double dy) {
		if (s instanceof GeneralPath) {
			if (translateTransform == null)
				translateTransform = new AffineTransform();
			synchronized (translateTransform) {
				translateTransform.setToTranslation(dx, dy);
				((GeneralPath) s).transform(translateTransform);
			}
			return s;
		}
		// Polygon coordinates are integers, so the offsets are rounded by adding 0.5 and
		// truncating: dx 2.6 moves by 3, while dx -2.6 moves by -2 because the cast truncates
		// toward zero.
		if (s instanceof Polygon) {
			((Polygon) s).translate((int) (dx + 0.5), (int) (dy + 0.5));
			return s;
		}
		if (s instanceof RectangularShape) {
			RectangularShape rect = (RectangularShape) s;
			if (rect instanceof Rectangle) {
				Rectangle rect2 = (Rectangle) rect;
				rect = new Rectangle2D.Float(rect2.x, rect2.y, rect2.width,
						rect2.height);
			}
			rect.setFrame(rect.getMinX() + dx, rect.getMinY() + dy, rect
					.getWidth(), rect.getHeight());
			return rect;
		}
		if (s instanceof Area) {
			if (translateTransform == null)
				translateTransform = new AffineTransform();
			synchronized (translateTransform) {
				translateTransform.setToTranslation(dx, dy);
				((Area) s).transform(translateTransform);
			}
			return s;
		}
		if (s instanceof Line2D) {
			Line2D line = (Line2D) s;
			line.setLine(line.getX1() + dx, line.getY1() + dy, line.getX2()
					+ dx, line.getY2() + dy);
			return line;
		}
		if (s instanceof QuadCurve2D) {
			QuadCurve2D quad = (QuadCurve2D) s;
			quad.setCurve(quad.getX1() + dx, quad.getY1() + dy,
					quad.getCtrlX() + dx, quad.getCtrlY() + dy,
					quad.getX2() + dx, quad.getY2() + dy);
			return quad;
		}
		if (s instanceof CubicCurve2D) {
			CubicCurve2D curve = (CubicCurve2D) s;
			curve.setCurve(curve.getX1() + dx, curve.getY1() + dy, curve
					.getCtrlX1()
					+ dx, curve.getCtrlY1() + dy, curve.getCtrlX2() + dx, curve
					.getCtrlY2()
					+ dy, curve.getX2() + dx, curve.getY2() + dy);
			return curve;
		}
		// Any other shape: return a translated copy
		if (translateTransform == null)
			translateTransform = new AffineTransform();
		Shape ret;
		synchronized (translateTransform) {
			translateTransform.setToTranslation(dx, dy);
			ret = translateTransform.createTransformedShape(s);
		}
		return ret;
	}

	public static Paint translate(Paint p, double dx, double dy) {
		// These paints apply their own transform, so the offset is mapped
		// through the inverse of that transform before it is applied to the
		// paint's points.
		AffineTransform paintTransform = null;
		if (p instanceof RadialGradientPaintExt)
			paintTransform = ((RadialGradientPaintExt) p).getTransform();
		else if (p instanceof GradientPaintExt)
			paintTransform = ((GradientPaintExt) p).getTransform();
		else if (p instanceof CircularGradientPaintExt)
			paintTransform = ((CircularGradientPaintExt) p).getTransform();
		if (paintTransform != null && !paintTransform.isIdentity()) {
			double oldDX = dx;
			double oldDY = dy;
			double[] matrix = new double[6];
			AffineTransform inverse = paintTransform;
			try {
				inverse = inverse.createInverse();
			} catch (NoninvertibleTransformException e) {
				throw new RuntimeException(e.getLocalizedMessage());
			}
			// Only entries 0 to 3, the linear part of the inverse, are applied, because a
			// displacement has no position and must not pick up the translation. If the paint
			// scales x by 2, dx 10 becomes 5 in paint space, which the paint's own transform turns
			// back into 10.
			inverse.getMatrix(matrix);
			dx = oldDX * matrix[0] + oldDY * matrix[2];
			dy = oldDX * matrix[1] + oldDY * matrix[3];
		}
		// Each known paint kind is rebuilt around geometry from its getters, shifted by the
		// offset, keeping its colors, intervals and transform; texture paints come back as a
		// CachingTexturePaint. Any other paint, a plain Color included, is returned unchanged.
		if (p instanceof IsTexturePaint) {
			Rectangle2D r = ((IsTexturePaint) p).getAnchorRect();
			r
					.setRect(r.getX() + dx, r.getY() + dy, r.getWidth(), r
							.getHeight());
			return new CachingTexturePaint(((IsTexturePaint) p).getImage(), r);
		}
		if (p instanceof RadialGradientPaintExt) {
			Rectangle2D r = ((RadialGradientPaintExt) p).getBounds();
			r
					.setRect(r.getX() + dx, r.getY() + dy, r.getWidth(), r
							.getHeight());
			return new RadialGradientPaintExt(r, ((RadialGradientPaintExt) p)
					.getColors(), ((RadialGradientPaintExt) p).getIntervals(),
					paintTransform);
		}
		if (p instanceof GradientPaintExt) {
			Point2D p1 = ((GradientPaintExt) p).getStart();
			Point2D p2 = ((GradientPaintExt) p).getEnd();
			p1.setLocation(p1.getX() + dx, p1.getY() + dy);
			p2.setLocation(p2.getX() + dx, p2.getY() + dy);
			return new GradientPaintExt(p1, p2, ((GradientPaintExt) p)
					.getIntervals(), ((GradientPaintExt) p).getColors(),
					((GradientPaintExt) p).isCyclic(), paintTransform);
		}
		if (p instanceof CircularGradientPaintExt) {
			Point2D p1 = ((CircularGradientPaintExt) p).getPoint1();
			Point2D p2 = ((CircularGradientPaintExt) p).getPoint2();
			p1.setLocation(p1.getX() + dx, p1.getY() + dy);
			p2.setLocation(p2.getX() + dx, p2.getY() + dy);
			return new CircularGradientPaintExt(p1, p2,
					((CircularGradientPaintExt) p).getColors(),
					((CircularGradientPaintExt) p).getIntervals(),
					paintTransform);
		}
		if (p instanceof AngularGradientPaint)
			return ((AngularGradientPaint) p).translate(dx, dy);
		return p;
	}

	/**
	 * The corners may come in any order: (5, 1) and (2, 4) give x 2, y 1, width 3, height 3.
	 */
	public static Rectangle2D createRectangle(Point2D p1, Point2D p2) {
		double x1 = p1.getX();
		double y1 = p1.getY();
		double x2 = p2.getX();
		double y2 = p2.getY();
		double minX = Math.min(x1, x2);
		double maxX = Math.max(x1, x2);
		double minY = Math.min(y1, y2);
		double maxY = Math.max(y1, y2);
		return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * Linear interpolation of each channel, alpha included, rounded by adding 0.5: black to white
	 * at progress 0.5 gives 0.5 * 255 + 0.5 = 128 per channel. Progress 0 gives start and 1 gives
	 * end; values outside 0 to 1 can push a channel outside 0 to 255, which the Color constructor
	 * rejects with IllegalArgumentException.
	 */
	public static Color blendColors(Color start, Color end, float progress) {
		return new Color(
				(int) ((1 - progress) * start.getRed() + progress
						* end.getRed() + 0.5f),
				(int) ((1 - progress) * start.getGreen() + progress
						* end.getGreen() + 0.5f),
				(int) ((1 - progress) * start.getBlue() + progress
						* end.getBlue() + 0.5f),
				(int) ((1 - progress) * start.getAlpha() + progress
						* end.getAlpha() + 0.5f));
	}

	/**
	 * The editor kits are created on first request and then shared by every caller.
	 */
	private static RTFEditorKit RTFKit = null;

	private static HTMLEditorKit HTMLKit = null;

	public static RTFEditorKit getRTFEditorKit() {
		if (RTFKit == null)
			RTFKit = new RTFEditorKit();
		return RTFKit;
	}

	public static HTMLEditorKit getHTMLEditorKit() {
		if (HTMLKit == null)
			HTMLKit = new HTMLEditorKit();
		return HTMLKit;
	}

	public static void snapPoint(Point2D originalPoint, Point2D newPoint,
			double increments) {
		snapPoint(originalPoint, newPoint, increments, 0);
	}

	/**
	 * Keeps newPoint's distance from originalPoint and rounds its angle, in radians, to the
	 * nearest multiple of increments counted from offset, halves rounding away from zero; newPoint
	 * is changed in place. From (0, 0) to (10, 1) with increments pi/4, the angle 0.0997 is 0.127
	 * steps, which rounds to 0, so newPoint becomes about (10.05, 0).
	 */
	public static void snapPoint(Point2D originalPoint, Point2D newPoint,
			double increments, double offset) {
		double distance = newPoint.distance(originalPoint);
		double theta = Math.atan2(newPoint.getY() - originalPoint.getY(),
				newPoint.getX() - originalPoint.getX());
		theta -= offset;
		int i;
		if (theta < 0)
			i = (int) (theta / increments - 0.5);
		else
			i = (int) (theta / increments + 0.5);
		theta = i * increments + offset;
		newPoint.setLocation(originalPoint.getX() + distance * Math.cos(theta),
				originalPoint.getY() + distance * Math.sin(theta));
	}

	/**
	 * The combined transform maps x to width - x, so the pixel column spanning 0 to 1 is drawn
	 * over width - 1 to width. The result is a new image of the same size and type checked out
	 * from ImageUtilities.
	 */
	public static BufferedImage flipHorizontal(BufferedImage image) {
		BufferedImage newImage = ImageUtilities.checkoutImage(image.getWidth(),
				image.getHeight(), image.getType(), true);
		Graphics2D g = newImage.createGraphics();
		// mirror the x axis around the center of the image
		AffineTransform flip = new AffineTransform();
		// The mirror axis sits exactly at the center, even for odd widths.
		flip.translate(image.getWidth() / 2.0, image.getHeight() / 2.0);
		flip.concatenate(new AffineTransform(-1.0f, 0.0f, 0.0f, 1.0f, 0.0f,
				0.0f));
		flip.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
		g.setTransform(flip);
		g.drawImage(image, 0, 0, null);
		return newImage;
	}

	/**
	 * Same construction along y, mapping y to height - y.
	 */
	public static BufferedImage flipVertical(BufferedImage image) {
		BufferedImage newImage = ImageUtilities.checkoutImage(image.getWidth(),
				image.getHeight(), image.getType(), true);
		Graphics2D g = newImage.createGraphics();
		// mirror the y axis around the center of the image
		AffineTransform flip = new AffineTransform();
		flip.translate(image.getWidth() / 2.0, image.getHeight() / 2.0);
		flip.concatenate(new AffineTransform(1.0f, 0.0f, 0.0f, -1.0f, 0.0f,
				0.0f));
		flip.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
		g.setTransform(flip);
		g.drawImage(image, 0, 0, null);
		return newImage;
	}

	/**
	 * Mirrors x across the vertical center line of bounds: with bounds x 10 and width 20, x 12
	 * maps to 10 + 20 - 2 = 28, and y is unchanged.
	 */
	public static Point2D flipHorizontal(Point2D p, Rectangle2D bounds) {
		double x = p.getX();
		double y = p.getY();
		double dx = x - bounds.getX();
		x = bounds.getX() + bounds.getWidth() - dx;
		return new Point2D.Double(x, y);
	}

	/**
	 * Mirrors y across the horizontal center line of bounds; x is unchanged.
	 */
	public static Point2D flipVertical(Point2D p, Rectangle2D bounds) {
		double x = p.getX();
		double y = p.getY();
		double dy = y - bounds.getY();
		y = bounds.getY() + bounds.getHeight() - dy;
		return new Point2D.Double(x, y);
	}

	/**
	 * Both edges are mirrored and swapped, so the width is kept: within bounds from x 0 to 100, x
	 * 10 with width 20 becomes x 70 with width 20.
	 */
	public static Rectangle2D flipHorizontal(Rectangle2D r, Rectangle2D bounds) {
		double x1 = r.getX();
		double x2 = r.getX() + r.getWidth();
		double y1 = r.getY();
		double y2 = r.getY() + r.getHeight();
		double dx1 = x1 - bounds.getX();
		double dx2 = x2 - bounds.getX();
		x2 = bounds.getX() + bounds.getWidth() - dx1;
		x1 = bounds.getX() + bounds.getWidth() - dx2;
		return new Rectangle2D.Double(x1, y1, (x2 - x1), (y2 - y1));
	}

	/**
	 * Vertical counterpart: the top and bottom edges are mirrored and swapped, and the height is
	 * kept.
	 */
	public static Rectangle2D flipVertical(Rectangle2D r, Rectangle2D bounds) {
		double x1 = r.getX();
		double x2 = r.getX() + r.getWidth();
		double y1 = r.getY();
		double y2 = r.getY() + r.getHeight();
		double dy1 = y1 - bounds.getY();
		double dy2 = y2 - bounds.getY();
		y2 = bounds.getY() + bounds.getHeight() - dy1;
		y1 = bounds.getY() + bounds.getHeight() - dy2;
		return new Rectangle2D.Double(x1, y1, (x2 - x1), (y2 - y1));
	}

	/**
	 * Wraps the hue into [0, 1), then reshapes it piecewise: hues below 1/3 are halved, hues from
	 * 1/3 to 2/3 map linearly onto about 1/6 to 2/3, and higher hues stay as they are. Hue 0.5
	 * becomes (0.5 - 0.33333) * 1.5 + 0.16667, about 0.41667. An input of exactly 0, or any
	 * negative whole number, leaves the wrap step at 1 and is returned as 1.
	 */
	public static float RGBtoRYB(float hue) {
		if (hue > 0)
			hue -= (int) hue;
		else {
			hue = -hue;
			hue -= (int) hue;
			hue = -hue + 1;
		}
		if (hue < 0.33333333)
			hue /= 2.0f;
		else if (hue < 0.6666667)
			hue = (hue - 0.33333f) * 3f / 2f + 0.16667f;
		return hue;
	}

	/**
	 * Reverses RGBtoRYB piecewise after wrapping by whole turns: below 1/6 the hue doubles, from
	 * 1/6 to 2/3 it maps to h * 2/3 + 2/9, about 1/3 to 2/3, and above that it is unchanged, so
	 * 0.41667 maps back to about 0.5. The wrap leaves both 0 and 1 as they are.
	 */
	public static float RYBtoRGB(float hue) {
		while (hue < 0)
			hue += 1f;
		while (hue > 1)
			hue -= 1f;
		if (hue < 0.166666667)
			hue *= 2f;
		else if (hue < 0.6666667)
			hue = (hue * 0.6666666f + 0.222222f);
		return hue;
	}

	/**
	 * Computes tight bounds of the path, including the extreme points of curves, rather than the
	 * hull of their control points. It tracks the current point in lastX and lastY, adds each
	 * drawn segment's start and end, and for curves solves the derivative for values of t in (0,
	 * 1) where x or y peaks. An empty path throws TechnicalException; the result goes into dest
	 * when one is given, else into a new Rectangle2D.Float.
	 */
	public static Rectangle2D getBounds(Shape s, AffineTransform transform,
			Rectangle2D dest) {
		PathIterator iter = s.getPathIterator(transform);
		float[] data = new float[6];
		float[] bounds = (float[]) null;
		float lastX = -1;
		float lastY = -1;
		float[] x_coeff = new float[4];
		float[] y_coeff = new float[4];
		if (iter.isDone())
			throw new TechnicalException("This PathIterator is empty.");
		while (!iter.isDone()) {
			int segType = iter.currentSegment(data);
			if (segType == PathIterator.SEG_MOVETO) {
				lastX = data[0];
				lastY = data[1];
			} else if (segType == PathIterator.SEG_CLOSE) {
				// segment start point is already known
			} else { // A point has been constructed; record it
				// The bounds array is created by the first drawing segment from its start point,
				// so a moveto counts only once something is drawn from it.
				if (bounds == null)
					bounds = new float[] { lastX, lastY, lastX, lastY };
				else {
					if (lastX < bounds[0])
						bounds[0] = lastX;
					if (lastY < bounds[1])
						bounds[1] = lastY;
					if (lastX > bounds[2])
						bounds[2] = lastX;
					if (lastY > bounds[3])
						bounds[3] = lastY;
				}
				if (segType == PathIterator.SEG_LINETO) {
					if (data[0] < bounds[0])
						bounds[0] = data[0];
					if (data[1] < bounds[1])
						bounds[1] = data[1];
					if (data[0] > bounds[2])
						bounds[2] = data[0];
					if (data[1] > bounds[3])
						bounds[3] = data[1];
					lastX = data[0];
					lastY = data[1];
				} else if (segType == PathIterator.SEG_QUADTO) {
					if (data[2] < bounds[0])
						bounds[0] = data[2];
					if (data[3] < bounds[1])
						bounds[1] = data[3];
					if (data[2] > bounds[2])
						bounds[2] = data[2];
					if (data[3] > bounds[3])
						bounds[3] = data[3];
					// Solve for the minimum and maximum dimension of x and y
					// using the first derivative of the quad-curve formula
					x_coeff[0] = lastX - 2 * data[0] + data[2];
					x_coeff[1] = -2 * lastX + 2 * data[0];
					x_coeff[2] = lastX;
					y_coeff[0] = lastY - 2 * data[1] + data[3];
					y_coeff[1] = -2 * lastY + 2 * data[1];
					y_coeff[2] = lastY;
					// Check to see if there is an x max or min
					float t = -x_coeff[1] / (2 * x_coeff[0]);
					if (t > 0 && t < 1) {
						float x = x_coeff[0] * t * t + x_coeff[1] * t
								+ x_coeff[2];
						if (x < bounds[0])
							bounds[0] = x;
						if (x > bounds[2])
							bounds[2] = x;
					}
					// Check to see if there is an y max or min
					t = -y_coeff[1] / (2 * y_coeff[0]);
					if (t > 0 && t < 1) {
						float y = y_coeff[0] * t * t + y_coeff[1] * t
								+ y_coeff[2];
						if (y < bounds[1])
							bounds[1] = y;
						if (y > bounds[3])
							bounds[3] = y;
					}
					lastX = data[2];
					lastY = data[3];
				} else if (segType == PathIterator.SEG_CUBICTO) {
					if (data[4] < bounds[0])
						bounds[0] = data[4];
					if (data[5] < bounds[1])
						bounds[1] = data[5];
					if (data[4] > bounds[2])
						bounds[2] = data[4];
					if (data[5] > bounds[3])
						bounds[3] = data[5];
					// Solve for the minimum and maximum dimension of x and y
					// using the first derivative of the cubic-curve formula
					x_coeff[0] = -lastX + 3 * data[0] - 3 * data[2] + data[4];
					x_coeff[1] = 3 * lastX - 6 * data[0] + 3 * data[2];
					x_coeff[2] = -3 * lastX + 3 * data[0];
					x_coeff[3] = lastX;
					y_coeff[0] = -lastY + 3 * data[1] - 3 * data[3] + data[5];
					y_coeff[1] = 3 * lastY - 6 * data[1] + 3 * data[3];
					y_coeff[2] = -3 * lastY + 3 * data[1];
					y_coeff[3] = lastY;
					// Check to see if there is an x max or min; this requires
					// use of the quadratic formula
					float det, t, x, y;
					det = 4 * x_coeff[1] * x_coeff[1] - 12 * x_coeff[0]
							* x_coeff[2];
					if (det < 0)
						; // no real roots
					else if (det == 0) { // one root
						t = -2 * x_coeff[1] / (6 * x_coeff[0]);
						if (t > 0 && t < 1) {
							x = x_coeff[0] * t * t * t + x_coeff[1] * t * t
									+ x_coeff[2] * t + x_coeff[3];
							if (x < bounds[0])
								bounds[0] = x;
							if (x > bounds[2])
								bounds[2] = x;
						}
					} else { // two roots
						det = (float) Math.sqrt(det);
						t = (-2 * x_coeff[1] + det) / (6 * x_coeff[0]);
						if (t > 0 && t < 1) {
							x = x_coeff[0] * t * t * t + x_coeff[1] * t * t
									+ x_coeff[2] * t + x_coeff[3];
							if (x < bounds[0])
								bounds[0] = x;
							if (x > bounds[2])
								bounds[2] = x;
						}
						t = (-2 * x_coeff[1] - det) / (6 * x_coeff[0]);
						if (t > 0 && t < 1) {
							x = x_coeff[0] * t * t * t + x_coeff[1] * t * t
									+ x_coeff[2] * t + x_coeff[3];
							if (x < bounds[0])
								bounds[0] = x;
							if (x > bounds[2])
								bounds[2] = x;
						}
					}
					// Check to see if there is an y max or min; this requires
					// use of the quadratic formula
					det = 4 * y_coeff[1] * y_coeff[1] - 12 * y_coeff[0]
							* y_coeff[2];
					if (det < 0)
						; // no real roots
					else if (det == 0) { // one root
						t = -2 * y_coeff[1] / (6 * y_coeff[0]);
						if (t > 0 && t < 1) {
							y = y_coeff[0] * t * t * t + y_coeff[1] * t * t
									+ y_coeff[2] * t + y_coeff[3];
							if (y < bounds[1])
								bounds[1] = y;
							if (y > bounds[3])
								bounds[3] = y;
						}
					} else { // two roots
						det = (float) Math.sqrt(det);
						t = (-2 * y_coeff[1] + det) / (6 * y_coeff[0]);
						if (t > 0 && t < 1) {
							y = y_coeff[0] * t * t * t + y_coeff[1] * t * t
									+ y_coeff[2] * t + y_coeff[3];
							if (y < bounds[1])
								bounds[1] = y;
							if (y > bounds[3])
								bounds[3] = y;
						}
						t = (-2 * y_coeff[1] - det) / (6 * y_coeff[0]);
						if (t > 0 && t < 1) {
							y = y_coeff[0] * t * t * t + y_coeff[1] * t * t
									+ y_coeff[2] * t + y_coeff[3];
							if (y < bounds[1])
								bounds[1] = y;
							if (y > bounds[3])
								bounds[3] = y;
						}
					}
					lastX = data[4];
					lastY = data[5];
				}
			}
			iter.next();
		}
		if (dest != null) {
			dest.setFrame(bounds[0], bounds[1], bounds[2] - bounds[0],
					bounds[3] - bounds[1]);
			return dest;
		}
		return new Rectangle2D.Float(bounds[0], bounds[1], bounds[2]
				- bounds[0], bounds[3] - bounds[1]);
	}

	/**
	 * The "Panel.background" color is first flattened over gray by getColor and then darkened by
	 * getDarkenedColor.
	 */
	public static Color getDarkenedBackgroundColor() {
		Color bkgnd = getColor("Panel.background", Color.gray);
		return getDarkenedColor(bkgnd);
	}

	public static void setEnabled(Container container, boolean state) {
		setEnabled(container, state, new Component[0]);
	}

	/**
	 * Applies state to every descendant but not to container itself. A component found by identity
	 * in exceptFor keeps its state and its subtree is not visited; a null exceptFor excludes
	 * nothing.
	 */
	public static void setEnabled(Container container, boolean state,
			Component[] exceptFor) {
		for (int idx = 0; idx < container.getComponentCount(); idx++) {
			Component c = container.getComponent(idx);
			boolean keepGoing = true;
			if (exceptFor != null) {
				for (int exIdx = 0; exIdx < exceptFor.length; exIdx++) {
					if (c == exceptFor[exIdx])
						keepGoing = false;
				}
			}
			if (keepGoing) {
				c.setEnabled(state);
				if (c instanceof Container)
					setEnabled((Container) c, state, exceptFor);
			}
		}
	}

	/**
	 * Builds the combined text first, then copies attributes run by run: runs of s1 keep their
	 * indices and runs of s2 are shifted by the length of s1, so for "ab" + "cde" a run covering 0
	 * to 3 of s2 lands on 2 to 5.
	 */
	@SuppressWarnings("unchecked")
	// the attribute maps are used as raw maps
	public static AttributedString concatenate(AttributedString s1,
			AttributedString s2) {
		AttributedString newString = new AttributedString(getString(s1)
				+ getString(s2));
		AttributedCharacterIterator iter1 = s1.getIterator();
		AttributedCharacterIterator iter2 = s2.getIterator();
		int pos;
		for (pos = 0; pos < iter1.getEndIndex(); pos = iter1.getRunLimit()) {
			iter1.setIndex(pos);
			Map map = iter1.getAttributes();
			newString.addAttributes(map, pos, iter1.getRunLimit());
		}
		// After the loop pos equals s1's end index, the length of its text, which is the shift
		// applied to s2.
		int offset = pos;
		for (pos = 0; pos < iter2.getEndIndex(); pos = iter2.getRunLimit()) {
			iter2.setIndex(pos);
			Map map = iter2.getAttributes();
			newString.addAttributes(map, pos + offset, iter2.getRunLimit()
					+ offset);
		}
		return newString;
	}

	/**
	 * A String is returned as it is, an AttributedString is read through its iterator, and any
	 * CharacterIterator is read from first() up to index getEndIndex() - 1; null gives null and
	 * other types throw IllegalArgumentException.
	 */
	public static String getString(Object originalString) {
		if (originalString == null)
			return null;
		if (originalString instanceof String)
			return (String) originalString;
		if (originalString instanceof AttributedString)
			return getString(((AttributedString) originalString).getIterator());
		if (originalString instanceof CharacterIterator) {
			CharacterIterator iter = (CharacterIterator) originalString;
			StringBuffer sb = new StringBuffer(iter.getEndIndex());
			sb.append(iter.first());
			for (int idx = 1; idx < iter.getEndIndex(); idx++) {
				sb.append(iter.next());
			}
			return sb.toString();
		}
		throw new IllegalArgumentException(
				"The parameter to getString() must be a String, AttributedString, or a CharacterIterator.  Illegal type: "
						+ originalString.getClass().getName());
	}

	/**
	 * The color is first flattened over gray on the scratch image, which makes it opaque, then
	 * each channel drops by 15, floored at 0: (100, 150, 10) becomes (85, 135, 0).
	 */
	public static Color getDarkenedColor(Color c) {
		c = getColor(c, java.awt.Color.gray);
		if (c == null)
			c = java.awt.Color.gray;
		c = new Color(Math.max(0, c.getRed() - 15), Math.max(0, c.getGreen()
				- 15), Math.max(0, c.getBlue() - 15), c.getAlpha());
		return c;
	}

	/**
	 * Counterpart of getDarkenedColor: flattened over gray, then each channel rises by 15, capped
	 * at 255.
	 */
	public static Color getLightenedColor(Color c) {
		c = getColor(c, java.awt.Color.gray);
		if (c == null)
			c = java.awt.Color.gray;
		c = new Color(Math.min(255, c.getRed() + 15), Math.min(255, c.getGreen()
				+ 15), Math.min(255, c.getBlue() + 15), c.getAlpha());
		return c;
	}

	/**
	 * Snaps each channel to the nearest multiple of 51, with cut points halfway between neighbours
	 * (25, 76, 127, 178, 229): 130 is nearer 153 than 102 and becomes 153. Alpha is kept.
	 */
	public static Color makeWebsafe(Color color) {
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		if (r <= 25)
			r = 0;
		else if (r <= 76)
			r = 51;
		else if (r <= 127)
			r = 102;
		else if (r <= 178)
			r = 153;
		else if (r <= 229)
			r = 204;
		else
			r = 255;
		if (g <= 25)
			g = 0;
		else if (g <= 76)
			g = 51;
		else if (g <= 127)
			g = 102;
		else if (g <= 178)
			g = 153;
		else if (g <= 229)
			g = 204;
		else
			g = 255;
		if (b <= 25)
			b = 0;
		else if (b <= 76)
			b = 51;
		else if (b <= 127)
			b = 102;
		else if (b <= 178)
			b = 153;
		else if (b <= 229)
			b = 204;
		else
			b = 255;
		return new Color(r, g, b, color.getAlpha());
	}

	/**
	 * Return a proper focus color to the caller
	 * 
	 * @param opacity
	 *            a float between 0 (invisible) and 1 (opaque)
	 * @return an appropriate Color
	 */
	public static Color getFocusColor(float opacity) {
		// The "accentDark" UI default wins when present, else the system text highlight; opacity
		// is scaled to 0..255 and clamped, so 1.2 gives 255 and -0.1 gives 0.
		Color color;
		if (UIManager.getColor("accentDark") != null)
			color = UIManager.getColor("accentDark");
		else
			color = SystemColor.textHighlight;
		int alpha = Math.max(0, Math.min(255, (int) (255f * opacity)));
		color = new Color(color.getRed(), color.getGreen(), color.getBlue(),
				alpha);
		return color;
	}

	/**
	 * Opacity 0.125 gives alpha (int) 31.875 = 31.
	 */
	public static void paintFocus(Graphics2D g, Shape shape) {
		Color color = getFocusColor(0.125f);
		paintFocus(g, shape, color);
	}

	/**
	 * Strokes for paintFocus, created on first use and shared: 6 pixels wide for the outer pass
	 * and 4 for the inner one.
	 */
	private static Stroke thickStroke1 = null;

	private static Stroke thickStroke2 = null;

	/**
	 * Draws the outline twice, first 6 wide in the given color with its own alpha, then 4 wide in
	 * the same RGB at alpha 128. The stroke, paint and antialiasing hint are restored afterwards.
	 */
	public static void paintFocus(Graphics2D g, Shape shape, Color color) {
		Paint oldPaint = g.getPaint();
		Stroke oldStroke = g.getStroke();
		Object oldAntialias = g
				.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		if (thickStroke1 == null)
			thickStroke1 = new BasicStroke(6f);
		if (thickStroke2 == null)
			thickStroke2 = new BasicStroke(4f);
		g.setColor(color);
		g.setStroke(thickStroke1);
		g.draw(shape);
		color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 128);
		g.setColor(color);
		g.setStroke(thickStroke2);
		g.draw(shape);
		g.setStroke(oldStroke);
		g.setPaint(oldPaint);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialias);
	}

	/**
	 * Sets fill as the background and makes panel opaque, then walks its children. Inside a
	 * JPanel, nested panels are tinted recursively, text components are left alone, combo boxes
	 * change only when usingMac is set and Misc.getJavaVersion() is at least 1.39, and any other
	 * child only gets the background. Inside a JToolBar, each non-text JComponent child is tinted
	 * recursively, which also makes it opaque.
	 */
	public static void tintPanel(JComponent panel, Color fill) {
		panel.setBackground(fill);
		panel.setOpaque(true);
		if (panel instanceof JPanel) {
			JPanel p = (JPanel) panel;
			Component[] children = p.getComponents();
			for (int idx = 0; idx < children.length; idx++) {
				if (children[idx] instanceof JPanel)
					tintPanel((JPanel) children[idx], fill);
				else if (children[idx] instanceof JTextComponent)
					;
				else if (children[idx] instanceof JComboBox) {
					// combo boxes are only tinted on Mac with newer JVMs
					if (!usingMac)
						;
					else if (Misc.getJavaVersion() >= 1.39) {
						children[idx].setBackground(fill);
						((JComboBox) children[idx]).setOpaque(true);
					}
				} else
					children[idx].setBackground(fill);
			}
		} else if (panel instanceof JToolBar) {
			Component[] children = panel.getComponents();
			for (int idx = 0; idx < children.length; idx++) {
				if (children[idx] instanceof JComponent
						&& !(children[idx] instanceof JTextComponent)) {
					tintPanel((JComponent) children[idx], fill);
				}
			}
		}
	}

	/**
	 * 3x3 image used by getColor(Color, Color) for compositing; callers lock on it so one call's
	 * fill and read-back are not mixed with another's.
	 */
	static BufferedImage scratchColorImage = new BufferedImage(3, 3,
			BufferedImage.TYPE_INT_RGB);

	/**
	 * Returns null when the UI defaults have no color under colorName; otherwise the color
	 * flattened over bkgnd.
	 */
	public static Color getColor(String colorName, Color bkgnd) {
		Color c = UIManager.getDefaults().getColor(colorName);
		if (c == null)
			return null;
		c = getColor(c, bkgnd);
		return c;
	}

	/**
	 * Paints bkgnd and then c over it with the default SrcOver composite and reads the middle
	 * pixel, giving c flattened onto bkgnd as an opaque color; half-transparent red (255, 0, 0,
	 * 128) over black comes out near (128, 0, 0). A null bkgnd means black.
	 */
	public static Color getColor(Color c, Color bkgnd) {
		synchronized (scratchColorImage) {
			Graphics g = scratchColorImage.getGraphics();
			if (bkgnd == null)
				bkgnd = Color.black;
			g.setColor(bkgnd);
			g.fillRect(0, 0, 3, 3);
			g.setColor(c);
			g.fillRect(0, 0, 3, 3);
			return new Color(scratchColorImage.getRGB(1, 1));
		}
	}

	/**
	 * Two uppercase hex digits per channel, padded with a leading zero, and no alpha: (255, 8, 0)
	 * gives "FF0800".
	 */
	public static String RGBtoHex(Color c) {
		String r = Integer.toHexString(c.getRed());
		String g = Integer.toHexString(c.getGreen());
		String b = Integer.toHexString(c.getBlue());
		if (r == "")
			r = "00";
		if (g == "")
			g = "00";
		if (b == "")
			b = "00";
		if (r.length() < 2)
			r = "0" + r;
		if (g.length() < 2)
			g = "0" + g;
		if (b.length() < 2)
			b = "0" + b;
		return r.toUpperCase() + g.toUpperCase() + b.toUpperCase();
	}

	/**
	 * Accepts the path when it has no curve segments and each segment's first point sits on a
	 * corner of the shape's bounding box. An axis-aligned rectangle passes, while a diamond fails
	 * because its vertices lie on the box's edges, not its corners. A close segment fills no
	 * coordinates, so the previous point is checked again.
	 */
	public static boolean isRectangle(Shape shape) {
		Rectangle2D r = shape.getBounds2D();
		PathIterator iter = shape.getPathIterator(null);
		boolean ret = true;
		float[] f = new float[6];
		while (!iter.isDone()) {
			int segType = iter.currentSegment(f);
			switch (segType) {
			case PathIterator.SEG_CUBICTO:
				ret = false;
				break;
			case PathIterator.SEG_QUADTO:
				ret = false;
				break;
			default:
				break;
			}
			double x = f[0];
			double y = f[1];
			if ((x == r.getMinX() && y == r.getMinY())
					|| (x == r.getMinX() && y == r.getMaxY())
					|| (x == r.getMaxX() && y == r.getMinY())
					|| (x == r.getMaxX() && y == r.getMaxY())) {
				// all is well
			} else {
				ret = false;
			}
			iter.next();
		}
		return ret;
	}

	/**
	 * Binds k to action in the focused input map of component and of all its descendants, using
	 * the KeyStroke object itself as the action key. A component that is an instance of any class
	 * in exceptions, or is the same object as an entry in exceptTheseObjects, is skipped together
	 * with its whole subtree.
	 */
	public static void registerKeyStroke(KeyStroke k, JComponent component,
			Action action, Class[] exceptions, JComponent[] exceptTheseObjects) {
		if (exceptions != null) {
			for (int idx = 0; idx < exceptions.length; idx++) {
				if (exceptions[idx].isInstance(component))
					return;
			}
		}
		if (exceptTheseObjects != null) {
			for (int idx = 0; idx < exceptTheseObjects.length; idx++) {
				if (exceptTheseObjects[idx] == component)
					return;
			}
		}
		InputMap inputMap = component.getInputMap();
		ActionMap actionMap = component.getActionMap();
		inputMap.put(k, k);
		actionMap.put(k, action);
		for (int idx = 0; idx < component.getComponentCount(); idx++) {
			Component child = component.getComponent(idx);
			if (child instanceof JComponent)
				registerKeyStroke(k, (JComponent) child, action, exceptions,
						exceptTheseObjects);
		}
	}

	/**
	 * A Color is returned as it is. Any other paint fills a 100x100 area that is drawn scaled down
	 * to 2x2, and the pixel at (1, 1) is read, so the result reflects the lower-right quarter of
	 * that area as the scaling samples it, alpha included. Both scratch images are checked out
	 * from ImageUtilities and checked back in.
	 */
	public static Color paintToColor(Paint p) {
		if (p instanceof Color)
			return (Color) p;
		BufferedImage t = null;
		boolean checked = false;
		checked = true;
		t = ImageUtilities.checkoutImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = t.createGraphics();
		g2d.setPaint(p);
		g2d.fillRect(0, 0, 100, 100);
		g2d.dispose();
		BufferedImage bi = ImageUtilities.checkoutImage(2, 2,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		g2.drawImage(t, 0, 0, 2, 2, null);
		g2.dispose();
		int pixel = bi.getRGB(1, 1);
		ImageUtilities.checkinImage(bi);
		// getRGB returns a packed default ARGB int, split here into channels with shifts and
		// masks.
		int alpha = (pixel >> 24) & 0xff;
		int r = (pixel >> 16) & 0xff;
		int g = (pixel >> 8) & 0xff;
		int b = (pixel >> 0) & 0xff;
		Color ret = new Color(r, g, b, alpha);
		if (checked) {
			ImageUtilities.checkinImage(t);
		}
		return ret;
	}
}
