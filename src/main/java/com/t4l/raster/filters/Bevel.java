/*
 * Gives an image a lit, raised look. eMap turns the image's shape into an elevation map that is
 * white inside and black outside, with a blurred slope at the edges. filter lights that map with
 * one directional light through LightOp and draws the result back over the image. amount sets the
 * blur radius, height sets the elevation scale, angle sets the light's direction, and quality sets
 * how far the image is shrunk before blurring. Every working image is checked out of
 * ImageUtilities and checked back in once used.
 */
package com.t4l.raster.filters;

import com.sun.glf.goodies.DirectionalLight;
import com.sun.glf.goodies.ElevationMap;
import com.sun.glf.goodies.LightOp;
import com.sun.glf.goodies.LitSurface;
import com.sun.glf.goodies.LitSurfaceType;
import com.t4l.awt.SourceInComposite;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.BevelEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class Bevel extends ImageFilter {

	/**
	 * Public and mutable; the no-argument constructor reads these values at the time it is called.
	 */
	public static float DEFAULT_AMOUNT = 0.5f;
	public static float DEFAULT_HEIGHT = 0.5f;
	public static float DEFAULT_ANGLE = 2f;
	public static float DEFAULT_QUALITY = 0.5f;
	
	public Bevel() {
		this(DEFAULT_AMOUNT, DEFAULT_HEIGHT, DEFAULT_ANGLE, DEFAULT_QUALITY);
	}	
	float amount; 
	float height;  
	float angle; 
	float quality;
	
	public Bevel(float amount, float height, float angle, float quality) {
		super();
		this.amount = amount;
		this.height = height;
		this.angle = angle;
		this.quality = quality;
	}
	public String getName() {
		return "fxBevel";
	}
	public float getAmount() {
		return amount;
	}
	public void setAmount(float amount) {
		this.amount = amount;
	}
	public float getAngle() {
		return angle;
	}
	public void setAngle(float angle) {
		this.angle = angle;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public float getQuality() {
		return quality;
	}
	public void setQuality(float quality) {
		this.quality = quality;
	}
	
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect,
			double maginification) {

		// While holding syncLock, amount and height are scaled by the magnification for one filter
		// of the preview, then restored. For example, amount 0.5 at magnification 2 blurs with
		// radius 50 instead of 25.
		synchronized (syncLock) {
			float lamount = amount;
			float lheight = height;
			amount *= maginification;
			height *= maginification;
			 filter(preview);
			amount = lamount;
			height = lheight; 	
		}


		return true;
		
	}
	
	public void filter(BufferedImage bi) {
		// Example: amount 0.5 gives a blur radius of 25 pixels, and height 0.5 gives a height
		// scale of 25.
		int blurRadius = (int)(amount * 50f);
		int heightScale = (int)(height * 50f);
		// The light angle is angle minus 3π/2; the default 2 gives about -2.71 radians. The
		// vector's z of 1 tilts the light above the surface.
		double lightangle = angle - Math.PI * 3d / 2;
		double lightIntensity = 1.66;
		double[] L = { Math.cos(lightangle),Math.sin(lightangle), 1.0  };

		DirectionalLight dl = new DirectionalLight(L, lightIntensity, Color.white);
	
		ElevationMap map = eMap(bi, blurRadius, true, heightScale, quality);

		LitSurfaceType surface = LitSurfaceType.NORMAL;
		LitSurface litSurface = new LitSurface(0.0, surface, map);
		litSurface.addLight(dl);
		LightOp lightOp = new LightOp(litSurface);

		BufferedImage destImage = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);		

		destImage = lightOp.filter(bi, destImage);
		// The lit result is drawn over the original with the default SrcOver rule.
		Graphics2D g = bi.createGraphics();
		g.drawImage(destImage, 0, 0, null);
		g.dispose();
		ImageUtilities.checkinImage(destImage);
	}
	
	private ElevationMap eMap(BufferedImage source, 
					int blurRadius, 
					boolean whiteIsHigh, 
					int heightScale, 
					float quality) {
	      
		// A copy of the source that SourceInComposite.compose then paints with white; it is used
		// below as the shape to raise.
		BufferedImage bi = ImageUtilities.checkoutImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB, true);

		Graphics2D g2 = bi.createGraphics();

		g2.drawImage(source, 0, 0, null);
		g2.dispose();
		SourceInComposite.compose(bi, Color.white);

		// Pads each side by the blur radius so the blur has room past the image edges; 100x80 with
		// radius 25 becomes 150x130.
		int boundswidth = bi.getWidth() + 2 * blurRadius;
		int boundsheight = bi.getHeight() + 2 * blurRadius;
		
		BufferedImage graphic = ImageUtilities.checkoutImage(boundswidth, boundsheight, BufferedImage.TYPE_INT_ARGB, true);
		
		Graphics2D g2d = graphic.createGraphics();
		g2d
				.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);

		g2d.setPaint(Color.black);
		g2d.fillRect(0, 0, boundswidth, boundsheight);

		g2d.drawImage(bi, blurRadius, blurRadius, null);
		g2d.dispose();

		BufferedImage texture = scaledBlur(graphic, blurRadius, quality);
		
		// Clears the padded image and draws the shape again. SrcIn keeps the blurred texture only
		// where the shape has alpha, and DstOver fills the rest with black, so the height falls
		// off toward the shape's edges.
		g2d = graphic.createGraphics();
		
		g2d.setComposite(AlphaComposite.Clear);
		g2d.fillRect(0, 0, boundswidth, boundsheight);
		g2d.setPaint(Color.white);
		g2d.setComposite(AlphaComposite.SrcOver);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.drawImage(bi, blurRadius, blurRadius, null);
		g2d.setTransform(new AffineTransform());
		g2d.setComposite(AlphaComposite.SrcIn);
		g2d.drawImage(texture, 0, 0, null);
		g2d.setComposite(AlphaComposite.DstOver);
		g2d.setPaint(Color.black);
		g2d.fillRect(0, 0, boundswidth, boundsheight);
		g2d.dispose();

		// Crops the padding away so the map matches the source size again.
		graphic = graphic.getSubimage(blurRadius, blurRadius,
				boundswidth - 2 * blurRadius, boundsheight - 2
						* blurRadius);
		ElevationMap map = new ElevationMap(graphic, whiteIsHigh, heightScale);
		ImageUtilities.checkinImage(bi);
		ImageUtilities.checkinImage(texture);
		return map;
	}
	
	
	/**
	 * Blurs cheaply at reduced size: shrink by scale, blur with the radius shrunk too but at least
	 * 3, then stretch back. Example: 150x130, radius 25 and scale 0.5 give a 75x65 image, radius
	 * 12 and Blur(12 / 47 ≈ 0.255). The caller must check in the returned image.
	 */
	private BufferedImage scaledBlur(BufferedImage source, int blurRadius,
			float scale) {


		int width = source.getWidth();
		int height = source.getHeight();
		int swidth = (int) (width * scale);
		int sheight = (int) (height * scale);
		int sblurRadius = (int) (blurRadius * scale);
		if (sblurRadius < 3)
			sblurRadius = 3;



		BufferedImage scaled = ImageUtilities.checkoutImage(swidth, sheight, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g2 = scaled.createGraphics();
		g2.drawImage(source, 0, 0, swidth, sheight, null);
		g2.dispose();

		Blur b = new Blur(sblurRadius / 47f);


		b.filter(scaled);
		BufferedImage resized  = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
		g2 = resized.createGraphics();
		g2.drawImage(scaled, 0, 0, width, height, 0, 0, swidth, sheight, null);
		g2.dispose();
		ImageUtilities.checkinImage(scaled);
		return resized;

	}
	



	/**
	 * Copies the four settings only; the editor is left out and is created again on demand.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new Bevel(amount, height, angle, quality);
	}


	/**
	 * Created on first getEditor call and bound to this filter.
	 */
	transient BevelEditor editor;
	public ImageFilterEditor getEditor() {
		if (editor == null) {
			editor = new BevelEditor(this);
		}
		return editor;
	}
	/**
	 * A BevelEditor that is passed in is kept and pointed at this filter.
	 */
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof BevelEditor) {
			this.editor = (BevelEditor) editor;
			editor.setImageFilter(this);
		} else {
			editor = new BevelEditor(this);
		}
	}
	public String toString() {

		return "Bevel amount:"+amount+" height="+height+" angle="+angle;
	}
}
