/*
 * Lets a UI change the fill of the Fillable objects in a selection. Each change is wrapped in a
 * SetFillAction and performed by the selected document editor's action manager. Once such an
 * action is performed, or the selection changes, recordFill copies the affected objects' fill
 * state into document-editor properties keyed by class name, and it clears them when nothing
 * fillable leads. The public mouse and key listeners stamp eventKey with the event time, and that
 * key goes with later actions that have no key of their own. The first editor built for a
 * DocumentManager registers itself there under FILLABLE_EDITOR_KEY.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

/**
 * FillableEditors can get, add, change and delete the fill of any
 * Fillables (or HasOptionalFills) that are in their selectionModel.
 */

public abstract class FillableEditor extends Editor {

    private static final String FILE_KEY = "file path";

    public static final int MAX_COLORS_IN_GRADIENT = 10;

    /**
     * This is an object that designates which instance of FillableEditor is
     * the correct one.  This instance can be obtained by calling <BR>
     * <CODE>docManager.get(FillableEditor.FILLABLE_EDITOR_KEY, null);
     * </CODE><BR> where the docManager is the one
     * associated with some ApplicationFrame
     */
    public static final String FILLABLE_EDITOR_KEY = "fillable editor pointer";

    private static final String gradientKey = "gradient";
    private static final String otherKey = "other";

    Color lastUsedColor1 = Color.gray;
    Color lastUsedColor2 = Color.gray;

    /**
     * True when the os.name system property contains "mac" in any letter case.
     */
    public static final boolean usingMac =
            System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

    /**
     * Holds the timestamp of the latest press seen by the two listeners below, and stays null
     * until one of them is attached and fires.
     */
    Object eventKey;

