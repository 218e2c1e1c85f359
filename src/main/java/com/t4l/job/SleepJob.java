/*
 * Job that blocks its running thread for a fixed number of milliseconds at a chosen priority,
 * defaulting to medium.
 */
package com.t4l.job;

public class SleepJob implements Job {
	
	long time;
	int priority;
	
	public SleepJob(long sleepTime) {
		this(sleepTime, MEDIUM_PRIORITY);
	}
	
	public SleepJob(long sleepTime, int priority) {
		this.time = sleepTime;
		this.priority = priority;
	}
	
	public int getPriority() {
		return priority;
	}

	public void run() {
		long t = System.currentTimeMillis();
		long s;
		while(System.currentTimeMillis() - t < time) {
			try {
				// Sleeps only the remaining time and, after an interruption, keeps looping until
				// the full duration has elapsed.
				s = time - (System.currentTimeMillis() - t);
				if(s <= 0) s = 10;
				Thread.sleep(s);
			} catch(Exception e) { Thread.yield(); }
		}
	}
}
