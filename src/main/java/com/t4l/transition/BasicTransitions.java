package com.t4l.transition;

import com.t4l.OSTricks;
import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * A {@link TransitionRenderer} for the blend, push, slide and wipe transitions.
 * Push moves the first image out while the second moves in, slide moves only
 * the second image in over the first, and wipe reveals the second image in place.
 */
public class BasicTransitions implements TransitionRenderer {

	
	/**
	 * The strings file that contains all the names that this transition type
	 * can return and accept.
	 */
	private static Strings strings = new Strings("com/t4l/transition/BasicTransitions");
	
	/** A transition type which pushes the first image out while the second moves in. */
	public static final String PUSH = strings.get("push"); //$NON-NLS-1$
	
	/** A transition type for a linear wipe. */
	public static final String WIPE = strings.get("wipe"); //$NON-NLS-1$
	
	/** A transition type which slides the second image in over the first. */
	public static final String SLIDE = strings.get("slide"); //$NON-NLS-1$
	
	/** A transition type for a fade (linear blend) to the next image. */
	public static final String BLEND = strings.get("blend"); //$NON-NLS-1$
	
	/**
	 * A transition option ("direction") in which the second image
	 * appears over the first.
	 */
	public static final String UP = strings.get("up"); //$NON-NLS-1$

	/**
	 * A transition option ("direction") in which the second image
	 * appears over the first.
	 */
	public static final String DOWN = strings.get("down"); //$NON-NLS-1$

	/**
	 * A transition option ("direction") in which the second image
	 * appears over the first.
	 */
	public static final String RIGHT = strings.get("right"); //$NON-NLS-1$

	/**
	 * A transition option ("direction") in which the second image
	 * appears over the first.
	 */
	public static final String LEFT = strings.get("left"); //$NON-NLS-1$
	
	public int getEstimatedPerformance(String name, String options) {
		return FAST;	
	}

	public boolean isOpaque(String name, String options) {
		return true;
	}
	
	
	String[] names = new String[] {
			BLEND, PUSH, SLIDE, WIPE
		};
	
	public String[] getNames(boolean includeRasterBased) {
		String[] list = new String[names.length];
		System.arraycopy(names, 0, list, 0, names.length);
		return list;
	}
		
	/**
	 * @see com.t4l.transition.TransitionRenderer#prepareTransition(java.lang.String, java.lang.String, java.awt.Dimension)
	 */
	public void prepareTransition(String name, String option, Dimension d) {
		
	}
	
	/**
	 * Holds the previous frame's wipe area so that later frames return only the newly revealed
	 * strip. It is cleared in finishedTransition.
	 */
	Rectangle lastWipeRect;
	
	/**
	 * @see com.t4l.transition.TransitionRenderer#finishedTransition(java.lang.String, java.lang.String, java.awt.Dimension)
	 */
	public void finishedTransition(String name, String option, Dimension d) {
		lastWipeRect = null;
	}
	
	public String[] getOptions(String type) {
		String[] options = new String[0];
		
		if (type.equals(PUSH) || type.equals(SLIDE) || type.equals(WIPE)) {
			options = new String[] { LEFT, RIGHT, UP, DOWN};
		}
		
		return options;
	}
	
	
	
	/**
	 * These wrappers are shared by all calls on this instance.
	 */
	BufferedImagePaintable b1 = new BufferedImagePaintable();
	BufferedImagePaintable b2 = new BufferedImagePaintable();
	
	/**
	 * Rebinds the shared wrappers to the given images before delegating.
	 */
	public Rectangle paintTransition(Graphics2D g, BufferedImage bi1, BufferedImage bi2, String type,
			String options, float progress, boolean drawEntireImage) {
		
		return paintTransition(g, b1.setBufferedImage(bi1), b2.setBufferedImage(bi2), type, options, progress, drawEntireImage);
	}
	
