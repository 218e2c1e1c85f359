/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.media.MusicMedia: music
 * (MIDI) data as the code adds it.
 */
package quicktime.std.movies.media;

import quicktime.std.StdQTException;
import quicktime.std.movies.Track;
import quicktime.util.QTUtils;

public class MusicMedia extends Media {
	public MusicMedia(Track track, int timeScale) {
		super(track, timeScale, QTUtils.toOSType("musi"));
	}

	public SampleDescription getMusicDescription(int index) throws StdQTException {
		return getSampleDescription(index);
	}
}
