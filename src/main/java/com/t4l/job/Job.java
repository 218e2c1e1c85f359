/*
 * Runnable unit of work that reports an integer priority, with bounds constants.
 */
package com.t4l.job;

public interface Job extends Runnable {
	public static final int MINIMUM_PRIORITY = 0;
	public static final int MAXIMUM_PRIORITY = 100;
	public static final int MEDIUM_PRIORITY = 50;
	public void run();
	public int getPriority();
}
