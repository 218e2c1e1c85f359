/*
 * Positions each child of a container at its preferred size. All children share one horizontal
 * fraction of the free width. Each child's vertical position is its VerticalConstraint alignment,
 * scaled between the smallest and largest alignment among the children. Constraints are stored as
 * Entry pairs through addLayoutComponent(Component,Object), and layoutContainer reads them back
 * through getConstraints, so every child must be registered that way before layout or
 * layoutContainer throws. All three size queries return the single Dimension given to the
 * constructor.
 */
package com.t4l.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.Vector;

/**
 * A layout manager that creates a rectangular area and stacks components from
 * top to bottom.  The horizontal alignment is shared by all components; constraint
 * objects determine the relative vertical alignment of the individual components
 * in the layout.
 */

public class VerticalLayout implements LayoutManager2 {
    /**
     * Returned as the minimum, preferred and maximum size alike, so the container asks for this
     * exact size whatever its children need.
     */
    Dimension preferredSize;
    /**
     * Fraction of the spare width placed to the left of each child: 0 puts children at the left
     * edge, 0.5 centres them, and 1 puts them flush right.
     */
    float horizontalAlignment;
    /**
     * Holds Entry objects and stays null until the first addLayoutComponent call creates it.
     */
    Vector list;

    public VerticalLayout(Dimension preferredSize, float horizontalAlignment) {
        this.preferredSize = preferredSize;
        this.horizontalAlignment = horizontalAlignment;
    }

    //this class holds the component and its constraints.
    class Entry {
        Component component;
        Object constraints;

        public Entry(Component c, Object cons) {
            if (c == null)
                throw new IllegalArgumentException();
            if (cons == null)
                throw new IllegalArgumentException();
            component = c;
            constraints = cons;
        }

        /**
         * Matches by identity or equals. A match returns the stored constraints, which the
         * constructor guarantees are non-null, so null can only mean "no match".
         */
        public Object matches(Object obj) {
            if (component == obj || component.equals(obj))
                return constraints;
            return null;
        }
    }
    /**
     * An already registered component gets its constraints replaced instead of a second entry, so
     * each component appears at most once.
     */
    public void addLayoutComponent(Component c, Object constraints) {
        if (list == null)
            list = new Vector();
        for (int i = 0; i < list.size(); i++) {
            Entry e = (Entry) list.get(i);
            if (e.matches(c) != null) {
                e.constraints = constraints;
                return;
            }
        }
        list.add(new Entry(c, constraints));
    }

    /**
     * The X alignment is fixed at 0 and the Y alignment at 0.5, whatever horizontalAlignment or
     * the constraints hold.
     */
    public float getLayoutAlignmentX(Container target) {
        return 0;
    }

    public float getLayoutAlignmentY(Container target) {
        return .5f;
    }

    public void invalidateLayout(Container target) {
    }

    public Dimension maximumLayoutSize(Container target) {
        return preferredSize;
    }

    public Dimension minimumLayoutSize(Container target) {
        return preferredSize;
    }

    public Dimension preferredLayoutSize(Container target) {
        return preferredSize;
    }

    public void removeLayoutComponent(Component c) {
        if (list == null)
            return;
        for (int i = 0; i < list.size(); i++) {
            Object obj = ( (Entry) list.get(i)).matches(c);
            if (obj != null) {
                list.remove(i);
                return;
            }
        }
    }

    /**
     * Always throws, because a name string carries no VerticalConstraint and layoutContainer
     * cannot place a child without one.
     */
    public void addLayoutComponent(String name, Component c) {
        throw new RuntimeException("Do not use addLayoutComponent(String,Component) " +
                                   "to add objects to a VerticalLayout.  Instead use " +
                                   "addLayoutObject(Component,VerticalConstraint).");
    }

    /**
     * Works in two passes. The first checks every child's constraint and finds the alignment
     * range, and the second sizes and places each child within that range.
     */
    public void layoutContainer(Container target) {
        //find the range of alignments
        float min = 0.0f;
        float max = 0.0f;
        // Seeds min and max from the first child, so the range is not pulled toward the 0.0
        // starting values.
        boolean started = false;
        for (int i = 0; i < target.getComponentCount(); i++) {
            Component c = target.getComponent(i);
            Object constraints = getConstraints(c);
            if (constraints == null)
                throw new RuntimeException("Illegal attempt to layout a container with a " +
                                           "VerticalLayout: there was at least one object " +
                                           "without a valid constraint: " + c);
            if (!(constraints instanceof VerticalConstraint))
                throw new RuntimeException("Illegal attempt to layout a container with a " +
                                           "VerticalLayout: there was at least one object " +
                                           "with a constraint of type \"" +
                                           constraints.getClass().getName() + "\".  The " +
                                           "constraints in a VerticalLayout must be of type " +
                                           "\"com.t4.awt.VerticalConstraint\".");
            VerticalConstraint v = (VerticalConstraint) constraints;
            if (started) {
                min = Math.min(min, v.alignment);
                max = Math.max(max, v.alignment);
            } else {
                started = true;
                min = max = v.alignment;
            }
        }

        int h = target.getHeight();
        int w = target.getWidth();
        for (int i = 0; i < target.getComponentCount(); i++) {
            Component c = target.getComponent(i);
            VerticalConstraint v = (VerticalConstraint) getConstraints(c);
            // Maps the alignment onto 0..1 within the range. For example, alignments 0.2, 0.6 and
            // 1.0 give f = 0, 0.5 and 1. If every alignment is equal, or there is a single child,
            // this computes 0/0 = NaN, and the int cast below turns NaN into 0, so the children
            // sit at the top.
            float f = (v.alignment - min) / (max - min);
            Dimension d = c.getPreferredSize();
            c.setSize(d);
            // Spreads f over the spare height. For example, h = 200, a child 40 high and f = 0.5
            // give y = (int)(0.5 * 160) = 80. A child taller than the container gets a negative y.
            int y = (int) (f * (h - d.height));
            // Uses the same scheme horizontally. For example, w = 300, a child 100 wide and an
            // alignment of 0.5 give x = 100.
            int x = (int) (horizontalAlignment * (w - d.width));

            c.setLocation(x, y);
        }
    }

    /**
     * Returns the stored constraints by a linear search, or null for an unregistered component,
     * which layoutContainer reports as an error.
     */
    protected Object getConstraints(Component c) {
        for (int i = 0; i < list.size(); i++) {
            Object obj = ( (Entry) list.get(i)).matches(c);
            if (obj != null) {
                return obj;
            }
        }
        return null;
    }
}
