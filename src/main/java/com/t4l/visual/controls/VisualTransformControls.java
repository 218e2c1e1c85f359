/*
 * Draws and drives the transform handles around the current selection on one canvas panel, and
 * turns handle drags into edits of the selected members. calculateHandleShapes measures the
 * selection's bounds in abstract coordinates, maps them through the current transform and into
 * screen space, and builds up to nine handle polygons. processEvent hit-tests mouse events against
 * those polygons and applies one of two kinds of edit. Affine drags (scale, rotate, shear)
 * transform the members live and perform a ChangeObjectsAction on release. When image mode is on
 * and every selected object is a VisualMember, drags instead move the four corners of the inner
 * Warp, and each step is performed as a ChangeWarpAction; steps that share an event key merge into
 * one undo step. Listeners on the action manager, selection model and panel rebuild the handles
 * and drop cached screen shots, and paint draws either the handles or a cached warped screen shot
 * of a selected image.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.HasStroke;
import com.t4l.awt.Insets2D;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Polygon2D;
import com.t4l.awt.Transform;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.HandleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.WarpImageOp;
import com.t4l.job.RenderJob;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.action.ReplaceMemberAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.jai.PerspectiveTransform;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A visual transform controls object controls
 * the graphic behavior of the transform handles
 * which surround selected objects.  If there is more than
 * one VisualCanvasPanel, you must use a separate VisualTransformControl
 * object for each one (or errant behavior might ensue).
 * VisualTransformControls almost always requires a VisualCanvasPanel
 * as an ingredient.  It follows user mouse gestures
 * to effect the handles.  The modes are
 * scaling, rotating, shearing, perspective and warping.
 */
public class VisualTransformControls extends VisualComponentControls  
{

	
	/**
	 * Read once from the roaming preferences when the class loads, defaulting to false. When true
	 * and the mode is scaling, handle 8 is built above the top middle handle, and dragging it
	 * rotates the selection instead of scaling it (see getTransform and processEvent).
	 */
	public static boolean includeRotationHandle = PreferenceManager.roaming.getBoolean("includeRotationHandle", false);

	/**
	 * This property indicates that instead of using
	 * the colored transformation handles,
	 * that instead we want to use some more subtle white handles marked in black.
	 */
	public static boolean useWhiteHandles = !PreferenceManager.roaming.getBoolean("coloredControls", true);

	/**
	 * The transient value of a VisualImage under this key
	 * holds the pending warp operation that has not been
	 * committed yet.
	 */
	public static String UNCOMMITTED_TRANSFORM = "uncommitted transform key";
	/**
	 * Transient-value key under which Warp.updatePerspectiveTransform stores the smallest x and
	 * smallest y over the four warped corners, the top-left of the warped quad's bounding box.
	 */
	public static String UNCOMMITTED_TRANSFORM_OFFSET = "uncommitted transform offset key";

	/**
	 * Changed only through setImageMode. Together with selectionIsWarpable, it switches handle
	 * drags from live affine transforms to edits of the warp corners.
	 */
	private boolean imageMode = false;

	/**
	 * A tunable property.
	 * When true, the clipping of members is ignored
	 * when the selection bounds are calculated.
	 */
	public static boolean SHOW_UNCLIPPED_SPACE = true;
	
	/**
	 * The five mode constants below take 0 through 4 in declaration order because this counter is
	 * declared and initialized before them. Afterwards modeCtr holds 5, which setMode uses as the
	 * exclusive upper bound.
	 */
	private static int modeCtr = 0;
	public static final String VISUAL_TRANSFORM_CONTROLS_KEY = "visualTransformControls";
	public static final int MODE_SCALING = modeCtr++;
	public static final int MODE_ROTATING = modeCtr++;
	public static final int MODE_SHEARING = modeCtr++;
	public static final int MODE_PERSPECTIVE = modeCtr++;
	public static final int MODE_WARPING = modeCtr++;
	/**
	 * Holds ChangeListeners and stays null until the first addChangeListener; removeChangeListener
	 * and fireChangeListeners treat null as an empty list.
	 */
	protected Vector listeners;

	/**
	* handles do not exist where the 
	* user can not see them; they might
	* not exist if they overlap too much.
	* The index for each handle is as follows:
	* <code>
	* 0 1 2
	* 3   4
	* 5 6 7
	* </code>
	* Index 8 is the optional rotation handle above handle 1.
	*/
	protected Polygon2D[] handles = new Polygon2D[9];
	/**
	* The mode must be one of:
	* MODE_ROTATING, MODE_SCALING, MODE_SHEARING, etc.
	*/
	protected int mode = 0;
	/**
	 * Axis lock for perspective drags. The first drag step of a gesture picks horizontal or
	 * vertical, later steps keep that choice, and mouse release sets it back to unknown.
	 */
	private static final int DIRECTION_UNKNOWN = 0x0803;
	private static final int DIRECTION_HORIZONTAL = -0x0803;
	private static final int DIRECTION_VERTICAL = 9;
	/**
	 * Starts unknown, so the first perspective drag step chooses its axis from whichever edge line
	 * the pointer is closer to.
	 */
	private int perspectiveDirection = DIRECTION_UNKNOWN;
	/**
	* The colors should correspond to the modes;
	* their indices should match.
	*/
	protected Color[] normalColor = { new Color(0x67CB33), new Color(0x9733CB), new Color(0xE9933B) };
	/**
	 * Each entry is one shade darker than the previous array's entry at the same index. The arrays
	 * are indexed by mode but hold only three entries, so paint falls back to the white style
	 * whenever mode is at least normalColor.length.
	 */
	protected Color[] indicatedColor = { normalColor[0].darker(), normalColor[1].darker(), normalColor[2].darker()};
	protected Color[] selectedColor = { indicatedColor[0].darker(), indicatedColor[1].darker(), indicatedColor[2].darker()};
	/**
	 * Index of the handle pressed on, or -1 when none. It stays set for the whole drag and is
	 * cleared on release or when an event goes unconsumed.
	 */
	protected int selectedHandle = -1;
	/**
	 * Index of the handle under a hovering pointer, or -1. It is drawn in the indicated color only
	 * while no handle is selected.
	 */
	protected int indicatedHandle = -1;
	/**
	* The eventKey identifies the current handle dragging
	* session.  Warp actions with the same eventKey are
	* merged into one.
	*/
	protected Object eventKey;
	/**
	 * These defaults are overwritten on every handle rebuild from the "controlSize" preference.
	 * For example, the default 10 gives (int)(10/10 + 6.5) = 7 pixels.
	 */
	protected int handleHeight = 8;
	protected int handleWidth = 8;
	protected boolean active = true;

	/**
	 * Distance from originalRect out to the padded rectangle on each of the four sides. It is
	 * recomputed only when calculateHandleShapes may recalculate the anchor.
	 */
	Insets2D insets;
	/**
	 * clickLoc is the press location in screen coordinates and abstractClickLoc the same point in
	 * abstract coordinates. rotate measures its start angle to abstractClickLoc, and
	 * shift-snapping during a scale drag is relative to it.
	 */
	Point2D clickLoc = new Point2D.Float();
	Point2D abstractClickLoc = new Point2D.Float();
	/**
	 * Offset from the press point to the grabbed control point (a corner or edge midpoint of
	 * originalRect, or a warp corner). It is added to every drag point so that the control point,
	 * not the cursor, tracks the mouse without a jump. For example, a corner at (100,50) pressed
	 * at (103,48) gives dx=-3 and dy=2.
	 */
	private float dx;
	private float dy;
	/**
	 * Pivot for rotation and shear. resetHandles places it at the center of originalRect, and
	 * calculateHandleShapes can move it along with the current rotation.
	 */
	Point2D anchor = new Point2D.Float();
	/**
	 * Set as a side effect of every getSelectionRectangle call. It is true when every selected
	 * object is a VisualMember, which includes an empty selection.
	 */
	private boolean selectionIsWarpable;

	/**
	 * theta is the rotation of the current drag in radians. shx and shy are the current shear
	 * factors, and the original values are captured at mouse press. resetHandles zeroes theta, shx
	 * and shy.
	 */
	float theta;
	float originalShx;
	float shx;
	float originalShy;
	float shy;

	protected VisualCanvasPanel vcp = null;
	protected SelectionModel selectionModel;
	protected PreferenceManager prefs;
	/**
	 * originalRect is the selection's bounds in abstract coordinates with the inverse of the
	 * current transform applied, so it describes the geometry before the drag in progress.
	 * originalPaddedRect is the same rectangle grown by getPaddedRectangle.
	 */
	private Rectangle2D originalRect = new Rectangle2D.Float();
	private Rectangle2D originalPaddedRect = new Rectangle2D.Float();
	
	private DocumentEditor docEditor;
	
	/**
	 * One transform per mode; getTransform picks which one is current. warpTransform is replaced
	 * by Warp.updatePerspectiveTransform and by assignRectangle, not modified in place.
	 */
	private AffineTransform scalingTransform = new AffineTransform();
	private AffineTransform rotatingTransform = new AffineTransform();
	private AffineTransform shearingTransform = new AffineTransform();
	private PerspectiveTransform warpTransform = new PerspectiveTransform();

