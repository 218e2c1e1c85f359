/*
 * Forwards image checkouts and checkins to the shared pool in ImageUtilities, and each direction
 * can be switched off; while suspended, checkins go to the inherited ImageFactory handling
 * instead.
 */
package com.t4l.image;

import java.awt.image.BufferedImage;

/**
 * Extends ImageFactory to delegate check-ins and check-outs to ImageUtilities, either of which can be disabled.
 *
 */
public class DelegateImageFactory extends ImageFactory {
	boolean checkinEnabled = true,checkoutEnabled = true;

    public DelegateImageFactory() {
    }
    
    /**
     * Sets both checkin and checkout together; the no-argument constructor leaves both enabled.
     */
    public DelegateImageFactory(boolean activate) {
        checkinEnabled = activate; checkoutEnabled = activate;
    }

    public void setCheckinEnabled(boolean enabled) {
    	checkinEnabled = enabled;
    }

    public void setCheckoutEnabled(boolean enabled) {
    	checkoutEnabled = enabled;
    }

    public void checkinImage(java.awt.image.BufferedImage image) {
    	// With checkin disabled, the image is simply dropped, not pooled.
    	if (!checkinEnabled) return;
    	if (isSuspended()) super.checkinImage(image);
    	else ImageUtilities.checkinImage(image);
    }
    
    public BufferedImage checkoutImage(int width, int height, int type, boolean clear) {
    	// With checkout disabled, every request gets a freshly created image rather than a pooled
    	// one.
    	if (!checkoutEnabled) return ImageUtilities.createBufferedImage(width,height,type,true);
    	return ImageUtilities.checkoutImage(width,height,type,clear);
    }
    
    public java.awt.image.BufferedImage checkoutImage(int width, int height, int type) {
    	if (!checkoutEnabled) return ImageUtilities.createBufferedImage(width,height,type,true);
    	return ImageUtilities.checkoutImage(width,height,type);
    }
    
    public java.awt.image.BufferedImage checkoutImage(int width, int height) {
    	// The disabled path uses TYPE_INT_ARGB when no type is given.
    	if (!checkoutEnabled) return ImageUtilities.createBufferedImage(width,height,java.awt.image.BufferedImage.TYPE_INT_ARGB,true);
    	return ImageUtilities.checkoutImage(width,height);
    }

}
