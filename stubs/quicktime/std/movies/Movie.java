/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.Movie: a movie keeps the
 * tracks, media and samples that the code gives it and hands them back. It plays
 * by the wall clock (nothing is decoded). Saving or exporting writes a plain
 * listing of its tracks and samples (see MovieListing), which fromFile reads
 * back; fromFile also opens any sound file that javax.sound.sampled reads, and
 * MIDI files, as a movie of that file's length.
 */
package quicktime.std.movies;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;

public class Movie extends QTObject {
	/** The time scale of new movies, in units per second. */
	public static final int DEFAULT_TIME_SCALE = 600;

	private static final List playing = new ArrayList();

	private int timeScale = DEFAULT_TIME_SCALE;
	private final List tracks = new ArrayList();
	private QTFile file;
	private float volume = 1;
	private float preferredRate = 1;
	private float rate;
	private int timeAtRateChange;
	private long clockAtRateChange;
	private int selectionStart, selectionDuration;
	private MovieProgress progress;

	public Movie() {
	}

	/** A new, empty movie bound to the given file, which is made (emptied if asked). */
	public static Movie createMovieFile(QTFile file, int creator, int flags) throws QTException {
		file.createMovieFile(creator, flags);
		Movie m = new Movie();
		m.file = file;
		return m;
	}

	/** Reads the movie in an open file: a movie listing, a sound file or a MIDI file. */
	public static Movie fromFile(OpenMovieFile omf) throws QTException {
		QTFile f = omf.getFile();
		try {
			Movie m = MovieListing.read(f);
			m.file = f;
			return m;
		} catch (IOException e) {
			throw new QTException("Could not read the movie \"" + f.getName() + "\": " + e.getMessage(), -2048);
		}
	}

	/** The file this movie was made for or read from, or null. */
	public QTFile getFile() {
		return file;
	}

	public int getTimeScale() throws StdQTException {
		return timeScale;
	}

	/** The time scale, for the other classes of this stand-in. */
	int scale() {
		return timeScale;
	}

	public void setTimeScale(int timeScale) throws StdQTException {
		this.timeScale = timeScale;
	}

	public int getDuration() throws StdQTException {
		int d = 0;
		for (int i = 0; i < tracks.size(); i++) d = Math.max(d, ((Track) tracks.get(i)).getDuration());
		return d;
	}

	public int getTrackCount() throws StdQTException {
		return tracks.size();
	}

	/** The index'th track, counting from 1. */
	public Track getIndTrack(int index) throws QTException {
		if (index < 1 || index > tracks.size()) throw new StdQTException("No track " + index, -50);
		return (Track) tracks.get(index - 1);
	}

	public Track addTrack(float width, float height, float trackVolume) throws QTException {
		Track t = new Track(this, width, height, trackVolume);
		tracks.add(t);
		return t;
	}

	/** A new track like src, whose media shares the samples of the referenced media. */
	public Track addEmptyTrack(Track src, DataRef dataRef) throws QTException {
		Track t = addTrack(src.getWidth(), src.getHeight(), src.getVolume());
		Media from = dataRef.getMedia() != null ? dataRef.getMedia() : src.getMedia();
		if (from != null) {
			Media m = Media.newMedia(from.getMediaType(), t, from.getTimeScale());
			m.getSamples().addAll(from.getSamples());
		}
		return t;
	}

	/** The largest track size. */
	public QDRect getBounds() throws QTException {
		int w = 0, h = 0;
		for (int i = 0; i < tracks.size(); i++) {
			Track t = (Track) tracks.get(i);
			w = Math.max(w, (int) t.getWidth());
			h = Math.max(h, (int) t.getHeight());
		}
		return new QDRect(w, h);
	}

	/** A blank picture of the movie's size (frames are not decoded). */
	public Pict getPict(int time) throws QTException {
		QDRect r = getBounds();
		return Pict.blank(Math.max(1, r.getWidth()), Math.max(1, r.getHeight()));
	}

	/**
	 * Does nothing here; in QuickTime an inactive movie is not serviced or played.
	 */
	public void setActive(boolean active) throws StdQTException {
	}

	public void setVolume(float volume) throws StdQTException {
		this.volume = volume;
	}

	public float getVolume() throws StdQTException {
		return volume;
	}

	/**
	 * The port is ignored here; QuickTime draws the movie's frames into it.
	 */
	public void setGWorld(QDGraphics port, Object device) throws StdQTException {
	}

	public void setProgressProc(MovieProgress progress) throws StdQTException {
		this.progress = progress;
	}

	public void update() throws StdQTException {
	}

