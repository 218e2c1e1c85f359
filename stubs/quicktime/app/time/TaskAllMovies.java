/*
 * Stand-in for QuickTime for Java's quicktime.app.time.TaskAllMovies: a
 * background task that keeps the playing movies going (here: stops those that
 * have reached their end).
 */
package quicktime.app.time;

import quicktime.std.movies.Movie;

public class TaskAllMovies {
	private static Thread thread;

	private TaskAllMovies() {
	}

	public static synchronized void addMovieAndStart() {
		if (thread != null) return;
		thread = new Thread("TaskAllMovies") {
			public void run() {
				while (true) {
					Movie.taskAll(0);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
