/*
 * Stand-in for QuickTime for Java's quicktime.app.view.QTFactory: makes the
 * components that show a movie. Frames are not decoded, so the component shows
 * a blank white area of the movie's size.
 */
package quicktime.app.view;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.qd.QDRect;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;

public class QTFactory {
	private QTFactory() {
	}

	private static class MoviePanel extends JPanel implements QTJComponent {
		private static final long serialVersionUID = 1L;

		MoviePanel(Movie movie) throws QTException {
			QDRect r = movie.getBounds();
			setPreferredSize(new Dimension(r.getWidth(), r.getHeight()));
			setBackground(Color.white);
		}

		public java.awt.Component asComponent() {
			return this;
		}

		public JComponent asJComponent() {
			return this;
		}
	}

	public static QTComponent makeQTComponent(MovieController controller) throws QTException {
		return new MoviePanel(controller.getMovie());
	}

	public static QTJComponent makeQTJComponent(MoviePlayer player) throws QTException {
		return new MoviePanel(player.getMovie());
	}
}
