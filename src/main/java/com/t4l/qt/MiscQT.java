package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.audio.AudioEntry;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.comp.Component;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;

public class MiscQT implements StdQTConstants {

  /**
   * A generic object we can use to synchronize access to QT data.
   */
  public static Object syncObject = new Object();


  private static Properties defaultSettings;

  /**
   * Create a temp file we can write QT movies to.
   */
  public static QTFile createTempFile(String suffix)
    throws IOException, QTException {
      File file = FileManager.createTempFile(null, "qtmov", suffix, true);
      return getQTFile(file, true);
  }

  /**
   * Tries three ways to make a QTFile: the file as given, its absolute path, then its URL with the
   * leading "file:" removed.
   */
  public static QTFile getQTFile(File f, boolean shouldExist)
  throws QTException {
    try {
        QTFile file = new QTFile(f);
        if (shouldExist && !file.exists()) {
            throw new QTException("File doesn't exist.");
        }
        return file;
    }
    catch (quicktime.QTException qte) {
        try {
            QTFile file = new QTFile(f.getAbsoluteFile());
            if (shouldExist && !file.exists()) {
                throw new QTException("File doesn't exist.");
            }
            return file;
        }
        catch (quicktime.QTException qte1) {
            try {
                // substring(5) drops the five characters of "file:" from the URL string.
                QTFile file = new QTFile(f.toURL().toString().substring(5));
                if (shouldExist && !file.exists()) {
                    throw new QTException("File doesn't exist.");
                }
                return file;
            }
            catch (Exception e) {
                // Any failure of the last attempt, including a missing file, becomes this single
                // QTException.
                throw new QTException("File could not be found: " + f);
            }
        }
    }
  }

  /**
   * Export a movie to a file
   * @param destFile the file to save the movie to
   * @param theMovie the movie to save
   * @param monitor a feedback monitor to give feedback to the user
   * @param exporter a movie exporter we can use to transcode the movie to
   * a different format.
   * @param monitorNote the note to set the monitor to.  If this string is 'null',
   * a default string value will be used.
   * @throws Exception
   */
  public static void convertMovie(QTFile destFile, Movie theMovie, FeedbackMonitor  monitor, MovieExporter exporter, String monitorNote) throws Exception {
    MovieProgress mp = getMovieProgress(monitor, monitorNote);
    exporter.setProgressProc(mp);

    // Exports the whole movie, from time 0 to its duration.
    exporter.toFile(destFile, theMovie, null, 0, theMovie.getDuration());

    theMovie.setProgressProc(mp);

    if (monitor != null) {
      monitor.setNote(QTUtils.strings.get("MiscQT.StepMessageConverting"));
      monitor.setIndeterminate(true);
    }
  }

  /**
   * The callback sleeps 25 ms on each call and returns -128 to cancel the operation once the
   * monitor is done.
   */
  public static MovieProgress getMovieProgress(final FeedbackMonitor monitor, final String note) {
    return new MovieProgress() {
      public int execute(Movie m, int msg, int whatOperation, float percentDone) {
        // -128 cancels the operation
        if (monitor != null && monitor.isDone()) return -128;
        else {
          try {Thread.sleep(25);}
          catch (InterruptedException ie) {
            ErrorManager.println(ie);
            Thread.yield();
          }
        }
        try {
          // 1 is the percent-done update message
          if (msg == 1 && monitor != null) {
            if (monitor.cancel != null) monitor.cancel.setEnabled(true);
            monitor.setIndeterminate(false);
            if (note == null)
              monitor.setNote(QTUtils.strings.get("MiscQT.StepMessageConverting"));
            else
              monitor.setNote(note);
            // percentDone is a fraction, so 0.42 is shown as 42.
            monitor.setProgress((int) (percentDone * 100));
          }
        }catch(Throwable t) {
          ErrorManager.println(t);
          // ignore errors from the monitor object
        }
        return 0;
      }
    };
  }

