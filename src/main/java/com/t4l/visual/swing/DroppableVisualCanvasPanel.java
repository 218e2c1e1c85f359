/*
 * Accepts drag and drop onto the canvas's content panel. While a drag moves over the panel, its
 * flavors are checked with VisualMember.accepts and the drag location is stored. A repaint then
 * shades the unlocked Fillable component or VisualImage under the cursor. On drop, the
 * transferable is decoded through ClipboardManager using the frame's preferred types, and lists
 * are flattened and sorted. The objects become VisualMembers that either refill the component
 * under the drop point or are added to the canvas as a dragged add. UserFriendlyException messages
 * are shown in an error dialog, and other failures are printed.
 */
package com.t4l.visual.swing;

import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeObjectsAction;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A VisualCanvasPanel that accepts objects dropped onto it via drag and drop.
 * Dropped objects are turned into VisualMembers and added to the canvas, or used
 * to fill the component they are dropped on.
 */
public class DroppableVisualCanvasPanel extends VisualCanvasPanel implements java.awt.dnd.DropTargetListener {

    /**
     * Both constructors attach the drop target only after the superclass constructor has run,
     * because initializeDropTarget registers on getContentPanel().
     */
    public DroppableVisualCanvasPanel(DocumentEditor documentEditor) {
        super(documentEditor);
        initializeDropTarget();
    }

    public DroppableVisualCanvasPanel(DocumentEditor documentEditor, VisualCanvas canvas) {
        super(documentEditor, canvas);
        initializeDropTarget();
    }

    /**
     * When false, dragEnter, dragOver, dropActionChanged and drop reject the event, and dragExit
     * leaves the dragging flag as it is.
     */
    boolean dropEnabled = true;

    public boolean isDropEnabled() {
        return dropEnabled;
    }

    public void setDropEnabled(boolean b) {
        dropEnabled = b;
    }

    /**
     * Entering is treated as a first move over the panel, so the entry position is accepted and
     * indicated at once.
     */
    public void dragEnter(java.awt.dnd.DropTargetDragEvent dtde) {
        if (!isDropEnabled()) {
            dtde.rejectDrag();
            return;
        }
        dragOver(dtde);
    }

    public void dragExit(java.awt.dnd.DropTargetEvent dte) {
        if (isDropEnabled()) {

            setDraggingOver(false);

        }
    }

    /**
     * dragLoc is in panel coordinates and is read by paintContents; df and tf are handed to
     * isDropFillable while painting.
     */
    Point dragLoc = null;
    java.awt.datatransfer.DataFlavor[] df;
    java.awt.datatransfer.Transferable tf;
    java.awt.dnd.DropTarget dropTarget;

    public void dragOver(java.awt.dnd.DropTargetDragEvent dtde) {
        if (!isDropEnabled()) {
            dtde.rejectDrag();
            df = null;
            tf = null;
            return;
        }
        try {

            df = dtde.getCurrentDataFlavors();
            // make sure we can actually perform some action
            // with it.

            boolean dataFlavorAccepted = VisualMember.accepts(df);

            if (!dataFlavorAccepted) {
                setDraggingOver(false);
                dtde.rejectDrag();

                return;
            }

            // A move request is accepted as a move, and any other requested action is accepted as
            // a copy.
            int preferredAction = dtde.getDropAction();

            if (preferredAction == DnDConstants.ACTION_MOVE) {
                dtde.acceptDrag(DnDConstants.ACTION_MOVE);
            } else {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            }

            // remember the drag position so the component under it can be indicated

            dragLoc = dtde.getLocation();

            // Setting the flag repaints the content panel, and that paint shades the component
            // under dragLoc.
            setDraggingOver(true);

        } catch (RuntimeException e) {
            // On an unexpected runtime failure the drag state is cleared before rethrowing, so no
            // stale highlight stays painted.
            setDraggingOver(false);
            df = null;
            tf = null;
            throw e;
        }
    }

