package com.t4l.math;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A list of ScatterEntries, with an optional threshold (a y value drawn as a line).
 * Listeners are told when an entry or the threshold changes.
 */
public class ScatterPlot {
	private final Vector entries = new Vector();
	private final Vector listeners = new Vector();
	/**
	 * NaN means there is no threshold, so setThreshold(Double.NaN) removes it.
	 */
	private double threshold = Double.NaN;

	public void addEntry(ScatterEntry e) {
		entries.add(e);
		fireChangeListeners();
	}

	public int getEntryCount() {
		return entries.size();
	}

	public ScatterEntry getEntry(int i) {
		return (ScatterEntry) entries.get(i);
	}

	/** The threshold, or NaN if there is none. */
	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double d) {
		threshold = d;
		fireChangeListeners();
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	protected void fireChangeListeners() {
		// Listeners run in the order they were added, on the calling thread. setThreshold fires
		// even when the value has not changed. Entries can only be added.
		for (int a = 0; a < listeners.size(); a++) ((ChangeListener) listeners.get(a)).stateChanged(new ChangeEvent(this));
	}
}