	// --- playing, by the wall clock ---

	public synchronized int getTime() throws StdQTException {
		if (rate == 0) return timeAtRateChange;
		long t = timeAtRateChange + Math.round((System.currentTimeMillis() - clockAtRateChange) * rate * timeScale / 1000.0);
		return (int) Math.max(0, Math.min(getDuration(), t));
	}

	public synchronized void setTimeValue(int time) throws StdQTException {
		timeAtRateChange = Math.max(0, Math.min(getDuration(), time));
		clockAtRateChange = System.currentTimeMillis();
	}

	public synchronized float getRate() throws StdQTException {
		if (rate != 0 && isDone()) rate = 0;
		return rate;
	}

	public synchronized void setRate(float rate) throws StdQTException {
		timeAtRateChange = getTime();
		clockAtRateChange = System.currentTimeMillis();
		this.rate = rate;
	}

	public void setPreferredRate(float rate) throws StdQTException {
		preferredRate = rate;
	}

	/**
	 * Does nothing here; QuickTime prepares the media for playing at that time and rate.
	 */
	public void preroll(int time, float rate) throws StdQTException {
	}

	public void start() throws StdQTException {
		setRate(preferredRate);
		synchronized (playing) {
			if (!playing.contains(this)) playing.add(this);
		}
	}

	public void stop() throws StdQTException {
		setRate(0);
		synchronized (playing) {
			playing.remove(this);
		}
	}

	public void goToBeginning() throws StdQTException {
		setTimeValue(0);
	}

	public void goToEnd() throws StdQTException {
		setTimeValue(getDuration());
	}

	public synchronized boolean isDone() throws StdQTException {
		int t = getTime();
		return rate >= 0 ? t >= getDuration() : t <= 0;
	}

	/** Stops the playing movies that have reached their end. */
	public static void taskAll(int maxMilliSecToUse) {
		Movie[] m;
		synchronized (playing) {
			m = (Movie[]) playing.toArray(new Movie[playing.size()]);
		}
		for (int i = 0; i < m.length; i++) {
			try {
				if (m[i].isDone()) m[i].stop();
			} catch (StdQTException e) {
				// not raised by this stand-in
			}
		}
	}

	// --- editing ---

	public void setSelection(int start, int duration) throws StdQTException {
		selectionStart = start;
		selectionDuration = duration;
	}

	public int getSelectionStart() {
		return selectionStart;
	}

	/** A new movie holding the selected time of every track. */
	public Movie copySelection() throws QTException {
		Movie out = new Movie();
		out.timeScale = timeScale;
		for (int i = 0; i < tracks.size(); i++) {
			Track src = (Track) tracks.get(i);
			Track dst = out.addTrack(src.getWidth(), src.getHeight(), src.getVolume());
			if (src.getMedia() != null) {
				Media m = Media.newMedia(src.getMedia().getMediaType(), dst, src.getMedia().getTimeScale());
				m.getSamples().addAll(src.getMedia().getSamples());
			}
			dst.getEdits().addAll(src.clipEdits(selectionStart, selectionDuration, -selectionStart));
		}
		return out;
	}

	/** Removes the given time from every track. */
	public void deleteSegment(int start, int duration) throws QTException {
		for (int i = 0; i < tracks.size(); i++) ((Track) tracks.get(i)).deleteTime(start, duration);
	}

	/** Copies [srcIn, srcIn+srcDuration) of every track of this movie into dst at dstIn, as new tracks. */
	public void insertSegment(Movie dst, int srcIn, int srcDuration, int dstIn) throws QTException {
		for (int i = 0; i < tracks.size(); i++) {
			Track src = (Track) tracks.get(i);
			Track t = dst.addEmptyTrack(src, DataRef.fromMedia(src.getMedia(), 1));
			src.insertSegment(t, srcIn, srcDuration, dstIn);
		}
	}

	// --- saving ---

	/** Writes this movie to the given file as a plain listing of its tracks and samples. */
	public void flatten(int flattenFlags, QTFile dest, int creator, int scriptTag, int createFlags, int resId, String resName) throws QTException {
		writeTo(dest);
	}

	/** Writes the listing to the given file, telling the progress callback. */
	public void writeTo(File dest) throws QTException {
		if (progress != null) progress.execute(this, 0, 0, 0);
		try {
			MovieListing.write(this, dest);
		} catch (IOException e) {
			throw new QTException("Could not write \"" + dest + "\": " + e.getMessage(), -61);
		}
		if (progress != null) {
			progress.execute(this, 1, 0, 1);
			progress.execute(this, 2, 0, 1);
		}
	}
}