    public void drop(java.awt.dnd.DropTargetDropEvent dtde) {
        if (!isDropEnabled()) {
            dtde.rejectDrop();
            return;
        }
        // This local df shadows the field, so drop checks the flavors of its own event rather than
        // relying on the last dragOver.
        java.awt.datatransfer.DataFlavor[] df = dtde.getCurrentDataFlavors();
        boolean dataFlavorAccepted = VisualMember.accepts(df);

        if (!dataFlavorAccepted) {
            setDraggingOver(false);
            dtde.rejectDrop();

            return;
        }

        int preferredAction = dtde.getDropAction();

        if (preferredAction == DnDConstants.ACTION_MOVE) {
            dtde.acceptDrop(DnDConstants.ACTION_MOVE);
        } else {
            dtde.acceptDrop(DnDConstants.ACTION_COPY);
        }

        // The highlight is cleared before the transferable is decoded, so it does not linger while
        // the drop is processed.
        setDraggingOver(false);

        Transferable t = dtde.getTransferable();

        // Without an ApplicationFrame an empty preference list goes to decodeTransferable.
        String[] preferredTypes = new String[0];
        ApplicationFrame af = getApplicationFrame();
        if (af != null) {
            preferredTypes = af.getPreferredClipboardTypes();
        }

        Object obj = ClipboardManager.decodeTransferable(t, preferredTypes);

        Point p = dtde.getLocation();

        try {
            Vector vector = new Vector();     // contains the added VisualMembers
            Vector errors = new Vector();     // <String>
            if (obj instanceof java.util.List) {
                // Nested lists are flattened first, so [a, [b, c]] becomes [a, b, c].
                java.util.List list = flattenList((java.util.List) obj);
                // Objects that cannot be compared with each other, such as files dropped with
                // images, keep the order they were dropped in: a copy is sorted, so a sort that
                // fails part way leaves the list as it was.
                try {
                    java.util.List sorted = new Vector(list);
                    java.util.Collections.sort(sorted);
                    list = sorted;
                }
                catch (ClassCastException e) {
                }

                try {
                   // The whole list goes in as one array together with the drop point, so a fill
                   // can use all dropped objects at once.
                   VisualMember[] x = drop(list.toArray(), p);
                   if (x != null) {
                      for (int b = 0; b < x.length; b++) {
                         vector.add(x[b]);
                      }
                   }
                }
                catch (com.t4l.UserFriendlyException ufe) {
                   String msg = ufe.getMessage();
                   if (!errors.contains(msg)) {
                      errors.add(msg);
                   }
                }
                catch (Exception e) {
                   e.printStackTrace();
                }
            } else {
               try {
                  // A null decoded object makes drop(Object, Point) throw NullPointerException,
                  // which the catch below only prints.
                  VisualMember[] x = drop(obj, p);
                  for (int b = 0; b < x.length; b++) {
                     vector.add(x[b]);
                  }
               }
               catch (com.t4l.UserFriendlyException ufe) {
                  String msg = ufe.getMessage();
                  if (!errors.contains(msg)) {
                     errors.add(msg);
                  }
               }
               catch (Exception e) {
                  e.printStackTrace();
               }
            }
            // Messages are joined with newlines and the trailing one is trimmed. The dialog is
            // shown later on the event thread; the Thread object is only used as a Runnable and is
            // never started.
            if (errors.size() > 0) {
                  String s = "";
                  for (int a = 0; a < errors.size(); a ++) {
                     s += errors.get(a) + "\n";
                  }
                  final String msg = s.trim();
                  Thread thread =
                     new Thread() {
                        public void run() {
                           JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(DroppableVisualCanvasPanel.this);
                           MessageDialog.showErrorDialog(frame, msg);
                        }
                     };
                  javax.swing.SwingUtilities.invokeLater(thread);
            }

            // m is empty when a fill used up the drop or nothing was converted, and in that case
            // nothing is added.
            VisualMember[] m = (VisualMember[])vector.toArray(new VisualMember[vector.size()]);
            JFrame frame = docEditor.getRootFrame();
            if (m.length > 0) {
               if (frame instanceof ApplicationFrame) {

                  // The drop point is mapped into canvas coordinates through the inverse of
                  // calculateTransform. A non-invertible transform throws, and the outer catch
                  // prints it.
                  Point2D p2 = null;
                  if (p != null)
                     p2 = calculateTransform().createInverse().transform(p, p2);

                  ((ApplicationFrame)frame).add(m, p2, AddAction.TYPE_DRAGGED, false, true);
               } else {
                  // Used when the root frame is not an ApplicationFrame: the add runs through the
                  // editor's action manager.
                  AddAction addAction = new AddAction(docEditor, getCanvas(), m, true, AddAction.TYPE_DRAGGED);
                  docEditor.getActionManager().perform(addAction);
               }
            }
        } catch (com.t4l.action.LockedException le) {

        } catch (Exception e) {
            // A LockedException is dropped silently above, and any other failure in the block is
            // printed.
            e.printStackTrace();

        }

        // Reached whenever the try block ends, whatever failed inside it; exceptions thrown before
        // the try, such as from decoding, skip it.
        dtde.dropComplete(true);
    }

