/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.TimeInfo: a time and a
 * duration, as returned by the "next interesting time" calls.
 */
package quicktime.std.movies;

public class TimeInfo {
	public int time;
	public int duration;

	public TimeInfo(int time, int duration) {
		this.time = time;
		this.duration = duration;
	}
}
