/*
 * Stand-in for QuickTime for Java's quicktime.io.OpenMovieFile: a movie file
 * opened for reading or writing.
 */
package quicktime.io;

import quicktime.QTException;
import quicktime.QTObject;

public class OpenMovieFile extends QTObject {
	private final QTFile file;
	private boolean open = true;

	private OpenMovieFile(QTFile file) {
		this.file = file;
	}

	public static OpenMovieFile asRead(QTFile file) throws QTException {
		if (!file.canRead()) throw new QTException("File not found: " + file, -43);
		return new OpenMovieFile(file);
	}

	public static OpenMovieFile asWrite(QTFile file) throws QTException {
		return new OpenMovieFile(file);
	}

	public QTFile getFile() {
		return file;
	}

	public void close() throws QTException {
		open = false;
	}

	public boolean isOpen() {
		return open;
	}
}
