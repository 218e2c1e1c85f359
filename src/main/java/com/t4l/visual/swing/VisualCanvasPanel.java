package com.t4l.visual.swing;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.awt.Repaintable;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CloseShapeEditor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.HandleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.html.Links;
import com.t4l.image.ImageUtilities;
import com.t4l.mac.MacGraphics2D;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MeasuredScrollablePreview;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.MimicCheckBoxMenuItem;
import com.t4l.swing.MimicMenu;
import com.t4l.swing.MimicMenuItem;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.ColorObservable;
import com.t4l.util.WatchableWeakStack;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.AddPointAction;
import com.t4l.visual.action.CloseShapeAction;
import com.t4l.visual.action.ConstrainedTranslateAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.NormalVCPListener;
import com.t4l.visual.controls.VisualAnimationControls;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualCropControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualScrollPaneControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTextControls;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The visual component that displays a visual canvas.
 **/
public class VisualCanvasPanel extends MeasuredScrollablePreview {
    /**
     * Property name the constructor fires once the controls exist, passing the controls array as
     * both the old and the new value, so listeners can pick up the final array.
     */
    public static final String VISUAL_COMPONENT_CONTROLS_KEY = "VisualCanvasPanel visual component controls";
    public static final String VISUAL_CANVAS_PANEL_KEY = "VisualCanvasPanel key";

    /**
     * The property name fired when the displayed canvas changes.
     **/
    public static final String VISUAL_CANVAS_PROPERTY = "VisualCanvas Property";
    /**
     * Popup menu shown by showRulerPopup. It is created on first use and refilled every time it is
     * shown, and its previous items are recycled through the mimic item stacks.
     */
    JPopupMenu rulerContextualMenu;

    /**
     * A special magnification that causes the entire canvas and all of its
     * objects to fit in the available view area.
     **/
    public static final String ZOOM_TO_EVERYTHING = "ZOOM TO EVERYTHING";
    /** The panel is in freehand drawing mode. **/
    public static final int FREEHAND_MODE = modeCtr++;
    /** The panel is in polygon drawing mode. **/
    public static final int POLYGON_MODE = modeCtr++;
    /** The panel is in media playback mode. **/
    public static final int PLAYBACK_MODE = modeCtr++;
    /** The panel is in line creation mode. **/
    public static final int LINE_MODE = modeCtr++;
    /**
     * The panel is in a creation mode for a library model object defined by its
     * current shape.
     **/
    public static final int SHAPE_MODE = modeCtr++;
    /** The panel is in selecting mode. **/
    public static final int MARQUEE_MODE = modeCtr++;
    /** The panel is in cropping mode. **/
    public static final int CROPPING_MODE = modeCtr++;
    /** The panel is in eyedropper mode. **/
    public static final int EYEDROPPER_MODE = modeCtr++;
    /**
     * The canvas currently shown, or null when the panel shows nothing. When it is null,
     * paintCanvas draws the empty contents and the size getters return -1.
     */
    VisualCanvas canvas;
    /**
     * When true, the canvas itself joins focus cycling and hit testing as one more object.
     * getComponentAtPoint returns it for points that hit no child, and the focus methods put it at
     * the end of the cycle.
     */
    boolean treatCanvasAsObject = false;
    /**
     * The content panel, taken from getContentPanel in the constructor. Its size decides the size
     * of the cached layer images and the area used by ZOOM_TO_EVERYTHING.
     */
    JPanel contents;

    /**
     * Determines whether this panel is using controls around objects.
     **/
    boolean usingControls = true;
    /** The controls that edit the components in this panel. **/
    protected VisualComponentControls[] controls = new VisualComponentControls[0];
    /**
     * Public translucency value for objects being dragged, 0.5 by default; setDragAlpha stores
     * whatever it is given without a range check.
     */
    public float dragAlpha = 0.5f;

    /**
     * Sets the alpha translucency to use for objects that are being dragged.
     * Defaults to 0.5.
     **/
    public void setDragAlpha(float f) {
        dragAlpha = f;
    }

    /**
     * Returns an array of all the visual component controls used by this panel.
     * Typically, you override this method to add new controls.
     **/
    public VisualComponentControls[] initializeVisualComponentControls() {
        // The marquee listener exists only when ADD_MARQUEE_LISTENER was true at construction, so
        // it is added only in that case. Order matters: command methods ask the controls first to
        // last, while hit testing scans them last to first.
        if (ADD_MARQUEE_LISTENER) {
            controls = new VisualComponentControls[]{new VisualScrollPaneControls(this, docEditor),
                    new VisualShapeControls(this, docEditor), new VisualTextControls(this, docEditor),
                    new VisualPaintControls(this, docEditor), new VisualTransformControls(this, docEditor), marqueeListener,
                    cropListener};
        } else {
            controls = new VisualComponentControls[]{new VisualScrollPaneControls(this, docEditor),
                    new VisualShapeControls(this, docEditor), new VisualTextControls(this, docEditor),
                    new VisualPaintControls(this, docEditor), new VisualTransformControls(this, docEditor), cropListener};
        }
        // The array is stored in controls and also returned. The constructor assigns the return
        // value to controls again, so an override must return the exact array it wants the panel
        // to scan.
        return controls;
    }

