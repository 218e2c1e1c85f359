/*
 * Loads a movie through QuickTime and serves it as a sorted sequence of ARGB frames plus at most
 * one audio track. The constructor opens a session and copies every sound or music track into a
 * temporary audio-only movie, which is flattened to a second temporary file. Each other non-null
 * track gets a QTMovieAdjuster, and a QuickTime VR track is rejected. The adjusters' interesting
 * times are merged into one frame timeline. The movie and controller draw into a QTImage's
 * offscreen graphics, so getFrame has every adjuster move the movie to a frame's time and then
 * copies the rendered pixels out.
 */
package com.t4l.qt;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.GenericMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.vr.QTVRInstance;

/**
 * QTFrameImporter is a FrameImporter that loads movie files using QuickTime.
 */
public class QTFrameImporter extends FrameImporter implements StdQTConstants {

    /**
     * Movie size read once in the constructor; a zero width or height makes every frame query
     * report no frames.
     */
    Dimension dimension;
    /**
     * Units per second of the movie clock; all timeline values and durations below are in these
     * units.
     */
    int timeScale;
    Movie movie;

    // Holds the audio tracks associated with this movie.
    AudioTrack[] audioTracks;

    // The sorted times (in the movie's time scale) at which frames are captured.
    // Each adjuster contributes the times it considers interesting.
    Integer[] interestingTimes;

    QDGraphics offScreenGraphics;
    QTImage qtImage;

    /**
     * Created over the movie before the track scan, because both the VR probe and every
     * adjustMovie call need it.
     */
    MovieController controller;
    /**
     * QTMovieAdjuster instances, one per non-audio track, in track order; they are applied in this
     * order for each frame.
     */
    Vector adjusters;


