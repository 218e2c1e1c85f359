/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.media.SampleDescription:
 * what kind of data a sample holds, by its four-character format.
 */
package quicktime.std.movies.media;

import quicktime.QTObject;
import quicktime.util.QTUtils;

public class SampleDescription extends QTObject {
	private final int dataFormat;

	public SampleDescription(int dataFormat) {
		this.dataFormat = dataFormat;
	}

	public int getDataFormat() {
		return dataFormat;
	}

	/** The description as it is written in a movie listing. */
	public String toString() {
		return "format=" + QTUtils.fromOSType(dataFormat).trim();
	}
}
