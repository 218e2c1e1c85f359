package com.t4l.image.editors;

import com.t4l.awt.ColorTree;
import com.t4l.awt.Paintable;
import com.t4l.image.ImageToolkit;
import com.t4l.util.Strings;

import java.beans.PropertyChangeListener;

/**
 * A class implementing this interface is used to get user input concerning the
 * export of images.
 */
public interface ImageToolkitEditor extends Cloneable {

    static public final Strings strings = new Strings(
            "com.t4l.image.editors.resources.messages");

    public static final String TIFF_RESOLUTION_UNITS = "editor.tiff.resolution.units";

    /**
     * Complexity levels passed to setLevel; LEVEL_LOW makes the JPEG and GIF editors try a shorter
     * description first.
     */
    public static final int LEVEL_NORMAL = 0;
    public static final int LEVEL_NORMAL_RASTER = 1;
    public static final int LEVEL_LOW = 2;

    /** The title to use in selections of the export format */
    String getTitle();

    /** The text to use in tooltips or similar descriptions */
    String getDescription();

    /** The associated toolkit of the editor */
    void setToolkit(ImageToolkit toolkit);

    /**
     * May differ per editor, since some subclasses keep their own toolkit field.
     */
    ImageToolkit getToolkit();

    /** Return settings as Object. */
    public Object getSettings();

    /** Allows to capture change events from the panel */
    public void addPropertyChangeListener(PropertyChangeListener pcl);

    /** All changes made to the Editor controls should be forwarded */
    public void fireListeners(Object source);

    /** Adjust visibility of the preview image display control */
    public void setPreviewMode(boolean enable);

    /** For the editor to query of the transfer contents */
    public void setPaintable(Paintable paintable);

    /** For the editor to query of the transfer color tree colors to GIF part */
    public void setColorTree(ColorTree tree);

    /** Is this editor's encoder the preferred one? */
    public boolean preferredEncoder();

    /** Estimate of the file size. */
    public int calculateFileSize();

    /** Returns true if preview is exactly the same as the saved file. */
    public boolean previewSameAsSource();

    /** Set complexity level */
    public void setLevel(int level);

    /** Is this component of this complexity */
    public boolean supportsLevel(int level);

}
