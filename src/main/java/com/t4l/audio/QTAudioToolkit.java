package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;
import com.t4l.io.FileManager;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

import quicktime.QTException;
import quicktime.QTNullPointerException;
import quicktime.QTSession;
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;

/**
 * QuickTime-based audio toolkit. Opens QuickTime only
 * when necessary. Can load many types of audio file.
 */
public class QTAudioToolkit implements AudioToolkit, StdQTConstants {

    /**
     * Cache of all QuickTime movies open.
     */
    static Hashtable movies = new Hashtable();
    /**
     * A non-compliant entry is one that can't be played by QuickTime.
     */
    static Vector qtNonCompliantEntries = new Vector();

    /**
     * Whether the program runs on a Mac.
     */
    public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

    /**
     * Instantiates a new QTAudioToolkit.
     */
    public QTAudioToolkit () throws QTException {
        // Refuses to build without a working QuickTime for Java setup, and throws an unchecked
        // exception rather than QTException.
        if (!QTMiddleMan.isQTJavaWorking()) {
            throw
            new RuntimeException("QTAudioToolkit will not load because QTMiddleMan suggests that QTJ is not correctly set up on this computer.");
        }
        open();
    }

    /**
     * Deletes a clip within the file specified by the file field of the
     * AudioEntry that starts at absolute time //startTime//
     * and is of length //duration//.
     * @return True if the deleting was successful.
     */
    public boolean deleteClip (AudioEntry audio,
                               double startTime,
                               double duration)
            throws Exception {

        // Spaces this request at least half a second after the previous QuickTime request made
        // through this toolkit.
        delayHalfSecond();

        Throwable error = null;
        File newFile = null;

        try {
            // Get the movie salient to the AudioEntry
            Movie movie = getMovie(audio, false);

            // Convert from seconds to Quicktime time.
            int timeScale = movie.getTimeScale();
            // Seconds are rounded to the nearest QuickTime tick rather than truncated. For
            // example, 1.2504 s at a time scale of 600 gives 750.24 + 0.5, which casts to 750
            // ticks.
            long qtStartTime = (long) ((startTime * timeScale) + .5);
            long qtDuration = (long) ((duration * timeScale) + .5);

            // Deactivate the movie so that we can manipulate it
            movie.setActive(false);

            // Do the deletion
            movie.deleteSegment((int) qtStartTime, (int) qtDuration);

            // Flatten out changes to a new temporary file.
            newFile =
                FileManager.createTempFile(null, "audio", "mov", true);
            QTFile qtFile = MiscQT.getQTFile(newFile, true);
            // The flattened copy is written to a new temporary file. The entry's original file is
            // left as it was; the entry is pointed at the copy further down.
            movie.flatten(0,
                          qtFile,
                          kMoviePlayer,
                          -1,
                          createMovieFileDeleteCurFile,
                          -1,
                          audio.getName());

            // Reset the movie if necessary

            FileMovieValue fmv = (FileMovieValue)
                    movies.remove(new Long(audio.getUniqueID()));

            // The cached movie still refers to the old file. Removing and disposing it here makes
            // the next getMovie call load the flattened file. Movie.taskAll gives QuickTime time
            // to process the stop and dispose before the entry switches files.
            if (fmv != null) {
                try {
                    fmv.getMovie().stop();
                    fmv.getMovie().disposeQTObject();
                    Movie.taskAll(500);
                } catch (Exception e) {}
            }
            
            // Set the new file
            audio.setFile(newFile);

        } catch (Throwable e) {
            error = e;
        }

        // Only Exception instances are rethrown. Any other Throwable caught above is dropped, and
        // the method goes on to return true.
        if ((error != null) && (error instanceof Exception)) {
            throw (Exception)error;
        }

        // Two more half-second waits after the edit keep the next QuickTime request at least a
        // second away from this one.
        delayHalfSecond();
        delayHalfSecond();

        return true;
    }

