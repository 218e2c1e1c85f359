/*
 * Turns an image into a stained-glass look. A pooled copy is run through a Mosaic filter, random
 * seeds are scattered over it, and the Voronoi edges between the seeds are computed as line
 * segments. The copy is then cleared and the edges are drawn as thin lines. Each cell is
 * flood-filled from its seed with the Mosaic color sampled there, and the edges are redrawn with a
 * thick antialiased stroke in the leading color. The result is copied back into the input.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.StainedGlassEditor;
import com.t4l.raster.paint.FloodFiller;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ListIterator;
import java.util.Random;
import java.util.Vector;

public class StainedGlass extends ImageFilter {	
	public static float DEFAULT_AMOUNT = 0.5f;
	public static float DEFAULT_THICKNESS = 0.5f;
	public static Color DEFAULT_LCOLOR = new Color(0, 0, 0);

	/**
	 * Drives both the seed count (100*amount+20) and the Mosaic setting (1-amount); 0.5 gives 70
	 * seeds and a Mosaic amount of 0.5.
	 */
	float amount;
	/**
	 * Becomes a stroke of 10*thickness+2 pixels, so 0.5 gives 7; the same width keeps seeds half a
	 * stroke away from the edges.
	 */
	float thickness;
	Color leadingcolor;
	int pqadd=0;
	
	transient StainedGlassEditor editor;
	/**
	 * Created on the first filter call and reused afterwards, with only its amount updated per
	 * call.
	 */
	transient Mosaic lag;
	
	public StainedGlass() {
		this(DEFAULT_AMOUNT, DEFAULT_THICKNESS, DEFAULT_LCOLOR);
	}
	public StainedGlass(float amount, float thickness, Color leadingcolor) {
		this.amount = amount;
		this.thickness = thickness;
		this.leadingcolor = leadingcolor;
	}
	/**
	 * The copy gets the three settings only; its editor and Mosaic are created when first needed.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new StainedGlass(amount, thickness, leadingcolor);
	}
	public ImageFilterEditor getEditor() {
		if (editor == null) {
			editor = new StainedGlassEditor(this);
		}
		return editor;
	}
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof StainedGlassEditor) {
			this.editor = (StainedGlassEditor) editor;
			editor.setImageFilter(this);
		} else {
			editor = new StainedGlassEditor(this);
		}
	}
	public boolean supportsPreview() {
		return false;
	}
	public String getName() {
		return "fxStainedGlass";
	}
	
	public float getAmount() {
		return amount;
	}
	public void setAmount(float amount) {
		this.amount = amount;
	}
	public Color getLeadingcolor() {
		return leadingcolor;
	}
	public void setLeadingcolor(Color leadingcolor) {
		this.leadingcolor = leadingcolor;
	}
	public float getThickness() {
		return thickness;
	}
	public void setThickness(float thickness) {
		this.thickness = thickness;
	}
	public void filter(BufferedImage bi) {
		int width = bi.getWidth();
		int height = bi.getHeight();

		// Works on a pooled ARGB copy, so the input is only written by the final drawImage.
		BufferedImage clone = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = clone.createGraphics();
		g2.drawImage(bi, 0, 0, null);
		g2.dispose();

		int points = (int) (100 * amount) + 20;
		float thick = 10 * thickness + 2;
		
		if(lag == null)
			lag = new Mosaic(amount);
		lag.setAmount(1-amount);
		lag.filter(clone);

		// Rebuilt from the RGB channels only, so any alpha in the leading color is dropped and the
		// lines are opaque.
		Color lcolor = new Color(leadingcolor.getRed(), leadingcolor.getGreen(),
					leadingcolor.getBlue());
		
		Point[] p = randomMap(points, thick, width, height);
		Vector vor = voronoi(p, width, height);
		
		WritableRaster raster = clone.getRaster();
		int arraySize = width*height;
		// The Mosaic colors must be captured before fillRect overwrites the copy, because the
		// fills below take their colors from this array.
		int pixels[] = Closet.getIntArray(arraySize);
		raster.getDataElements(0,0,width,height,pixels);
		
		Graphics2D g = clone.createGraphics();
		g.fillRect(0,0,width,height);

		g.setStroke(new BasicStroke(1f));
		g.setColor(lcolor);
		// The edges are drawn as 1-pixel lines before any cell is filled from its seed.
		paintVoronoi(g, vor);
			
		for(int i=0;i<p.length;i++) {
			// Row-major index of the seed; seed (3,2) in a 100-wide image is 2*100+3 = 203.
			int px = (p[i].y*width)+p[i].x;
			if(px > 0 && px < pixels.length) {
				int fc = pixels[px];
				FloodFiller.quickFill(clone, p[i].x, p[i].y, fc);
			}
		}

		// The second pass draws the same segments thick and antialiased after the fills, so the
		// leading lies on top of the cell colors.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    	g.setStroke(new BasicStroke(thick));
		paintVoronoi(g, vor);
    	g.dispose();

		g = bi.createGraphics();
		g.drawImage(clone, 0, 0, null);
		g.dispose();
		
		ImageUtilities.checkinImage(clone);
		Closet.putIntArray(pixels);
	}
	/**
	 * With thick 7 and width 100, x = (int)(3.5 + r*93), which lies between 3 and 96. Each call
	 * creates a new unseeded Random, so the layout differs from call to call.
	 */
	private Point[] randomMap(int points, float thick, int width, int height) {
		Random rnd = new Random();
		Point [] p = new Point[points];
		for(int i=0;i<points;i++) {
			int x = (int)(thick*(0.5) + (rnd.nextFloat() * (width-thick)));
			int y = (int)(thick*(0.5) + (rnd.nextFloat() * (height-thick)));
			p[i] = new Point(x,y);
		}
		return p;
	}	
	/**
	 * Each element is an Integer[4] holding x1, y1, x2 and y2, as built by voronoi.
	 */
	public void paintVoronoi(Graphics2D g, Vector v) {
		for (ListIterator iter = v.listIterator(); iter.hasNext(); ) {
			Integer[] points = (Integer[]) iter.next();
			g.drawLine(points[0], points[1], points[2], points[3]);
		}
	}
	public Vector voronoi(Point [] p, int haba, int taka) {
		Vector v = new Vector();
		return voronoi(v,p, haba, taka);
	}
	/**
	 * For each pair of seeds, the perpendicular bisector is clipped to the haba by taka box and
	 * cut where bisectors with other seeds cross it. The first piece whose midpoint has no nearer
	 * seed is recorded as the pair's edge. With fewer than two seeds, v is returned as passed.
	 */
	public Vector voronoi(Vector v, Point [] p, int haba, int taka) {
//		Automatic Voronoi-Thiessen diagram generator
		double  x0,y0,xa1,ya1;
		x0=0;
		y0=0;
		xa1=0;
		ya1=0;

		int   l,xz,yz,xz2,yz2;
		int   N=p.length;
		double  xx;
		double yy;
		double ys;
		double  x1[]=new double[p.length] ;
		double  y1[]=new double[p.length];
		int x[]=new int[p.length];
		int y[]=new int[p.length];
		double  t,t2,us,ds;
		double   s[]=new double[p.length];
		double  sa0,sa1,sa2,sa3,sa4,sa5,di,di4,di3,cp3,cpx3,ys3,y20,y21;

		double  kx[]=new double[p.length];
		double  ky[]=new double[p.length];
		double  kz[]=new double[p.length];
		double  di2,cp2,cpx;
		int   br,br2,sa6;

		for(int k=0;k<N;k++)
		{
			// Each seed is shifted by an offset that depends on its index before any slope is
			// taken.
			x1[k] = p[k].x + Math.cos(k * 1.1) + k * 0.0001;
			y1[k] = p[k].y + Math.sin(k * 1.1) + k * 0.001;

			x[k]=(int)x1[k];
			y[k]=(int)y1[k];
			s[k]=jou(x1[k]*x1[k]+y1[k]*y1[k],0.5);
		}
		if (N > 1)
		{
			for(int i=1;i<= N-1;i++)
			{
				for(int j=i+1;j<=N;j++)
				{
					br=0;
					// The bisector has slope di, the negative reciprocal of the i-j slope, and
					// passes through their midpoint with intercept ys. For seeds (0,0) and (2,2),
					// di = -1, the midpoint is (1,1) and ys = 2, giving y = -x + 2.
					di2=(y1[i-1]-y1[j-1])/(x1[i-1]-x1[j-1]);

					di=-1/di2;

					cp2=(y1[i-1]+y1[j-1])/2;
					cpx=(x1[i-1]+x1[j-1])/2;
					ys=cp2 - cpx*di;

					t=jou(x1[i-1]-x1[j-1],2)+jou(y1[i-1]-y1[j-1],2);

					// The start is the left-edge crossing when it lies strictly inside the height,
					// otherwise the top crossing (rising line) or the bottom crossing (falling
					// line). In a 10x10 box the example starts at (0,2).
					if (ys > 0 && ys < taka)
					{
						x0=0;
						y0=ys;
					}
					else
					{
						if (di > 0)
						{
							x0=-ys/di;
							y0=0;
						}
						else
						{
							x0=(taka-ys)/di;
							y0=taka;
						}
					}


					// The end is on the right edge when the line meets it inside the height,
					// otherwise on the bottom or the top. In the example yy = -8 and di < 0, so
					// the end is (2,0).
					yy=di*haba+ys;

					if (yy > 0 && yy < taka)
					{
						xa1=haba;
						ya1=di*haba+ys;
					}
					else
					{
						if (di > 0)
						{
							xa1=(taka-ys)/di;
							ya1=taka;
						}
						else
						{
							xa1=-ys/di;
							ya1=0;
						}
					}

					// kx and ky fit in N entries: the start point, at most N-2 crossings and the
					// end point.
					l=1;
					kx[l-1]=x0;
					ky[l-1]=y0;

					sa2=x1[j-1]-x1[i-1];
					sa4=y1[j-1]-y1[i-1];


					for(int k=1;k<=N;k++)
					{
						if (k != i && k != j)
						{
							di4=((y1[i-1]-y1[k-1])/(x1[i-1]-x1[k-1]));

							di3=-1/di4;
							cp3=(y1[i-1]+y1[k-1])/2;
							cpx3=(x1[i-1]+x1[k-1])/2;
							ys3=cp3 - cpx3*di3;
							t2=jou(x1[i-1]-x1[k-1],2)+jou(y1[i-1]-y1[k-1],2);
							// sa0 and sa1 give the side of the i-k bisector on which each end of
							// the segment lies; opposite signs mean it crosses the segment.
							y20=di3*x0+ys3;
							y21=di3*xa1+ys3;
							sa0=y0-y20;
							sa1=ya1-y21;
							sa3=x1[k-1]-x1[i-1];
							sa5=y1[k-1]-y1[i-1];

							if (sa2*sa3 > 0 && sa4*sa5 > 0)
							{
								sa6=1;
							}
							else
							{
								sa6=0;
							}

							// The pair is dropped when the whole segment is on one side, k is
							// nearer to i than j is, and k lies in the same direction from i as j
							// on both axes (sa6).
							if (sa0*sa1 > 0 && t > t2 && sa6 == 1)
							{
								br=1;
								break;
							}

							// This records a crossing when the ends lie on opposite sides; the
							// lines meet at x = (ys3-ys)/(di-di3).
							if (((sa0*sa1 < 0 || t < t2) || sa6 != 0)
								 && (sa0*sa1 < 0 || t > t2))
							{
								l=l+1;
								kx[l-1]=(ys3-ys)/(di-di3);
								ky[l-1]=di*kx[l-1]+ys;
							}
						}
					}

					if (br == 0)
					{
						// kz is zeroed only because heapv moves a third array along with the sort
						// by x.
						l=l+1;
						kx[l-1]=xa1;
						ky[l-1]=ya1;
						int u;
						for(u=1;u<=l;u++)
						{
							kz[u-1]=0;
						}
						heapv(kx, ky, kz,l);

						// Each piece between neighbouring cut points belongs to the edge if, at
						// its midpoint, no other seed is strictly nearer than i.
						for(int k=1;k<=l-1;k++)
						{
							int k2=k+1;

							xx=(kx[k-1]+kx[k2-1])/2;
							yy=di*xx+ys;

							ds=jou(xx-x1[i-1],2)+jou(yy-y1[i-1],2);

							br2=0;


							for(u=1;u<=N;u++)
							{
								if ((u != i) && (u != j))
								{
									us=jou(xx-x1[u-1],2)+jou(yy-y1[u-1],2);

									if (us < ds)
									{
										br2=1;
										break;
									}
								}
							}
							if (br2 == 0)
							{
								// Adding 0.5 before truncating rounds the end points, so 2.6
								// becomes 3; the break keeps only the first qualifying piece.
								xz=(int)(kx[k-1]+0.5);
								xz2=(int)(kx[k2-1]+0.5);
								yz=(int)(ky[k-1]+0.5);
								yz2=(int)(ky[k2-1]+0.5);							
								
								Integer[] points = new Integer[4];
								points[0] = new Integer(xz);
								points[1] = new Integer(yz);
								points[2] = new Integer(xz2);
								points[3] = new Integer(yz2);
								v.add(points);
								break;
							}
						}
					}

				}
			}
			return v;
		}

		return v;

	}

	public double jou(double a, double b)
	{
	  return Math.pow(a,b);
	}


	// Heap sort of te1 in ascending order, moving te2 and te3 along with it
	void heapv(double te1[], double te2[], double te3[],int NN) {
		
		double b1, b2, b3,c1,c2,c3;
		int ii, kk;

		// Builds a max-heap over the 1-based positions 1..NN by sifting down each parent from NN/2
		// to 1.
		int kks= NN/2;

		for(int kk_=kks;kk_>=1;kk_--)
		{
			kk=kk_;
			ii=kk;
			b1=te1[ii-1];
			b2=te2[ii-1];
			b3=te3[ii-1];

			boolean cond1=true;
			while (cond1)
			{
				int jj=2*ii;
				if (jj <= NN)
				{
					if (jj+1 <= NN)
						if (te1[jj-1] < te1[jj]) jj=jj+1;
						if (te1[jj-1] <= b1)
						{
							te1[ii-1]=b1;
							te2[ii-1]=b2;
							te3[ii-1]=b3;
							cond1=false;
						}
						else
						{
							te1[ii-1]=te1[jj-1];
							te2[ii-1]=te2[jj-1];
							te3[ii-1]=te3[jj-1];
							ii=jj;
						}
				}
				else
				{
				te1[ii-1]=b1;
				te2[ii-1]=b2;
				te3[ii-1]=b3;
				cond1=false;
				}
			}
		}




		// Each pass moves the largest value to position mm and sifts the displaced value down in
		// the first mm entries; NN of 0 or 1 leaves the arrays unchanged.
		for(int mm=NN-1;mm>=1;mm--)
		{
			c1=te1[mm];
			c2=te2[mm];
			c3=te3[mm];
			te1[mm]=te1[0];
			te2[mm]=te2[0];
			te3[mm]=te3[0];

			boolean cond1=true;
			ii=1;
			while (cond1)
			{
				kk=2*ii;
				if (kk <= mm)
				{
					if (kk+1 <= mm)
						if (te1[kk-1] <= te1[kk]) kk=kk+1;
						if (te1[kk-1] <= c1)
						{
							te1[ii-1]=c1;
							te2[ii-1]=c2;
							te3[ii-1]=c3;
							cond1=false;
						}
						else
						{
							te1[ii-1]=te1[kk-1];
							te2[ii-1]=te2[kk-1];
							te3[ii-1]=te3[kk-1];
							ii=kk;
						}
				}
				else
				{
					te1[ii-1]=c1;
					te2[ii-1]=c2;
					te3[ii-1]=c3;
					cond1=false;
				}
			}
		}
	}

}
