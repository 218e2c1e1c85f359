/*
 * Holds a snapshot of drop-shadow settings (alpha, diffusion, color, angle, offset and an on flag)
 * and moves them between HasDropShadow objects. A state can be copied from another state, read
 * from a HasDropShadow, or built from values, and set writes it back onto a HasDropShadow. The
 * static copyState methods copy a master's settings straight onto targets without a state object.
 * equals compares the float fields with a small tolerance.
 */
package com.t4l.awt;

import java.awt.Color;

public class DropShadowState {
    float transparency;
    float diffusion;
    Color color;
    float angle;
    float displacement;
    boolean active;


    /**
     * The active flag is left out of the text.
     */
    public String toString() {
        return new StringBuffer("DropShadowState[transparency=").append(transparency).append(", diffusion=").append(diffusion).append(", color=").append(color).append(", angle=").append(angle).append(", displacement=").append(displacement).append("]").toString();
    }


    /**
     * Copies every field; the Color reference is shared rather than duplicated.
     */
    public DropShadowState(DropShadowState in) {
        this.transparency = in.transparency;
        this.diffusion = in.diffusion;
        this.color = in.color;
        this.angle = in.angle;
        this.displacement = in.displacement;
        this.active = in.active;
    }

    /**
     * @return Returns whether the shadow is active.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return Returns the alpha.
     */
    public float getTransparency() {
        return transparency;
    }

    /**
     * @return Returns the shadow color.
     */
    public Color getColor() {
        return color;
    }

    /**
     * @return Returns the diffusion.
     */
    public float getDiffusion() {
        return diffusion;
    }

    /**
     * @return Returns the angle.
     */
    public float getAngle() {
        return angle;
    }

    /**
     * @return Returns the offset.
     */
    public float getDisplacement() {
        return displacement;
    }

    /**
        Clone this state
    */
    public Object clone() {
        return new DropShadowState(this);
    }

    /**
     * Reads each setting through the getters once; alpha becomes transparency, theta becomes
     * angle, and offset becomes displacement.
     */
    public DropShadowState(HasDropShadow sdc) {
        this.transparency = sdc.getShadowAlpha();
        this.diffusion = sdc.getShadowDiffusion();
        this.color = sdc.getShadowColor();
        this.angle = sdc.getShadowTheta();
        this.displacement = sdc.getShadowOffset();
        this.active = sdc.isShadowActive();
    }

    public DropShadowState(float transparency,
                           float diffusion,
                           Color color,
                           float angle,
                           float displacement,
                           boolean active) {
        super();
        this.transparency = transparency;
        this.diffusion = diffusion;
        this.color = color;
        this.angle = angle;
        this.displacement = displacement;
        this.active = active;
    }

    public boolean equals(Object obj) {

        // A HasDropShadow argument is first turned into a state and compared the other way round,
        // so a state can equal the component it was read from.
        if (obj instanceof HasDropShadow) {
            DropShadowState dss = new DropShadowState((HasDropShadow) obj);
            return dss.equals(this);
        }

        if (obj == this) return true;
        if (obj instanceof DropShadowState == false) return false;

        DropShadowState dss = (DropShadowState) obj;
        // Float fields match when they differ by at most 0.0001, so transparencies 0.5 and 0.50005
        // count as equal while 0.5 and 0.5002 do not.
        if (Math.abs(dss.transparency - this.transparency) > .0001) return false;
        if (Math.abs(dss.diffusion - this.diffusion) > .0001) return false;
        if (Math.abs(dss.displacement - this.displacement) > .0001) return false;
        if (Math.abs(dss.angle - this.angle) > .0001) return false;
        // Throws NullPointerException if this state's color is null.
        if (this.color.equals(dss.color) == false) return false;
        if (this.active != dss.active) return false;
        return true;
    }

    public static void copyState(HasDropShadow master,
                                 HasDropShadow[] targets) {
        // The master is read once before the loop, so every target receives the same values even
        // if one of the targets is the master itself.
        float transparency = master.getShadowAlpha();
        float diffusion = master.getShadowDiffusion();
        Color color = master.getShadowColor();
        float angle = master.getShadowTheta();
        float displacement = master.getShadowOffset();
        boolean active = master.isShadowActive();

        for (int i = 0; i < targets.length; i++) {
            targets[i].setShadowAlpha(transparency);
            targets[i].setShadowDiffusion(diffusion);
            targets[i].setShadowColor(color);
            targets[i].setShadowTheta(angle);
            targets[i].setShadowOffset(displacement);
            targets[i].setShadowActive(active);
        }
    }

    public static void copyState(HasDropShadow master,
                                 HasDropShadow target) {
        copyState(master, new HasDropShadow[]{target});
    }

    /**
     * Writes all six settings onto the given object; the state itself is not changed, so it can be
     * applied to several objects.
     */
    public void set(HasDropShadow hds) {
        hds.setShadowAlpha(transparency);
        hds.setShadowColor(color);
        hds.setShadowDiffusion(diffusion);
        hds.setShadowTheta(angle);
        hds.setShadowOffset(displacement);
        hds.setShadowActive(active);
    }
}
