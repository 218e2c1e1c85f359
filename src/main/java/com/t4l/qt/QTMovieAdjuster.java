/*
 * Lets a caller seek and redraw a movie at a tick, list times worth sampling, and state the lowest
 * alpha to keep.
 */
package com.t4l.qt;

import java.util.List;

import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;

public interface QTMovieAdjuster {
    void adjustMovie(MovieController controller, Movie movie, int ticks, int totalTicks, int timeScale) throws Exception;
    List getInterestingTimes(int timeScale, int totalDuration) throws Exception;
    int getMinimumAlpha();
}
