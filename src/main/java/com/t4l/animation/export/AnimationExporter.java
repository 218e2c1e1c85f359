package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;

import javax.swing.JFrame;

/** Writes an Animation to a movie file of one of the types it supports.
 */
public interface AnimationExporter {
    /** Returns the movie file extensions this exporter supports, never null.
     */
    public String[] getMovieTypes();

    /** Can the user edit an exporter's settings for the movie type?
     */
    public boolean isMovieTypeEditable(String type);

    /** Lets the user edit the settings for the movie type, with host as the parent of
     *  any dialog. Returns true if something really changed, and false otherwise.
     */
    public boolean editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs);

    /** Returns the filetype and settings as an object list: (type,settings)
     */
    public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs);

    /** Exports the animation to dest and returns the file written, or null if there
     *  was a problem.
     *
     *  @param settings the name of the stored settings to use, or null for the default
     *  @param monitor a monitor to feed messages to, non-null
     */
    public File exportMovie(Animation animation, String settings, FeedbackMonitor monitor, File dest, PreferenceManager prefs);
}
