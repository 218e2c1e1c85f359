/*
 * A change event that carries a progress fraction; the one-argument constructor sets progress to
 * 1.0, and isFinished reports true when progress lies within 0.0001 of 1.0.
 */
package com.t4l.event;

import javax.swing.event.ChangeEvent;

public class ProgressEvent extends ChangeEvent
{
	double progress;					//	[0.0..1.0]

	public ProgressEvent(Object source)
	{
		super(source);
		progress = 1.0;					//	unspecified progress is treated as complete
	}

	public ProgressEvent(Object source, double progress)
	{
		super(source);
		this.progress = progress;
	}

	public String toString()
	{
		return new StringBuffer("[ProgressEvent: progress = ").append(progress)
			.append(" finished = ").append(isFinished())
			.append(" source = ").append(getSource())
			.append("]").toString();
	}

	public boolean isFinished()
	{
		// Tolerance check: 0.99995 counts as finished, 0.9998 does not.
		if (Math.abs(progress - 1.0) < 0.0001)
			return true;
		else
			return false;				//	progress is not at 100%
	}

	public double getProgress()
			{ return progress; }
}
