package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTUtils;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;

import javax.swing.JFrame;

/** An animation exporter for rendering movies using QuickTime
 */
public class QTAnimationExporter implements AnimationExporter {
    private static final String SETTINGS_NAME = "user.choice";
    String[] movieTypes;
    QTUtils utils;
    
    /**
     * The mp4 and 3gp types are offered only on Mac.
     */
    private String[] createMovieTypes() {
        String[] types;
        if (OSTricks.usingMac) {
            types = new String[] {"mov","avi","dv","mp4","3gp"};
        } else {
            types = new String[] {"mov","avi","dv"};
        }
        return types;
    }
    
    /** Creates a new instance of QTAnimationExporter */
    public QTAnimationExporter() {
        movieTypes = createMovieTypes();
        boolean success = QTMiddleMan.isQTJavaInstalled();
        // Without QuickTime for Java the type list is empty and utils stays null, so the other
        // methods must not be reached in that case.
        if (!success) {
            movieTypes = new String[] {};
        } else {
            utils = new QTUtils();
        }
    }
    
    /** Returns the stored settings given a movie type, or null
     */
    public String getAtomData(String type,PreferenceManager prefs) {
        // Short extensions are renamed to the type codes used when storing and looking up
        // settings: 3gp to 3GPP, mp4 to MPG4, dv to DVC. The same mapping is repeated in every
        // method taking a type, so they must stay in step.
        if (type.toUpperCase().equals("3GP")) { type = "3GPP"; }
        if (type.toUpperCase().equals("MP4")) { type = "MPG4"; }
        if (type.toUpperCase().equals("DV")) { type = "DVC"; }
        return utils.getAtomData(type,SETTINGS_NAME,prefs);
    }
    
    /** Can the user edit an exporter's settings for the movie type?
     */
    public boolean isMovieTypeEditable(String type) { return true; }
    
    /** Edits the movie with the specified type.  For example, if the
     *  file type is "avi", then that will be given.  The host is
     *  the parent object which will be used with modal dialogs.
     *
     *  Returns true if something really changed, and false otherwise.
     *
     *  @param type a filetype to edit
     *  @param host the parent for modal dialogs
     *  @param animation a small animation to use to sample the rendering
     */
    public boolean editMovieType(String type, JFrame host, Animation animation,PreferenceManager prefs) {
        if (type.toUpperCase().equals("3GP")) { type = "3GPP"; }
        if (type.toUpperCase().equals("MP4")) { type = "MPG4"; }
        if (type.toUpperCase().equals("DV")) { type = "DVC"; }
        return utils.changeMovieSettings(type,SETTINGS_NAME,host,animation,prefs);
    }
    
    /** Returns the filetype and settings as an object list: (type,settings)
     */
    public Object[] getMovieTypeDescription(String fileType,PreferenceManager prefs) {
        if (fileType.toUpperCase().equals("3GP")) { fileType = "3GPP"; }
        if (fileType.toUpperCase().equals("MP4")) { fileType = "MPG4"; }
        if (fileType.toUpperCase().equals("DV")) { fileType = "DVC"; }
        return utils.getDescription(fileType, SETTINGS_NAME, prefs);
    }
    
    /** Returns the movie file extensions this exporter supports.
     *  The String[] is not null; zero-length if QuickTime is unavailable.
     */
    public String[] getMovieTypes() {
        return movieTypes;
    }
    
    /** Returns the file where the animation should be exported to.
     *  If there is a problem, this method will return null.
     *
     *  @param animation the animation to export
     *  @param dest the destination file, including extension
     *  @param monitor a monitor to feed messages to, non-null
     */
    public File exportMovie(Animation animation,
                            String settings,
                            FeedbackMonitor monitor,
                            File dest,
                            PreferenceManager prefs) {
        try {
            String suffix = MiscIO.getSuffix(dest);
            if (suffix.toUpperCase().equals("3GP")) { suffix = "3GPP"; }
            if (suffix.toUpperCase().equals("MP4")) { suffix = "MPG4"; }
            if (suffix.toUpperCase().equals("DV")) { suffix = "DVC"; }
            // With no settings name given, the shared user-choice settings are used.
            if (settings == null) { settings = SETTINGS_NAME; }
            return utils.exportMovie(animation,monitor,suffix,settings,false,dest,prefs);
        } catch (UserCancelledException e) {
            throw e;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }
}
