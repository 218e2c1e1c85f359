/*
 * Lets a whole Composition act as one layer of a parent LayerComposition, with bounds set to the
 * composition's size at the origin and painting passed straight to the composition.
 */
package com.sun.glf;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class CompositionProxyLayer extends Layer {
    
    private Rectangle2D bounds;
    private Composition cmp;
    
    public CompositionProxyLayer(LayerComposition parent,
				 Composition cmp, Position position) {
        super(parent);
        this.cmp = cmp;
        Dimension size = cmp.getSize();
        bounds = new Rectangle(0, 0, size.width, size.height);
        // A null position leaves the default transform; otherwise the position places these bounds
        // within the parent's bounds.
        if(position != null) {
            setTransform(position.getTransform(bounds, 
                                             parent.getBounds()));
        }
    }

    public Rectangle2D getBounds() {
        return bounds;
    }
    
    public void paint(Graphics2D g) {
        cmp.paint(g);
    }
    
}
