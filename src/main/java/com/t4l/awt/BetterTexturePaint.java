/*
 * TexturePaint that always creates its contexts with the quality rendering hints from
 * VisualComponent. It reuses the previous PaintContext when the color model, device bounds, user
 * bounds, transform and hints all equal those of the last call, and otherwise asks TexturePaint
 * for a new context and records those inputs.
 */
package com.t4l.awt;

import com.t4l.visual.VisualComponent;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

public class BetterTexturePaint extends TexturePaint {
    public BetterTexturePaint(TexturePaint paint){
        this(paint.getImage(), paint.getAnchorRect());
    }
    public BetterTexturePaint(BufferedImage bi, Rectangle2D r){
        super(bi, r);
    }

    /**
     * Shared by all instances and used in place of whatever hints the caller passes.
     */
    private static RenderingHints qualityHints =
      VisualComponent.getRenderingHints(true);

    private ColorModel lastModel;
    private Rectangle lastRect1;
    private Rectangle2D lastRect2;
    private RenderingHints lastHints;
    private AffineTransform lastTransform;
    private PaintContext lastContext;
    
    public PaintContext createContext(ColorModel colorModel, Rectangle deviceBounds, Rectangle2D userBounds,
                                      AffineTransform transform, RenderingHints hints){
        // A null transform becomes the identity, so the transform comparison below has an object
        // to compare.
        if(transform == null) transform = new AffineTransform();
        // The caller's hints are discarded, so they never affect which context is returned.
        hints = qualityHints;
        // Each cached input must be non-null and equal to the new one; a first call, or any
        // difference, falls through to create a new context.
        if(lastModel != null &&
           lastModel.equals(colorModel) &&
           lastRect1 != null &&
           lastRect1.equals(deviceBounds) &&
           lastRect2 != null &&
           lastRect2.equals(userBounds) &&
           lastTransform != null &&
           lastTransform.equals(transform) &&
           lastHints != null &&
           lastHints.equals(hints))
             return lastContext;
        lastModel = colorModel;
        lastRect1 = deviceBounds;
        lastRect2 = userBounds;
        lastTransform = transform;
        lastHints = hints;
        lastContext = super.createContext(colorModel, deviceBounds,
                                          userBounds, transform, hints);
        return lastContext;

    }
    
}