    public MouseListener eventKeyMouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {

            // The boxed event time becomes the key; two presses with the same time give equal
            // keys.
            eventKey = new Long(e.getWhen());

        }
    };

    public KeyListener eventKeyKeyListener = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {

            eventKey = new Long(e.getWhen());
        }
    };

    DocumentManager docManager;
    SelectionModel selectionModel;

    /**
     * Lets updatePanel run later on the Swing event thread through invokeLater.
     */
    Runnable updateRunnable = new Runnable() {
        public void run() {

            updatePanel();
        }
    };

    /**
     * Lazily created list of class names that recordFill has seen, used to clear their properties
     * when the lead is not fillable.
     */
    private Vector registeredTypes;

    /**
     * Last paint passed to setFill; getPaint falls back to it when the lead selection is not
     * Fillable.
     */
    Paint paint;

    public FillableEditor(ApplicationFrame frame) {
        this(frame.getSelectionModel(), frame.getDocumentManager());
    }

    public FillableEditor(SelectionModel selectionModel, DocumentManager docManager) {

        super(selectionModel);
        this.selectionModel = selectionModel;
        this.docManager = docManager;

        docManager.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Every action event source is cast to Action, so a source of another type would
                // throw here.
                Action source = (Action) e.getSource();

                if (source instanceof SetFillAction) {

                    SetFillAction fillAction = (SetFillAction) source;

                    // The panel refresh is deferred to the event thread, while the fills are
                    // recorded right away.
                    SwingUtilities.invokeLater(updateRunnable);

                    Object[] obj = fillAction.getChangedObjects();

                    for (int i = 0; i < obj.length; i++) {

                        recordFill(obj[i]);
                    }
                    return;
                }
            }
        });

        selectionModel.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                // A null lead, meaning the lead is not Fillable, makes recordFill clear every
                // recorded type.
                Object leading = getLeadFillable();
                recordFill(leading);
            }
        });

        Object ref = docManager.get(FILLABLE_EDITOR_KEY, null);

        // Only the first editor created for this DocumentManager registers itself; later ones
        // leave the reference unchanged.
        if (ref == null) {
            docManager.set(FILLABLE_EDITOR_KEY, this);
        }
    }

    public boolean shouldShow() {

        // Every selected object must be accepted; an empty selection returns true.
        Object[] obj = getSelectionModel().getSelection();

        for (int i = 0; i < obj.length; i++) {

            if (!acceptsObject(obj[i])) {
                return false;
            }
        }

        return true;
    }

    public boolean acceptsObject(Object obj) {

        if (obj instanceof Fillable || obj instanceof HasOptionalFill) {

            return true;
        }

        return false;
    }

    /**
     * Writes "fill.<class>", "fill.<class>.center" and "fill.<class>.active" into the selected
     * document editor's properties. For a Fillable that also has bounds, the fill and the center
     * are set but no active flag. A null object sets all three keys to null for every registered
     * type. Tree nodes are walked recursively so their children are recorded too.
     */
    public void recordFill(Object obj) {

        if (registeredTypes == null) {

            registeredTypes = new Vector();
        }

        String key = null;

        if (obj != null) {

            key = obj.getClass().getName();

            // Duplicate class names are skipped, so each type is cleared only once.
            if (!registeredTypes.contains(key)) {

                registeredTypes.add(key);
            }
        }

        // Types are registered before this check, so they are remembered even when no document is
        // open.
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

        if (docEditor == null) {
            return;
        }

        if (obj instanceof Fillable) {

            docEditor.set("fill." + key, ((Fillable) obj).getFill());

            if (obj instanceof HasBounds) {
                docEditor.set("fill." + key + ".center",
                        ((HasBounds) obj).getCenter());

            }
        }

        if (obj instanceof HasOptionalFill) {

            docEditor.set("fill." + key + ".active",
                    new Boolean(((HasOptionalFill) obj).isFillActive()));
        }

        if (obj == null) {

            for (int i = 0; i < registeredTypes.size(); i++) {

                String type = (String) registeredTypes.get(i);

                docEditor.set("fill." + type, null);

                docEditor.set("fill." + type + ".center", null);

                docEditor.set("fill." + type + ".active", null);
            }
        }

        if (obj instanceof TreeNode) {

            TreeNode t = (TreeNode) obj;

            int i = t.getChildCount();

            // For a VectorSelectableNode the real child count replaces getChildCount.
            if (t instanceof VectorSelectableNode) {

                i = ((VectorSelectableNode) t).getRealChildCount();
            }

            for (int s = 0; s < i; s++) {

                recordFill(t.getChildAt(s));
            }
        }
    }

    public void setFill(Paint p) {

        setFill(p, eventKey);
    }

    /**
     * A null key falls back to the timestamp stored by the listeners.
     */
    public void setFill(Paint p, Object eventKey) {

        if (eventKey == null) {

            eventKey = this.eventKey;
        }

        // The paint is stored before the action, so getPaint still returns it even if the action
        // fails.
        paint = p;

        // Any exception, including one caused by a missing document editor, is discarded and
        // leaves the objects unchanged.
        try {

            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

            SetFillAction action =
                    new SetFillAction(docEditor, getFillables(), p,
                            eventKey);

            docEditor.getActionManager().perform(action);
        } catch (Exception e) {
        }
    }

    public boolean isFillRequired() {

        // Because getLeadFillable returns only Fillables, an object that only has an optional fill
        // gives null here, and this returns true.
        Object obj = getLeadFillable();

        if (obj instanceof HasOptionalFill) {

            return false;
        } else {
            return true;
        }
    }

    public boolean isFillActive() {

        // With no Fillable lead, this returns false.
        Object obj = getLeadFillable();

        if (obj instanceof HasOptionalFill) {
            HasOptionalFill h = (HasOptionalFill) obj;
            return h.isFillActive();
        } else if (obj instanceof Fillable) {

            return true;
        }

        return false;
    }

    public Paint getPaint() {

        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

        // Black is returned when no document is open.
        if (docEditor == null) {
            return Color.black;
        }

        Object obj = getLeadFillable();

        if (obj instanceof Fillable) {

            return ((Fillable) obj).getFill();
        } else {
            return paint;
        }
    }

    /**
     * Each setter below follows the same pattern: no document editor means false, and the leading
     * integer passed to SetFillAction picks what changes. It returns true only when perform
     * completes, and a LockedException or RuntimeException gives false.
     */
    public boolean setNumberOfColors(int i, Object eventKey) {

        try {

            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

            if (docEditor == null) {
                return false;
            }

            Object[] selection = getFillables();


            try {

                SetFillAction action =
                        new SetFillAction(docEditor, selection,
                                5,
                                i, eventKey);

                docEditor.getActionManager().perform(action);

                return true;

            } catch (LockedException e) {
            }

        } catch (RuntimeException e) {
        }

        return false;
    }

    public boolean chooseTexturePaintFile() {

        return chooseTexturePaintFile(false);
    }

    /**
     * The lead selection's bounds and current fill are handed to SetFillAction.getTexturePaint;
     * for a VisualMember, getBounds(false) supplies the rectangle.
     */
    public boolean chooseTexturePaintFile(boolean stretchToSelection) {

        JFrame frame = docManager.getRootFrame();

        Object leadingSelection = selectionModel.getLeadingSelection();

        Paint oldPaint = null;
        Rectangle2D rectangle = null;

        if (leadingSelection instanceof HasBounds) {

            if (leadingSelection instanceof VisualMember) {
                rectangle = ((VisualMember) leadingSelection)
                        .getBounds(false);
            } else {

                rectangle = ((HasBounds) leadingSelection).getBounds();
            }
        }

        if (leadingSelection instanceof Fillable) {

            oldPaint = ((Fillable) leadingSelection).getFill();
        }

        Paint newPaint = SetFillAction.getTexturePaint(null, oldPaint,
                rectangle, frame, stretchToSelection);

        // A null paint means nothing was chosen, so no fill is applied.
        if (newPaint != null) {

            setFill(newPaint);
            return true;
        }
        return false;
    }

    /**
     * Created on first use and reused, so later dialogs use the same panel.
     */
    private SimpleColorChooserPanel scc;

    public boolean chooseColor(String dialogName) {

        if (scc == null) {

            scc = new SimpleColorChooserPanel();
        }

        Paint oldPaint = getPaint();
        // Gradient or texture fills open the chooser on gray, because only a plain Color can be
        // preloaded.
        Color oldColor = Color.gray;

        if (oldPaint instanceof Color) {

            oldColor = (Color) oldPaint;
        }

        scc.setColor(oldColor);

        scc.load();

        // 1 means the dialog was approved
        if (scc.showDialog(this.docManager.getRootFrame(), dialogName) !=
                1) {

            return false;
        }

        Color newColor = scc.getColor();

        // Choosing the same color counts as no change: an old fill of red and a new choice of red
        // returns false without an action.
        if (oldColor.equals(newColor)) {

            return false;
        }

        setFill(newColor);
        return true;
    }

    public boolean setFillToTexturePaint(IsTexturePaint p, Object eventKey) {

        try {

            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

            if (docEditor == null) {
                return false;
            }

            Object[] selection = getFillables();


            try {

                SetFillAction action =
                        new SetFillAction(docEditor, selection,
                                (Paint) p, eventKey);

                docEditor.getActionManager().perform(action);

                return true;

            } catch (LockedException e) {
            }

        } catch (RuntimeException e) {
        }

        return false;
    }

    public boolean setColor(int index, Color color, Object eventKey) {

        try {

            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

            if (docEditor == null) {
                return false;
            }

            // The "fill" property is set before the action runs, so it keeps the color even if the
            // action is then refused.
            docEditor.set("fill", color);

            Object[] selection = getFillables();


            try {

                SetFillAction action =
                        new SetFillAction(docEditor, selection,
                                index, color, eventKey);

                docEditor.getActionManager().perform(action);

                return true;

            } catch (LockedException e) {
            }

        } catch (RuntimeException e) {
        }

        return false;
    }

    public boolean setOpacity(int index, float opacity, Object eventKey) {

        try {

            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

            if (docEditor == null) {
                return false;
            }

            Object[] selection = getFillables();


            try {

                SetFillAction action =
                        new SetFillAction(docEditor, selection,
                                index, opacity, eventKey);

                docEditor.getActionManager().perform(action);

                return true;

            } catch (LockedException e) {
            }

        } catch (RuntimeException e) {
        }

        return false;
    }

    public boolean setFillActive(boolean active) {

        try {

            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

            if (docEditor == null) {
                return false;
            }

            Object[] selection = getFillables();


            try {

                SetFillAction action =
                        new SetFillAction(docEditor, selection,
                                4, active);

                docEditor.getActionManager().perform(action);

                return true;

            } catch (LockedException e) {
            }

        } catch (RuntimeException e) {
        }

        return false;
    }

    public boolean setFillType(int type, Object eventKey) {

        try {

            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

            if (docEditor == null) {
                return false;
            }

            Object[] selection = getFillables();


            try {

                SetFillAction action =
                        new SetFillAction(docEditor, selection,
                                2, type, eventKey);

                docEditor.getActionManager().perform(action);

                return true;

            } catch (LockedException e) {
            }

        } catch (RuntimeException e) {
        }

        return false;
    }

    public boolean setFillCyclic(boolean cyclic) {

        try {

            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

            if (docEditor == null) {
                return false;
            }

            Object[] selection = getFillables();


            try {

                SetFillAction action =
                        new SetFillAction(docEditor, selection,
                                1, cyclic);

                docEditor.getActionManager().perform(action);

                return true;

            } catch (LockedException e) {
            }

        } catch (RuntimeException e) {
        }

        return false;
    }

    public boolean setFillCircular(boolean circular) {

        try {

            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

            if (docEditor == null) {
                return false;
            }

            Object[] selection = getFillables();


            try {

                SetFillAction action =
                        new SetFillAction(docEditor, selection,
                                0, circular);

                docEditor.getActionManager().perform(action);

                return true;

            } catch (LockedException e) {
            }

        } catch (RuntimeException e) {
        }

        return false;
    }

    /**
     * SetFillAction.isolateFillables does the filtering of the whole selection.
     */
    public Fillable[] getFillables() {

        return SetFillAction.isolateFillables(selectionModel.getSelection());
    }

    public Fillable getLeadFillable() {

        if (selectionModel.getLeadingSelection() instanceof Fillable) {

            return (Fillable) selectionModel.getLeadingSelection();
        }

        return null;
    }

}