    /**
     * Customizes the copy of selected objects in the visual canvas.
     **/
    public boolean copySelection() {
        // Controls are asked in array order and null entries are skipped. The first control that
        // returns true ends the search, so later controls never see the command; false means no
        // control took it.
        for (int a = 0; a < controls.length; a++) {
            if ((controls[a] != null) && controls[a].copySelection()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Customizes the selectAll functionality in the keyboard.
     **/
    public boolean selectAll() {
        // Same first-handler-wins scan as copySelection, applied to select-all.
        for (int a = 0; a < controls.length; a++) {
            if ((controls[a] != null) && controls[a].selectAll()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pools of mimic menu items recycled between showings of the ruler popup, one stack for each
     * item kind. Each stack is created on the first call and kept for the panel's lifetime.
     */
    private Stack menuItemsStack = null;
    private Stack menuStack = null;
    private Stack menuCheckBoxStack = null;

    /**
     * Shows the ruler context menu built from the ApplicationFrame's groups of items. It returns
     * false and shows nothing when the window is not an ApplicationFrame or the frame offers no
     * groups; otherwise it returns true.
     */
    public boolean showRulerPopup(MouseEvent e) {
        Window w = SwingUtilities.getWindowAncestor(this);
        // The empty default means a window that is not an ApplicationFrame reaches the false
        // return just below.
        JMenuItem[][] items = new JMenuItem[0][0];
        if (w instanceof ApplicationFrame) {
            items = ((ApplicationFrame) w).getRulerContextualMenuItems();
        }
        if (items.length == 0) {
            return false;
        }
        if (rulerContextualMenu == null) {
            rulerContextualMenu = new JPopupMenu();
        }

        // create the menu items stack if necessary
        if (menuItemsStack == null) {
            menuItemsStack = new Stack();
        }

        // create the menu stack if necessary
        if (menuStack == null) {
            menuStack = new Stack();
        }

        // create the checkBox menu items stack if necessary
        if (menuCheckBoxStack == null) {
            menuCheckBoxStack = new Stack();
        }

        // place the items in the stack
        for (int a = 0; a < rulerContextualMenu.getComponentCount(); a++) {
            Object obj = rulerContextualMenu.getComponent(a);

            if ((obj instanceof MimicMenu) && (menuStack != null)) {
                menuStack.push(obj);
            } else if ((obj instanceof MimicCheckBoxMenuItem) && (menuCheckBoxStack != null)) {
                menuCheckBoxStack.push(obj);
            } else if ((obj instanceof MimicMenuItem) && (menuItemsStack != null)) {
                menuItemsStack.push(obj);
            }
        }

        rulerContextualMenu.removeAll();
        // Each inner array is one group, and a separator goes before every group except the first.
        // For example, groups of 2 and 3 items give item, item, separator, item, item, item.
        for (int y = 0; y < items.length; y++) {
            if (y != 0) {
                rulerContextualMenu.addSeparator();
            }
            for (int a = 0; a < items[y].length; a++) {
                JMenuItem i = null;
                // JMenu and JCheckBoxMenuItem are tested before plain JMenuItem because both are
                // JMenuItem subclasses in Swing. The JMenu mimic is handed the two item stacks as
                // well as its source menu.
                if (items[y][a] instanceof JMenu) {
                    if (menuStack.size() == 0) {
                        i = new MimicMenu((JMenu) items[y][a], menuItemsStack, menuCheckBoxStack);
                    } else {
                        i = (MimicMenu) menuStack.pop();
                        ((MimicMenu) i).assign((JMenu) items[y][a], menuItemsStack, menuCheckBoxStack);
                    }
                } else if (items[y][a] instanceof JCheckBoxMenuItem) {
                    if (menuCheckBoxStack.size() == 0) {
                        i = new MimicCheckBoxMenuItem((JCheckBoxMenuItem) items[y][a]);
                    } else {
                        i = (MimicCheckBoxMenuItem) menuCheckBoxStack.pop();
                        ((MimicCheckBoxMenuItem) i).assign((JCheckBoxMenuItem) items[y][a]);
                    }

                } else if (items[y][a] instanceof JMenuItem) {
                    if (menuItemsStack.size() == 0) {
                        i = new MimicMenuItem(items[y][a]);
                    } else {
                        i = (MimicMenuItem) menuItemsStack.pop();
                        ((MimicMenuItem) i).assign(items[y][a]);
                    }
                }
                if (i != null) {
                    rulerContextualMenu.add(i);
                }
            }
        }
        // The menu opens at the event point relative to the component that fired the event. The
        // event is consumed so other mouse handlers do not act on the same press.
        rulerContextualMenu.show((Component) e.getSource(), e.getPoint().x, e.getPoint().y);
        e.consume();
        return true;
    }

    /**
     * Customizes the duplication of selected objects in the visual canvas.
     **/
    public boolean duplicateSelection() {
        // Same first-handler-wins scan as copySelection. The two-argument overload below is the
        // one that actually clones members.
        for (int a = 0; a < controls.length; a++) {
            if ((controls[a] != null) && controls[a].duplicateSelection()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Customizes the unselection functionality in the keyboard. For objects,
     * this is the escape key.
     **/
    public boolean unselect() {
        // Same first-handler-wins scan, used for the escape key.
        for (int a = 0; a < controls.length; a++) {
            if ((controls[a] != null) && controls[a].unselect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Customizes the deletion functionality in the keyboard. For objects, this
     * is the delete key.
     **/
    public boolean deleteSelection() {
        // Same first-handler-wins scan, used for the delete key.
        for (int a = 0; a < controls.length; a++) {
            if ((controls[a] != null) && controls[a].deleteSelection()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Duplicates the selected elements so that a copy of each element is placed
     * on top of the original element.
     *
     * @param docEditor the editor associated with these objects and their selection
     * @param offset    whether the duplicates should be offset from their
     *                  respective originals.
     **/
    public boolean duplicateSelection(DocumentEditor docEditor, boolean offset) {
        // Returns false only for an empty selection. Otherwise it returns true, even when a
        // LockedException stops the add and nothing is duplicated.
        SelectionModel m = docEditor.getSelectionModel();
        Object[] s = m.getSelection();
        if (s.length == 0) {
            return false;
        }
        Object currentLead = m.getLeadingSelection();
        // The selection is reordered through the first item's parent with sortChildren before
        // cloning, and newSelection keeps that order, so the clones are added in the parent's
        // stacking order.
        s = ((VisualComponent) ((VisualMember) s[0]).getParent()).sortChildren(s);
        SelectableTreeNode[] newSelection = new SelectableTreeNode[s.length];
        Object newLeadingSelection = null;
        // The clones are added to the parent of the leading selection, so the lead must be a
        // VisualComponent with a parent when this runs.
        VisualComponent parent = (VisualComponent) ((VisualComponent) currentLead).getParent();
        for (int a = 0; a < s.length; a++) {
            // The indicated (hover) flag is cleared on every original before any clone is made.
            if (s[a] instanceof VisualComponent) {
                ((VisualComponent) s[a]).setIndicated(false);
            }
        }
        // ctr counts the clones made so far. With offset, each clone moves 20 units right and
        // down; for example, a member at (100, 50) gets a copy at (120, 70).
        int ctr = 0;
        for (int a = 0; a < s.length; a++) {
            if (s[a] instanceof VisualMember) {
                newSelection[ctr] = (SelectableTreeNode) ((VisualMember) s[a]).clone();
                if (offset) {
                    ((VisualMember) newSelection[ctr]).translate(20, 20);
                }
                if (s[a] == currentLead) {
                    newLeadingSelection = newSelection[ctr];
                }
                ctr++;
            }
        }
        // Copied into a local that is never reassigned, so the anonymous hook below can capture
        // it.
        Object newLeader = newLeadingSelection;
        try {
            AddAction addAction = new AddAction(docEditor, parent, newSelection, false, AddAction.TYPE_CLONED);
            // The hook makes the clone of the old lead the leading selection only once the add
            // action reaches STATE_FINISHED, so other state changes of the action leave the lead
            // alone.
            ActionHook hook = new ActionHook() {
                public void run(Action action) {
                    if (action.getState() == Action.STATE_FINISHED) {
                        docEditor.getSelectionModel().setLeadingSelection(newLeader);
                    }
                }
            };
            addAction.addActionHook(hook);
            docEditor.getActionManager().perform(addAction);
        } catch (LockedException e) {
        }
        return true;
    }

    /**
     * Customizes the cut process of selected objects in the visual canvas.
     **/
    public boolean cutSelection() {
        // Same first-handler-wins scan as copySelection, applied to cut.
        for (int a = 0; a < controls.length; a++) {
            if ((controls[a] != null) && controls[a].cutSelection()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Customizes the paste from clipboard functionality.
     **/
    public boolean pasteFromClipboard() {
        // Same first-handler-wins scan as copySelection, applied to paste.
        for (int a = 0; a < controls.length; a++) {
            if ((controls[a] != null) && controls[a].pasteFromClipboard()) {
                return true;
            }
        }
        return false;
    }

    /**
     * ZOOM_TO_EVERYTHING is handled here. Any other non-null value goes to the superclass, and
     * null is ignored.
     */
    public void setMagnification(String s) {
        if (s == null) {
            return;
        }
        if (s.equals(ZOOM_TO_EVERYTHING)) {
            // The usable area is the content panel size minus the insets that getContentInsets
            // returns for that size.
            int w = contents.getWidth();
            int h = contents.getHeight();
            Insets i = getContentInsets(w, h);
            int myWidth = (int) (w - i.left - i.right + 0.5);
            int myHeight = (int) (h - i.top - i.bottom + 0.5);

            VisualCanvas c = getCanvas();
            if (c == null) {
                return;
            }
            // compute and set the bounds so as to fit everything
            Rectangle2D r = c.getBounds();
            float cx = (float) r.getCenterX();
            float cy = (float) r.getCenterY();
            for (int a = 0; a < c.getRealChildCount(); a++) {
                VisualMember m = (VisualMember) c.getChildAt(a);
                r.add(m.getBounds());
            }
            // The needed size is twice the larger distance from the canvas centre to either edge
            // of the union. For example, a canvas spanning 0 to 400 (centre 200) with a child
            // reaching -100 needs max(2*300, 2*200) = 600.
            float width = (float) Math.max(2 * (cx - r.getX()), 2 * (r.getX() + r.getWidth() - cx));
            float height = (float) Math.max(2 * (cy - r.getY()), 2 * (r.getY() + r.getHeight() - cy));

            float widthRatio = myWidth / width;
            float heightRatio = myHeight / height;
            // The smaller ratio makes both directions fit. For example, a 900 by 600 view showing
            // a 600 by 300 area gives min(1.5, 2.0) = 1.5.
            float minRatio = Math.min(widthRatio, heightRatio);
            setMagnification(minRatio);

            return;
        }
        super.setMagnification(s);
    }

    /**
     * Returns an array of the visual component controls instances that control
     * the edit process in this panel.
     **/
    public VisualComponentControls[] getVisualComponentControls() {
        // Returns a shallow copy, so callers can reorder or clear the returned array without
        // changing the array the panel scans.
        VisualComponentControls[] v = new VisualComponentControls[controls.length];
        System.arraycopy(controls, 0, v, 0, v.length);
        return v;
    }

    /**
     * Returns the screen bounds of the selection, padded so that any control
     * graphics fit within the rectangle.
     **/
    public Rectangle getPaddedSelectionBounds() {
        // Screen-space repaint bounds for the selection, with each control's extra area included
        // through getBounds(obj, true). An empty rectangle comes back when the panel is not
        // showing.
        Object obj[] = getSelectionModel().getSelection();
        return repaintable.getBounds(obj);
    }

    public boolean isTreatingCanvasAsObject() {
        return treatCanvasAsObject;
    }

    public void setTreatingCanvasAsObject(boolean b) {
        treatCanvasAsObject = b;
    }

    /**
     * Moves the focus to the next component.
     **/
    public void incrementFocus() {
        // When the canvas counts as an object, the cycle runs canvas, child 0, and so on to the
        // last child, then back to the canvas. A canvas with no children keeps its focus.
        if (treatCanvasAsObject) {
            if (canvas.isFocused()) {
                if (canvas.getRealChildCount() == 0) {
                    return;
                }
                ((VisualComponent) canvas.getChildAt(0)).setFocused(true);
                return;
            }
            // The scan keeps the highest focused index, so if several children report focus, the
            // topmost one decides the next step.
            int i = -1;
            for (int a = 0; a < canvas.getRealChildCount(); a++) {
                if (((VisualComponent) canvas.getChildAt(a)).isFocused()) {
                    i = a;
                }
            }
            // Moving past the last child returns focus to the canvas. With no children and nothing
            // focused, i = -1 equals count - 1, so the canvas is focused as well.
            if (i == canvas.getRealChildCount() - 1) {
                canvas.setFocused(true);
                return;
            }
            ((VisualComponent) canvas.getChildAt(i + 1)).setFocused(true);
            return;
        }
        // Without the canvas in the cycle, focus wraps from the last child to child 0. For
        // example, with 3 children and child 2 focused, child 0 gets focus; an empty canvas does
        // nothing.
        int i = -1;
        for (int a = 0; a < canvas.getRealChildCount(); a++) {
            if (((VisualComponent) canvas.getChildAt(a)).isFocused()) {
                i = a;
            }
        }
        if (i == canvas.getRealChildCount() - 1) {
            if (canvas.getRealChildCount() > 0) {
                ((VisualComponent) canvas.getChildAt(0)).setFocused(true);
            }
            return;
        }
        ((VisualComponent) canvas.getChildAt(i + 1)).setFocused(true);
    }

    /**
     * Moves the focus to the previous component.
     **/
    public void decrementFocus() {
        // Reverse of incrementFocus: a focused canvas passes focus to the last child, and a
        // focused child 0 passes it back to the canvas.
        if (treatCanvasAsObject) {
            if (canvas.isFocused()) {
                if (canvas.getRealChildCount() == 0) {
                    return;
                }
                ((VisualComponent) canvas.getChildAt(canvas.getRealChildCount() - 1)).setFocused(true);
                return;
            }
            int i = -1;
            for (int a = 0; a < canvas.getRealChildCount(); a++) {
                if (((VisualComponent) canvas.getChildAt(a)).isFocused()) {
                    i = a;
                }
            }
            // With no child focused, i is taken as one past the last child so the last child
            // takes focus; only an index of 0 routes focus to the canvas.
            if (i == -1) {
                i = canvas.getRealChildCount();
            }
            if (i == 0) {
                canvas.setFocused(true);
                return;
            }
            ((VisualComponent) canvas.getChildAt(i - 1)).setFocused(true);
            return;
        }

        int i = -1;
        for (int a = 0; a < canvas.getRealChildCount(); a++) {
            if (((VisualComponent) canvas.getChildAt(a)).isFocused()) {
                i = a;
            }
        }
        // With no focused child, i is taken as one past the last child so the last child is focused.
        if (i == -1) {
            i = canvas.getRealChildCount();
        }
        // With no children, i was set to 0 above, and the count check keeps getChildAt from being
        // called. Otherwise child 0 wraps around to the last child.
        if (i == 0) {
            if (canvas.getRealChildCount() > 0) {
                ((VisualComponent) canvas.getChildAt(canvas.getRealChildCount() - 1)).setFocused(true);
            }
            return;
        }
        ((VisualComponent) canvas.getChildAt(i - 1)).setFocused(true);
    }

    /**
     * Returns the visual component which is located at the specified location. If
     * no visual component is found, null is returned. If the specified point is
     * within one of the controls belonging to this editor's controls attribute
     * that is drawn on top of the children here, null is returned. If
     * ignoreSelectedObjects is true, don't bother returning selected objects
     * during classification. The point is in abstract space.
     **/
    public VisualComponent getComponentAtPoint(Point2D p, boolean ignoreSelectedObjects) {
        // The point is cloned so that the controls and members receiving it never share the
        // caller's object.
        p = (Point2D) p.clone();
        VisualComponent c = null;
        // A hit on any control tested with a null component means the point belongs to the
        // controls rather than to an object, so null is returned before any member is tested.
        for (int b = controls.length - 1; b >= 0; b--) {
            if (controls[b].contains(null, p, this)) {
                return null;
            }
        }
        // In marquee mode a selected member under the point wins over anything stacked above it,
        // so a covered selection can still be grabbed. ignoreVisibility is passed to contains for
        // this test.
        if (getMode() == MARQUEE_MODE) {
            // scan the selection and return it if appropriate
            Object obj[] = getSelectionModel().getSelection();
            for (int a = 0; a < obj.length; a++) {
                if (obj[a] instanceof VisualMember) {
                    if (((VisualMember) obj[a]).contains(p, ignoreVisibility)) {
                        return (VisualMember) obj[a];
                    }
                }
            }
        }
        if (canvas == null) {
            return null;
        }

        // Children are tested from the top of the stacking order down, highest index first, so the
        // topmost hit wins. Selected children are skipped when ignoreSelectedObjects is set.
        for (int a = canvas.getRealChildCount() - 1; a >= 0; a--) {
            c = (VisualComponent) canvas.getChildAt(a);
            boolean b2 = true;
            if (ignoreSelectedObjects && c.isSelected()) {
                b2 = false;
            }
            if (isVisualComponentSelectable(c) && b2) {
                // A hit on a control's area for this child counts as a hit on the child, even when
                // the point is outside the child's own shape.
                for (int b = controls.length - 1; b >= 0; b--) {
                    if (controls[b].contains(c, p, this)) {
                        return c;
                    }
                }
                if (c.contains(p)) {
                    return c;
                }
            }
        }

        // The canvas is tried last, and only in treat-as-object mode, so any child under the point
        // takes precedence.
        if (treatCanvasAsObject && canvas.contains(p)) {
            return canvas;
        }

        return null;
    }

    /**
     * Returns whether visibility is ignored when testing whether a selected
     * member contains a point.
     **/
    public boolean isIgnoringVisibility() {
        return ignoreVisibility;
    }

    /**
     * Passed to VisualMember.contains when selected members are tested in marquee mode; false by
     * default.
     */
    boolean ignoreVisibility = false;

    public void setIgnoreVisibility(boolean b) {
        ignoreVisibility = b;
    }

    /**
     * Editor that supplies the selection model, the action manager and the editor lookups by
     * string key. It is set once in the constructor and used by every listener.
     */
    DocumentEditor docEditor;

    /**
     * Returns whether the handles on the specified visual shape should be drawn.
     **/
    public boolean isDrawingHandles(VisualComponent c) {
        // Hook for subclasses; here every component gets its handles drawn.
        return true;
    }

    /**
     * Returns whether the visual component is selectable or hovered over for
     * indications.
     **/
    public boolean isVisualComponentSelectable(VisualComponent c) {
        // Hook for subclasses; here every component can be selected and indicated.
        return true;
    }

    /**
     * Moves the selected objects using keyboard nudges. You should pass one of
     * these arguments: SwingConstants.NORTH, SwingConstants.SOUTH,
     * SwingConstants.EAST, SwingConstants.WEST.
     **/
    public void nudge(int dir) {
        // The step is one screen pixel converted to canvas units by dividing by the renderer
        // scale. At scale 0.5 a nudge moves 2 units; at scale 4 it would move 0.25, which the
        // clamps below raise to 0.5.
        AffineTransform rendererTransform = getRendererTransform();
        Action translateAction = null;
        float scaleX = 0, scaleY = 0;
        float rx = (float) rendererTransform.getScaleX();
        float ry = (float) rendererTransform.getScaleY();
        if (dir == SwingConstants.NORTH) {
            scaleY = -(1.0f / ry);
        } else if (dir == SwingConstants.SOUTH) {
            scaleY = (1.0f / ry);
        } else if (dir == SwingConstants.WEST) {
            scaleX = -(1.0f / rx);
        } else if (dir == SwingConstants.EAST) {
            scaleX = (1.0f / rx);
        } else {
            throw new IllegalArgumentException(
                    "The nudge argument should be one of the SwingConstants fields: NORTH, SOUTH, EAST, WEST.");
        }

        // move at least half a unit in each direction
        if ((scaleX < 0) && (scaleX > -0.5)) {
            scaleX = -0.5f;
        }
        if ((scaleX > 0) && (scaleX < 0.5)) {
            scaleX = 0.5f;
        }
        if ((scaleY < 0) && (scaleY > -0.5)) {
            scaleY = -0.5f;
        }
        if ((scaleY > 0) && (scaleY < 0.5)) {
            scaleY = 0.5f;
        }

        // The controls get the first chance through translate, using event key Long(0). Only if no
        // control handles it is a translate action built for the whole selection, and that action
        // is constrained when the canvas keeps its children inside its bounds.
        if (!translate(scaleX, scaleY, new Long(0))) {
            try {
                Object obj[] = docEditor.getSelectionModel().getSelection();
                if (canvas.isConstrainingChildren()) {
                    translateAction = new ConstrainedTranslateAction(docEditor, obj, scaleX, scaleY,
                            new Long(0));
                } else {
                    translateAction = new TranslateAction(docEditor, obj, scaleX, scaleY, new Long(0));
                }
                docEditor.getActionManager().perform(translateAction);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when the panel is not inside an ApplicationFrame, which includes when it is not
     * yet in any window.
     */
    public ApplicationFrame getApplicationFrame() {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w instanceof ApplicationFrame) {
            return (ApplicationFrame) w;
        }
        return null;
    }

    /**
     * Shortcut to the editor's action manager, through which this panel performs its undoable
     * actions.
     */
    public ActionManager getActionManager() {
        return docEditor.getActionManager();
    }

    /**
     * When this panel local mode switch occurs, this listener cleans up the
     * interactions between the two modes.
     **/
    ChangeListener modeChangeListener = new ChangeListener() {
        // Remembers the previous mode, starting at NO_MODE, so that leaving a drawing mode can
        // tidy up the shape that mode left open.
        int oldMode = NO_MODE;

        public void stateChanged(ChangeEvent e) {
            int mode = getMode();
            // Leaving freehand or polygon mode finishes the topmost shape if it is still open. A
            // shape with no segment cannot be finished, so it is removed and a message is printed.
            if ((oldMode == FREEHAND_MODE) || (oldMode == POLYGON_MODE)) {
                VisualCanvas canvas = getCanvas();
                VisualMember m = (VisualMember) canvas.getChildAt(canvas.getRealChildCount() - 1);
                if (m instanceof VisualShape) {
                    if (!((VisualShape) m).isFinished()) {
                        VisualShape shape = (VisualShape) m;
                        try {
                            finishMember(m);
                            getRepaintable().repaint(new Object[]{m});
                        } catch (EmptyShapeException e1) {
                            System.err
                                    .println("The mode was switched before a shape had the chance to finish.  The shape was removed.");
                            ((VisualShape) m).removeFromParent();
                        }
                    }
                }
            }
            // Entering a drawing mode clears the selection, so no object stays selected while new
            // strokes are drawn.
            if ((mode == FREEHAND_MODE) || (mode == POLYGON_MODE)) {
                docEditor.getSelectionModel().setSelection(new Object[0]);
            }
            oldMode = mode;
        }
    };

    /**
     * Draws pencil strokes. A press starts a shape or continues the topmost unfinished one, a drag
     * adds timed points to its vectorizer, and a release turns the points into the finished shape.
     */
    class FreehandListener implements MouseListener, MouseMotionListener, KeyListener {
        /**
         * Add action from the press that created the shape. It is recommitted on release and then
         * cleared, so it stays null when the press continued an existing shape.
         */
        AddAction addAction = null; // the undoable action

        public void mousePressed(MouseEvent e) {
            VisualCanvas canvas = getCanvas();
            // The topmost child decides whether the stroke continues; an empty canvas starts a new
            // stroke.
            VisualMember m = (VisualMember) canvas.getChildAt(canvas.getRealChildCount() - 1);
            VisualShape c = null;
            if (m instanceof VisualShape) {
                if (!((VisualShape) m).isFinished()) {
                    c = (VisualShape) m;
                }
            }
            Vectorizer v = null;
            // An unfinished topmost shape keeps its vectorizer, so the stroke extends it.
            // Otherwise a new SimpleVectorizer starts a new shape; each point carries the event
            // time.
            if (c == null) {
                v = new SimpleVectorizer();
            } else {
                v = c.getVectorizer();
            }
            // add the mouse location
            Point2D p = transformToAbstract(e.getPoint());
            v.addPoint((float) (p.getX()), (float) (p.getY()), e.getWhen());

            // Only a newly made shape is added, through an AddAction, so the stroke can be undone.
            // A LockedException skips the add, but the shape is still repainted.
            if (c == null) {
                c = new VisualShape(v);
                try {
                    addAction = new AddAction(docEditor, canvas, c, false, AddAction.TYPE_NORMAL);
                    docEditor.getActionManager().perform(addAction);
                } catch (LockedException e1) {
                }
            }
            getRepaintable().repaint(new Object[]{c});
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mouseDragged(MouseEvent e) {
            VisualCanvas canvas = getCanvas();
            VisualMember m = (VisualMember) canvas.getChildAt(canvas.getRealChildCount() - 1);
            VisualShape c = null;
            if (m instanceof VisualShape) {
                if (!((VisualShape) m).isFinished()) {
                    c = (VisualShape) m;
                }
            }
            if (c != null) {
                // add the mouse location
                Point2D p = transformToAbstract(e.getPoint());
                c.getVectorizer().addPoint((float) (p.getX()), (float) (p.getY()), e.getWhen());
            }
            // Each drag event repaints only a 4 by 4 pixel square around the mouse instead of the
            // whole shape.
            Rectangle littleRect = new Rectangle(e.getPoint().x - 2, e.getPoint().y - 2, 4, 4);
            getContentPanel().repaint(littleRect);
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
            VisualCanvas canvas = getCanvas();
            VisualMember m = (VisualMember) canvas.getChildAt(canvas.getRealChildCount() - 1);
            if (m instanceof VisualShape) {
                if (!((VisualShape) m).isFinished()) {
                    try {
                        VisualShape s = (VisualShape) m;
                        // The shape is built from the recorded points before finishMember counts
                        // its segments. A single click gives fewer than one segment, so the
                        // EmptyShapeException handler removes the shape and shows the pencil-tool
                        // warning.
                        s.setShape(s.getVectorizer().getUnvectorizedShape(), false);
                        finishMember(m);
                        // The handle editor is looked up in the document editor under a string key
                        // and may be absent, hence the null check.
                        HandleEditor he = (HandleEditor) docEditor.get("handle editor ptr", null);
                        if (he != null) he.updatePanel();
                        repaintable.repaint(m);
                    } catch (EmptyShapeException e1) {
                        ((VisualShape) m).removeFromParent();
                        Window window = SwingUtilities.getWindowAncestor(VisualCanvasPanel.this);
                        JFrame host = null;
                        if (window instanceof JFrame) {
                            host = (JFrame) window;
                        }
                        MessageDialog.showWarningDialog(host,
                                "To use the pencil tool, click and drag the mouse to define a shape.  Clicking once does not create a shape.",
                                "twist.pencilTool.error");
                    }
                }
            }
            getRepaintable().repaint(new Object[]{m});
            // The add action from the press is recommitted only after the final shape is set, and
            // then cleared for the next stroke.
            if (addAction != null) {
                addAction.recommit();
            }
            addAction = null;
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }

    /**
     * Template member for SHAPE_MODE, set by setShapeMode; DragMemberListener clones and reshapes
     * it for each new shape.
     */
    VisualMember draggingObject;

    public VisualMember getShape() {
        return draggingObject;
    }

    public void setShapeMode(VisualMember m) {
        // The template is stored before the mode changes, so it is already in place when mode
        // change listeners run.
        draggingObject = m;
        setMode(SHAPE_MODE);
    }

    /**
     * Creates a copy of the dragging object in SHAPE_MODE, or a line in
     * LINE_MODE, spanning the area the mouse is dragged across.
     **/
    class DragMemberListener implements MouseListener, MouseMotionListener, KeyListener {
        /**
         * Press location in canvas units, clamped to the canvas and snapped to guides; it is one
         * corner of the dragged box or one end of the line.
         */
        Point2D clickLoc;
        /**
         * Add action for the member created during the current gesture. It is recommitted on
         * release when a drag created it, then cleared.
         */
        AddAction lastAction;
        VisualMember newGuy; // this is the new, unadded visual member that will serve
        // as a preview for the new member

        /**
         * Returns the point limited to the canvas bounds if the canvas constrains
         * its children, otherwise the point itself.
         **/
        protected Point2D constrainPoint(Point2D p) {
            // When the canvas constrains its children, the point is clamped into the canvas. For
            // example, on a 640 by 480 canvas, (-5, 500) becomes (0, 480).
            VisualCanvas c = getCanvas();
            if (c.isConstrainingChildren()) {
                double x = p.getX();
                double y = p.getY();
                x = Math.max(0, x);
                y = Math.max(0, y);
                x = Math.min(c.getWidth(), x);
                y = Math.min(c.getHeight(), y);
                return new Point2D.Double(x, y);
            }
            return p;
        }

        public void mousePressed(MouseEvent e) {
            clickLoc = constrainPoint(transformToAbstract(e.getPoint()));
            // The snap distance is the control point width divided by the magnification, so
            // snapping covers the same number of screen pixels at any zoom; at magnification 2 it
            // is half the point width in canvas units.
            float precision = (float) (VisualShapeControls.pointWidth / getMagnification());
            canvas.getGuides().adjustPoint(clickLoc, precision);
            // newGuy is cleared so that a click without a drag creates the member on release
            // instead.
            newGuy = null;
        }

        public void mouseDragged(MouseEvent e) {
            if (lastAction != null) {
            }
            Point2D mouseLoc = constrainPoint(transformToAbstract(e.getPoint()));
            // constrain to proportional drag if need be
            if (e.isShiftDown() && (mode == SHAPE_MODE) && (newGuy != null)) {
                double width = Math.abs(mouseLoc.getX() - clickLoc.getX());
                double height = Math.abs(mouseLoc.getY() - clickLoc.getY());
                double realWidth = draggingObject.getBounds().getWidth();
                double realHeight = draggingObject.getBounds().getHeight();
                double ratio = Math.min((width / realWidth), (height / realHeight));
                if (mouseLoc.getX() < clickLoc.getX()) {
                    mouseLoc.setLocation(clickLoc.getX() - ratio * realWidth, mouseLoc.getY());
                } else {
                    mouseLoc.setLocation(clickLoc.getX() + ratio * realWidth, mouseLoc.getY());
                }
                if (mouseLoc.getY() < clickLoc.getY()) {
                    mouseLoc.setLocation(mouseLoc.getX(), clickLoc.getY() - ratio * realHeight);
                } else {
                    mouseLoc.setLocation(mouseLoc.getX(), clickLoc.getY() + ratio * realHeight);
                }
            }

            // adjust the mouse point
            float precision = (float) (VisualShapeControls.pointWidth / getMagnification());
            canvas.getGuides().adjustPoint(mouseLoc, precision);
            if (mode == SHAPE_MODE) {
                // create the guy if we've not done so yet
                if (newGuy == null) {
                    // The first drag event clones the template and adds the clone through an
                    // AddAction, so later drag events only reshape that same member. A
                    // LockedException skips the add.
                    try {
                        newGuy = (VisualMember) draggingObject.clone();
                        filterCoolShape(newGuy);
                        lastAction = new AddAction(docEditor, getCanvas(), newGuy, false, AddAction.TYPE_NORMAL);
                        docEditor.getActionManager().perform(lastAction);
                    } catch (LockedException e1) {
                    }
                }

                // get the old size to be able to repaint the old area
                Rectangle oldSize = getRepaintable().getBounds(new Object[]{newGuy});

                // change the new guy into the appropriate location
                long id = newGuy.getID();
                // Each drag event resets the member to the template's geometry before transforming
                // it. Its own ID, saved just before, is requested again afterwards so the member
                // keeps its identity.
                newGuy.assign(draggingObject);
                newGuy.requestID(id);
                filterCoolShape(newGuy);
                boolean strokeWasVisible = false;
                // The stroke is turned off while the bounds are read, so the fitting transform is
                // measured from the shape without its stroke. The stroke is turned back on before
                // the transform is applied.
                if (newGuy instanceof HasStroke) {
                    strokeWasVisible = ((HasStroke) newGuy).isStrokeActive();
                    ((HasStroke) newGuy).setStrokeActive(false);
                }
                Rectangle2D r = newGuy.getBounds();
                Point2D oldP1 = new Point2D.Double(r.getX(), r.getY());
                Point2D oldP2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
                Point2D oldP3 = new Point2D.Double(r.getX() + r.getWidth(), r.getY() + r.getHeight());
                // A drag with no width or no height would give a transform that cannot be applied,
                // so the mouse point is moved half a unit. On a constraining canvas it moves
                // inward: right near the left edge, left otherwise.
                if (mouseLoc.getX() == clickLoc.getX()) {
                    VisualCanvas c = getCanvas();
                    if (c.isConstrainingChildren()) {
                        if (mouseLoc.getX() < 1.0) {
                            mouseLoc.setLocation(mouseLoc.getX() + .5, mouseLoc.getY());
                        } else {
                            mouseLoc.setLocation(mouseLoc.getX() - .5, mouseLoc.getY());
                        }
                    } else {
                        mouseLoc.setLocation(mouseLoc.getX() + .5, mouseLoc.getY());
                    }
                }
                if (mouseLoc.getY() == clickLoc.getY()) {
                    VisualCanvas c = getCanvas();
                    if (c.isConstrainingChildren()) {
                        if (mouseLoc.getY() < 1.0) {
                            mouseLoc.setLocation(mouseLoc.getX(), mouseLoc.getY() + .5);
                        } else {
                            mouseLoc.setLocation(mouseLoc.getX(), mouseLoc.getY() - .5);
                        }
                    } else {
                        mouseLoc.setLocation(mouseLoc.getX(), mouseLoc.getY() + .5);
                    }
                }
                Point2D newP1 = (Point2D) clickLoc.clone();
                Point2D newP2 = new Point2D.Double(mouseLoc.getX(), clickLoc.getY());
                Point2D newP3 = (Point2D) mouseLoc.clone();
                // The template's top-left, top-right and bottom-right corners map to the click
                // point, the point at the mouse x on the click row, and the mouse point. The
                // template stretches into the dragged box and is mirrored when the drag goes up or
                // left.
                AffineTransform t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
                if (strokeWasVisible) {
                    ((HasStroke) newGuy).setStrokeActive(true);
                }
                // A zero determinant cannot be applied, so the member is hidden until the drag
                // gives it area again.
                if (t.getDeterminant() != 0) {
                    newGuy.transform(t);
                    newGuy.setVisible(true);
                    // repaint it with the new size
                    getRepaintable().repaint(oldSize);
                    getRepaintable().repaint(newGuy);
                } else {
                    newGuy.setVisible(false);
                }
            } else if (mode == LINE_MODE) {
                // Line mode draws an unfilled, stroked line between the press point and the
                // current point. The VisualShape is created and added on the first drag event.
                Line2D line = new Line2D.Double(mouseLoc, clickLoc);
                if (newGuy == null) {
                    try {
                        newGuy = new VisualShape();
                        lastAction = new AddAction(docEditor, getCanvas(), newGuy, false, AddAction.TYPE_NORMAL);
                        docEditor.getActionManager().perform(lastAction);
                    } catch (LockedException e1) {
                    }
                }

                // get the old size to be able to repaint the old area
                Rectangle oldSize = getRepaintable().getBounds(new Object[]{newGuy});

                // change the new guy into the appropriate location
                ((VisualShape) newGuy).setShape(line, false);
                ((VisualShape) newGuy).setFillActive(false);
                ((VisualShape) newGuy).setStrokeActive(true);

                // repaint it with the new size
                getRepaintable().repaint(oldSize);
                getRepaintable().repaint(newGuy);
            } else {
                throw new RuntimeException("This listener should not have been consulted here.");
            }
        }

        public void mouseReleased(MouseEvent e) {
            // Read before this method can create lastAction, so only an action created by a drag
            // is recommitted; an action made here for a plain click is not.
            boolean lastActionDefined = lastAction != null;
            Point2D mouseLoc = constrainPoint(transformToAbstract(e.getPoint()));
            if (mode == SHAPE_MODE) {
                // create the guy if we've not done so yet
                if (newGuy == null) {
                    // A click without a drag places the template centred on the mouse, scaled so
                    // its larger side is 200 screen pixels. For example, a 50 by 25 template at
                    // magnification 2 gets ratio 200/50/2 = 2, giving a 100 by 50 unit shape.
                    newGuy = (VisualMember) draggingObject.clone();
                    filterCoolShape(newGuy);
                    Rectangle2D r = newGuy.getBounds();
                    Point2D oldP1 = new Point2D.Double(r.getX(), r.getY());
                    Point2D oldP2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
                    Point2D oldP3 = new Point2D.Double(r.getX() + r.getWidth(), r.getY() + r.getHeight());
                    double ratio = 200.0 / Math.max(r.getWidth(), r.getHeight()) / getMagnification();
                    Point2D newP1 = new Point2D.Double(mouseLoc.getX() - r.getWidth() / 2.0 * ratio, mouseLoc.getY() - r.getHeight() / 2.0 * ratio);
                    Point2D newP2 = new Point2D.Double(mouseLoc.getX() + r.getWidth() / 2.0 * ratio, mouseLoc.getY() - r.getHeight() / 2.0 * ratio);
                    Point2D newP3 = new Point2D.Double(mouseLoc.getX() + r.getWidth() / 2.0 * ratio, mouseLoc.getY() + r.getHeight() / 2.0 * ratio);

                    // limit the points if the canvas is constrained
                    if (getCanvas().isConstrainingChildren()) {
                        VisualCanvas c = getCanvas();
                        Rectangle2D r2 = new Rectangle2D.Double(newP1.getX(), newP1.getY(), 0, 0);
                        r2.add(newP2);
                        r2.add(newP3);
                        if (r2.getX() < 0) {
                            r2.setFrame(0, r2.getY(), r2.getWidth(), r2.getHeight());
                        }
                        if (r2.getY() < 0) {
                            r2.setFrame(r2.getX(), 0, r2.getWidth(), r2.getHeight());
                        }
                        if (r2.getX() + r2.getWidth() > c.getWidth()) {
                            r2.setFrame(c.getWidth() - r2.getWidth(), r2.getY(), r2.getWidth(), r2.getHeight());
                        }
                        if (r2.getY() + r2.getHeight() > c.getHeight()) {
                            r2.setFrame(r2.getX(), c.getHeight() - r2.getHeight(), r2.getWidth(), r2.getHeight());
                        }


                        if (r2.getX() < 0) {
                            r2.setFrame(0, r2.getY(), c.getWidth(), r2.getHeight());
                        }
                        if (r2.getY() < 0) {
                            r2.setFrame(r2.getX(), 0, r2.getWidth(), c.getHeight());
                        }
                        newP1.setLocation(r2.getX(), r2.getY());
                        newP2.setLocation(r2.getX() + r2.getWidth(), r2.getY());
                        newP3.setLocation(r2.getX() + r2.getWidth(), r2.getY() + r2.getHeight());
                    }
                    AffineTransform t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
                    newGuy.transform(t);
                    try {
                        lastAction = new AddAction(docEditor, getCanvas(), newGuy, false, AddAction.TYPE_NORMAL);
                        docEditor.getActionManager().perform(lastAction);
                    } catch (LockedException e1) {
                    }
                } else {
                    try {
                        // After a drag the member already exists, so a NullAction naming the
                        // member is performed instead of another add.
                        docEditor.getActionManager().perform(new NullAction(docEditor, new Object[]{newGuy}));
                    } catch (LockedException e1) {
                    }
                }
            } else if (mode == LINE_MODE) {
                // if we haven't started drawing, move back to no mode and put up a help dialog
                if (newGuy == null) {
                    Window window = SwingUtilities.getWindowAncestor(VisualCanvasPanel.this);
                    JFrame frame = null;
                    if (window instanceof JFrame) {
                        frame = (JFrame) window;
                    }
                    MessageDialog.showWarningDialog(frame, "You must click and drag to create a line.", "creating-a-line-warning");
                    setMode(NO_MODE);
                    return;
                }
                VisualCanvas c = getCanvas();
                c.clearThumbnails();
            } else {
                throw new RuntimeException("This listener should not have been consulted here.");
            }
            // An EmptyShapeException here leaves the member on the canvas. finishMember may also
            // switch back to NO_MODE, depending on the preference.
            try {
                finishMember(newGuy);
            } catch (EmptyShapeException e1) {
            }
            repaintable.repaint(newGuy);

            if (lastActionDefined) {
                lastAction.recommit();
            }
            lastAction = null;
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }

    /**
     * Lets subclasses adjust a shape copied from the dragging object.  Does
     * nothing by default.
     **/
    protected void filterCoolShape(VisualMember m) {
    }

    /**
     * Draws polygons point by point. Each press adds a point, or closes the path on the start
     * point; dragging with the button down moves the newest point; a double click or a close
     * finishes the shape.
     */
    class PolygonListener implements MouseListener, MouseMotionListener, KeyListener {
        /**
         * Hook attached to polygon point actions, and also called with null from mouseDragged. On
         * a finished action or null, it rebuilds the shape from its vectorizer, selects it and
         * sets the fill. In any other state it resets the vectorizer from the shape outline so the
         * two agree.
         */
        public ActionHook reassignShape = new ActionHook() {
            public void run(Action action) {
                Object obj = null;
                if (action != null) {
                    obj = action.getChangedObjects()[0];
                    if (!(obj instanceof VisualShape)) {
                        return;
                    }
                }
                // With a null action, or an action that changed no shape, the last shape used by
                // this listener is the target.
                VisualShape theShape = lastUsedShape;
                if (obj != null) {
                    theShape = (VisualShape) action.getChangedObjects()[0];
                }
                if ((action == null) || (action.getState() == Action.STATE_FINISHED)) {
                    if (theShape == null) {
                        return;
                    }
                    if (theShape.getVectorizer() == null) {
                        return;
                    }
                    // The closed flag of path 0 is saved before the rebuild and restored
                    // afterwards, so rebuilding never changes whether the path is closed.
                    boolean wasClosed = theShape.isPathClosed(0);
                    theShape.setShape(theShape.getVectorizer().getShape(), false);
                    getSelectionModel().setSelection(new Object[]{theShape});
                    // Fill is hidden for a line, or for a single path holding one point such as
                    // right after the first press; any other shape has its fill shown.
                    boolean hideFill = theShape.isLine();
                    hideFill = hideFill || ((theShape.getPathCount() == 1) && (theShape.getPointCount(0) == 1));
                    theShape.setFillActive(!hideFill);
                    ((FillableEditor) docEditor.get("fillable editor pointer", null)).updatePanel();
                    // restore the closed state of the path
                    theShape.setPathClosed(0, wasClosed);
                } else {
                    PolygonVectorizer v = (PolygonVectorizer) theShape.getVectorizer();
                    v.setShape(theShape.getOutline());
                }
                HandleEditor he = (HandleEditor) docEditor.get("handle editor ptr", null);
                if (he != null) he.updatePanel();
                repaintable.repaint(theShape);
            }
        };

        /**
         * Closes path 0 when the action is finished and opens it in any other state, then
         * refreshes the close-shape editor found under its key.
         */
        public ActionHook closeShape = new ActionHook() {
            public void run(Action action) {
                VisualShape theShape = (VisualShape) action.getChangedObjects()[0];
                if (action.getState() == Action.STATE_FINISHED) {
                    theShape.setPathClosed(0, true);
                } else {
                    theShape.setPathClosed(0, false);
                }
                ((CloseShapeEditor) docEditor.get("close editor key", null)).updatePanel();
            }
        };

        /**
         * Shape the current polygon gesture is editing. A double click sets it to null, so the
         * next press starts a new polygon.
         */
        VisualShape lastUsedShape;
        /**
         * Time of the latest press, passed as the event key to the AddPointAction of that press
         * and of the drags that follow it.
         */
        Object eventKey;

        public void mousePressed(MouseEvent e) {
            // find out what component the point is in
            VisualMember m = (VisualMember) canvas.getChildAt(canvas.getRealChildCount() - 1);
            VisualShape c = null;
            Vectorizer v = null;
            Point2D startingPoint = null;
            Action action = null;

            Point2D p = transformToAbstract(e.getPoint());
            // With Shift held and at least two points, the new point snaps to a 45-degree step
            // from the vectorizer's last point.
            if (lastUsedShape != null) {
                if (!lastUsedShape.isFinished()) {
                    v = lastUsedShape.getVectorizer();
                    if (e.isShiftDown() && (v.size() >= 2)) {
                        MiscAWT.snapPoint(v.getPoint(v.size() - 1), p, Math.PI / 4);
                    }
                }
            }

            // adjust the point
            float precision = (float) (VisualShapeControls.pointWidth / getMagnification());
            canvas.getGuides().adjustPoint(p, precision);
            eventKey = new Long(e.getWhen());

            // see if the last member can be added to - if not, create a new one
            if (m instanceof VisualShape) {
                if (!((VisualShape) m).isFinished() && (((VisualShape) m).getVectorizer() != null)) {
                    c = (VisualShape) m;
                    v = c.getVectorizer();
                    startingPoint = v.getPoint(0);
                    boolean finishNow = false;
                    boolean makeClosed = false;
                    // if the point is near the starting point of the shape, close it
                    if ((Math.abs(p.getX() - startingPoint.getX()) < precision) && (Math.abs(p.getY() - startingPoint.getY()) < precision)) {
                        p.setLocation(startingPoint.getX(), startingPoint.getY());
                        finishNow = true;
                        makeClosed = true;
                    } else {
                        // The point goes into the vectorizer here, before the Shift snap below;
                        // that snap changes only p, which is what the AddPointAction receives.
                        v.addPoint((float) (p.getX()), (float) (p.getY()));
                    }

                    // allow for forcing of the angle
                    if (!finishNow) {
                        if ((e.isShiftDown()) && (v.size() >= 2)) {
                            MiscAWT.snapPoint(v.getPoint(v.size() - 1), p, Math.PI / 4);
                        }
                    }

                    // create the undoable action for the operation
                    try {
                        if (makeClosed) {
                            action = new CloseShapeAction(docEditor, c, true);
                        } else {
                            action = new AddPointAction(docEditor, c, p, false, eventKey);
                        }
                    } catch (LockedException e2) {
                        // A locked action manager becomes a RuntimeException in this listener,
                        // whereas the freehand and drag listeners just skip the add.
                        throw new RuntimeException(e2.getMessage());
                    }

                    // if double click, then finish the shape
                    if (e.getClickCount() == 2) {
                        finishNow = true;
                        action = null; // no need to coalesce because of shape finishing
                    }
                    if (finishNow) {
                        try {
                            finishMember(c);
                        } catch (EmptyShapeException e1) {
                            c.removeFromParent();
                            Window window = SwingUtilities.getWindowAncestor(VisualCanvasPanel.this);
                            JFrame host = null;
                            if (window instanceof JFrame) {
                                host = (JFrame) window;
                            }
                            MessageDialog.showWarningDialog(host, "A polygon requires at least two points.", "twist.polygonTool.error");
                        }
                        // always repaint abstract part - this will get both dropped points and last drawn segments
                        getRepaintable().repaint(new Object[]{c});
                    }
                } else {
                    // A finished topmost shape, or one without a vectorizer, starts a new polygon
                    // whose first point is the press location.
                    v = new PolygonVectorizer(0);
                    v.addPoint((float) (p.getX()), (float) (p.getY()));
                    c = new VisualShape(v);
                    startingPoint = null;
                    try {
                        action = new AddAction(docEditor, canvas, c, false, AddAction.TYPE_NORMAL);
                    } catch (LockedException e2) {
                        throw new RuntimeException(e2.getMessage());
                    }
                }
            } else {
                v = new PolygonVectorizer(0);
                v.addPoint((float) (p.getX()), (float) (p.getY()));
                c = new VisualShape(v);
                startingPoint = null;
                try {
                    action = new AddAction(docEditor, canvas, c, false, AddAction.TYPE_NORMAL);
                } catch (LockedException e2) {
                    throw new RuntimeException(e2.getMessage());
                }
            }
            // After a double click the action is null, so lastUsedShape is cleared and the next
            // press starts a new shape.
            if (action != null) {
                docEditor.getActionManager().perform(action);
                action.addActionHook(reassignShape);
                lastUsedShape = c;
            } else {
                lastUsedShape = null;
            }
        }

        /**
         * Found on the first mouse move by scanning the controls; if more than one
         * VisualShapeControls exists, the last one is used.
         */
        VisualShapeControls shapeControls = null;

        public void mouseMoved(MouseEvent e) {
            VisualShape c = lastUsedShape;
            if (c == null) {
                return;
            }

            if (shapeControls == null) {
                for (int a = 0; a < controls.length; a++) {
                    if (controls[a] instanceof VisualShapeControls) {
                        shapeControls = (VisualShapeControls) controls[a];
                    }
                }
                if (shapeControls == null) {
                    return;
                }
            }
            // Hovering over the first point of a single-path shape with at least two points
            // indicates that point, which is where a press would close the shape. Moving away
            // clears it, and a repaint happens only when setIndicatedPoint reports a change.
            if ((c.getPathCount() == 1) && (c.getPointCount(0) > 1)) {
                Point2D p = transformToAbstract(e.getPoint());
                Point2D p2 = null;
                boolean repaint = false;
                boolean hit = false;

                // see if we're hovering on the first point
                p2 = c.getPoint(0, 0, p2);
                float precision = (float) (VisualShapeControls.pointWidth / getMagnification());
                if ((Math.abs(p.getX() - p2.getX()) < precision) && (Math.abs(p.getY() - p2.getY()) < precision)) {
                    hit = true;
                    if (shapeControls.setIndicatedPoint(c, 0, 0)) {
                        repaint = true;
                    }
                }
                if (!hit) {
                    repaint = shapeControls.setIndicatedPoint(null, -1, -1);
                }
                if (repaint) {
                    getRepaintable().repaint(c);
                }
            }
        }

        /**
         * Dragging moves the newest vectorizer point to the mouse. The Shift snap here measures
         * from the point before it, size - 2, because the last point is the one being moved.
         */
        public void mouseDragged(MouseEvent e) {
            if (lastUsedShape != null) {
                Point2D p = transformToAbstract(e.getPoint());
                // force angle if need be
                Vectorizer v = lastUsedShape.getVectorizer();
                if ((v != null) && e.isShiftDown() && (v.size() >= 2)) {
                    MiscAWT.snapPoint(v.getPoint(v.size() - 2), p, Math.PI / 4);
                }

                // adjust the mouse point
                float precision = (float) (VisualShapeControls.pointWidth / getMagnification());
                canvas.getGuides().adjustPoint(p, precision);

                // The vectorizer point is changed only after the action manager reports that its
                // pending actions are done.
                docEditor.getActionManager().waitForActionsToFinish();
                v.setPoint(v.size() - 1, (float) (p.getX()), (float) (p.getY()), e.getWhen());
                try {
                    // With two or more points, another AddPointAction with the same event key
                    // records the moved point. A lone first point is only rebuilt, through
                    // reassignShape with a null action.
                    if (v.size() > 1) {
                        AddPointAction addPoint = new AddPointAction(docEditor, lastUsedShape, p, false, eventKey);
                        addPoint.addActionHook(reassignShape);
                        docEditor.getActionManager().perform(addPoint);
                        lastUsedShape.setShape(v.getShape(), false);
                    } else {
                        reassignShape.run(null);
                        repaint();
                    }
                } catch (LockedException e1) {
                }
            }
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }

    /**
     * Runs a presentation. It passes mouse events to scroll panes and animations, sets rollover
     * and pressed states on members, and follows a member's link when the press and the release
     * land on the same component.
     */
    class PlaybackListener implements MouseListener, MouseMotionListener, KeyListener {
        PlaybackListener() {
            // Uses its own scroll-pane and animation controls, separate from the editing controls
            // array, because controls are turned off in playback.
            vspc = new VisualScrollPaneControls(VisualCanvasPanel.this, docEditor);
            vac = new VisualAnimationControls(VisualCanvasPanel.this, docEditor);
        }

        /**
         * True while a press went to the scroll pane controls, so later drag and release events
         * keep going to them even when off a scroll pane. A press those controls do not take
         * clears it.
         */
        boolean scrolling = true;
        /**
         * Members whose mouse state changed during one event. It is cleared at the start of each
         * event and repainted in one call.
         */
        Vector needRepaint = new Vector();
        VisualComponent mouseDownComponent;
        VisualScrollPaneControls vspc;
        VisualAnimationControls vac;

        private void passEventOntoObject(MouseEvent e) {
            needRepaint.clear();
            Point2D p = transformToAbstract(e.getPoint());
            VisualComponent c = null;

            c = getComponentAtPoint(p, false);
            if (c != null) {
                // The cursor follows the member under the point, falling back to the NO_MODE
                // cursor when no component is hit.
                setContentCursor(((VisualMember) c).getCursor(p));
            } else if (c == null) {
                setContentCursor((Cursor) cursorTable.get(new Integer(NO_MODE)));
            }

            if (((c instanceof VisualScrollPane) || scrolling) && vspc.processEvent(e, p, VisualCanvasPanel.this, getScreenTransform(), getRendererTransform(), false)) {
                if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                    scrolling = true;
                }
                return;
            }
            // Animated members other than GIF animations offer their events to the animation
            // controls first.
            if (c instanceof VisualAnimationMember) {
                if (!(c instanceof VisualGIFAnimationMember)) {
                    if (vac.processEvent(e, p, VisualCanvasPanel.this, getScreenTransform(), getRendererTransform(), false)) {
                        return;
                    }
                }
            }
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                scrolling = false;
            }

            // Text boxes are left as they are. Other members become pressed on a press, return to
            // null on a release, and show rollover for any other event.
            if (c instanceof VisualTextBox) {
            } else if (c instanceof VisualMember) {
                VisualMember image = (VisualMember) c;
                if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                    image.setMode(VisualMember.MOUSE_PRESSED);
                } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                    image.setMode(VisualMember.MOUSE_NULL);
                } else {
                    image.setMode(VisualMember.MOUSE_ROLLOVER);
                }
                needRepaint.add(c);
            }
            // Every other top-level member whose state is not null is reset, so at most one member
            // shows rollover or pressed at a time.
            for (int i = 0; i < canvas.getRealChildCount(); i++) {
                VisualComponent v = (VisualComponent) canvas.getChildAt(i);
                if ((v instanceof VisualMember) && (v != c)) {
                    if (((VisualMember) v).getMode() != VisualMember.MOUSE_NULL) {
                        ((VisualMember) v).setMode(VisualMember.MOUSE_NULL);
                        needRepaint.add(v);
                    }
                }
            }
            if (needRepaint.size() > 0) {
                getRepaintable().repaint(needRepaint.toArray());
            }
        }

        public void mouseClicked(MouseEvent e) {
            passEventOntoObject(e);
        }

        public void mousePressed(MouseEvent e) {
            passEventOntoObject(e);
            Point2D p = transformToAbstract(e.getPoint());
            // The press component is remembered so the release follows a link only when it lands
            // on that same component.
            mouseDownComponent = getComponentAtPoint(p, false);
        }

        public void mouseReleased(MouseEvent e) {
            passEventOntoObject(e);
            Point2D p = transformToAbstract(e.getPoint());
            if ((mouseDownComponent == getComponentAtPoint(p, false)) && (mouseDownComponent != null)) {
                String linkType = mouseDownComponent.getLinkType(p);
                if (linkType == null) {
                    linkType = "";
                }
                Object link = mouseDownComponent.getLink(p);

                // if the link is a canvas, then find the best candidate before
                // making it the leading selection
                if (link instanceof VisualCanvas) {
                    VectorSelectableNode root = (VectorSelectableNode) getCanvas().getRoot();
                    VisualCanvas c = (VisualCanvas) link;
                    // The linked canvas's ID is looked up in the document root. A different canvas
                    // object with the same ID there replaces the stored link.
                    Object obj = root.getObjectID(c.getID());
                    if ((obj != c) && (obj instanceof VisualCanvas)) {
                        link = (VisualCanvas) obj;
                    }
                }

                // Null links and empty-string links do nothing. A VisualCanvas link selects that
                // canvas whatever its link type.
                if ((link != null) && !link.equals("")) {
                    if (link instanceof VisualCanvas) {
                        getSelectionModel().setLeadingSelection(link);
                    } else if (linkType.equals(Links.LINK_FIRST)) {
                        // First, next, previous and last links work only when the canvas's root is
                        // a VisualCanvasGroup; otherwise nothing happens.
                        VisualCanvas canvas = getCanvas();
                        Object root = canvas.getRoot();
                        if (root instanceof VisualCanvasGroup) {
                            VisualCanvasGroup g = (VisualCanvasGroup) root;
                            getSelectionModel().setLeadingSelection(g.getFirstCanvas());
                        }
                    } else if (linkType.equals(Links.LINK_NEXT)) {
                        VisualCanvas canvas = getCanvas();
                        Object root = canvas.getRoot();
                        if (root instanceof VisualCanvasGroup) {
                            VisualCanvasGroup g = (VisualCanvasGroup) root;
                            VisualCanvas c = g.getNextCanvas(canvas);
                            getSelectionModel().setLeadingSelection(c);
                        }
                    } else if (linkType.equals(Links.LINK_PREVIOUS)) {
                        VisualCanvas canvas = getCanvas();
                        Object root = canvas.getRoot();
                        if (root instanceof VisualCanvasGroup) {
                            VisualCanvasGroup g = (VisualCanvasGroup) root;
                            VisualCanvas c = g.getPreviousCanvas(canvas);
                            getSelectionModel().setLeadingSelection(c);
                        }
                    } else if (linkType.equals(Links.LINK_LAST)) {
                        VisualCanvas canvas = getCanvas();
                        Object root = canvas.getRoot();
                        if (root instanceof VisualCanvasGroup) {
                            VisualCanvasGroup g = (VisualCanvasGroup) root;
                            VisualCanvas c = g.getLastCanvas();
                            getSelectionModel().setLeadingSelection(c);
                        }
                    } else if (linkType.equals(Links.LINK_FORWARD)) {
                        // Forward moves to the next non-null history entry after historyPos, and
                        // back does the same toward index 0. For example, a history of size 3 at
                        // position 0 whose entry 1 is null moves forward to entry 2.
                        VisualCanvas t = null;
                        for (int i = historyPos; i < canvasHistory.size() - 1; i++) {
                            if (canvasHistory.get(i + 1) != null) {
                                historyPos = i + 1;
                                t = (VisualCanvas) canvasHistory.get(historyPos);
                                break;
                            }
                        }
                        if (t != null) {
                            getSelectionModel().setLeadingSelection(t);
                        }
                    } else if (linkType.equals(Links.LINK_BACK)) {
                        VisualCanvas t = null;
                        for (int i = historyPos; i > 0; i--) {
                            if (canvasHistory.get(i - 1) != null) {
                                historyPos = i - 1;
                                t = (VisualCanvas) canvasHistory.get(historyPos);
                                break;
                            }
                        }
                        if (t != null) {
                            getSelectionModel().setLeadingSelection(t);
                        }
                    } else if (linkType.equals(Links.LINK_URL)) {
                        // URL links are formatted for playback with this panel before the
                        // operating system opens them.
                        String l = Links.formatPlaybackLink((String) link, VisualCanvasPanel.this);
                        OSTricks.openURL(l);
                    } else if (linkType.equals(Links.LINK_JAVASCRIPT)) {
                        // javascript links are ignored
                    } else if (linkType.equals(Links.LINK_FILE)) {
                        OSTricks.openFile((File) link);
                    } else if (linkType.equals(Links.LINK_MAILTO)) {
                        // A mail link that lacks the mailto: prefix gets it added before it is
                        // opened.
                        String l = (String) link;
                        if (!(l).startsWith("mailto:")) {
                            l = "mailto:" + l;
                        }
                        OSTricks.openURL(l);
                    }
                }
                mouseDownComponent = null;
            }
        }

        public void mouseEntered(MouseEvent e) {
            passEventOntoObject(e);
        }

        public void mouseExited(MouseEvent e) {
            passEventOntoObject(e);
        }

        public void mouseDragged(MouseEvent e) {
            passEventOntoObject(e);
        }

        public void mouseMoved(MouseEvent e) {
            passEventOntoObject(e);
        }

        public void keyTyped(KeyEvent arg0) {
        }

        public void keyPressed(KeyEvent arg0) {
        }

        public void keyReleased(KeyEvent arg0) {
        }
    }

    /**
     * Samples screen colours. A press and each following drag read the pixel under the mouse with
     * a java.awt.Robot screen capture and publish it through ColorObservable.immediate.
     */
    class EyedropperListener implements MouseListener, MouseMotionListener, KeyListener {
        /**
         * Created on the first press. If creation fails with AWTException it stays null, and the
         * events are then ignored.
         */
        Robot robot;

        private void capture(Point p) {
            // The point is converted in place to screen coordinates because Robot captures from
            // the screen; a 1 by 1 capture gives exactly one pixel's colour.
            SwingUtilities.convertPointToScreen(p, VisualCanvasPanel.this);
            BufferedImage bkgnd = robot.createScreenCapture(new Rectangle(p.x, p.y, 1, 1));
            Color c = new Color(bkgnd.getRGB(0, 0));
            ColorObservable.immediate.setColor(c);
        }

        public void mouseDragged(MouseEvent e) {
            if (robot == null) {
                return;
            }
            Point p = e.getPoint();
            capture(p);
        }

        public void mousePressed(MouseEvent e) {
            if (robot == null) {
                try {
                    robot = new Robot();
                } catch (AWTException e1) {
                }
            }
            if (robot == null) {
                return;
            }
            Point p = e.getPoint();
            capture(p);
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent arg0) {
        }

        public void mouseExited(MouseEvent arg0) {
        }

        public void mouseReleased(MouseEvent arg0) {
        }

        public void mouseMoved(MouseEvent arg0) {
        }

        public void keyPressed(KeyEvent arg0) {
        }

        public void keyReleased(KeyEvent arg0) {
        }

        public void keyTyped(KeyEvent arg0) {
        }
    }


    /**
     * Finishes a member after drawing. A VisualShape with a vectorizer is rebuilt from it, keeping
     * its closed state; it must have at least one segment and is then marked finished. Afterwards
     * the mode may return to NO_MODE and the handle editor is refreshed.
     */
    protected void finishMember(VisualMember c) throws EmptyShapeException {
        if (c instanceof VisualShape) {
            VisualShape s = (VisualShape) c;
            int segCount = 0;
            if (s.getVectorizer() != null) {
                boolean wasClosed = s.isPathClosed(0);
                s.setShape(s.getVectorizer().getShape(), false);
                if (wasClosed) {
                    s.setPathClosed(0, true);
                }
            }
            // Segments are counted as every point after the first in each path. For example, paths
            // of 1 and 3 points give 0 + 2 = 2; a count below one throws before finish is called.
            for (int a = 0; a < s.getPathCount(); a++) {
                for (int b = 0; b < s.getPointCount(a); b++) {
                    if (b > 0) {
                        segCount++;
                    }
                }
            }
            if (segCount < 1) {
                throw new EmptyShapeException(this);
            }

            s.finish(true);
        }
        // The roaming preference changeToolsAfterShapeCompletion, true by default, switches back
        // to the default tool after each finished member.
        if (PreferenceManager.roaming.getBoolean("changeToolsAfterShapeCompletion", true)) {
            setMode(NO_MODE);
        }
        HandleEditor he = (HandleEditor) docEditor.get("handle editor ptr", null);
        if (he != null) {
            he.updatePanel();
        }
    }

    /**
     * This exception is thrown when a shape without any segments is finished.
     **/
    static class EmptyShapeException extends Exception {
        /**
         * The panel whose finishMember threw the exception.
         */
        final VisualCanvasPanel owner;

        EmptyShapeException(VisualCanvasPanel panel) {
            owner = panel;
        }
    }

    /**
     * Enable marquee selection with this static, true switch.
     **/
    public static boolean ADD_MARQUEE_LISTENER = true;
    /**
     * Null when ADD_MARQUEE_LISTENER was false at construction; otherwise it handles MARQUEE_MODE
     * and also sits in the controls array.
     */
    MarqueeListener marqueeListener;
    /**
     * Handles CROPPING_MODE input and is also one of the controls, so it takes part in commands
     * and hit testing.
     */
    VisualCropControls cropListener;
    /**
     * Default-mode listener. Every component and the controls are painted through it, and the
     * marquee listener is built on top of it.
     */
    NormalVCPListener normalVCPListener;
    /**
     * Set when the set or order of cached objects may have changed; prep then compares IDs to
     * decide how much to redraw.
     */
    boolean cacheDirty = false;
    /**
     * Forces full REPLACE redraws of both layers. It starts true so the first paint renders
     * everything, and paintCanvas clears both flags after both layers are prepared.
     */
    boolean cacheCompletelyDirty = true;
    /**
     * Index 0 caches the canvas and the children below the uncached span, and index 1 the children
     * above it; getKey and render tell the two apart by identity.
     */
    CachedLayer[] cachedLayers = new CachedLayer[]{new CachedLayer(), new CachedLayer()};

    /**
     * One layer of the paint cache: an ARGB image stored as a client property of the frame's
     * content pane, plus the IDs of the components it last drew, in order.
     */
    class CachedLayer {
        /**
         * Looked up once from the window ancestor and then kept; the cast requires the panel to be
         * inside a JFrame.
         */
        JFrame frame;
        VisualCanvas renderedCanvas;
        /**
         * IDs of the objects last rendered, from bottom to top; they are compared with the next
         * request to decide whether an incremental redraw is possible.
         */
        long[] renderedIDs = new long[0];
        /**
         * Bounds of the objects in the last render. When objects drop out of the layer, these
         * bounds are added to the redraw clip so their old area is repainted.
         */
        private Rectangle2D lastRect;

        boolean wasCanvasFillActive = false; // for tracking whether the canvas has changed.

        /**
         * Brings the layer image up to date for the given objects, which must be in bottom-to-top
         * order, choosing between no redraw, an incremental redraw and a full redraw.
         */
        public void prep(Object[] obj) {
            // Layer images are shared through the frame's content pane, so a different canvas, or
            // a change in whether its fill is active, marks everything dirty. The current canvas
            // is then recorded there.
            Object lastCanvas = ((JComponent) getFrame().getContentPane()).getClientProperty("vcp.cachedLayers.canvas");
            if ((lastCanvas != canvas) || (wasCanvasFillActive != canvas.isFillActive())) {
                cacheCompletelyDirty = true;
                cacheDirty = true;
            }
            wasCanvasFillActive = canvas.isFillActive();
            ((JComponent) getFrame().getContentPane()).putClientProperty("vcp.cachedLayers.canvas", canvas);

            BufferedImage bi = getImage();
            long[] ids = new long[obj.length];
            for (int a = 0; a < obj.length; a++) {
                ids[a] = ((VisualComponent) obj[a]).getID();
            }
            // With neither flag set, the cache is still fully invalidated if a listed component
            // reports itself dirty, and partly invalidated if the ID list differs in length or
            // order. If everything matches, nothing is redrawn.
            if (!cacheDirty && !cacheCompletelyDirty) {
                if (ids.length == renderedIDs.length) {
                    for (int a = 0; a < ids.length; a++) {
                        Object t = canvas.getObjectID(ids[a]);
                        if (t instanceof VisualComponent) {
                            if (((VisualComponent) t).isDirty()) {
                                cacheCompletelyDirty = true;
                            }
                        }
                        if (ids[a] != renderedIDs[a]) {
                            cacheDirty = true;
                        }
                    }
                } else {
                    cacheDirty = true;
                }
                if (!cacheDirty && !cacheCompletelyDirty) {
                    return;
                }
            }

            boolean rendered = false;
            // More objects than before: if the old IDs are a prefix of the new ones, only the
            // extra objects are painted on top; if they are a suffix, only the new lower objects
            // are painted beneath. For example, rendered [5, 6] and new [5, 6, 9] paints 9 above,
            // while new [3, 5, 6] paints 3 below.
            if ((renderedIDs.length < ids.length) && !cacheCompletelyDirty) {
                // is this just a match at the beginning?
                boolean lowerMatch = true;
                for (int a = 0; a < renderedIDs.length; a++) {
                    if (renderedIDs[a] != ids[a]) {
                        lowerMatch = false;
                    }
                }

                if (lowerMatch) { // optimization -- just render the new items on top
                    render(obj, renderedIDs.length, ids.length - renderedIDs.length, ABOVE, null);
                    rendered = true;
                } else {
                    boolean upperMatch = true;
                    for (int a = 0; a < renderedIDs.length; a++) {
                        if (renderedIDs[renderedIDs.length - 1 - a] != ids[ids.length - 1 - a]) {
                            upperMatch = false;
                        }
                    }
                    if (upperMatch) {
                        // just render the items below
                        render(obj, 0, ids.length - renderedIDs.length, BELOW, null);
                        rendered = true;
                    }
                }
            } else if ((renderedIDs.length > ids.length) && !cacheCompletelyDirty) {
                // are any of the ids not matching?  If so, we need to redraw
                VisualComponent[] unloved = new VisualComponent[(renderedIDs.length - ids.length)];
                int ctr = 0;
                boolean dontPaint = false; // whether a now-deleted object was there - if so, don't paint the "unloved" rect
                for (int a = 0; a < renderedIDs.length; a++) {
                    long z = renderedIDs[a];
                    boolean match = false;
                    for (int b = 0; b < ids.length; b++) {
                        if (ids[b] == z) {
                            match = true;
                        }
                    }
                    if (!match) {
                        VisualComponent vc = (VisualComponent) canvas.getObjectID(renderedIDs[a]);
                        if (vc != null) {
                            unloved[ctr++] = vc;
                        } else {
                            dontPaint = true; // signal that a now nonexistent object was there
                        }
                    }
                }
                if (!dontPaint) {
                    Rectangle2D dirty = MiscAWT.getBounds(unloved, null, true, false);
                    if (lastRect != null) {
                        Rectangle2D.union(dirty, lastRect, dirty);
                    }
                    render(obj, 0, ids.length, REPLACE, dirty);
                    rendered = true;
                }
            }
            // Any case not handled incrementally, including the same count with different IDs,
            // falls through to a full redraw.
            if (!rendered) {
                render(obj, 0, ids.length, REPLACE, null);
            }
            // The new ID list is recorded whichever way the image was drawn, and becomes the
            // baseline for the next prep.
            renderedIDs = ids;
        }

        /**
         * Formats IDs as a bracketed, comma-separated list such as [1, 2, 3]; null or empty gives
         * [ ].
         */
        private String toString(long[] i) {
            if ((i == null) || (i.length == 0)) {
                return "[ ]";
            }
            String s = "[";
            for (int a = 0; a < i.length; a++) {
                s += i[a] + ", ";
            }
            s = s.substring(0, s.length() - 2);
            s += "]";
            return s;
        }

        /**
         * REPLACE clears the image and paints all given objects; ABOVE paints over the existing
         * pixels; BELOW uses DstOver so new pixels show only where the image is still transparent.
         */
        final int REPLACE = 0;
        final int ABOVE = 1; // add to the top of the others
        final int BELOW = 2; // place at the very bottom
        AffineTransform identity = new AffineTransform();
        /**
         * Look-and-feel panel background, read once when the layer is created; the lower layer
         * fills with it before painting the canvas background.
         */
        Color bkgnd = UIManager.getColor("Panel.background");

        /**
         * Paints obj[offset] through obj[offset + len - 1] into the layer image. The transform
         * from calculateTransform maps canvas units to pixels, and the rendering hints turn on
         * drawing of controls.
         */
        private void render(Object[] obj, int offset, int len, int mode, Rectangle2D clipping) {
            lastRect = MiscAWT.getBounds(obj, null, true, false);
            AffineTransform transform = calculateTransform();
            BufferedImage bi = getImage();
            Graphics2D g = bi.createGraphics();
            RenderingHints hints = g.getRenderingHints();
            hints.putAll(VisualComponent.getRenderingHints(true));
            hints.put(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
            g.setRenderingHints(hints);
            // The clip arrives in canvas units. It is applied under the transform, read back as
            // pixel bounds, and reset as an integer rectangle under the identity transform, so the
            // clear and fill below work in pixels.
            if (clipping != null) {
                g.setTransform(transform);
                g.clip(clipping);
                g.setTransform(identity);
                Rectangle r = g.getClipBounds();
                g.setClip(r.x, r.y, r.width, r.height);
            }

            // AlphaComposite.Clear makes every pixel inside the clip fully transparent before
            // repainting.
            if (mode == REPLACE) {
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            }

            g.setComposite(AlphaComposite.SrcOver);
            Rectangle b = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
            // Only the lower layer paints the panel colour, the shadow and the checkerboard, and
            // only on REPLACE; incremental renders keep the existing backdrop.
            if (this == cachedLayers[0]) {
                // do background only for below
                if (mode == REPLACE) {
                    g.setPaint(bkgnd);
                    g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                    g.setTransform(transform);
                    paintBackground(g, canvas, identity, transform);
                }
            }

            g.setTransform(transform);
            if (clippingCanvas) {
                Rectangle canvasBounds = canvas.getRectangle();
                g.clip(canvasBounds);
            }
            try {
                // paint items above going from the bottom up, or below things from top down
                if ((mode == REPLACE) || (mode == ABOVE)) {
                    g.setComposite(AlphaComposite.SrcOver);

                    for (int a = offset; a < offset + len; a++) {
                        if ((obj[a]) instanceof VisualComponent) {
                            VisualComponent vc = (VisualComponent) obj[a];
                            // The indicated flag is saved before painting and set back afterwards
                            // if it was on, so painting into the cache does not lose it.
                            boolean wasIndicated = vc.isIndicated();
                            paintVisualComponent((VisualComponent) obj[a], g, identity, transform, b);
                            if (wasIndicated) {
                                vc.setIndicated(true);
                            }
                        }
                    }
                } else if (mode == BELOW) {
                    g.setComposite(AlphaComposite.DstOver);

                    // With DstOver the objects are painted from top to bottom, so each lower
                    // object ends up under the ones already there.
                    for (int a = (offset + len) - 1; a >= offset; a--) {
                        if ((obj[a]) instanceof VisualComponent) {
                            VisualComponent vc = (VisualComponent) obj[a];
                            boolean wasIndicated = vc.isIndicated();
                            paintVisualComponent((VisualComponent) obj[a], g, identity, transform, b);
                            if (wasIndicated) {
                                vc.setIndicated(true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A painting error is logged and rethrown as a RuntimeException carrying the
                // original message.
                ErrorManager.println(e);
                throw new RuntimeException(e.getLocalizedMessage());
            }

            g.dispose();
        }

        private JFrame getFrame() {
            if (frame == null) {
                frame = (JFrame) SwingUtilities.getWindowAncestor(VisualCanvasPanel.this);
            }
            return frame;
        }

        /**
         * The image matches the content panel size. Whenever it is created or replaced, the cache
         * is marked completely dirty because the new image holds nothing yet.
         */
        public BufferedImage getImage() {
            BufferedImage bi = (BufferedImage) ((JComponent) getFrame().getContentPane()).getClientProperty(getKey());
            if (bi == null) {
                cacheCompletelyDirty = true;
                bi = ImageUtilities.checkoutImage(contents.getWidth(), contents.getHeight(), BufferedImage.TYPE_INT_ARGB);
                setBufferedImage(bi);
            } else {
                int w = bi.getWidth();
                int h = bi.getHeight();
                // replace the image if it is too small or much larger than needed
                if ((w < contents.getWidth()) || (h < contents.getHeight()) || ((0.6 * w * h) > (contents.getWidth() * contents.getHeight()))) {
                    cacheCompletelyDirty = true;
                    bi = ImageUtilities.checkoutImage(contents.getWidth(), contents.getHeight(), BufferedImage.TYPE_INT_ARGB);
                    setBufferedImage(bi);
                }
            }
            return bi;
        }

        /**
         * Stores the image under this layer's key and checks the previous image back in to
         * ImageUtilities. Setting the same image again returns early, so an image in use is never
         * checked in.
         */
        public void setBufferedImage(BufferedImage bi) {
            String key = getKey();

            BufferedImage i = (BufferedImage) ((JComponent) getFrame().getContentPane()).getClientProperty(key);
            if (i == bi) {
                return;
            }

            if (i != null) {
                ImageUtilities.checkinImage(i);
            }
            ((JComponent) getFrame().getContentPane()).putClientProperty(key, bi);
        }

        /**
         * Each layer has a fixed client property key; a CachedLayer that is not in cachedLayers
         * has no key and throws.
         */
        public String getKey() {
            if (this == cachedLayers[0]) {
                return "vcp.cachedLayer.0";
            } else if (this == cachedLayers[1]) {
                return "vcp.cachedLayer.1";
            }
            throw new RuntimeException("Unrecognized cached layer.");
        }
    }

    /**
     * Wires the listeners that mark the paint cache dirty, the standard cursors, and one input
     * listener set per mode, then builds the controls. Order matters: normalVCPListener must exist
     * before the marquee listener is built from it, and the marquee and crop listeners before
     * initializeVisualComponentControls puts them in the array.
     */
    public VisualCanvasPanel(DocumentEditor editor) {
        docEditor = editor;

        // listen to the selection of this document and ensure updates if selection changes
        docEditor.getSelectionModel().addChangeListener(new ChangeListener() {
            // The selection seen last. Contents are repainted only when the selection really
            // differs, but the cache is marked dirty on every change.
            Object[] lastSelection = new Object[0];

            public void stateChanged(ChangeEvent e) {
                Object obj[] = docEditor.getSelectionModel().getSelection();
                if (!VisualTransformControls.listEquals(obj, lastSelection)) {
                    contents.repaint();
                }
                lastSelection = obj;
                cacheDirty = true;
            }
        });

        // listen for property changes
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String s = e.getPropertyName();
                // Canvas, ruler, centre and magnification changes alter the whole picture, so both
                // cache flags are set and the content panel is repainted.
                if (s.equals(VISUAL_CANVAS_PROPERTY) || s.equals("horizontal ruler visible property") || s.equals("vertical ruler visible property") || s.equals("ruler resolution") || s.equals("ruler units property") || s.equals("rulers visible property") || s.equals("center") || s.equals("magnification")) {
                    cacheDirty = true;
                    cacheCompletelyDirty = true;
                    getContentPanel().repaint();
                }
            }
        });

        // invalidate the cache when an action's changed objects differ from its selection
        editor.getActionManager().addActionListener(new ActionListener() {
            // True when both arrays have the same length and every element of the first appears,
            // by identity, somewhere in the second. Order is ignored, so [a, b] equals [b, a].
            private boolean equals(Object obj1[], Object obj2[]) {
                if (obj1.length != obj2.length) {
                    return false;
                }
                for (int a = 0; a < obj1.length; a++) {
                    Object t = obj1[a];
                    boolean hit = false;
                    for (int b = 0; b < obj2.length; b++) {
                        if (t == obj2[b]) {
                            hit = true;
                        }
                    }
                    if (!hit) {
                        return false;
                    }
                }
                return true;
            }

            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();
                if (src instanceof Action) {
                    Action a = (Action) src;
                    Object[] k1 = (Object[]) null;
                    Object[] k2 = (Object[]) null;
                    // A finished action's later selection, or an undone action's earlier
                    // selection, is compared with its changed objects. When they differ, changed
                    // objects can lie in a cached layer, so the cache is cleared completely.
                    if (a.getState() == Action.STATE_FINISHED) {
                        k1 = a.getSelectionAfterAction();
                        k2 = a.getChangedObjects();
                    } else if (a.getState() == Action.STATE_UNDONE) {
                        k1 = a.getSelectionBeforeAction();
                        k2 = a.getChangedObjects();
                    }
                    if ((k1 != null) && (k2 != null) && !equals(k1, k2)) {
                        cacheCompletelyDirty = true;
                        cacheDirty = true;
                        repaint();
                    }
                }
            }
        });

        // contents must be set before any paint or resize, because getImage and paintCanvas size
        // everything from it.
        contents = getContentPanel();
        contents.addComponentListener(new ComponentAdapter() {
            // A resized content panel needs an image of another size, so both layers are redrawn
            // in full.
            public void componentResized(ComponentEvent e) {
                cacheDirty = true;
                cacheCompletelyDirty = true;
            }
        });

        // create the standard cursors for this class
        cursorTable.put(new Integer(FREEHAND_MODE), createCursor("images/pencilLight.gif", new Point(4, 15), "Pencil"));
        // Cursors are kept in cursorTable by mode; each Point is the hot spot inside its image.
        // Shape and line modes share the predefined crosshair.
        cursorTable.put(new Integer(POLYGON_MODE), createCursor("images/pen.gif", new Point(7, 0), "Pen"));
        Cursor crossHairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        cursorTable.put(new Integer(SHAPE_MODE), crossHairCursor);
        cursorTable.put(new Integer(LINE_MODE), crossHairCursor);
        cursorTable.put(new Integer(EYEDROPPER_MODE), createCursor("images/eyedropper.gif", new Point(3, 13), "Eyedropper"));

        contents.addMouseListener(new MouseListener() {
            // Checked on both press and release because platforms differ on which event is the
            // popup trigger. showContextualMenu returns false here, so subclasses supply the menu.
            private void maybeShowPopup(MouseEvent e) {
                if (isPopupTrigger(e)) {
                    Point2D p = transformToAbstract(e.getPoint());
                    VisualComponent c = getComponentAtPoint(p, false);
                    if (showContextualMenu(getMode(), c, e.getPoint())) {
                        e.consume();
                    }
                }
            }

            public void mouseClicked(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void mouseEntered(MouseEvent arg0) {
            }

            public void mouseExited(MouseEvent arg0) {
            }
        });

        // add the listeners for each mode here
        // this listener causes the default tools panel to listen to normal mouse movements
        normalVCPListener = new NormalVCPListener(this);
        // Each listener is registered against the mode it serves, so it receives input only while
        // that mode is current.
        addMouseListener(normalVCPListener, NO_MODE);
        addMouseMotionListener(normalVCPListener, NO_MODE);
        addKeyListener(normalVCPListener, NO_MODE);

        // add the freehand listener here
        FreehandListener freehandListener = new FreehandListener();
        addMouseListener(freehandListener, FREEHAND_MODE);
        addMouseMotionListener(freehandListener, FREEHAND_MODE);
        addKeyListener(freehandListener, FREEHAND_MODE);

        // add the dragging listener here
        DragMemberListener dragShapeListener = new DragMemberListener();
        // One DragMemberListener serves both shape and line modes and reads mode to choose its
        // behaviour.
        addMouseListener(dragShapeListener, SHAPE_MODE);
        addMouseMotionListener(dragShapeListener, SHAPE_MODE);
        addKeyListener(dragShapeListener, SHAPE_MODE);
        addMouseListener(dragShapeListener, LINE_MODE);
        addMouseMotionListener(dragShapeListener, LINE_MODE);
        addKeyListener(dragShapeListener, LINE_MODE);

        // add the polygon listener here
        PolygonListener polygonListener = new PolygonListener();
        addMouseListener(polygonListener, POLYGON_MODE);
        addMouseMotionListener(polygonListener, POLYGON_MODE);
        addKeyListener(polygonListener, POLYGON_MODE);

        PlaybackListener playbackListener = new PlaybackListener();
        addMouseListener(playbackListener, PLAYBACK_MODE);
        addMouseMotionListener(playbackListener, PLAYBACK_MODE);
        addKeyListener(playbackListener, PLAYBACK_MODE);

        // add the eyedropper listener here
        EyedropperListener eyedropperListener = new EyedropperListener();
        addMouseListener(eyedropperListener, EYEDROPPER_MODE);
        addMouseMotionListener(eyedropperListener, EYEDROPPER_MODE);
        addKeyListener(eyedropperListener, EYEDROPPER_MODE);

        // add the marquee listener here
        if (ADD_MARQUEE_LISTENER) {
            marqueeListener = new MarqueeListener(this, normalVCPListener);
            addMouseListener(marqueeListener, MARQUEE_MODE);
            addMouseMotionListener(marqueeListener, MARQUEE_MODE);
            addKeyListener(marqueeListener, MARQUEE_MODE);
        }

        // add the cropping listener here
        cropListener = new VisualCropControls(this);
        addMouseListener(cropListener, CROPPING_MODE);
        addMouseMotionListener(cropListener, CROPPING_MODE);
        addKeyListener(cropListener, CROPPING_MODE);

        // Controls are built last, once every listener they include exists, and are then announced
        // under VISUAL_COMPONENT_CONTROLS_KEY.
        setCanAcceptFocus(true);
        controls = initializeVisualComponentControls();

        firePropertyListeners(VisualCanvasPanel.VISUAL_COMPONENT_CONTROLS_KEY, controls, controls);
        addChangeListener(modeChangeListener);
    }


    /**
     * Forces a full redraw of both layers on the next paint. cacheDirty is not needed as well,
     * because prep treats complete invalidation as a full redraw.
     */
    public void clearCache() {
        cacheCompletelyDirty = true;
        repaint();
    }

    /**
     * Repaints the bounding box of a shape given in screen or canvas units, widened by one pixel
     * up and left and two pixels down and right. For example, the screen box (10.6, 5.2, 20, 10)
     * repaints from (9, 4) to (32, 17), a 23 by 13 area.
     */
    public void repaint(Shape shape, boolean inScreenSpace) {
        if (shape == null) {
            return;
        }
        Rectangle2D r = null;
        if (shape instanceof Rectangle2D) {
            r = (Rectangle2D) shape;
        } else {
            r = new Area(shape).getBounds2D();
        }
        if (!inScreenSpace) {
            r = transformToScreen((Shape) r).getBounds2D();
        }
        int x = (int) r.getX() - 1;
        int y = (int) r.getY() - 1;
        int x2 = (int) (r.getX() + r.getWidth() + 2);
        int y2 = (int) (r.getY() + r.getHeight() + 2);
        getContentPanel().repaint(x, y, x2 - x, y2 - y);
    }

    /**
     * Follows the Debugger repaint mask; the static block keeps it current. When set, getBounds
     * reports a control whose bounds make the repaint area reach the origin.
     */
    private static boolean testingRepainting = Debugger.getMask(Debugger.REPAINT_MASK);

    /**
     * Returns the bounds of an object in the visual canvas panel.
     *
     * @param obj             the object to get bounds for
     * @param consultControls if true, the controls are consulted for additional bounds
     *                        that could surround a handful of graphic elements
     **/
    public Rectangle getBounds(Object obj, boolean consultControls) {
        // Screen-space repaint bounds for one component, padded by the controls on request;
        // anything that is not a VisualComponent gives null.
        Rectangle r2;
        if (!(obj instanceof VisualComponent)) {
            return null;
        }

        VisualComponent c = (VisualComponent) obj;
        // use the outermost scroll pane containing this component
        while (c.getParent() instanceof VisualScrollPane) {
            c = (VisualScrollPane) c.getParent();
        }

        Rectangle2D r;
        if (c instanceof VisualCanvas) {
            r = c.getBounds();
        } else {
            r = MiscAWT.getBounds(new Object[]{c});
        }

        AffineTransform in = calculateTransform();
        // account for potential off by one damage aberrations
        r2 = in.createTransformedShape(r).getBounds();
        // One pixel is added on every side; for example, screen bounds (10, 10, 50, 20) become (9,
        // 9, 52, 22).
        r2.x--;
        r2.y--;
        r2.width += 2;
        r2.height += 2;

        // zero tracks the origin: if the component's own bounds already contain (0, 0) nothing is
        // reported. Otherwise the first control whose bounds pull the area over the origin is
        // printed when repaint debugging is on.
        Point zero = new Point(0, 0);
        if ((zero != null) && r2.contains(zero)) {
            zero = null;
        }
        // Each control may add area it draws for this component, so the repaint also covers those
        // graphics.
        if (consultControls) {
            float f = r2.width;
            for (int a = 0; a < controls.length; a++) {
                Rectangle r3 = controls[a].getBounds(c, this);
                if (r3 != null) {
                    r2.add(r3);
                }
                if ((zero != null) && r2.contains(zero)) {
                    if (testingRepainting) {
                        System.out.println(controls[a] + " zeroed");
                        Thread.dumpStack();
                    }
                    zero = null;
                }
            }
            float f1 = r2.width;
            return r2;
        }
        return r2;
    }

    /**
     * Constructs a panel that displays the specified canvas.
     *
     * @param editor the document editor of this panel
     * @param canvas the visual canvas to render
     **/
    public VisualCanvasPanel(DocumentEditor editor, VisualCanvas canvas) {
        this(editor);
        setCanvas(canvas);
    }

    /**
     * Canvases visited in playback, used by back and forward links; any non-playback mode clears
     * it.
     */
    WatchableWeakStack canvasHistory = new WatchableWeakStack();

    /**
     * For playback purposes, this records the current entry in the history stack.
     * This points to the current active canvas.
     **/
    int historyPos = 0;

    /** Sets the visual canvas.  Set to null to nullify this panel. **/
    public void setCanvas(VisualCanvas canvas) {
        setCanvas(canvas, true);
    }

    /**
     * Attached only to the current canvas, so resolution changes on the shown canvas update the
     * panel. setCanvas moves it from the old canvas to the new one.
     */
    PropertyChangeListener resolutionPropertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("resolution")) {
                setResolution(canvas.getResolution());
            }
        }
    };

    /**
     * Canvas from the previous setCanvas call. It is used to detach listeners and the repaintable,
     * to fire the change, and to cache it.
     */
    VisualCanvas lastCanvasUsed = null;

    /** Sets the visual canvas.  Set to null to nullify this panel. **/
    public void setCanvas(VisualCanvas canvas, boolean historyTrack) {
        // In playback with history tracking, the canvas being left is pushed onto the history. The
        // first entry advances historyPos to 1; later, entries past historyPos are dropped first,
        // unless the new canvas is already on top.
        if (mode == PLAYBACK_MODE) {
            if (historyTrack) {
                if (canvasHistory.size() == 0) {
                    canvasHistory.add(this.canvas);
                    historyPos++;
                } else {
                    if (canvasHistory.peek() != canvas) {
                        for (int a = canvasHistory.size() - 1; a > historyPos; a--) {
                            canvasHistory.remove(a);
                        }
                        canvasHistory.add(this.canvas);
                        historyPos++;
                    }
                }
            }
        }

        // The resolution listener comes off the previous canvas before the field changes, so only
        // one canvas reports to this panel.
        if (lastCanvasUsed != null) {
            lastCanvasUsed.removePropertyChangeListener(resolutionPropertyListener);
        }
        this.canvas = canvas;
        if (canvas != null) {
            this.canvas.addPropertyChangeListener(resolutionPropertyListener);
            // Ruler units, resolution, repaint target and guides all follow the new canvas.
            setRulerUnits(canvas.getUnits());
            setResolution(canvas.getResolution());

            // let the canvas repaint through this panel
            canvas.setRepaintable(getRepaintable());
            // set the guides accordingly
            setGuides(canvas.getGuides());
        }

        repaint();

        // Only a real change fires VISUAL_CANVAS_PROPERTY. With automatic caching on, the new
        // canvas is uncached and the old one cached.
        if (lastCanvasUsed != canvas) {
            // fire off a property change
            firePropertyListeners(VISUAL_CANVAS_PROPERTY, lastCanvasUsed, canvas);
            // cache or uncache if automatic caching is turned on
            if (useAutomaticCaching && (this.canvas != null)) {
                this.canvas.uncache();
            }
            if (lastCanvasUsed != null) {
                // The old canvas is detached only if it still repaints through this panel, so a
                // canvas already taken by another panel keeps its repaintable.
                if (lastCanvasUsed.getRepaintable() == getRepaintable()) {
                    lastCanvasUsed.setRepaintable(null);
                }
                if (useAutomaticCaching) {
                    lastCanvasUsed.cache();
                }
            }
        }
        lastCanvasUsed = this.canvas;
    }

    /**
     * When true, setCanvas calls uncache on the canvas being shown and cache on the one it
     * replaces.
     */
    private boolean useAutomaticCaching = true;

    public void setAutomaticCaching(boolean b) {
        useAutomaticCaching = b;
    }

    public boolean isAutomaticCaching() {
        return useAutomaticCaching;
    }

    public VisualCanvas getCanvas() {
        return canvas;
    }

    /**
     * -1 stands for no canvas; otherwise the canvas width is returned.
     */
    public int getContentsWidth() {
        if (canvas == null) {
            return -1;
        }
        return canvas.getWidth();
    }

    public int getContentsHeight() {
        if (canvas == null) {
            return -1;
        }
        return canvas.getHeight();
    }

    public boolean isUsingControls() {
        return usingControls;
    }

    /**
     * Focus is painted exactly when controls are in use.
     */
    public boolean isPaintingFocus() {
        return isUsingControls();
    }

    /**
     * Sets whether this panel should display controls when a child is selected.
     **/
    public void setUsingControls(boolean b) {
        // This also chooses the painting path: paintCanvas uses the layer cache only while
        // controls are in use.
        usingControls = b;
        repaint();
    }

    /**
     * Black at alpha 75 of 255 and white at alpha 90, so selection marks stay see-through over
     * objects.
     */
    public Color selectionShadow = new Color(0, 0, 0, 75);
    public Color selectionHighlight = new Color(255, 255, 255, 90);

    // a grey drop shadow color for drawing the edge of a visual canvas
    protected Color canvasShadow = new Color(0, 0, 0, 55);

    /**
     * Side length in pixels of one checker square; the tile is twice this in each direction.
     */
    protected int transparentCheckerSize = 30; // the size of the transparency checker

    /**
     * Built once, on first need, from the transparentCheckerSize of the panel painting at that
     * moment, and then shared by every panel.
     */
    protected static Paint checkerFill; // dynamically generated

    /**
     * Lets canvases and members ask for repaints in terms of objects. Each request becomes screen
     * rectangles through getBounds(obj, true), which go to the content panel, and repaint
     * listeners are told.
     */
    protected Repaintable repaintable = new Repaintable() {
        public void repaintAll() {
            getContentPanel().repaint();
        }

        public Rectangle getBounds(Object[] obj) {
            // don't go thru all the rigmarole if the panel isn't even visible
            if (!isShowing()) {
                // A hidden panel returns an empty area and skips the bounds work.
                return new Rectangle(0, 0, 0, 0);
            }

            Rectangle r = null;
            // Union of each object's padded bounds. Objects with no bounds are skipped, and an
            // empty rectangle results when none has bounds.
            for (int a = 0; a < obj.length; a++) {
                Rectangle r2 = VisualCanvasPanel.this.getBounds(obj[a], true);
                if ((r2 != null) && (r == null)) {
                    r = r2;
                } else if (r2 != null) {
                    r.add(r2);
                }
                if (Tech4Learning.isDebugging()) {
                    System.out.println("Asked to repaint " + obj[a] + ": " + r);
                }
            }
            if (r == null) {
                r = new Rectangle(0, 0, 0, 0);
            }
            return r;
        }

        public void repaint(Object[] obj) {
            // don't go thru all the rigmarole if the panel isn't even visible
            if (!isShowing()) {
                return;
            }

            contents.repaint(getBounds(obj));
            fireRepaintListeners();
        }

        public void repaint(Object obj) {
            if (obj == null) {
                return;
            }

            // don't go thru all the rigmarole if the panel isn't even visible
            if (!isShowing()) {
                return;
            }
            // A NullPointerException while measuring or repainting is logged here instead of
            // reaching the caller.
            try {
                Rectangle r = VisualCanvasPanel.this.getBounds(obj, true);
                if (r == null) {
                    return;
                }
                contents.repaint(r);
                fireRepaintListeners();
            } catch (NullPointerException e) {
                ErrorManager.println(e);
            }
        }

        public void repaint(Rectangle r) {
            // A null rectangle throws NullPointerException; unlike the other variants, this one
            // repaints even when the panel is not showing.
            if (r == null) {
                throw new NullPointerException("Illegal request to repaint a null rectangle.");
            }
            contents.repaint(r);
            fireRepaintListeners();
        }
    };

    /**
     * Created on the first add. Listeners are held by strong references until they are removed.
     */
    Vector repaintListeners;

    private void fireRepaintListeners() {
        if (repaintListeners == null) {
            return;
        }
        // Each listener gets a fresh ChangeEvent. An exception from one listener is printed, and
        // the remaining listeners still run.
        for (int a = 0; a < repaintListeners.size(); a++) {
            ChangeListener c = (ChangeListener) repaintListeners.get(a);
            try {
                c.stateChanged(new ChangeEvent(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeRepaintListener(ChangeListener c) {
        if (repaintListeners == null) {
            return;
        }
        repaintListeners.remove(c);
    }

    /**
     * Add a non-weak linked listener.
     **/
    public void addRepaintListener(ChangeListener c) {
        if (repaintListeners == null) {
            repaintListeners = new Vector();
        }
        // A listener already in the list is not added twice.
        if (repaintListeners.contains(c)) {
            return;
        }
        repaintListeners.add(c);
    }

    public Repaintable getRepaintable() {
        return repaintable;
    }

    public DocumentEditor getDocumentEditor() {
        return docEditor;
    }

    /**
     * Stored inverted, so the default false means images are antialiased.
     */
    private boolean antialiasingImagesDisabled;

    /**
     * Sets whether images displayed in this panel should be antialiased.  Default
     * is to antialias images.
     **/
    public final void setAntialiasingImages(boolean b) {
        antialiasingImagesDisabled = !b;
    }

    /**
     * Returns whether images in this panel are antialiased.
     **/
    public final boolean isAntialiasingImages() {
        return !antialiasingImagesDisabled;
    }

    /**
     * Paints the whole content panel.
     *
     * @param g              the graphics where to draw everything
     * @param screenTransform the transform in screen resolution
     * @param abstractTransform  the abstract transform of the renderer
     * @param bounds         the bounds of the clipping that will apply
     **/
    protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
        g = MacGraphics2D.create(g);
        // The image antialias hint is set explicitly in both cases, so no value left on g by
        // earlier painting carries over.
        if (antialiasingImagesDisabled) {
            g.setRenderingHint(VisualImage.KEY_ANTIALIAS_IMAGES, VisualImage.VALUE_ANTIALIAS_IMAGES_OFF);
        } else {
            g.setRenderingHint(VisualImage.KEY_ANTIALIAS_IMAGES, VisualImage.VALUE_ANTIALIAS_IMAGES_DEFAULT);
        }
        paintCanvas(canvas, g, screenTransform, abstractTransform, bounds);
    }

    /**
     * When true, children are clipped to the canvas rectangle in both painting paths and in cached
     * layer renders; false by default.
     */
    private boolean clippingCanvas = false;

    /**
     * By default, the VCP does not clip any stray objects.  If this option is
     * set, then all objects whose bounds even slightly stray from the canvas
     * are clipped.
     **/

    public final boolean isClippingCanvas() {
        return clippingCanvas;
    }

    public final void setClippingCanvas(boolean b) {
        clippingCanvas = b;
    }

    /**
     * Components painted directly on every paint in the cached path, recomputed at the start of
     * paintCanvas.
     */
    protected Object[] uncachedComponents;

    /**
     * Paints the space and data behind the canvas.  This is when the canvas
     * shadow and any transparent checkerboard backdrop are drawn.
     *
     * @param g              the graphics where to draw everything
     * @param screenTransform the transform in screen resolution
     * @param abstractTransform  the abstract transform of the renderer
     **/
    protected void paintBackground(Graphics2D g, VisualCanvas paintedCanvas, AffineTransform screenTransform, AffineTransform abstractTransform) {
        // g is in canvas units here. The shadow offset is 10 screen pixels converted to canvas
        // units; for example, at scale 2 it is 5 units.
        Rectangle canvasBounds = paintedCanvas.getRectangle(); // abstract bounds

        // paint a nice shadow
        g.setColor(canvasShadow);
        g.translate(10 / abstractTransform.getScaleX(), 10 / abstractTransform.getScaleY());
        g.fill(canvasBounds);
        g.translate(-10 / abstractTransform.getScaleX(), -10 / abstractTransform.getScaleY());

        // fill the canvas region with a transparency checker if it isn't opaque
        Paint fill = paintedCanvas.getFill();
        // A checkerboard goes under the canvas when its fill is not opaque or not active, so
        // transparency is visible. The tile is two squares each way: white at top-left and
        // bottom-right, over light grey.
        if ((fill.getTransparency() != Transparency.OPAQUE) || !paintedCanvas.isFillActive()) {
            // set up a checkered paint if need be
            if (checkerFill == null) {
                BufferedImage bi = ImageUtilities.createBufferedImage(transparentCheckerSize * 2, transparentCheckerSize * 2);
                Graphics2D g3 = bi.createGraphics();
                g3.setColor(Color.lightGray);
                g3.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                g3.setColor(Color.white);
                g3.fillRect(0, 0, transparentCheckerSize, transparentCheckerSize);
                g3.fillRect(transparentCheckerSize, transparentCheckerSize, transparentCheckerSize, transparentCheckerSize);
                g3.dispose();
                checkerFill = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
            }
            // The checkerboard is drawn in screen space so its squares keep the same pixel size at
            // any zoom; g then returns to the abstract transform.
            g.setTransform(screenTransform);
            g.setPaint(checkerFill);
            Rectangle2D b = transformToScreen(canvasBounds);
            g.fill(b);
            g.setTransform(abstractTransform);
        }
    }

    /**
     * Returns whether the border surrounding the canvas should be drawn on top
     * of all the canvas objects.  The default is false, and the border is drawn
     * under.
     **/
    public boolean isDrawingBorderOnTop() {
        return false;
    }

    /**
     * Paints the border surrounding the canvas.
     **/
    public void paintCanvasBorder(Graphics2D g, VisualCanvas paintedCanvas, AffineTransform screenTransform, AffineTransform abstractTransform) {
        // The border is drawn in screen pixels with a 1-pixel stroke. On top, the rectangle is
        // widened by one pixel to the left and right; underneath, it moves one pixel in at the top
        // and left while keeping its right and bottom edges.
        Rectangle canvasBounds = paintedCanvas.getRectangle(); // abstract bounds
        Rectangle2D rect = transformToScreen(canvasBounds);
        // draw a nice border - out cleanly
        if (isDrawingBorderOnTop()) {
            rect.setRect(rect.getX() - 1,
                    rect.getY(), rect.getWidth() + 2, rect.getHeight());
        } else {
            // inset this rect
            rect.setRect(rect.getX() + 1, rect.getY() + 1, rect.getWidth() - 1, rect.getHeight() - 1);
        }
        g.setTransform(screenTransform);
        g.setStroke(new BasicStroke(1f));
        g.setColor(Color.black);
        g.draw(rect);
        g.setTransform(abstractTransform);
    }

    /**
     * Returns the canvas and all of its children below the first of the
     * specified objects, or an empty array if there are no objects or the first
     * one is a canvas.
     *
     * @see #getObjectsAbove(Object[])
     **/
    protected Object[] getObjectsBelow(Object[] obj) {
        // The first object must be the lowest of the span. For example, a span starting at child 2
        // gives [canvas, child 0, child 1].
        if ((obj.length == 0) || (obj[0] instanceof VisualCanvas)) {
            return new Object[0];
        } else {
            VisualCanvas myCanvas = getCanvas();
            int i = myCanvas.getIndex((VisualMember) obj[0]);
            Object[] t = new Object[i + 1];
            t[0] = myCanvas;
            for (int z = 0; z < i; z++) {
                t[z + 1] = myCanvas.getChildAt(z);
            }
            return t;
        }
    }

    /**
     * Returns the children of the canvas above the last of the specified
     * objects.  If no objects are specified, the canvas and all of its children
     * are returned.
     *
     * @see #getObjectsBelow(Object[])
     **/
    protected Object[] getObjectsAbove(Object[] obj) {
        // For example, with 5 children and a span ending at child 2, children 3 and 4 are
        // returned; a span ending at child 4 returns nothing. If the last object is not a member,
        // such as the canvas, all children are returned.
        VisualCanvas myCanvas = getCanvas();
        int c = myCanvas.getRealChildCount();
        if (obj.length > 0) {
            if (obj[obj.length - 1] instanceof VisualMember) {
                int i = myCanvas.getIndex((VisualMember) obj[obj.length - 1]);
                i++;
                if (i == c) {
                    return new Object[0];
                } else {
                    Object t[] = new Object[c - i];
                    for (int a = 0; a < t.length; a++) {
                        t[a] = myCanvas.getChildAt(i + a);
                    }
                    return t;
                }
            } else {
                if (c == 0) {
                    return new Object[0];
                }
                Object t[] = myCanvas.getChildArray();
                return t;
            }
        } else {
            // With no uncached objects the upper layer holds everything, canvas first, while
            // getObjectsBelow returns an empty array.
            Object t[] = new Object[myCanvas.getRealChildCount() + 1];
            t[0] = myCanvas;
            for (int z = 0; z < myCanvas.getRealChildCount(); z++) {
                t[z + 1] = myCanvas.getChildAt(z);
            }
            return t;
        }
    }

    /**
     * Returns whether a text box is in editing mode.  This consults the children
     * of the panel.
     **/
    public boolean isTextBoxInEditingMode() {
        // Nested scroll panes are unwrapped to their first child until something else is reached,
        // and that object is then tested for text editing.
        VisualCanvas vc = getCanvas();
        if (vc == null) {
            return false;
        }
        Object[] obj = vc.getChildArray();
        for (int a = 0; a < obj.length; a++) {
            while (obj[a] instanceof VisualScrollPane) {
                obj[a] = ((VisualScrollPane) obj[a]).getChildAt(0);
            }
            if (obj[a] instanceof VisualTextBox) {
                if (((VisualTextBox) obj[a]).isEditing()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the selected components of this canvas and the components between
     * them, which are painted outside the cached layers.
     **/
    protected Object[] getUncachedComponents() {
        // Reduces the selection to top-level members of this canvas and returns the contiguous run
        // of children between the lowest and highest selected index, preceded by the canvas when
        // it is selected. For example, children 1 and 4 give children 1 to 4; the canvas with
        // child 2 gives the canvas and children 0 to 2.
        Object obj[] = getSelectionModel().getSelection();
        VisualCanvas myCanvas = getCanvas();
        int ctr = 0;
        boolean includesCanvas = false;
        int highestIndex = -1;
        // Starts above every valid index, so the first member found sets it.
        int lowestIndex = myCanvas.getRealChildCount() + 1;
        for (int a = 0; a < obj.length; a++) {
            if (obj[a] instanceof VisualComponent) {
                if (obj[a] instanceof VisualCanvas) {
                    if (obj[a] == myCanvas) {
                        includesCanvas = true;
                        ctr++;
                    } else {
                        obj[a] = null;
                    }
                } else if (obj[a] instanceof VisualMember) {
                    VisualMember m = (VisualMember) obj[a];
                    if (m.getCanvas() == myCanvas) {
                        ctr++;
                        // A nested member is replaced by its top-level ancestor, since only
                        // top-level children have an index in the canvas.
                        while (m.getParent() instanceof VisualMember) {
                            m = (VisualMember) m.getParent();
                        }
                        obj[a] = m;
                        // get the highest and lowest indices
                        int i = myCanvas.getIndex(m);
                        if (i > highestIndex) {
                            highestIndex = i;
                        }
                        if (i < lowestIndex) {
                            lowestIndex = i;
                        }
                    } else // this member belongs to another canvas
                    {
                        obj[a] = null;
                    }
                }
            } else // this object is not a visual component
            {
                obj[a] = null;
            }
        }

        if (ctr == 0) {
            return new Object[0]; // the whole canvas can be cached
        }
        // construct the item from the highest and lowest indices
        ctr = 0;
        int span = (highestIndex - lowestIndex) + 1;
        if (includesCanvas) {
            span = highestIndex + 2;
        }
        Object[] t = new Object[span];
        if (includesCanvas) {
            t[ctr++] = myCanvas;
            for (int a = 0; a <= highestIndex; a++) {
                t[ctr++] = myCanvas.getChildAt(a);
            }
        } else {
            for (int a = lowestIndex; a <= highestIndex; a++) {
                t[ctr++] = myCanvas.getChildAt(a);
            }
        }
        return t;
    }

    /**
     * Paints the single VisualCanvas assigned to this panel.
     *
     * @param paintedCanvas  A visual canvas to paint.  This visual canvas does not
     *                       necessarily need be associated with this panel.
     * @param screenTransform the transform in screen resolution
     * @param abstractTransform  the abstract transform of the renderer
     **/
    protected void paintCanvas(VisualCanvas paintedCanvas, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
        // Follows usingControls, so editing uses the layer cache while playback, which turns
        // controls off, paints directly.
        boolean useCachingScheme = usingControls;
        if (canvas == null) {
            paintEmptyContents(g, contents.getWidth(), contents.getHeight());
            return;
        }

        if (useCachingScheme) {
            try {
                JPanel contentPanel = getContentPanel();
                int w = contentPanel.getWidth();
                int h = contentPanel.getHeight();
                Shape oldClip = g.getClip();
                // Each paint works out the uncached span, prepares the layers below and above it,
                // and clears the dirty flags. It then draws the lower image, the uncached
                // components in canvas units, the upper image, and finally the controls alone.
                uncachedComponents = getUncachedComponents();
                Object[] lowerObjects = getObjectsBelow(uncachedComponents);
                Object[] upperObjects = getObjectsAbove(uncachedComponents);
                cachedLayers[0].prep(lowerObjects);
                cachedLayers[1].prep(upperObjects);
                // The flags are cleared only after both layers are prepared, so a flag raised
                // before this paint reaches both layers.
                cacheDirty = false;
                cacheCompletelyDirty = false;

                RenderingHints hints = g.getRenderingHints();
                hints.putAll(VisualComponent.getRenderingHints(true));
                hints.put(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
                g.setRenderingHints(hints);
                g.setTransform(screenTransform);
                BufferedImage bi = cachedLayers[0].getImage();
                g.drawImage(bi, 0, 0, null);
                g.setTransform(abstractTransform);
                // paint the uncached components
                for (int z = 0; z < uncachedComponents.length; z++) {
                    paintVisualComponent(((VisualComponent) uncachedComponents[z]), g, screenTransform, abstractTransform, bounds);
                }

                g.setTransform(screenTransform);
                // The upper image is skipped when the last prep gave it no objects.
                if (cachedLayers[1].renderedIDs.length != 0) {
                    g.drawImage(cachedLayers[1].getImage(), 0, 0, null);
                }
                // clear the clip so the controls can be drawn on top.
                if (oldClip != null) {
                    g.setTransform(abstractTransform);
                    g.setClip(oldClip);
                    oldClip = null;
                }
                paintVisualComponent(null, g, screenTransform, abstractTransform, bounds);
            } catch (NoninvertibleTransformException e) {
                ErrorManager.println(e);
                throw new RuntimeException(e.getLocalizedMessage());
            }
            if (isDrawingBorderOnTop()) {
                paintCanvasBorder(g, paintedCanvas, screenTransform, abstractTransform);
            }
        } else {

            paintBackground(g, paintedCanvas, screenTransform, abstractTransform);

            if (!isDrawingBorderOnTop()) {
                paintCanvasBorder(g, paintedCanvas, screenTransform, abstractTransform);
            }

            Shape oldClip = null;
            Rectangle canvasBounds = paintedCanvas.getRectangle(); // abstract bounds

            // Without controls the canvas paints itself and its children in one call. When
            // clipping is on, the clip is the canvas rectangle grown by one unit on each side.
            if (!usingControls) {
                // paint the visual canvas
                g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
                if (clippingCanvas) {
                    oldClip = g.getClip();
                    Rectangle r2 = (Rectangle) canvasBounds.clone();
                    r2.x--;
                    r2.y--;
                    r2.height += 2;
                    r2.width += 2;
                    g.clip(r2);
                }
                paintedCanvas.paint(g, true);
                if (oldClip != null) {
                    g.setTransform(abstractTransform);
                    g.setClip(oldClip);
                }
                return;
            }
            RenderingHints hints = g.getRenderingHints();
            hints.putAll(VisualComponent.getRenderingHints(true));
            hints.put(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
            g.setRenderingHints(hints);
            try {
                paintVisualComponent(paintedCanvas, g, screenTransform, abstractTransform, bounds);
                // paint each component
                if (clippingCanvas) {
                    oldClip = g.getClip();
                    g.clip(canvasBounds);
                }
                // If painting a child fails, its 1-based position and the child count are printed,
                // the clip is restored, and the exception is rethrown.
                for (int a = 0; a < paintedCanvas.getRealChildCount(); a++) {
                    try {
                        paintVisualComponent((VisualComponent) paintedCanvas.getChildAt(a), g, screenTransform, abstractTransform, bounds);
                    } catch (RuntimeException e) {
                        System.err.println("The following exception occurred when painting child " + (a + 1) + " of " + paintedCanvas.getRealChildCount());
                        if (oldClip != null) {
                            g.setClip(oldClip);
                        }
                        throw e;
                    }
                }

                // clear the clip so the controls can be drawn on top.
                if (oldClip != null) {
                    g.setTransform(abstractTransform);
                    g.setClip(oldClip);
                    oldClip = null;
                }
                paintVisualComponent(null, g, screenTransform, abstractTransform, bounds);
            } catch (NoninvertibleTransformException t) {
                t.printStackTrace();
            }
            if (oldClip != null) {
                g.setClip(oldClip);
            }
            g.setTransform(abstractTransform);
        }
    }

    /**
     * Returns whether an outline is drawn around the specified component.
     **/
    public boolean isDrawingOutline(VisualComponent c) {
        return true;
    }

    Point2D tmpPoint1 = new Point2D.Float();
    Point2D tmpPoint2 = new Point2D.Float();
    Rectangle2D.Float tmpRect = new Rectangle2D.Float();
    /**
     * AbstractAction tied to the current tool, set through setAction or setMode(int,
     * AbstractAction).
     */
    AbstractAction action;

    static {
        // Keeps testingRepainting in step with the Debugger repaint mask whenever the debugger
        // reports a change.
        Debugger.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                testingRepainting = Debugger.getMask(Debugger.REPAINT_MASK);
            }
        });
        checkerFill = null;
    }

    /**
     * Paints the specified visual component, or the controls alone when the
     * component is null.
     *
     * @throws NoninvertibleTransformException if one of the transformations is
     *                                         illegal
     **/
    public void paintVisualComponent(VisualComponent c, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds)
            throws NoninvertibleTransformException {
        // All painting of components and controls goes through the normal-mode listener, whatever
        // the current mode.
        normalVCPListener.paint(g, c, this, screenTransform, abstractTransform);
    }

    /**
     * Fits the member onto the canvas, scaling it down and moving it inside the
     * canvas if necessary.  The transform of the member is changed if appropriate.
     **/
    public static void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
        // Fits the member within the canvas less a 20-unit margin on each side, never enlarging
        // it. For example, a 1000 by 500 member on an 840 by 640 canvas gets ratio min(800, 600) /
        // 1000 = 0.6.
        Rectangle2D cbounds = c.getBounds();

        Rectangle2D mbounds = m.getBounds();
        double x = 20, y = 20; // inset as a constant factor
        double width = cbounds.getWidth() - 40, height = cbounds.getHeight() - 40;
        double z = Math.min(width, height); // the shrunken width to fit onto the canvas

        // compute the ratio
        double ratio = z / Math.max(mbounds.getWidth(), mbounds.getHeight());


        // never scale up
        ratio = Math.min(ratio, 1);

        // set up the components of a translation, measured on the scaled bounds
        mbounds = new Rectangle2D.Double(mbounds.getX() * ratio, mbounds.getY() * ratio, mbounds.getWidth() * ratio, mbounds.getHeight() * ratio);
        // The shift is worked out on the scaled bounds. A left or top edge inside the 20-unit
        // margin is pushed out to it, and a right or bottom edge past the canvas edge is pulled
        // back; when both apply, the second test wins.
        double tx = 0, ty = 0;
        if (mbounds.getX() < x) {
            tx = x - mbounds.getX();
        }
        if (mbounds.getY() < y) {
            ty = y - mbounds.getY();
        }
        if ((mbounds.getX() + mbounds.getWidth()) > cbounds.getWidth()) {
            tx = cbounds.getWidth() - (mbounds.getX() + mbounds.getWidth());
        }
        if ((mbounds.getY() + mbounds.getHeight()) > cbounds.getHeight()) {
            ty = cbounds.getHeight() - (mbounds.getY() + mbounds.getHeight());
        }

        // The member's transform changes only when scaling or moving is actually needed.
        if ((ratio < 1) || (tx != 0) || (ty != 0)) {
            // concatenate a transform to scale the object transform down and translate it to appropriate places

            // obtain the transform
            AffineTransform oldT = m.getTransform();
            // create a transform to scale it
            AffineTransform t = new AffineTransform();
            // Translate then scale, applied after the member transform, scales the member about the
            // canvas origin and then shifts it in canvas units.
            t.translate(tx, ty);
            t.scale(ratio, ratio);
            AffineTransform t2 = new AffineTransform(oldT);
            t2.preConcatenate(t);

            // set the object transform
            m.setTransform(t2);
        }
    }

    public SelectionModel getSelectionModel() {
        return docEditor.getSelectionModel();
    }

    public void setMode(int mode, AbstractAction action) {
        // The action is set first, so the cursor refresh and the change listeners fired by
        // setAction see it before the mode changes.
        setAction(action);
        setMode(mode);
    }

    public boolean translate(double dx, double dy, Object eventKey) {
        // Controls are offered the move in array order and the first to accept stops the search.
        // false means none accepted, which makes nudge fall back to a translate action.
        for (int a = 0; a < controls.length; a++) {
            if (controls[a].translate(dx, dy, eventKey)) {
                return true;
            }
        }
        return false;
    }

    public void setMode(int mode) {
        setMode(mode, true);
    }

    public void setMode(int mode, boolean fireListeners) {
        // Entering playback clears the selection, turns controls off (which switches painting to
        // the direct path) and ends editing in every text box, looking one level into scroll
        // panes. Any other mode turns controls back on and clears the playback history.
        super.setMode(mode, fireListeners);
        if (mode == PLAYBACK_MODE) {
            // clear the selection
            docEditor.getSelectionModel().setSelection(new Object[0]);
            if (isUsingControls()) {
                setUsingControls(false);
            }
            // stop editing any text boxes
            for (int i = 0; i < canvas.getRealChildCount(); i++) {
                VisualComponent c = (VisualComponent) canvas.getChildAt(i);
                if (c instanceof VisualScrollPane) {
                    c = (VisualComponent) ((VisualScrollPane) c).getChildAt(0);
                }
                if (c instanceof VisualTextBox) {
                    ((VisualTextBox) c).setEditing(false);
                }
            }
        } else {
            if (!isUsingControls()) {
                setUsingControls(true);
            }
            // clear the canvas history
            canvasHistory.clear();
            historyPos = 0;
        }
    }

    public boolean showContextualMenu(int mode, VisualComponent vc, Point loc) {
        // Hook for subclasses: returning true consumes the popup trigger. This panel shows no
        // menu.
        return false;
    }

    public void setAction(AbstractAction action) {
        // Does nothing when the action equals the current one. Otherwise it refreshes the cursor
        // and notifies change listeners with the current mode as both old and new value. A null
        // argument throws NullPointerException.
        if (!action.equals(getAction())) {
            this.action = action;
            Integer oldMode = new Integer(getMode());
            refreshCursor();
            fireChangeListeners(oldMode, oldMode);
        }
    }

    public AbstractAction getAction() {
        return action;
    }
}
