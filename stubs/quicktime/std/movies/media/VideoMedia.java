/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.media.VideoMedia: video
 * frames as the code adds them.
 */
package quicktime.std.movies.media;

import quicktime.std.movies.Track;
import quicktime.util.QTUtils;

public class VideoMedia extends Media {
	public VideoMedia(Track track, int timeScale) {
		super(track, timeScale, QTUtils.toOSType("vide"));
	}
}
