/*
 * Stipple filter fixed to PATTERN_SCRIBBLE, with its own name and no editor: getEditor returns
 * null and setEditor ignores its argument.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;

/**
 * A Scribble filter. 
 */
public class Scribble extends Stipple {
    public Scribble() { pattern = Stipple.PATTERN_SCRIBBLE;}
    
    public String getName() {
        return "fxScribble";
    }
    
    public ImageFilterEditor getEditor() {
        return null;
    }

    public void setEditor(ImageFilterEditor editor) {}
}
