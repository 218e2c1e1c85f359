/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.MovieController: shows a
 * movie in a drawing surface. Frames are not decoded, so drawing shows a blank
 * white frame of the movie's size.
 */
package quicktime.std.movies;

import java.awt.Color;
import java.awt.Graphics2D;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;

public class MovieController extends QTObject {
	private final Movie movie;
	private QDGraphics port;
	private boolean active;

	public MovieController(Movie movie) throws QTException {
		this.movie = movie;
	}

	public Movie getMovie() {
		return movie;
	}

	public void activate(QDGraphics port, boolean activate) {
		this.port = port;
		active = activate;
	}

	public void deactivate() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public void setPort(QDGraphics port) {
		this.port = port;
	}

	public QDGraphics getPort() {
		return port;
	}

	public void draw() throws QTException {
		if (port == null) return;
		QDRect r = movie.getBounds();
		Graphics2D g = port.getImage().createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, r.getWidth(), r.getHeight());
		g.dispose();
	}
}
