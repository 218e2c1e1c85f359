/*
 * Lists the movie times at which a media's frames change, and moves a movie to a given time and
 * redraws it.
 */
package com.obberex.qt;

import java.util.List;
import java.util.Vector;

import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.media.Media;

public class QTVideoAdjuster implements QTMovieAdjuster, StdQTConstants {

    Media media;
    
    public QTVideoAdjuster(Media media) {
        this.media = media;
    }
    
    public int getMinimumAlpha() {
        return 0;
    }
    
    public void adjustMovie(MovieController c, Movie m, int moviePosition, int srcLength, int timeScale) throws Exception {
        m.setTimeValue(moviePosition);
        c.draw();
        m.update();
    }
    
    /**
     * Walks from zero to duration, recording each time and then asking the media for its next
     * interesting time. For example, with timeScale 600 and a media scale of 30, time 0 gives
     * checkTime (int)(0.5+0.05)=0. A sample at media time 1 then maps back to 1*600/30=20.
     */
    public List getInterestingTimes(int timeScale, int duration) throws Exception {
        Vector v = new Vector();
        int time = 0;
        while(time<duration) {
            v.add(new Integer(time));
            //figure out when you need to check next
            int checkNext = duration;
            
            //get the source from the dest, and check one before to see if the frame has changed
            int checkTime = (int)(.5+(time+1.0)*media.getTimeScale()/timeScale);
            TimeInfo ti = media.getNextInterestingTime((int)nextTimeMediaSample, checkTime, (float).0001);
            if(ti.time>0) checkNext = Math.min(checkNext, (int)((float)ti.time*timeScale/media.getTimeScale()));
            // A non-positive result leaves checkNext at duration, which ends the loop. Taking at
            // least time+1 keeps the loop moving when rounding maps back to the current time.
            time = Math.max(checkNext, time + 1);
        }
        return v;
    }

}
