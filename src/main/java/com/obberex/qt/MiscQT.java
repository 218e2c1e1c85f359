/*
 * Static helpers for QuickTime for Java. They turn a File into a QTFile, build movie exporters
 * whose settings are kept as ISO-8859-1 strings, report export progress to a FeedbackMonitor, and
 * decode a movie into frames for a FrameImporter. getMovieExporter reads settings through
 * loadExporter. loadExporter builds the exporter with createMovieExporter and takes its settings
 * from the roaming preferences, or else from getDefaultExportSettings. The frame importer opens
 * its own QTSession and closes it in a finally block. shutdown closes any sessions still open
 * while holding syncObject.
 */
package com.obberex.qt;

import com.obberex.animation.FrameImporter;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JOptionPane;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.std.StdQTConstants;
import quicktime.std.comp.Component;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.media.GenericMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;
import quicktime.vr.QTVRInstance;

public class MiscQT implements StdQTConstants {

	/**
	 * Lock that shutdown holds while closing sessions; since it is public, other code can
	 * synchronize on the same object.
	 */
	public static Object syncObject = new Object();

	/**
	 * getQTFile is called with mustExist true, so this throws a QTException unless FileManager has
	 * left a real file at the returned path.
	 */
	public static QTFile createTempFile(String extension) throws java.io.IOException, QTException {
		File f = FileManager.createTempFile(null,"qtmov",extension,true);
		return getQTFile(f,true);
	}

	/**
	 * Tries three ways to build the QTFile, in order: the File as given, its absolute form, then
	 * its URL text without the scheme. A QTException from either of the first two attempts,
	 * including the existence check when mustExist is true, only moves on to the next attempt. Any
	 * failure of the last attempt becomes a single QTException naming f. With mustExist false, the
	 * first QTFile that can be constructed is returned.
	 */
	public static QTFile getQTFile(File f,boolean mustExist) throws QTException {
		try {
			QTFile out = new QTFile(f);
			if(mustExist && !out.exists()) throw new QTException("File doesn't exist.");
			return out;
		} catch(QTException e) {
		}

		try {
			QTFile out = new QTFile(f.getAbsoluteFile());
			if(mustExist && !out.exists()) throw new QTException("File doesn't exist.");
			return out;
		} catch(QTException e) {
		}

		try {
			// Drops the five characters of "file:", e.g. "file:/tmp/a.mov" becomes "/tmp/a.mov".
			String s = f.toURL().toString().substring(5);
			QTFile out = new QTFile(s);
			if(mustExist && !out.exists()) throw new QTException("File doesn't exist.");
			return out;
		} catch(Exception e) {
			throw new QTException("File could not be found: " + f);
		}
	}

	public static void convertMovie(QTFile dest,Movie srcMovie,FeedbackMonitor monitor,MovieExporter me,String note) throws Exception {
		// The same callback is attached to the exporter and then to the source movie, so both
		// report to one monitor and note.
		MovieProgress mp = getMovieProgress(monitor,note);

		me.setProgressProc(mp);
		// Exports the source movie from time 0 for its full duration into dest.
		me.toFile(dest,srcMovie,null,0,srcMovie.getDuration());
		srcMovie.setProgressProc(mp);
	}

	/**
	 * The callback pauses 25 ms on every call, and it only updates the monitor for messages whose
	 * msg is 1. It returns -128 rather than 0 once the monitor says it is done; a null monitor
	 * never stops the operation.
	 */
	public static MovieProgress getMovieProgress(final FeedbackMonitor monitor,final String note) {
		return new MovieProgress() {
			public int execute(Movie movie,int msg,int what,float percentDone) {
				if(monitor != null) {
					if(monitor.isDone()) return -128;
				}
				try {
					Thread.sleep(25);
				} catch(InterruptedException e) {
					ErrorManager.println(e);
					// After an interrupt is logged, the thread yields before the callback carries
					// on.
					Thread.yield();	//just in case
				}
				try {
					if(msg == 1 && monitor != null) {
						if(monitor.cancel != null) monitor.cancel.setEnabled(true);
						monitor.setIndeterminate(false);
						if(note == null) {
							monitor.setNote("Converting:");
						} else {
							monitor.setNote(note);
						}
						// percentDone is a fraction, so 0.375 becomes 37, truncated by the int
						// cast.
						monitor.setProgress((int)(percentDone*100));
					}
				} catch(Throwable t) {
					// Any failure while updating the monitor is logged and swallowed, so QuickTime
					// still receives 0.
					ErrorManager.println(t);
				}
				return 0;
			}
		};
	}

