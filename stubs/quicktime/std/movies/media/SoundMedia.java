/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.media.SoundMedia: sound
 * samples, one sample for each audio frame.
 */
package quicktime.std.movies.media;

import quicktime.std.StdQTException;
import quicktime.std.movies.Track;
import quicktime.util.QTUtils;

public class SoundMedia extends Media {
	public SoundMedia(Track track, int timeScale) {
		super(track, timeScale, QTUtils.toOSType("soun"));
	}

	public SoundDescription getSoundDescription(int index) throws StdQTException {
		return (SoundDescription) getSampleDescription(index);
	}
}
