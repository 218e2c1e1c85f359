package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * A {@link TransitionRenderer} which will pick one of the installed transitions
 * and execute it.
 */
public class RandomTransition implements TransitionRenderer {
	
	/**
	 * A fixed literal, unlike the localized names, and it is skipped when choosing, compared
	 * without regard to case.
	 */
	public static final String RANDOM_NAME = "Random";
	
	String currentName;
	String currentOptions;
	/**
	 * Static, so it is shared by all instances and holds the most recently chosen name and option.
	 */
	public static String lastUsedName;
	
	/**
	 * @see com.t4l.transition.TransitionRenderer#isOpaque(java.lang.String, java.lang.String)
	 */
	public boolean isOpaque(String name, String options) {
		// The answer depends on the concrete transition picked by prepareTransition.
		if (currentName == null)
			throw new RuntimeException("This method should not be called before prepareTransition()");		
		return TransitionManager.isOpaque(currentName, currentOptions);
	}
	
	
	public String[] getNames(boolean includeRasterBased) {
		return new String[] { RANDOM_NAME };
	}

	/**
	 * In this implementation a value of <code>0</code> is always returned.
	 *
	 * @param name ignored
	 * @param options ignored
	 *
	 * @return Always <code>0</code>.
	 *
	 * @see TransitionRenderer#getEstimatedPerformance(String, String)
	 */
	public int getEstimatedPerformance(String name, String options) {
		return FAST;
	}


	/**
	 * Returns an empty array (size zero): this transition has no options.
	 *
	 * @param name ignored
	 * @return Always an array of length 0 (zero).
	 */
	public String[] getOptions(String name) {
		return new String[0];
	}
	
	
	
	
	/**
	 * @see com.t4l.transition.TransitionRenderer#paintTransition(Graphics2D, BufferedImage, BufferedImage, String, String, float, boolean)
	 */
	public Rectangle paintTransition(Graphics2D g, BufferedImage bi1, BufferedImage bi2, String transition,
			String options, float progress, boolean redrawEntireImage) {
		// Prepare the transition first if that hasn't happened yet.
		if (currentName == null)
			prepareTransition(RANDOM_NAME, "", new Dimension(bi1.getWidth(),bi1.getHeight()));

		return TransitionManager.paintTransition(g, bi1, bi2, currentName, currentOptions, progress, redrawEntireImage);
	}

	public Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2, String type,
			String options, float progress, boolean redrawEntireImage) {
		// Prepare the transition first if that hasn't happened yet.
		if (currentName == null)
			prepareTransition(RANDOM_NAME, "", new Dimension(img1.getWidth(),img1.getHeight()));
		
		return TransitionManager.paintTransition(g, img1, img2, currentName, currentOptions, progress, redrawEntireImage);
	}

	/**
	 * Picks a new transition and prepares it.
	 *
	 * @see com.t4l.transition.TransitionRenderer#prepareTransition(java.lang.String, java.lang.String, java.awt.Dimension)
	 */
	public void prepareTransition(String name, String option, Dimension d) {
		// Each call picks again, so a new random transition is chosen per preparation.
		pickNewTransition();
		TransitionManager.prepareTransition(currentName, currentOptions, d);
	}
	
	private void pickNewTransition() {
		// Pick any installed transition except this random one.
		String[] names = TransitionManager.getNames(false, false, new int[1]);
		int i = (int)(names.length * Math.random());
		while (names[i] == null || names[i].equalsIgnoreCase(RANDOM_NAME))
			i = (int)(names.length * Math.random());
				
		currentName = names[i];
		String[] options = TransitionManager.getOptions(currentName);
		// Transitions without options get an empty string.
		if(options.length > 0 )
			currentOptions = options[(int)(options.length * Math.random())];
		else
			currentOptions = "";
		lastUsedName = currentName + " " + currentOptions;
		
	}


	/**
	 * @see com.t4l.transition.TransitionRenderer#finishedTransition(java.lang.String, java.lang.String, java.awt.Dimension)
	 */
	public void finishedTransition(String name, String option, Dimension d) {
		// Keeps currentName, so later paints reuse this choice until prepareTransition is called
		// again.
		TransitionManager.finishedTransition(currentName, currentOptions, d);
	}	
}
