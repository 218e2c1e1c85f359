package com.t4l.io;

import javax.swing.JFileChooser;

/**
 *  Creates the JFileChooser and attaches the directory listener to it.
 */
final class FileChooserInitializer implements Runnable
{
	private final JFileChooser[] choosers;

	FileChooserInitializer(JFileChooser[] choosers)
	{
		this.choosers = choosers;
	}


	/**
	 * The chooser goes into slot 0 of the shared array, where the caller and the listener both
	 * read it.
	 */
	public void run() {
		choosers[0] = new JFileChooser();
		choosers[0].addPropertyChangeListener(new ChooserPropertyListener(this, choosers));
	}
}
