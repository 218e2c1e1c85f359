/*
 * Changes or removes the clipping shape of VisualMembers in three modes, fixed by the constructor
 * and reported by getType. Clipping to a plain Shape saves each member's previous clipping by ID
 * and applies the new one. Clipping to a VisualShape serializes that shape to a file, uses its
 * transformed outline as the clip and removes the shape from the canvas. Unclipping either writes
 * each clipping out as text or turns it back into a VisualShape placed right after the member.
 * undoWork reverses whichever mode ran, using the state doWork stored in the fields.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SerializableShape;
import com.t4l.doc.DocumentEditor;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An action that changes the clipping on a visual member.
 */

public class SetClipAction extends Action
{
    /**
     * Value key under which a member clipped to a VisualShape stores the file holding that
     * serialized shape.
     */
    private static final String ORIGINAL_SHAPE_KEY = "original file clipping was derived from";

    public static final int TYPE_CLIP_FROM_SHAPE = 0;

    public static final int TYPE_CLIP_FROM_VISUAL_SHAPE = 1;

    public static final int TYPE_UNCLIP = 2;

    private final int type;

    /**
     * Read only by the unclip mode: true re-creates a VisualShape for each removed clipping, and
     * false just drops the clipping.
     */
    boolean createVisualShape;

    Shape theShape;

    boolean includeTransform;

    Object eventKey;

    /**
     * The serialized copy of the VisualShape used by TYPE_CLIP_FROM_VISUAL_SHAPE, paired with
     * oldShapeIndex, its position among its parent's children, so that undo can reinsert it.
     */
    File oldShape;

    /**
     * Maps a member ID, as a Long, to a SerializableShape of its prior clipping. Members that had
     * no clipping get no entry, so undo's lookup yields null and clears their clip.
     */
    Hashtable oldClipping;

    int oldShapeIndex;

    /**
     * Maps a member ID to a temp file holding the clipping as text from MiscAWT.toString;
     * MiscAWT.inputShape reads it back on undo.
     */
    Hashtable originals; // used for unclip

    /**
     * Keeps only the VisualMembers whose getClipping() is non-null, in their original order, and
     * sizes the result with a first counting pass.
     */
    public static VisualMember[] isolateMembersWithClipping(Object[] obj)
    {
        int count = 0;
        for (int i = 0; i < obj.length; i++)
        {
            if (obj[i] instanceof VisualMember)
            {
                VisualMember v = (VisualMember) obj[i];
                if (v.getClipping() != null)
                    count++;
            }
        }
        VisualMember[] result = new VisualMember[count];

        count = 0;
        for (int i = 0; i < obj.length; i++)
        {
            if (obj[i] instanceof VisualMember)
            {
                VisualMember v = (VisualMember) obj[i];
                if (v.getClipping() != null)
                    result[count++] = (VisualMember) obj[i];
            }
        }
        return result;
    }

    public SetClipAction(DocumentEditor docEditor, Object[] theMembers, boolean createVisualShape)
            throws LockedException
    {
        super(docEditor, isolateMembersWithClipping(theMembers));
        type = TYPE_UNCLIP;

        Object[] obj = getChangedObjects();

        // This check runs after super. Both empty cases throw: this one for no input, the next one
        // when there are members but none of them has a clipping.
        if (theMembers.length == 0)
            throw new IllegalArgumentException("No objects were provided to unclip.");

        if (obj.length == 0)
            throw new IllegalArgumentException("Could not unclip the objects provided, "
                    + "because none of them appear to have clippings");

        this.createVisualShape = createVisualShape;
    }

    public SetClipAction(DocumentEditor docEditor, VisualMember theMember, VisualShape theShape) throws LockedException
    {
        // The shape and member are passed as the changed objects and as one selection, with the
        // member alone as the other. doWork relies on the selection before holding both and the
        // selection after starting with the member.
        super(docEditor, new Object[] { theShape, theMember }, new Object[] { theShape, theMember }, new Object[] { theMember });
        type = TYPE_CLIP_FROM_VISUAL_SHAPE;
    }

