/*
 * Records one image's cached image path, resampled cached path, bounds and transform so that a
 * change to the image can be undone and redone. The constructor saves the image and captures these
 * values as the old state. The first doWork captures them again as the new state through prep;
 * later doWork calls write the new state back, and undoWork writes the old one. The image is
 * looked up by ID under the root on every call, and concatenateAfter lets changes with an equal
 * key keep the oldest old state.
 */
package com.t4l.visual.action;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualImage;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Records an image's cached image paths, bounds and
 * transform before and after a change, so the change
 * can be undone and redone.
 */
public class ChangeImageAction extends Action {

    Object oldCachedImage;
    Object newCachedImage;
    Object oldResampledCachedImage;
    Object newResampledCachedImage;
    Object key;

    VectorSelectableNode root;
    Rectangle2D oldBounds;
    Rectangle2D newBounds;
    AffineTransform oldTransform;
    AffineTransform newTransform;
    /**
     * Together with root, this ID finds the image on each call instead of holding a reference to
     * it.
     */
    long id;

    public ChangeImageAction(DocumentEditor docEditor, VisualImage changedImage) throws LockedException {
        this(docEditor, changedImage, null);
    }

    public ChangeImageAction(DocumentEditor docEditor, VisualImage changedImage, Object objectKey) throws LockedException {
        super(docEditor, new Object[]{changedImage});
        changedImage.save();
        key = objectKey;
        oldCachedImage = changedImage.getTransientValue("cached image path");
        oldResampledCachedImage = changedImage.getTransientValue("RESAMPLED CACHED IMAGE PATH");
        id = changedImage.getID();
        root = (VectorSelectableNode) changedImage.getRoot();
        oldBounds = changedImage.getBounds();
        oldTransform = changedImage.getTransform();
    }

    public Object[] getChangedObjects() {
        // Resolves the image through the root by its ID, so the action acts on whatever node
        // currently carries that ID.
        return new Object[]{root.getObjectID(id)};
    }

    protected void doWork() throws Exception {
        VisualImage changedImage = (VisualImage) getChangedObjects()[0];
        // A null new path means the after-state hasn't been captured yet, so the first call
        // records it instead of applying anything.
        if (newCachedImage == null) {
            prep();
            return;
        }
        changedImage.cache();

        changedImage.setTransientValue("cached image path", newCachedImage);
        changedImage.setTransientValue("RESAMPLED CACHED IMAGE PATH", newResampledCachedImage);
        changedImage.setBounds(newBounds);
        changedImage.setTransform(newTransform);
        changedImage.uncache();
    }

    public void prep() {
        VisualImage changedImage = (VisualImage) getChangedObjects()[0];
        changedImage.save();
        newCachedImage = changedImage.getTransientValue("cached image path");
        newResampledCachedImage = changedImage.getTransientValue("RESAMPLED CACHED IMAGE PATH");
        newBounds = changedImage.getBounds();
        newTransform = changedImage.getTransform();
    }

    protected void undoWork() throws Exception {
        VisualImage changedImage = (VisualImage) getChangedObjects()[0];
        // Before the old values are written, the shadow is invalidated and the resampled image is
        // cached.
        changedImage.cache();
        changedImage.invalidateShadow();
        changedImage.cacheResampled();
        changedImage.setTransientValue("cached image path", oldCachedImage);
        changedImage.setTransientValue("RESAMPLED CACHED IMAGE PATH", oldResampledCachedImage);
        changedImage.setBounds(oldBounds);
        changedImage.setTransform(oldTransform);
        changedImage.setTransientValue("originalFile", null, true);
        changedImage.uncache();
        if (OSTricks.usingTiger) {
            ImageUtilities.prepImageForTiger(changedImage.getBufferedImage());
        }
    }

    /**
     * Merges only when both keys are non-null and equal; the earlier action is cast without a
     * check. This action then keeps the earlier action's old bounds, transform and paths, so undo
     * goes back past both changes.
     */
    protected boolean concatenateAfter(Action earlierAction) {
        ChangeImageAction a = (ChangeImageAction) earlierAction;
        if (key == null || a.key == null) {
            return false;
        }
        if (!key.equals(a.key)) {
            return false;
        }

        oldBounds = a.oldBounds;
        oldTransform = a.oldTransform;
        oldCachedImage = a.oldCachedImage;
        oldResampledCachedImage = a.oldResampledCachedImage;
        return true;
    }
}