	/**
	 * Registers this object in the editor under VISUAL_TRANSFORM_CONTROLS_KEY, where
	 * ChangeWarpAction looks it up, and installs listeners on the action manager, the selection
	 * model and the panel. The vcp and selectionModel fields are assigned last, after the
	 * listeners are installed and the handle polygons are created.
	 */
	public VisualTransformControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.docEditor = docEditor;
		docEditor.set(VISUAL_TRANSFORM_CONTROLS_KEY, this);
		prefs = docEditor.getPreferenceManager();
		docEditor.getActionManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				// A SetTransformAction rebuilds the handles around the existing anchor; any other
				// action lets the anchor and bounds be recomputed.
				if (src instanceof SetTransformAction)
					calculateHandleShapes(false);
				else
					calculateHandleShapes(true);
				// Image changes and member replacements, including combined actions that contain
				// either one by name, invalidate the cached screen shots of every changed object
				// and its descendants, so the warp preview is rebuilt from the new content.
				if (src instanceof ChangeImageAction
					|| src instanceof ReplaceMemberAction
					|| (src instanceof CombinedAction
						&& (((CombinedAction) src).containsAction("ChangeImageAction")
							|| ((CombinedAction) src).containsAction("ReplaceMemberAction")))) {
					Action action = (Action) src;
					Object[] obj = action.getChangedObjects();
					for (int a = 0; a < obj.length; a++)
						stripCachedInfo(obj[a]);
				}
				repaintHandles();
			}
		});
		// Any selection change recomputes the bounds, clears rotation and shear state, recenters
		// the anchor and rebuilds the handles.
		docEditor.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				originalRect = getSelectionRectangle(true);
				resetHandles();
				calculateHandleShapes(true);
			}
		});
		//these properties are needed so that we can reset the handles after
		//a creating mode, and drop cached screen shots when the document is
		//scrolled, zoomed, etc.
		vcp.addPropertyChangeListener(new PropertyChangeListener() {
			// Remembers whether the previous panel mode was one of the four creating modes.
			// Handles are reset only on the transition from such a mode back to NO_MODE.
			boolean wasInCreatingMode = false;
			public void propertyChange(PropertyChangeEvent e) {
				String propertyName = e.getPropertyName();
				if (propertyName.equals("mode")) {
					int m = VisualTransformControls.this.vcp.getMode();
					if (m == VisualCanvasPanel.NO_MODE && wasInCreatingMode) {
						resetHandles();
					}
					if (m == VisualCanvasPanel.FREEHAND_MODE
						|| m == VisualCanvasPanel.POLYGON_MODE
						|| m == VisualCanvasPanel.LINE_MODE
						|| m == VisualCanvasPanel.SHAPE_MODE)
						wasInCreatingMode = true;
					else
						wasInCreatingMode = false;
					VisualTransformControls.this.vcp.getContentPanel().repaint();
				}
				// A change to the canvas, center or magnification makes screen-space caches stale
				// for the selected components. Unlike stripCachedInfo, this keeps
				// LAST_STORED_SCREEN_SHOT and does not recurse into children.
				if (propertyName.equals("VisualCanvas Property") || propertyName.equals("center") || propertyName.equals("magnification")) {
					Object[] obj = VisualTransformControls.this.vcp.getSelectionModel().getSelection();
					for (int a=0; a<obj.length; a++) 
						if (obj[a] instanceof VisualComponent) {
							VisualComponent vc = (VisualComponent) obj[a];
							vc.setTransientValue(SCREEN_SHOT, null);
							vc.setTransientValue(TRANSFORMED_SCREEN_SHOT, null);
							vc.setTransientValue(GOOD_TRANSFORMED_SCREEN_SHOT, null);
						}
				}
			}
		});
		// Every handle slot gets an empty polygon, so later code can call getPointCount, isEmpty
		// and reset on any of them.
		for (int a = 0; a < this.handles.length; a++)
			handles[a] = new Polygon2D.Float();
		// When the editor supplies no preference manager, the roaming preferences are used
		// directly; otherwise roaming is added as a backup behind the editor's preferences.
		prefs = docEditor.getPreferenceManager();
		if (prefs == null)
			prefs = PreferenceManager.roaming;
		else 
			prefs.addBackup(PreferenceManager.roaming);
		this.vcp = vcp;
		selectionModel = vcp.getSelectionModel();
	}

	Rectangle lastSelectionBounds = null;

	/**
	 * Repaints every currently selected object through the panel's repaintable.
	 */
	private void repaint() {
		vcp.getRepaintable().repaint(vcp.getSelectionModel().getSelection());
	}

	/**
	 * Works only in image mode while active. The ChangeWarpAction is built after prep but before
	 * the rotation, so it snapshots the unrotated corners as its undo state. Performing it
	 * afterwards lets doWork clone the rotated corners as the redo state. A LockedException from
	 * the constructor is logged and rethrown as a RuntimeException. The action uses the eventKey
	 * field, so it can merge with a preceding warp action that carries the same key.
	 */
	public boolean rotateClockwise() {
		if (isImageMode() && isActive()) {
			warp.prep();
			ChangeWarpAction action = null;
			try {
				action = new ChangeWarpAction(this, docEditor, this.warp, this.eventKey);
			} catch (LockedException e) {
				ErrorManager.println(e);
				throw new RuntimeException("The selected objects were locked.");
			}
			boolean b = warp.rotateClockwise();
			if (b) {
				warp.updatePerspectiveTransform();
				docEditor.getActionManager().perform(action);
			}
			return b;
		} else
			return false;
	}

	/**
	 * Same snapshot-modify-perform pattern, but with a caller-supplied event key. Repeated calls
	 * with one key therefore collapse into a single undo step through concatenateAfter.
	 * Warp.translate always returns true, so the action is always performed in image mode.
	 */
	public boolean translate(double dx, double dy, Object eventKey) {
		if (isImageMode() && isActive()) {
			warp.prep();
			ChangeWarpAction action = null;
			try {
				action = new ChangeWarpAction(this, docEditor, this.warp, eventKey);
			} catch (LockedException e) {
				ErrorManager.println(e);
				throw new RuntimeException("The selected objects were locked.");
			}
			boolean b = warp.translate(dx, dy);
			if (b) 
				docEditor.getActionManager().perform(action);
			return b;
		} else
			return false;
	}

	/**
	 * Mirror of rotateClockwise, turning the corners by -90 degrees about their average point.
	 */
	public boolean rotateCounterClockwise() {
		if (isImageMode() && isActive()) {
			warp.prep();
			ChangeWarpAction action = null;
			try {
				action = new ChangeWarpAction(this, docEditor, this.warp, eventKey);
			} catch (LockedException e) {
				ErrorManager.println(e);
				throw new RuntimeException("The selected objects were locked.");
			}
			boolean b = warp.rotateCounterClockwise();
			if (b) {
				warp.updatePerspectiveTransform();
				docEditor.getActionManager().perform(action);
			}
			return b;
		} else
			return false;
	}

	/**
	 * Mirrors the warped corners across the vertical line through their average point, recorded as
	 * one undoable warp change.
	 */
	public boolean flipHorizontal() {
		if (isImageMode() && isActive()) {
			warp.prep();
			ChangeWarpAction action = null;
			try {
				action = new ChangeWarpAction(this, docEditor, this.warp, eventKey);
			} catch (LockedException e) {
				ErrorManager.println(e);
				throw new RuntimeException("The selected objects were locked.");
			}
			boolean b = warp.flipHorizontal();
			if (b) {
				warp.updatePerspectiveTransform();
				docEditor.getActionManager().perform(action);
			}
			return b;
		} else
			return false;
	}

	/**
	 * Mirrors the warped corners across the horizontal line through their average point, recorded
	 * as one undoable warp change.
	 */
	public boolean flipVertical() {
		if (isImageMode() && isActive()) {
			warp.prep();
			ChangeWarpAction action = null;
			try {
				action = new ChangeWarpAction(this, docEditor, this.warp, eventKey);
			} catch (LockedException e) {
				ErrorManager.println(e);
				throw new RuntimeException("The selected objects were locked.");
			}
			boolean b = warp.flipVertical();
			if (b) {
				warp.updatePerspectiveTransform();
				docEditor.getActionManager().perform(action);
			}
			return b;
		} else
			return false;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Returns false with no side effects when the mode is unchanged, and throws
	 * IllegalArgumentException outside 0 to modeCtr-1. Otherwise it notifies change listeners,
	 * refreshes the handle editor stored under "handle editor ptr", resets rotation and shear, and
	 * repaints. ChangeWarpAction's redo and undo also call this method, so undoing a warp can
	 * switch the mode back.
	 */
	public boolean setMode(int mode) {
		if (this.mode == mode)
			return false;
		if (mode < 0 || mode >= modeCtr)
			throw new IllegalArgumentException("Illegal mode value (" + mode + ").  It should be between 0 and " + (modeCtr - 1) + ".");
		else {
			this.mode = mode;
			fireChangeListeners();
			HandleEditor e = (HandleEditor) docEditor.get("handle editor ptr", null);
			if (e != null)
				e.updatePanel();
			resetHandles();
			repaint();
			return true;
		}
	}

	/**
	 * Adds a listener, creating the list on first use.
	 */
	public void addChangeListener(ChangeListener l) {
		if (listeners == null)
			listeners = new Vector();
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		if (listeners == null)
			return;
		listeners.remove(l);
	}

	/**
	 * Each listener gets its own ChangeEvent. An exception from one listener is printed and does
	 * not stop the rest from being notified.
	 */
	protected void fireChangeListeners() {
		if (listeners == null)
			return;
		for (int a = 0; a < listeners.size(); a++)
			try {
				((ChangeListener) listeners.get(a)).stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	/**
	 *
	 * Set the transform to a shear with the origin at
	 * a certain location.  
	 *
	 * @param shx Control how much horizontal displacement for each vertical coordinate.
	 * @param shy Control how much vertical displacement for each horizontal coordinate.
	 */
	public static AffineTransform setToShear(AffineTransform t, double shx, double shy, double centerX, double centerY) {
		// Builds translate(center) times shear times translate(-center) into t, or into a new
		// transform when t is null, and returns it. Example: shx=0.5 and center (10,20) map
		// (10,30) to (10 + 0.5*(30-20), 30) = (15,30); points on the line y=20 do not move
		// horizontally.
		if (t == null)
			t = new AffineTransform();
		t.setToTranslation(centerX, centerY);
		t.shear(shx, shy);
		t.translate(-centerX, -centerY);
		return t;
	}

	/**
	 * Rotation by zero and shear by zero are both the identity about any point, so the stale
	 * anchor used here is harmless. Zeroing these transforms before calling
	 * getSelectionRectangle(true) makes the inverse it applies the identity in rotating and
	 * shearing modes, so originalRect becomes the selection's present bounds. Only then is the
	 * anchor moved to that rectangle's center.
	 */
	public void resetHandles() {
		theta = 0.0f;
		shx = 0.0f;
		shy = 0.0f;
		rotatingTransform.setToRotation(0.0, anchor.getX(), anchor.getY());
		setToShear(shearingTransform, 0.0, 0.0, anchor.getX(), anchor.getY());
		originalRect = getSelectionRectangle(true);
		if (originalRect != null) {
			anchor.setLocation(originalRect.getCenterX(), originalRect.getCenterY());
			originalPaddedRect = (Rectangle2D) originalRect.clone();
			originalPaddedRect = getPaddedRectangle(originalPaddedRect);
		}
	}

	/**
	 * Resets those handles specific to warping.
	 * Other handles are taken care of by the
	 * standard resetHandles() method.
	 */
	public void resetWarpHandles() {
		// Sets lastWarpEvent so any cached warped screen shot is treated as stale. It then sets
		// both the old and new warp corners to the selection's untransformed bounds, which makes
		// the warp an identity, and strips cached shots from the whole canvas tree.
		lastWarpEvent = System.currentTimeMillis();
		originalRect = getSelectionRectangle(false);
		warp.assignRectangle(originalRect);
		lastWarpEvent = System.currentTimeMillis();
		VisualCanvas vc = vcp.getCanvas();
		stripCachedInfo(vc);
	}

	/**
	 * Clears all four cached screen-shot values on a component and, recursively, on each of its
	 * getRealChildCount children. Objects that are not VisualComponents are ignored.
	 */
	protected static void stripCachedInfo(Object obj) {
		if (obj instanceof VisualComponent) {
			VisualComponent c = (VisualComponent) obj;
			c.setTransientValue(SCREEN_SHOT, null);
			c.setTransientValue(LAST_STORED_SCREEN_SHOT, null);
			c.setTransientValue(GOOD_TRANSFORMED_SCREEN_SHOT, null);
			c.setTransientValue(TRANSFORMED_SCREEN_SHOT, null);
			for (int a=0; a<c.getRealChildCount(); a++) {
				VisualComponent c2 = (VisualComponent) c.getChildAt(a);
				stripCachedInfo(c2);
			}
		}
	}

	/**
	 * Priority order: a warpable selection in image mode always uses the perspective warp,
	 * whatever the mode. Rotating mode, or the rotation handle (the last index) selected in
	 * scaling mode, uses the rotation. Perspective and warping modes outside a warpable selection
	 * return null. A new Transform wrapper is made on each call.
	 */
	protected Transform getTransform() {
		boolean isRotatingAnyway = mode == MODE_SCALING && includeRotationHandle && selectedHandle == handles.length - 1;
		if (selectionIsWarpable && imageMode) {
			return new Transform(warpTransform);
		} else if (mode == MODE_ROTATING || isRotatingAnyway) {
			return new Transform(rotatingTransform);
		} else if (mode == MODE_SHEARING) {
			return new Transform(shearingTransform);
		} else if (mode == MODE_SCALING) {
			return new Transform(scalingTransform);
		} else
			return null;
	}

	/**
	 * Returns null when there is no current transform or it cannot be inverted; callers such as
	 * getSelectionRectangle substitute the identity.
	 */
	protected Transform getTransformInverse() {
		Transform transformation = getTransform();
		if (transformation != null) {
			try {
				return transformation.createInverse();
			} catch (NoninvertibleTransformException e) {
			} catch (CloneNotSupportedException e) {
			}
		}
		return null;
	}

	/**
	 * Adjacent controls from the panel, fetched lazily by initControls on first use.
	 */
	protected VisualComponentControls[] controls = null;
	/**
	 *
	 * We use the outline of selected visual components to
	 * determine the position of the handles.  However,
	 * strokes and adjacent controls can extend outside
	 * the outline, so therefore the handles need to be
	 * adjusted accordingly.
	 */
	protected Rectangle2D getPaddedRectangle(Rectangle2D r) {
		// include what each adjacent control is asking for
		initControls();
		// With no adjacent controls the rectangle comes back as given, without the one-unit margin
		// added below.
		if (controls == null)
			return r;
		if (r == null)
			return null;
		// Works on a copy so the caller's rectangle is not changed.
		r = (Rectangle2D) r.clone();
		Object[] s = docEditor.getSelectionModel().getSelection();
		// The inverse of the current transform is passed to each control and applied to stroked
		// outlines, so the padding is measured in the same untransformed frame as originalRect.
		Transform transform = getTransform();
		try {
			if (transform != null)
				transform = transform.createInverse();
		} catch (NoninvertibleTransformException namex) {
		} catch (CloneNotSupportedException e) {
		}
		GeneralPath g = new GeneralPath();
		for (int a = 0; a < s.length; a++) {
			if (s[a] instanceof VisualMember) {
				VisualMember m = (VisualMember) s[a];
				Rectangle2D screenRect = null;
				// Each control receives the rectangle accumulated so far and returns a grown one,
				// or null when none asks for space. The result is in screen coordinates and is
				// converted to abstract before being added.
				for (int b = 0; b < controls.length; b++)
					screenRect = controls[b].getAdjacentControlBounds(screenRect, m, transform);
				if (screenRect != null) {
					r.add(vcp.transformToAbstract(screenRect));
				}
				// Only members with a single active stroke add their stroked outline. The outline
				// is flattened at 0.1 before the inverse transform is applied.
				if (m instanceof HasStroke && ((HasStroke) m).isStrokeActive() && !(m instanceof HasMultipleStrokes)) {
					HasStroke h = (HasStroke) m;
					g.reset();
					Shape strokedShape = h.getStroke().createStrokedShape(m.getOutline());
					if (transform == null)
						g.append(strokedShape, false);
					else
						g.append(transform.transform(strokedShape.getPathIterator(null, 0.10f)), false);
					r.add(g.getBounds2D());
				}
			}
		}
		// add an extra unit around all edges
		r.setFrame(r.getX() - 1, r.getY() - 1, r.getWidth() + 2, r.getHeight() + 2);
		// The result includes a one-unit margin on every side. For example, (10,10,100,50) becomes
		// (9,9,102,52).
		return r;
	}

	private void initControls() {
		if (controls == null)
			controls = vcp.getVisualComponentControls();
	}

	/**
	 * Order-insensitive identity-or-equals comparison. Two nulls, or two arrays of length zero
	 * (null counts as length zero), are equal, and arrays of different length are not. Each
	 * element of obj1 must match some element of obj2, first by identity and then by equals.
	 * Duplicates are not counted, so {a,a} and {a,b} compare equal.
	 */
	public static boolean listEquals(Object[] obj1, Object[] obj2) {
		if (obj1 == null && obj2 == null)
			return true;
		int size1 = 0;
		if (obj1 != null)
			size1 = obj1.length;
		int size2 = 0;
		if (obj2 != null)
			size2 = obj2.length;
		if (size1 == 0 && size2 == 0)
			return true;
		if (size1 != size2)
			return false;
		// The labeled continue skips the equals scan as soon as an identical element is found.
		OUT : for (int a = 0; a < size1; a++) {
			boolean hit = false;
			for (int b = 0; b < size2; b++) {
				if (obj1[a] == obj2[b]) {
					hit = true;
					continue OUT;
				}
			}
			if (!hit) {
				for (int b = 0; b < size1; b++) {
					if (obj1[a] != null && obj2[b] != null && obj1[a].equals(obj2[b])) {
						hit = true;
					}
				}
			}
			if (!hit)
				return false;
		}
		return true;
	}

	/**
	 * Always false while inactive. In image mode the abstract point is first tested against the
	 * component's outline (or an ImageSelection's shape) mapped through the warp. Then the screen
	 * point is tested against each non-empty handle.
	 */
	public boolean contains(VisualComponent c, Point2D p, VisualCanvasPanel visualCanvasPanel) {
		if (!isActive())
			return false;
		Point2D screen = vcp.transformToScreen(p);
		if (isImageMode()) {
			Transform transform = new Transform(warpTransform);
			Shape shape = null;
			// TODO: generalize to allow other
			// shapes to be warpable.
			if (c instanceof ImageSelection) {
				ImageSelection is = (ImageSelection) c;
				shape = is.getShape();
				if (shape != null)
					shape = transform.transform(shape);
			} else if (c != null)
				shape = transform.transform(c.getOutline());
			if (shape != null && shape.contains(p))
				return true;
		}
		for (int a = 0; a < handles.length; a++) {
			if (handles[a].getPointCount() > 0 && handles[a].contains(screen))
				return true;
		}
		return false;
	}

	boolean visible = true;
	/**
	 * Returns false when nothing changes. Activating recomputes the bounds. Both directions
	 * repaint the old and current selection areas, refresh the handle editor and notify listeners.
	 * While inactive, calculateHandleShapes empties every handle.
	 */
	public boolean setActive(boolean b) {
		if (b == active)
			return false;
		active = b;
		if (b)
			originalRect = getSelectionRectangle(true);
		if (lastSelectionBounds != null)
			vcp.getRepaintable().repaint(lastSelectionBounds);
		vcp.getRepaintable().repaint(vcp.getSelectionModel().getSelection());
		HandleEditor e = (HandleEditor) docEditor.get("handle editor ptr", null);
		if (e != null)
			e.updatePanel();
		fireChangeListeners();
		return true;
	}

	/**
	 * Only flips the flag and reports whether it changed; handles are not rebuilt and nothing is
	 * repainted here.
	 */
	public boolean setImageMode(boolean b) {
		if (b == this.imageMode) return false;
		this.imageMode = b;
		return true;
	}

	public boolean isImageMode() {return imageMode;}

	/**
	 * Mirrors setActive. Visibility gates processEvent and paint, while isActive additionally
	 * gates contains, getBounds and handle construction.
	 */
	public boolean setVisible(boolean b) {
		if (b == visible)
			return false;
		visible = b;
		if (b)
			originalRect = getSelectionRectangle(true);
		if (lastSelectionBounds != null)
			vcp.getRepaintable().repaint(lastSelectionBounds);
		vcp.getRepaintable().repaint(vcp.getSelectionModel().getSelection());
		HandleEditor e = (HandleEditor) docEditor.get("handle editor ptr", null);
		if (e != null)
			e.updatePanel();
		fireChangeListeners();
		return true;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Set by scale when the dragged point crosses the opposite edge. getCursor and paint use the
	 * flags to map the selected handle to its mirrored position.
	 */
	private boolean hasFlippedHorizontal = false;
	private boolean hasFlippedVertical = false;
	/**
	 * Created at mouse press by initiateAffineTransform and performed on release by
	 * commitAffineTransform; null when no unlocked component was selected.
	 */
	ChangeObjectsAction affineTransformAction;

	/**
	 * Shared across instances and built lazily, with resize cursors for handles 0 to 7. Slot 8
	 * stays null, so the rotation handle shows no special cursor.
	 */
	private static Cursor[] cursors;
	/**
	 * Returns null outside scaling mode and in image mode. A selected handle is mapped through the
	 * flips before its cursor is chosen. A vertical flip swaps the top row 0-2 with the bottom row
	 * 5-7 by adding or subtracting 5. A horizontal flip swaps 0 with 2, 5 with 7 and 3 with 4. For
	 * example, handle 0 dragged past both opposite edges becomes 0+5=5 and then 5+2=7, giving the
	 * SE cursor.
	 */
	public Cursor getCursor(MouseEvent e, Point2D p) {
		if (isImageMode())
			return null;
		if (mode != MODE_SCALING)
			return null;
		if (cursors == null) {
			cursors = new Cursor[9];
			cursors[0] = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			cursors[1] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			cursors[2] = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			cursors[3] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			cursors[4] = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			cursors[5] = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
			cursors[6] = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			cursors[7] = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
		}
		// The p argument is replaced by the event's own point for the hover hit-test.
		p = e.getPoint();
		int relevantHandle = this.selectedHandle;
		if (hasFlippedVertical) {
			if (relevantHandle == 0 || relevantHandle == 1 || relevantHandle == 2)
				relevantHandle += 5;
			else
				if (relevantHandle == 5 || relevantHandle == 6 || relevantHandle == 7)
					relevantHandle -= 5;
		}
		if (hasFlippedHorizontal) {
			if (relevantHandle == 0 || relevantHandle == 5)
				relevantHandle += 2;
			else
				if (relevantHandle == 2 || relevantHandle == 7)
					relevantHandle -= 2;
				else
					if (relevantHandle == 3)
						relevantHandle = 4;
					else
						if (relevantHandle == 4)
							relevantHandle = 3;
		}
		if (relevantHandle != -1)
			return cursors[relevantHandle];
		for (int a = 0; a < handles.length; a++) {
			if (!handles[a].isEmpty() && handles[a].contains(p))
				return cursors[a];
		}
		return null;
	}

	/**
	 * Ignores events while inactive or invisible, inside a scroll pane, or not from the mouse.
	 * Otherwise it handles five cases: dragging a selected handle, any other event while a handle
	 * is selected (where release commits), hover, exit and press. Each consumed event repaints
	 * every non-empty handle.
	 */
	public boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel visualCanvasPanel, AffineTransform screenTransform, AffineTransform abstractTransform, boolean insideScrollPane) {
		if (!isActive() || !isVisible()) return false;
		if (insideScrollPane)
			return false;
		if (!(e instanceof MouseEvent))
			return false;
		MouseEvent m = (MouseEvent) e;
		boolean consumed = false;
		Point2D screen = vcp.transformToScreen(p);
		// In warp, scaling and shear drags, the press offset is added to p so the control point
		// follows the pointer. Perspective and warping modes reach the final else and throw unless
		// the selection is warpable in image mode.
		if (e.getID() == MouseEvent.MOUSE_DRAGGED && selectedHandle != -1) {
			boolean specialRotation = includeRotationHandle && selectedHandle == handles.length - 1;
			// The warp branch takes priority over the mode, matching getTransform.
			if (imageMode && selectionIsWarpable) {
				p.setLocation(p.getX() + dx, p.getY() + dy);
				screen = vcp.transformToScreen(p);
				warp(p, eventKey, m.isShiftDown());
			} else if (mode == MODE_SCALING && !specialRotation) {
				p.setLocation(p.getX() + dx, p.getY() + dy);
				// Shift constrains the point to a line through the press location. Corners 0 and 7
				// use the original diagonal angle atan2(h, w), corners 2 and 5 the other diagonal
				// atan2(h, -w), edges 1 and 6 the vertical and edges 3 and 4 the horizontal.
				if (m.isShiftDown()) {
					if (selectedHandle == 0 || selectedHandle == 7)
						MiscAWT
							.snapPoint(abstractClickLoc, p, Math.PI, Math.atan2(originalRect.getHeight(), originalRect.getWidth()));
					else
						if (selectedHandle == 1 || selectedHandle == 6)
							MiscAWT.snapPoint(abstractClickLoc, p, Math.PI, Math.PI / 2);
						else
							if (selectedHandle == 2 || selectedHandle == 5)
								MiscAWT.snapPoint(
									abstractClickLoc,
									p,
									Math.PI,
									Math.atan2(originalRect.getHeight(), -originalRect.getWidth()));
							else
								if (selectedHandle == 3 || selectedHandle == 4)
									MiscAWT.snapPoint(abstractClickLoc, p, Math.PI, 0);
				}
				// convert abstract coordinates to screen
				screen = vcp.transformToScreen(p);
				scale(p);
			} else if (mode == MODE_ROTATING || specialRotation) {
				rotate(p);
			} else if (mode == MODE_SHEARING) {
				p.setLocation(p.getX() + dx, p.getY() + dy);
				screen = vcp.transformToScreen(p);
				shear(p);
			} else
				throw new RuntimeException("Unable to recognize mode id " + mode + ", although handle #" + selectedHandle + " seemed to be selected.");
			consumed = true;
		} else if (selectedHandle != -1) {
			// On release the perspective axis lock is cleared, previews of selected images are
			// resampled, and the handle is deselected. For affine drags the recorded action is
			// performed, the scroll-pane and text-box snapshots are dropped, and rotation and
			// shear are reset so the new geometry becomes the baseline. Warp drags keep their
			// corners, since each step was already performed as a ChangeWarpAction.
			if (m.getID() == MouseEvent.MOUSE_RELEASED) {
				perspectiveDirection = DIRECTION_UNKNOWN;
				resampleImages();
				repaintHandles();
				selectedHandle = -1;
				if (!selectionIsWarpable || !imageMode) {
					commitAffineTransform();
					originals.clear();
					resetHandles();
				}
				originalRect = getSelectionRectangle(true);
				indicatedHandle = getHandle(screen);
				repaint();
			}
			// Any other event that arrives while a handle is selected is also consumed.
			consumed = true;
		} else if (e.getID() == MouseEvent.MOUSE_ENTERED || e.getID() == MouseEvent.MOUSE_MOVED) {
			int oldIndicatedHandle = indicatedHandle;
			indicatedHandle = getHandle(screen);
			// True whenever the pointer is over a handle or the hovered handle has changed. For
			// example, leaving handle 3 for empty space compares -1 with 3 and consumes once, so
			// the old highlight repaints.
			if (indicatedHandle != -1 || indicatedHandle != oldIndicatedHandle)
				consumed = true;
		} else if (e.getID() == MouseEvent.MOUSE_EXITED) {
			if (indicatedHandle != -1)
				consumed = true;
			indicatedHandle = -1;
		} else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			selectedHandle = getHandle(screen);
			if (selectedHandle != -1)
				consumed = true;
			// With the preference on, double-clicking a handle steps through the first three modes
			// using (mode+1)%3: scaling to rotating to shearing and back to scaling. From
			// perspective (3) it goes to rotating, and from warping (4) to shearing.
			if (selectedHandle != -1 && m.getClickCount() > 1 && prefs.getBoolean("doubleClickCyclesTransformHandles", false)) {
				setMode((mode + 1) % 3);
			}
			// record the drag start and the offset to the grabbed control point
			if (selectedHandle != -1) {
				// Every warp step of this drag shares the press time as its key, so the steps
				// merge into one undo entry.
				eventKey = new Long(m.getWhen());
				originalShx = shx;
				originalShy = shy;
				clickLoc.setLocation(screen);
				abstractClickLoc.setLocation(p);
				Point2D controlPoint = new Point2D.Float();
				boolean makeAffineTransform = true;
				// In warp mode only corner handles 0, 2, 5 and 7 are built, and they map to warp
				// corners newP1, newP2, newP3 and newP4.
				if (imageMode && selectionIsWarpable) {
					makeAffineTransform = false;
					if (selectedHandle == 0)
						controlPoint.setLocation(warp.newP1);
					else if (selectedHandle == 2)
						controlPoint.setLocation(warp.newP2);
					else if (selectedHandle == 5)
						controlPoint.setLocation(warp.newP3);
					else if (selectedHandle == 7)
						controlPoint.setLocation(warp.newP4);
				} else {
					if (selectedHandle == 0)
						controlPoint.setLocation(originalRect.getX(), originalRect.getY());
					else if (selectedHandle == 1)
						controlPoint.setLocation(originalRect.getX() + originalRect.getWidth() / 2.0, originalRect.getY());
					else if (selectedHandle == 2)
						controlPoint.setLocation(originalRect.getX() + originalRect.getWidth(), originalRect.getY());
					else if (selectedHandle == 3)
						controlPoint.setLocation(originalRect.getX(), originalRect.getY() + originalRect.getHeight() / 2.0);
					else if (selectedHandle == 4)
						controlPoint.setLocation(
							originalRect.getX() + originalRect.getWidth(),
							originalRect.getY() + originalRect.getHeight() / 2.0);
					else if (selectedHandle == 5)
						controlPoint.setLocation(originalRect.getX(), originalRect.getY() + originalRect.getHeight());
					else if (selectedHandle == 6)
						controlPoint.setLocation(
							originalRect.getX() + originalRect.getWidth() / 2.0,
							originalRect.getY() + originalRect.getHeight());
					else if (selectedHandle == 7)
						controlPoint.setLocation(
							originalRect.getX() + originalRect.getWidth(),
							originalRect.getY() + originalRect.getHeight());
				}
				// A LockedException while preparing the action is swallowed, so the drag still
				// proceeds; transform skips locked members anyway.
				if (makeAffineTransform) {
					try {
						initiateAffineTransform();
					} catch (LockedException le) {
					}
				}
				// Offset from the press point to the control point; see the dx field for a worked
				// example.
				dx = (float) (-p.getX() + controlPoint.getX());
				dy = (float) (-p.getY() + controlPoint.getY());
			}
		}
		// Handle polygons are in screen coordinates, so each one is repainted as a screen region.
		if (consumed) {
			for (int a = 0; a < handles.length; a++) {
				if (handles[a] == null || handles[a].isEmpty())
					continue;
				vcp.repaint(handles[a], true);
			}
			return consumed;
		} else {
			// An unconsumed event clears any highlight or selection and repaints every handle slot
			// so stale highlights disappear.
			if (indicatedHandle != -1 || selectedHandle != -1) {
				indicatedHandle = -1;
				selectedHandle = -1;
				for (int a = 0; a < handles.length; a++) {
					if (handles[a] == null)
						continue;
					vcp.repaint(handles[a], true);
				}
				return consumed;
			}
		}
		return consumed;
	}

	/**
	 * Asks each selected VisualImage to rebuild its cached preview after a drag ends.
	 */
	protected void resampleImages() {
		Object[] obj = selectionModel.getSelection();
		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualImage) {
				((VisualImage) obj[a]).resampleCachedPreview(false);
			}
		}
	}

	/**
	 * Scans in index order and returns the first non-empty handle containing the point, so where
	 * handles overlap the lower index wins. Returns -1 when no handle contains it.
	 */
	protected int getHandle(Point2D screenPoint) {
		for (int a = 0; a < handles.length; a++) {
			if (handles[a].getPointCount() > 0 && handles[a].contains(screenPoint)) {
				return a;
			}
		}
		return -1;
	}

	/**
	 * Returns null while inactive and for unselected components. Otherwise it returns the
	 * component's panel bounds grown to cover every non-empty handle plus three pixels per side,
	 * so repainting the component also clears its handles.
	 */
	public synchronized Rectangle getBounds(VisualComponent c, VisualCanvasPanel v) {
		if (!isActive())
			return null;
		Rectangle r = null;
		if (c.isSelected()) {
			r = v.getBounds(c, false);
			for (int a = 0; a < handles.length; a++) {
				if (handles[a].isEmpty())
					continue;
				Rectangle2D r2 = handles[a].getBounds();
				r2.setFrame(r2.getX() - 3, r2.getY() - 3, r2.getWidth() + 6, r2.getHeight() + 6);
				r.add(r2);
			}
			return r;
		}
		return r;
	}

	/**
	 * The point first snaps to the guides with a tolerance of pointWidth divided by magnification,
	 * which keeps the on-screen tolerance constant. The rotation is the angle change seen from the
	 * anchor between the press and the current point. Example: anchor (0,0), press (10,0), current
	 * (0,10) gives theta1=0 and theta2=pi/2, a 90-degree turn. The transform is absolute from the
	 * drag start, and transform() applies only the change since the last step.
	 */
	protected void rotate(Point2D abstractPoint) {
		VisualCanvas canvas = getCanvas();
		if (canvas != null)
			canvas.getGuides().adjustPoint(abstractPoint, (float) (VisualShapeControls.pointWidth / vcp.getMagnification()));
		double theta1 = Math.atan2(abstractClickLoc.getY() - anchor.getY(), abstractClickLoc.getX() - anchor.getX());
		double theta2 = Math.atan2(abstractPoint.getY() - anchor.getY(), abstractPoint.getX() - anchor.getX());
		theta = (float) (theta2 - theta1);
		rotatingTransform.setToRotation(theta2 - theta1, anchor.getX(), anchor.getY());
		transform(rotatingTransform);
	}

	/**
	 * Repaints each non-empty handle's bounds with a two-pixel margin.
	 */
	private void repaintHandles() {
		for (int a = 0; a < handles.length; a++) {
			if (handles[a].isEmpty())
				continue;
			Rectangle r = handles[a].getBounds();
			r.setFrame(r.getX() - 2, r.getY() - 2, r.getWidth() + 4, r.getHeight() + 4);
			vcp.getRepaintable().repaint(r);
		}
	}

	/**
	 * Clears lastTransform so the first drag step applies its full transform. It counts and then
	 * copies the unlocked components. When there are none, no action is prepared. When the
	 * selection held anything else, it is narrowed to the unlocked components, which fires the
	 * selection listener. The ChangeObjectsAction is created before the drag changes any member.
	 */
	private void initiateAffineTransform() throws LockedException {
		lastTransform = null;
		Object[] selection = vcp.getSelectionModel().getSelection();
		int i = 0;
		for (int a = 0; a < selection.length; a++) {
			if (selection[a] instanceof VisualComponent) {
				VisualComponent vc = (VisualComponent) selection[a];
				if (!vc.isLocked())
					i++;
			}
		}
		Object[] unlockedSelectedObjects = new Object[i];
		i = 0;
		for (int a = 0; a < selection.length; a++) {
			if (selection[a] instanceof VisualComponent) {
				VisualComponent vc = (VisualComponent) selection[a];
				if (!vc.isLocked())
					unlockedSelectedObjects[i++] = vc;
			}
		}
		if (i == 0) {
			affineTransformAction = null;
			return;
		}
		if (unlockedSelectedObjects.length != selection.length)
			vcp.getSelectionModel().setSelection(unlockedSelectedObjects);
		affineTransformAction = new ChangeObjectsAction(vcp.getDocumentEditor(), unlockedSelectedObjects);
	}

	/**
	 * Performs the action prepared at press through the editor's action manager; does nothing when
	 * none was prepared.
	 */
	private void commitAffineTransform() {
		if (affineTransformAction == null)
			return;
		DocumentEditor docEditor = vcp.getDocumentEditor();
		docEditor.getActionManager().perform(affineTransformAction);
	}

	AffineTransform lastTransform = null;
	/**
	 * Each drag step passes an absolute transform T measured from the drag start. Most members
	 * receive only T times the inverse of the previous step's transform, so the accumulated effect
	 * equals T. For example, steps of 30 then 50 degrees apply 30 and then 20. Scroll panes and
	 * text boxes are instead restored from a clone taken at their first step and receive T whole.
	 * Locked members are skipped.
	 */
	private void transform(AffineTransform transform) {
		repaintHandles();
		repaint();
		AffineTransform original = transform;
		transform = new AffineTransform(transform);
		if (lastTransform != null) {
			try {
				transform.concatenate(lastTransform.createInverse());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Object[] s = selectionModel.getSelection();
		for (int a = 0; a < s.length; a++)
			if (s[a] instanceof VisualMember && !((VisualMember) s[a]).isLocked()) {
				// The snapshot is keyed by the member's ID and taken on the first step of the
				// drag; later steps assign it back before the full transform is applied.
				if (s[a] instanceof VisualScrollPane || s[a] instanceof VisualTextBox) {
					VisualMember t = (VisualMember) s[a];
					Object key = new Long(t.getID());
					VisualMember k = (VisualMember) originals.get(key);
					if (k == null)
						originals.put(key, t.clone());
					else
						t.assign(k);
					((VisualMember) s[a]).transform(original);
				} else
					((VisualMember) s[a]).transform(transform);
			}
		// Stored as a copy so later changes to the caller's transform object, such as
		// rotatingTransform being reset, do not change it.
		lastTransform = (AffineTransform) original.clone();
		calculateHandleShapes(false);
		repaintHandles();
		repaint();
	}

	/**
	 * Maps a member ID, boxed as Long, to a clone taken at the start of an affine drag. It is
	 * cleared when the drag is released.
	 */
	Hashtable originals = new Hashtable();
	
	/**
	 * Does nothing without a selected handle. The point first snaps to the guides. Top and bottom
	 * middle handles (1 and 6) move only in x, left and right middle handles (3 and 4) only in y,
	 * and corners move in both.
	 */
	protected void shear(Point2D abstractPoint) {
		if (selectedHandle == -1)
			return;
		VisualCanvas canvas = getCanvas();
		if (canvas != null)
			canvas.getGuides().adjustPoint(abstractPoint, (float) (VisualShapeControls.pointWidth / vcp.getMagnification()));
		Rectangle2D original = (Rectangle2D) originalRect.clone();
		double abstractX = abstractPoint.getX();
		double abstractY = abstractPoint.getY();
		Point2D p1 = new Point2D.Float();
		Point2D oldP1 = new Point2D.Float();
		// oldP1 is the grabbed handle's position on originalRect and p1 is where the drag puts it.
		if (selectedHandle == 0) {
			oldP1.setLocation(original.getX(), original.getY());
			p1.setLocation(abstractX, abstractY);
		} else
			if (selectedHandle == 1) {
				oldP1.setLocation(original.getX() + original.getWidth() / 2.0, original.getY());
				p1.setLocation(abstractX, original.getY());
			} else
				if (selectedHandle == 2) {

					oldP1.setLocation(original.getX() + original.getWidth(), original.getY());
					p1.setLocation(abstractX, abstractY);
				} else
					if (selectedHandle == 3) {
						oldP1.setLocation(original.getX(), original.getY() + original.getHeight() / 2);
						p1.setLocation(original.getX(), abstractY);
					} else
						if (selectedHandle == 4) {
							oldP1.setLocation(
								original.getX() + original.getWidth(),
								original.getY() + original.getHeight() / 2);
							p1.setLocation(original.getX() + original.getWidth(), abstractY);
						} else
							if (selectedHandle == 5) {
								oldP1.setLocation(original.getX(), original.getY() + original.getHeight());
								p1.setLocation(abstractX, abstractY);
							} else
								if (selectedHandle == 6) {
									oldP1.setLocation(
										original.getX() + original.getWidth() / 2.0,
										original.getY() + original.getHeight());
									p1.setLocation(abstractX, original.getY() + original.getHeight());
								} else {
									oldP1.setLocation(
										original.getX() + original.getWidth(),
										original.getY() + original.getHeight());
									p1.setLocation(abstractX, abstractY);
								}
		double oldX1 = oldP1.getX();
		double oldY1 = oldP1.getY();
		double newX1 = p1.getX();
		double newY1 = p1.getY();
		double tx = anchor.getX();
		double ty = anchor.getY();
		// The shear factors are displacement divided by distance from the anchor. Example: anchor
		// (50,50) and top middle handle (50,0) dragged to x=60 give shx = 10/(0-50) = -0.2. The
		// shear about the anchor then maps (50,0) to (50 + -0.2*(0-50), 0) = (60,0).
		shx = (float) ((newX1 - oldX1) / (oldY1 - ty));
		shy = (float) ((newY1 - oldY1) / (oldX1 - tx));
		// The divisions above can yield infinity or NaN when the handle lies level with the
		// anchor, for example 0/0 for shy in the top-middle example. These checks must come after
		// the divisions to overwrite such values with zero.
		if (oldY1 == ty)
			shx = 0.0f;
		if (oldX1 == tx)
			shy = 0.0f;
		setToShear(shearingTransform, shx, shy, anchor.getX(), anchor.getY());
		transform(shearingTransform);
	}

	protected VisualCanvas getCanvas() {
		return vcp.getCanvas();
	}

	/*
	 * if selectedHandle is -1, does nothing.
	 *
	 */
	protected void scale(Point2D abstractPoint) {
		// The point snaps to the guides before the selected-handle check, so a call without a
		// handle still adjusts the point.
		VisualCanvas canvas = getCanvas();
		if (canvas != null)
			canvas.getGuides().adjustPoint(abstractPoint, (float) (VisualShapeControls.pointWidth / vcp.getMagnification()));
		if (selectedHandle == -1)
			return;
		Rectangle2D original = (Rectangle2D) originalRect.clone();
		double abstractX = abstractPoint.getX();
		double abstractY = abstractPoint.getY();
		// The new rectangle starts as a zero-size rectangle at the dragged point and grows to
		// include the fixed opposite corner or edge, so it stays normalized whatever the drag
		// direction. Example: original (0,0,100,50) with handle 7 dragged to (120,80) gives
		// (0,0,120,80).
		Rectangle2D newRect = new Rectangle2D.Float((float) abstractX, (float) abstractY, 0.0f, 0.0f);
		// Middle handles pin their free coordinate to the center line so only one dimension
		// changes.
		if (selectedHandle == 1 || selectedHandle == 6) {
			newRect.setRect(original.getX() + original.getWidth() / 2.0, abstractY, 0, 0);
		}
		if (selectedHandle == 3 || selectedHandle == 4) {
			newRect.setRect(abstractX, original.getY() + original.getHeight() / 2, 0, 0);
		}
		// Handle 0 dragged to (110,60) on (0,0,100,50) gives newRect (100,50,10,10), and both flip
		// flags below are set.
		if (selectedHandle == 0)
			newRect.add(original.getX() + original.getWidth(), original.getY() + original.getHeight());
		else
			if (selectedHandle == 1) {
				newRect.add(original.getX(), original.getY() + original.getHeight());
				newRect.add(original.getX() + original.getWidth(), original.getY() + original.getHeight());
			} else
				if (selectedHandle == 2) {
					newRect.add(original.getX(), original.getY() + original.getHeight());
				} else
					if (selectedHandle == 3) {
						newRect.add(original.getX() + original.getWidth(), original.getY());
						newRect.add(original.getX() + original.getWidth(), original.getY() + original.getHeight());
					} else
						if (selectedHandle == 4) {
							newRect.add(original.getX(), original.getY());
							newRect.add(original.getX(), original.getY() + original.getHeight());
						} else
							if (selectedHandle == 5) {
								newRect.add(original.getX() + original.getWidth(), original.getY());
							} else
								if (selectedHandle == 6) {
									newRect.add(original.getX(), original.getY());
									newRect.add(original.getX() + original.getWidth(), original.getY());
								} else
									if (selectedHandle == 7) {
										newRect.add(original.getX(), original.getY());
									}
		// A flip is detected when the dragged point passes the opposite edge of the original
		// bounds.
		hasFlippedHorizontal = false;
		if (selectedHandle == 0 || selectedHandle == 3 || selectedHandle == 5) {
			if (abstractPoint.getX() > original.getX() + original.getWidth())
				hasFlippedHorizontal = true;
		} else
			if (selectedHandle == 2 || selectedHandle == 4 || selectedHandle == 7) {
				if (abstractPoint.getX() < original.getX())
					hasFlippedHorizontal = true;
			}
		hasFlippedVertical = false;
		if (selectedHandle == 0 || selectedHandle == 1 || selectedHandle == 2) {
			if (abstractPoint.getY() > original.getY() + original.getHeight())
				hasFlippedVertical = true;
		} else
			if (selectedHandle == 5 || selectedHandle == 6 || selectedHandle == 7) {
				if (abstractPoint.getY() < original.getY())
					hasFlippedVertical = true;
			}
		// When the canvas constrains its children, the new rectangle is clipped to the canvas
		// bounds.
		if (canvas.isConstrainingChildren()) {
			Rectangle2D t = new Rectangle2D.Float();
			Rectangle2D.intersect(canvas.getBounds(), newRect, t);
			newRect = t;
		}
		// Three reference corners of the original (top-left, bottom-right and top-right) map to
		// the matching corners of the new rectangle, and createTransform builds the affine map
		// from those three point pairs.
		double oldX1 = original.getX();
		double oldY1 = original.getY();
		double oldX2 = original.getX() + original.getWidth();
		double oldY2 = original.getY() + original.getHeight();
		double oldX3 = original.getX() + original.getWidth();
		double oldY3 = original.getY();
		double leftEdge = newRect.getX();
		double rightEdge = newRect.getX() + newRect.getWidth();
		// Swapping the edges mirrors the content. In the handle-0 example the left edge becomes
		// 110 and the right 100, so old x=0 maps to 110 and old x=100 to 100. When flipping is not
		// supported, the flags still affect cursors and colors but the rectangle only resizes.
		if (isFlippingSupported() && hasFlippedHorizontal) {
			double t = rightEdge;
			rightEdge = leftEdge;
			leftEdge = t;
		}
		double topEdge = newRect.getY();
		double bottomEdge = newRect.getY() + newRect.getHeight();
		if (isFlippingSupported() && hasFlippedVertical) {
			double t = bottomEdge;
			bottomEdge = topEdge;
			topEdge = t;
		}
		double newX1 = leftEdge;
		double newY1 = topEdge;
		double newX2 = rightEdge;
		double newY2 = bottomEdge;
		double newX3 = rightEdge;
		double newY3 = topEdge;
		Point2D oldP1 = new Point2D.Double(oldX1, oldY1);
		Point2D oldP2 = new Point2D.Double(oldX2, oldY2);
		Point2D oldP3 = new Point2D.Double(oldX3, oldY3);
		Point2D newP1 = new Point2D.Double(newX1, newY1);
		Point2D newP2 = new Point2D.Double(newX2, newY2);
		Point2D newP3 = new Point2D.Double(newX3, newY3);
		// just in case the rectangle perhaps had
		// an empty face or corner.
		if (newP1.distance(newP3) < 1) {
			// A top edge shorter than one unit is widened by half a unit each way, and the next
			// block does the same for a right edge shorter than one unit, so the three target
			// points do not coincide.
			newP1.setLocation(newP1.getX() - 0.5, newP1.getY());
			newP2.setLocation(newP2.getX() + 0.5, newP2.getY());
			newP3.setLocation(newP3.getX() + 0.5, newP3.getY());
		}
		if (newP2.distance(newP3) < 1) {
			newP1.setLocation(newP1.getX(), newP1.getY() - 0.5);
			newP2.setLocation(newP2.getX(), newP2.getY() + 0.5);
			newP3.setLocation(newP3.getX(), newP3.getY() - 0.5);
		}
		// Any RuntimeException from building or applying the map skips this drag step, after a
		// message is printed and the error is reported once.
		try {
			AffineTransform newScalingTransform =
				AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
			transform(newScalingTransform);
		} catch (RuntimeException e) {
			System.err.println(
				"The following error occured while trying to scale the selection.  It is probably the result of trying to scale an object to have no width or no height; it is not a serious problem unless you experience trouble scaling.");
			ErrorManager.printOnce(e);
		}
	}

	/**
	 * When false, scale never swaps edges, so crossing the opposite edge only resizes the
	 * rectangle.
	 */
	private boolean flippingSupported = true;
	
	public void setFlippingSupported(boolean b) {this.flippingSupported = b;}

	public boolean isFlippingSupported() {return this.flippingSupported;}
	
	/**
	 * Shared identity used when no inverse transform applies.
	 */
	private Transform identityTransform2 = new Transform(new AffineTransform());

	/**
	 * When true, corner handles are built with zero arm length and middle handles with about half
	 * their normal length; see calculateHandleShapes.
	 */
	private boolean usingSquares;

	/**
	 * Shared scratch shapes; makeDot and makeSquare synchronize on them.
	 */
	private static Ellipse2D.Float ellipse = new Ellipse2D.Float();
	private static Rectangle2D square = new Rectangle2D.Float();

	/**
	 * Unions the bounds of every visible selected member for which the panel draws handles. Each
	 * outline is mapped by the member's own transform and then by the chosen transform. Returns
	 * null when the selection is null or no member qualifies. As a side effect it sets
	 * selectionIsWarpable.
	 */
	protected Rectangle2D getSelectionRectangle(boolean applyInverseOfCurrentTransform) {
		Object[] s = selectionModel.getSelection();
		if (s == null)
			return null;
		// With applyInverseOfCurrentTransform, the bounds describe the geometry before the drag in
		// progress; when the inverse is missing, the identity is used.
		Transform transform = null;
		if (applyInverseOfCurrentTransform)
			transform = getTransformInverse();
		else
			transform = identityTransform2;
		if (transform == null)
			transform = identityTransform2;
		Rectangle2D r = null;
		int ctr = 0;
		GeneralPath g = new GeneralPath();
		// Any non-VisualMember in the selection makes it unwarpable.
		boolean allImages = true;
		for (int a = 0; a < s.length; a++) {
			if (!(s[a] instanceof VisualMember))
				allImages = false;
			if (s[a] instanceof VisualMember) {
				VisualMember m = (VisualMember) s[a];
				if (!m.isVisible() || !vcp.isDrawingHandles(m))
					continue;
				Rectangle2D bounds;
				// With SHOW_UNCLIPPED_SPACE off, a clipped member contributes the bounds of its
				// outline intersected with its clip, mapped by its own transform.
				if (!SHOW_UNCLIPPED_SPACE) {
					Shape clipping = m.getClipping();
					if (clipping == null) {
						g.reset();
						Shape s2 = m.getTransform().createTransformedShape(m.getMemberOutline());
						g.append(transform.transform(s2.getPathIterator(null, 0.10f)), false);
						bounds = g.getBounds2D();
					} else {
						Area area = new Area(m.getMemberOutline());
						area.intersect(new Area(clipping));
						area.transform(m.getTransform());
						bounds = area.getBounds();
					}
				} else {
					Shape s2 = m.getTransform().createTransformedShape(m.getMemberOutline());
					g.reset();
					g.append(transform.transform(s2.getPathIterator(null, 0.10f)), false);
					bounds = g.getBounds2D();
				}
				// The first qualifying member's bounds become the union object, and later bounds
				// are added to it.
				if (ctr == 0) {
					r = bounds;
				} else
					r.add(bounds);
				ctr++;
			}
		}
		selectionIsWarpable = allImages;
		return r;
	}

	/**
	 * Same shape as setToShear but always returns a new transform. NaN factors, such as those from
	 * 0/0, become zero.
	 */
	public static AffineTransform getShearTransform(double shx, double shy, double tx, double ty) {
		if (Double.isNaN(shx))
			shx = 0.0;
		if (Double.isNaN(shy))
			shy = 0.0;

		AffineTransform shear = new AffineTransform();
		shear.translate(tx, ty);
		shear.shear(shx, shy);
		shear.translate(-tx, -ty);
		return shear;
	}
	
	/**
	 * Rebuilds the handle polygons in screen coordinates. canRecalculateAnchor=false keeps the
	 * anchor and insets fixed; drag steps and paint use false, so the handles follow the geometry
	 * in progress.
	 */
	public void calculateHandleShapes(boolean canRecalculateAnchor) {
		// Emptying every handle makes hit-tests and painting find nothing.
		if (originalRect == null || docEditor.getSelectionModel().getSelection().length == 0 || !isActive()) {
			for (int a = 0; a < handles.length; a++)
				handles[a].reset();
			return;
		}
		// This local flag is always false, so a rotation-handle drag in scaling mode takes the
		// scaling branch here.
		boolean isRotatingAnyway = false;
		if (mode == MODE_ROTATING || isRotatingAnyway) {
			originalRect = getSelectionRectangle(true);
			// The anchor moves to the center of the untransformed bounds, mapped through the
			// current rotation, and the rotation is rebuilt about that point with the same theta.
			if (canRecalculateAnchor && originalRect != null) {
				anchor.setLocation(originalRect.getCenterX(), originalRect.getCenterY());
				rotatingTransform.transform(anchor, anchor);
				rotatingTransform.setToRotation(theta, anchor.getX(), anchor.getY());
			}
		} else if (mode == MODE_SHEARING) {
			originalRect = getSelectionRectangle(true);
		} else if (mode == MODE_SCALING) {
			if (canRecalculateAnchor)
				originalRect = getSelectionRectangle(true);
			if (originalRect == null)
				return;
		}
		if (originalRect == null)
			return;
		// The padded rectangle is built from the untransformed bounds and then mapped by the
		// current transform, so the handles sit on the rotated, sheared or warped outline.
		Rectangle2D r = getPaddedRectangle(getSelectionRectangle(true));
		if (r == null)
			return;
		// The four insets are the gaps between originalRect and the padded rectangle on each side.
		if (canRecalculateAnchor)
			insets = new Insets2D(originalRect.getY() - r.getY(), originalRect.getX() - r.getX(), (r.getY() + r.getHeight()) - originalRect.getY() - originalRect.getHeight(), (r.getX() + r.getWidth()) - originalRect.getX() - originalRect.getWidth());
		Point2D upperLeft = new Point2D.Double(r.getX(), r.getY());
		Point2D upperRight = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
		Point2D lowerRight = new Point2D.Double(r.getX() + r.getWidth(), r.getY() + r.getHeight());
		Point2D lowerLeft = new Point2D.Double(r.getX(), r.getY() + r.getHeight());
		// For a warp, the unwarped corners are used here, and the warp transform below moves them
		// to the warped positions.
		if (imageMode && selectionIsWarpable) {
			warp.prep();
			upperLeft.setLocation(warp.oldP1);
			upperRight.setLocation(warp.oldP2);
			lowerLeft.setLocation(warp.oldP3);
			lowerRight.setLocation(warp.oldP4);
		}
		// Each corner is mapped separately, so the screen shape can be any quadrilateral and the
		// handles follow its edges.
		Transform t = getTransform();
		if (t != null) {
			t.transform(upperLeft, upperLeft);
			t.transform(upperRight, upperRight);
			t.transform(lowerRight, lowerRight);
			t.transform(lowerLeft, lowerLeft);
		}
		upperLeft = vcp.transformToScreen(upperLeft);
		lowerRight = vcp.transformToScreen(lowerRight);
		lowerLeft = vcp.transformToScreen(lowerLeft);
		upperRight = vcp.transformToScreen(upperRight);
		calculateHandleShapes(upperLeft, upperRight, lowerRight, lowerLeft);
	}

	public static Point2D midpoint(Point2D a, Point2D b) {
		return new Point2D.Double((a.getX() + b.getX()) / 2.0, (a.getY() + b.getY()) / 2.0);
	}

	/**
	 * Switches between the L-shaped handles and the square-style variant.
	 */
	public void setUsingSquares(boolean b) {
		usingSquares = b;
	}

	public boolean isUsingSquares() {
		return usingSquares;
	}

	
	/**
	 * Builds the handle outlines in screen coordinates
	 * from the four corners of the selection.
	 * Middle handles are shrunk, or left out, when the
	 * sides are too short for them.  In warp mode only
	 * square corner handles are made.
	 */
	protected void calculateHandleShapes(Point2D upperLeft, Point2D upperRight, Point2D lowerRight, Point2D lowerLeft) {
		// Clears every slot so handles not built below stay empty.
		for (int a = 0; a < handles.length; a++) {
			handles[a].reset();
		}
		Point2D upperMiddle = midpoint(upperLeft, upperRight);
		Point2D lowerMiddle = midpoint(lowerLeft, lowerRight);
		Point2D leftMiddle = midpoint(upperLeft, lowerLeft);
		Point2D rightMiddle = midpoint(upperRight, lowerRight);
		Point2D topmostMiddle = null;
		// The rotation handle sits 15 pixels beyond the top middle point along the direction from
		// the lower middle to the upper middle, so it stays outside the top edge when the
		// selection is rotated or flipped.
		if (mode == MODE_SCALING && includeRotationHandle) {
			topmostMiddle = midpoint(upperLeft, upperRight);
			float angle = (float) Math.atan2(upperMiddle.getY() - lowerMiddle.getY(), upperMiddle.getX() - lowerMiddle.getX());
			topmostMiddle.setLocation(
					topmostMiddle.getX() + 15 * Math.cos(angle),
					topmostMiddle.getY() + 15 * Math.sin(angle));
		}
		
		// controlSize is scaled down by ten and offset. For example, 10 gives 7 and 25 gives
		// (int)(2.5+6.5) = 9.
		handleWidth = (int) (prefs.getFloat("controlSize", 10.0f) / 10.0f + 6.5f);
		handleHeight = (int) (prefs.getFloat("controlSize", 10.0f) / 10.0f + 6.5f);
		
		int oldHandleWidth = -1;
		boolean inWarpMode = selectionIsWarpable && imageMode;
		// A warp gets only four squares centered on the corners, each handleWidth across.
		if (inWarpMode) {
			double diameter = handleWidth;
			handles[0] = makeSquare(handles[0], upperLeft.getX(), upperLeft.getY(), diameter);
			handles[2] = makeSquare(handles[2], upperRight.getX(), upperRight.getY(), diameter);
			handles[5] = makeSquare(handles[5], lowerLeft.getX(), lowerLeft.getY(), diameter);
			handles[7] = makeSquare(handles[7], lowerRight.getX(), lowerRight.getY(), diameter);
			return;
		} else if (usingSquares) {
			// Square mode builds the corners with zero arm length; handleWidth is restored before
			// the middle handles are made.
			oldHandleWidth = handleWidth;
			handleWidth = 0;
		}
		double w = upperLeft.distance(upperRight);
		double h = upperLeft.distance(lowerLeft);
		// Corner arm lengths shrink so two corners on one side never meet. For example, a side of
		// 10 with a handle width of 7 fails 14 > 8, so the arm becomes 10/2 - 1 = 4.
		float horizontalWidth = handleWidth;
		if (horizontalWidth * 2 > w - 2)
			horizontalWidth = (float) Math.max(0, w / 2 - 1);
		float verticalWidth = handleWidth;
		if (verticalWidth * 2 > h - 2)
			verticalWidth = (float) Math.max(0, h / 2 - 1);
		// hAngle runs along the top edge, and vAngle runs up the right edge from lower right to
		// upper right. For an axis-aligned selection on screen, hAngle=0 and vAngle=-pi/2, so
		// adding handleHeight times v moves upward, outside the top.
		double hAngle = Math.atan2(upperRight.getY() - upperLeft.getY(), upperRight.getX() - upperLeft.getX());
		double vAngle = Math.atan2(upperRight.getY() - lowerRight.getY(), upperRight.getX() - lowerRight.getX());
		if (inWarpMode) {
			hAngle = 0;
			vAngle = - Math.PI/2;
		}
		double hCos = Math.cos(hAngle);
		double hSin = Math.sin(hAngle);
		double vSin = Math.sin(vAngle);
		double vCos = Math.cos(vAngle);
		// Handle 0 is an L hugging the corner from outside. With the corner at (0,0), both arms 7
		// and height 7 on an axis-aligned selection, it traces (0,0), (7,0), (7,-7), (-7,-7),
		// (-7,7), (0,7) and back: one arm above the top edge and one left of the left edge.
		handles[0].addPoint(upperLeft.getX(), upperLeft.getY());
		handles[0].addPoint(upperLeft.getX() + horizontalWidth * hCos, upperLeft.getY() + horizontalWidth * hSin);
		handles[0].addPoint(upperLeft.getX() + horizontalWidth * hCos + handleHeight * vCos, upperLeft.getY() + horizontalWidth * hSin + handleHeight * vSin);
		handles[0].addPoint(upperLeft.getX() - handleHeight * hCos + handleHeight * vCos, upperLeft.getY() - handleHeight * hSin + handleHeight * vSin);
		handles[0].addPoint(upperLeft.getX() - handleHeight * hCos - verticalWidth * vCos, upperLeft.getY() - handleHeight * hSin - verticalWidth * vSin);
		handles[0].addPoint(upperLeft.getX() - verticalWidth * vCos, upperLeft.getY() - verticalWidth * vSin);
		handles[0].addPoint(upperLeft.getX(), upperLeft.getY());
		// Handle 2 mirrors handle 0 along the top edge: its top arm points back toward the left
		// and its outer side lies to the right.
		handles[2].addPoint(upperRight.getX(), upperRight.getY());
		handles[2].addPoint(upperRight.getX() - horizontalWidth * hCos, upperRight.getY() - horizontalWidth * hSin);
		handles[2].addPoint(upperRight.getX() - horizontalWidth * hCos + handleHeight * vCos, upperRight.getY() - horizontalWidth * hSin + handleHeight * vSin);
		handles[2].addPoint(upperRight.getX() + handleHeight * hCos + handleHeight * vCos, upperRight.getY() + handleHeight * hSin + handleHeight * vSin);
		handles[2].addPoint(upperRight.getX() + handleHeight * hCos - verticalWidth * vCos, upperRight.getY() + handleHeight * hSin - verticalWidth * vSin);
		handles[2].addPoint(upperRight.getX() - verticalWidth * vCos, upperRight.getY() - verticalWidth * vSin);
		handles[2].addPoint(upperRight.getX(), upperRight.getY());
		// Handle 5 is handle 0 reflected across the selection: it lies below the bottom edge and
		// left of the left edge.
		handles[5].addPoint(lowerLeft.getX(), lowerLeft.getY());
		handles[5].addPoint(lowerLeft.getX() + horizontalWidth * hCos, lowerLeft.getY() + horizontalWidth * hSin);
		handles[5].addPoint(lowerLeft.getX() + horizontalWidth * hCos - handleHeight * vCos, lowerLeft.getY() + horizontalWidth * hSin - handleHeight * vSin);
		handles[5].addPoint(lowerLeft.getX() - handleHeight * hCos - handleHeight * vCos, lowerLeft.getY() - handleHeight * hSin - handleHeight * vSin);
		handles[5].addPoint(lowerLeft.getX() - handleHeight * hCos + verticalWidth * vCos, lowerLeft.getY() - handleHeight * hSin + verticalWidth * vSin);
		handles[5].addPoint(lowerLeft.getX() + verticalWidth * vCos, lowerLeft.getY() + verticalWidth * vSin);
		handles[5].addPoint(lowerLeft.getX(), lowerLeft.getY());
		// Handle 7 lies below the bottom edge and right of the right edge.
		handles[7].addPoint(lowerRight.getX(), lowerRight.getY());
		handles[7].addPoint(lowerRight.getX() - horizontalWidth * hCos, lowerRight.getY() - horizontalWidth * hSin);
		handles[7].addPoint(lowerRight.getX() - horizontalWidth * hCos - handleHeight * vCos, lowerRight.getY() - horizontalWidth * hSin - handleHeight * vSin);
		handles[7].addPoint(lowerRight.getX() + handleHeight * hCos - handleHeight * vCos, lowerRight.getY() + handleHeight * hSin - handleHeight * vSin);
		handles[7].addPoint(lowerRight.getX() + handleHeight * hCos + verticalWidth * vCos, lowerRight.getY() + handleHeight * hSin + verticalWidth * vSin);
		handles[7].addPoint(lowerRight.getX() + verticalWidth * vCos, lowerRight.getY() + verticalWidth * vSin);
		handles[7].addPoint(lowerRight.getX(), lowerRight.getY());
		if (inWarpMode)
			return;
		// Restores the width that square mode zeroed for the corners.
		if (usingSquares)
			handleWidth = oldHandleWidth;
		// Middle handles appear only when the side is longer than two handle widths. Their
		// half-length shrinks if it would reach the corners, and they are left out at half a unit
		// or less. Example: side 30 with width 7 gives (30-14)/2 - 2 = 6, so handles 1 and 6 are
		// 12 pixels long.
		if (w > 2 * handleWidth) {
			if (usingSquares)
				horizontalWidth = (handleWidth + .5f) / 2f;
			else
				horizontalWidth = handleWidth;
			// modify size of handles if they cross rectangle halfway
			if ((w - 2 * handleWidth) / 2 - 2 < handleWidth)
				horizontalWidth = (float) Math.max(0, (w - 2 * handleWidth) / 2 - 2);
			if (horizontalWidth > .5) {
				handles[1].addPoint(upperMiddle.getX() + horizontalWidth * hCos, upperMiddle.getY() + horizontalWidth * hSin);
				handles[1].addPoint(upperMiddle.getX() - horizontalWidth * hCos, upperMiddle.getY() - horizontalWidth * hSin);
				handles[1].addPoint(upperMiddle.getX() - horizontalWidth * hCos + handleHeight * vCos, upperMiddle.getY() - horizontalWidth * hSin + handleHeight * vSin);
				handles[1].addPoint(upperMiddle.getX() +horizontalWidth * hCos + handleHeight * vCos, upperMiddle.getY() + horizontalWidth * hSin + handleHeight * vSin);
				handles[1].addPoint(upperMiddle.getX() + horizontalWidth * hCos, upperMiddle.getY() + horizontalWidth * hSin);
				// The rotation handle is the same rectangle as handle 1, centered on the point
				// above the top edge.
				if (includeRotationHandle && mode == MODE_SCALING) {
					handles[8].addPoint(topmostMiddle.getX() + horizontalWidth * hCos, topmostMiddle.getY() + horizontalWidth * hSin);
					handles[8].addPoint(topmostMiddle.getX() - horizontalWidth * hCos, topmostMiddle.getY() - horizontalWidth * hSin);
					handles[8].addPoint(topmostMiddle.getX() - horizontalWidth * hCos + handleHeight * vCos, topmostMiddle.getY() - horizontalWidth * hSin + handleHeight * vSin);
					handles[8].addPoint(topmostMiddle.getX() + horizontalWidth * hCos + handleHeight * vCos, topmostMiddle.getY() + horizontalWidth * hSin + handleHeight * vSin);
					handles[8].addPoint(topmostMiddle.getX() + horizontalWidth * hCos, topmostMiddle.getY() + horizontalWidth * hSin);
				}
				// Handle 6 is handle 1's rectangle placed below the bottom edge, offset outward by
				// minus handleHeight along the vertical direction.
				handles[6].addPoint(lowerMiddle.getX() + horizontalWidth * hCos, lowerMiddle.getY() + horizontalWidth * hSin);
				handles[6].addPoint(lowerMiddle.getX() - horizontalWidth * hCos, lowerMiddle.getY() - horizontalWidth * hSin);
				handles[6].addPoint(lowerMiddle.getX() - horizontalWidth * hCos - handleHeight * vCos, lowerMiddle.getY() - horizontalWidth * hSin - handleHeight * vSin);
				handles[6].addPoint(lowerMiddle.getX() + horizontalWidth * hCos - handleHeight * vCos, lowerMiddle.getY() + horizontalWidth * hSin - handleHeight * vSin);
				handles[6].addPoint(lowerMiddle.getX() + horizontalWidth * hCos, lowerMiddle.getY() + horizontalWidth * hSin);
			}
		}
		// Handles 3 and 4 follow the same sizing rules along the left and right edges, offset
		// outward to the left and to the right.
		if (h > 2 * handleWidth) {
			if (usingSquares)
				verticalWidth = (handleWidth + .5f) / 2f;
			else 
				verticalWidth = handleWidth;
			if ((h - 2 * handleWidth) / 2 - 2 < handleWidth)
				verticalWidth = (float) Math.max(0, (h - 2 * handleWidth) / 2 - 2);
			if (verticalWidth > 0.5) {
				handles[3].addPoint(leftMiddle.getX() + verticalWidth * vCos, leftMiddle.getY() + verticalWidth * vSin);
				handles[3].addPoint(leftMiddle.getX() - verticalWidth * vCos, leftMiddle.getY() - verticalWidth * vSin);
				handles[3].addPoint(leftMiddle.getX() - verticalWidth * vCos - handleHeight * hCos, leftMiddle.getY() - verticalWidth * vSin - handleHeight * hSin);
				handles[3].addPoint(leftMiddle.getX() + verticalWidth * vCos - handleHeight * hCos, leftMiddle.getY() + verticalWidth * vSin - handleHeight * hSin);
				handles[3].addPoint(leftMiddle.getX() + verticalWidth * vCos, leftMiddle.getY() + verticalWidth * vSin);
				handles[4].addPoint(rightMiddle.getX() + verticalWidth * vCos, rightMiddle.getY() + verticalWidth * vSin);
				handles[4].addPoint(rightMiddle.getX() - verticalWidth * vCos, rightMiddle.getY() - verticalWidth * vSin);
				handles[4].addPoint(rightMiddle.getX() - verticalWidth * vCos + handleHeight * hCos, rightMiddle.getY() - verticalWidth * vSin + handleHeight * hSin);
				handles[4].addPoint(rightMiddle.getX() + verticalWidth * vCos + handleHeight * hCos, rightMiddle.getY() + verticalWidth * vSin + handleHeight * hSin);
				handles[4].addPoint(rightMiddle.getX() + verticalWidth * vCos, rightMiddle.getY() + verticalWidth * vSin);
			}
		}
	}


	/**
	 * Appends a circle centered on (x,y) to p, creating a polygon when p is null; callers wanting
	 * only the circle must pass an empty polygon.
	 */
	public static Polygon2D makeDot(Polygon2D p, double x, double y, double diameter) {
		synchronized (ellipse) {
			if (p == null) p = new Polygon2D.Float();
			ellipse.setFrame(x - diameter/2, y - diameter/2, diameter, diameter);
			p.append(ellipse);
			return p;
		}
	}
	
	/**
	 * Appends an axis-aligned square centered on (x,y). calculateHandleShapes resets the handles
	 * first, so each warp corner holds exactly one square.
	 */
	public static Polygon2D makeSquare(Polygon2D p, double x, double y, double diameter) {
		synchronized (square) {
			if (p == null) p = new Polygon2D.Float();
			square.setFrame(x - diameter/2, y - diameter/2, diameter, diameter);
			p.append(square);
			return p;
		}
	}

	/**
	 * One drag step of a warp: snapshot the warp in a ChangeWarpAction, move the corners,
	 * recompute the perspective and perform the action. Steps sharing eventKey merge into one undo
	 * entry.
	 */
	public void warp(Point2D p, Object eventKey, boolean isShiftDown) {
		warp.prep();
		ChangeWarpAction action = null;
		try {
			action = new ChangeWarpAction(this, docEditor, warp, eventKey);
		} catch (LockedException e) {
			ErrorManager.println(e);
			throw new RuntimeException("The selected objects were locked.");
		}
		warp.warp(p, isShiftDown);
		warp.updatePerspectiveTransform();
		docEditor.getActionManager().perform(action);
	}

	/**
	 * SCREEN_SHOT holds the image rendered unwarped at screen scale, TRANSFORMED_SCREEN_SHOT the
	 * warped version built in paint, and GOOD_TRANSFORMED_SCREEN_SHOT a version produced by
	 * FilterJob. LAST_STORED_SCREEN_SHOT holds the time the warped version was made.
	 */
	private static String SCREEN_SHOT = "vtc screen shot key";
	private static String GOOD_TRANSFORMED_SCREEN_SHOT = "vtc quality transformed screen shot key";
	private static String TRANSFORMED_SCREEN_SHOT = "vtc transformed screen shot key";
	private static String LAST_STORED_SCREEN_SHOT = "vtc cached screen shot time stamp";

	/**
	 * Paints in two roles. For a selected VisualImage under a non-identity warp in image mode, it
	 * draws a cached warped screen shot in place of the image and returns true. When called with a
	 * null component, it draws the handles and returns false. Any other component returns false.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel canvasPanel, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!isActive() || !isVisible()) return false;
		if (c instanceof VisualImage && imageMode && selectionIsWarpable 
		&& !getTransform().isIdentity()
		&& vcp.getSelectionModel().contains(new Object[] {c})) { 
			try {
				VisualImage i = (VisualImage) c;
				// A FilterJob result is preferred over the one built in paint.
				BufferedImage bi2 = (BufferedImage) i.getTransientValue(GOOD_TRANSFORMED_SCREEN_SHOT);
				if (bi2 == null) {
					bi2 = (BufferedImage) i.getTransientValue(TRANSFORMED_SCREEN_SHOT);
				}
				Long time = (Long) i.getTransientValue(LAST_STORED_SCREEN_SHOT);
				// The cached shot is rebuilt when it has no time stamp, is older than the latest
				// warp change, or is missing.
				boolean shouldRepaint = time == null || time < lastWarpEvent || bi2 == null;
				if (shouldRepaint) {
					// The screen shot is sized to the image's bounds as mapped by
					// abstractTransform, in pixels.
					Rectangle r = MiscAWT.getBounds(i.getBounds(true), abstractTransform, null).getBounds();
					BufferedImage bi = (BufferedImage) i.getTransientValue(SCREEN_SHOT);
					if (bi == null) {
						bi = ImageUtilities.checkoutImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB, true);
						Graphics2D g2 = bi.createGraphics();
						// Translating by -r.x, -r.y and mapping the old bounds onto the screen
						// bounds renders the component at screen scale with its top-left at the
						// image's origin.
						AffineTransform transform = new AffineTransform();
						transform.translate(-r.x, -r.y);
						Rectangle2D oldBounds = MiscAWT.getBounds(i.getBounds(true), null, null);
						Rectangle2D newBounds = MiscAWT.getBounds(i.getBounds(true), abstractTransform, null);
						transform.concatenate(AffineTransformUtils.createTransform(oldBounds, newBounds));
						g2.setTransform(transform);
						g2.setRenderingHints(VisualComponent.qualityHints);
						c.paint(g2, false);
						i.setTransientValue(SCREEN_SHOT, bi);
					}
					// The previous warped images are returned to the ImageUtilities pool before a
					// new one is checked out.
					bi2 = (BufferedImage) i.getTransientValue(VisualTransformControls.GOOD_TRANSFORMED_SCREEN_SHOT);
					if (bi2 != null) ImageUtilities.checkinImage(bi2);
					bi2 = (BufferedImage) i.getTransientValue(VisualTransformControls.TRANSFORMED_SCREEN_SHOT);
					if (bi2 != null) ImageUtilities.checkinImage(bi2);
					// The warp op works on the screen-scale corners, and the result is stamped
					// with the current time.
					WarpImageOp op = warp.createWarpImageOp(abstractTransform);
					op.setQuality(3);
					Rectangle r2 = op.getBounds(bi);
					bi2 = op.filter(bi, ImageUtilities.checkoutAnyImage(r2.width, r2.height, BufferedImage.TYPE_INT_ARGB, true));
					i.setTransientValue(GOOD_TRANSFORMED_SCREEN_SHOT, null);
					i.setTransientValue(TRANSFORMED_SCREEN_SHOT, bi2);
					i.setTransientValue(LAST_STORED_SCREEN_SHOT, new Long(System.currentTimeMillis()));
				}
				// The warped image is drawn at the top-left of the screen-space quad, the minimum
				// x and y over the four corners truncated to int.
				Point2D upperLeft = new Point2D.Double();
				Point2D upperRight = new Point2D.Double();
				Point2D lowerLeft = new Point2D.Double();
				Point2D lowerRight = new Point2D.Double();
				upperLeft.setLocation(warp.newP1);
				upperRight.setLocation(warp.newP2);
				lowerLeft.setLocation(warp.newP3);
				lowerRight.setLocation(warp.newP4);
				upperLeft = vcp.transformToScreen(upperLeft);
				upperRight = vcp.transformToScreen(upperRight);
				lowerLeft = vcp.transformToScreen(lowerLeft);
				lowerRight = vcp.transformToScreen(lowerRight);
				// Corners are truncated to int one at a time while the minimum is taken.
				int dx = (int) upperLeft.getX();
				int dy = (int) upperLeft.getY();
				if (upperRight.getX() < dx) 
					dx = (int) upperRight.getX();
				if (lowerLeft.getX() < dx) 
					dx = (int) lowerLeft.getX();
				if (lowerRight.getX() < dx)
					dx = (int) lowerRight.getX();
				if (upperRight.getY() < dy)
					dy = (int) upperRight.getY();
				if (lowerLeft.getY() < dy)
					dy = (int) lowerLeft.getY();
				if (lowerRight.getY() < dy)
					dy = (int) lowerRight.getY();
				// The image is drawn in screen space; the hints and the abstract transform are
				// restored afterwards.
				g.setTransform(screenTransform);
				RenderingHints oldHints = VisualImage.prep(g);
				g.drawImage(bi2, dx, dy, null);
				if (oldHints != null)
					g.setRenderingHints(oldHints);
				g.setTransform(abstractTransform);
				return true;
			} catch (Exception e) {
				ErrorManager.println(e);
			}
			return false;
		}

		// draw handles instead of each selected object
		if (c == null) {
			Object[] obj = vcp.getSelectionModel().getSelection();
			for (int a=0; a<obj.length; a++)
				if (obj[a] instanceof VisualMember) {
					VisualMember m = (VisualMember) obj[a];
					Shape s = m.getOutline();
					Transform t = getTransform();
					if (t != null)
					s = t.transform(s);
				}
			// Handles are rebuilt on every paint without recalculating the anchor, so they follow
			// the drag in progress.
			calculateHandleShapes(false);
			g.setTransform(screenTransform);
			// In scaling mode the highlighted handle is mapped through the flips with the same
			// rules as getCursor.
			int relevantHandle = selectedHandle;
			if (mode == MODE_SCALING && hasFlippedVertical) {
				if (relevantHandle == 0 || relevantHandle == 1 || relevantHandle == 2)
					relevantHandle += 5;
				else
					if (relevantHandle == 5 || relevantHandle == 6 || relevantHandle == 7)
						relevantHandle -= 5;
			}
			if (mode == MODE_SCALING && hasFlippedHorizontal) {
				if (relevantHandle == 0 || relevantHandle == 5)
					relevantHandle += 2;
				else
					if (relevantHandle == 2 || relevantHandle == 7)
						relevantHandle -= 2;
					else
						if (relevantHandle == 3)
							relevantHandle = 4;
						else
							if (relevantHandle == 4)
								relevantHandle = 3;
			}
			// Antialiasing is turned off and strokes normalized while the handles are drawn; the
			// previous hints are restored afterwards.
			RenderingHints oldHints = g.getRenderingHints();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
			for (int a = 0; a < handles.length; a++) {
				if (handles[a].getPointCount() > 0) {
					Color frame;
					// The rotation handle always uses the mode's colors with a black frame.
					if (includeRotationHandle && a == handles.length - 1) {
						if (a == relevantHandle) {
							g.setColor(selectedColor[mode]);
							frame = Color.black;
						} else if (a == indicatedHandle && relevantHandle == -1) {
							g.setColor(indicatedColor[mode]);
							frame = Color.black;
						} else {
							g.setColor(normalColor[mode]);
							frame = Color.black;
						}
					} else if (imageMode || useWhiteHandles || mode >= normalColor.length) {
						if (a == relevantHandle) {
							g.setColor(Color.black);
							frame = Color.white;
						} else if (a == indicatedHandle && relevantHandle == -1) {
							g.setColor(Color.lightGray);
							frame = Color.black;
						} else {
							g.setColor(Color.white);
							frame = Color.black;
						}
					} else {
						frame = Color.black;
						if (a == relevantHandle)
							g.setColor(selectedColor[mode]);
						else
							if (a == indicatedHandle && relevantHandle == -1)
								g.setColor(indicatedColor[mode]);
							else
								g.setColor(normalColor[mode]);
					}
					g.fill(handles[a]);
					g.setColor(frame);
					g.draw(handles[a]);
				}
			}
			g.setRenderingHints(oldHints);
			g.setTransform(abstractTransform);
			return false;
		} else
			return false; 
	}

	public void eventWasConsumed(AWTEvent e) {
	}
	/**
	 * The single warp for this controller, with null corners until prep or assignRectangle runs.
	 */
	Warp warp = new Warp();
	/**
	 * Time of the most recent warp change. paint compares cached shots against it, and FilterJob
	 * discards results that started before it.
	 */
	long lastWarpEvent = 0;

	/**
	 * Shared identity used by createWarpImageOp when no abstract transform is given.
	 */
	private static AffineTransform identityTransform = new AffineTransform();
	
	/**
	 * The four corners of an unwarped rectangle and their warped positions, in abstract
	 * coordinates. assignRectangle orders them top-left, top-right, bottom-left, bottom-right. As
	 * an inner class, it reads and writes the outer mode, selectedHandle, warpTransform,
	 * perspectiveDirection and lastWarpEvent. updatePerspectiveTransform turns the corners into
	 * warpTransform and pushes a pending op to each selected image.
	 */
	class Warp implements Serializable, Assignable {
		static final long serialVersionUID = 245812L;
		/**
		 * Scratch path for contains; transient, so it is rebuilt lazily after deserialization.
		 */
		private transient GeneralPath shape;
		/**
		 * The corners of the unwarped
		 * rectangular bounds.
		 */
		Point2D oldP1;
		Point2D oldP2;
		Point2D oldP3;
		Point2D oldP4;
		/**
		 * The corners after warping.
		 */
		Point2D newP1;
		Point2D newP2;
		Point2D newP3;
		Point2D newP4;

		/**
		 * The path visits P1, P2, P4, P3 because P3 is bottom-left and P4 bottom-right, so the
		 * route goes around the quad's perimeter rather than across it. The corners must already
		 * be set.
		 */
		public boolean contains(Point2D p) {
			if (shape == null)
				shape = new GeneralPath();
			shape.reset();
			shape.moveTo((float) newP1.getX(), (float) newP1.getY());
			shape.lineTo((float) newP2.getX(), (float) newP2.getY());
			shape.lineTo((float) newP4.getX(), (float) newP4.getY());
			shape.lineTo((float) newP3.getX(), (float) newP3.getY());
			shape.lineTo((float) newP1.getX(), (float) newP1.getY());
			shape.closePath();
			return shape.contains(p);
		}

		/**
		 * Reads the eight corners in the same fixed order writeObject writes them; the two methods
		 * must stay in step.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			oldP1 = (Point2D) in.readObject();
			oldP2 = (Point2D) in.readObject();
			oldP3 = (Point2D) in.readObject();
			oldP4 = (Point2D) in.readObject();
			newP1 = (Point2D) in.readObject();
			newP2 = (Point2D) in.readObject();
			newP3 = (Point2D) in.readObject();
			newP4 = (Point2D) in.readObject();
		}

		/**
		 * Only the eight corner points are written; the scratch shape is skipped.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeObject(oldP1);
			out.writeObject(oldP2);
			out.writeObject(oldP3);
			out.writeObject(oldP4);
			out.writeObject(newP1);
			out.writeObject(newP2);
			out.writeObject(newP3);
			out.writeObject(newP4);
		}

		/**
		 * Deep copy through the copy constructor, which clones each point.
		 */
		public Object clone() {
			return new Warp(this);
		}

		public Warp() {
		}

		public Warp(Warp w) {
			assign(w);
		}

		/**
		 * Copies clones of all eight points, so later edits to either warp do not affect the
		 * other. Throws IllegalArgumentException for anything that is not a Warp, and requires the
		 * source's corners to be set.
		 */
		public void assign(Object obj) {
			if (!(obj instanceof Warp))
				throw new IllegalArgumentException("Was expecting a warp object; not " + obj.getClass().getName());
			Warp w = (Warp) obj;
			oldP1 = (Point2D) w.oldP1.clone();
			oldP2 = (Point2D) w.oldP2.clone();
			oldP3 = (Point2D) w.oldP3.clone();
			oldP4 = (Point2D) w.oldP4.clone();
			newP1 = (Point2D) w.newP1.clone();
			newP2 = (Point2D) w.newP2.clone();
			newP3 = (Point2D) w.newP3.clone();
			newP4 = (Point2D) w.newP4.clone();
		}

		/**
		 * Both the old and the new corners are
		 * transformed by abstractTransform (the identity
		 * if null) and moved to the origin before the
		 * op is built.
		 */
		public WarpImageOp createWarpImageOp(AffineTransform abstractTransform) {
			if (abstractTransform == null)
				abstractTransform = identityTransform;
			// Each quad is shifted so its own minimum x and y sit at the origin. For example,
			// corners mapped to (100,50), (300,50), (100,150) and (300,150) become (0,0), (200,0),
			// (0,100) and (200,100).
			Point2D p1 = abstractTransform.transform(oldP1, null);
			Point2D p2 = abstractTransform.transform(oldP2, null);
			Point2D p3 = abstractTransform.transform(oldP3, null);
			Point2D p4 = abstractTransform.transform(oldP4, null);
			double minX = p1.getX();
			double minY = p1.getY();
			if (p2.getX() < minX) minX = p2.getX();
			if (p3.getX() < minX) minX = p3.getX();
			if (p4.getX() < minX) minX = p4.getX();
			if (p2.getY() < minY) minY = p2.getY();
			if (p3.getY() < minY) minY = p3.getY();
			if (p4.getY() < minY) minY = p4.getY();
			
			// The old quad is shifted by its own minimum; the new quad below is shifted separately
			// by its own minimum.
			p1.setLocation(p1.getX() - minX, p1.getY() - minY);
			p2.setLocation(p2.getX() - minX, p2.getY() - minY);
			p3.setLocation(p3.getX() - minX, p3.getY() - minY);
			p4.setLocation(p4.getX() - minX, p4.getY() - minY);
			
			Point2D np1 = abstractTransform.transform(newP1, null);
			Point2D np2 = abstractTransform.transform(newP2, null);
			Point2D np3 = abstractTransform.transform(newP3, null);
			Point2D np4 = abstractTransform.transform(newP4, null);
			minX = np1.getX();
			minY = np1.getY();
			if (np2.getX() < minX) minX = np2.getX();
			if (np3.getX() < minX) minX = np3.getX();
			if (np4.getX() < minX) minX = np4.getX();
			if (np2.getY() < minY) minY = np2.getY();
			if (np3.getY() < minY) minY = np3.getY();
			if (np4.getY() < minY) minY = np4.getY();

			np1.setLocation(np1.getX() - minX, np1.getY() - minY);
			np2.setLocation(np2.getX() - minX, np2.getY() - minY);
			np3.setLocation(np3.getX() - minX, np3.getY() - minY);
			np4.setLocation(np4.getX() - minX, np4.getY() - minY);
			
			// The quad-to-quad mapping runs from the warped corners back to the unwarped ones, the
			// reverse of getPerspectiveTransform.
			PerspectiveTransform pt =
				PerspectiveTransform.getQuadToQuad(
					np1.getX(),
					np1.getY(),
					np2.getX(),
					np2.getY(),
					np3.getX(),
					np3.getY(),
					np4.getX(),
					np4.getY(),
					p1.getX(),
					p1.getY(),
					p2.getX(),
					p2.getY(),
					p3.getX(),
					p3.getY(),
					p4.getX(),
					p4.getY());
			try {
				return new WarpImageOp(pt);
			} catch (RuntimeException e) {
				// Both normalized quads are printed before the exception is rethrown.
				System.err.println(p1 + " " + p2 + " " + p3 + " " + p4);
				System.err.println(np1 + " " + np2 + " " + np3 + " " + np4);
				throw e;
			}
		}

		/**
		 * Prepares the corners from the selection if needed, moves all four warped corners by the
		 * same offset and recomputes the perspective; always returns true.
		 */
		public boolean translate(double dx, double dy) {
			if (!ready()) prep();
			translate(newP1, dx, dy);
			translate(newP2, dx, dy);
			translate(newP3, dx, dy);
			translate(newP4, dx, dy);
			updatePerspectiveTransform();
			return true;
		}

		public void translate(Point2D p, double dx, double dy) {
			p.setLocation(p.getX() + dx, p.getY() + dy);
		}

		/**
		 * oldP1 stands for all eight points, since assignRectangle allocates them together.
		 */
		public boolean ready() {
			if (oldP1 == null)
				return false;
			return true;
		}

		/**
		 * One drag step of a warp corner, chosen by mode. Scaling and perspective work in unwarped
		 * space and map the result forward through the warp. Rotating, shearing and free warping
		 * work directly in warped space. Afterwards the new quad is validated, and an invalid
		 * result is put back to the corners saved at the start.
		 */
		public void warp(Point2D p, boolean isShiftDown) {
			lastWarpEvent = System.currentTimeMillis();
			// Backups for putting the corners back when the new quad is rejected.
			Point2D recentNewP1 = (Point2D) this.newP1.clone();
			Point2D recentNewP2 = (Point2D) this.newP2.clone();
			Point2D recentNewP3 = (Point2D) this.newP3.clone();
			Point2D recentNewP4 = (Point2D) this.newP4.clone();
			// A point that cannot be mapped back through the warp is turned into a
			// RuntimeException.
			if (mode == MODE_SCALING || mode == MODE_ROTATING || mode == MODE_SHEARING) {
				AffineTransform affineTransform = null;
				Point2D p2 = null;
				try {
					p2 = warpTransform.inverseTransform(p, null);
				} catch (NoninvertibleTransformException e) {
					System.err.println(warpTransform);
					throw new RuntimeException(e.getMessage());
				}
				// Scaling moves the grabbed corner of the unwarped rectangle and keeps the
				// opposite corner fixed, so the warped shape keeps its distortion while it
				// resizes.
				if (mode == MODE_SCALING) {
					Point2D ap1 = (Point2D) oldP1.clone();
					Point2D ap2 = (Point2D) oldP2.clone();
					Point2D ap3 = (Point2D) oldP3.clone();
					Point2D ap4 = (Point2D) oldP4.clone();
					double x = p2.getX();
					double y = p2.getY();
					// shift-dragging snaps proportions.  Change the appropriate
					// point such that the new distance implies the same proportions.
					double oldProportion = ap1.distance(ap2) / ap1.distance(ap3);
					if (selectedHandle == 0) {
						if (isShiftDown) {
							double newWidth = ap4.getX() - x;
							double newHeight = ap4.getY() - y;
							// When the two new dimensions differ in sign, the derived ones are
							// negated so that they follow the same sign pattern.
							int multiplier = 1;
							if (newWidth * newHeight < 0)
								multiplier = -1;
							double altHeight = newWidth / oldProportion * multiplier;
							double altWidth = newHeight * oldProportion * multiplier;
							if (Math.abs(altHeight) < Math.abs(newHeight))
								y = ap4.getY() - altHeight;
							else
								x = ap4.getX() - altWidth;
						}
						// Handle 0 moves P1, the top edge's y and the left edge's x; P4 stays
						// where it was.
						ap1.setLocation(x, y);
						ap2.setLocation(ap2.getX(), y);
						ap3.setLocation(x, ap3.getY());
						ap4.setLocation(ap4.getX(), ap4.getY());
					} else if (selectedHandle == 2) {
						if (isShiftDown) {
							double newWidth = x - ap3.getX();
							double newHeight = ap3.getY() - y;
							int multiplier = 1;
							if (newWidth * newHeight < 0)
								multiplier = -1;
							double altHeight = newWidth / oldProportion * multiplier;
							double altWidth = newHeight * oldProportion * multiplier;
							if (Math.abs(altHeight) < Math.abs(newHeight))
								y = ap3.getY() - altHeight;
							else
								x = ap3.getX() + altWidth;
						}
						ap1.setLocation(ap1.getX(), y);
						ap2.setLocation(x, y);
						ap3.setLocation(ap3.getX(), ap3.getY());
						ap4.setLocation(x, ap4.getY());
					} else if (selectedHandle == 5) {
						if (isShiftDown) {
							double newWidth = ap2.getX() - x;
							double newHeight = y - ap2.getY();
							int multiplier = 1;
							if (newWidth * newHeight < 0)
								multiplier = -1;
							double altHeight = newWidth / oldProportion * multiplier;
							double altWidth = newHeight * oldProportion * multiplier;
							if (Math.abs(altHeight) < Math.abs(newHeight))
								y = ap2.getY() + altHeight;
							else
								x = ap2.getX() - altWidth;
						}
						ap1.setLocation(x, ap1.getY());
						ap2.setLocation(ap2.getX(), ap2.getY());
						ap3.setLocation(x, y);
						ap4.setLocation(ap4.getX(), y);
					} else if (selectedHandle == 7) {
						if (isShiftDown) {
							double newWidth = x - ap1.getX();
							double newHeight = y - ap1.getY();
							int multiplier = 1;
							if (newWidth * newHeight < 0)
								multiplier = -1;
							double altHeight = newWidth / oldProportion * multiplier;
							double altWidth = newHeight * oldProportion * multiplier;
							if (Math.abs(altHeight) < Math.abs(newHeight))
								y = ap1.getY() + altHeight;
							else
								x = ap1.getX() + altWidth;
						}
						ap1.setLocation(ap1.getX(), ap1.getY());
						ap2.setLocation(x, ap2.getY());
						ap3.setLocation(ap3.getX(), y);
						ap4.setLocation(x, y);
					} else
						throw new RuntimeException("Illegal handle index.");
					// The adjusted unwarped corners are mapped forward through the current warp.
					this.newP1 = warpTransform.transform(ap1, null);
					this.newP2 = warpTransform.transform(ap2, null);
					this.newP3 = warpTransform.transform(ap3, null);
					this.newP4 = warpTransform.transform(ap4, null);
				} else if (mode == MODE_ROTATING) {
					// Rotation turns all four warped corners about their average point by the
					// angle between the grabbed corner and the pointer, seen from that point.
					Point2D newP1;
					if (selectedHandle == 0)
						newP1 = this.newP1;
					else if (selectedHandle == 2)
						newP1 = this.newP2;
					else if (selectedHandle == 5)
						newP1 = this.newP3;
					else if (selectedHandle == 7)
						newP1 = this.newP4;
					else
						throw new RuntimeException("Illegal handle index.");
					Point2D center = new Point2D.Double((this.newP1.getX() + this.newP2.getX() + this.newP3.getX() + this.newP4.getX()) / 4, (this.newP1.getY() + this.newP2.getY() + this.newP3.getY() + this.newP4.getY()) / 4);
					double origTheta = Math.atan2(newP1.getY() - center.getY(), newP1.getX() - center.getX());
					double newTheta = Math.atan2(p.getY() - center.getY(), p.getX() - center.getX());
					affineTransform = AffineTransform.getRotateInstance(newTheta - origTheta, center.getX(), center.getY());
					this.newP1 = affineTransform.transform(this.newP1, null);
					this.newP2 = affineTransform.transform(this.newP2, null);
					this.newP3 = affineTransform.transform(this.newP3, null);
					this.newP4 = affineTransform.transform(this.newP4, null);
				} else if (mode == MODE_SHEARING) {
					// Shearing builds the affine map that keeps two other corners fixed and moves
					// the grabbed corner to the pointer; the fourth corner follows the map.
					if (selectedHandle == 0)
						affineTransform = AffineTransformUtils.createTransform(this.newP1, this.newP2, this.newP3, p, this.newP2, this.newP3);
					else if (selectedHandle == 2)
						affineTransform = AffineTransformUtils.createTransform(this.newP1, this.newP2, this.newP4, this.newP1, p, this.newP4);
					else if (selectedHandle == 5)
						affineTransform = AffineTransformUtils.createTransform(this.newP1, this.newP4, this.newP3, this.newP1, this.newP4, p);
					else if (selectedHandle == 7)
						affineTransform = AffineTransformUtils.createTransform(this.newP4, this.newP2, this.newP3, p, this.newP2, this.newP3);
					else
						throw new RuntimeException("Illegal handle index: " + selectedHandle);
					// All four corners go through the map, so the fixed ones come back where they
					// were.
					this.newP1 = affineTransform.transform(this.newP1, null);
					this.newP2 = affineTransform.transform(this.newP2, null);
					this.newP3 = affineTransform.transform(this.newP3, null);
					this.newP4 = affineTransform.transform(this.newP4, null);
				}
			} else if (mode == MODE_PERSPECTIVE) {
				// Perspective resets the other three corners to the unwarped rectangle. It then
				// moves the grabbed corner and its neighbour symmetrically along the locked axis,
				// which makes a trapezoid, and maps the result forward through the current warp.
				Point2D p2 = null;
				try {
					p2 = warpTransform.inverseTransform(p, null);
				} catch (NoninvertibleTransformException e) {
					System.err.println(warpTransform);
					throw new RuntimeException(e.getMessage());
				}
				Point2D ap1 = (Point2D) oldP1.clone();
				Point2D ap2 = (Point2D) oldP2.clone();
				Point2D ap3 = (Point2D) oldP3.clone();
				Point2D ap4 = (Point2D) oldP4.clone();
				// d1 and d2 are the distances from the unwarped pointer to the top edge line and
				// to the left edge line.
				if (selectedHandle == 0) {
					Line2D horizontal = new Line2D.Double(ap1, ap2);
					Line2D vertical = new Line2D.Double(ap1, ap3);
					double d1 = horizontal.ptLineDist(p2);
					double d2 = vertical.ptLineDist(p2);
					newP2.setLocation(ap2);
					newP3.setLocation(ap3);
					newP4.setLocation(ap4);
					// Once the axis is locked it stays fixed; otherwise the nearer edge line wins.
					boolean moveHorizontal = perspectiveDirection == DIRECTION_HORIZONTAL;
					if (!moveHorizontal && perspectiveDirection == DIRECTION_UNKNOWN) {
						moveHorizontal = d1 < d2;
					}
					// Example for handle 0 with P1 (0,0) and P2 (100,0) dragged to (20,10): max is
					// 49, P1 becomes (20,10) and P2 becomes (100-20, 10) = (80,10). The top edge
					// narrows by 20 at each end and drops by 10.
					if (moveHorizontal) {
						perspectiveDirection = DIRECTION_HORIZONTAL;
						// The clamp stops one unit short of the edge's midpoint, so the moving
						// pair cannot cross.
						double max = ap1.getX() / 2 + ap2.getX() / 2 - 1;
						if (p2.getX() > max)
							p2 = new Point2D.Double(max, p2.getY());
						newP1.setLocation(p2);
						double x = ap2.getX() - (newP1.getX() - ap1.getX());
						newP2.setLocation(x, newP1.getY());
					} else {
						perspectiveDirection = DIRECTION_VERTICAL;
						double max = ap1.getY() / 2 + ap3.getY() / 2 - 1;
						if (p2.getY() > max)
							p2 = new Point2D.Double(p2.getX(), max);
						newP1.setLocation(p2);
						double y = ap3.getY() - (newP1.getY() - ap1.getY());
						newP3.setLocation(newP1.getX(), y);
					}
				} else if (selectedHandle == 2) {
					Line2D horizontal = new Line2D.Double(ap1, ap2);
					Line2D vertical = new Line2D.Double(ap2, ap4);
					double d1 = horizontal.ptLineDist(p2);
					double d2 = vertical.ptLineDist(p2);
					newP1.setLocation(ap1);
					newP3.setLocation(ap3);
					newP4.setLocation(ap4);
					boolean moveHorizontal = perspectiveDirection == DIRECTION_HORIZONTAL;
					if (!moveHorizontal && perspectiveDirection == DIRECTION_UNKNOWN) {
						moveHorizontal = d1 < d2;
					}
					if (moveHorizontal) {
						perspectiveDirection = DIRECTION_HORIZONTAL;
						double min = ap1.getX() / 2 + ap2.getX() / 2 + 1;
						if (p2.getX() < min)
							p2 = new Point2D.Double(min, p2.getY());
						newP2.setLocation(p2);
						double x = ap1.getX() + (ap2.getX() - newP2.getX());
						newP1.setLocation(x, newP2.getY());
					} else {
						perspectiveDirection = DIRECTION_VERTICAL;
						double max = ap1.getY() / 2 + ap4.getY() / 2 - 1;
						if (p2.getY() > max)
							p2 = new Point2D.Double(p2.getX(), max);
						newP2.setLocation(p2);
						double y = ap4.getY() - (newP2.getY() - ap2.getY());
						newP4.setLocation(newP2.getX(), y);
					}
				} else if (selectedHandle == 5) {
					Line2D horizontal = new Line2D.Double(ap4, ap3);
					Line2D vertical = new Line2D.Double(ap3, ap1);
					double d1 = horizontal.ptLineDist(p2);
					double d2 = vertical.ptLineDist(p2);
					newP1.setLocation(ap1);
					newP2.setLocation(ap2);
					newP4.setLocation(ap4);
					boolean moveHorizontal = perspectiveDirection == DIRECTION_HORIZONTAL;
					if (!moveHorizontal && perspectiveDirection == DIRECTION_UNKNOWN) {
						moveHorizontal = d1 < d2;
					}
					if (moveHorizontal) {
						perspectiveDirection = DIRECTION_HORIZONTAL;
						double max = ap3.getX() / 2 + ap4.getX() / 2 - 1;
						if (p2.getX() > max)
							p2 = new Point2D.Double(max, p2.getY());
						newP3.setLocation(p2);
						double x = ap4.getX() - (newP3.getX() - ap3.getX());
						newP4.setLocation(x, newP3.getY());
					} else {
						perspectiveDirection = DIRECTION_VERTICAL;
						double min = ap1.getY() / 2 + ap3.getY() / 2 + 1;
						if (p2.getY() < min)
							p2 = new Point2D.Double(p2.getX(), min);
						newP3.setLocation(p2);
						double y = ap1.getY() + (ap3.getY() - newP3.getY());
						newP1.setLocation(newP3.getX(), y);
					}
				} else if (selectedHandle == 7) {
					Line2D horizontal = new Line2D.Double(ap4, ap3);
					Line2D vertical = new Line2D.Double(ap4, ap2);
					double d1 = horizontal.ptLineDist(p2);
					double d2 = vertical.ptLineDist(p2);
					newP1.setLocation(ap1);
					newP2.setLocation(ap2);
					newP3.setLocation(ap3);
					boolean moveHorizontal = perspectiveDirection == DIRECTION_HORIZONTAL;
					if (!moveHorizontal && perspectiveDirection == DIRECTION_UNKNOWN) {
						moveHorizontal = d1 < d2;
					}
					if (moveHorizontal) {
						perspectiveDirection = DIRECTION_HORIZONTAL;
						double min = ap3.getX() / 2 + ap4.getX() / 2 + 1;
						if (p2.getX() < min)
							p2 = new Point2D.Double(min, p2.getY());
						newP4.setLocation(p2);
						double x = ap3.getX() + (ap4.getX() - newP4.getX());
						newP3.setLocation(x, newP4.getY());
					} else {
						perspectiveDirection = DIRECTION_VERTICAL;
						double min = ap2.getY() / 2 + ap4.getY() / 2 + 1;
						if (p2.getY() < min)
							p2 = new Point2D.Double(p2.getX(), min);
						newP4.setLocation(p2);
						double y = ap2.getY() + (ap4.getY() - newP4.getY());
						newP2.setLocation(newP4.getX(), y);
					}
				}
				// The perspective result is mapped forward through the current warp.
				this.newP1 = warpTransform.transform(this.newP1, null);
				this.newP2 = warpTransform.transform(this.newP2, null);
				this.newP3 = warpTransform.transform(this.newP3, null);
				this.newP4 = warpTransform.transform(this.newP4, null);

			} else if (mode == MODE_WARPING) {
				// Free warping places the grabbed corner exactly at the pointer.
				if (selectedHandle == 0)
					this.newP1.setLocation(p);
				else if (selectedHandle == 2)
					this.newP2.setLocation(p);
				else if (selectedHandle == 5)
					this.newP3.setLocation(p);
				else if (selectedHandle == 7)
					this.newP4.setLocation(p);
			}
			Point2D z;
			Point2D z2;
			Line2D l1, l2, l3;
			// For the grabbed corner, z is its new position and z2 its old one. l1 to l3 are the
			// lines between the other three corners.
			if (selectedHandle == 0) {
				z = this.newP1;
				z2 = recentNewP1;
				l1 = new Line2D.Double(newP4, newP2);
				l2 = new Line2D.Double(newP2, newP3);
				l3 = new Line2D.Double(newP3, newP4);
			} else if (selectedHandle == 2) {
				z = this.newP2;
				z2 = recentNewP2;
				l1 = new Line2D.Double(newP4, newP1);
				l2 = new Line2D.Double(newP1, newP3);
				l3 = new Line2D.Double(newP3, newP4);
			} else if (selectedHandle == 5) {
				z = this.newP3;
				z2 = recentNewP3;
				l1 = new Line2D.Double(newP4, newP2);
				l2 = new Line2D.Double(newP2, newP1);
				l3 = new Line2D.Double(newP1, newP4);
			} else if (selectedHandle == 7) {
				z = this.newP4;
				z2 = recentNewP4;
				l1 = new Line2D.Double(newP1, newP2);
				l2 = new Line2D.Double(newP2, newP3);
				l3 = new Line2D.Double(newP3, newP1);
			} else {
				throw new RuntimeException("Illegal handle index: " + selectedHandle);
			}
			// Outside scaling and rotating, a corner that crosses to the other side of any line
			// through the other corners is rejected.
			boolean bounceBack = false;
			if (!(mode == MODE_SCALING || mode == MODE_ROTATING)) {
				if (l1.relativeCCW(z) != l1.relativeCCW(z2))
					bounceBack = true;
				if (l2.relativeCCW(z) != l2.relativeCCW(z2))
					bounceBack = true;
				if (l3.relativeCCW(z) != l3.relativeCCW(z2))
					bounceBack = true;
			}
			// Next, the top edge (l1) must not meet the bottom edge (l3), the left edge (l5) must
			// not meet the right edge (l6), and none of these four edges may be shorter than one
			// unit.
			l1.setLine(newP1, newP2);
			l2.setLine(newP2, newP3);
			l3.setLine(newP3, newP4);
			Line2D l4 = new Line2D.Double(newP4, newP1);
			Line2D l5 = new Line2D.Double(newP1, newP3);
			Line2D l6 = new Line2D.Double(newP2, newP4);
			// check for crossing segments
			if (l1.intersectsLine(l3))
				bounceBack = true;
			if (l5.intersectsLine(l6))
				bounceBack = true;
			if (l1.getP1().distance(l1.getP2()) < 1)
				bounceBack = true;
			if (l3.getP1().distance(l3.getP2()) < 1)
				bounceBack = true;
			if (l5.getP1().distance(l5.getP2()) < 1)
				bounceBack = true;
			if (l6.getP1().distance(l6.getP2()) < 1)
				bounceBack = true;
			// An accepted step returns the untransformed screen shots of the selection to the pool
			// and clears them, so paint renders fresh ones.
			if (!bounceBack) {
				Object[] obj = vcp.getSelectionModel().getSelection();
				for (int a = 0; a < obj.length; a++)
					if (obj[a] instanceof VisualComponent) {
						BufferedImage bi = (BufferedImage) ((VisualComponent) obj[a]).getTransientValue(SCREEN_SHOT);
						if (bi != null) {
							ImageUtilities.checkinImage(bi);
							((VisualComponent) obj[a]).setTransientValue(SCREEN_SHOT, null);
						}
					}
				return;
			}
			// A rejected step writes the saved coordinates back into the current corner objects.
			this.newP1.setLocation(recentNewP1.getX(), recentNewP1.getY());
			this.newP2.setLocation(recentNewP2.getX(), recentNewP2.getY());
			this.newP3.setLocation(recentNewP3.getX(), recentNewP3.getY());
			this.newP4.setLocation(recentNewP4.getX(), recentNewP4.getY());
		}

		/**
		 * Loads the corners from the selection's bounds, with the current transform undone, only
		 * when none are set yet. Existing corners persist across drags until resetWarpHandles
		 * reassigns them.
		 */
		public void prep() {
			if (ready())
				return;
			assignRectangle(getSelectionRectangle(true));
		}

		/**
		 * Allocates the eight points on first use.
		 */
		public void assignRectangle(Rectangle2D r) {
			if (oldP1 == null) {
				oldP1 = new Point2D.Double();
				oldP2 = new Point2D.Double();
				oldP3 = new Point2D.Double();
				oldP4 = new Point2D.Double();
				newP1 = new Point2D.Double();
				newP2 = new Point2D.Double();
				newP3 = new Point2D.Double();
				newP4 = new Point2D.Double();
			}
			// A null rectangle leaves the corners as they are and sets warpTransform to a new
			// PerspectiveTransform.
			if (r == null) {
				warpTransform = new PerspectiveTransform();
				return;
			}
			// The old and new corners both become the rectangle's corners, so the recomputed
			// perspective maps the rectangle onto itself.
			oldP1.setLocation(r.getX(), r.getY());
			oldP2.setLocation(r.getX() + r.getWidth(), r.getY());
			oldP3.setLocation(r.getX(), r.getY() + r.getHeight());
			oldP4.setLocation(r.getX() + r.getWidth(), r.getY() + r.getHeight());
			newP1.setLocation(oldP1);
			newP2.setLocation(oldP2);
			newP3.setLocation(oldP3);
			newP4.setLocation(oldP4);
			updatePerspectiveTransform();
		}

		/**
		 * Maps the unwarped quad onto the warped one; it is used as warpTransform.
		 */
		public PerspectiveTransform getPerspectiveTransform() {
			PerspectiveTransform t =
				PerspectiveTransform.getQuadToQuad(
					oldP1.getX(),
					oldP1.getY(),
					oldP2.getX(),
					oldP2.getY(),
					oldP3.getX(),
					oldP3.getY(),
					oldP4.getX(),
					oldP4.getY(),
					newP1.getX(),
					newP1.getY(),
					newP2.getX(),
					newP2.getY(),
					newP3.getX(),
					newP3.getY(),
					newP4.getX(),
					newP4.getY());
			return t;
		}

		/**
		 * Turns the warped corners 90 degrees about their average point. With y pointing down on
		 * screen, a positive angle turns clockwise as seen by the user.
		 */
		public boolean rotateClockwise() {
			lastWarpEvent = System.currentTimeMillis();
			Point2D p = getCenter();
			AffineTransform rot = AffineTransform.getRotateInstance(Math.PI / 2, p.getX(), p.getY());
			newP1 = rot.transform(newP1, null);
			newP2 = rot.transform(newP2, null);
			newP3 = rot.transform(newP3, null);
			newP4 = rot.transform(newP4, null);
			updatePerspectiveTransform();
			return true;
		}
		public boolean rotateCounterClockwise() {
			lastWarpEvent = System.currentTimeMillis();
			Point2D p = getCenter();
			AffineTransform rot = AffineTransform.getRotateInstance(-Math.PI / 2, p.getX(), p.getY());
			newP1 = rot.transform(newP1, null);
			newP2 = rot.transform(newP2, null);
			newP3 = rot.transform(newP3, null);
			newP4 = rot.transform(newP4, null);
			updatePerspectiveTransform();
			return true;
		}

		/**
		 * Recomputes the perspective transform from
		 * the old and new corners, and stores the
		 * pending warp operation and its offset on
		 * each selected image.
		 */
		public void updatePerspectiveTransform() {
			// Replaces warpTransform and gives each selected VisualImage a fresh op built with no
			// abstract transform, plus the offset that places its origin.
			warpTransform = this.getPerspectiveTransform();
			Object[] obj = vcp.getSelectionModel().getSelection();
			// Offset example: corners (10,20), (110,5), (0,80) and (120,90) give (0,5).
			Point2D offset =
					new Point2D.Double(Math.min(
						Math.min(Math.min(this.newP1.getX(), this.newP2.getX()), this.newP3.getX()),
						this.newP4.getX()),
						Math.min(Math.min(Math.min(
							this.newP1.getY(), this.newP2.getY()),
							this.newP3.getY()),
							this.newP4.getY()));
			for (int a = 0; a < obj.length; a++)
				if (obj[a] instanceof VisualImage) {
					VisualImage i = (VisualImage) obj[a];
					// Each image gets its own op instance.
					i.setTransientValue(UNCOMMITTED_TRANSFORM, createWarpImageOp(null));
					i.setTransientValue(UNCOMMITTED_TRANSFORM_OFFSET, offset);
				}
		}

		/**
		 * Mirrors each warped corner across the vertical line through the corners' average point,
		 * so the image appears mirrored.
		 */
		public boolean flipHorizontal() {
			lastWarpEvent = System.currentTimeMillis();
			Point2D p = getCenter();
			flipHorizontal(newP1, p);
			flipHorizontal(newP2, p);
			flipHorizontal(newP3, p);
			flipHorizontal(newP4, p);
			updatePerspectiveTransform();
			return true;
		}

		private void flipVertical(Point2D p, Point2D center) {
			double d = center.getY() - p.getY();
			p.setLocation(p.getX(), center.getY() + d);
		}

		/**
		 * x' = 2*cx - x. For example, cx=50 maps x=20 to 80.
		 */
		private void flipHorizontal(Point2D p, Point2D center) {
			double d = center.getX() - p.getX();
			p.setLocation(center.getX() + d, p.getY());
		}

		/**
		 * Each coordinate is divided by four before summing.
		 */
		private Point2D getCenter() {
			return new Point2D.Double(newP1.getX() / 4 + newP2.getX() / 4 + newP3.getX() / 4 + newP4.getX() / 4, newP1.getY() / 4 + newP2.getY() / 4 + newP3.getY() / 4 + newP4.getY() / 4);
		}

		public boolean flipVertical() {
			lastWarpEvent = System.currentTimeMillis();
			Point2D p = getCenter();
			flipVertical(newP1, p);
			flipVertical(newP2, p);
			flipVertical(newP3, p);
			flipVertical(newP4, p);
			updatePerspectiveTransform();
			return true;
		}
	}

	/**
	 * A background render of a warped screen shot at quality 0, with priority 50. Its result is
	 * stored as GOOD_TRANSFORMED_SCREEN_SHOT, which paint prefers over the shot it builds itself.
	 */
	class FilterJob implements RenderJob {
		VisualImage i;
		WarpImageOp op;
		BufferedImage bi;
		/**
		 * Set when the job is constructed, not when it runs, so any warp change after construction
		 * counts as newer.
		 */
		long timeStarted = System.currentTimeMillis();
		
		public int getPriority() {
			return 50;
		}

		public FilterJob(WarpImageOp op, BufferedImage bi, VisualImage i) {
			this.i = i;
			this.bi = bi;
			this.op = op;
		}
		/**
		 * Renders into an image checked out of the ImageUtilities pool, sized to the op's output
		 * bounds.
		 */
		public void run() {
			op.setQuality(0);
			Rectangle r2 = op.getBounds(bi);
			BufferedImage bi2 = op.filter(bi, ImageUtilities.checkoutAnyImage(r2.width, r2.height, BufferedImage.TYPE_INT_ARGB, true));
			// A warp change since construction makes the result out of date, so it is not stored;
			// the stored shot is cleared and the image repainted.
			if (lastWarpEvent > timeStarted) {
				i.setTransientValue(VisualTransformControls.GOOD_TRANSFORMED_SCREEN_SHOT, null);
				vcp.getRepaintable().repaint(i);
				return;
			}
			// The previous result goes back to the pool before it is replaced.
			if (i.getTransientValue(VisualTransformControls.GOOD_TRANSFORMED_SCREEN_SHOT) != null) {
				BufferedImage bi3 = (BufferedImage) i.getTransientValue(VisualTransformControls.GOOD_TRANSFORMED_SCREEN_SHOT);
				ImageUtilities.checkinImage(bi3);
			}
			i.setTransientValue(VisualTransformControls.GOOD_TRANSFORMED_SCREEN_SHOT, bi2);
			vcp.getRepaintable().repaint(i);
		}
	}

	/**
	 * An undoable record of one warp change. Building it snapshots the current warp and mode as
	 * the undo state. The first doWork snapshots the warp and mode again as the redo state, and
	 * later redos restore that state. undoWork restores the first snapshot. Both directions
	 * recompute the perspective and stamp lastWarpEvent so cached previews rebuild.
	 */
	static class ChangeWarpAction extends Action {
		Warp oldWarp;
		Warp newWarp;
		int oldMode;
		int newMode;
		Object eventKey;
		final VisualTransformControls owner;
		/**
		 * Must be constructed before the warp is changed. The mode comes from the controller
		 * registered in the editor, while the warp comes from the controls argument.
		 */
		public ChangeWarpAction(VisualTransformControls controls, DocumentEditor d, Warp w, Object eventKey) throws LockedException {
			super(d, d.getSelectionModel().getSelection());
			owner = controls;
			oldWarp = (Warp) controls.warp.clone();
			VisualTransformControls vtc = (VisualTransformControls) docEditor.get(VISUAL_TRANSFORM_CONTROLS_KEY, null);
			oldMode = vtc.getMode();
			this.eventKey = eventKey;
		}
		/**
		 * Merges with another ChangeWarpAction that has an equal non-null event key by taking over
		 * that action's starting warp. A whole drag then undoes to where it began: three steps
		 * under one key become a single undo.
		 */
		public boolean concatenateAfter(Action a) {
			if (!(a instanceof ChangeWarpAction))
				return false;
			ChangeWarpAction c = (ChangeWarpAction) a;
			if (c.eventKey == null || eventKey == null || !c.eventKey.equals(eventKey))
				return false;
			oldWarp = c.oldWarp;
			return true;
		}
		/**
		 * Uses the controller registered under VISUAL_TRANSFORM_CONTROLS_KEY, not the owner field,
		 * for the warp and mode.
		 */
		public void doWork() {
			VisualTransformControls vtc = (VisualTransformControls) docEditor.get(VISUAL_TRANSFORM_CONTROLS_KEY, null);
			
			// On first perform, the current warp is already the changed one and is captured as the
			// redo state; later calls restore it and the mode.
			if (newWarp == null) {
				newWarp = (Warp) vtc.warp.clone();
				newMode = vtc.getMode();
			} else {
				vtc.warp.assign(newWarp);
				vtc.setMode(newMode);
			}
			vtc.warp.updatePerspectiveTransform();
			owner.lastWarpEvent = System.currentTimeMillis();
		}
		/**
		 * Puts back the warp and mode captured at construction, or those of the earliest merged
		 * action.
		 */
		public void undoWork() {
			VisualTransformControls vtc = (VisualTransformControls) docEditor.get(VISUAL_TRANSFORM_CONTROLS_KEY, null);
			vtc.warp.assign(oldWarp);
			vtc.warp.updatePerspectiveTransform();
			vtc.setMode(oldMode);
			owner.lastWarpEvent = System.currentTimeMillis();
		}
	}
	
}
