/*
 * Job whose priority starts at medium and can change later, prompting every live JobManager to
 * requeue it.
 */
package com.t4l.job;

public abstract class MutableJob implements Job {

	public int getPriority() {
		return priority;
	}

	int priority = MEDIUM_PRIORITY;

	public void setPriority(int newPriority) {
		if(newPriority == priority) return;
		int oldPriority = priority;
		priority = newPriority;
		JobManager.priorityChangedGlobal(this, oldPriority, priority);
	}
}
