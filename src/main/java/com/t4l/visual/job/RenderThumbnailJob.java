package com.t4l.visual.job;

import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.job.MutableJob;
import com.t4l.job.RenderJob;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A job for rendering the thumbnail of a canvas. This job runs in a background thread
 * 
 */
public class RenderThumbnailJob extends MutableJob implements RenderJob {

	private static final String PENDING_THUMBNAIL_JOBS = "pend_thumb_jb";
	private static final String PENDING_THUMBNAIL_JOBS_LIST = "pend_thumb_jb_l";
	VisualCanvas vc;
	JFrame frame;
	/**
	 * idCtr is not guarded by lock, so ids are unique only when jobs are created from a single
	 * thread.
	 */
	static int idCtr = 1;
	int id = idCtr++;
	Vector listeners = null;
	Dimension size;
	ImageFactory factory;
	private static Object lock = new Object();

	/**
	 * Create a new render thumbnail job
	 * 
	 * @param frame -
	 *            the frame where rendering will occur
	 * @param vc -
	 *            the canvas 
	 * @param size - 
	 *            the size of the thumbnail
	 * @param changeListener -
	 *            a listener to notify upon finishing the job
	 */
	public RenderThumbnailJob(JFrame frame, VisualCanvas vc, Dimension size,
			ChangeListener changeListener, ImageFactory imageFactory) {
		this.vc = vc;
		this.factory = imageFactory;
		if (size != null) {
			this.size = (Dimension) size.clone();
		}
		this.frame = frame;
		if (changeListener != null) {
			addChangeListener(changeListener);
		}

		// Both the counter and the pending list change under the shared static lock, so they stay
		// consistent across frames and threads.
		synchronized (lock) {
			Number n = (Number) frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS);
			int count = 0;
			if (n != null) {
				count = n.intValue();
			}
			count++;
			frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS, new Integer(count));
			Vector pendingJobs = (Vector) frame.getRootPane().getClientProperty(
					PENDING_THUMBNAIL_JOBS_LIST);
			if (pendingJobs == null) {
				pendingJobs = new Vector();
				frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS_LIST, pendingJobs);
			}
			pendingJobs.add(this);
		}

	}

	public void addChangeListener(ChangeListener l) {
		if (listeners == null) {
			listeners = new Vector();
		}
		// A listener that is already registered is not added a second time.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public VisualCanvas getCanvas() {
		return vc;
	}

	/**
	 * Guarantees that a RenderThumbnailJob for the given canvas will be queued
	 * 
	 * @param frame -
	 *            the frame in which the canvas resides
	 * @param vc -
	 *            the canvas to check
	 * @param priority -
	 *            the priority if a new job is created and added
	 * @param thumbnailSize -
	 *            the thumbnail size of the canvas
	 * @param changeListener -
	 *            the change listener to notify upon completion of job
	 */
	public static RenderThumbnailJob guaranteeJobFor(JFrame frame, VisualCanvas vc, int priority,
			Dimension thumbnailSize, ChangeListener changeListener, ImageFactory imageFactory) {
		// The lookup and the creation happen under one lock acquisition, so two callers cannot
		// queue jobs for the same canvas. The lock is reentrant, so the constructor's own locking
		// does not deadlock.
		synchronized (lock) {
			Vector pendingJobs = (Vector) frame.getRootPane().getClientProperty(
					PENDING_THUMBNAIL_JOBS_LIST);
			if (pendingJobs != null) {
				for (int i = 0; i < pendingJobs.size(); i++) {
					RenderThumbnailJob j = (RenderThumbnailJob) pendingJobs.get(i);
					// Canvases are matched by identity; an existing job keeps its own priority,
					// size and listeners, and the listener passed here is not attached to it.
					if (j.getCanvas() == vc) {
						return j;
					}
				}
			}
			RenderThumbnailJob job = new RenderThumbnailJob(frame, vc, thumbnailSize,
					changeListener, imageFactory);
			job.setPriority(priority);
			// The job is queued only when it is new; a job found in the list is returned as it
			// stands.
			JobManager.background.addJob(job);
			return job;
		}
	}

	/**
	 * Returns a pending job associated with a canvas
	 * 
	 * @param frame -
	 *            the frame in which the canvas resides
	 * @param vc -
	 *            the canvas associated with the job
	 * @return -
	 *         the job or null if no job is associated with the canvas
	 */
	public static RenderThumbnailJob getJob(JFrame frame, VisualCanvas vc) {
		synchronized (lock) {
			Vector pendingJobs = (Vector) frame.getRootPane().getClientProperty(
					PENDING_THUMBNAIL_JOBS_LIST);
			if (pendingJobs == null) {
				return null;
			}
			for (int i = 0; i < pendingJobs.size(); i++) {
				RenderThumbnailJob j = (RenderThumbnailJob) pendingJobs.get(i);
				if (j.getCanvas() == vc) {
					return j;
				}
			}
			return null;
		}
	}

	/**
	 * Checks to see if a frame has any pending RenderThumbnail jobs.
	 */
	public static boolean isFinished(JFrame frame) {
		synchronized (lock) {
			Number n = (Number) frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS);
			if (n == null) {
				return true;
			}
			if (n.intValue() == 0) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns all pending thumbnail jobs
	 * 
	 * @param frame -
	 *            the frame in which the canvas containing the jobs reside
	 * 
	 */
	public static RenderThumbnailJob[] getJobs(JFrame frame) {
		synchronized (lock) {
			Vector pendingJobs = (Vector) frame.getRootPane().getClientProperty(
					PENDING_THUMBNAIL_JOBS_LIST);
			if (pendingJobs == null) {
				return new RenderThumbnailJob[0];
			}
			return (RenderThumbnailJob[]) pendingJobs
					.toArray(new RenderThumbnailJob[pendingJobs.size()]);
		}
	}

	/**
	 * @see com.t4l.job.Job#run()
	 */
	public void run() {
		try {
			// A thumbnail is rendered only if the canvas has none; the returned image is checked
			// back in right away, so only the canvas's own stored thumbnail is kept.
			if (!vc.hasThumbnail()) {
				if (factory == null) {
					ImageUtilities.checkinImage(vc.getThumbnail(null, size, false, null));
				} else {
					factory.checkinImage(vc.getThumbnail(null, size, false, factory));
				}
			}
		} finally {
			int count = 0;
			synchronized (lock) {
				Number n = (Number) frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS);
				if (n != null) {
					count = n.intValue();
				}
				count--;
				frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS, new Integer(count));
				Vector pendingJobs = (Vector) frame.getRootPane().getClientProperty(
						PENDING_THUMBNAIL_JOBS_LIST);
				if (pendingJobs != null) {
					pendingJobs.remove(this);
					// An emptied list is removed from the root pane; later lookups treat a missing
					// list as having no jobs.
					if (pendingJobs.size() == 0) {
						frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS_LIST, null);
					}
				}
			}

			// Listeners are called on the job's thread, outside the lock; an exception in one
			// listener is printed and does not stop the others.
			if (listeners != null) {
				for (int i = 0; i < listeners.size(); i++) {
					ChangeListener changeListener = (ChangeListener) listeners.get(i);
					try {
						changeListener.stateChanged(new ChangeEvent(this));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
