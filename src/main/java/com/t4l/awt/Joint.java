package com.t4l.awt;

import java.io.Serializable;

/**
  * <pre>
  * A class that represents the connection between bezier curves.
  * </pre>
  */
public class Joint implements Serializable {
    private static final long serialVersionUID = -957195239775490734L;

    final public int type;

    // The constants that indicate node types.
    /**
      * <pre>
      * A joint type with no slope on any side.
      * The path approaches from and leaves in directions perpendicular to the flat part of the joint.
      * 
      * |--------\
      *         |
      *         \----
      * </pre>
      */
    public static final int TYPE_SHARP = 0;

    /**
      * <pre>
      * A joint type with smooth slope.
      * The path approaches from and leaves in directions parallel to the direction of the slope.
      * 
      * |---\
      *      \--
      * </pre>
      */
    public static final int TYPE_SMOOTH = 1;

    /**
      * <pre>
      * A joint type with different slope on each side.
      * The path approaches from and leaves in directions parallel to the direction of the slope
      * on both sides of the joint.
      * 
      *     /
      * \--
      * </pre>
      */
    public static final int TYPE_ANGLED = 2;

    /**
      * Tolerance used when comparing slope values; differences up to this amount are treated as equal.
      */
    public static float TEST_ACCURACY = 0.01f;

    /**
      * The difference in horizontal position between the joint and the point where the
      * curve approaching this node comes from.
      */
    final public float dx1;

    /**
      * The difference in vertical position between the joint and the point where the
      * curve approaching this node comes from.
      */
    final public float dy1;

    /**
      * The difference in horizontal position between the joint and the point where the
      * curve leaving this node goes to.
      */
    final public float dx2;

    /**
      * The difference in vertical position between the joint and the point where the
      * curve leaving this node goes to.
      */
    final public float dy2;

    /**
      * Returns true if the slopes on both sides of this joint are nearly equal.
      */
    public boolean isSmooth() {
        if(Math.abs(dx1 - dx2) > TEST_ACCURACY) { return false; }

        if(Math.abs(dy1 - dy2) > TEST_ACCURACY) { return false; }

        return true;
    }

    /**
      * Returns true if all slope values of this joint are nearly zero.
      */
    public boolean isSharp() {
        if(Math.abs(dx1) > TEST_ACCURACY) { return false; }

        if(Math.abs(dx2) > TEST_ACCURACY) { return false; }

        if(Math.abs(dy1) > TEST_ACCURACY) { return false; }

        if(Math.abs(dy2) > TEST_ACCURACY) { return false; }

        return true;
    }

    /**
      * Convert the Joint data to text.
      */
    public String toString() {
        String s = new StringBuffer("[").append(dx1).append("][").append(dy1).append("][").append(dx2).append("][").append(dy2).append("]").toString();

        // Any type other than sharp or smooth prints as angled; the constructors allow only these
        // three values.
        if(type == TYPE_SHARP) {
            s = new StringBuffer(String.valueOf(s)).append("[sharp]").toString();
        } else if(type == TYPE_SMOOTH) {
            s = new StringBuffer(String.valueOf(s)).append("[smooth]").toString();
        } else {
            s = new StringBuffer(String.valueOf(s)).append("[angled]").toString();
        }

        return s;
    }

    /** Flip this joint horizontally. */
    public Joint flipHorizontal() {
        // Negates only the horizontal offsets and keeps the type; a sharp joint stays sharp
        // because its offsets are near zero.
        return new Joint(-dx1, dy1, -dx2, dy2, type);
    }

    /** Flip this joint vertically. */
    public Joint flipVertical() {
        return new Joint(dx1, -dy1, dx2, -dy2, type);
    }

    /** Get the type of this joint.  Use the {@link #TYPE_SHARP TYPE} constants to determine the type. */
    public int getType() {
        return type;
    }

    public Joint() {
        this(0f, 0f, 0f, 0f);
    }

    public Object clone() {
        return new Joint(this);
    }

    public Joint(Joint j) {
        dx1 = j.dx1;
        dx2 = j.dx2;
        dy1 = j.dy1;
        dy2 = j.dy2;
        type = j.type;
    }

    public Joint(Joint j, int type) {
        this(j.dx1, j.dy1, j.dx2, j.dy2, type);
    }

    /**
      * @param type Use the TYPE_X constants to choose the type of the joint.
      */
    public Joint(float x1, float y1, int type) {
        // Both sides get the same offsets, so the smooth check passes for any input, and the sharp
        // check passes only when both values are below TEST_ACCURACY.
        this(x1, y1, x1, y1, type);
    }

    public Joint(float x1, float y1, float x2, float y2) {
        this(x1, y1, x2, y2, getType(x1, y1, x2, y2));
    }

