/*
 * Collects drawing members into one tree node that moves, flips, locks and shadows them as a unit,
 * and paints them through a reusable off-screen image. Static group and ungroup methods take
 * members out of their shared canvas parent and put them back, while createGroup picks a more
 * specific subclass from the members' kinds. The group keeps three geometry values in its value
 * table: an outline in its own member space built from the children, that outline under the group
 * transform, and the bounds of the latter. clearCachedInfo, setTransform, translate and
 * translateMember keep these in step. The transient image, its saved path and its accumulated
 * offsets are shared between paintMemberChildren, translateMember and the cache, save and uncache
 * calls.
 */
package com.t4l.visual;

import com.t4l.TechnicalException;
import com.t4l.action.LockedException;
import com.t4l.awt.EfficientArea;
import com.t4l.awt.Fillable;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.action.GroupAction;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class VisualGroup extends VisualMember implements Serializable, Flippable {
    
    /**
     * When true, new and deserialized groups call setHidingChildren(true); it is read only at
     * construction and in readObject, so changing it does not affect groups that already exist.
     */
    public static boolean HIDE_CHILDREN_OF_GROUPS = false;
    
    /**
     * Key under which each child stores a Boolean of its shadow state at grouping time;
     * setShadowActive(false) reads it back and trimProperties prunes it.
     */
    private static final String WAS_SHADOW_ACTIVE = "was shadow active";
    /**
     * Value-table key for the union of child outlines in the group's untransformed space, held as
     * an EfficientArea once built.
     */
    private static final String UNTRANSFORMED_OUTLINE_KEY = "untransformed member outline";
    /**
     * Key for the untransformed outline after the group transform is applied, built lazily by
     * getTransformedOutline.
     */
    private static final String TRANSFORMED_OUTLINE_KEY = "transformed member outline";
    /**
     * Key for the bounds of the transformed outline, built lazily by getTransformedBounds.
     */
    private static final String TRANSFORMED_BOUNDS_KEY = "transformed member bounds";
    
    /**
     * Serialization delegates to the superclass data writer; the transient cache image and dirty
     * flag are not written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        super.writeObjectData(out);
    }
    
    /**
     * Java does not run this class's constructor on deserialization, so the hide-children flag is
     * applied here again after the superclass data is read.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
        super.readObjectData(in);
        if (HIDE_CHILDREN_OF_GROUPS) {
            setHidingChildren(true);
        }
    }
    
    /**
     * Each direct child mirrors itself about the same bounds, so the children keep their places
     * relative to one another inside the mirrored area.
     */
    public void flipHorizontal(Rectangle2D bounds) {
        for (int index = 0; index < getRealChildCount(); index++) {
            VisualMember m = (VisualMember)getChildAt(index);
            m.flipHorizontal(bounds);
        }
    }
    
    public void flipVertical(Rectangle2D bounds) {
        for (int index = 0; index < getRealChildCount(); index++) {
            VisualMember m = (VisualMember)getChildAt(index);
            m.flipVertical(bounds);
        }
    }
    
    /**
     * Builds members only from child tags named "child" in any letter case and skips other tags.
     * The collected members then go through group, which also loads the group's own keys from the
     * same tag.
     */
    public static VisualGroup read(XMLTag tag, Hashtable resources, FeedbackMonitor monitor) {
        Vector childMembers = new Vector();
        
        for (int index = 0; index < tag.getTagCount(); index++) {
            XMLTag childTag = tag.getTag(index);
            if(childTag.getName().toLowerCase().equals("child")) {
                VisualMember member = VisualMember.createVisualMember(childTag, resources, monitor);
                childMembers.add(member);
                
                // Image members get their cached preview resampled right after they are created.
                if (member instanceof VisualImage) {
                    ((VisualImage)member).resampleCachedPreview(true);
                }
            }
        }
        
        Object[] children = childMembers.toArray(new Object[childMembers.size()]);
        VisualGroup grouped = group(children, tag, resources);
        
        return grouped;
    }
    public String getXMLObjectType() {
        return "group";
    }
    
    /**
     * The grouping runs as a GroupAction through the editor's action manager. When that throws
     * LockedException, the exception is swallowed and the call returns without grouping.
     */
    public static void group(DocumentEditor docEditor, Object[] objects) {
        try {
            GroupAction action = new GroupAction(docEditor, objects);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
        }
    }
    
    /**
     * Replaces each selected group with its children and returns only those freed children.
     * Example: a selection of one group with two children plus one plain shape gives groupCount 1
     * and memberCount 2, so the new selection has 2 - 1 + 2 = 3 entries and the returned array has
     * 2. Throws IllegalArgumentException when no group is selected.
     */
    public static VisualMember[] ungroup(SelectionModel model) {
        Object[] objects = model.getSelection();
        int groupCount = 0;
        int memberCount = 0;
        for (int index = 0; index < objects.length; index++) {
            if( objects[index] instanceof VisualGroup ) {
                memberCount += ((VisualGroup)objects[index]).getRealChildCount();
                ++groupCount;
            }
        }
        if (groupCount == 0) {
            throw new IllegalArgumentException("THere were no current selected groups to ungroup.");
        }
        Object[] newSelection = new Object[objects.length - groupCount + memberCount];
        VisualMember[] newObjects = new VisualMember[memberCount];
        // groupCount is reused here as the write position in newSelection, and objectIndex as the
        // write position in newObjects. Non-group entries keep their place in the selection order.
        groupCount = 0;
        int objectIndex = 0;
        for (int index = 0; index < objects.length; index++) {
            if (objects[index] instanceof VisualGroup) {
                VisualMember[] members = ((VisualGroup)objects[index]).ungroup();
                for (int b = 0; b < members.length; b++) {
                    newSelection[groupCount++] = members[b];
                    newObjects[objectIndex++] = members[b];
                }
            } else {
                newSelection[groupCount++] = objects[index];
            }
        }
        model.setSelection(newSelection);
        return newObjects;
    }
    
    public boolean isShadowConflict() {
        
        // A conflict exists when the group and any of its children cast shadows.
        if(!isShadowActive())
            return false;
        // Only direct children are checked; shadows deeper inside nested groups are not looked at.
        for(int index = 0; index < getRealChildCount(); index++) {
            VisualMember member = (VisualMember)getChildAt(index);
            if(member.isShadowActive())
                return true;
        }
        return false;
    }
    
    /**
     * Moves the children back into the canvas at the group's former index, in their original
     * order. Before emptying the group, it folds the group's alpha, shadow and transform into each
     * child. A locked group returns an empty array and stays intact.
     */
    public VisualMember[] ungroup() {
        if(isLocked())
            return new VisualMember[0];
        MutableTreeNode canvas = (VisualCanvas)getParent();
        VisualMember[] members = new VisualMember[getRealChildCount()];
        int i = -1;
        if(canvas != null) {
            i = canvas.getIndex(this);
            canvas.remove(this);
        }
        // When the group was not found in its parent, canvas is set to null so the children are
        // not inserted anywhere.
        if(i == -1)
            canvas = null;
        
        // Children are read from this group while they are inserted into the canvas; they are
        // removed from the group only after the loop.
        for(int index = 0; index < getRealChildCount(); index++) {
            if(canvas != null)
                ((VisualCanvas)canvas).insert((MutableTreeNode)getChildAt(index), i + index, false);
            members[index] = (VisualMember)getChildAt(index);
            
            // Alpha multiplies, so a child at 0.5 inside a group at 0.8 ends at 0.4 and looks the
            // same as before ungrouping.
            members[index].setAlpha(members[index].getAlpha() * getAlpha());
            
            // Inherit the shadow if it isn't already active.
            if(!members[index].isShadowActive() && isShadowActive()) {
                members[index].setShadowActive(true);
                members[index].setShadowOffset(getShadowOffset());
                members[index].setShadowAlpha(getShadowAlpha());
                members[index].setShadowColor(getShadowColor());
                members[index].setShadowDiffusion(getShadowDiffusion());
                members[index].setShadowTheta(getShadowTheta());
            }
            
            // Applying the group transform to the child keeps it in the same place on the canvas
            // once it no longer sits under the group.
            members[index].transform(getTransform());
        }
        // Removing index 0 repeatedly empties the group, whatever its child count.
        while(getRealChildCount() > 0)
            remove(0);
        
        return members;
    }
    
    /**
     * Without a tag or resources, the new group takes its outline and shadow settings from its
     * children.
     */
    public static VisualGroup createGroup(Object[] objects) {
        return createGroup(objects, null, null);
    }
    
    public static VisualGroup createGroup(Object[] objects, XMLTag tag,
        Hashtable resources) {
            
            // Determine class to allocate based on heterogeneity of group.  If
            // all group members are shapes, return VisualShapeGroup.  If all are text
            // boxes, return VisualTextGroup.  If all members are
            // Fillable, create VisualFillableGroup.  Else, create a plain
            // VisualGroup.
            boolean allMembersAreShapes = true;
            boolean allMembersAreText = true;
            boolean allMembersAreFillable = true;
            for(int index = 0; index < objects.length; index++) {
                
                // A nested group of the same kind counts as a match, so shapes grouped with a
                // VisualShapeGroup still produce a VisualShapeGroup.
                if(!(objects[index] instanceof VisualShape) && !(objects[index] instanceof VisualShapeGroup))
                    allMembersAreShapes = false;
                if(!(objects[index] instanceof VisualTextBox) && !(objects[index] instanceof VisualTextGroup))
                    allMembersAreText = false;
                if(!(objects[index] instanceof Fillable) && !(objects[index] instanceof VisualFillableGroup))
                    allMembersAreFillable = false;
            }
            VisualGroup newGroup = null;
            // The checks run in this order, so a set that passes several tests gets the first
            // matching class: shapes take precedence over text, and text over fillable.
            if(allMembersAreShapes)
                newGroup = new VisualShapeGroup(objects, tag, resources);
            else if (allMembersAreText)
                newGroup = new VisualTextGroup(objects, tag, resources);
            else if (allMembersAreFillable)
                newGroup = new VisualFillableGroup(objects, tag, resources);
            else
                newGroup = new VisualGroup(objects, tag, resources);
            return newGroup;
    }
    
    public static VisualGroup group(Object[] objects)
    {
        return group(objects, null, null);
    }
    
    /**
     * Places the new group in the canvas where the members were. parent comes from the last
     * VisualMember in the array, and highestIndex is the largest index among members that have a
     * parent. Example: members at indices 2, 4 and 5 of a seven-item canvas give highestIndex 5
     * and memberCounter 3. After the constructor removes the three members, inserting at 5 - 3 + 1
     * = 3 puts the group after every unselected item that came before the last member.
     */
    public static VisualGroup group(Object[] objects, XMLTag tag,
        Hashtable resources) {
            
            TreeNode parent = null;
            int highestIndex = -1;
            int memberCounter = 0;
            for (int index = 0; index < objects.length; index++) {
                if (objects[index] != null && objects[index] instanceof VisualMember) {
                    parent = ((VisualMember)objects[index]).getParent();
                    ++memberCounter;
                    if (parent != null) {
                        int i = parent.getIndex((VisualMember)objects[index]);
                        highestIndex = Math.max(highestIndex, i);
                    }
                }
            }
            // createGroup runs the constructor, which detaches the members from their parent
            // before the insertion below.
            VisualGroup newGroup = createGroup(objects, tag, resources);
            
            if (parent != null) {
                ((VisualCanvas)parent).insert(newGroup, highestIndex - memberCounter + 1, false);
            }
            return newGroup;
    }
    
    /**
     * Builds the group from objects that must each be a VisualMember or null and must share one
     * parent when they have one; nulls are skipped. With a tag, keys are loaded first and the lock
     * flag is held off during construction.
     */
    protected VisualGroup(Object[] objects, XMLTag tag, Hashtable resources) {
        super();
        boolean wasLocked = false;
        
        if (HIDE_CHILDREN_OF_GROUPS) {
            setHidingChildren(true);
        }
        
        // Loading keys may set the lock flag. It is saved and cleared for the rest of
        // construction, then restored at the end together with any lock found among the children.
        if(tag != null) {
            this.loadKeys(tag, resources);
            wasLocked = isLocked();
            setLocked(false);
        }
        TreeNode parent = null;
        Vector kiddos = new Vector();
        for(int index = 0; index < objects.length; index++) {
            // Any non-null object that is not a VisualMember aborts construction, and the message
            // names its index and class.
            if(!(objects[index] instanceof VisualMember) && objects[index] != null)
                throw new IllegalArgumentException("At least one of the objects being " +
                    "grouped was not a VisualMember.  The object at " +
                "index " + index + " was a " + objects[index].getClass().getName() + ".");
            if(objects[index] instanceof VisualMember) {
                try {
                    TreeNode memberParent = ((VisualMember)objects[index]).getParent();
                    
                    if(memberParent != null) {
                        if(parent == null) {
                            parent = memberParent;
                        } else if(parent != memberParent){
                            throw new IllegalArgumentException("When grouping " +
                                "objects, all the objects being grouped must " +
                            "have the same parent.");
                        }
                    }
                    kiddos.add(objects[index]);
                } catch(IllegalArgumentException e) {
                    throw e;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Members leave their parent only once all of them are known to share it.
        for(int index = 0; parent != null && index < kiddos.size(); index++)
            ((MutableTreeNode)parent).remove((VisualMember)kiddos.get(index));
        // Children are added in array order, without the skipped nulls.
        this.addAll(kiddos);
        
        // Move a shared shadow up to the group and remember each child's own
        // shadow state so it can be restored later.
        if(tag == null) {
            consolidateShadows();
            for(int index = 0; index < getRealChildCount(); index++) {
                VisualMember m = (VisualMember)getChildAt(index);
                // The flag is recorded after consolidateShadows, so children whose shadow moved up
                // to the group record false.
                m.setValue(WAS_SHADOW_ACTIVE, new Boolean(m.isShadowActive()), true);
            }
        }
        
        // Any locked descendant locks the whole group, and setLocked(wasLocked) then pushes that
        // state down to every descendant.
        wasLocked = wasLocked || areAnyChildrenLocked(this);
        
        // Reuse an outline loaded from the tag, if there is one.
        Shape temp = (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
        // clearCachedInfo wipes the outline key, which is why a value loaded from the tag is read
        // into temp first.
        clearCachedInfo();
        if(temp == null) {
            recalculateOutline();
        } else {
            // A loaded outline that is not an EfficientArea is wrapped in one, since
            // getUntransformedOutline and recalculateOutline expect that type.
            if(!(temp instanceof EfficientArea))
                temp = new EfficientArea(temp);
            setValue(UNTRANSFORMED_OUTLINE_KEY, temp);
        }
        setLocked(wasLocked);
    }
    
    /**
     * Depth-first check that returns true as soon as the starting node or any descendant is
     * locked.
     */
    private boolean areAnyChildrenLocked(VisualComponent node) {
        if(node.isLocked())
            return true;
        for(int index = 0; index < node.getRealChildCount(); index++) {
            VisualComponent child = (VisualComponent)node.getChildAt(index);
            if(areAnyChildrenLocked(child))
                return true;
        }
        return false;
    }
    
    /**
     * Locks or unlocks the group and then every descendant, so no member inside a locked group
     * stays unlocked.
     */
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        setLocked(this, locked);
    }
    
    private void setLocked(VisualComponent node, boolean locked) {
        // The group itself is skipped because super.setLocked already ran; calling this.setLocked
        // here would recurse without end.
        if(node != this)
            node.setLocked(locked);
        for(int index = 0; index < node.getRealChildCount(); index++) {
            VisualComponent child = (VisualComponent)node.getChildAt(index);
            setLocked(child, locked);
        }
    }
    
    /**
     * Moves the children's shadow settings up to the group only when every child matches the first
     * child. A match means the same active flag, colours equal under MiscAWT.equals with 10 as its
     * third argument, and theta, diffusion, alpha and offset each within 0.01. It needs at least
     * one child. On a match, the children's own shadows are turned off.
     */
    protected void consolidateShadows() {
        VisualMember member = (VisualMember)getChildAt(0);
        boolean isShadowActive = member.isShadowActive();
        Color shadowColor = member.getShadowColor();
        float shadowTheta = member.getShadowTheta();
        float shadowDiffusion = member.getShadowDiffusion();
        float shadowAlpha = member.getShadowAlpha();
        float shadowOffset = member.getShadowOffset();
        
        boolean canConsolidate = true;
        
        for(int index = 1; index < getRealChildCount(); index++) {
            member = (VisualMember)getChildAt(index);
            if(isShadowActive != member.isShadowActive()) {
                canConsolidate = false;
            }
            if(!MiscAWT.equals(shadowColor, member.getShadowColor(), 10)) {
                canConsolidate = false;
            }
            if(Math.abs(shadowTheta - member.getShadowTheta()) > 0.01) {
                canConsolidate = false;
            }
            if(Math.abs(shadowDiffusion - member.getShadowDiffusion()) > 0.01) {
                canConsolidate = false;
            }
            if(Math.abs(shadowAlpha - member.getShadowAlpha()) > 0.01) {
                canConsolidate = false;
            }
            if(Math.abs(shadowOffset - member.getShadowOffset()) > 0.01) {
                canConsolidate = false;
            }
        }
        
        // Example: two children that each have an active shadow at offset 5 give the group an
        // active shadow at offset 5 and leave both children without one.
        if(canConsolidate) {
            setShadowActive(isShadowActive);
            setShadowTheta(shadowTheta);
            setShadowOffset(shadowOffset);
            setShadowColor(shadowColor);
            setShadowDiffusion(shadowDiffusion);
            setShadowAlpha(shadowAlpha);
            for(int index = 0; index < getRealChildCount(); index++) {
                member = (VisualMember)getChildAt(index);
                member.setShadowActive(false);
            }
        }
    }
    
    /**
     * Follows the same pattern for opacity. When no child's alpha strays from the first child's
     * beyond the tolerance below, the group takes that alpha and each child is reset to 1.
     * Example: children at 0.5 and 0.505 give a group alpha of 0.5 with both children at 1.
     */
    protected void consolidateAlpha() {
        VisualMember member = (VisualMember)getChildAt(0);
        float alpha = member.getAlpha();
        
        boolean canConsolidate = true;
        
        for(int index = 1; index < getRealChildCount(); index++) {
            member = (VisualMember)getChildAt(index);
            // Alpha differences of up to 0.01 are treated as equal
            if(Math.abs(alpha - member.getAlpha()) > 0.01) {
                canConsolidate = false;
            }
        }
        
        if(canConsolidate) {
            setAlpha(alpha);
            for(int index = 0; index < getRealChildCount(); index++) {
                member = (VisualMember)getChildAt(index);
                member.setAlpha(1);
            }
        }
    }
    
    /**
     * Rounds the transformed height to the nearest whole number, so 10.5 becomes 11 and 10.4
     * becomes 10; getWidth rounds the same way.
     */
    public int getHeight() {
        return (int)(getBounds(true).getHeight() + 0.5);
    }
    
    public int getWidth() {
        return (int)(getBounds(true).getWidth() + 0.5);
    }
    
    /**
     * Copy constructor used by clone; all state comes from assign.
     */
    protected VisualGroup(VisualGroup source)
    {
        assign(source);
    }

    /**
     * A group has no fill or stroke of its own, so these translation hooks do nothing.
     */
    protected void translateFill(double dx, double dy) {
    }

    protected void translateStroke(double dx, double dy) {
    }

    /**
     * Copies another VisualGroup's state into this one. A null source throws NullPointerException,
     * another type throws IllegalArgumentException, and a locked target returns unchanged. The
     * source ID is read before assignMember and requested again at the end.
     */
    public void assign(Object source) {
        if(source == null) {
            throw new NullPointerException("Illegal attempt to assign a VisualGroup " +
                                           "from a null object.");
        }
        if(!(source instanceof VisualGroup)) {
            throw new IllegalArgumentException("VisualGroup.assign() can only be used " +
                                               "with VisualGroups.  Illegal attempt to " +
                                               "assign a \"" +
                                               source.getClass().getName() + "\".");
        }
        if(isLocked())
            return;
        VisualGroup sourceGroup = (VisualGroup)source;
        long id = sourceGroup.getID();
        clearCachedInfo();

        // Call clone for all parameters
        sourceGroup.proofShapeAsArea(UNTRANSFORMED_OUTLINE_KEY);
        assignMember(sourceGroup, true);
        // Each cached geometry value is replaced by a copy, so this group holds its own shape
        // instances; translateMember, for one, changes the untransformed outline in place.
        clone(TRANSFORMED_OUTLINE_KEY, false);
        clone(UNTRANSFORMED_OUTLINE_KEY, true);
        clone(TRANSFORMED_BOUNDS_KEY, false);

        // Keep the source's ID.
        requestID(id);
    }

    /**
     * Wraps a plain Shape stored under the key in an EfficientArea and stores it back, leaving
     * EfficientArea values and null alone. assign runs it on the source first, so the
     * untransformed outline is copied by the EfficientArea branch of clone rather than the slow
     * Shape branch.
     */
    private void proofShapeAsArea(String key) {
        Object value = getValue(key);
        if(value instanceof EfficientArea)
            return;
        else if(value instanceof Shape) {
            setValue(key, new EfficientArea((Shape)value), true);
        }
    }

    /**
     * Each supported type gets a copy of the same kind. Any other Shape becomes an EfficientArea
     * when useArea is set, otherwise a GeneralPath. Null values are skipped, and a non-shape value
     * throws IllegalArgumentException naming its class.
     */
    private void clone(String key, boolean useArea)
    {
        // Replaces the stored value with a copy of itself; used by the assign method.
        Object value = getValue(key);
        if(value instanceof EfficientArea) {
            setValue(key, ((EfficientArea)value).clone(), true);
        } else if (value instanceof Rectangle2D) {
            setValue(key, ((Rectangle2D)value).clone(), true);
        } else if (value instanceof GeneralPath) {
            setValue(key, ((GeneralPath)value).clone(), true);
        } else if (value instanceof Shape) {
            if(useArea) {
                System.err.println("Cloning VisualGroup (key=\"" + key +
                                   "\"): Using Area to clone Shape, " +
                                   "this is slow and shouldn't be used but is not critical. " +
                                   "Shape class is: " + value.getClass());
                setValue(key, new EfficientArea((Shape)value), true);
            } else {
                setValue(key, new GeneralPath((Shape)value), true);
            }
        } else if(value != null) {
            throw new IllegalArgumentException(value.getClass().getName());
        }
    }

    /**
     * The copy is built by the VisualGroup copy constructor, which fills it through assign.
     */
    public Object clone() {
        return new VisualGroup(this);
    }

    /**
     * Drops all three geometry values and the cached image and marks the image dirty, so the next
     * outline, bounds or paint request rebuilds from the children.
     */
    public synchronized void clearCachedInfo()
    {
        setValue(TRANSFORMED_OUTLINE_KEY, null, true);
        setValue(UNTRANSFORMED_OUTLINE_KEY, null, true);
        setValue(TRANSFORMED_BOUNDS_KEY, null, true);

        clearCachedImage();
        
        dirty = true;
    }
    
    /**
     * The image is handed back through ImageUtilities.checkinImage before its reference is
     * dropped.
     */
    public synchronized void clearCachedImage() {
        ImageUtilities.checkinImage(cache);
        
        // Forget the cached image and its saved path.
        setTransientValue(CACHE_IMAGE_PATH, null);
        cache = null;
    }

    /**
     * Only VisualMembers may become children.
     */
    public boolean canAcceptChild(TreeNode node) {
        return (node instanceof VisualMember);
    }
    
    /**
     * Transient-value key for the file path of the saved cache image.
     */
    private static String CACHE_IMAGE_PATH = "cached image file path";
    /**
     * Off-screen ARGB rendering of the children used by paintMemberChildren. It is transient, so
     * it is never serialized, and it is null when nothing has been rendered or it has been
     * released.
     */
    transient BufferedImage cache;
    
    /**
     * Hands a non-null cached image to the inherited cache(image, key) helper, with
     * CACHE_IMAGE_PATH as the key that uncache later reads.
     */
    public synchronized void save() {
        
        // Write out the cached image, if there is one.
        if(cache != null) {
            cache(cache, CACHE_IMAGE_PATH);
        }

    }
    
    /**
     * Order matters here: the image is saved before it is released, so uncache can reload it from
     * the saved path.
     */
    public synchronized void cache() {
        
        save();
        
        // Release the in-memory image once it has been saved.
        ImageUtilities.checkinImage(cache);
        cache = null;
        super.cache();
    }
    
    /**
     * Reloads the image only when it is absent and a saved path exists. A load failure is logged
     * and rethrown as RuntimeException.
     */
    public void uncache() {
        
        if(cache == null && getTransientValue(CACHE_IMAGE_PATH) != null) {
            try {
                cache = uncache(null, CACHE_IMAGE_PATH);
            } catch(Exception e) {
                ErrorManager.println(e);
                throw new RuntimeException(e.getLocalizedMessage());
            }
        }
        super.uncache();
    }
    
    public boolean isCached() {
        boolean b = super.isCached();
        if(cache == null)
            return true;
        else
            return b;
    }

    // Recalculate the untransformed outline as the union of the children's
    // transformed outlines, including wide or line strokes.
    protected synchronized void recalculateOutline() {
        
        EfficientArea untransformedMemberOutline = null;
        // An EfficientArea already stored under the key is reset and refilled in place rather than
        // replaced, so that instance stays the cached value.
        Shape value = (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
        if(value instanceof EfficientArea)
            untransformedMemberOutline = (EfficientArea)value;
        
        if(untransformedMemberOutline == null) {
            untransformedMemberOutline = new EfficientArea();
            setValue(UNTRANSFORMED_OUTLINE_KEY, untransformedMemberOutline, true);
        } else {
            untransformedMemberOutline.reset();
        }
        
        // With no children, the outline stays empty and the method returns before the empty check
        // at the end.
        if (getRealChildCount() == 0) {
            return;
        }
        
        AffineTransform myTransform = getTransform();
        // The larger of the group's x and y scale factors, used to judge stroke widths as they
        // will look after the group transform.
        float maxScale = (float)Math.max(myTransform.getScaleX(), myTransform.getScaleY());
        EfficientArea scratch = new EfficientArea();
        
        for (int index = 0; index < getRealChildCount(); index++) {
            Object child = getChildAt(index);
            Shape newShape;
            // Nested groups contribute their own untransformed outline, which already holds their
            // strokes, so stroke handling below skips them unless the outline is a line.
            boolean isGroup = child instanceof VisualGroup;
            if(isGroup) {
                newShape = ((VisualGroup)child).getUntransformedOutline();
            } else {
                newShape = ((VisualMember)child).getMemberOutline();
            }
            
            // Grab the stroke path if necessary.
            Shape strokedShape = null;
            boolean isLine = MiscAWT.isLine(newShape);
            if((!isGroup && child instanceof HasStroke && ((HasStroke)child).isStrokeActive()) ||
                isLine) {
                    // If stroke is wide enough, grab the stroked outline.
                    Stroke stroke = ((HasStroke)child).getStroke();
                    // Unrecognised stroke types default to width 30, which passes the threshold
                    // below unless the combined scale is under 0.1.
                    float width = 30;
                    if(stroke instanceof BasicStroke)
                        width = ((BasicStroke)stroke).getLineWidth();
                    else if(stroke instanceof WaveStroke)
                        width = ((WaveStroke)stroke).getLineWidth();
                    else if(stroke instanceof StyledStroke)
                        width = ((StyledStroke)stroke).width;
                    // Scale up to transformed coordinate space.
                    AffineTransform strokeTransform = ((VisualMember)child).getTransform();
                    width = (float)(width * maxScale * Math.max(strokeTransform.getScaleX(), strokeTransform.getScaleY()));
                    // Example: a BasicStroke of width 2 with group scale 1 and child scale 2 gives
                    // 4, above 3, so the stroked outline is added. Width 1 at the same scales
                    // gives 2, so only the plain outline counts. Lines always add their stroked
                    // outline.
                    if(width > 3 || isLine) {
                        strokedShape = ((HasStroke)child).getStrokedShape();
                    }
            }
            
            // Add the member outline
            AffineTransform memberTransform = ((VisualMember)child).getTransform();
            // Each outline is moved into the group's untransformed space by the child's own
            // transform before it joins the union. When the direct route does not apply, the shape
            // is transformed into a new path and wrapped in an EfficientArea.
            if(EfficientArea.isEfficientTransform(memberTransform) && newShape instanceof EfficientArea) {
                // Transform the area directly when possible.
                scratch = new EfficientArea(newShape);
                scratch.transform(memberTransform);
            } else {
                scratch = new EfficientArea(memberTransform.createTransformedShape(newShape));
            }
            untransformedMemberOutline.add(scratch);
            
            if(strokedShape != null) {
                if(EfficientArea.isEfficientTransform(memberTransform) && strokedShape instanceof EfficientArea) {
                    // Transform the area directly when possible.
                    scratch = new EfficientArea(strokedShape);
                    scratch.transform(memberTransform);
                } else {
                    scratch = new EfficientArea(memberTransform.createTransformedShape(strokedShape));
                }
                untransformedMemberOutline.add(scratch);
            }
        }
        // A non-empty child list that produced an empty union throws TechnicalException.
        if(untransformedMemberOutline.isEmpty())
            throw new TechnicalException("The outline is empty.");
    }

    /**
     * Returns a GeneralPath copy, so callers never get the cached EfficientArea itself.
     */
    public synchronized Shape getMemberOutline() {
        return new GeneralPath(getUntransformedOutline());
    }

    /**
     * Reuses dest when given, resetting it first, and returns that same object.
     */
    public GeneralPath getMemberOutline(GeneralPath dest) {
        if(dest == null)
            dest = new GeneralPath();
        else
            dest.reset();
        dest.append(getUntransformedOutline(), true);
        return dest;
    }

    /**
     * Reads the cached outline and rebuilds it through recalculateOutline when none is stored. A
     * stored non-area shape is wrapped in a new EfficientArea for this call only; the wrapper is
     * not stored back.
     */
    private EfficientArea getUntransformedOutline() {
        Object value = getValue(UNTRANSFORMED_OUTLINE_KEY);
        if(!(value instanceof EfficientArea) && value != null) {
            value = new EfficientArea((Shape)value);
        }
        EfficientArea untransformedMemberOutline = (EfficientArea)value;
        if(untransformedMemberOutline == null) {
            recalculateOutline();
            untransformedMemberOutline = (EfficientArea)getValue(UNTRANSFORMED_OUTLINE_KEY);
        }
        return untransformedMemberOutline;
    }

    /**
     * Computed lazily from the untransformed outline and the group transform. It stays cached
     * until clearCachedInfo or translateMember clears it, or setTransform or translate replaces
     * it.
     */
    private Shape getTransformedOutline() {
        Object value = getValue(TRANSFORMED_OUTLINE_KEY);
        Shape transformedMemberOutline = (Shape)value;
        if(transformedMemberOutline == null) {
            AffineTransform transform = getTransform();
            transformedMemberOutline = transform.createTransformedShape(getUntransformedOutline());
            setValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline, true);
        }
        return transformedMemberOutline;
    }

    /**
     * Returns a copy so callers cannot change the cached transformed outline.
     */
    public Shape getOutline() {
        Shape shape = getTransformedOutline();
        if(shape instanceof GeneralPath) {
            return (Shape)((GeneralPath)shape).clone();
        } else {
            return new GeneralPath(shape);
        }
    }
    
    /**
     * Recomputes the transformed outline right away and drops the cached bounds, so
     * getTransformedBounds rebuilds them from the new outline. Setting dirty forces the image to
     * be rendered again.
     */
    public synchronized void setTransform(AffineTransform transform) {
        super.setTransform(transform);
        Shape shape = transform.createTransformedShape(getUntransformedOutline());
        dirty = true;
        setValue(TRANSFORMED_OUTLINE_KEY, shape, true);
        setValue(TRANSFORMED_BOUNDS_KEY, null, true);
    }

    /**
     * Moves the group by shifting the cached transformed outline and bounds by dx and dy instead
     * of rebuilding them from the new transform. Locked groups ignore the call.
     */
    public void translate(double dx, double dy) {
        if(isLocked())
            return;

        // Shift the cached outline and bounds rather than recomputing them.
        Rectangle2D transformedBounds = getTransformedBounds();
        transformedBounds = (Rectangle2D)MiscAWT.translate(transformedBounds, dx, dy);
        Shape transformedMemberOutline = MiscAWT.translate(getTransformedOutline(), dx, dy);
        // The shifted outline is stored both before and after super.translate, so it is what
        // remains cached once that call returns.
        setValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline, true);
        super.translate(dx, dy);
        setValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline, true);
        setValue(TRANSFORMED_BOUNDS_KEY, transformedBounds, true);
    }

    /**
     * A stored value that is a shape but not a rectangle has its bounds computed for this call
     * only. When nothing is stored, the bounds come from the transformed outline and are cached.
     */
    private Rectangle2D getTransformedBounds() {
        Object value = getValue(TRANSFORMED_BOUNDS_KEY);
        if(!(value instanceof Rectangle2D) && value != null)
        {
            Shape s = (Shape)value;
            value = MiscAWT.getBounds(s, null, null);
        }
        Rectangle2D r = (Rectangle2D)value;
        if(r == null) {
            r = MiscAWT.getBounds(getTransformedOutline(), null, null);
            setValue(TRANSFORMED_BOUNDS_KEY, r, true);
        }
        return r;
    }
    
    /**
     * Computed from the cached area on each call and not stored.
     */
    private Rectangle2D getUntransformedBounds() {
        EfficientArea area = getUntransformedOutline();
        return area.getBounds2D();
    }
    
    /**
     * Moves the children themselves inside the group's space and leaves the group transform alone.
     * The untransformed outline is shifted in place, so the transformed values are cleared to be
     * rebuilt from it.
     */
    public synchronized void translateMember(double dx, double dy) {
        if(isLocked())
            return;

        // Translate all the children.
        for (int index = 0; index < getRealChildCount(); index++) {
            Object child = getChildAt(index);
            ((VisualMember)child).translate(dx, dy);
        }
        // Translate the outline.
        EfficientArea area = getUntransformedOutline();
        area.translate(dx, dy);

        // Replace the calculation cached here as far as bounds, etc...
        setValue(UNTRANSFORMED_OUTLINE_KEY, area, true);
        setValue(TRANSFORMED_OUTLINE_KEY, null, true);
        setValue(TRANSFORMED_BOUNDS_KEY, null, true);

        // Shift the cached clipping and accumulate the offset of the cached image.
        Rectangle2D r = (Rectangle2D)getTransientValue(CACHED_UNTRANSFORMED_CLIPPING);
        // The last clip rectangle is shifted in place with its size unchanged, so
        // paintMemberChildren still treats the moved region as already covered.
        if(r != null) {
            r.setFrame(
                r.getX() + dx,
                r.getY() + dy,
                r.getWidth(),
                r.getHeight()
                );
        }

        // Offsets add up across calls until the next render clears them: moving by 5 and then by 3
        // leaves 8. paintMemberChildren then shifts the old image by that sum instead of rendering
        // again.
        Double d = (Double)getTransientValue(CACHED_IMAGE_DX);
        if(d != null) {
            d = new Double(d.doubleValue() + dx);
        } else {
            d = new Double(dx);
        }
        setTransientValue(CACHED_IMAGE_DX, d, true);
        d = (Double)getTransientValue(CACHED_IMAGE_DY);
        if(d != null) {
            d = new Double(d.doubleValue() + dy);
        } else {
            d = new Double(dy);
        }
        setTransientValue(CACHED_IMAGE_DY, d, true);
    }

    /**
     * A group draws nothing of its own; its children are drawn in paintMemberChildren.
     */
    public void paintMember(Graphics2D g, boolean destOver) {}

    /**
     * True when the cached image no longer matches the children and must be rendered again.
     * clearCachedInfo, setTransform and a changed visible region set it, and a completed render
     * clears it.
     */
    transient boolean dirty = true;
    /**
     * Identity matrix passed to Graphics2D.setTransform, which copies its values, so drawing can
     * happen in device pixels.
     */
    private static AffineTransform identityTransform = new AffineTransform();
    
    /**
     * Transient-value keys for four things: the group-space clip region of the last paint, the
     * device rectangle and transform the image was rendered with, and the offsets translateMember
     * has added since then.
     */
    private static final String CACHED_UNTRANSFORMED_CLIPPING = "cached untransformed clipping";
    private static final String CACHED_IMAGE_DEST = "cached image clipping";
    private static final String CACHED_IMAGE_TRANSFORM = "cached image transform";
    private static final String CACHED_IMAGE_DY = "cached image dy";
    private static final String CACHED_IMAGE_DX = "cached image dx";

    /**
     * When true, painting steps are printed to standard output.
     */
    private static boolean debug = false;

    /**
     * Paints the children either directly or through the cached image. Direct painting happens
     * when the graphics carries the quality resolution hint and the group is not a translucent
     * child of another group. Otherwise the image is reused when the visible region and scale
     * allow, or rendered again at device resolution, and then drawn.
     */
    protected synchronized void paintMemberChildren(Graphics g, boolean previewMode) {
        
        Graphics2D g2 = (Graphics2D)g;
        Object resolutionHint = g2.getRenderingHint(KEY_RESOLUTION);
        boolean translucentGroup = (getParent() instanceof VisualGroup && getAlpha() < 0.99);
        if(resolutionHint != null &&
            resolutionHint.equals(VALUE_RESOLUTION_QUALITY) &&
            !translucentGroup
            ) {
                if(debug)
                {
                    System.out.println("PAINTING (" + getUniqueID() + ") with detail");
                }
                // If the rendering hints are set to produce quality, do that.
                super.paintMemberChildren(g, previewMode);
                return;
            }
            
            // Works on a copy of the graphics, disposed at the end, so the caller's transform and
            // clip stay unchanged.
            g2 = (Graphics2D)g.create();
            
            // The outline bounds are clipped to the graphics clip in the current user space,
            // giving the region that is actually visible.
            Rectangle2D untransformedBounds = getUntransformedBounds();
            Shape clip = g2.getClip();
            Rectangle2D untransformedClippedBounds = untransformedBounds;
            if(clip != null) {
                Rectangle2D untransformedClipping = g2.getClip().getBounds2D();
                untransformedClippedBounds = untransformedBounds.createIntersection(untransformedClipping);
            }
            
            Rectangle2D lastUntransformedClippedBounds = (Rectangle2D)getTransientValue(CACHED_UNTRANSFORMED_CLIPPING);
            boolean overlap = false;
            // The region counts as unchanged when it fits inside the last stored one grown by 0.01
            // on every side, so tiny rounding differences do not force a render.
            if(lastUntransformedClippedBounds != null) {
                Rectangle2D expanded = new Rectangle2D.Double(
                        lastUntransformedClippedBounds.getX() - 0.01,
                        lastUntransformedClippedBounds.getY() - 0.01,
                        lastUntransformedClippedBounds.getWidth() + 0.02,
                        lastUntransformedClippedBounds.getHeight() + 0.02
                        );
                if(expanded.contains(untransformedClippedBounds)) {
                    overlap = true;
                }
            }
            // A region outside the stored one marks the image dirty and becomes the new stored
            // region.
            if(!overlap) {
                dirty = true;
                if(lastUntransformedClippedBounds != null && debug) {
                    System.out.println("\t" + (lastUntransformedClippedBounds.contains(untransformedClippedBounds)) + " " +
                            untransformedClippedBounds + " " + lastUntransformedClippedBounds);
                }
                setTransientValue(CACHED_UNTRANSFORMED_CLIPPING, untransformedClippedBounds, true);
            }
            
            // Device-space box: the outline's bounds under the full graphics transform, rounded
            // out to whole pixels. Later drawing on g2 uses device pixels through the identity
            // transform.
            AffineTransform transform = g2.getTransform();
            g2.setTransform(identityTransform);
            Rectangle bounds = MiscAWT.getBounds(getUntransformedOutline(), transform, null).getBounds();
            Rectangle graphicsClipping = g2.getClipBounds();
            Rectangle clippedBounds = bounds;
            if(graphicsClipping != null) {
                clippedBounds = bounds.intersection(clippedBounds);
            }
            
            // Render the children into a cached image, then draw that image.
            
            // Find the widest stroke among the children so the image can be padded for it.
            int strokeMargin = 0;
            float maxScale = (float)Math.max(getTransform().getScaleX(), getTransform().getScaleY());
            for (int index = 0; index < getRealChildCount(); index++) {
                VisualMember member = (VisualMember)getChildAt(index);
                int memberStrokeWidth = 0;
                if (member instanceof HasStroke) {
                    HasStroke hasStroke = (HasStroke)member;
                    if (hasStroke.isStrokeActive()) {
                        Stroke stroke = hasStroke.getStroke();
                        if(stroke instanceof BasicStroke) {
                            // For a BasicStroke, the miter limit plus one also counts, so a width
                            // 4 stroke with miter limit 10 gives max(5, 11) = 11.
                            memberStrokeWidth = (int)(((BasicStroke)stroke).getLineWidth() + 1);
                            memberStrokeWidth = Math.max(memberStrokeWidth, (int)(((BasicStroke)stroke).getMiterLimit() + 1));
                        } else if(stroke instanceof WaveStroke) {
                            memberStrokeWidth = (int)(((WaveStroke)stroke).getLineWidth() + 1);
                            // A wave stroke adds its amplitude plus one to its width plus one.
                            memberStrokeWidth += (int)(((WaveStroke)stroke).getWaveAmplitude() + 1);
                        } else if(stroke instanceof StyledStroke) {
                            memberStrokeWidth = (int)(((StyledStroke)stroke).width + 1);
                        } else {
                            memberStrokeWidth = 0;
                        }
                        AffineTransform t = member.getTransform();
                        strokeMargin = Math.max(strokeMargin, (int)(memberStrokeWidth * maxScale * Math.max(t.getScaleX(), t.getScaleY() + 1)));
                    }
                }
            }
            // Half the widest stroke, rounded up, pads each side: a margin of 9 becomes 5, which
            // grows the box by 10 in each dimension.
            if(strokeMargin != 0) {
                strokeMargin = (strokeMargin + 1) / 2;
                clippedBounds.x -= strokeMargin;
                clippedBounds.y -= strokeMargin;
                clippedBounds.width += 2 * strokeMargin;
                clippedBounds.height += 2 * strokeMargin;
            }
            
            
            if(debug)
            {
                if(cache == null) {
                    System.out.println("PAINTING (" + getUniqueID() + ")--------- " + transform);
                } else {
                    System.out.println("PAINTING (" + getUniqueID() + ")--------- " + transform + " " + cache.getWidth() + " " + cache.getHeight());
                }
            }
            // The transform used for the last render, which the reuse path replays against.
            AffineTransform lastTransform = (AffineTransform)getTransientValue(CACHED_IMAGE_TRANSFORM);
            
            // If the new transform is a reduction of scale from the old one, reuse the cached image.
            if(!dirty && cache != null) {
                double[] lastMatrix = new double[6];
                double[] matrix = new double[6];
                lastTransform.getMatrix(lastMatrix);
                transform.getMatrix(matrix);
                // Matrix entries 0 and 3 are the x and y scale terms. A larger magnitude now than
                // at render time would enlarge the stored pixels, so the image is rendered again.
                if(Math.abs(lastMatrix[0]) < Math.abs(matrix[0]) ||
                        Math.abs(lastMatrix[3]) < Math.abs(matrix[3])
                        )
                    dirty = true;
            }
            
            // Figure out if the image needs to be redone or the existing image should be resampled.
            Rectangle destRect;
            // The reuse path maps the old device rectangle to its new place by applying the
            // current transform, then the offsets gathered by translateMember, then the inverse of
            // the render-time transform. createInverse throws for a non-invertible transform; that
            // failure is logged and rethrown as RuntimeException.
            if(!dirty && cache != null) {
                try {
                    Double dx = (Double)getTransientValue(CACHED_IMAGE_DX);
                    Double dy = (Double)getTransientValue(CACHED_IMAGE_DY);
                    if(dx == null) {
                        dx = new Double(0);
                    }
                    if(dy == null) {
                        dy = new Double(0);
                    }
                    destRect = (Rectangle)getTransientValue(CACHED_IMAGE_DEST);
                    g2.transform(transform);
                    g2.translate(dx.doubleValue(), dy.doubleValue());
                    g2.transform(lastTransform.createInverse());
                } catch(Exception e) {
                    ErrorManager.println(e);
                    throw new RuntimeException(e.getLocalizedMessage());
                }

            } else {
                needsToCache = true;
                Graphics2D g3 = null;
                // An existing image is dropped when the new box exceeds it in either dimension or
                // covers less than 60 percent of its area. Example: a 100 by 100 image is dropped
                // for a 50 by 100 box (5000 under 6000) but reused for 80 by 80 (6400).
                if(cache != null) {
                    long newArea = clippedBounds.width * clippedBounds.height;
                    long oldArea = cache.getWidth() * cache.getHeight();
                    if(clippedBounds.width > cache.getWidth() ||
                            clippedBounds.height > cache.getHeight() ||
                            (newArea < oldArea && newArea < oldArea * 0.6)
                            ) {
                        if(debug)
                        {
                            System.out.println("\t(" + getUniqueID() + ") destroyed image " + cache.getWidth() + " " + cache.getHeight() + " " + clippedBounds);
                        }
                        ImageUtilities.checkinImage(cache);
                        cache = null;
                    } else {
                        if(debug)
                        {
                            System.out.println("\t(" + getUniqueID() + ") recycled image " + cache.getWidth() + " " + cache.getHeight() + " " + clippedBounds);
                        }
                        // A reused image is cleared to full transparency first, and then normal
                        // source-over drawing resumes.
                        g3 = cache.createGraphics();
                        g3.setComposite(AlphaComposite.Clear);
                        g3.fillRect(0, 0, cache.getWidth(), cache.getHeight());
                        g3.setComposite(AlphaComposite.SrcOver);
                    }
                }
                if(cache == null) {
                    // A new image gets the exact size of the padded device box.
                    cache = ImageUtilities.checkoutImage(clippedBounds.width, clippedBounds.height, BufferedImage.TYPE_INT_ARGB, true);
                    g3 = cache.createGraphics();
                    if(debug)
                    {
                        System.out.println("\t(" + getUniqueID() + ") created image " + cache.getWidth() + " " + cache.getHeight());
                    }
                }
                // Maps device pixel (clippedBounds.x, clippedBounds.y) to image pixel (0, 0)
                // before applying the full transform.
                g3.translate(-clippedBounds.getX(), -clippedBounds.getY());
                g3.transform(transform);
                g3.setRenderingHints(qualityHints);
                // With the quality hint set, nested groups painted into this image draw their
                // children directly instead of building images of their own, unless they are
                // translucent.
                g3.setRenderingHint(KEY_RESOLUTION, VALUE_RESOLUTION_QUALITY);
                super.paintMemberChildren(g3, previewMode);
                g3.dispose();
                dirty = false;
                
                if(debug)
                {
                    System.out.println("\t(" + getUniqueID() + ") rendered members");
                }
                destRect = clippedBounds;
                
                // The fresh image is drawn in device space, so the graphics copy gets the identity
                // transform.
                g2.setTransform(identityTransform);
                
                // The transform and rectangle stored here are what later paints replay against,
                // and the offsets below start again from zero.
                setTransientValue(CACHED_IMAGE_TRANSFORM, transform, true);
                setTransientValue(CACHED_IMAGE_DEST, clippedBounds, true);
                
                // Reset the accumulated translation.
                setTransientValue(CACHED_IMAGE_DY, null, true);
                setTransientValue(CACHED_IMAGE_DX, null, true);
            }
            
            // Draw the cached image
            Rectangle croppingRect = new Rectangle(0, 0, destRect.width, destRect.height);
            drawImage(g2, cache, destRect, croppingRect);
            
            g2.dispose();
    }
    
    /**
     * Both forms return copies, so callers cannot change the cached bounds.
     */
    public synchronized Rectangle2D getBounds(boolean transform) {
        if(transform) {
            return (Rectangle2D)getTransformedBounds().clone();
        } else {
            return (Rectangle2D)getUntransformedBounds().clone();
        }
    }

    /**
     * Groups always accept children.
     */
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * Turning the group shadow on turns every direct child's shadow off. Turning it off restores
     * each child's recorded WAS_SHADOW_ACTIVE value where one exists and leaves children without a
     * record unchanged.
     */
    public void setShadowActive(boolean active) {
        super.setShadowActive(active);
        if(active) {
            for(int index = 0; index < getRealChildCount(); index++) {
                VisualMember member = (VisualMember)getChildAt(index);
                member.setShadowActive(false);
            }
        } else {
            // Restore previous values if they are present.
            for(int index = 0; index < getRealChildCount(); index++) {
                VisualMember member = (VisualMember)getChildAt(index);
                if(member.getValue(WAS_SHADOW_ACTIVE) != null) {
                    member.setShadowActive((Boolean)member.getValue(WAS_SHADOW_ACTIVE));
                }
            }
        }
    }

    /**
     * After the superclass trim, records of false are removed from direct children, leaving only
     * records of true.
     */
    public void trimProperties() {
        super.trimProperties();
        for(int index = 0; index < getRealChildCount(); index++) {
            VisualMember member = (VisualMember)getChildAt(index);
            if(member.getValue(WAS_SHADOW_ACTIVE) != null) {
                Boolean wasActive = (Boolean)member.getValue(WAS_SHADOW_ACTIVE);
                if(wasActive.equals(Boolean.FALSE)) {
                    member.setValue(WAS_SHADOW_ACTIVE, null, true);
                }
            }
        }
    }
}