    /**
     * Flattens nested lists into a single list.
     */
    private java.util.List flattenList(java.util.List list) {
        // Works depth-first, keeping the order of items at every level.
        int s = list.size();

        Vector v = new Vector();

        for (int i = 0; i < s; i++) {
            Object o = list.get(i);
            if (o instanceof java.util.List) {
                v.addAll(flattenList((java.util.List) o));
            } else {
                v.add(o);
            }
        }

        return v;
    }

    /**
     * Converts the object into VisualMembers and returns them.
     */

    public VisualMember[] drop(Object obj) throws Exception {
        // An array is converted element by element, and a single object is wrapped in a
        // one-element array.
        if (obj instanceof Object[]) {
            return drop((Object[]) obj);
        }

        return drop(new Object[]{obj});
    }

    /**
     * Converts all objects into VisualMembers. An array of VisualMember objects is
     * returned.
     */

    public VisualMember[] drop(Object[] obj) throws Exception {

        // An array that is already VisualMember[] is returned unchanged with no conversion. This
        // lets the fill path pass its converted members back through here.
        if (obj instanceof VisualMember[]) {
            return (VisualMember[]) obj;
        }

        VisualMember[] m = VisualMember.createVisualMember(obj, null);

        return m;
    }

    public VisualMember[] drop(Object obj, Point p) throws Exception {

        // Null is rejected here, before the object is wrapped into an array.
        if(obj == null) {
            throw new NullPointerException();
        }

        if (obj instanceof Object[]) {
            return drop((Object[]) obj, p);
        }

        return drop(new Object[]{obj}, p);
    }

    /**
     * If p != null and a fillable component lies at p, the object(s) are used
     * to fill that component and an empty array is returned.
     */

    public VisualMember[] drop(Object[] obj, Point p) throws Exception {

        // With no point, the fill test is skipped and the objects are only converted.
        if (p != null) {
            // Screen point to canvas coordinates, the space getComponentAtPoint works in.
            Point2D p2 = transformToAbstract(p);

            // Converted once, up front, so the same members can be returned at the end without
            // converting them again.
            VisualMember[] m = VisualMember.createVisualMember(obj, null);
            VisualComponent c = getComponentAtPoint(p2, false);

            if (m != null && m.length > 0 && c != null && this.isDropFillable(c, null, null)) {
               DocumentEditor docEditor = getDocumentEditor();
               Action action = null;

               // Image onto image: the ChangeObjectsAction is built before the target changes. The
               // setters then copy file and image data from the first dropped image only, and
               // cache() runs after the new image is set.
               if (c instanceof VisualImage && m[0] instanceof VisualImage) {
                  VisualImage vi = (VisualImage)m[0];
                  VisualImage org = (VisualImage)c;

                  action = new ChangeObjectsAction(docEditor, new Object[] {c});
                  org.setOriginalFile(vi.getOriginalFile());
                  org.setOriginalFileName(vi.getOriginalFile());
                  org.setBufferedImage(vi.getBufferedImage());
                  org.cache();
               }
               else if (c instanceof Fillable) {
                  Paint oldPaint = null;
                  Rectangle2D rectangle = null;

                  // Only HasBounds components supply a rectangle; otherwise null is passed to
                  // getTexturePaint.
                  if (c instanceof HasBounds)
                     rectangle = c.getBounds();

                  if (c instanceof Fillable) {
                     oldPaint = ((Fillable)c).getFill();
                  }

                  BufferedImage i = MiscAWT.paint(m, null, false, false, false);
                  Paint newfill = SetFillAction.getTexturePaint(i, oldPaint, rectangle, true);
                  action = new SetFillAction(docEditor, new Object[] {c}, newfill, null);
               }

               // A successful fill returns an empty array, so the caller adds nothing. If
               // performing the action throws, the error is swallowed and the members are added as
               // ordinary objects instead.
               if (action != null) {
                  try {
                     docEditor.getActionManager().perform(action);
                     return new VisualMember[0];
                  }
                  catch (Exception ex) {
                  }
               }
            }

            if (m != null) {
               // Replacing obj with the converted members makes drop(Object) return them as they
               // are, through the VisualMember[] check.
               obj = m;
            }
        }

        return drop(obj);
    }

