/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.media.GenericMedia: any
 * other kind of media, known by its four-character type.
 */
package quicktime.std.movies.media;

import quicktime.std.movies.Track;

public class GenericMedia extends Media {
	public GenericMedia(Track track, int timeScale, int type) {
		super(track, timeScale, type);
	}
}
