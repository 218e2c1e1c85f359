package com.t4l.qt;

import java.util.List;
import java.util.Vector;

import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.media.Media;

public class QTVideoAdjuster implements QTMovieAdjuster, StdQTConstants {

	public QTVideoAdjuster(Media media) {
		super();
		this.media = media;
	}

	Media media; 
	public int getMinimumAlpha() {
		return 0;
	}

	public void adjustMovie(MovieController controller, Movie movie, int newTime,
			int totalTicks, int timeScale) throws Exception {
		movie.setTimeValue(newTime);
		controller.draw();
		movie.update();
	}
	public List getInterestingTimes(int videoTimescale, int duration) throws Exception {
		Vector timeline = new Vector();		
		int t=0;
		while (t < duration) {
				timeline.add(new Integer(t));
				// Defaults to duration, so a failed or empty lookup ends the loop after this time
				// is added.
				int newTime = duration;
				try {
					// Converts the frame after t into media time, rounding to nearest, so the
					// search starts past the current sample; e.g. t=9 at scale 600 with media
					// scale 30 asks from 0.5+10*30/600, which gives 1.
					int movieTime = (int)(0.5 + ((long)t + 1.0) * media.getTimeScale() / videoTimescale);
					TimeInfo timeInfo = media.getNextInterestingTime(StdQTConstants.nextTimeMediaSample, movieTime, 0.0001f);
					if (timeInfo.time > 0) {
						// Truncates back to the video timescale, so a sample may land on the
						// current t. The loop then still advances at least one unit past t.
						int movieTimeScaled = (int)((float)timeInfo.time * videoTimescale / media.getTimeScale());
						newTime = Math.min(newTime, movieTimeScaled);
					}
				} catch (Throwable e) {
					// no further interesting time: the timeline ends here
				}
				t = Math.max(newTime, t + 1);
		}				
		return timeline;
	}




}