    /**
     * A change of drop action re-runs dragOver, so the accepted move or copy follows the new
     * request.
     */
    public void dropActionChanged(java.awt.dnd.DropTargetDragEvent dtde) {
        if (!isDropEnabled()) {
            dtde.rejectDrag();
            return;
        }

        dragOver(dtde);
    }
    /**
     * The target sits on the content panel, with this panel as its listener.
     */
    protected void initializeDropTarget() {
        dropTarget =
           new DropTarget(getContentPanel(), this);

    }

    public DropTarget getDropTarget() {
        return dropTarget;
    }

    public boolean isDraggingOver() {
        return isDraggingOver;
    }
    private boolean isDraggingOver = false;

    /**
     * Every call repaints, including when the flag does not change.
     */
    public void setDraggingOver(boolean b) {
        isDraggingOver = b;
        getContentPanel().repaint();

    }

    /**
     * Translucent grey, alpha 55 of 255, drawn over the indicated component.
     */
    Color shadow = new Color(100, 100, 100, 55);
    /**
     * The component indicated during the last paint and its own earlier indication; both are
     * restored at the start of the next paint.
     */
    VisualComponent lastComponent;
    boolean lastIndication = false;

    protected void paintContents(Graphics2D gr,
                                 AffineTransform screenTransform,
                                 AffineTransform abstractTransform,
                                 Rectangle2D bounds) {
        VisualComponent currentComponent = null;

        // Restoring first means a component keeps the indication only while the drag stays over
        // it, and returns to its prior state once the drag leaves.
        if (lastComponent != null) {
            lastComponent.setIndicated(lastIndication);
            lastComponent = null;
        }

        if (isDraggingOver() && dragLoc != null) {
            // ok, so we're dragging over,
            // but are we over a VisualComponent?

            Point2D p = transformToAbstract(dragLoc);

            currentComponent = getComponentAtPoint(p, false);

            if (currentComponent != null) {
                // A component that cannot take a fill is neither indicated nor shaded.
                if (isDropFillable(currentComponent, tf, df)) {

                    lastIndication = currentComponent.isIndicated();
                    lastComponent = currentComponent;   // cached so its indication can be restored

                    currentComponent.setIndicated(true);
                } else {
                    currentComponent = null;
                    lastComponent = null;
                }
            }
        }

        // The superclass paints with the indicated flag already set, and the shadow is then drawn
        // on top.
        super.paintContents(gr, screenTransform, abstractTransform, bounds);

        if (currentComponent != null) {

            // paint a shadow over the component under the drag position.

            try {
                Shape s = currentComponent.getOutline();

                // The outline goes through abstractTransform and then back through the inverse
                // screen transform. With screenTransform set on the graphics, it lands where the
                // component was drawn; any failure just skips the shadow.
                s = screenTransform.createInverse().createTransformedShape(abstractTransform.createTransformedShape(s));

                gr.setColor(shadow);

                gr.setTransform(screenTransform);

                gr.fill(s);
            } catch (Exception e) {
            }
        }

    }

    /**
     * True for any unlocked Fillable or VisualImage. tf and df are not consulted, so the dragged
     * flavors do not affect the indication.
     */
    protected boolean isDropFillable(VisualComponent c,
                                     Transferable tf,
                                     DataFlavor[] df) {
        if (!c.isLocked() &&
            (c instanceof Fillable || c instanceof VisualImage))
            return true;
        else
            return false;
    }
}
