/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.MovieProgress: the
 * callback told how far a long movie operation has come.
 */
package quicktime.std.movies;

public interface MovieProgress {
	/** message 0 opens, 1 updates and 2 closes the operation; a non-zero answer cancels it. */
	int execute(Movie movie, int message, int whatOperation, float percentDone);
}
