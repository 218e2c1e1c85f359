/*
 * Plays one audio file at a time through a QuickTime Movie and tells ChangeListeners when playback
 * starts or stops. start rewinds and plays the movie, then launches a monitor thread that polls
 * every 100 ms. Once the movie reports done, the monitor calls stop, which fires the listeners
 * again and ends the poll loop. setFile swaps in a new movie after stopping and disposing the old
 * one.
 */
package com.t4l.audio;

import com.t4l.io.MiscIO;

import java.io.File;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

/**
 * SimpleQTAudioPlayer -- a thin wrapper that plays an audio file through a QuickTime movie.
 */
public class SimpleQTAudioPlayer {

    Movie movie;

    File file;

    static Vector supportedTypes;

    /**
     * The extension list is built on the first call and then reused. The check is whether the
     * result of MiscIO.getFileType equals one of these entries.
     */
    public static boolean supportsFile(File file) {
        if (supportedTypes == null) {
            supportedTypes = new Vector();
            String[] readableTypes = new String[] { "wav", "aif", "aiff", "mov", "moov", "au", "mp3", "mpg3", "wave", "aifc", "midi", "mid", "m4v", "mp4", "mpg4",
                    "m4a" };
            for (int i = 0; i < readableTypes.length; i++) {
                supportedTypes.add(readableTypes[i]);
            }
        }
        String type = MiscIO.getFileType(file, true);
        return supportedTypes.contains(type);
    }

    public SimpleQTAudioPlayer(File file) throws Exception {
        setFile(file);
    }

    /**
     * Shared by start, stop and the monitor thread; it is true while the monitor loop should keep
     * polling.
     */
    boolean monitorRun = false;

    Runnable monitor = new Runnable() {

        public void run() {
            monitorRun = true;
            while (monitorRun) {
                try {
                    // Once isPlaying turns false, the flag is cleared and stop fires the
                    // listeners. Exceptions from a poll are dropped.
                    if (!isPlaying()) {
                        monitorRun = false;
                        stop();
                    }
                } catch (Exception e) {
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.yield();
                }
            }
        }

    };

    Vector listeners = new Vector();

    /**
     * Duplicates are ignored, so a listener registered twice is told only once per event, in order
     * of registration.
     */
    public void addChangeListener(ChangeListener cl) {
        if (!this.listeners.contains(cl)) this.listeners.add(cl);
    }

    public void removeChangeListener(ChangeListener cl) {
        this.listeners.remove(cl);
    }

    public void fireChangeListeners() {
        ChangeEvent evt = new ChangeEvent(this);
        for (int i = 0; i < listeners.size(); i++)
            ((ChangeListener) listeners.get(i)).stateChanged(evt);
    }

    public void setFile(File file) throws Exception {
        try {
            // An existing movie is stopped and disposed first. Failures there are swallowed so
            // that a new file can still be opened.
            if (movie != null) {
                stop();
                dispose();
            }
        } catch (Exception e) {
        }
        QTFile qtFile = new QTFile(file);
        OpenMovieFile openMovieFile = OpenMovieFile.asRead(qtFile);
        movie = Movie.fromFile(openMovieFile);
        TaskAllMovies.addMovieAndStart();
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void start() throws Exception {
        movie.goToBeginning();
        movie.start();
        fireChangeListeners();
        if (!monitorRun) {
            new Thread(monitor).start();
        }
    }

    public void stop() throws Exception {
        movie.stop();
        // Leaves the movie at its end; start rewinds with goToBeginning, so each start plays from
        // the top.
        movie.goToEnd();
        fireChangeListeners();
        monitorRun = false;
    }

    public boolean isPlaying() {
        if (movie == null) return false;
        try {
            // Returns false when there is no movie or when asking QuickTime throws.
            return !movie.isDone();
        } catch (Throwable e) {
            return false;
        }
    }

    public void dispose() throws Exception {
        movie.disposeQTObject();
        file = null;
    }

}//end SimpleQTAudioPlayer
