/*
 * Flood-fills a 4-connected region of similar pixels in a BufferedImage with a solid color, a
 * texture pattern, or a linear, radial or angular gradient. makeMask starts at the seed pixel and
 * works outward, testing each neighbour against the seed with the tolerance test. It returns an
 * image that is transparent over the region and opaque white elsewhere, and records the region's
 * bounds in effectedRect. fill and fill_org then paint effectedRect, restrict the paint to the
 * transparent part of the mask, and composite it onto the source at fillAlpha. The setters choose
 * the fill type, colors, pattern, angle and tolerance that the next fill reads, and quickFill is a
 * separate static exact-color fill that writes pixels in place.
 */
package com.t4l.raster.paint;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Closet;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CompatibleBufferedImage;
import com.t4l.awt.IsTexturePaint;
import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;

public class FloodFiller {
	
	public static int FILL_TYPE_SOLID = 0;
	public static int FILL_TYPE_PATTERN = 1;
	public static int FILL_TYPE_GRADIENT = 2;
	/**
	 * Selects which branch of fill and fill_org paints; in fill, a value outside the three
	 * constants leaves the fill layer clear, so the image is unchanged.
	 */
	int fillType = FILL_TYPE_SOLID;
	
	public static int GRADIENT_TYPE_LINEAR = 0;
	public static int GRADIENT_TYPE_RADIAL = 1;
	public static int GRADIENT_TYPE_ANGULAR = 2;
	int gradientType = GRADIENT_TYPE_LINEAR;
	
	/**
	 * Solid fills use only the first entry; every gradient maker returns null with fewer than two
	 * entries.
	 */
	Color fillColor[];
	Color seedColor;
	Paint paint;
	
	/**
	 * Seed pixel and its channels, captured by makeMask and read by pixel_within_tolerance; with
	 * pixels, width and height they are only meaningful while makeMask runs, since pixels is
	 * handed back to Closet at its end.
	 */
	int seedPixel,seedAlpha,seedRed,seedGreen,seedBlue;
	/**
	 * Scales both match thresholds: 0.5 allows a channel difference of up to 62.5 for a visible
	 * seed, or alpha up to 127 for a transparent seed.
	 */
	float tolerance = .5f;
	int pixels[];
	int width,height;
	
	int fillInt;
	/**
	 * Mask value for pixels inside the region; 0 is fully transparent, which the DST_OUT and
	 * SrcOut composites rely on, and it also marks a pixel as visited.
	 */
	int whiteInt=0;
	
	/**
	 * Inclusive bounding box of the last flooded region, set by makeMask; fills paint only inside
	 * it and return it.
	 */
	Rectangle effectedRect;
	
	float fillAlpha=1;
	public FloodFiller(){}
	/**
	 * fill and fill_org hold this lock so concurrent fills on one instance don't interleave their
	 * use of the shared scan fields; a direct makeMask call does not take it.
	 */
	private final Object synchronizationLock = new Object();
	
	public String toString(){
		String c = "";
		if(fillColor != null){
			for(int i=0; i<fillColor.length; i++)
				c += fillColor[i] + " ";
		}
		return "FloodFiller colors=\"" + c +"\" ";
	}
	
