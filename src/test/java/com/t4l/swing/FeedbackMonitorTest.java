/*
 * Checks the monitor's states through setProgress, cancel, finish and clearStatus, and how many
 * change events a listener receives.
 */
package com.t4l.swing;

import static org.junit.Assert.*;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

import com.t4l.UserCancelledException;

public class FeedbackMonitorTest {

	@Test
	public void cancelStopsTheJobAtItsNextReport() {
		FeedbackMonitor m = new FeedbackMonitor("Working", 0, 10);
		final int[] events = new int[1];
		m.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				events[0]++;
			}
		});
		m.setProgress(3);
		m.cancel();
		m.cancel();
		assertTrue(m.isCancelled());
		assertTrue(m.isDone());
		// The count covers setProgress and both cancels, and only one event is expected across all
		// three.
		assertEquals("a second cancel tells no one", 1, events[0]);
		try {
			// Once cancelled, reporting progress throws UserCancelledException, and the stored
			// progress stays at 3.
			m.setProgress(4);
			fail("progress after a cancel must throw");
		} catch (UserCancelledException e) {
		}
		assertEquals(3, m.getProgress());
	}

	@Test
	public void finishIsDoneWithoutCancellingAndClearStatusRestarts() {
		FeedbackMonitor m = new FeedbackMonitor("Working", 0, 10);
		m.finish();
		assertTrue(m.isDone());
		assertFalse(m.isCancelled());
		// finish moves the progress to the maximum, 10.
		assertEquals(10, m.getProgress());
		// finish is not a cancel, so reporting progress afterwards must not throw.
		m.setProgress(5);

		m.cancel();
		// clearStatus lifts the cancel and resets progress to the minimum, so the setProgress
		// below succeeds.
		m.clearStatus();
		assertFalse(m.isDone());
		assertFalse(m.isCancelled());
		assertEquals(0, m.getProgress());
		m.setProgress(1);
		assertEquals(1, m.getProgress());
	}
}
