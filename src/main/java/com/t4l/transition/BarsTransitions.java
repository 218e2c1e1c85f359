package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Paints the second image through randomly chosen full-width rows or full-height columns, and the
 * chosen set grows as progress rises.
 */
public class BarsTransitions implements TransitionRenderer {
	
	
	/**
	 * The strings file that contains all the names that this transition
	 * can return and accept.
	 */
	private static Strings strings = new Strings("com/t4l/transition/DefaultTransitions");
	
	/**
	 * The name of the bars transition.
	 */
	protected static final String BARS = strings.get("bars");

	protected static final String OPTION_HORIZONTAL = strings.get("optionHorizontal");
	
	protected static final String OPTION_VERTICAL = strings.get("optionVertical");
	
	
	/**
	 * Returns an array containing a single string for use with
	 * the {@link TransitionManager}: {@link #BARS}.
	 *
	 * @param includeRasterBased is ignored
	 *
	 * @return an array consisting of one string, {@link #BARS}.
	 */
	public String[] getNames(boolean includeRasterBased) {
			return new String[] { BARS };
		}
	
	public boolean isOpaque(String name, String options) {
		return true;
	}
	
	
	public int getEstimatedPerformance(String name, String options) {
		return FAST;
	}
	

	String[] options = new String[] { OPTION_HORIZONTAL, OPTION_VERTICAL };
	
	public String[] getOptions(String name) {
		return options;
	}
	
	
	/**
	 * 
	 * @see TransitionRenderer#paintTransition(Graphics2D, BufferedImage, BufferedImage, String, String, float, boolean)
	 */
	public Rectangle paintTransition(Graphics2D g, BufferedImage bi1, BufferedImage bi2, String name,
			String options, float progress, boolean redrawEntireImage) {
		// Reuses the two shared wrappers, so one instance cannot safely paint two transitions at
		// once.
		return paintTransition(g, b1.setBufferedImage(bi1), b2.setBufferedImage(bi2), name, options, progress, redrawEntireImage);
	}
	
	BufferedImagePaintable b1 = new BufferedImagePaintable();
	BufferedImagePaintable b2 = new BufferedImagePaintable();
    
    int width, height;
    int i;
	  
	/**
	 * The seed is reset at the start of each call, so each frame redraws the same random order and
	 * the selected set only grows.
	 */
	long random = 203;
	float random2;
	int k;
    boolean[] ttracker; 
    int x1, y1, x2, y2;
    public Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2, String transition, String options, float progress, boolean redrawEntireImage) {
        width = img1.getWidth();
        height = img1.getHeight();
        
        // Paint first image completely
        if (img1 != null)
        	img1.paint(g, true);
        
        
        // Decide which rows (or columns) show the second image, using a
        // simple pseudo-random sequence compared against the progress.
        random = 203;
        for (i = 0; i < ttracker.length; ++i)
        {
            // This may overflow long and wrap to a negative value, which is why the sign is
            // flipped below.
            random = 1371 * random + 122;
        	
        	if(random < 0)
        		random = -random;
        	
        	// Maps the value to [0, 1) in steps of 1/2000, for example random 3400 gives 1400/2000
        	// = 0.7, so the bar shows at progress 0.7 or more.
        	random2 = ((float)(random % 2000) / 2000.0F);
            ttracker[i] = (random2 <= progress);
        }
        
        // Paint the second image clipped to each run of selected bars.
        if (options.equals(OPTION_HORIZONTAL))
        {
            // Walks the rows and paints one clipped copy of the second image per run of selected
            // rows, so adjacent rows share a single paint call.
            for (i = 0; i < height;)
            {
                while (i < height && !ttracker[i])
                    i++;
                
                if (i < height)
                {
                    y1 = i;
                    while (i < height && ttracker[i])
                        i++;
                    y2 = i;
                    
                    // The clip is replaced and not restored, so it is left on g after this method
                    // returns.
                    g.setClip(0, y1, width, y2-y1);
                    img2.paint(g, true);
                }
            }
        }
        else if (options.equals(OPTION_VERTICAL))
        {
            // The same run grouping as the horizontal case, but over columns.
            for (i = 0; i < width;)
            {
                while (i < width && !ttracker[i])
                    i++;
                
                if (i < width)
                {
                    x1 = i;
                    while (i < width && ttracker[i])
                        i++;
                    x2 = i;
                    
                    g.setClip(x1, 0, x2-x1, height);
                    img2.paint(g, true);
                }
            }
        }
        
        
        // Note that we will always redraw the entire image, so we just say that here.
        return new Rectangle(0, 0, width, height);
    }

	
	/**
	 * The tracker must be sized here before painting. Options other than horizontal get a
	 * width-sized array, and paintTransition indexes it up to height or width to match.
	 */
	public void prepareTransition(String name, String options, Dimension d) {
		if (options.equals(OPTION_HORIZONTAL)) {
            ttracker = new boolean[d.height];
        } else {
            ttracker = new boolean[d.width];
        }
	}
	
	public void finishedTransition(String name, String option, Dimension d) {
		ttracker = null; // Clear the reference.
	}
}