  /**
   * Create and load a MovieExporter based on the saved preferences for a particular QT
   * file type, like MooV, dvcpro, etc.  Also prompt the user to change those settings
   * if promptUser is true.
   * <p/>
   * <b>If</b> promptUser is true and the user changes any exporter settings,
   * then the new settings are saved using the given PreferenceManager.
   * <p/>
   * Note:  Only dispose the returned MovieExporter when you know nobody else needs it.
   * Disposing it too soon can cause errors, while not disposing it at all can take up
   * available memory.
   *
   * @param fileTypeString the file type of the resulting movie to create, for example, "MooV" or "dvc ".
   * An example: "avi"
   * @param settingsName the string to use in the PreferenceManager to save the settings.
   * An example:  "prefs_format_imovie_export".  If this parameter is null, then
   * "qtexporter.[fileTypeString]" is used by default.
   * An example: "qtexporter.avi"
   * @param promptUser true if you want to prompt the user to modify export settings.
   * @param disposables passed on to loadExporter.
   * @return the created MovieExporter object.
   */
  public static MovieExporter getMovieExporter(String fileTypeString, String settingsName, boolean promptUser, Vector disposables, PreferenceManager prefs) throws Exception {
    // Both names are lowercased, so preference keys do not depend on case.
    if (settingsName != null) settingsName = settingsName.toLowerCase();
    if (fileTypeString != null) fileTypeString = fileTypeString.toLowerCase();

    String key = "qtexporter." + fileTypeString;
    // An explicit settings name overrides the default key "qtexporter.<type>".
    if (settingsName != null) key = settingsName;

    boolean noChange = true;

    MovieExporter exporter = loadExporter(key, fileTypeString, disposables, prefs);

    if (promptUser) {
       // The sample movie for the settings dialog is extracted from a bundled resource once and
       // cached in QTUtils; if that fails the dialog is shown without it.
       try {
          // ensure that the sample data is ready
          if (QTUtils.sampleFile == null) {
            QTUtils.sampleFile = FileManager.createTempFile(null, "sample", "MOV", false);

            Class c = QTUtils.class;

            InputStream in = c.getResource("tiny_test.MOV").openStream();
            MiscIO.readFileFromInputStream(QTUtils.sampleFile, in, -1, "MOV");
            in.close();

            QTUtils.sampleMovie = readMovie(QTUtils.sampleFile);
          }
       }catch(Exception e) {}

      // doUserDialog returns true when the user made no change; only changed settings are saved
      // below.
      noChange = exporter.doUserDialog(QTUtils.sampleMovie, null, 0, 0);
    }

    // Save the new settings to the Preferences Manager
    if (!noChange) {
      // Settings are stored as a String made from the atom container bytes, one char per byte,
      // and turned back into bytes when loaded.
      String newString = new String(exporter.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1");

      prefs.setString(key, newString);
      prefs.save();
    }

    return exporter;

  }

  /**
   * Picks the exporter by substring match on the lowercased type: "dvc", then "avi", then "mov";
   * anything else is treated as an OSType code.
   */
  public static MovieExporter createMovieExporter(String fileTypeString) throws QTException {
      fileTypeString = fileTypeString.toLowerCase();

      int componentType = 0x73706974; // 'spit'
      int componentSubType = StdQTConstants.kQTFileTypeMovie, fileType = StdQTConstants.kQTFileTypeMovie;

      // set the component type and subtype appropriately
      if (fileTypeString.indexOf("dvc") != -1) {
        fileType = 0x64766321; // 'dvc!'
        componentSubType = 0x64766321; // 'dvc!'
      }
      else if (fileTypeString.indexOf("avi") != -1) {
        fileType = 0x56665720; // 'VfW '
        componentSubType = 0x56665720; // 'VfW '
      }
      else if (fileTypeString.indexOf("mov") != -1) {
        fileType = StdQTConstants.kQTFileTypeMovie;
        componentSubType = StdQTConstants.kQTFileTypeMovie;
      }
      else {
        fileType = quicktime.util.QTUtils.toOSType(fileTypeString);
        // For an unrecognised type the component subtype is -1, used only by the fallback below.
        componentSubType = -1;
      }

      MovieExporter exporter = null;
      try {
        exporter = new MovieExporter(fileType);
      }
      catch (Exception e) {
        System.err.println("MiscQT: An error occurred when I tried to initialize the default \"" + fileTypeString + "\" settings.");

        try {
          // Fall back to bypassing the exporter and going directly to
          // the Component Manager.

          Component component = new Component(componentType, componentSubType);
          exporter = new MovieExporter(component);
          System.err.println("Error was resolved.");
        } catch (QTException qte1) {
          System.err.println("MiscQT: Attempt to manually override Component construction also failed.  The first error below describes the manual-override error; the second describes the general constructor error...");
          qte1.printStackTrace();
          throw qte1;
        }
      }
      return exporter;
  }

  public static MovieExporter loadExporter(String key, String fileTypeString, Vector disposables, PreferenceManager prefs)
    throws QTException {
    MovieExporter exporter = createMovieExporter(fileTypeString);

    // attempt to load the exporter settings from the Preferences Manager
    String s = prefs.getString(key, null);
    // Order of lookup: user preference, then the bundled or on-disk defaults file, then the
    // exporter's own defaults.
    if (s == null) s = getDefaultExportSettings(fileTypeString, key);

    if (s == null) return exporter;

    try {
      byte t[] = s.getBytes("ISO-8859-1");

      AtomContainer ac = new AtomContainer();
      ac.setAtomData(new Atom(0), t);
      // the container may be larger than the settings string
      int size = Math.min(ac.getSize(), t.length);
      // Copies at most the smaller of the container size and the byte count.
      ac.copyFromArray(0, t, 0, size);

      exporter.setExportSettingsFromAtomContainer(ac);
      System.out.println("MiscQT: I successfully loaded the settings: \"" + key + "\".");
    } catch (Exception e) {
      ErrorManager.println(e);
      System.err.println("MiscQT: An error occurred trying to load settings for \"" + key + "\".  I used the default settings and kept going.");
    }
    return exporter;
  }

  public static String getDefaultExportSettings(String fileType, String name) {
    try {
      Class c = MiscQT.class;
      // Looks for defaultQT.prefs as a class resource first and searches for it as a file only
      // when that fails; only a found file can be written back.
      URL url = c.getResource("defaultQT.prefs");

      File file = null;
      if (url == null) {
        file = MiscIO.findFile("defaultQT.prefs", System.out);
        if (file == null) {
          System.err.println("Could not locate the resource \"defaultQT.prefs\".  Default QT settings will be used; unless you specifically change these settings your movie quality will be rather poor.");
          return null;
        }
        try {
          url = file.toURL();
        } catch (MalformedURLException mue) {
          ErrorManager.println(mue);
          return null;
        }
      }

      // The defaults file is read once and cached for the rest of the run, including any entries
      // added below.
      if (defaultSettings == null) {
        defaultSettings = new Properties();

        InputStream in = url.openStream();
        defaultSettings.load(in);
        in.close();
      }

      String os = System.getProperty("os.name");

      // the OS string can be sloppy, like "Mac OS 10.3", or "Mac OS 10.4.1", or
      // the OS string can be like "Windows XP" , "Windows 98", "Windows 2003", etc.
      // therefore, we go with the first part of the string.
      if (os.indexOf(" ") != -1) {
        // Only the first word of os.name is used, e.g. "Windows XP" becomes "Windows".
        os = os.substring(0, os.indexOf(" "));
      }

      if (OSTricks.usingMac && OSTricks.getOS() <= OSTricks.MAC_10_3)
        os = os + "103";

      if (name == null) name = "defaults";

      // Key format: qt.export.<name>.<type>.<os>, e.g. qt.export.defaults.avi.Windows; QuickTime
      // before version 6 first tries the same key with "5" appended.
      String key = "qt.export." + name + "." + fileType + "." + os;
      if (QTSession.getMajorVersion() < 6) {
        // prefer to load the "pre-6" settings if possible
        String pre6Key = key + "5";
        if (defaultSettings.containsKey(pre6Key)) {
          return (String) defaultSettings.get(pre6Key);
        }
      }

      if (defaultSettings.containsKey(key)) {
        System.out.println("MiscQT loaded the settings \"" + key + "\"");
        return (String) defaultSettings.get(key);
      }
      else {
        if (file != null) {
          System.out.println("MiscQT did not load the settings \"" + key + "\"");

          if (!file.canWrite()) {
            JOptionPane.showMessageDialog(null, "Although the file \"defaultQT.prefs\" exists, I can't write to it.\nSo the default QT settings will be used.");
            return null;
          }

          // prompt the user to create the settings...
          int choice = JOptionPane.showConfirmDialog(null, "There are no default settings for \"" +
             fileType + "\".\nWould you like to create them now?", "Default Options", JOptionPane.YES_NO_OPTION);
          // Writing new defaults requires a writable file found on disk; the user can store a
          // pre-6 set as well as the normal set.
          if (choice == JOptionPane.YES_OPTION) {

            // ask whether to save two sets of settings
            choice = JOptionPane.showConfirmDialog(null, "Would you like to create two settings:\nOne for QT v6+, and one for earlier versions?", "Default Options", JOptionPane.YES_NO_OPTION);

            MovieExporter e = createMovieExporter(fileType);

           if (choice == JOptionPane.YES_OPTION) {
             JOptionPane.showMessageDialog(null, "You are about to be presented with two dialogs. The first dialog will be for\nearlier versions (pre-6) of QT, the second is for v6+");

             e.doUserDialog(null, null, 0, 0);
             defaultSettings.setProperty(key + "5", new String(e.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1"));
             }

             e.doUserDialog(null, null, 0, 0);
             String s = new String(e.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1");
             defaultSettings.setProperty(key, s);

             FileOutputStream out = new FileOutputStream(file);
             defaultSettings.store(out, "qt.export.defaults");
             out.close();

             System.err.println("New preferences saved: "+file.getAbsolutePath());

             return s;
            }
            else return null;
          }
          else {
             // the bundled defaultQT.prefs resource has no settings for this key
            System.err.println("There are no settings in \"defaultQT.prefs\" for the key \"" + key + "\".  The default QT settings will be used; unless you specifically adjust these settings, your movie quality will be poor.");
        }
      }
    }
    catch (Throwable t) {
      ErrorManager.println(t);
    }
    return null;
  }



  /**
   * Closes QuickTime sessions until none remain, counting them; an exception stops the loop but
   * the count is still reported.
   */
  public static void shutdown() {
    synchronized (syncObject) {
      int ctr = 0;
      try {
        while (QTSession.isInitialized()) {
          ctr++;
          QTSession.close();
        }
      } catch (Throwable t1) {
        t1.printStackTrace();
      }

      if (ctr == 0) System.out.println("No QuickTime sessions closed.");
      else if (ctr == 1) System.out.println("1 QuickTime session closed.");
      else if (ctr > 1) System.out.println(ctr + " QuickTime sessions closed.");
    }
  }

  public static Movie readMovie(File f) throws QTException, IOException {
    return Movie.fromFile(OpenMovieFile.asRead(MiscQT.getQTFile(f, true)));
  }

  /**
   * Given an audio entry, use quicktime to re-encode its file as a WAVE temp file
   * and point the entry at the new file.
   * @param a an AudioEntry containing a file we want to resample
   * @param q the quality string to use
   */
  public static void resampleAudioEntry(AudioEntry a, String q) {
    File f = a.getFile();
    File newAudio = resampleAudioFile(f, q);
    if (newAudio != null) a.setFile(newAudio);
  }

  /**
   * Given an audio file, use quicktime to re-encode it as a WAVE temp file.
   * @return the new file, or null if the conversion failed.
   */
  public static File resampleAudioFile(File f, String q) {
    try {
      OpenMovieFile omf = OpenMovieFile.asRead(MiscQT.getQTFile(f, true));
      Movie mov = Movie.fromFile(omf);

      // The temp file is deleted and recreated so getQTFile(outFile, true) finds an existing,
      // empty file.
      File outFile = FileManager.createTempFile(null, "audio", "wav", true);
      if (outFile.exists()) outFile.delete();
      outFile.createNewFile();

      QTFile dest = MiscQT.getQTFile(outFile, true);

      MovieExporter exporter = new MovieExporter(0x57415645); // 'WAVE'
      // Uses saved defaults for quality string q if there are any; otherwise asks the user for
      // WAVE settings.
      if (q != null && MiscQT.getDefaultExportSettings(q, null) != null) {
        AtomContainer ac = AtomContainer.fromQTHandle(new QTHandle(MiscQT.getDefaultExportSettings(q, null).getBytes("ISO-8859-1")));
        exporter.setExportSettingsFromAtomContainer(ac);
      } else exporter.doUserDialog(mov, null, 0, 0);
      exporter.validate(mov, null);

      exporter.toFile(dest, mov, null, 0, mov.getDuration());
      quicktime.util.QTUtils.reclaimMemory();
      return outFile;
    } catch (Exception e) {
    }

    return null;
  }


}
