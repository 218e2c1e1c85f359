/*
 * Runs queued jobs one at a time on a dedicated named thread, highest priority first. addJob files
 * each job in a TreeMap keyed by priority. Each slot holds a single Job or a Vector of jobs that
 * share that priority, and addJob starts the worker thread if it is absent or dead. The worker
 * loop removes the entry at the largest key, runs it outside the lock, and routes failures to
 * registered error handlers. It pauses while inactive and idles when the queue is empty. Idler
 * components and a percentage label report progress, and a static weak list of managers lets a
 * priority change requeue a job in every instance.
 */
package com.t4l.job;

import com.t4l.action.ActionManager;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.swing.JIdler;
import com.t4l.window.WindowManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JobManager {
	/**
	 * Weak references to each constructed manager, so priorityChangedGlobal can reach them without
	 * keeping them alive; cleared entries are pruned during that walk.
	 */
	static Vector managers = new Vector();
	
	public boolean isActive() { return active; }

	/**
	 * True when no priority slot holds a pending job; an emptied Vector counts as nothing pending.
	 * The running job has already left the queue, so it is not counted.
	 */
	public boolean isFinished() {

		synchronized(queueLock) {
			if(queue == null) return true;
			Iterator i = queue.keySet().iterator();
			while(i.hasNext()) {
				Object obj = queue.get(i.next());
				
				if(obj instanceof Vector) {
					Vector v = (Vector)obj;
					if(v.size() > 0) return false;
				}
				
				else if (obj instanceof Job) {
					return false;
				}

			}
			return true;
		}
	}

	public static JobManager background = new JobManager("Background");

	private boolean active = true;
	private int runningActiveCount = 0;

	public void setActive(boolean active) {
		setActive(active, false);
	}

	/**
	 * With useRunningCount, calls nest as a counter: each true increments, each false decrements,
	 * and the manager is active while the count is zero or more. From 0, two false calls give -2
	 * (inactive), and one true then gives -1, still inactive. The count is saved and restored
	 * because the plain path resets it to zero.
	 */
	public void setActive(boolean active, boolean useRunningCount) {
		if(useRunningCount) {
			if(active) runningActiveCount++;
			else runningActiveCount--;
			int count = runningActiveCount;
			setActive(runningActiveCount >= 0, false);
			runningActiveCount = count;
		} else {
			// Listeners fire only on a real change, and a direct call clears the nesting counter.
			if(this.active == active) return;
			this.active = active;
			runningActiveCount = 0;
			fireChangeListeners();
		}
	}

	private Vector listeners;
	public void addChangeListener(ChangeListener l) {
		if(listeners == null) listeners = new Vector();
		if(listeners.contains(l)) return;
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		if(listeners == null) return;
		listeners.remove(l);
	}

	private void fireChangeListeners() {
		if(listeners == null) return;
		// Each listener gets its own event; an exception from one is printed and does not stop the
		// rest.
		for(int i = 0; i < listeners.size(); i++) {
			ChangeListener l = (ChangeListener)listeners.get(i);
			try {
				l.stateChanged(new ChangeEvent(this));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	//returns when all jobs of this class are finished

	public void finishJobs(Class c) {
		// Blocks the caller, polling every 25 ms until neither the running job nor any queued job
		// is an instance of c; it sleeps at least once even when nothing matches.
		if(queue == null) return;
		boolean jobsExist = true;
		while(jobsExist) {
			jobsExist = doJobsExist(c);
			try {
				Thread.sleep(25);
			} catch(Exception e) { Thread.yield(); }
		}
	}

	private boolean doJobsExist(Class c) {
		if(queue == null) return false;

		synchronized(queueLock) {
			Object obj = null;
			// The running job was removed from the queue before running, so it is checked
			// separately.
			if(c.isInstance(runningJob)) return true;

			Collection collection = queue.values();
			Iterator i = collection.iterator();

			while(i.hasNext()) {
			
				obj = i.next();
				
				if(obj instanceof Vector) {
					Vector v = (Vector)obj;

					for(int j = 0; j < v.size(); j++)
					{
						Object t = v.get(j);
						if(c.isInstance(t)) return true;
					}
				}
				else {
					if(c.isInstance(obj)) return true;
				}
			}
			return false;
		}
	}

	public void addJob(Job job) {
		synchronized(queueLock) {
			if(queue == null) queue = new TreeMap();

			// Starts a new worker if none exists or the previous one has died.
			guaranteeQueueRunning();
	
			Object key = new Integer(job.getPriority());
			Object obj = queue.get(key);
			
			// A slot holds a lone Job until a second arrives, then becomes a Vector in arrival
			// order, so equal-priority jobs run first-in first-out.
			if(obj == null) queue.put(key, job);
			else if(obj instanceof Vector){
				Vector vector = (Vector)obj;
				vector.add(job);
			}
			else if (obj instanceof Job) {
				Vector vector = new Vector();
				vector.add(obj);
				vector.add(job);
				queue.remove(key);
				queue.put(key, vector);
			}
			
			// Counts adds since the queue last drained, for getFraction.
			jobTotal++;
		}
	}

	public JobManager(String name) {
		this.threadName = name;
		managers.add(new WeakReference(this));
	}

	protected static void priorityChangedGlobal(Job job, int oldPriority, int newPriority) {
		for(int i = 0; i < managers.size(); i++) {
			WeakReference ref = (WeakReference)managers.get(i);
			JobManager m = (JobManager)ref.get();
			if(m == null) {
				managers.remove(i);
				i--;
				continue;
			}
			m.priorityChanged(job, oldPriority, newPriority);
		}
	}

	/**
	 * Moves the job only if this manager still queues it under the old key; a running or absent
	 * job is left alone. An emptied Vector stays in place for the worker to discard, and the
	 * re-add counts toward jobTotal again.
	 */
	protected void priorityChanged(Job job, int oldPriority, int newPriority) {
		if(oldPriority == newPriority) return;
		
		if(queue == null) queue = new TreeMap();

		Integer k = new Integer(oldPriority);

		synchronized(queueLock) {
			Object obj = queue.get(k);
			if(obj instanceof Job) {
				if(obj == job) {
					queue.remove(k);
					addJob(job);
				}
			} else if(obj instanceof Vector) {
				if(((Vector)obj).remove(job)) {
					addJob(job);
				}
			}
		}
	}

	private void executeJob(Job job) {
		try {
			long t = System.currentTimeMillis();
			jobCtr++;
			job.run();
		} catch(Throwable t) {
			if(errors == null) errors = new Hashtable();
			
			// The throwable maps to its job while handlers run so getJobForError can name the
			// source; the entry is removed afterward.
			errors.put(t, job);
			
			//notify error handlers of the error and get the result
			boolean handled = false;
			if(errorHandlers != null) {
				// Handlers are asked newest first; once one returns true, older ones are skipped.
				for(int i = errorHandlers.size()-1; i >= 0; i--) {
					//if an error handler is handled we don't want to overwrite it
					if(handled) continue;
					ErrorHandler h = (ErrorHandler)errorHandlers.get(i);
					handled = h.handleThrowable(t);
				}
			}

			//if no error handler processed the error print it
			if(!handled) {
				ErrorManager.println(t);
			}			
			errors.remove(t);
		}
	}
	
	private Vector errorHandlers;
	public void addErrorHandler(ErrorHandler e) {
		if(errorHandlers == null) errorHandlers = new Vector();
		errorHandlers.add(e);
	}
	
	public void removeErrorhandler(ErrorHandler e) {
		if(errorHandlers == null) return;
		errorHandlers.remove(e);
	}
	
	//returns the job and hence the object responsible for error t
	public Job getJobForError(Throwable t) {
		if(errors == null) return null;
		return (Job)errors.get(t);
	}
	private Hashtable errors;

	private Object queueLock = new Object();
	private TreeMap queue;
	private volatile Job runningJob;
	private Runnable executeQueue = new Runnable() {
		public void run() {
			boolean sleep = false;
			while(!WindowManager.systemClosing) {
				if(active) {
					Object key = null;
					Object obj = null;
					
					Job job = null;
					sleep = false;
					
					synchronized(queueLock) {
						// Idlers toggle only on transitions: started when work appears, stopped
						// when the queue empties.
						if(queue.size() == 0) {
							if(iCtr == 1) deactivateIdlers();
							sleep = true;
						} else {
							if(iCtr == 0) activateIdlers();
							
							// lastKey is the highest priority, so a job at 80 runs before one at
							// 50.
							key = queue.lastKey();
							obj = queue.get(key);

							if(obj instanceof Job) {
								queue.remove(key);
								job = (Job)obj;
							} else if(obj instanceof Vector){
								Vector v = (Vector)obj;
								
								if(v.size() > 0)
									job = (Job)v.remove(0);
								
								// Empty Vectors are dropped here, including ones emptied by
								// priorityChanged; job then stays null and nothing runs this pass.
								if(v.size() == 0)
									queue.remove(key);
							}
							else {
								throw new RuntimeException("Unrecognized class: "+obj.getClass().getName());
							}
						}
						// Set inside the lock, so doJobsExist never sees a job that is neither
						// queued nor marked running.
						runningJob = job;
					}

					if(sleep) try {
						Thread.sleep(50);
					} catch(Exception e) {Thread.yield(); }
					
					// Runs outside the lock so other threads can add jobs meanwhile.
					if(job != null) executeJob(job); 
					runningJob = null;
				} else try {
					Thread.sleep(50);
				} catch(Exception e) {Thread.yield(); }
			}
		}
	};

	private Vector idlerReferences;

	/**
	 * 0 or 1, recording whether idlers are running.
	 */
	private int iCtr = 0;

	private void activateIdlers() {
		if(iCtr == 1) return;
		iCtr++;
		if(idlerReferences == null) return;
		for(int i = 0; i < idlerReferences.size(); i++) {
			Reference r = (Reference)idlerReferences.get(i);
			JIdler idler = (JIdler)r.get();
			if(idler != null) idler.start();
		}
	}

	private void deactivateIdlers() {
		// Progress counters reset whenever the queue drains, so the next batch starts from zero.
		jobCtr = 0;
		jobTotal = 0;
		if(iCtr == 0) return;
		iCtr--;
		if(idlerReferences == null) return;
		for(int i = 0; i < idlerReferences.size(); i++) {
			Reference r = (Reference)idlerReferences.get(i);
			JIdler idler = (JIdler)r.get();
			if(idler != null) idler.stop();
		}
	}

	public JIdler createIdler() {
		JIdler i = new JIdler();

		// A new idler starts at once if work is already in progress.
		if(iCtr > 0) i.start();

		if(idlerReferences == null) idlerReferences = new Vector();
		idlerReferences.add(new WeakReference(i));
		
		return i;
	}
	
	public JLabel createPercentLabel() {
		return new ProgressLabel(this);
	}
	
	int jobTotal = 0;
	int jobCtr = 0;

	/**
	 * Fraction of jobs started in the current batch: 3 started of 4 added gives 0.75. A batch of
	 * one reports 0.
	 */
	public float getFraction() {
		if(jobTotal <= 1) return 0f;
		return (float)jobCtr / (float)jobTotal;
	}
	
	static class ProgressLabel extends JLabel {
		Runnable runnable;
		final JobManager manager;
		public ProgressLabel(JobManager manager) {
			super(" ");
			this.manager = manager;
		
			runnable = new Runnable() {
				public void run() {
					float f = ProgressLabel.this.manager.getFraction();
					// Shows blank at zero and otherwise a truncated percent, so 0.756 shows 75%.
					// Text that is already blank is left untouched.
					if(f == 0 && getText().equals(" ")) return;
					else if(f == 0) {
						setText(" ");
						return;
					}
					int i = (int)(f*100f);
					setText(i+"%");
				}
			};
		
			ActionManager.scheduleTimedRunnable(runnable, 250);
		}
	}
	
	/**
	 * Places the percent label left of a new idler in a one-row grid with 3-pixel insets.
	 */
	public JPanel createLabeledIdler() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.insets = new Insets(3, 3, 3, 3);
		p.add(createPercentLabel(), c);
		c.gridx++;
		p.add(createIdler(), c);
		
		return p;
	}
	
	
	String threadName;
	
	private Thread queueThread;
	
	private void guaranteeQueueRunning() {
		if(queueThread == null || !queueThread.isAlive()) {
			queueThread = new Thread(executeQueue, threadName);
			queueThread.start();
		}
	}
}
