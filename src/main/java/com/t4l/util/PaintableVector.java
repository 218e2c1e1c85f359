/*
 * Holds the given objects as a `Vector` and also acts as one `Paintable` chosen from the leading
 * object. A canvas group contributes its first canvas, and a canvas contributes itself. A member
 * contributes the contents members that share its canvas or have no canvas. One such member is
 * painted directly; several are cloned onto a new white 1000x1000 canvas and grouped. Width,
 * height and painting all delegate to that chosen paintable.
 */
package com.t4l.util;

import com.t4l.awt.Paintable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

public class PaintableVector extends Vector implements Paintable {
    
    public PaintableVector(Object[] contents, Object leading) {
        for(int i = 0; i < contents.length; i++) add(contents[i]);
        if(leading instanceof VisualCanvasGroup) 
            paintable = ((VisualCanvasGroup)leading).getCanvas(0);
        else if(leading instanceof VisualCanvas)
            paintable = (VisualCanvas)leading;
        else if(leading instanceof VisualMember) {
            Vector list = new Vector();
            VisualMember m = (VisualMember)leading;
            VisualCanvas parent = m.getCanvas();
            for(int i = 0; i < contents.length; i++) {
                if(!(contents[i] instanceof VisualMember)) continue;
                VisualCanvas c2 = ((VisualMember)contents[i]).getCanvas();
                // Keeps a content member when it is on the leading member's canvas, when the
                // leading member has no canvas, or when the content member itself has no canvas.
                if( c2 == parent ||                  //it's the same canvas
                    parent == null   ||              //no parent canvas
                    c2 == null)                      //one isn't in a canvas
                        list.add(contents[i]);
            }
            // The leading object is only a selector; it counts toward this list only if it also
            // appears in the contents.
            if(list.size() == 0) 
                throw new IllegalArgumentException();
            if(list.size() == 1)
                paintable = (Paintable)list.get(0);
            else {
                VisualMember[] array = (VisualMember[])list.toArray(new VisualMember[list.size()]);
                VisualCanvas c = new VisualCanvas(Color.white, 1000, 1000);
                for(int i = 0; i < array.length;i ++) { 
                    // The clones, not the originals, are added to the new canvas and then grouped.
                    array[i] = (VisualMember)array[i].clone();
                    c.add(array[i], false);
                }
                VisualGroup g = VisualGroup.createGroup(array);
                paintable = g;
            }
        }
        // Reached when the leading object is none of the three visual types, because `paintable`
        // is then still unset.
        if(paintable == null) throw new NullPointerException("Nothing in this array was paintable.");
    }
    
    /**
     * Because it is transient, `paintable` is not serialized with the vector contents, so a
     * deserialized instance has it as null.
     */
    transient Paintable paintable;
    public int getWidth() {return paintable.getWidth();}
    public int getHeight() {return paintable.getHeight();}
    
    public void paint(Graphics g, boolean useChildren) {
        // The `useChildren` argument is ignored; the delegate is always asked to paint with
        // children.
        paintable.paint(g, true);
    }
}
