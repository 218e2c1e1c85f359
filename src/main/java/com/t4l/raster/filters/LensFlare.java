/*
 * Paints a lens flare onto an image by placing seven tinted sprites along a line from the light
 * position through an anchor point near the image centre. filter works out that line from lightX,
 * lightY and length. It builds one tinted copy of each sprite through makeFlare, which turns a
 * sprite's brightness into alpha over a solid tint. It then draws the copies at offsets and sizes
 * taken from lengthScale and imageScale. Every image taken from the ImageUtilities pool is later
 * checked back in.
 */
package com.t4l.raster.filters;

import com.t4l.OSTricks;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.LensFlareEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.net.URL;
import java.util.Hashtable;

public class LensFlare extends ImageFilter
{
	public static float DEFAULT_SCALE = 1f;
	public static float DEFAULT_LENGTH = 1f;
	
	public static float DEFAULT_LIGHTX = .25f;
	public static float DEFAULT_LIGHTY = .25f;
	
	public static Color DEFAULT_TINT = Color.white;

	float scale;
	float length;
	float lightX;
	float lightY;
	Color tint;

	URL FLARE  = LensFlare.class.getResource("resources/flares/flare.png");
	URL HALO   = LensFlare.class.getResource("resources/flares/halo.png");
	URL BURST  = LensFlare.class.getResource("resources/flares/burst.png");
	
	URL[] flareSrc  = new URL[] {FLARE, HALO, BURST, HALO, BURST, HALO, BURST};
	/**
	 * Position of each slot along the flare line: 1 lands on the light, 0 on the anchor, and
	 * negative values fall on the far side of the anchor.
	 */
	float[] lengthScale = new float[]{1f,.5f,.33f,.125f,-.5f,-.25f,-.1818f};
	/**
	 * Size of each slot as a fraction of the sprite side; slot order matches flareImages in
	 * filter.
	 */
	float[] imageScale  = new float[]{1f,.5f,.25f ,1f   ,.5f  ,.25f,  .25f};

	
	public String getName() {return "fxLensFlare";}
	
	transient LensFlareEditor editor;
	public ImageFilterEditor getEditor() 
	{
		if (editor == null)
			editor = new LensFlareEditor(this);
		
		return editor;
	}
	/**
	 * A LensFlareEditor is adopted and bound back to this filter; any other editor is replaced by
	 * a new LensFlareEditor.
	 */
	public void setEditor(ImageFilterEditor editor) 
	{	
		if (editor instanceof LensFlareEditor)
		{
			this.editor = (LensFlareEditor)editor;
			editor.setImageFilter(this);
		}
		else
			this.editor = new LensFlareEditor(this);
	}
	
	public LensFlare() {this(DEFAULT_SCALE, DEFAULT_LENGTH, DEFAULT_LIGHTX, DEFAULT_LIGHTY, DEFAULT_TINT);}
	public LensFlare(float scale, float length, float lightX, float lightY, Color tint) 
	{
		this.scale  = scale;
		this.length = length;
		this.lightX = lightX;
		this.lightY = lightY;
		this.tint = tint;
	}


	public float getLength() {return length;}
	public void setLength(float length) {this.length = length;}

	public float getLightX() {return lightX;}
	public void setLightX(float lightX) {this.lightX = lightX;}

	public float getLightY() {return lightY;}
	public void setLightY(float lightY) {this.lightY = lightY;}

	public float getScale() {return scale;}
	public void setScale(float scale) {this.scale = scale;}
	
	public Color getTint() {return tint;}
	public void setTint(Color tint) {this.tint = tint;}
	
