/*
 * Grows a grid of diamonds, dots or stars over the first image, each shape showing the second
 * image through it. The name picks the shape and the option picks the grid density. The
 * BufferedImage overload wraps its images in two reused paintables and hands off to the Paintable
 * overload, which builds clip paths row by row and paints image2 through them. lastProgress is
 * reset to -1 by prepareTransition and finishedTransition, so only the first frame painted after
 * either call lays down image1 as a background.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

public class TiledShapeTransitions implements TransitionRenderer
{
	/**
	 * Names and option labels are looked up through this Strings instance. paintTransition
	 * compares its arguments against these same looked-up values with equals, so callers must pass
	 * strings obtained from getNames and getOptions.
	 */
	private static Strings strings = new Strings("com/t4l/transition/TiledShapeTransitions");
	protected static final String DIAMONDS = strings.get("diamonds");
	protected static final String DOTS = strings.get("dots");
	protected static final String STARS = strings.get("stars");
	
	protected static final String OPTION_BIG = strings.get("optionBig");
	protected static final String OPTION_SMALL = strings.get("optionSmall");
	protected static final String OPTION_TINY = strings.get("optionTiny");
	
	private static final int TYPE_DIAMONDS = 0;
	private static final int TYPE_DOTS = 1;
	private static final int TYPE_STARS = 2;
	
	public TiledShapeTransitions()
	{
	}

	public boolean isOpaque(String name, String options)
	{
		return true;
	}
	
	/**
	* @see com.t4l.transition.TransitionManager#getNames
	*/
	public String[] getNames(boolean includeAlphaBased)
	{
		return new String[] {DIAMONDS, DOTS, STARS};
	}

	public int getEstimatedPerformance(String name, String option)
	{
		return FAST;
	}
	
	/**
	* @see com.t4l.transition.TransitionManager#getOptions
	*/
	public String[] getOptions(String name)
	{
		return new String[] {OPTION_BIG, OPTION_SMALL, OPTION_TINY};
	}
	
	/**
	 * These wrappers are reused on every call of the BufferedImage overload, and the result of
	 * setBufferedImage is passed straight on as the Paintable.
	 */
	BufferedImagePaintable paintable1 = new BufferedImagePaintable();
	BufferedImagePaintable paintable2 = new BufferedImagePaintable();
	public Rectangle paintTransition(
			Graphics2D g,
			BufferedImage image1,
			BufferedImage image2,
			String name,
			String option,
			float state,
			boolean redrawEntireImage)
	{
		return paintTransition(g, 
			paintable1.setBufferedImage(image1), 
			paintable2.setBufferedImage(image2),
			name, option, state, redrawEntireImage);
	}
	
	/**
	* @see com.t4l.transition.TransitionManager#paintTransition
	*/
	public Rectangle paintTransition(
			Graphics2D g,
			Paintable image1,
			Paintable image2,
			String name,
			String option,
			float state,
			boolean redrawEntireImage)
	{
		int width = image1.getWidth();
		int height = image1.getHeight();
	
		// Grid cells per side are 3, 9 or 27; an option matching none of the three labels keeps
		// the default of 9.
		int sections = 9;
		if (option.equals(OPTION_BIG))
		{
			sections = 3;
		}
		else if (option.equals(OPTION_SMALL))
		{
			sections = 9;
		}
		else if (option.equals(OPTION_TINY))
		{
			sections = 27;
		}
		
		int shapeType;
		if (name.equals(DIAMONDS))
		{
			shapeType = TYPE_DIAMONDS;
		}
		else if (name.equals(STARS))
		{
			shapeType = TYPE_STARS;
		}
		else if (name.equals(DOTS))
		{
			shapeType = TYPE_DOTS;
		}
		else
		{
			throw new IllegalArgumentException("Unsupported shape name " + "\"" + name + "\"");
		}

		// image1 is painted only when a full redraw is asked for and no frame has been painted
		// since prepareTransition or finishedTransition. Later frames rely on image1 already being
		// on the target.
		if (redrawEntireImage && lastProgress == -1)
		{
			image1.paint(g, true);
		}
		
		lastProgress = state;
		
		// Cell size is rounded down and then padded by one so the grid is never narrower than the
		// image: width 100 with 9 sections gives 100 / 9 + 1 = 12, and 9 cells span 108.
		int xspacing = width / sections + 1;
		int yspacing = height / sections + 1;

		int shapeWidth = 0;
		int shapeHeight = 0;

		// At state 1, diamonds and dots reach twice the cell size and stars three times. With a 12
		// pixel cell at state 0.5, a diamond is 12 pixels wide and a star 18.
		float scaleFactor;
		if (shapeType == TYPE_STARS)
		{
			scaleFactor = state * 3;
		}
		else
		{
			scaleFactor = state * 2;
		}
		shapeWidth = (int)(xspacing * scaleFactor);
		shapeHeight = (int)(yspacing * scaleFactor);
		
		GeneralPath evenPath = new GeneralPath();
		GeneralPath oddPath = new GeneralPath();
		
		// Alpha is 0.5 at state 0.25. From state 0.5 on, no composite is set here, so the
		// Graphics2D keeps the composite it already has.
		float alpha = state * 2;

		// During the first half of the transition the shapes also fade in.
		if (alpha < 1)
		{
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		}

		// Rows start at -1 so an extra row sits above the grid; once shapes outgrow their cells,
		// that row covers the top edge of the image.
		for (int j = -1; j < sections; j++)
		{
			// Each row is clipped and painted on its own, so both paths are cleared before the
			// next row is built.
			evenPath.reset();
			oddPath.reset();
			
			// This centres the shape on its cell: yspacing 12, j 0 and shapeHeight 12 give 6 - 6 =
			// 0. A larger shape gives a negative offset and spills into neighbouring cells.
			int transy = (int)(yspacing * (j + 0.5f) - shapeHeight / 2);
			
			for (int i = 0; i < sections; i++)
			{
				int transx = (int)(xspacing * (i + 0.5f) - shapeWidth / 2);
				
				GeneralPath path;
				// Alternate shapes in a row go to separate paths, so two neighbouring shapes never
				// share a clip. Because parity uses i + j, the pattern flips from row to row like
				// a checkerboard.
				if ((i + j) % 2 == 0)
				{
					path = evenPath;
				}
				else
				{
					path = oddPath;
				}
			
				// Same shapes as built by areaBuilder.
				if (shapeType == TYPE_DOTS)
				{
					// The ellipse is inset 6 pixels on every side, so dots are 12 pixels smaller
					// than the diamonds' box.
					Shape shape = new Ellipse2D.Float(transx + 6, transy + 6, shapeWidth - 12, shapeHeight - 12);
					path.append(shape, false);
				}
				else if (shapeType == TYPE_DIAMONDS)
				{
					path.moveTo(transx + 0, transy + shapeHeight / 2);
					path.lineTo(transx + shapeWidth / 2, transy + 0);
					path.lineTo(transx + shapeWidth, transy + shapeHeight / 2);
					path.lineTo(transx + shapeWidth / 2, transy + shapeHeight);
					path.lineTo(transx + 0, transy + shapeHeight / 2);
					path.closePath();
				}
				else if (shapeType == TYPE_STARS)
				{
					// Star vertices are fixed points on an 83 by 144 reference box, scaled to the
					// current shape width and height.
					path.moveTo(transx + shapeWidth * (0f / 83), transy + shapeHeight * (54f / 144));
					path.lineTo(transx + shapeWidth * (32f / 83), transy + shapeHeight * (54f / 144));
					path.lineTo(transx + shapeWidth * (42f / 83), transy + shapeHeight * (0f / 144));
					path.lineTo(transx + shapeWidth * (52f / 83), transy + shapeHeight * (54f / 144));
					path.lineTo(transx + shapeWidth * (83f / 83), transy + shapeHeight * (54f / 144));
					path.lineTo(transx + shapeWidth * (57f / 83), transy + shapeHeight * (89f / 144));
					path.lineTo(transx + shapeWidth * (67f / 83), transy + shapeHeight * (144f / 144));
					path.lineTo(transx + shapeWidth * (42f / 83), transy + shapeHeight * (110f / 144));
					path.lineTo(transx + shapeWidth * (17f / 83), transy + shapeHeight * (144f / 144));
					path.lineTo(transx + shapeWidth * (26f / 83), transy + shapeHeight * (89f / 144));
					path.lineTo(transx + shapeWidth * (0f / 83), transy + shapeHeight * (54f / 144));
					path.closePath();
				}
			}
			
			// setClip replaces the clip rather than intersecting it, so image2 is painted twice
			// per row, once through each parity's shapes.
			g.setClip(evenPath);
			image2.paint(g, true);
			g.setClip(oddPath);
			image2.paint(g, true);
		}

		return new Rectangle(0, 0, width, height);
	}

	private void areaBuilder(GeneralPath path, int shapeType, int transx, int transy, int transwidth, int transheight)
	{
		if (shapeType == TYPE_DOTS)
		{
			Shape shape = new Ellipse2D.Float(transx + 6, transy + 6, transwidth - 12, transheight - 12);
			path.append(shape, false);
		}
		else if (shapeType == TYPE_DIAMONDS)
		{
			path.moveTo(transx + 0, transy + transheight / 2);
			path.lineTo(transx + transwidth / 2, transy + 0);
			path.lineTo(transx + transwidth, transy + transheight / 2);
			path.lineTo(transx + transwidth / 2, transy + transheight);
			path.lineTo(transx + 0, transy + transheight / 2);
			path.closePath();
		}
		else if (shapeType == TYPE_STARS)
		{
			path.moveTo(transx + transwidth * (0f / 83), transy + transheight * (54f / 144));
			path.lineTo(transx + transwidth * (32f / 83), transy + transheight * (54f / 144));
			path.lineTo(transx + transwidth * (42f / 83), transy + transheight * (0f / 144));
			path.lineTo(transx + transwidth * (52f / 83), transy + transheight * (54f / 144));
			path.lineTo(transx + transwidth * (83f / 83), transy + transheight * (54f / 144));
			path.lineTo(transx + transwidth * (57f / 83), transy + transheight * (89f / 144));
			path.lineTo(transx + transwidth * (67f / 83), transy + transheight * (144f / 144));
			path.lineTo(transx + transwidth * (42f / 83), transy + transheight * (110f / 144));
			path.lineTo(transx + transwidth * (17f / 83), transy + transheight * (144f / 144));
			path.lineTo(transx + transwidth * (26f / 83), transy + transheight * (89f / 144));
			path.lineTo(transx + transwidth * (0f / 83), transy + transheight * (54f / 144));
			path.closePath();
		}
	}

	/**
	 * A value of -1 means nothing has been painted since the last prepareTransition or
	 * finishedTransition; any other value is the state of the latest frame.
	 */
	float lastProgress = -1;
	public void prepareTransition(String name, String options, Dimension size)
	{
		lastProgress = -1;
	}
	
	public void finishedTransition(String name, String options, Dimension size)
	{
		lastProgress = -1;
	}
}