	/**
	 * The preference key is "qtexporter.<type>" plus ".<platform>" when a platform is given, all
	 * lower case; for example, "MOV" and "Mac" give "qtexporter.mov.mac". type must be non-null.
	 * Settings are written back to the roaming preferences only when doUserDialog returns false.
	 * Without a prompt, noChange stays true and nothing is saved.
	 */
	public static MovieExporter getMovieExporter(String type,String platform,boolean promptUser,Vector disposables) throws Exception {
		if(platform != null) platform = platform.toLowerCase();
		if(type != null) type = type.toLowerCase();
		String key = "qtexporter." + type;
		type = type.toLowerCase();
		if(platform != null) key = key + "." + platform;
		boolean noChange = true;

		MovieExporter out = loadExporter(key,type,disposables);

		//now change the settings for this exporter:

		if(promptUser) noChange = out.doUserDialog(null,null,0,0);

		if(!noChange) {
			// ISO-8859-1 maps each byte to exactly one char, so loadExporter can get the same
			// bytes back from the stored string.
			String newString = new String(out.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1");
			PreferenceManager.roaming.setString(key,newString);
			PreferenceManager.roaming.save();
		}

		return out;
	}

	/**
	 * The type is matched by substring, and "dvc" is checked before "avi". So "my.dvc" selects DV,
	 * and anything without either substring selects the QuickTime movie type. If the plain
	 * constructor fails, a Component is built from the main type and subtype and tried instead. If
	 * that also fails, its stack trace is printed and the error is rethrown.
	 */
	public static MovieExporter createMovieExporter(String type) throws QTException {
		type = type.toLowerCase();
		int mainType = 1936746868;	//'spit'
		int subType = kQTFileTypeMovie;	//the most common setting
		int movieType = kQTFileTypeMovie;
		if(type.indexOf("dvc") != -1) {
			movieType = kQTFileTypeDV;
			subType = kQTFileTypeDV;
		} else if(type.indexOf("avi") != -1) {
			movieType = kQTFileTypeAVI;
			subType = kQTFileTypeAVI;
		}

		MovieExporter out = null;
		try {
			out = new MovieExporter(movieType);
		} catch(Exception e) {
			System.err.println("MiscQT: An error occurred when I tried to initialize the default \"" + type + "\" settings.");
			try {
				Component c = new Component(mainType,subType);
				out = new MovieExporter(c);
				System.err.println("Error was resolved.");
			} catch(QTException e2) {
				System.err.println("MiscQT: Attempt to manually override "
					+ "Component construction also failed.  The first error below describes "
					+ "the manual-override error; the second describes the general constructor error...");
				e2.printStackTrace();
				throw e2;
			}
		}
		return out;
	}

	/**
	 * Fills the list in a fixed order. First come the movie size (Dimension) and the time scale
	 * (Integer). Next come the number of sample times (Integer) and a Vector of AudioTracks. After
	 * these, one Object[] {image, Integer duration} follows for each rendered frame. The list
	 * works as a hand-off to a consumer thread, which must remove elements for rendering to go on.
	 */
	public static FrameImporter getFrameImporter() {
		return new FrameImporter() {
		    public void importFrames(List list,String pathToMovie) throws Exception {
				// Before adding each frame the producer waits while the list holds more than this
				// many elements; -1 would turn the wait off.
				int maxFramesInRAM = 1;
				// The error is kept and only rethrown after the finally block has closed the
				// session.
				Exception errorToThrow = null;
		    	try {
		    		if(pathToMovie.startsWith("file:")) {	//remove location flag, if necessary
		    			pathToMovie = pathToMovie.substring(5);
		    		}
		    		// The text after the last separator, e.g. "clip.mov" for "/a/clip.mov", names
		    		// the captured audio entry.
		    		String shortName = pathToMovie.substring(pathToMovie.lastIndexOf(File.separatorChar)+1);

			    	// Paired with the QTSession.close in the finally block, which runs on success
			    	// and on failure.
			    	QTSession.open();
					Movie movie = readMovie(new File(pathToMovie));
					int timeScale = movie.getTimeScale();

					Dimension movieSize = new Dimension(movie.getBounds().getWidth(),movie.getBounds().getHeight());
					list.add(movieSize);	//element 0
					list.add(new Integer(timeScale));	//element 1
					Set timeline = new TreeSet();
					Vector adjusters = new Vector();

					QTFile audioTempFile = createTempFile("mov");
					//Integer.MIN_VALUE: delete the current file
					Movie audioTempMovie = Movie.createMovieFile(audioTempFile,kMoviePlayer,Integer.MIN_VALUE);
					int time = 0;
					// Slots are indexed from 0, but QuickTime tracks are numbered from 1, so slot
					// i holds track i+1.
					Media[] media = new Media[movie.getTrackCount()];
					int duration = movie.getDuration();

					MovieController mc = new MovieController(movie);

					//convert the tracks into time-based media elements:
					for(int i = 0; i < media.length; i++) {
						media[i] = movie.getIndTrack(i+1).getMedia();
						if(media[i] == null) {
							System.out.println("media[" + i + "]: null");
						} else {
							System.out.println("media[" + i + "]: " + media[i].getClass().getName());
						}
					}

					//extract audio on each track:
					for(int i = 0; i < media.length; i++) {
						// Each pass must add exactly one adjuster or bump lastSize. Sound and
						// music tracks bump lastSize and have their slot nulled, because their
						// audio is copied into the temporary movie instead. A video track, or a
						// generic track that opens as VR, adds an adjuster. Any other media,
						// including a generic track whose VR setup failed, falls through to a
						// QTUnknownAdjuster.
						int lastSize = adjusters.size();
						if(media[i] instanceof SoundMedia || media[i] instanceof MusicMedia) {
							com.t4l.qt.QTSoundData sd = new com.t4l.qt.QTSoundData(media[i]);
							// Places this track's sound into the temporary movie at the track's
							// own offset, keeping its start time.
							sd.addToMovie(audioTempMovie,media[i].getTrack().getOffset(),-1.0,1.0f,null,false,1.0f);
							media[i] = null;
							lastSize++;	//prevent a QTMovieAdjuster from being created
						} else if(media[i] instanceof VideoMedia) {
							com.t4l.qt.QTVideoAdjuster va = new com.t4l.qt.QTVideoAdjuster(media[i]);
							adjusters.add(va);
						} else if(media[i] instanceof GenericMedia) {
							try {
								if(!QTSession.isVRInitialized()) QTSession.initializeVR();
								QTVRInstance vr = new QTVRInstance(media[i].getTrack(),mc);
								com.t4l.qt.QTVRAdjuster va = new com.t4l.qt.QTVRAdjuster(vr);
								adjusters.add(va);
							} catch(Throwable t) {
								System.err.println("Ignoring the following error:");
								ErrorManager.println(t);
							}
						}
						if(adjusters.size() == lastSize) {
							if(media[i] != null) {
								com.t4l.qt.QTMovieAdjuster ma = new com.t4l.qt.QTUnknownAdjuster(media[i]);
								adjusters.add(ma);
							}
						}
					}

					QTFile audioFile = null;
					// The audio is only flattened into a file of its own when some sound was
					// added, and the scratch movie file is deleted either way.
					if(audioTempMovie.getDuration() > 0) {
						audioFile = createTempFile("mov");
						audioTempMovie.flatten(0,audioFile,kMoviePlayer,-1,Integer.MIN_VALUE,-1,"Captured Audio");
					}
					audioTempFile.delete();

					if(adjusters.size() > 0) timeline.add(new Integer(0));	//so we render at least once, even if there isn't much to render

					//grab all the intersting segments between keyframes in a simple vector:
					for(int i = 0; i < adjusters.size(); i++) {
						com.t4l.qt.QTMovieAdjuster current = (com.t4l.qt.QTMovieAdjuster)adjusters.get(i);
						timeline.addAll(current.getInterestingTimes(timeScale,duration));
					}
					Integer[] allTimes = new Integer[timeline.size()];
					allTimes = (Integer[])timeline.toArray(allTimes);
					//report how many times there are:
					list.add(new Integer(allTimes.length));	//element 2

					//construct an audio track:
					Vector qtsdTracks = new Vector();
					if(audioFile != null) {
						double audioDuration = audioTempMovie.getDuration();
						double audioTimescale = audioTempMovie.getTimeScale();
						AudioTrack track = new AudioTrack();
						// The entry's length in seconds is the duration divided by the time scale,
						// e.g. 1200 / 600 = 2.0.
						track.addAudioEntry(new AudioEntry(0d,audioFile,shortName,audioDuration/audioTimescale));
						qtsdTracks.add(track);
					}
					list.add(qtsdTracks);	//element 3

					// A movie with no visual size gets only the four header elements and no
					// frames.
					if(movieSize.width > 0 && movieSize.height > 0) {
						QTImage frame = null;	//extract the actual frames:
						int index = 0;
						movie.setActive(true);

						frame = new QTImage(movieSize);
						QDGraphics offScreenGWorld = frame.getQDGraphics();
						movie.setGWorld(offScreenGWorld,null);
						mc.activate(offScreenGWorld,true);
						mc.setPort(offScreenGWorld);

						// The largest minimum alpha that any adjuster asks for is applied to the
						// shared frame.
						int minimumAlpha = 0;
						for(int i = 0; i < adjusters.size(); i++) {
							com.t4l.qt.QTMovieAdjuster a = (com.t4l.qt.QTMovieAdjuster)adjusters.get(i);
							minimumAlpha = Math.max(minimumAlpha,a.getMinimumAlpha());
						}
						frame.setMinimumAlpha(minimumAlpha);

						// Runs once per sample time plus once more at the movie's full duration,
						// so three times give four frames. It runs not at all when there are no
						// adjusters.
						while(index <= allTimes.length && adjusters.size() > 0) {
							long sleepTime = 0;

							long t = System.currentTimeMillis();
							long updateTime = 0;
							long getPictTime = 0;
							long drawTime = 0;

							if(index < allTimes.length) {
								time = allTimes[index].intValue();
							} else if(index == allTimes.length) {
								time = duration;
							} else {
								throw new RuntimeException("Invalid index: " + time + " (not between 0 and " + (allTimes.length-1) + ")");
							}

							for(int i = 0; i < adjusters.size(); i++) {
								com.t4l.qt.QTMovieAdjuster a = (com.t4l.qt.QTMovieAdjuster)adjusters.get(i);
								// Every adjuster positions its track at the current time before
								// the frame is drawn.
								a.adjustMovie(mc,movie,time,duration,timeScale);
							}

							getPictTime += System.currentTimeMillis()-t;
							t = System.currentTimeMillis();

							try {
								Thread.sleep(50);
							} catch(Exception e) {//interrupted
								Thread.yield();
							}

							//wait until the consumer has taken the frames off the list
							while(maxFramesInRAM != -1 && list.size() > maxFramesInRAM) {
								try {
									Thread.sleep(50);
								} catch(Exception e) {//interrupted
									Thread.yield();
								}
							}
							sleepTime += System.currentTimeMillis()-t;
							t = System.currentTimeMillis();

							// Draws the off-screen graphics world that the movie and controller
							// were pointed at into the frame.
							frame.updateImage();

							drawTime += System.currentTimeMillis()-t;
							t = System.currentTimeMillis();

							index++;
							// Each frame carries the time until the next interesting time, e.g.
							// times {0, 600} give durations 600 then the time left until the
							// movie's duration; the trailing frame at the movie's duration always gets 0.
							int duration2;
							if(index < allTimes.length) {
								duration2 = allTimes[index].intValue()-time;
							} else if(index == allTimes.length) {
								duration2 = duration-time;
							} else {
								duration2 = 0;
							}
							Object[] o = new Object[2];
							o[0] = frame.getImage();
							o[1] = new Integer(duration2);
							list.add(o);

							updateTime += System.currentTimeMillis()-t;
						}
						frame.setRecycling(false);
					}
					mc.deactivate();
					// The controller and movie are released once all frames have been produced.
					mc.disposeQTObject();

					movie.setActive(false);
					movie.disposeQTObject();
				} catch(Exception e) {
					errorToThrow = e;
				} finally {
					QTSession.close();
				}
				if(errorToThrow != null) {
					throw errorToThrow;
				}
		    }
		};
	}

	/**
	 * Settings come from the roaming preferences under key, else from the defaults file. When
	 * neither has any, the exporter keeps its built-in settings. If applying the stored bytes
	 * fails, the error is logged and the exporter is still returned with its built-in settings.
	 */
	public static MovieExporter loadExporter(String key,String type,Vector disposables) throws QTException {
		MovieExporter out = createMovieExporter(type);

		String s = null;
		if(key == null) {
			System.err.println("MiscQT: There were no existing movie settings for the key \"" + key + "\".");
			s = getDefaultExportSettings(type);
		} else {
			s = PreferenceManager.roaming.getString(key,null);
			if(s == null) {
				s = getDefaultExportSettings(type);
			}
		}

		if(s == null) return out;

		//now change the settings for this exporter:
		try {
			byte[] t = s.getBytes("ISO-8859-1");

			//offload it to an AtomContainer:
			AtomContainer ac = new AtomContainer();
			Atom theAtom = new Atom(0);
			ac.setAtomData(theAtom,t);

			// Copies no more than both the container and the byte array can hold.
			int size = Math.min(ac.getSize(),t.length);
			ac.copyFromArray(0,t,0,size);

			//now set the exporter...
			out.setExportSettingsFromAtomContainer(ac);

			System.out.println("MiscQT: I successfully loaded the settings: \"" + key + "\".");
		} catch(Exception e) {
			ErrorManager.println(e);
			System.err.println("MiscQT: An error occurred trying to load settings for \""
				+ key + "\".  I used the default settings and kept going.");
		}
		return out;
	}

	/**
	 * Cached the first time getDefaultExportSettings loads it.
	 */
	private static Class miscQTClass;

	/**
	 * Reads "defaultQT.prefs" from beside this class, or else from a file that MiscIO.findFile
	 * locates. The key is "qt.export.defaults.<type>.<first word of os.name>". For QuickTime
	 * versions below 6, the same key with "5" appended is tried first. Any Throwable is logged and
	 * gives null.
	 */
	public static String getDefaultExportSettings(String type) {
		try {
			Class qtClass = miscQTClass != null ? miscQTClass : (miscQTClass = Class.forName("com.obberex.qt.MiscQT"));
			URL u = qtClass.getResource("defaultQT.prefs");
			File f = null;
			if(u == null) {	//if the file isn't in the jar, search for it
				f = MiscIO.findFile("defaultQT.prefs",System.out);
				if(f == null) {
					System.err.println("Could not locate the resource \"defaultQT.prefs\".  Default QT settings "
									   + "will be used; unless you specifically change these settings your movie quality will be rather poor.");
					return null;
				} else {
					try {
						u = f.toURL();
					} catch(MalformedURLException e) {
						ErrorManager.println(e);
						return null;
					}
				}
			}

			Properties prefs = new Properties();
			InputStream in = u.openStream();
			prefs.load(in);
			in.close();

			String os = System.getProperty("os.name");
			// Keeps only the first word, e.g. "Mac OS X" becomes "Mac", giving a key such as
			// "qt.export.defaults.mov.Mac".
			if(os.indexOf(" ") != -1) os = os.substring(0,os.indexOf(" "));

			String key = "qt.export.defaults." + type + "." + os;
			if(QTSession.getMajorVersion() < 6) {
				String pre6Key = key + "5";
				if(prefs.containsKey(pre6Key)) {
					//note that a default for old QT only works if it looks something like "qt.export.defaults.mov.Mac5"
					return (String)prefs.get(pre6Key);
				}
			}
			if(prefs.containsKey(key)) {
				return (String)prefs.get(key);
			} else if(f != null) {
				if(!f.canWrite()) {
					JOptionPane.showMessageDialog(null,"Although the file \"defaultQT.prefs\" exists, I can't write to it.\n"+
						"So the default QT settings will be used.");
					return null;
				}
				int a = JOptionPane.showConfirmDialog(null,"There are no default settings for \"" + type + "\".\n"+
					"Would you like to create them now?","Default Options",JOptionPane.YES_NO_OPTION);
				if(a == JOptionPane.YES_OPTION) {
					a = JOptionPane.showConfirmDialog(null,"Would you like to create two settings:\n"+
						"One for QT v6+, and one for earlier versions?","Default Options",JOptionPane.YES_NO_OPTION);
					// One exporter serves both dialogs. When the user asks for two settings, the
					// pre-6 result is stored under the "5" key before the second dialog stores the
					// main key.
					MovieExporter e = createMovieExporter(type);
					if(a == JOptionPane.YES_OPTION) {
						JOptionPane.showMessageDialog(null,"You are about to be presented with two dialogs. The first dialog will be for\n"+
							"earlier versions (pre-6) of QT, the second is for v6+");
						e.doUserDialog(null,null,0,0);
						prefs.setProperty(key + "5",new String(e.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1"));
					}
					e.doUserDialog(null,null,0,0);
					String value = new String(e.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1");
					prefs.setProperty(key,value);
					// Writes back every property loaded from the file, together with the new ones.
					FileOutputStream out = new FileOutputStream(f);
					prefs.store(out,"qt.export.defaults");
					out.close();
					System.err.println("New preferences saved: " + f.getAbsolutePath());
					return value;
				}
				return null;
			} else {
				System.err.println("There are no settings in \"defautlQT.prefs\" for the key \"key\".  The default QT settings "
								   + "will be used; unless you specifically adjust these settings, your movie quality will be poor.");
				return null;
			}
		} catch(Throwable t) {
			ErrorManager.println(t);
			return null;
		}
	}

	/**
	 * Matches "mov", "avi" and "dvc" without regard to case; any other extension gets the movie
	 * type and a console message.
	 */
	public static int getFileType(String fileExtension) {
		if(fileExtension.toLowerCase().equals("mov")) return kQTFileTypeMovie;
		if(fileExtension.toLowerCase().equals("avi")) return kQTFileTypeAVI;
		if(fileExtension.toLowerCase().equals("dvc")) return kQTFileTypeDV;
		System.err.println("MiscQT: Requested unknown file type: " + fileExtension + ".  I returned kQTFileTypeMovie.");
		return kQTFileTypeMovie;
	}

	/** Closes every open QuickTime session. */
	public static void shutdown() {
		synchronized(syncObject) {
			int ctr = 0;
			try {
				// ctr counts the close calls made. If an error stops the loop, the count reached
				// so far is still reported.
				while(QTSession.isInitialized()) {
					ctr++;
					QTSession.close();
				}
			} catch(Throwable t) {
				t.printStackTrace();
			}
			if(ctr == 0) {
				System.out.println("No QuickTime sessions closed.");
			} else if(ctr == 1) {
				System.out.println(ctr + " QuickTime session closed.");
			} else if(ctr > 1) {
				System.out.println(ctr + " QuickTime sessions closed.");
			}
		}
	}

	public static Movie readMovie(File f) throws QTException,IOException {
		Movie theMovie = null;
		try {
			// getQTFile is asked for an existing file, so a missing file ends in the wrapped
			// QTException below.
			theMovie = Movie.fromFile(OpenMovieFile.asRead(getQTFile(f,true)));
		} catch(QTException e) {
			ErrorManager.println(e);
			throw new QTException("The movie could not be read: " + e.toString());
		}
		return theMovie;
	}

	/**
	 * Exports the entry's file to a temporary WAV file and points the entry at it. Any exception
	 * leaves the entry pointing at its original file.
	 */
	public static void resampleAudioEntry(AudioEntry entry,String outputFileType) {
		try {
			File file = entry.getFile();
			OpenMovieFile omf = OpenMovieFile.asRead(MiscQT.getQTFile(file,true));
			Movie mov = Movie.fromFile(omf);
			File newFile = FileManager.createTempFile(null,"audio","wav",true);
			// The file is recreated empty so that getQTFile's existence check passes for the
			// export destination.
			if(newFile.exists()) newFile.delete();
			newFile.createNewFile();
			QTFile dest = MiscQT.getQTFile(newFile,true);
			MovieExporter me = new MovieExporter(kQTFileTypeWave);
			// Without a type, or when no default settings are found for it, the user picks the WAV
			// settings in a dialog; otherwise the stored settings are applied.
			if(outputFileType == null || MiscQT.getDefaultExportSettings(outputFileType) == null) {
				me.doUserDialog(mov,null,0,0);
			} else {
				// The settings string is turned back into its exact bytes with ISO-8859-1 and
				// wrapped in a handle to form the container.
				AtomContainer ac = AtomContainer.fromQTHandle(new QTHandle(MiscQT.getDefaultExportSettings(outputFileType).getBytes("ISO-8859-1")));
				me.setExportSettingsFromAtomContainer(ac);
			}

			me.validate(mov,null);
			me.toFile(dest,mov,null,0,mov.getDuration());

			quicktime.util.QTUtils.reclaimMemory();
			entry.setFile(newFile);
		} catch(Exception e) {
		}
	}
}
