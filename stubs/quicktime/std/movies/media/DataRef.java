/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.media.DataRef: a
 * reference to where data lives: bytes in memory, or the media it came from.
 */
package quicktime.std.movies.media;

import quicktime.util.QTHandle;

public class DataRef extends QTHandle {
	private final Media media;

	/** A reference to the bytes of the given handle. */
	public DataRef(QTHandle data) {
		super(data.getBytes());
		media = null;
	}

	/** A reference to the bytes of the given handle, named as a file of the given type. */
	public DataRef(QTHandle data, int fileType, String extension) {
		this(data);
	}

	private DataRef(Media media) {
		super(0, true);
		this.media = media;
	}

	/**
	 * The index is ignored here, unlike QuickTime, which names one data reference of the media.
	 */
	public static DataRef fromMedia(Media media, int index) {
		return new DataRef(media);
	}

	/** The media this reference points to, or null for bytes in memory. */
	public Media getMedia() {
		return media;
	}
}
