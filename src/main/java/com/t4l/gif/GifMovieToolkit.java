/*
 * Registers GIF as a read-only movie format: export and settings calls throw
 * UnsupportedOperationException, and reading goes through GifFrameImporter.
 */
package com.t4l.gif;

import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Frame;
import java.io.File;

/**
 * Movie toolkit for GIF files.  Supports reading only.
 */
public class GifMovieToolkit implements MovieToolkit {
    public String[] getReadableFileTypes() {
        // Both letter cases of the extension are listed, plus the giff variant.
        return new String[] {"GIF","gif","giff"};
    }
    
    public String[] getWriteableFileTypes() { return new String[0]; }
    
    public boolean isAvailable() { return true; }

    public void shutdown() {}
    
    public boolean changeMovieSettings(
        String type, String settings, 
        Frame host, Animation animation, PreferenceManager prefs
    ) {
        throw new UnsupportedOperationException();
    }
    
    public File exportMovie(
        Animation animation, 
        FeedbackMonitor monitor, 
        String fileTypeString, String settings, boolean promptSettings, 
        File destFile, PreferenceManager prefs
    ) {
        throw new UnsupportedOperationException();
    }
    
    public FrameImporter getFrameImporter(File file) {
        // Returns null for files that fail the GIF check, and also when building the importer
        // throws, after reporting the exception through ErrorManager, so callers get null rather
        // than an exception.
        if (!Gif.isGIF(file)) return null;
        try {
            return new GifFrameImporter(file);
        } catch (Exception e) {
            ErrorManager.println(e);
            return null;
        }
    }
    
}
