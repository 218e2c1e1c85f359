/*
 * Moves a set of timeline entries by a time offset and a track offset as an undoable action. The
 * constructor hands the entries to the base Action and refuses any shift that
 * JTimeline.proofTranslation reports as overlapping. doWork applies the shift and undoWork applies
 * its negation through the same move routine. Consecutive actions on one timeline with equal
 * non-null event keys merge by summing their offsets.
 */
package com.t4l.swing;

import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.timeline.TimelineTrack;

import java.util.List;

import javax.swing.tree.MutableTreeNode;

/**
   Keeps track of the movement of (one or more)
   entries in a certain timeline.
 */

class TranslateEntryAction extends com.t4l.action.Action {

	float timeDisplacement;
	int trackDisplacement;
	Object eventKey;
	JTimeline	timeline;

	public TranslateEntryAction (DocumentEditor docEditor, JTimeline t,
		     	List value, float timeDisplacement, 
		     	int trackDisplacement, Object eventKey)
		throws LockedException {
		super (docEditor, value.toArray ());
		timeline = t;

		// Check that they don't overlap.
		Object [] obj = getChangedObjects ();

		// The check runs before the offsets are stored, so a refused shift throws and leaves no
		// action built.
		if (!JTimeline.proofTranslation (obj, t, timeDisplacement, trackDisplacement)) {
			throw new RuntimeException
				("There were overlapping entries in the timeline.");
			}
	
		this.timeDisplacement=timeDisplacement;
		this.trackDisplacement=trackDisplacement;
		this.eventKey=eventKey;
	}
	
	/**
	 * Folds an earlier move into this one by adding its offsets, so one undo reverses both; for
	 * example time shifts of 0.5 and 1.0 with the same key become 1.5. The cast assumes the
	 * earlier action is a TranslateEntryAction.
	 */
	protected boolean concatenateAfter (com.t4l.action.Action earlierAction) {
		TranslateEntryAction a=(TranslateEntryAction) earlierAction;
		if (timeline!=a.timeline) {
			return false;
			}
		if  ((eventKey==null) || (a.eventKey==null) || (!eventKey.equals (a.eventKey))) {
			return false;
			}
		timeDisplacement+=a.timeDisplacement;
		trackDisplacement+=a.trackDisplacement;
		return true;
		}

	protected void doWork () throws Exception {

		move (timeDisplacement, trackDisplacement);

		}

	private void move (float timeDisplacement, int trackDisplacement) {

		Object [] obj = getChangedObjects ();
		for (int a=0; a<obj.length; a++) {
			MutableTreeNode t=(MutableTreeNode) obj [a];
			TimelineTrack p=(TimelineTrack) (t.getParent ());
			double start=p.getStartTimeOfChild (p.getIndex (t));
			for (int i=0; i<timeline.getTrackCount (); i++) {
				if (timeline.getTimelineTrack (i)==p) {
					// The target track is reached by offset from the current track's index; an
					// entry on track 2 with a displacement of -1 goes to track 1.
					TimelineTrack t2=timeline.getTimelineTrack (i+trackDisplacement);
					// Removal comes before the index search, so when the target is the same track
					// the entry's own old start is not counted among its siblings.
					t.removeFromParent ();
					// Children stay ordered by start time: with target starts 1, 3 and 5 and a new
					// start of 3.5, newIndex becomes 2, just before the child starting at 5.
					int newIndex=t2.getChildCount ();
					for (int k=0; k<t2.getChildCount (); k++) {
						// The entry goes in at the first child whose start is after the new
						// start, or at the end if none is.
						if (t2.getStartTimeOfChild (k)>start+timeDisplacement) {
							newIndex=k;
							break;
							}
						}
					((AudioEntry) t).setStartTime (start+timeDisplacement);
					((MutableTreeNode) t2).insert (t, newIndex);
					}
				}
			}
		}		

	protected void undoWork () throws Exception {
		move (-timeDisplacement, -trackDisplacement);
		}

}