	public void filter(BufferedImage bi)
	{
		int width = bi.getWidth();
		int height= bi.getHeight();

		// The sprite side is half the image width times scale, and at least 1 pixel; for example,
		// width 400 and scale 1 give 200.
		int size = (int)(width * .5f * scale);
		if (size <= 0)
			size = 1;

		Point2D center = new Point2D.Float(width * .5f, height * .5f);
		Point2D light  = new Point2D.Float(width * lightX, height * lightY);
		
		BufferedImage flareImage = makeFlare(size, tint, FLARE);
		BufferedImage burstImage = makeFlare(size, tint, BURST);
		BufferedImage haloImage  = makeFlare(size, tint, HALO );
		BufferedImage[] flareImages = new BufferedImage[] {flareImage, haloImage, burstImage, haloImage, burstImage, haloImage, burstImage};

		int cx = (int)center.getX(), cy = (int)center.getY();
		int lx = (int)light.getX() , ly = (int)light.getY();

		// v points from the centre to the light, and the anchor moves toward the light by
		// (1-length) of it, so length 1 keeps the centre and length 0 puts the anchor on the
		// light.
		int     vx = -(cx-lx), vy = -(cy-ly);
		cx = (int)(vx * (1f-length) + cx);
		cy = (int)(vy * (1f-length) + cy);

		// v is measured again from the moved anchor, so the slots run from the anchor to the
		// light.
		vx = -(cx-lx);
		vy = -(cy-ly);

		if (OSTricks.usingTiger)
			ImageUtilities.prepImageForTiger(bi);
		
		Graphics2D g2 = bi.createGraphics();
		for (int i=0;i<7;i++)			
		{
			int sw = flareImages[i].getWidth(), sh = flareImages[i].getHeight();
			
			int nw = (int)(sw * imageScale[i]);
			int nh = (int)(sh * imageScale[i]);
			
			// Each sprite is centred on anchor + v*lengthScale[i]. For a 400x300 image with the
			// light at (100,75) and length 1, v is (-100,-75), slot 0 (200x200) is drawn at
			// (0,-25) and slot 4 (100x100) at (200,137).
			int nx = (int)((vx * lengthScale[i]) - (nw * .5f) + cx);
			int ny = (int)((vy * lengthScale[i]) - (nh * .5f) + cy);
			
			g2.drawImage(flareImages[i], nx, ny, nx+nw, ny+nh, 0, 0, sw, sh, null);
		}
		g2.dispose();

		// Several slots share the three tinted images, so each is checked in once, after all
		// drawing is done.
		ImageUtilities.checkinImage(flareImage);
		ImageUtilities.checkinImage(burstImage);
		ImageUtilities.checkinImage(haloImage);
	}
	
	private BufferedImage makeFlare(int s, Color tint, URL  flare)
	{
		// The sprite is scaled to s by s so its pixel array lines up index for index with ret.
		BufferedImage alp = resizeBufferedImage(ImageUtilities.createBufferedImage(flare), s, s);
		BufferedImage ret = ImageUtilities.checkoutImage(s, s, BufferedImage.TYPE_INT_ARGB, true);
		
		Graphics2D g2 = ret.createGraphics();
		g2.setColor(tint);
		g2.fillRect(0,0,s,s);
		g2.dispose();
		
		
		int[] retPixels = ((DataBufferInt)ret.getRaster().getDataBuffer()).getData();
		int[] alphaPixels = ((DataBufferInt)alp.getRaster().getDataBuffer()).getData();
		
		for (int i=0;i<retPixels.length;i++)
		{
			int pixel = retPixels[i];
			
			int r = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, b = (pixel >> 0) & 0xff;
			// Only the low byte of the sprite pixel is used, as alpha, while RGB always comes from
			// the tint fill, so the sprite acts as a tint-coloured mask.
			int alpha = (alphaPixels[i] >> 0) & 0xff;

			int rgb = 
				(alpha << 24) | 
				(r     << 16) | 
				(g     << 8 ) | 
				(b     << 0 );
			
			retPixels[i] = rgb;
		}
		retPixels = null;
		alphaPixels = null;
		ImageUtilities.checkinImage(alp);
		return ret;
	}
	private BufferedImage resizeBufferedImage(BufferedImage b, int w, int h)
	{
		BufferedImage resize = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = resize.createGraphics();
		g.drawImage(b, 0, 0, w, h, 0, 0, b.getWidth(), b.getHeight(), null);
		g.dispose();
		
		return resize;
	}

	public Object clone() throws CloneNotSupportedException
	{
		return new LensFlare(scale, length, lightX, lightY, tint);
	}
	
	public String  toString()
	{
		return new StringBuffer() .
		append("name=").append(getName()).append(' ').
		append("scale=").append(scale).append(' ').
		append("length=").append(length).append(' ').
		append("lightX=").append(lightX).append(' ').
		append("lightY=").append(lightY).append(' ').
		append("tint=").append(tint).
		toString();
	}
   public void fromString(String string)
   {
      try
      {
         // Keys are parsed in order, and a missing key (parseFloat on null throws
         // NullPointerException) or a bad number ends parsing silently, keeping any fields already
         // set.
         Hashtable hash = MiscIO.readTable(string);
         
         scale   = Float.parseFloat((String)hash.get("scale"));
         length  = Float.parseFloat((String)hash.get("length"));         
         lightX  = Float.parseFloat((String)hash.get("lightX"));         
         lightY  = Float.parseFloat((String)hash.get("lightY"));
      }
      catch(NumberFormatException e) {}
      catch(NullPointerException e) {}
   }
}
