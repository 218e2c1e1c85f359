/*
 * Sets the duration of VisualCanvases by storing it as a cadence over a fixed time scale of 600.
 * Each constructor converts seconds into a rounded cadence. doWork saves every canvas's cadence
 * and time scale by ID on its first run and applies the new pair, and undoWork restores the saved
 * pair. isVisual reports false.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;

import java.util.Hashtable;

/**
 * An action that changes the duration of a VisualCanvas
 * <p>
 * 
 * This action is NOT a visual action.
 * 
 */

public class SetDurationAction extends Action {

	/**
	 * newCadence counts units of 1/newTimeScale second, so a time scale of 600 with a cadence of
	 * 300 means half a second.
	 */
	int newTimeScale, newCadence;

	/**
	 * Counts the canvases, then copies them in order into an exactly sized array; other objects
	 * and nulls are skipped.
	 */
	private static VisualCanvas[] isolateCanvases(Object[] obj) {
		// select only those that are canvases.
		// count those objects that are VisualCanvases
		int count = 0;
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualCanvas)
				count++;

		// create a new array that contains all of the VisualCanvases;
		VisualCanvas[] canvases = new VisualCanvas[count];

		// fill in the array
		count = 0;
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualCanvas)
				canvases[count++] = (VisualCanvas) obj[i];

		return canvases;

	}

	/**
	 * Keyed by canvas ID as a Long. These stay null until the first doWork, unless
	 * concatenateAfter inherits them from an earlier action.
	 */
	Hashtable pastCadence = null;

	Hashtable pastTimeScale = null;

	public SetDurationAction(DocumentEditor docEditor, float v)
			throws LockedException {
		super(docEditor, isolateCanvases(docEditor.getSelectionModel()
				.getSelection()));

		// Below 1/24 second the constructor throws; at exactly that limit the cadence rounds to
		// 25.
		if (v < 1f / 24f)
			throw new IllegalArgumentException(
					"The duration of a canvas must not be less than 1/24th of a second.  ("
							+ v + ")");

		newTimeScale = 600;
		// Adding 0.5 before the int cast rounds to the nearest unit: 0.5 seconds gives 300.5, so
		// 300, and 0.1 gives 60.5, so 60.
		newCadence = (int) (v * ((float) newTimeScale) + 0.5);

	}

	public SetDurationAction(DocumentEditor docEditor, VisualCanvas[] c,
			float frameDuration) throws LockedException {
        
		super(docEditor, c);

		if (frameDuration < 1f / 24f)
			throw new IllegalArgumentException(
					"The duration of a canvas must not be less than 1/24th of a second.  ("
							+ frameDuration + ")");

		newTimeScale = 600;
		newCadence = (int) (frameDuration * ((float) newTimeScale) + 0.5);

	}

	// Keeps the earlier action's saved values and hands it the new duration.
	protected boolean concatenateAfter(Action earlierAction) {
		// There is no event key here, so this action merges with any earlier action it is offered;
		// an action of another class causes a ClassCastException at the cast.
		SetDurationAction other = (SetDurationAction) earlierAction;
		pastCadence = other.pastCadence;
		pastTimeScale = other.pastTimeScale;

		other.newTimeScale = newTimeScale;
		other.newCadence = newCadence;

		return true;
	}

	public boolean isVisual() {
		return false;
	}

	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();

		// Skipped after the first run or after a merge, so the oldest values survive redo.
		if (pastCadence == null) {
			pastCadence = new Hashtable();
			pastTimeScale = new Hashtable();
			for (int i = 0; i < obj.length; i++) {
				VisualCanvas vc = (VisualCanvas) obj[i];
				pastCadence.put(new Long(vc.getID()), new Integer(vc
						.getCadence()));
				pastTimeScale.put(new Long(vc.getID()), new Integer(vc
						.getTimeScale()));
			}
		}

		for (int i = 0; i < obj.length; i++) {
			VisualCanvas vc = (VisualCanvas) obj[i];
			vc.setCadence(newCadence);
			vc.setTimeScale(newTimeScale);
		}

	}

	protected void undoWork() throws Exception {
		Object[] obj = getChangedObjects();

		for (int i = 0; i < obj.length; i++) {
			VisualCanvas vc = (VisualCanvas) obj[i];
			if (vc == null)
				throw new NullPointerException();

			// Unboxes the saved values by ID; a canvas missing from the tables would throw
			// NullPointerException here.
			int oldCadence = ((Integer) pastCadence
					.get(new Long(vc.getID()))).intValue();

			int oldTimeScale = ((Integer) pastTimeScale
					.get(new Long(vc.getID()))).intValue();

			vc.setCadence(oldCadence);
			vc.setTimeScale(oldTimeScale);
		}

	}

}