	/**
	 * Paints effectedRect on a separate cleared ARGB layer, erases the layer with DST_OUT wherever
	 * the mask is opaque, then draws it onto bimg with SRC_OVER at fillAlpha. Returns null with
	 * bimg untouched when a solid fill has no colors or a pattern fill has no paint; a gradient
	 * with fewer than two colors leaves the layer clear, so nothing changes.
	 */
	public Rectangle fill(BufferedImage bimg,int x,int y){
		synchronized(synchronizationLock){
			
			BufferedImage mask = makeMask(bimg,x,y);
			
			int width = mask.getWidth();
			int height = mask.getHeight();	
			BufferedImage fill = ImageUtilities.createBufferedImage(width,height,BufferedImage.TYPE_INT_ARGB,false);
			Graphics2D g2 = fill.createGraphics();
			Rectangle frect = new Rectangle(0,0,width,height);
			// Clearing first makes everything outside the painted rectangle fully transparent, so
			// only effectedRect can reach bimg.
			g2.setComposite(AlphaComposite.Clear);
			g2.fill(frect);
			
			g2.setComposite(AlphaComposite.SrcOver);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
			if(fillType == FILL_TYPE_SOLID){
				if(fillColor == null)
					return null;
				g2.setColor(fillColor[0]);
				g2.fill(effectedRect);
			}
			else if(fillType == FILL_TYPE_PATTERN){
				if(paint == null)
					return null;
				g2.setPaint(paint);
				g2.fill(effectedRect);
			}
			else if(fillType == FILL_TYPE_GRADIENT){
				Paint p = null;
				if(gradientType == GRADIENT_TYPE_RADIAL){
					p = makeRadialGradientPaint(fillColor,x,y,effectedRect);
				}
				else if(gradientType == GRADIENT_TYPE_ANGULAR){
					p = makeAngularGradientPaint(fillColor,x,y,angle);
				}
				else
					p = makeLinearGradientPaint(fillColor,x,y,angle,effectedRect);
				if(p != null){
					g2.setPaint(p);
					g2.fill(effectedRect);
				}
			}
			
			
			
			// cut the fill away wherever the mask is opaque (outside the flooded region)
			AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.DST_OUT,1.0f);
			g2.setComposite(alpha);
			g2.drawImage(mask,0,0,width,height,null);
			g2.dispose();
			
			Graphics2D g = bimg.createGraphics();
			AlphaComposite alpha2 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,fillAlpha);
			g.setComposite(alpha2);
			g.drawImage(fill,0,0,width,height,null);
			g.dispose();
			fill.flush();
			ImageUtilities.checkinImage(fill);
		}
		return effectedRect;
	}
	
	/**
	 * Paints straight into the mask with SrcOut, which keeps the source only where the mask is
	 * transparent and clears the rest of effectedRect, then draws the mask onto bimg. The clip to
	 * effectedRect is needed because the mask is still opaque white outside it, and that white
	 * would otherwise cover the image.
	 */
	public Rectangle fill_org(BufferedImage bimg,int x,int y){
		synchronized(synchronizationLock){
			long startTime = System.currentTimeMillis();
			
			BufferedImage mask = makeMask(bimg,x,y);
			if(Debugger.isDebugging()) System.out.println("FloodFiller.makeMask: " + (System.currentTimeMillis()-startTime) + "ms");
			
			int width = mask.getWidth();
			int height = mask.getHeight();
			
			startTime = System.currentTimeMillis();
			// SrcOut draws the paint only where the mask is transparent (the flooded region, which
			// holds whiteInt) and clears the rest of effectedRect.
			Graphics2D g2 = mask.createGraphics();
			g2.setComposite(AlphaComposite.SrcOut);
			

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
			if(fillType == FILL_TYPE_SOLID){
				if(fillColor == null)
					return null;
				g2.setColor(fillColor[0]);
				g2.fill(effectedRect);
			}
			else if(fillType == FILL_TYPE_PATTERN){
				if(paint == null)
					return null;
				g2.setPaint(paint);
				g2.fill(effectedRect);
			}
			else if(fillType == FILL_TYPE_GRADIENT){
				Paint p = null;
				if(gradientType == GRADIENT_TYPE_RADIAL)
					p = makeRadialGradientPaint(fillColor,x,y,effectedRect);
				else if(gradientType == GRADIENT_TYPE_ANGULAR)
					p = makeAngularGradientPaint(fillColor,x,y,angle);
				else
					p = makeLinearGradientPaint(fillColor,x,y,angle,effectedRect);
				if(p != null){
					g2.setPaint(p);
					g2.fill(effectedRect);
				}
				else{
					// Clearing leaves only the white outside effectedRect, which the clip hides,
					// so a missing gradient draws nothing.
					g2.setComposite(AlphaComposite.Clear);
					g2.fill(effectedRect);
				}
			}
			g2.dispose();
			
			startTime = System.currentTimeMillis();
			Graphics2D g = bimg.createGraphics();
			AlphaComposite alpha2 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,fillAlpha);
			g.setComposite(alpha2);
			g.clip(effectedRect);
			g.drawImage(mask,0,0,width,height,null);
			g.dispose();
			
			ImageUtilities.checkinImage(mask);
		}
		return effectedRect;
	}
	/**
	 * Stores tolerance in the field, so it also applies to later fills.
	 */
	public BufferedImage makeMask(BufferedImage bimg,int x,int y,float tolerance){
		this.tolerance = tolerance;
		return makeMask(bimg,x,y);
	}
	
	/**
	 * Returns a mask the size of bimg, checked out from ImageUtilities, that is transparent where
	 * pixels are 4-connected to the seed (x, y) and pass the tolerance test, and opaque white
	 * elsewhere. Reading through getDataElements into an int array expects a raster holding one
	 * int per pixel, such as TYPE_INT_ARGB.
	 */
	public BufferedImage makeMask(BufferedImage bimg,int x,int y){
		
		width = bimg.getWidth();
		height = bimg.getHeight();
		
		seedColor = new Color(bimg.getRGB(x,y));
		
		pixels = Closet.getIntArray(width*height);
		bimg.getRaster().getDataElements(0,0,width,height,pixels);
		
		seedPixel = pixels[y*width+x];
		seedAlpha = seedPixel >> 24 & 0xff;
		seedRed   = seedPixel >> 16 & 0xff;
		seedGreen = seedPixel >> 8  & 0xff;
		seedBlue  = seedPixel >> 0  & 0xff;
		
		// These grow only when a pixel is added, giving the region's inclusive extremes.
		int x1=x,y1=y,x2=x,y2=y;
		BufferedImage mask = ImageUtilities.checkoutImage(width,height,BufferedImage.TYPE_INT_ARGB,true);
		Graphics2D g = mask.createGraphics();
		g.setColor(new Color(255,255,255, 255));
		g.fillRect(0,0,width,height);
		g.dispose();
		
		WritableRaster raster = mask.getRaster();
		
		int mpixels[] = Closet.getIntArray(width*height);
		raster.getDataElements(0,0,width,height,mpixels);
		// The seed is marked first so its neighbours never re-add it.
		mpixels[y*width+x] = whiteInt;
		
		int pixelQueue[] = Closet.getIntArray(pixels.length);
		int pixelQueueSize = 0;
		// Coordinates are packed as (y << 16) + x and unpacked with 0xffff masks, so both must be
		// below 65536; (3, 2) packs to 131075.
		pixelQueue[0] = (y << 16) + x;
		pixelQueueSize = 1;
		
		// Each pixel is marked before it is pushed and marked pixels fail pixelCheck, so each is
		// queued at most once and width*height slots suffice.
		while(pixelQueueSize > 0){
			x = (pixelQueue[0] & 0xffff);
			y = (pixelQueue[0] >> 16) & 0xffff;
			pixelQueueSize--;
			// Removal takes slot 0 and moves the last entry into it, so order is not
			// first-in-first-out; only which pixels are reached matters.
			pixelQueue[0] = pixelQueue[pixelQueueSize];
			
			if(x > 0){// check pixel to the left
				if(pixelCheck(mpixels,x-1,y)){
					mpixels[y*width+x-1] = whiteInt;
					pixelQueue[pixelQueueSize] = (y << 16) + (x-1);
					pixelQueueSize++;
					if(x-1 < x1)x1 = x-1;
				}
			}
			
			if(y > 0){// check pixel above
				if(pixelCheck(mpixels,x,y-1)){
					mpixels[(y-1)*width+x] = whiteInt;
					pixelQueue[pixelQueueSize] = ((y-1) << 16) + x;
					pixelQueueSize++;
					if(y-1 < y1)y1 = y-1;
				}
			}
			
			if(x < width-1){// check pixel to the right
				if(pixelCheck(mpixels,x+1,y)){
					mpixels[y*width+x+1] = whiteInt;
					pixelQueue[pixelQueueSize] = (y << 16) + (x+1);
					pixelQueueSize++;
					if(x+1 > x2)x2 = x+1;
				}
			}
			
			if(y < height-1){// check pixel below
				if(pixelCheck(mpixels,x,y+1)){
					mpixels[(y+1)*width+x] = whiteInt;
					pixelQueue[pixelQueueSize] = ((y+1) << 16) + x;
					pixelQueueSize++;
					if(y+1 > y2)y2 = y+1;
				}
			}
		}
		raster.setDataElements(0,0,width,height,mpixels);
		
		// Adding 1 turns inclusive extremes into a size; a seed alone gives a 1x1 rectangle.
		effectedRect = new Rectangle(x1,y1,x2-x1+1,y2-y1+1);
		
		Closet.putIntArray(pixels);
		Closet.putIntArray(mpixels);
		Closet.putIntArray(pixelQueue);
		
		return mask;
	}
	
	public Rectangle getBounds(){
		return effectedRect;
	}
	
	/**
	 * A pixel already at whiteInt has been visited and is rejected before any color test.
	 */
	private boolean pixelCheck(int mpixels[],int x,int y){
		int tp = y * width + x;
		if(mpixels[tp] == whiteInt){
			return false;
		}
		return pixel_within_tolerance(x,y);
	}
	
	/**
	 * With a transparent seed only alpha counts: a pixel matches when its alpha is at most
	 * tolerance*254, whatever its color. Otherwise a fully transparent pixel never matches, and
	 * the largest red, green or blue difference from the seed must not exceed tolerance*125. With
	 * tolerance 0.5 and seed red 100, red 160 (difference 60) matches and red 170 (70) does not,
	 * if green and blue are equal.
	 */
	private boolean pixel_within_tolerance(int x,int y) {
		if(x >= width || y >= height)
			return false;
		
		int pixel = pixels[y*width+x];
		int alpha = pixel >> 24 & 0xff;
		int red   = pixel >> 16 & 0xff;
		int green = pixel >> 8  & 0xff;
		int blue  = pixel >> 0  & 0xff;
		
		int max = 0;
		int diff = 0;
		if(seedAlpha == 0){
			if(alpha <= tolerance*254){
				return true;
			}
			return false;
		}
		else if(alpha == 0){
			return false;
		}
		
		diff = Math.abs(red-seedRed);
		if(diff > max)
			max = diff;
		
		diff = Math.abs(green-seedGreen);
		if(diff > max)
			max = diff;
		
		diff = Math.abs(blue-seedBlue);
		if(diff > max)
			max = diff;
		
		if(max > tolerance*125)
			return false;
		
		return true;
	}
	
	public float getTolerance(){return tolerance;}
	public void setTolerance(float tolerance){this.tolerance = tolerance;}
	
	
	public float getFillAlpha(){return fillAlpha;}
	public void setFillAlpha(float fillAlpha){this.fillAlpha = fillAlpha;}
	
	public void setFillColor(Color c){
		Color t[] = new Color[1];
		t[0] = c;
		fillColor = t;
	}
	public void setFillColor(Color c[]){
		fillColor = c;
	}
	public Color[] getFillColor(){return fillColor;}
	
	/**
	 * Radians; the radial gradient reads this field directly rather than a parameter.
	 */
	double angle=Math.PI/4;
	public void setAngle(double angle){this.angle = angle;}
	public double getAngle(){return angle;}
	
	double displacement=1;
	public void setDisplacement(double displacement){this.displacement = displacement;}
	public double getDisplacement(){return displacement;}
	boolean cycleGradient=false;
	
	
	/**
	 * A texture paint switches to pattern mode with its image and a Color to solid mode; anything
	 * else throws IllegalArgumentException, and null throws NullPointerException from getClass.
	 */
	public void setFillPaint(Paint p){
		if (p instanceof IsTexturePaint) {
			setFillType(FILL_TYPE_PATTERN);
			setFillPattern(((IsTexturePaint) p).getImage());

		} else if (p instanceof Color) {
			setFillType(FILL_TYPE_SOLID);
			setFillColor((Color) p);
		} else {
				throw new IllegalArgumentException(
						"Unknown paint type for fill: " + p.getClass());
			}
	}
	
		/**
		 * Any failure loading or converting the file becomes an IllegalArgumentException without
		 * the original cause.
		 */
		public void setFillPattern(File f) {
		try {
			BufferedImage image = ImageUtilities.createBufferedImage(f);
			setFillPattern(CompatibleBufferedImage.makeCompatible(image));
		} catch (Exception e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The anchor rectangle sits at the origin with the image's size, so tiles line up from (0, 0)
	 * of the target wherever the fill starts.
	 */
	public void setFillPattern(BufferedImage b) {

		paint = new CachingTexturePaint(b, new Rectangle(0, 0, b.getWidth(), b.getHeight()));
	}
	public void setFillType(int t){
		fillType = t;
	}
	public void setFillType(int t,int g){
		fillType = t;
		gradientType = g;
	}
	public int getFillType(){
		return fillType;
	}
	
	/**
	 * Places start and end symmetrically around the seed, half the shorter side of rect away along
	 * the angle, with sin giving the x offset and cos the y offset. For a 100x60 rect at pi/4, d
	 * is 30 and both offsets are about 21.2, so start is (x-21, y-21) and end (x+21, y+21).
	 * Returns null with fewer than two colors or if the constructor throws.
	 */
	private Paint makeLinearGradientPaint(Color colors[],int x,int y,double angle,Rectangle rect){
		if(colors.length < 2)
			return null;
		
		double d = Math.min(rect.width,rect.height)*.5;
		double offy = d * Math.cos(angle);
		double offx = d * Math.sin(angle);
		Point start = new Point((int)(x-offx),(int)(y-offy));
		Point end = new Point((int)(x+offx),(int)(y+offy));
		float fractions[] = new float[colors.length-1];
		for(int i=0;i<fractions.length;i++)
			fractions[i] = 1f;
		
		GradientPaintExt gp = null;
		try{
			gp = new GradientPaintExt(start,end,fractions,colors,cycleGradient);
		}
		catch(Exception e){}
		
		return gp;
	}
	
	/**
	 * Builds bounds centered on the seed with half-width d*sin(angle) and half-height
	 * d*cos(angle), d being the shorter side of rect. With d 60 at pi/4 both halves are about
	 * 42.4, giving (x-42, y-42, 84, 84). Returns null with fewer than two colors or if
	 * construction throws.
	 */
	private Paint makeRadialGradientPaint(Color colors[],int x,int y,Rectangle rect){
		if(colors.length < 2)
			return null;
		
		double d = Math.min(rect.width,rect.height);
		
		double offy = d * Math.cos(angle);
		double offx = d * Math.sin(angle);
		Rectangle bounds = new Rectangle((int)(x-offx),(int)(y-offy),(int)(offx*2),(int)(offy*2));
		float fractions[] = new float[colors.length-1];
		for(int i=0;i<fractions.length;i++)
			fractions[i] = 1f;
		
		RadialGradientPaintExt gp = null;
		try{
			gp = new RadialGradientPaintExt(bounds,colors,fractions);
		}
		catch(Exception e){}
		
		return gp;
	}
	
	private Paint makeAngularGradientPaint(Color colors[],int x,int y,double angle){
		if(colors.length < 2)
			return null;
		
		// Appending the first color when the ends differ makes the sweep finish where it starts:
		// [red, blue] becomes [red, blue, red]; the caller's array is left as it was.
		if(!colors[0].equals(colors[colors.length-1])){
			Color nc[] = new Color[colors.length+1];
			for(int i=0;i<colors.length;i++)
				nc[i] = colors[i];
			nc[nc.length-1] = colors[0];
			colors = nc;
		}
		Point2D center = new Point2D.Double(x,y);
		float fractions[] = new float[colors.length-1];
		for(int i=0;i<fractions.length;i++)
			fractions[i] = 1f;
		AngularGradientPaint gp = null;
		gp = new AngularGradientPaint(center,colors,fractions,(float)angle);
		return gp;
	}
	
	/**
	 * Replaces the 4-connected run of pixels exactly equal to the seed value with fillc, writing
	 * the raster directly with no tolerance, mask or compositing; the raster must return int[]
	 * data.
	 */
	public static void quickFill(BufferedImage bimg,int x,int y,int fillc){
		int width = bimg.getWidth();
		int height = bimg.getHeight();
		
		WritableRaster raster = bimg.getRaster();
		int pixels[] = (int[])raster.getDataElements(0,0,width,height,null);
		
		int targetc = pixels[y*width+x];
		
		// Without this, filled pixels would still equal targetc and be pushed again without end.
		if(targetc == fillc)
			return;
		
		int pixelQueue[] = new int[pixels.length];
		int pixelQueueSize = 0;
		pixelQueue[0] = (y << 16) + x;
		// Recoloring before pushing serves as the visited mark, so each pixel is queued once.
		pixels[y*width+x] = fillc;
		pixelQueueSize = 1;
		
		while(pixelQueueSize > 0){
			x = (pixelQueue[0] & 0xffff);
			y = (pixelQueue[0] >> 16) & 0xffff;
			pixelQueueSize--;
			pixelQueue[0] = pixelQueue[pixelQueueSize];
			
			if(x > 0 && pixels[y*width+x-1] == targetc){//If the pixel on the left matches img pixel
				pixels[y*width+x-1] = fillc;
				pixelQueue[pixelQueueSize] = (y << 16) + (x-1);
				pixelQueueSize++;
			}
			if(y > 0 && pixels[(y-1)*width+x] == targetc){//If the pixel above matches img pixel
				pixels[(y-1)*width+x] = fillc;
				pixelQueue[pixelQueueSize] = ((y-1) << 16) + x;
				pixelQueueSize++;
			}
			if(x < width-1 && pixels[y*width+x+1] == targetc){//If the pixel on the right matches img pixel
				pixels[y*width+x+1] = fillc;
				pixelQueue[pixelQueueSize] = (y << 16) + (x+1);
				pixelQueueSize++;
			}
			if(y < height-1 && pixels[(y+1)*width+x] == targetc){//If the pixel below matches img pixel
				pixels[(y+1)*width+x] = fillc;
				pixelQueue[pixelQueueSize] = ((y+1) << 16) + x;
				pixelQueueSize++;
			}
		}
		raster.setDataElements(0,0,width,height,pixels);
		
	}
}
