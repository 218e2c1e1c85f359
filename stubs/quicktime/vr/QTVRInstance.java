/*
 * Stand-in for QuickTime for Java's quicktime.vr.QTVRInstance: the view of a
 * QuickTime VR track. Only a track whose media is of type "qtvr" is one.
 */
package quicktime.vr;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.Track;

public class QTVRInstance extends QTObject {
	public QTVRInstance(Track track, MovieController controller) throws QTException {
		if (track.getMedia() == null || !track.getMedia().getMediaType().equals("qtvr"))
			throw new QTException("Not a QuickTime VR track", -30540);
	}

	/**
	 * Empty here; QuickTime turns the panorama view to this angle.
	 */
	public void setPanAngle(float angle) {
	}
}
