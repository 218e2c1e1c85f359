/*
 * Stand-in for Transform SWF 2's com.flagstone.transform.FSMovie: a Flash movie,
 * handing on to com.flagstone:transform 3.0.2's Movie, whose first object is a
 * MovieHeader with the frame size and rate set here.
 */
package com.flagstone.transform;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

public class FSMovie {
	private final Movie movie = new Movie();
	private final MovieHeader header = new MovieHeader();
	private int identifier;

	public FSMovie() {
		header.setFrameSize(new com.flagstone.transform.datatype.Bounds(0, 0, 0, 0));
		header.setFrameRate(12);
		movie.add(header);
	}

	public void setFrameSize(FSBounds bounds) {
		header.setFrameSize(bounds.getBounds());
	}

	public void setFrameRate(float rate) {
		header.setFrameRate(rate);
	}

	/** A new identifier for a defined object, 1, 2, 3 and so on. */
	public int newIdentifier() {
		return ++identifier;
	}

	public void add(FSMovieObject object) {
		movie.add(object.getTag());
	}

	/** The Transform 3 movie. */
	public Movie getMovie() {
		return movie;
	}

	public void encodeToFile(String path) throws IOException {
		try {
			movie.encodeToFile(new File(path));
		} catch (DataFormatException e) {
			IOException io = new IOException("Could not encode the movie: " + e.getMessage());
			io.initCause(e);
			throw io;
		}
	}
}