    /**
     * Clipping to a plain Shape: includeTransform is passed through to setClipping, and eventKey
     * lets repeated calls merge.
     */
    public SetClipAction(DocumentEditor docEditor, VisualMember theMember, Shape theShape, boolean includeTransform,
            Object eventKey) throws LockedException
    {
        super(docEditor, new Object[] { theMember });
        type = TYPE_CLIP_FROM_SHAPE;

        this.theShape = theShape;
        this.includeTransform = includeTransform;
        this.eventKey = eventKey;
    }

    public int getType()
    {
        return type;
    }

    protected void doWork() throws Exception
    {
        //
        // Clip to a particular shape.
        //
        if (type == TYPE_CLIP_FROM_SHAPE)
        {
            oldClipping = new Hashtable();
            Object[] obj = getChangedObjects();

            for (int i = 0; i < obj.length; i++)
            {
                if (obj[i] instanceof VisualMember)
                {
                    VisualMember m = (VisualMember) obj[i];
                    Shape s = m.getClipping();
                    if (s != null)
                        oldClipping.put(new Long(m.getID()), new SerializableShape(s));
                    m.setClipping(theShape, includeTransform);
                }
            }
            return;
        }

        //
        // Clip the member to the outline of a VisualShape, then remove
        // the VisualShape from the canvas.
        //
        else if (type == TYPE_CLIP_FROM_VISUAL_SHAPE)
        {
            Object[] pre = getSelectionBeforeAction();
            Object[] obj = getSelectionAfterAction();

            VisualShape vs;

            // Picks the element of the before-selection that is not the clipped member. For
            // example, with before {shape, member} and after {member}, pre[0] differs from obj[0],
            // so vs is pre[0].
            if (pre[0] != obj[0])
                vs = (VisualShape) pre[0];
            else
                vs = (VisualShape) pre[1];

            // The shape is serialized and its index recorded before it is removed, so undo can
            // rebuild it in the same place.
            oldShape = writeObject(vs);
            oldShapeIndex = ((VectorSelectableNode) vs.getParent()).getIndex(vs);

            // The outline is mapped through the shape's own transform so the clip matches where
            // the shape appeared.
            Shape shape = vs.getTransform().createTransformedShape(vs.getMemberOutline());

            ((VisualMember) obj[0]).setClipping(shape);
            ((VisualMember) obj[0]).setValue(ORIGINAL_SHAPE_KEY, oldShape);

            VisualCanvas vc = ((VisualMember) obj[0]).getCanvas();
            Object[] obj2 = getSelectionBeforeAction();
            // Every before-selection object other than the member, which is the VisualShape, is
            // removed from the canvas.
            for (int i = 0; i < obj2.length; i++)
            {
                if (obj2[i] != obj[0])
                    vc.remove((VisualMember) obj2[i]);
            }
            return;

        }

        //
        // Remove the clipping from the object. If createVisualShape, then 
        // create a VisualShape in the location of the clipping, which is exactly 
        // the same
        // as the clipping.
        //
        else if (type == TYPE_UNCLIP)
        {
            if (createVisualShape)
            {
                Object[] obj = getSelectionBeforeAction();

                Vector newSelection = new Vector();
                oldClipping = new Hashtable();
                // The first member's parent is used as the canvas for every member in the loop.
                VisualCanvas vc = (VisualCanvas) ((VisualMember) obj[0]).getParent();

                for (int i = 0; i < obj.length; i++)
                {
                    VisualMember m = (VisualMember) obj[i];
                    
                    VisualShape newShape = null;
                    
                    // If the member carries a file for the shape it was clipped from, that shape
                    // is read back as it was. Otherwise a fresh VisualShape is built from the
                    // current clipping.
                    File oldFile = (File) m.getTransientValue(ORIGINAL_SHAPE_KEY);
                    if (oldFile != null && oldFile.exists())
                    {
                        newShape = (VisualShape) readObject(oldFile);
                    }
                    if (newShape == null)
                        newShape = new VisualShape(m.getClipping());

                    if (m.getClipping() != null)
                        oldClipping.put(new Long(m.getID()), new SerializableShape(m.getClipping()));
                    m.setClipping(null);
                    int index = vc.getIndex(m);
                    // Inserting at index + 1 places the new shape directly after its member, and
                    // the new selection lists each member followed by its shape.
                    vc.insert(newShape, index + 1, false);
                    
                    newSelection.add(m);
                    newSelection.add(newShape);
                }

                setSelectionAfterAction(newSelection.toArray());

                return;
            }

            else
            {
                originals = new Hashtable();
                // used to save the original clipping shapes

                Object[] obj = getChangedObjects();
                for (int i = 0; i < obj.length; i++)
                {
                    VisualMember m = (VisualMember) obj[i];
                    Shape shape = m.getClipping();
                    if (shape != null)
                    {
                        // Each clipping is written as text to its own temp file, keyed by member
                        // ID; members without a clipping are left alone.
                        File file = FileManager.createTempFile();
                        FileOutputStream out;
                        out = new FileOutputStream(file);
                        out.write(MiscAWT.toString(shape).getBytes());
                        out.close();
                        originals.put(new Long(m.getID()), file);
                        m.setClipping(null);
                    }
                }
                return;
            }
        }
    }

