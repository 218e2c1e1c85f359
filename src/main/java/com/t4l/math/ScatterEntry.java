package com.t4l.math;

/**
 * One point of a ScatterPlot: x, y, a third value z, and how often it occurred.
 */
public class ScatterEntry {
	/**
	 * The fields are public, and changing them notifies no ScatterPlot listener.
	 */
	public double x, y, z;
	public int occurance;

	public ScatterEntry(double x, double y, double z, int occurance) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.occurance = occurance;
	}
}
