/*
 * Stand-in for QuickTime for Java's quicktime.io.OpenMovieFile: a movie file
 * opened for reading.
 */
package quicktime.io;

import quicktime.QTException;
import quicktime.QTObject;

public class OpenMovieFile extends QTObject {
	private final QTFile file;

	private OpenMovieFile(QTFile file) {
		this.file = file;
	}

	public static OpenMovieFile asRead(QTFile file) throws QTException {
		if (!file.canRead()) throw new QTException("File not found: " + file, -43);
		return new OpenMovieFile(file);
	}

	public QTFile getFile() {
		return file;
	}

	public void close() throws QTException {
	}
}