    /**
     * Stops and disposes all cached movies and shuts down QuickTime support.
     */
    public void shutdown () {
        // Movies are only stopped and disposed while a QuickTime session is running.
        // MiscQT.shutdown is called either way.
        if (QTSession.isInitialized()) {
            Enumeration e = movies.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                // Entries are removed from the Hashtable while its key enumeration is being
                // walked. The map is emptied as each movie is disposed.
                FileMovieValue fmv = (FileMovieValue) movies.remove(key);
                try { fmv.getMovie().stop();
                fmv.getMovie().disposeQTObject();
                } catch (Exception ex) {}
            }
        }
        MiscQT.shutdown();
    }

    /** 
     * Sleep for this many milliseconds between progress checks.
     */
    long delay = 50;

    /**
     * Plays the interval from //intervalStart0// to //intervalStop0//
     * (in seconds) of the audio entry at the given rate.
     * //systemStartingTime// is the system time (in milliseconds) at which
     * playing started, or negative to use the current time.
     * If a listener is given, it is notified of the playback progress.
     * @return True if playing was successful, false if no movie could
     * be loaded.
     */
    public boolean playClip (final AudioEntry audio,
                             long systemStartingTime,
                             double startTime0,
                             double intervalStart0,
                             double intervalStop0,
                             float rate,
                             final ChangeListener listener)
            throws Exception {

        Throwable error = null;

        try {
            // Set up looping parameters
            final boolean actualLooping =
                (listener == null) && audio.isLooping();

            // A looping entry cannot play past the natural length of its file, so the stop point
            // is clamped to it.
            if (audio.isLooping()) {
                intervalStop0 =
                    Math.min(audio.getNaturalDuration(), intervalStop0);
            }

            // Looping only really happens when nobody listens for progress. In that case the loop
            // always restarts from the beginning of the file.
            if (actualLooping) {
                intervalStart0 = 0;
            }

            final double intervalStart = intervalStart0;

            if (!audio.isLooping()) {
                // A non-looping entry stops at its duration scaled by its rate. For example, 4 s
                // at rate 1.5 allows the interval to run to 6 s of file time.
                intervalStop0 =
                    Math.min(intervalStop0, audio.getDuration() * audio.getRate());
            }

            final double intervalStop = intervalStop0;

            // Wrap the start time into the playback interval
            while (startTime0 > intervalStop) {
                // The start is reduced modulo the interval length, not shifted by the interval
                // start. For example, start 25 with interval 0 to 10 gives 5. An interval of zero
                // length would give NaN and leave the loop.
                startTime0 = startTime0 % (intervalStop - intervalStart);
            }

            final double startTime = startTime0;

            // Table of state variables.
            final long calledAtTime = System.currentTimeMillis();
            // A negative starting time means playback is timed from this call.
            if (systemStartingTime < 0) {
                systemStartingTime = calledAtTime;
            }
            final long startedSystemTime = systemStartingTime;
            long systemStopTime =
                (long)(systemStartingTime + (1000 * audio.getDuration()) +
                       .5);

            // Only when really looping does the stop time follow the entry duration. Otherwise it
            // is the remaining natural length after the start point. For example, 8 s natural
            // length with a start of 3 s stops 5000 ms after the start.
            if (!actualLooping) {
                systemStopTime =
                  (long)(systemStartingTime +
                         (1000 * (audio.getNaturalDuration() - startTime)) +
                         .5);
            }

            final long systemStopTimeCopy = systemStopTime;

            final Movie movie = getMovie(audio, false);
            if (movie == null) {
                return false;
            }
            int timeScale = movie.getTimeScale();
            final long qtIntervalStart = (long) ((intervalStart * timeScale) + .5);
            long qtIntervalStop = (long) ((intervalStop * timeScale) + .5);
            long startTicks = (long) ((startTime * timeScale) + .5);
            // The selection never runs past the end of the movie, even if the requested interval
            // does.
            final long selectionDuration =
                Math.min(movie.getDuration() - qtIntervalStart, qtIntervalStop - qtIntervalStart);

            // Set up the movie.
            movie.setSelection((int) qtIntervalStart, (int) selectionDuration);
            // Playback always begins at the interval start; the wrapped startTime is not used to
            // seek.
            movie.setTimeValue((int) qtIntervalStart);
            movie.setRate(rate);

            movie.setPreferredRate(rate);

            // This Thread reports the playback progress to the listener
            // and restarts the movie while looping.
            final File file = audio.getFile();
            // The watcher ends when progress reaches 99 percent of the expected time, or when stop
            // is called after this playClip call began.
            Thread watcher = new Thread() {
                public void run () {
                    try {

                        // Determine progress through clip.
                        boolean finished = false;
                        double realProgress;
                        if (actualLooping) {
                            realProgress =
                                (System.currentTimeMillis() - startedSystemTime) /
                                    1000.0 /
                                    audio.getDuration();
                        } else {
                            realProgress =
                                (System.currentTimeMillis() - startedSystemTime) /
                                    1000.0 /
                                    (intervalStop - intervalStart);
                        }

                        // Main loop of clip player.
                        while ((realProgress < (0.99)) &&
                                   (calledAtTime >=
                                        QTAudioToolkit.stopLastCalledAt(audio))) {
                            // Each pass plays the interval once. QuickTime errors inside a pass
                            // are absorbed so that looping can continue. The one exception is a
                            // StdQTException with a code other than -2010, which ends the watcher.
                            try {

                                // Go until clip stops or it is cancelled.
                                finished = false;
                                double current = 0.0;
                                double progress = 0;
                                boolean outsideForcesTerminated = false;
                                while (!finished) {

                                    // The stop check is keyed by file, so a stop on any entry
                                    // sharing this file ends this playback too.
                                    outsideForcesTerminated =
                                        calledAtTime <
                                            QTAudioToolkit.
                                            stopLastCalledAt(file);

                                    if (outsideForcesTerminated) {
                                        finished = true;
                                    } else {
                                        current = (double) movie.getTime() /
                                                  movie.getTimeScale();
                                        progress = (current - intervalStart) /
                                                   (intervalStop -
                                                    intervalStart);
                                        // Progress is measured from the movie's own clock. The
                                        // absolute value also ends a pass if the clock lands well
                                        // before the interval start.
                                        finished = (Math.abs(progress) > 0.99);
                                    }
                                    // Notify listeners of state.
                                    try {
                                        if ((listener != null) &&
                                                !outsideForcesTerminated) {

                                            // A ProgressEvent without a progress value marks the
                                            // end of a pass.
                                            if (finished) {
                                                listener.stateChanged(new ProgressEvent(movie));
                                            } else {
                                                listener.stateChanged(new ProgressEvent(movie,
                                                        progress));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Wait so that thread is not busy.
                                    try {
                                        // Polls every `delay` milliseconds, 50 by default.
                                        Thread.sleep(delay);
                                    } catch (Exception e) {
                                        Thread.yield();
                                    }

                                } // while (!finished)

                                if (!finished && listener != null) {
                                    listener.stateChanged(new ProgressEvent(movie));
                                }

                                // If looping and not stopped, start the
                                // interval over again.
                                if (audio.isLooping()) {
                                    if (actualLooping) {
                                        realProgress =
                                            (System.currentTimeMillis() -
                                                 startedSystemTime) /
                                                1000.0 /
                                                audio.getDuration();
                                    } else {
                                        realProgress =
                                            (System.currentTimeMillis() -
                                                 startedSystemTime) /
                                                1000.0 /
                                                (intervalStop - intervalStart);
                                    }
                                    // The movie is restarted from the interval start only if
                                    // wall-clock time still allows another pass and no stop has
                                    // arrived.
                                    if ((realProgress < 0.99f) &&
                                            (calledAtTime >=
                                                 QTAudioToolkit.stopLastCalledAt(audio))) {
                                        movie.setTimeValue((int) qtIntervalStart);
                                        movie.start();
                                    }
                                }

                                // try again
                            } catch (QTNullPointerException e) {
                                // ignore exception

                            } catch (StdQTException e) {
                                // -2010: invalidMovie
                                if (e.errorCode() == -2010) {
                                    // just continue
                                } else {
                                    // Any other QuickTime error ends the watcher thread.
                                    throw e;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Update progress
                            if (actualLooping) {
                                realProgress =
                                    (System.currentTimeMillis() -
                                         startedSystemTime) /
                                        1000.0 /
                                        audio.getDuration();
                            } else {
                                realProgress =
                                    (System.currentTimeMillis() -
                                         startedSystemTime) /
                                        1000.0 /
                                        (intervalStop - intervalStart);
                            }

                        } // while (realProgress < 0.99) ... not stopped

                        // If the clip was not stopped from outside,
                        // stop the movie here.
                        if (calledAtTime >=
                                QTAudioToolkit.stopLastCalledAt(file)) {
                            try {
                                movie.stop();
                            } catch (QTNullPointerException e) {}
                        }
                    } catch (QTNullPointerException e) {
                        ErrorManager.println(e);
                    } catch (QTException e) {
                        e.printStackTrace();
                    }
                }
            };

            // Start clip and listener Thread if needed.
            movie.start();
            // Registers the movie with the shared QuickTime tasking thread so that it actually
            // advances.
            TaskAllMovies.addMovieAndStart();

            // Without a listener and without looping, no watcher is needed; the movie simply plays
            // out its selection.
            if (listener != null || audio.isLooping()) {
                watcher.start();
            }

        } catch (Throwable e) {
            error = e;
            ErrorManager.println(e);
        }

        if ((error != null) && (error instanceof Exception)) {
            throw (Exception)error;
        }

        return true;

    } // playClip


    /**
     * Deterines the type of data inside the file. Must be one of
     * <none>, "sound", "music"
     */
    public String getDataType (AudioEntry audio) {
        try {
	    boolean soundMedia = false;
            Movie m = getMovie(audio, false);
            // QuickTime track indices are 1-based, hence trackIndex + 1.
            for (int trackIndex = 0; trackIndex < m.getTrackCount(); trackIndex++) {
                Track track = m.getIndTrack(trackIndex + 1);
                Media media = track.getMedia();
                if(media instanceof SoundMedia) {
		    soundMedia = true;
		}
		// A music track wins over sound tracks. Sound is reported only if no music track is found.
		// A file with neither, or one that fails to load, gives null.
		if(media instanceof MusicMedia) {
          	    return "music";
               }
            }
            if (soundMedia) {
                return "sound";
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    } // getDataType()


    /** System time at which the last half second delay ended.
     */
    long lastHalfSecondDelayTime = -1L;

    /**
     * Makes sure the QTAudioToolkit system delays at least a half
     * second between QuickTime requests.
     */
    private void delayHalfSecond () {
        synchronized (this) {

            // Holding the lock while sleeping serialises concurrent callers, so each waits its own
            // half second in turn.
            while ((System.currentTimeMillis() - lastHalfSecondDelayTime) < 500) {
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                    Thread.yield();
                }
            }

            lastHalfSecondDelayTime = System.currentTimeMillis();
        }

    } // delayHalfSecond


    /**
     * Waits until the start time of the audio entry and then plays it,
     * unless it was stopped in the meantime.
     */
    public boolean play (final AudioEntry audio,
                         boolean blocking,
                         final long startTime,
                         final double duration)
            throws Exception {
        final Exception[] error = new Exception[1];
        // Wait and call playClip, on this thread when blocking,
        // else on a new thread.
        Runnable runnable = new Runnable() {
            public void run () {

                long startedWaitingTime = System.currentTimeMillis();

                // Wait for the specified start time.
                long shouldStartTime =
                    (long)(audio.getStartTime() * 1000.0 + startTime);

                // The wake time is the entry's start time in ms plus the caller's startTime. The
                // loop repeats because sleep can return early.
                while (System.currentTimeMillis() < shouldStartTime) {
                    try {
                        Thread.sleep(shouldStartTime - System.currentTimeMillis());
                    } catch (Exception e) {
                        Thread.yield();
                    }
                }

                // If play thread has been cancelled, end.
                if (startedWaitingTime < QTAudioToolkit.stopLastCalledAt(audio)) {
                    // A stop issued after waiting began cancels this play before it starts.
                    return;
                }

                // Amount of time passed since we should have started
                // playing.
                long offset = System.currentTimeMillis() - shouldStartTime;

                try {

                    // Play the clip at the proper interval of the file
                    // (telling the difference between the current system time
                    // and the system time upon entry) 
                    double startTime = offset / 1000.0;
                    // Lateness is converted to file time through the rate. For example, 200 ms
                    // late at rate 2 starts 0.4 s into the file and stops at (0.2 + duration) * 2.
                    final float rate = audio.getRate();
                    playClip(audio,
                             shouldStartTime,
                             startTime * rate,
                             startTime * rate,
                             (startTime + duration) * rate,
                             rate,
                             null);
                } catch (Exception e) {
                    ErrorManager.println(e);
                    error[0] = e;
                }

            } // void run

        };

        // Errors are only rethrown in blocking mode. On a separate thread they are only logged.
        if (blocking) {
            runnable.run();
            if (error[0] != null) {
                throw error[0];
            }
        } else {
            Thread playThread = new Thread(runnable);
            playThread.start();
        }

        return true;

    } // void play


    /**
     * Stores most recently called @see stop() pairs.
     */
    private static Hashtable stopLastTable = new Hashtable();

    /**
     * @return The system time in milliseconds that the most recent call to
     * @see stop() or 0 if none.
     */
    public static long stopLastCalledAt (AudioEntry e) {
        // Stop times are keyed by the entry's file, not by the entry itself.
        Long l = (Long) stopLastTable.get(e.getFile());
        if (l == null) {
            return 0;
        }
        return l.longValue();
    }

    /**
     * @return The system time in milliseconds that the most recent call to
     * @see stop() or 0 if none.
     */
    public static long stopLastCalledAt (File f) {
        Long l = (Long) stopLastTable.get(f);
        if (l == null) {
            return 0;
        }
        return l.longValue();
    }

    /**
     * Stops playback of the specified file.
     */
    public boolean stop (AudioEntry entry) {

        // Tell every player that the last stop so far is now.
        if (entry == null) {
            return false;
        }
        long t = System.currentTimeMillis();
        // Recording the time first lets pending play threads and watchers notice the stop even
        // when no movie exists.
        stopLastTable.put(entry.getFile(), new Long(t));

        // Stop the QuickTime Movie object out right.
        if (!QTSession.isInitialized()) {
            return true;
        }

        try {
            Movie movie = getMovie(entry, false);
            if (movie == null) {
                return false;
            }
            movie.stop();
            return true;
        } catch (Throwable e) {
            ErrorManager.println(e);
            return false;
        }

    } // stop


    /**
     * Creates a new QTAudioCaptureDialog and displays it for the user
     * to record audio.
     * @param host The parent window of the dialog.
     */
    public AudioEntry record (JFrame host)
            throws UnsupportedOperationException, UnsupportedEncodingException {
        QTAudioCaptureDialog dialog;

        try {
            QTAudioToolkit.open();
            dialog = new QTAudioCaptureDialog(host);
        } catch (Exception e) {
            System.err.println("The following error occurred when I tried to initialize the sound recorder:");
            ErrorManager.println(e);
            QTSession.close();
            throw new UnsupportedOperationException(e.getLocalizedMessage());
        }

        // The call returns once the dialog closes. It only yields an entry if the dialog produced
        // a file that exists.
        dialog.show();
        File file = dialog.getFile();
        dialog = null;
        if ((file != null) && file.exists()) {
            return new AudioEntry(0,
                                  file,
                                  AudioUtilities.strings.
                                      get("QTAudioToolkit.DefaultRecordedAudioName"));
        } else {
            return null;
        }

    }


    /**
     * Creates a new AudioEntry from the given file.
     */
    public AudioEntry createAudioEntry (File file, String name)
            throws IOException, QTException {
        QTAudioToolkit.open();
        QTFile audioFile2 = new QTFile(file);
        return new AudioEntry(0, audioFile2, name);
    }

    /** Whether QuickTime has been opened before. */
    static private boolean opened = false;

    private static void open ()
            throws QTException {

        // The first call always opens a session. Later calls reopen it if it was closed, for
        // example by record on failure.
        if (!opened) {
            QTSession.open();
            opened = true;
        }
        if (!QTSession.isInitialized()) {
            QTSession.open();
        }


    }

    /**
     * Not implemented yet, should copy clips to clipboard.
     * return false;
     */
    public boolean copyClip (AudioEntry audio,
                             double startTime,
                             double duration) {
        return false;
    }

    /**
     * Not implemented yet, should cut clips to clipboard.
     * return false;
     */
    public boolean cutClip (AudioEntry audio,
                            double startTime,
                            double duration) {
        return false;
    }

    /**
     * Not implemented yet, should paste clips from clipboard.
     * return false;
     */
    public boolean pasteClip (AudioEntry audio, double insertionPoint) {
        return false;
    }

    /**
     * File extensions this toolkit can read.
     */
    String[] readableTypes = {
        "wav",
        "aif",
        "aiff",
        "mov",
        "moov",
        "au",
        "mp3",
        "mpg3",
        "wave",
        "aifc",
        "midi",
        "mid",
        "m4v",
        "m4a" 
    };
    
    /**
     * Get the file types available to read into the list
     */
    public String[] getReadableFileTypes () {
        return readableTypes;
    }

    /**
     * Ties a cached movie to the file it was loaded from, so that a change of file on the entry
     * can be detected.
     */
    class FileMovieValue {

        Movie movie;
        File file;

        public FileMovieValue (Movie movie,
                               File file) {
            this.movie = movie;
            this.file = file;
        }

        public File getFile () {
            return file;
        }

        public Movie getMovie () {
            return movie;
        }

    }

    /**
     * Returns the Movie associated with the specified AudioEntry.
     * A cached movie is reused; if the file of the entry has changed,
     * the old movie is disposed and a new one is loaded.
     * If the file represented by the audio entry is not QuickTime compliant,
     * @return null. 
     */

    private Movie getMovie (AudioEntry audio, boolean updateMovie) {

        // If the AudioEntry is non-compliant, don't try to make movie.
        if (qtNonCompliantEntries.contains(audio)) {
            return null;
        }

        // Work with a QuickTime Movie object.
        try {
            open();

            // Try to retrieve a movie.
            FileMovieValue fmv = (FileMovieValue)
                    movies.get(new Long(audio.getUniqueID()));

            // If retrieved, check to make sure that we are not
            // trying to load a different file.
            Movie movie = null;

            // If movie cannot be retrieved or retrieved movie
            // belongs to a different file, make a movie controller from scratch.
            boolean createController = false;

            // The cached movie is reused only when it was loaded from the entry's current file. A
            // missing entry or a failure here leads to loading a fresh movie.
            if ((fmv == null) ||
                    ((fmv != null) &&
                         (fmv.getFile().equals(audio.getFile())))) {
                try {
                    movie = fmv.getMovie();
                    if (updateMovie) {
                        movie.update();
                    }
                } catch (Throwable e) {
                    createController = true;
                }

            } else {
                // Dispose of a controller currently in use that does not
                // belong to the current audio entry.
                if (fmv != null) {

                    // The stale movie is stopped and disposed before being dropped from the cache,
                    // which is keyed by the entry's unique ID.
                    synchronized (this) {
                        if (fmv.movie != null) {
                            fmv.movie.stop();
                            fmv.movie.disposeQTObject();
                            fmv.movie = null;
                        }
                        fmv.file = null;
                        fmv = null;
                        movies.remove(new Long(audio.getUniqueID()));
                    }

                }

                createController = true;

            }

            // If the controller should be created, add it to
            // not lose it.
            if (createController) {
                // The file is opened read-only. Edits such as deleteClip go to a new file instead.
                movie = Movie.fromFile(OpenMovieFile.asRead(MiscQT.getQTFile
                    (audio.getFile(), true)));
                    
                // Prerolls from time 0 at rate 1 so that playback can start promptly.
                movie.preroll(0, 1);
                movie.setActive(true);
                // The volume listener is added each time a movie is created for the entry.
                audio.addPropertyChangeListener(volumeListener);
                movies.put(new Long(audio.getUniqueID()),
                           new FileMovieValue(movie, audio.getFile()));
            }

            return movie;

        } catch (Throwable t) {

            System.err.println(new StringBuffer("File: ").
                append(audio.getFile()).toString());

            ErrorManager.println(t);

            // Any load failure, of any kind, marks the entry non-compliant for the rest of the
            // run.
            qtNonCompliantEntries.add(audio);

            return null;

        }
    }

    /**
     * Listens for volume changes in the AudioEntries that are storing QuickTime
     * movies.
     */
    PropertyChangeListener volumeListener = new PropertyChangeListener () {

        public void propertyChange (PropertyChangeEvent e) {
            final AudioEntry src = (AudioEntry) e.getSource();
            if (e.getPropertyName().equals("volume")) {
                try {
                    final Movie m = getMovie(src, false);
                    if (m == null) {
                        // A missing movie or a missing new value raises NullPointerException. Only
                        // StdQTException is caught here, so these leave the listener.
                        throw new NullPointerException();
                    }
                    Number n = (Number) e.getNewValue();
                    if (n == null) {
                        throw new NullPointerException();
                    }
                    m.setVolume(n.floatValue());
                } catch (StdQTException ex) {
                    ex.printStackTrace();
                }
            }
        }

    };

    /**
     * @return The TimeRecord which describes where playback should be
     * based on the difference between the current system time and the system
     * time upon entry.
     * @param audioEntry The audio entry under consideration.
     * @param startTime The system time at which playing started,
     * measured by the System.currentTimeMillis() method.
     */
    private TimeRecord getTimeRecord (AudioEntry audioEntry,
                                      long startTime,
                                      int timeScale)
            throws QTException {

        // Convert number of milliseconds elapsed to a number of ticks
        // according to the timestate of the movie.
        long t =
            (long) (System.currentTimeMillis() -
                        (audioEntry.getStartTime() * 1000.0 +
                             startTime));
        // Elapsed milliseconds are scaled to ticks. For example, 2500 ms at a time scale of 600
        // gives 1500 ticks. The multiplication is done before the division to keep precision.
        t = t * timeScale / 1000;

        return new TimeRecord(timeScale, t);

    } // TimeRecord


    /** Gets the duration of an audio file in seconds,
    * or -1 if no movie could be loaded.
    */
    public double getNaturalDuration (AudioEntry audio)
            throws Exception {

        Exception error = null;
        double duration = -1;

        try {

            Movie movie = getMovie(audio, false);
            if (movie == null) {
                return -1;
            }

            int ticks = movie.getDuration();
            int ticksPerSecond = movie.getTimeScale();

            // For example, 4800 ticks at a time scale of 600 gives 8.0 s.
            duration = (double) ticks / ticksPerSecond;

        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            throw error;
        }

        return duration;

    } // getNaturalDuration


} // class QTAudioToolkit
