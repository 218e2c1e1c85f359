package com.t4l.text.effects;

import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;

/**
 * An interface that defines a text effects renderer.
 */
public interface TextEffectRenderer {
	
	/**
	 * Returns an array of names that identify the different
	 * effects supported by this renderer.
	 */

	public String[] getNames();
	
	/**
	 * Returns the options (if any) that are supported for a text effect.
	 *
	 * @param name   the name of the text effect.
	 */
	public String[] getOptions(String name);

	/**
	 * Paints the specified text effect.
	 *
	 * @param g         the graphics context.
	 * @param textBox   the text box which the text effect is to be rendered.
	 * @param name      the name of the text effect.
	 * @param options   the options (if any) for the text effect.
	 * @param time      the fraction of the effect's length, between 0 and 1.
	 */
	public void paintTextEffect(Graphics2D g, 
								VisualTextBox textBox, 
								String name, 
								String options, 
								float time);
	
}