    /**
     * Creates a FrameImporter for a movie file.
     */
    public QTFrameImporter(File file) throws Exception {
        super(file);

        // Opens the QuickTime session before the first QuickTime call below.
        QTSession.open();

        movie = MiscQT.readMovie(file);
        timeScale = movie.getTimeScale();

        dimension = new Dimension(movie.getBounds().getWidth(), movie.getBounds().getHeight());

        // construct a new movie that contains only an audio track.
        QTFile audioFile1 = MiscQT.createTempFile("mov");
        // Temporary movie that receives copies of the audio tracks; it is written out to a
        // self-contained file only if it ends up with some duration.
        Movie audioMovie = Movie.createMovieFile(audioFile1, kMoviePlayer, createMovieFileDeleteCurFile);

        // Indexed from 0 while getIndTrack counts tracks from 1, hence the i + 1 below.
        Media[] media = new Media[movie.getTrackCount()];
        int totalDuration = movie.getDuration();

        controller = new MovieController(movie);
        for(int i = 0; i<media.length; i++) {
            media[i] = movie.getIndTrack(i + 1).getMedia();
        }

        adjusters = new Vector();

        for(int i = 0; i<media.length; i++) {

            // Print out the media types
            if(media[i] != null) {
                System.out.println(i + "/" + media.length + ": " + media[i].getClass().getName());
            }

            // Remembers how many adjusters existed before this track so the fallback below can
            // tell whether this track received one.
            int oldSize = adjusters.size();

            if(media[i] instanceof SoundMedia || media[i] instanceof MusicMedia) {

                // Copy the sound/music track into the audio-only movie.
                Track srcTrack = media[i].getTrack();

                DataRef trackRef = DataRef.fromMedia(media[i], 1);
                Track dstTrack = audioMovie.addEmptyTrack(srcTrack, trackRef);

                // Copies the whole source track, from time 0 through its full duration, into the
                // new track at time 0 of the audio movie.
                srcTrack.insertSegment(dstTrack, 0, srcTrack.getDuration(), 0);
                srcTrack.copySettings(dstTrack);
                
                // Nulling the entry and bumping oldSize keep the fallback check below from also
                // wrapping this audio track in an adjuster.
                media[i] = null;
                oldSize++;  // pretend like we added a QTMovieAdjuster
            }
            else if(media[i] instanceof VideoMedia) {

                boolean isMPEG = media[i].getHandlerDescription().subType == 1297106247;  // 'MPEG'
                if(isMPEG) {
                    QTUnknownAdjuster adjuster = new QTUnknownAdjuster(media[i]);
                    adjusters.add(adjuster);
                }
                else {
                    QTVideoAdjuster adjuster = new QTVideoAdjuster(media[i]);
                    adjusters.add(adjuster);
                }
            }
            else if(media[i] instanceof GenericMedia) {

                // A generic track may be QuickTime VR, which is rejected.
                boolean usesVR = false;
                // The VR probe succeeds only if a QTVRInstance can be built on this track; any
                // failure is logged and treated as "not VR", so the track falls through to the
                // unknown adjuster.
                try {
                    if(!QTSession.isVRInitialized()) QTSession.initializeVR();
                    new QTVRInstance(media[i].getTrack(), controller);
                    usesVR = true;
                }
                catch (Throwable th) {
                    ErrorManager.println(th);
                }
                if(usesVR) {
                    throw new RuntimeException("This animation uses QuickTime VR, which VideoBlender does not currently support.");
                }

            }

            // Fallback for a track that got no adjuster above, such as a non-VR generic track or
            // an unlisted media type; null entries, including copied audio tracks, are skipped.
            if(adjusters.size() == oldSize && media[i] != null) {
                QTMovieAdjuster adjuster = new QTUnknownAdjuster(media[i]);
                adjusters.add(adjuster);
            }
        }

        QTFile audioFile2 = null;
        // With no sound or music tracks the audio movie stays empty, no second file is written,
        // and audioTracks ends up as an empty array.
        if(audioMovie.getDuration() > 0) {
            audioFile2 = MiscQT.createTempFile("mov");
            audioMovie.flatten(65, audioFile2, kMoviePlayer, -1, createMovieFileDeleteCurFile, -1, "Captured Audio");
        }



        // Get the interesting times
        Set timeline = new TreeSet();
        // The unflattened temporary file is no longer needed once its contents have been flattened
        // into audioFile2.
        audioFile1.delete();

        // It's possible that none of the adjusters add to the timeline, so
        // we need to make sure that at least 1 frame gets generated.
        // Ensuring a single 0ms frame covers this case.
        if(adjusters.size() > 0) timeline.add(new Integer(0));

        for(int i = 0; i<adjusters.size(); i++) {
            QTMovieAdjuster adjuster = (QTMovieAdjuster) adjusters.get(i);
            System.out.println(adjuster.getClass().getName());
            timeline.addAll(adjuster.getInterestingTimes(timeScale, totalDuration));
        }
        // The TreeSet sorts the times and drops duplicates; e.g. adjusters giving {0, 600} and
        // {300, 600} plus the added 0 yield [0, 300, 600].
        interestingTimes = (Integer []) timeline.toArray(new Integer[timeline.size()]);


        // Collect the audio tracks from the temporary file
        Vector audioTracksVector = new Vector();

        if(audioFile2 != null) {
            double audioDuration = audioMovie.getDuration();
            double audioTimescale = audioMovie.getTimeScale();
            AudioTrack track = new AudioTrack();
            // The entry starts at 0 seconds and lasts duration divided by time scale, e.g. 1200 /
            // 600 = 2.0 seconds.
            track.addAudioEntry(new AudioEntry(0.0, audioFile2, file.getName(), audioDuration / audioTimescale));
            audioTracksVector.add(track);
        }
        audioTracks = (AudioTrack[]) audioTracksVector.toArray(new AudioTrack[audioTracksVector.size()]);


        qtImage = new QTImage(dimension);
        offScreenGraphics = qtImage.getQDGraphics();

        // Pointing the movie and controller at the QTImage's graphics makes every later frame
        // render offscreen into the pixels that updateImage reads.
        movie.setActive(true);
        movie.setGWorld(offScreenGraphics, null);
        controller.activate(offScreenGraphics, true);
        controller.setPort(offScreenGraphics);
        int minimumAlpha = 0;
        // Takes the largest minimum alpha any adjuster asks for, so the strictest requirement
        // wins; with no adjusters it stays 0.
        for(int i = 0; i<adjusters.size(); i++) {
            QTMovieAdjuster adjuster = (QTMovieAdjuster) adjusters.get(i);
            minimumAlpha = Math.max(minimumAlpha, adjuster.getMinimumAlpha());
        }
        qtImage.setMinimumAlpha(minimumAlpha);

    } // end constructor


