/*
 * Keeps a pool of BufferedImages keyed by ImageUtilities.ImageKey (width, height, type), so
 * callers can check images out and back in instead of allocating new ones. Each table value is
 * either a single image or a Vector of images. A cleaner handed to ActionManager drops keys older
 * than LIFETIME. While suspend calls are outstanding, check-ins are parked on a stack and released
 * when the matching resume brings the count back to zero. Two Debugger masks can turn off pooling
 * entirely or turn on tracing of new allocations.
 */
package com.t4l.image;

import com.t4l.OSTricks;
import com.t4l.action.ActionManager;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImageFactory {
	/**
	 * Age limit in milliseconds, compared against currentTimeMillis differences. Because it is
	 * static, changing it affects every factory.
	 */
	public static long LIFETIME = 5000;
	Hashtable imageTable = new Hashtable();
	/**
	 * Counts how many times each stack-trace string has allocated a new image while tracing is on.
	 */
	private static Hashtable checkoutTraces;

	public ImageFactory() {
		// An entry's age is the time stored in its key. Hashtable.put on an equal key keeps the
		// original key object, so an entry ages from its first insertion, not from its latest
		// check-in.
		Runnable cleaner = new Runnable() {
			public void run() {
				long t = System.currentTimeMillis();
				Enumeration e = imageTable.keys();
				while (e.hasMoreElements()){
					Object key = e.nextElement();
					if (key instanceof ImageUtilities.ImageKey) {
						long storedTime = ((ImageUtilities.ImageKey)key).time;
						if (t-storedTime>LIFETIME) {
							imageTable.remove(key);
						}
					} 
				}
			}
		};
		ActionManager.scheduleTimedRunnable(cleaner,500L);
	}

	private static boolean shutdownCheckoutImage = false;
	private static boolean imageOutput = false;
	static {
		// Both flags stay false until Debugger first reports a change; after that they mirror the
		// image-output and shutdown masks.
		Debugger.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
			imageOutput = Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK);
				shutdownCheckoutImage = Debugger.getMask(Debugger.SHUTDOWN_CHECKOUT_IMAGE_MASK);
			}	
		});
	}
	public BufferedImage checkoutImage(int w, int h)
	{
		return checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, false);
	}
	public BufferedImage checkoutImage(int w, int h, int type)
	{
		return checkoutImage(w, h, type, false);
	}
	/**
	 * When pooling is shut down, a fresh image is returned and nothing is looked up. Otherwise the
	 * pool is tried first under the lock. creationPoint records which of the six allocation
	 * branches (0 to 5) made a new image, and stays -1 when a pooled one is reused.
	 */
	public BufferedImage checkoutImage(int w, int h, int type, boolean clear)
	{
		if (shutdownCheckoutImage) {
			return ImageUtilities.createBufferedImage(w,h,type,true);
		}
		ImageUtilities.ImageKey key = new ImageUtilities.ImageKey(w,h,type);
		synchronized (this) {
			BufferedImage ret = null;
			Object obj = imageTable.get(key);

			int creationPoint = -1;

			if (obj == null) {
				// Allocation order: with no compatible-image table, or no transparency entry for
				// this type, a plain buffered image is made; otherwise a device-compatible image
				// is made with the stored transparency.
				if (ImageUtilities.compatibleImageTable == null) {
					creationPoint = 0;
					ret = ImageUtilities.createBufferedImage(w,h,type,true);
				} else {
					Integer transparencyValue = (Integer)ImageUtilities.compatibleImageTable.get(new Integer(type));
					if (transparencyValue==null) {
						ret = ImageUtilities.createBufferedImage(w,h,type,true);
						creationPoint = 1;
					}
					if (ret==null) {
						creationPoint = 2;
						ret = ImageUtilities.gc.createCompatibleImage(w,h,transparencyValue.intValue());
					}
				}
			}

			// A lone pooled image is taken by removing its whole key.
			if (ret==null && obj instanceof BufferedImage) {
				ret = (BufferedImage)obj;
				imageTable.remove(key);
			} else if (obj instanceof Vector) {
				Vector c = (Vector)obj;
				// An emptied Vector stays in the table, so later requests for this size reach this
				// branch and allocate.
				if (c.size()==0) {
					if (ImageUtilities.compatibleImageTable == null) {
						creationPoint = 3;
						ret = ImageUtilities.createBufferedImage(w,h,type,true);
					} else {
						Integer transparencyValue = (Integer)ImageUtilities.compatibleImageTable.get(new Integer(type));
						if (ret==null && transparencyValue==null) {
							creationPoint = 4;
							ret = ImageUtilities.createBufferedImage(w,h,type,true);
						}
						if (ret==null) {
							ret = ImageUtilities.gc.createCompatibleImage(w,h,transparencyValue.intValue());
							creationPoint = 5;
						}
					}

				}
				// Index 0 holds the earliest image checked in among those still pooled.
				if (ret==null)
					ret = (BufferedImage)c.remove(0);
			}

			if (OSTricks.usingTiger) {
				ImageUtilities.prepImageForTiger(ret);
			}
			// The Clear composite sets every pixel's color and alpha to zero, so the caller gets a
			// blank image whether it was pooled or new.
			if (ret!=null && clear) {
				Graphics2D g = ret.createGraphics();
				g.setComposite(AlphaComposite.Clear);
				g.fill(new Rectangle(0,0,ret.getWidth(),ret.getHeight()));
				g.dispose();
			}
			if (OSTricks.usingTiger) {
				ImageUtilities.prepImageForTiger(ret);
			}

			// Only newly allocated images are traced. A trace's count rises to 20, and the next
			// occurrence prints it to standard error and removes it, so a repeating caller is
			// reported on every 21st allocation.
			if (creationPoint!=-1 && imageOutput) {
				if (checkoutTraces==null)
					checkoutTraces = new Hashtable();
				System.out.println("\t...checkoutImage called at point "+creationPoint+" for "+w+"x"+h+" type="+type);
				String s = ErrorManager.getStackTrace();
				Integer i = (Integer)checkoutTraces.get(s);
				if (i!=null && i.intValue()>=20) {
					System.err.println("This stack trace has occurred 20 times now:\n"+s);
					checkoutTraces.remove(s);
				} else {
					int k = 0;
					if (i!=null)
						k=i.intValue();
					checkoutTraces.put(s,new Integer(k+1));
				}
			}
			return ret;
		}
	}


	private int ctr;
	private Stack suspendedImages;
	/**
	 * Calls nest: each suspend must be matched by a resume before parked images return to the
	 * pool.
	 */
	public void suspend() {
		if (suspendedImages==null)
			suspendedImages = new Stack();
		ctr++;
	}
	public void resume() {
		// The count is clamped at zero. When it reaches zero, ctr is already 0, so each popped
		// image goes through checkinImage straight into the pool rather than back onto the stack.
		ctr--;
		if (ctr<0)
			ctr=0;
		if (ctr==0) {
			while (suspendedImages.size()>0) {
				checkinImage((BufferedImage)suspendedImages.pop());
			}
		}
	}
	public boolean isSuspended() {
		if (ctr>0)
			return true;
		return false;
	}

	
	static Color blankColor = new Color(0,0,0,0);
	/**
	 * A null image is ignored. Parking happens before the shutdown check, so suspended images are
	 * held even with pooling off and are dropped only when resume checks them in again.
	 */
	public void checkinImage(BufferedImage image) {
		if (image==null)
			return;

		if (OSTricks.usingTiger) {
			Graphics2D g = image.createGraphics();
			g.clip(new Rectangle(0,0,image.getWidth(),image.getHeight()));
			g.setColor(blankColor);
			g.fillRect(0,0,image.getWidth(),image.getHeight());
			g.dispose();
		}
		
		image.flush();

		if (ctr>0) {
			suspendedImages.push(image);
			return;
		}
		
		if (shutdownCheckoutImage)
			return;

		ImageUtilities.ImageKey key = new ImageUtilities.ImageKey(image);
		synchronized (this) {
			Object obj = imageTable.get(key);
			if (obj == null) {
				imageTable.put(key,image);
			} else {
				Vector v;
				// The table turns a single entry into a Vector when a second image with the same
				// key arrives. Checking in an image that is already pooled, by identity here or by
				// Vector.contains below, prints a stack trace and does not store a second copy.
				if (obj instanceof BufferedImage) {
					v = new Vector();
					if (obj==image) {
						Thread.dumpStack();
					} else v.add(obj);
					v.add(image);
				} else {
					v = (Vector)obj;
					if (!v.contains(image)) {
						v.add(image);
					} else {
						Thread.dumpStack();
					}
				}
				imageTable.put(key,v);
			}
		}
	}

}