    protected void undoWork() throws Exception
    {
        if (type == TYPE_CLIP_FROM_SHAPE)
        {
            Object[] obj = getChangedObjects();
            for (int i = 0; i < obj.length; i++)
            {
                if (obj[i] instanceof VisualMember)
                {
                    VisualMember m = (VisualMember) obj[i];
                    Shape s = (Shape) oldClipping.get(new Long(m.getID()));
                    ((VisualMember) obj[i]).setClipping(s, false);
                }
            }
            return;
        }
        else if (type == TYPE_CLIP_FROM_VISUAL_SHAPE)
        {
            // the first object after the action is the clipped member.

            Object[] obj = getSelectionAfterAction();

            ((VisualMember) obj[0]).setClipping(null);

            // Reads the serialized VisualShape back and reinserts it at its old index. A
            // VisualCanvas parent gets its three-argument insert, and any other
            // VectorSelectableNode gets the plain one.
            VisualShape shape = (VisualShape) readObject(oldShape);
            VectorSelectableNode parent = (VectorSelectableNode) ((VisualMember) obj[0]).getParent();

            if (parent instanceof VisualCanvas)
                ((VisualCanvas) parent).insert(shape, oldShapeIndex, false);
            else
                parent.insert(shape, oldShapeIndex);
            return;
        }
        else if (type == TYPE_UNCLIP)
        {
            if (createVisualShape)
            {
                Object[] post = getSelectionAfterAction();
                Object[] pre = getSelectionBeforeAction();

                // Objects in the after-selection that were not in the before-selection are the
                // VisualShapes made by doWork, and they are removed. Then each original member
                // gets its saved clipping back, or null if it had none.
                VisualCanvas vc = (VisualCanvas) ((VectorSelectableNode) post[0]).getParent();
                for (int i = 0; i < post.length; i++)
                {
                    // look to see if post[i] is in pre.

                    boolean thisMemberExistedBefore = false;
                    for (int j = 0; j < pre.length; j++)
                        if (post[i] == pre[j])
                            thisMemberExistedBefore = true;

                    if (!thisMemberExistedBefore)
                    {
                        vc.remove((VisualMember) post[i]);
                    }
                }
                for (int i = 0; i < pre.length; i++)
                {
                    VisualMember m = (VisualMember) pre[i];
                    m.setClipping((Shape) oldClipping.get(new Long(m.getID())), false);
                }
                return;
            }
            else
            {

                Object[] obj = getChangedObjects();
                for (int i = 0; i < obj.length; i++)
                {
                    VisualMember m = (VisualMember) obj[i];
                    // Members with no file had no clipping when doWork ran, so they stay
                    // unclipped.
                    File file = (File) originals.get(new Long(m.getID()));

                    if (file != null)
                    {
                        String text = MiscIO.readFile(file).toString();
                        Shape shape = MiscAWT.inputShape(text);
                        m.setClipping(shape);
                    }
                }
                return;
            }
        }
    }

    protected boolean concatenateAfter(Action earlierAction)
    {
        // Merging needs equal non-null event keys and the same includeTransform. The earlier
        // action's saved state is then adopted, so undo goes back to before the first merged
        // action.
        SetClipAction other = (SetClipAction) earlierAction;

        if (eventKey == null || other.eventKey == null)
            return false;
        if (!eventKey.equals(other.eventKey))
            return false;

        if (includeTransform != other.includeTransform)
            return false;

        oldShape = other.oldShape;
        oldShapeIndex = other.oldShapeIndex;
        oldClipping = other.oldClipping;
        originals = other.originals;

        return true;
    }
}
