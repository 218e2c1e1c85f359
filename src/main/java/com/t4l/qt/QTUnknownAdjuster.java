/*
 * Fallback adjuster that seeks the controller's movie to the requested tick, redraws it and
 * updates the given movie, and lists sample times at a fixed frame rate.
 */
package com.t4l.qt;

import java.util.List;
import java.util.Vector;

import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.media.Media;

public class QTUnknownAdjuster implements QTMovieAdjuster, StdQTConstants {
    
    public int fps = 24;
    Media media;
    
    public QTUnknownAdjuster(Media media) {
        this.media = media;
    }
    
    public int getMinimumAlpha() { return 0; }
    
    public void adjustMovie(MovieController controller, Movie movie, int ticks, int totalTicks, int timeScale) throws Exception {
        controller.getMovie().setTimeValue(ticks);
        controller.draw();
        movie.update();
    }
    public List getInterestingTimes(int timeScale, int totalDuration) throws Exception {
        Vector timeline = new Vector();
        int frameNo = 0;
        while(true) {
            // Multiplying before dividing rounds each time down on its own, e.g. time scale 600 at
            // 24 fps gives 0, 25, 50 and onward, up to but not including totalDuration.
            int time = frameNo*timeScale/fps;
            if (time >= totalDuration) break;
            timeline.add(new Integer(time));
            frameNo++;
        }
        return timeline;
    }
}
