/*
 * Stand-in for QuickTime for Java's quicktime.app.view.MoviePlayer: plays a movie
 * (see Movie: by the wall clock).
 */
package quicktime.app.view;

import quicktime.QTException;
import quicktime.std.movies.Movie;

public class MoviePlayer {
	private final Movie movie;

	public MoviePlayer(Movie movie) throws QTException {
		this.movie = movie;
	}

	public Movie getMovie() {
		return movie;
	}

	public int getDuration() {
		return movie.getDuration();
	}

	public int getTime() {
		return movie.getTime();
	}

	public void setTime(int time) {
		movie.setTimeValue(time);
	}

	public float getRate() {
		return movie.getRate();
	}

	public void setRate(float rate) {
		movie.setRate(rate);
	}
}
