/*
 * Stand-in for QuickTime for Java's quicktime.app.view.MoviePlayer: plays a movie
 * (see Movie: by the wall clock).
 */
package quicktime.app.view;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;

public class MoviePlayer {
	private final Movie movie;

	public MoviePlayer(Movie movie) throws QTException {
		this.movie = movie;
	}

	public Movie getMovie() {
		return movie;
	}

	public int getDuration() throws StdQTException {
		return movie.getDuration();
	}

	public int getTime() throws StdQTException {
		return movie.getTime();
	}

	public void setTime(int time) throws StdQTException {
		movie.setTimeValue(time);
	}

	public float getRate() throws StdQTException {
		return movie.getRate();
	}

	public void setRate(float rate) throws StdQTException {
		movie.setRate(rate);
	}
}
