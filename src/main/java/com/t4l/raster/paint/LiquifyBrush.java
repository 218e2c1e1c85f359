/*
 * Smears image pixels along a stroke. filter places circular dabs from (x2, y2) back to (x1, y1),
 * spaced by gooHeight, and each pixel inside a dab takes the color of a pixel further along the
 * stroke, blended 7 to 1 with that pixel's neighbours. Reads use a copy made at the start of the
 * call; writes go straight into the image's int buffer.
 */
package com.t4l.raster.paint;

import com.t4l.ib.painttools.Painter;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Vector;

public class LiquifyBrush extends Painter{
	
	/**
	 * Persists across calls, so dab spacing carries over between strokes.
	 */
	float totalDistance;
	float gooHeight;
	float gooeyness;
	boolean status=false;
	
	public LiquifyBrush(){
		totalDistance = 0;
		gooeyness = 1;
	}
	
	
	
	public void filter(BufferedImage img,
	float diameter,float x1,float y1,float x2,float y2){
		status=true;
		// Dab spacing and maximum pull distance: diameter 20 with gooeyness 1 gives 5.
		gooHeight = diameter*gooeyness*.25f;
		
		// The raster must be backed by DataBufferInt; since reads use the copy, every dab in one
		// call samples the image as it was before the call.
		int savePixels[] = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
		int pixels[] = new int[savePixels.length];
		System.arraycopy(savePixels,0,pixels,0,savePixels.length);
		
		int width = img.getWidth();
		int height = img.getHeight();
		float dx = x2 - x1;
		float dy = y2 - y1;
		float distance = (float)Math.sqrt(dx*dx + dy*dy);
		// When the two points coincide, distance is 0 and both slopes are set to 0.
		float slopex = distance == 0 ? 0 : dx/distance;
		float slopey = distance == 0 ? 0 : dy/distance;
		
		float radius = diameter/2;
		
		Vector pointsVector = new Vector();
		pointsVector = new Vector();
		// i = distance gives (x2, y2), so dabs run from the stroke's end toward its start.
		for(int i = (int)distance; i >=0 ; i--) {
			status=true;
			totalDistance++;
			// A dab falls only where the remainder is below 1: with gooHeight 5, at totals 5, 10,
			// 15.
			int mod = (int)(totalDistance % gooHeight);
			if(mod != 0) {
				continue;
			}
			
			int centerx = (int)(x1 + i * slopex);
			int centery = (int)(y1 + i * slopey);
			
			Point points = new Point(centerx,centery);
			// Truncation can map several steps to one center; repeats are skipped.
			if(pointsVector.contains(points)) {
				continue;
			}
			pointsVector.add(points);
			
			int startx = (int)(centerx - radius);
			int starty = (int)(centery - radius);
			int endx = (int)(centerx + radius);
			int endy = (int)(centery + radius);
			
			for(int py=starty; py<endy; py++){
				for(int px=startx; px<endx; px++){
					status=true;
					if(px < 0 || px >= width || py < 0 || py >= height){
						continue;
					}
					float pdistance = (float)Math.sqrt(Math.pow(px-centerx,2)+Math.pow(py-centery,2));
					if(pdistance > radius) continue;
					
						// The pull shrinks linearly from gooHeight at the center to 0 at the rim:
						// with gooHeight 5 on a rightward stroke, the center reads 5 pixels to its
						// right and a pixel at half radius reads 2 (2.5 truncated).
						int nx = px + (int)(gooHeight*slopex*(1-pdistance/radius));
						int ny = py + (int)(gooHeight*slopey*(1-pdistance/radius));
						
						if(nx < 0 || nx >= width || ny < 0 || ny >= height){
							continue;
						}
						
						savePixels[py*width+px] = blendWithNeighbours(pixels,width,height,nx,ny);
						
						
				}
			}
		}
		status=false;
	}
	
	public boolean isBusy(){return status;}
	/**
	 * Mixes the pixel at (x, y) 7 to 1 with the average of its in-bounds left, right, upper and
	 * lower neighbours, per channel.
	 */
	private int blendWithNeighbours(int pixels[],int width,int height,int x,int y){
		int blueSum=0,greenSum=0,redSum=0,alphaSum=0;
		int count = 0;
		
		// i from 0 to 3 gives offsets (-1,0), (1,0), (0,-1), (0,1).
		for(int i=0;i<4;i++){
			int offx = i < 2 ? i==0?-1:1 : 0;
			int offy = i > 1 ? i==3?1:-1 : 0;
			
			int nx=x+offx;
			int ny=y+offy;
			
			if(nx < 0 || nx >= width || ny < 0 || ny >= height){
				continue;
			}
			int pixel = pixels[ny*width+nx];
				
			alphaSum +=  (pixel >> 24) & 0xff;
			redSum   +=  (pixel >> 16) & 0xff;
			greenSum +=  (pixel >> 8) & 0xff;
			blueSum  +=  (pixel >> 0) & 0xff;
			count++;
		}
		
		int pixel = pixels[y*width+x];
		int alpha = (pixel >> 24) & 0xff;
		int red   = (pixel >> 16) & 0xff;
		int green = (pixel >> 8) & 0xff;
		int blue  = (pixel >> 0) & 0xff;
		// Alpha 200 with neighbour average 120 gives (1400 + 120) / 8 = 190.
		alpha = ((7*alpha) + (alphaSum/count))/8;
		red   = ((7*red  ) +  (redSum/count))/8;
		green = ((7*green) +(greenSum/count))/8;
		blue  = ((7*blue ) + (blueSum/count))/8;
		
		return  alpha << 24 | 
				red << 16 | 
				green << 8 | 
				blue << 0;
	}
}