    /**
     * Chooses the type from the offsets: sharp if all four are within TEST_ACCURACY of zero, else
     * smooth if both sides nearly match, else angled. Sharp is tested first because an all-zero
     * joint would also pass the smooth test.
     */
    private static final int getType(float x1, float y1, float x2, float y2) {
        if(Math.abs(x1) < TEST_ACCURACY && Math.abs(x2) < TEST_ACCURACY && Math.abs(y1) < TEST_ACCURACY && Math.abs(y2) < TEST_ACCURACY) {
            return TYPE_SHARP;
        } else if(Math.abs(x1 - x2) < TEST_ACCURACY && Math.abs(y1 - y2) < TEST_ACCURACY) {
            return TYPE_SMOOTH;
        } else {
            return TYPE_ANGLED;
        }
    }

    public Joint(float x1, float y1, float x2, float y2, int type) {
        dx1 = x1;
        dy1 = y1;
        dx2 = x2;
        dy2 = y2;

        // Rejects any type value other than the three constants before the type-specific offset
        // checks run.
        if(type != TYPE_ANGLED && type != TYPE_SMOOTH && type != TYPE_SHARP) { throw new IllegalArgumentException("The type must be one of the three com.t4l.awt.Joint constants: SMOOTH, SHARP or ANGLED."); }

        this.type = type;

        if(type == TYPE_SHARP) {
            // Only an upper bound is checked here, not Math.abs, so a sharp joint with large
            // negative offsets such as dx1 = -5 is accepted, while getType would call it angled.
            if(x1 < TEST_ACCURACY && y1 < TEST_ACCURACY && x2 < TEST_ACCURACY && y2 < TEST_ACCURACY) {
            } else {
                throw new IllegalArgumentException(new StringBuffer("To construct a sharp node, all the slope information needs to be near zero.  dx1: ").append(dx1).append(" dy1: ").append(dy1).append(" dx2: ").append(dx2).append(" dy2: ").append(dy2).toString());
            }
        } else if(type == TYPE_SMOOTH) {
            // Uses strict "<" while isSmooth uses ">" to reject, so a difference of exactly
            // TEST_ACCURACY passes isSmooth but fails here.
            if(Math.abs(x1 - x2) < TEST_ACCURACY && Math.abs(y1 - y2) < TEST_ACCURACY) {
            } else {
                throw new IllegalArgumentException(new StringBuffer("To construct a smooth node, the dx and dy of each side must be nearly equal.  dx1: ").append(dx1).append(" dy1: ").append(dy1).append(" dx2: ").append(dx2).append(" dy2: ").append(dy2).toString());
            }
        }
    }

    /**
     * Compares only the offsets within TEST_ACCURACY and ignores type.
     */
    public boolean equals(float dx1, float dy1, float dx2, float dy2) {
        if(Math.abs(this.dx1 - dx1) > TEST_ACCURACY) { return false; }

        if(Math.abs(this.dy1 - dy1) > TEST_ACCURACY) { return false; }

        if(Math.abs(this.dx2 - dx2) > TEST_ACCURACY) { return false; }

        if(Math.abs(this.dy2 - dy2) > TEST_ACCURACY) { return false; }

        return true;
    }

    /**
     * Compares type exactly and offsets within TEST_ACCURACY. hashCode is not overridden here, so
     * joints this method calls equal may hash differently.
     */
    public boolean equals(Object obj) {
        if(obj == this) { return true; }

        if(obj instanceof Joint) {
            Joint j = (Joint)obj;

            if(type != j.type) { return false; }

            if(Math.abs(j.dx1 - dx1) > TEST_ACCURACY) { return false; }

            if(Math.abs(j.dy1 - dy1) > TEST_ACCURACY) { return false; }

            if(Math.abs(j.dx2 - dx2) > TEST_ACCURACY) { return false; }

            if(Math.abs(j.dy2 - dy2) > TEST_ACCURACY) { return false; }

            return true;
        }

        return false;
    }

    /**
     * Linear blend of each offset: progress 0 gives a, progress 1 gives b, 0.25 with a.dx1 = 4 and
     * b.dx1 = 8 gives 5. The type is recomputed from the blended values and not taken from either
     * input.
     */
    public static Joint blendJoints(Joint a, Joint b, float progress) {
        float dx1 = a.dx1 * (1.0f - progress) + b.dx1 * progress;
        float dy1 = a.dy1 * (1.0f - progress) + b.dy1 * progress;
        float dx2 = a.dx2 * (1.0f - progress) + b.dx2 * progress;
        float dy2 = a.dy2 * (1.0f - progress) + b.dy2 * progress;

        return new Joint(dx1, dy1, dx2, dy2);
    }
}