    /**
     * Each release step has its own try so a failure is logged and the later steps still run; the
     * controller is released before the movie it controls.
     */
    public void dispose() {

        try {
            controller.deactivate();
        }
        catch(Exception e) {
            ErrorManager.println(e);
        }

        try {
            controller.disposeQTObject();
        }
        catch(Exception e) {
            ErrorManager.println(e);
        }

        try {
            movie.setActive(false);
        }
        catch(Exception e) {
            ErrorManager.println(e);
        }

        try {
            movie.disposeQTObject();
        }
        catch(Exception e) {
            ErrorManager.println(e);
        }
    }


    public Dimension getDimensions() {
        // Returns a copy so callers cannot resize the importer's stored dimension.
        return (Dimension) dimension.clone();
    }

    // This method can still throw exceptions at runtime!
    public int getTimeScale() {
        // Asks the movie directly instead of returning the cached timeScale field; a QuickTime
        // failure is logged and rethrown as a RuntimeException.
        try {
            return movie.getTimeScale();
        }
        catch(StdQTException e) {
            ErrorManager.println(e);
        }
        throw new RuntimeException("Failed to retrieve the time scale for this animation.");
    }


    public AudioTrack[] getAudioTracks() {
        return audioTracks;
    }



    /**
     * Reports one frame per timeline entry, or none when the movie has no visible area.
     */
    public int getEstimatedFrameCount() {

        if(dimension.width == 0 || dimension.height == 0) return 0;

        return interestingTimes.length;
    }


    public BufferedImage getFrame(int frameNumber) throws Exception {
        // Returns null for a zero-sized movie or a frame number past the timeline; the unused
        // image is flushed before returning null.
        if(dimension.width == 0 || dimension.height == 0) return null;

        BufferedImage bi = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_ARGB);
        if(getFrame(frameNumber, bi)) return bi;
        bi.flush();
        return null;
    }


    public boolean getFrame(int frameNumber, BufferedImage destinationImage) throws Exception {
        if(dimension.width == 0 || dimension.height == 0) return false;

        // The movie is drawn into qtImage (a QTImage), which then
        // copies its pixels into 'destinationImage'.
        
        if(frameNumber >= interestingTimes.length) return false;

        int totalDuration = movie.getDuration();

        // Each adjuster positions its track at this time; the order of the adjusters list is the
        // order they act on the controller and movie.
        int time = interestingTimes[frameNumber].intValue();
        for(int i = 0; i < this.adjusters.size(); i++) {
            QTMovieAdjuster adjuster = (QTMovieAdjuster) adjusters.get(i);
            adjuster.adjustMovie(controller, movie, time, totalDuration, timeScale);
        }

        qtImage.updateImage(destinationImage);

        return true;
    }

    public int getFrameLength(int frameNumber) {
        // The last frame lasts until the end of the movie; e.g. times [0, 300, 600] with duration
        // 900 give 300 for frame 2, and a QuickTime failure gives 0.
        if(frameNumber == interestingTimes.length - 1) {
            try {
                return movie.getDuration() - interestingTimes[frameNumber].intValue();
            }
            catch (StdQTException e) {
                return 0;
            }
        }
        // Every other frame lasts until the next timeline entry, e.g. 300 - 0 = 300 for frame 0;
        // frameNumber must lie within the timeline.
        return interestingTimes[frameNumber + 1].intValue() - interestingTimes[frameNumber].intValue();
    }
}
