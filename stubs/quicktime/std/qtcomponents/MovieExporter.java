/*
 * Stand-in for QuickTime for Java's quicktime.std.qtcomponents.MovieExporter:
 * keeps its export settings as given and exports a movie by writing its plain
 * listing (nothing is encoded). It has no settings dialog.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.comp.Component;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;

public class MovieExporter extends Component {
	private static final int MOVIE_EXPORT_TYPE = 0x73706974; // 'spit'

	private AtomContainer settings = new AtomContainer();
	private MovieProgress progress;

	public MovieExporter(int subType) throws QTException {
		super(MOVIE_EXPORT_TYPE, subType);
	}

	public MovieExporter(Component component) throws QTException {
		super(MOVIE_EXPORT_TYPE, component.getInfo().subType);
	}

	public void setProgressProc(MovieProgress progress) {
		this.progress = progress;
	}

	public AtomContainer getExportSettingsFromAtomContainer() throws QTException {
		return AtomContainer.fromQTHandle(settings);
	}

	public void setExportSettingsFromAtomContainer(AtomContainer settings) throws QTException {
		this.settings = AtomContainer.fromQTHandle(settings);
	}

	/** There is no settings dialog: reports that the settings were left unchanged. */
	public boolean doUserDialog(Movie movie, Track onlyThisTrack, int startTime, int duration) throws QTException {
		return true;
	}

	/** Checks that there is a movie with something in it to export. */
	public void validate(Movie movie, Track onlyThisTrack) throws QTException {
		if (movie == null || movie.getTrackCount() == 0) throw new QTException("Nothing to export", -2009);
	}

	/** Writes the given time of the movie (or of one track) to the file as a listing. */
	public void toFile(QTFile file, Movie movie, Track onlyThisTrack, int startTime, int duration) throws QTException {
		validate(movie, onlyThisTrack);
		movie.setSelection(startTime, duration);
		Movie part = movie.copySelection();
		part.setProgressProc(progress);
		part.writeTo(file);
	}
}
