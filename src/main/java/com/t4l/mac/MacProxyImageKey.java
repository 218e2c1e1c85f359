package com.t4l.mac;

import java.awt.Paint;
import java.awt.Rectangle;

/**
 * Internal class used as a hash key for looking up offscreen images
 * cached during Mac 1.4 printing.
 */
class MacProxyImageKey {

    Paint paint;
    Rectangle bounds;

    public MacProxyImageKey(Paint p, Rectangle shapeBounds) {
        this.paint = p;
        this.bounds = shapeBounds;
    }

    public String toString() {
        return new StringBuffer("MacProxyImageKey[b=").append(bounds).append(" p=").append(paint).append("]").toString();
    }

    public int hashCode() {
        // Hashes on the bounds only; keys with equal bounds and different paints share a bucket
        // and are told apart by equals.
        return bounds.hashCode();
    }

    public boolean equals(Object obj) {
        // assumes Paint properly implements equals() method.
        if (!(obj instanceof MacProxyImageKey)) {
            return false;
        }
        MacProxyImageKey k = (MacProxyImageKey) obj;
        // Throws NullPointerException if the other key's paint is null.
        if (!k.paint.equals(this.paint)) {
            return false;
        }
        if (!k.bounds.equals(this.bounds)) {
            return false;
        }
        return true;
    }
}
