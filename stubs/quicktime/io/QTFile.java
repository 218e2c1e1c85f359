/*
 * Stand-in for QuickTime for Java's quicktime.io.QTFile: a file as QuickTime
 * names it.
 */
package quicktime.io;

import java.io.File;
import java.io.IOException;

import quicktime.QTException;
import quicktime.std.StdQTConstants;

public class QTFile extends File {
	private static final long serialVersionUID = 1L;

	public QTFile(File file) {
		super(file.getPath());
	}

	public QTFile(String path) {
		super(path);
	}

	/** Makes the file, first deleting an existing one if the flags ask for it. */
	public void createMovieFile(int creator, int flags) throws QTException {
		try {
			if ((flags & StdQTConstants.createMovieFileDeleteCurFile) != 0) delete();
			if (!exists() && !createNewFile()) throw new QTException("Could not create " + this, -61);
		} catch (IOException e) {
			throw new QTException("Could not create " + this + ": " + e.getMessage(), -61);
		}
	}
}
