/*
 * Applies an AffineTransform to VisualImages, then redraws each one so the transformed look
 * becomes its pixel data and bounds, leaving an identity transform. doWork serializes each image
 * to a file keyed by ID before changing it. undoWork restores the image from that file with
 * assign. This action never merges with other actions.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualImage;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

/**
 * An action that applies a transform to visual images and then bakes it
 * into the image data, so each image ends up with an identity transform
 * without altering its appearance.
 */

public class SetIdentityTransformAction extends Action
{
    /**
     * Maps a member ID, as a Long, to the file written by writeObject; each doWork overwrites the
     * entry for that ID.
     */
    Hashtable table = new Hashtable();

    AffineTransform t;

    public SetIdentityTransformAction(DocumentEditor docEditor, Object[] selection, AffineTransform t) throws LockedException
    {
        super(docEditor, isolateVisualImages(selection));
        this.t = t;
    }

    public SetIdentityTransformAction(DocumentEditor docEditor, Object[] obj) throws LockedException
    {
        // With an identity transform, image.transform changes nothing, so the later steps only
        // bake the image's existing transform into its pixels.
        this(docEditor, obj, new AffineTransform());
    }

    public boolean concatenateAfter(Action a)
    {
        return false;
    }

    public void doWork()
    {
        Object[] obj = getChangedObjects();
        for (int i = 0; i < obj.length; i++)
        {
            VisualImage image = (VisualImage) obj[i];
            table.put(new Long(image.getID()), writeObject(image));

            image.transform(t);

            // The rendering and bounds are taken after image.transform(t), so they reflect the
            // combined transform. The transform is then reset and replaced by that bitmap and
            // rectangle.
            BufferedImage bi = MiscAWT.paint(new Object[] { image }, null, false, false, false, true);
            Rectangle2D bounds = MiscAWT.getBounds(new Object[] { image }, false);

            image.setTransform(new AffineTransform());
            image.setBounds(bounds);
            image.setBufferedImage(bi);
        }
    }

    public void undoWork()
    {
        Object[] obj = getChangedObjects();
        for (int i = 0; i < obj.length; i++)
        {
            VisualImage image = (VisualImage) obj[i];

            File file = (File) table.get(new Long(image.getID()));
            image.assign(readObject(file));
        }
    }

    /**
     * Two passes select the VisualImages in their original order. The array created is a
     * VisualImage[], though the return type is declared as Object[].
     */
    public static Object[] isolateVisualImages(Object[] obj)
    {
        int count = 0;
        for (int i = 0; i < obj.length; i++)
            if (obj[i] instanceof VisualImage)
                count++;

        VisualImage[] images = new VisualImage[count];

        count = 0;
        for (int i = 0; i < obj.length; i++)
            if (obj[i] instanceof VisualImage)
                images[count++] = (VisualImage) obj[i];

        return images;
    }
}
