/*
 * Builds a BufferedImage on the default RGB model coerced to premultiplied alpha, with all pixels
 * cleared to zero. Once it is marked as checked out, it schedules a task that, once 30000 ms have
 * passed since construction, warns if flush was never called (when the debug image mask is set)
 * and then stops itself.
 */
package com.t4l.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/** <p> A BufferedImage backed by a premultiplied version of the default RGB color model.</p>
 */
class CoercedBufferedImage extends java.awt.image.BufferedImage {
	private static ColorModel defaultColorModel = ColorModel.getRGBdefault();
	/**
	 * coerceData converts the throwaway 1x1 raster and returns the premultiplied variant; only
	 * that returned model is kept, and every instance shares it.
	 */
	private static ColorModel coercedColorModel = defaultColorModel.coerceData(defaultColorModel.createCompatibleWritableRaster(1,1),true);
	private String construction;
    private boolean flushedOnce = false;
    private long constructedTime;
    private java.lang.Runnable runnable;

	public CoercedBufferedImage(int width,int height) {
		super(coercedColorModel,coercedColorModel.createCompatibleWritableRaster(width,height),true,new java.util.Hashtable());
        if (com.t4l.OSTricks.usingTiger) {
            ImageUtilities.prepImageForTiger(this);
        }
		// One zeroed row is written to each of the height rows, so all pixels start as 0, fully
		// transparent; the borrowed array goes back to Closet afterward.
		int[] row = com.t4l.Closet.getIntArray(width);
		java.util.Arrays.fill(row,0);
		for(int y = 0;y < height;y++) getRaster().setDataElements(0,y,width,1,row);
		com.t4l.Closet.putIntArray(row);
		// The construction stack trace is captured only while the image debug mask is on; the
		// checkout warning prints it when it is present.
		if (com.t4l.debug.Debugger.getMask(com.t4l.debug.Debugger.IMAGE_OUTPUT_MASK)) construction = com.t4l.error.ErrorManager.getStackTrace();
        constructedTime = System.currentTimeMillis();
	}
    
    public void setImageIsFromCheckOut(boolean check) {
        if (check) {
            if (runnable == null) runnable = new Runnable() {
                public void run() {
                    if (System.currentTimeMillis() - constructedTime > 30000) {
                        if (com.t4l.debug.Debugger.getMask(com.t4l.debug.Debugger.IMAGE_OUTPUT_MASK) && !flushedOnce) {
                            if (construction != null) System.err.println("An image was checked out that was never flushed.  This is the stack trace of when that image was created:\n"+construction);
                            else System.err.println("This image hasn't been checked back in, but when it was constructed the IMAGE_OUTPUT_MASK "+
                                "in the Debugger was not set to true, so the stack trace of its construction wasn't generated.");
                        }
                        com.t4l.action.ActionManager.stopRunnable(this);
                    }
                }
            };
            com.t4l.action.ActionManager.scheduleTimedRunnable(runnable,1000);
        }
        else if (runnable != null) com.t4l.action.ActionManager.stopRunnable(runnable);
    }
    
    public void flush() {
        super.flush(); flushedOnce = true;
    }
	
	/** Returns the BufferedImage.TYPE_INT_ARGB type.
	 * @return BufferedImage.TYPE_INT_ARGB
	 * @see BufferedImage#getType()
	 */
	public int getType() {
		// Reports TYPE_INT_ARGB even though the data is premultiplied.
		return java.awt.image.BufferedImage.TYPE_INT_ARGB;
	}
}
