/*
 * Draws two panning transitions by zooming a painted image between a 60% sub-rectangle and the
 * full frame while alpha-blending the two images. Both paintTransition overloads end in the
 * Paintable one, which picks start and end rectangles from the option, interpolates them by
 * progress, installs the resulting transform and then restores the Graphics2D transform and
 * composite. No state is kept between calls, so prepareTransition and finishedTransition do
 * nothing and frames may be painted in any order.
 */
package com.t4l.transition;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Paintable;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class PanningTransitions implements TransitionRenderer {

	/**
	 * The strings file that contains all the names that this transition type
	 * can return and accept.
	 */
	private static Strings strings = new Strings("com/t4l/transition/PanningTransitions");
	
	
	public static final String WHEEL_NAME = strings.get("wheel");

	public static final String DOCUMENTARY_NAME = strings.get("documentary");

	
	public void finishedTransition(String name, String options, Dimension d) {		
	}

	
	public int getEstimatedPerformance(String name, String options) {
		return MEDIUM;
	}

	public boolean isOpaque(String name, String options) {
		return true;
	}

	
	public String[] getNames(boolean includeRasterBased) {
		return new String[] { WHEEL_NAME, DOCUMENTARY_NAME };
	}

	public String[] getOptions(String name) {
		return new String[] {DefaultTransitions.OPTION_LEFT, DefaultTransitions.OPTION_RIGHT, DefaultTransitions.OPTION_UP, DefaultTransitions.OPTION_DOWN};
	}

	/**
	 * Each BufferedImage is wrapped in a fresh BufferedImagePaintable, which draws it at the
	 * origin and reports its size.
	 */
	public Rectangle paintTransition(Graphics2D g, BufferedImage bi1, BufferedImage bi2, String type, String options,
			float progress, boolean redrawEntireImage) {
		return this.paintTransition(g, new com.t4l.image.BufferedImagePaintable(bi1), new com.t4l.image.BufferedImagePaintable(bi2), type, options, progress, redrawEntireImage);
	}

	/**
	 * Type and options must be non-null because equals is called on them; a type other than the
	 * two names paints nothing but still restores state and returns the full bounds.
	 */
	public Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2, String type, String options,
			float progress, boolean redrawEntireImage) {
		
		// Take one rectangle; find the rectangle to pan from; pan
		// from that rectangle to the full image
		Rectangle r1 = new Rectangle(0, 0, img1.getWidth(), img1.getHeight());
		
		AffineTransform tOld = g.getTransform();
		Composite cOld = g.getComposite();

		// With k1 = 0.6, k2 = 0.35 and k3 = 0.2, a start rectangle covers 60% per side and sits
		// centred (k3) or offset 5% or 35% along the pan axis.
		float k1 = 0.6F; // portion of the image in view
		float k2 = (0.95F - k1);
		float k3 = (1 - k1)/2;
		if (type.equals(DOCUMENTARY_NAME)) {
			// Pick the rectangle to start the pan from.

			float where = 0.4F; // Proportion of the way through by which the first image has faded out.
			Rectangle2D r2;

			if (options.equals(DefaultTransitions.OPTION_LEFT)) {
				r2 = new Rectangle2D.Float(k2 * r1.width, k3 * r1.height, k1 * r1.width, k1 * r1.height);
			} else if (options.equals(DefaultTransitions.OPTION_RIGHT)) {
				r2 = new Rectangle2D.Float(0.05F * r1.width, k3 * r1.height, k1 * r1.width, k1 * r1.height);
			} else if (options.equals(DefaultTransitions.OPTION_UP)) {
				r2 = new Rectangle2D.Float(k3 * r1.width, k2 * r1.height, k1 * r1.width, k1 * r1.height);
			} else {
				// Options other than left, right and up fall through here, so down is the default.
				r2 = new Rectangle2D.Float(k3 * r1.width, 0.05F * r1.height, k1 * r1.width, k1 * r1.height);
			}
			
			// Eases p2 from 0 to 1: at progress 0.5 it is 0.5 + 0.5·sin(−π/4) ≈ 0.146, so the zoom
			// starts slowly.
			float p2 = (float)(0.5 + 0.5 * Math.sin(Math.PI * ((progress * progress) - 0.5)));
			// With where = 0.4, progress 0.2 gives p3 = 0.5, and from 0.4 onward p3 stays at 1.
			float p3 = progress < where ? progress / where : 1;

			Rectangle2D r3 = new Rectangle2D.Float((float) (r2.getX() * (1 - p2) + r1.getX() * (p2)), // Weighted averaging
					(float) (r2.getY() * (1 - p2) + r1.getY() * (p2)), (float) (r2.getWidth() * (1 - p2) + r1.getWidth() * (p2)),
					(float) (r2.getHeight() * (1 - p2) + r1.getHeight() * (p2))); // Maps from r2 (initial) to r1 (destination)
			AffineTransform t = AffineTransformUtils.createTransform(r3, r1);
			g.transform(t);
			img2.paint(g, true);
			// Once p3 reaches 1 the first image is fully faded, so it is not drawn at all.
			if (p3 != 1.0F) {
				// The first image is drawn over the zoomed second one with the original, unzoomed
				// transform.
				g.setTransform(tOld);
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1 - p3));
				img1.paint(g, true);
			}
		} else if (type.equals(WHEEL_NAME)) {
			Rectangle2D r2;
			Rectangle2D r5;

			if (options.equals(DefaultTransitions.OPTION_LEFT)) {
				r2 = new Rectangle2D.Float(0.05F * r1.width, 0.1F * r1.height, k1 * r1.width, k1 * r1.height);
				r5 = new Rectangle2D.Float(k2 * r1.width, 0.1F * r1.height, k1 * r1.width, k1 * r1.height);
			} else if (options.equals(DefaultTransitions.OPTION_RIGHT)) {
				r2 = new Rectangle2D.Float(k2 * r1.width, 0.1F * r1.height, k1 * r1.width, k1 * r1.height);
				r5 = new Rectangle2D.Float(0.05F * r1.width, 0.1F * r1.height, k1 * r1.width, k1 * r1.height);
			} else if (options.equals(DefaultTransitions.OPTION_UP)) {
				r2 = new Rectangle2D.Float(0.1F * r1.width, 0.05F * r1.height, k1 * r1.width, k1 * r1.height);
				r5 = new Rectangle2D.Float(0.1F * r1.width, k2 * r1.height, k1 * r1.width, k1 * r1.height);
			} else {
				r2 = new Rectangle2D.Float(0.1F * r1.width, k2 * r1.height, k1 * r1.width, k1 * r1.height);
				r5 = new Rectangle2D.Float(0.1F * r1.width, 0.05F * r1.height, k1 * r1.width, k1 * r1.height);
			}
			
			// pan between the two
			Rectangle2D r3 = new Rectangle2D.Float((float) (r2.getX() * (1 - progress) + r5.getX() * (progress)), // Weighted averaging
					(float) (r2.getY() * (1 - progress) + r5.getY() * (progress)), (float) (r2.getWidth() * (1 - progress) + r5.getWidth() * (progress)),
					(float) (r2.getHeight() * (1 - progress) + r5.getHeight() * (progress)));

			// Apply the sinusoidal factor.
			float p2 = (float)(0.5 - 0.5 * Math.sin(20 * (0.75 + progress) / Math.PI));
			
			Rectangle2D r4 = new Rectangle2D.Float((float) (r3.getX() * (1 - p2) + r1.getX() * p2), // Weighted averaging
					(float) (r3.getY() * (1 - p2) + r1.getY() * p2), (float) (r3.getWidth() * (1 - p2) + r1.getWidth() * p2),
					(float) (r3.getHeight() * (1 - p2) + r1.getHeight() * p2));
			
			AffineTransform t = AffineTransformUtils.createTransform(r4, r1);
			g.transform(t);
			img1.paint(g, true);
			// Cubic ease-out: progress 0.5 gives 1 − 0.125 = 0.875 opacity for the second image.
			float p3 = 1 - ((1 - progress) * (1 - progress) * (1 - progress)); // cubic
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, p3));
			// The transform is not reset, so the second image shares the first image's zoom.
			img2.paint(g, true);
		}

		g.setComposite(cOld);
		g.setTransform(tOld);

		// The full image bounds are returned whatever redrawEntireImage is, since every frame
		// repaints the whole area.
		return r1;
	}

	/**
	 * @see com.t4l.transition.TransitionRenderer#prepareTransition(java.lang.String, java.lang.String, java.awt.Dimension)
	 */
	public void prepareTransition(String name, String options, Dimension d) {
		// Nothing needs be done here

	}

}