	public Rectangle paintTransition(Graphics2D g, Paintable p1, Paintable p2, String type,
			String options, float progress, boolean drawEntireImage) {
		
		Composite oldComposite = g.getComposite();
		int w = p1.getWidth();
		int h = p1.getHeight();		
		
		AffineTransform oldTransform = g.getTransform();
		
		Shape oldClip = g.getClip();
		
		// Used near the end of this method to clip based on the result of returnValue.
		// This needn't apply if we're drawing the entire image again.
		Rectangle returnValue = null;
		
		// An extra clip applied only when drawing the second image.
		// Only the Wipe transition uses it.
		Rectangle clip2 = null;
		
		// The first of the two affineTransforms which we will apply to
		// g, to paint the Images.
		AffineTransform t1 = null;
		
		// The second
		AffineTransform t2 = null;
		
		// Composite for drawing the second image, used by the Blend transition.
		AlphaComposite comp2 = null;

		// A null type is treated as blend. The second image is drawn at alpha equal to progress
		// over the first.
		if (type == null || type.equals(BLEND)) {
			comp2 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, progress); // Blend
			returnValue = new Rectangle(0,0,w,h);
		} else if (type.equals(PUSH) || type.equals(SLIDE) || type.equals(WIPE)) { 
			
			int dx=0, dy=0;
			if (type.equals(PUSH)) {
				if (options == null || options.equals(UP)) {
					// Push moves the first image off by progress. For example h=100 and progress
					// 0.3 gives dy=-30.
					dy = (int)(-progress * h + 0.5);
				} else if (options.equals(DOWN)) {
					dy = (int)(progress * h + 0.5);
				} else if (options.equals(LEFT)) {
					dx = (int)(-progress * w + 0.5);
				} else if (options.equals(RIGHT)) {
					dx = (int)(progress * w + 0.5);
				}
				
				t1 = new AffineTransform(oldTransform); // Make a duplicate
				t1.translate(dx,dy);
				returnValue = new Rectangle(0,0,w,h);			
			}
			
			if (type.equals(PUSH) || type.equals(SLIDE)) {
				
				if (options == null || options.equals(UP)) {
					// The second image starts one full size away on the opposite side and follows.
					// For h=100 and progress 0.3, dy=70.
					dy = (int)(h - progress * h + 0.5); // opposite from normal
				} else if (options.equals(DOWN)) {
					dy = (int)(-h + progress * h + 0.5);
				} else if (options.equals(LEFT)) {
					dx = (int)(w - progress * w + 0.5);
				} else if (options.equals(RIGHT)) {
					dx = (int)(-w + progress * w + 0.5);
				}
				t2 = new AffineTransform(oldTransform);
				t2.translate(dx,dy);
				
				if (returnValue == null) {
					// Push has already set the return value; slide uses the
					// visible part of the moving image.
					returnValue = new Rectangle(dx,dy,w,h);
					returnValue = returnValue.intersection(new Rectangle(0,0,w,h));
				}
			} else if (type.equals(WIPE)) {
				Rectangle r = null;
				boolean shouldDefineReturnValue = true;
				
				// With no previous frame, or at progress 0, the whole current wipe area is
				// returned instead of a delta.
				if (lastWipeRect == null || progress == 0)
					shouldDefineReturnValue = false;
				
				if (options == null || options.equals(UP)) {
					r = new Rectangle(0, h - (int)(h * progress + 0.5), w, (int)(h * progress + 0.5));
					if (shouldDefineReturnValue)
						returnValue = new Rectangle(0, r.y, w, lastWipeRect.y - r.y);
				} else if (options.equals(DOWN)) {
					r = new Rectangle(0, 0, w, (int)(h*progress + 0.5));
					if (shouldDefineReturnValue) {
						int y = lastWipeRect.y + lastWipeRect.height;
						returnValue = new Rectangle(0, y, w, r.y + r.height - y);
						
					}
				} else if (options.equals(LEFT)) {
					r = new Rectangle(w - (int)(w*progress + 0.5), 0,(int)(w*progress + 0.5), h);
					
					if (shouldDefineReturnValue)
						returnValue = new Rectangle(r.x,0, lastWipeRect.x - r.x, h);						
				} else if (options.equals(RIGHT)) {
					r = new Rectangle(0,0, (int)(w*progress + 0.5), h);
					if (shouldDefineReturnValue) {
						int x = lastWipeRect.x + lastWipeRect.width;
						returnValue = new Rectangle(lastWipeRect.x + lastWipeRect.width, 0, r.x + r.width - x, h);
					}
				}
				clip2 = r;
				if (!shouldDefineReturnValue)
					returnValue = r;
				
				lastWipeRect = r;
			}
		} else {
			// Unsupported transition type.
			throw new IllegalArgumentException("This transitions plug-in doesn't support the \"" + type + "\" transition.");
		}
		
		// On Windows the whole image area is always repainted.
		if (OSTricks.usingWindows) {
			// Overrides every narrower area computed above, so the whole frame is redrawn.
			returnValue = new Rectangle(0,0,w,h);
		}
		
		// Confines both images to the frame, so moved images do not paint outside it.
		g.clip(new Rectangle(0,0,w,h));
		
		if (!drawEntireImage)
			g.clip(returnValue);
		
		if (t1 != null) 
			g.setTransform(t1);	
				
		p1.paint(g, true);
		
		// The clip is reset to the caller's original clip before the second image is clipped
		// again.
		g.setTransform(oldTransform);
		g.setClip(oldClip);
		
		g.clip(new Rectangle(0,0,w,h));
		
		if (!drawEntireImage)
			g.clip(returnValue);
		
		if (t2 != null) {
			g.setTransform(t2);
		}
		
		
		if (clip2 != null)
			g.clip(clip2);

		
		if (comp2 != null) {
			g.setComposite(comp2);
		}
		
		p2.paint(g, true);
		
		// Restore
		g.setTransform(oldTransform);
		g.setClip(oldClip);
		g.setComposite(oldComposite);
		return returnValue;
	}	
}
