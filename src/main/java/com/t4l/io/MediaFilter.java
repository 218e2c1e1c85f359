/*
 * Accepts directories, files whose type a reader supports for an enabled media kind (movies,
 * images or audio), and files whose type matches one of the extra types. The same test serves
 * Swing file choosers and both java.io filter interfaces. getDescription builds the chooser label
 * from the same settings.
 */
package com.t4l.io;

import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.image.ImageUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.util.TreeSet;

import javax.swing.filechooser.FileFilter;

/**
 * Filter used for the global open and save panels
 */

public class MediaFilter extends FileFilter  implements FilenameFilter, java.io.FileFilter {
    boolean allowImages;
    boolean allowMovies;
    boolean allowAudio;
    String[] extras;
    public MediaFilter(boolean allowImages, boolean allowMovies, boolean allowAudio, String[] extras) {
        this.allowImages = allowImages;
        this.allowMovies = allowMovies;
        this.allowAudio  = allowAudio;
        this.extras = new String[extras.length];
        // Extra types are stored in lower case, so accept matches them only against lower-case
        // type text.
        for (int i = 0; i < extras.length; i++) this.extras[i] = extras[i].toLowerCase();
    }
    
    
    public String getDescription() {
        // The TreeSet sorts the extra types and drops duplicates; for example, images allowed with
        // extras txt gives "Supported media and txt documents", and no media and no extras gives
        // an empty string.
        TreeSet list = new TreeSet();
        if (extras != null)
            for (int i = 0; i < extras.length; i++) list.add(extras[i]);
        String[] array = (String[]) list.toArray(new String[list.size()]);
        String s = "";
        if (allowImages || allowMovies || allowAudio) s = "Supported media";
        if (array.length == 1) s += " and "+array[0] + " documents";
        else if (array.length == 0) s += "";
        else {
            for (int i = 0; i < array.length-1; i++) s += array[i] + ", ";
            s += " and "+ array[array.length-1] + " documents";
        }
        return s;
    }
    
    public boolean accept(File file) {
        String type = MiscIO.getFileType(file, true);
        // This check comes before the directory test, so an item whose type is APPL is rejected
        // even if it is a directory.
        if (type.equals("APPL")) return false;
        if (file.isDirectory()) return true;
        if (allowMovies) if (MovieUtilities.supportsReadingFileType(type)) return true;
        if (allowImages) if (ImageUtilities.supportsReadingFileType(type)) return true;
        if (allowAudio) if (AudioUtilities.supportsReadingFileType(type)) return true;
        if (extras != null) {
            for (int i = 0; i < extras.length; i++)
                if (type.equals(extras[i])) return true;
            return false;
        } else return false;
    }

    /**
     * Delegates to accept(File) so both filter interfaces apply the same rules.
     */
    public final boolean accept(File dir, String name) {
        File file = new File(dir, name);
        return accept(file);
    }
}
