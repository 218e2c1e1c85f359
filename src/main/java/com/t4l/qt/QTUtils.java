package com.t4l.qt;

import com.t4l.frames.capture.QTVideoCapture;
import com.t4l.io.FileListener;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.io.File;
import java.util.Vector;

import javax.swing.JOptionPane;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.qtcomponents.MovieExporter;

/** A MovieToolkit implementation for QuickTime for Java.
 */
public class QTUtils implements StdQTConstants, MovieToolkit {
    public static final Strings strings = new Strings("com/t4l/qt/resources/messages");

    /**
     * The small movie shown in the export settings dialogs; MiscQT reads it from a resource once.
     */
    static File sampleFile;
    static Movie sampleMovie;

    /**
     * QuickTime imports no Windows Media files by itself.
     */
    public static boolean supportsWMV() {
    	return false;
    }

    /**
     * Lets the memory QuickTime objects held be collected.
     */
    public static void reclaimMemory() {
    	System.gc();
    	System.runFinalization();
    }

    /**
     * Sentinel value for exportSettings; combined with the "mov" file type it makes exportMovie
     * flatten the movie directly instead of running a MovieExporter.
     */
    public static final String BEST_MOVIE = "BEST MOVIE";
    
    /**
     * Only meaningful once checked is true; initialize() sets both.
     */
    private boolean qtPresent;
    private boolean checked = false;
    
    /**
     * 
     * @return whether the QuickTime for Java libraries are present and working
     */
    public boolean isAvailable() {
    	initialize();
    	return qtPresent;
    }
    
    /** Constructor for this class */
    public QTUtils() {
    	// Construction fails outright when QuickTime for Java cannot open a session, so any
    	// instance held elsewhere implies the libraries loaded at least once.
    	if(!isAvailable()) throw new RuntimeException("QTUtils: This MovieToolkit could not be constructed.");
    }
    
    /** Called internally by some methods to ensure that QuickTime for Java is fully initialized.  */
    protected void initialize() {
    	// The probe runs at most once per instance; later calls reuse the cached result even if
    	// QuickTime becomes available or unavailable afterwards.
    	if(!checked) {
    		checked = true;
    		qtPresent = false;
    
    		try {
    			// Throwable rather than Exception is caught because a missing native library
    			// surfaces as a LinkageError, not an exception.
    			QTSession.open();
    			qtPresent = true;
    		} catch (Throwable t) {
    			qtPresent = false;
    		} finally {
    			// The session is always closed again; this method only probes, and callers open
    			// their own session around real work.
    			try {
    				QTSession.close();
    			} catch (Throwable t) {
    				if(qtPresent)
    					System.out.println("QTUtils: Strangely enough: only the QTSession.close() command produced an error:");
    				else
    					System.out.println("QTUtils: Could not open or close a QT Session:");
    			}
    		}
    	}
    }
    
	public void shutdown() {
		MiscQT.shutdown();
	}
    
    //List of supported File Types
    String[] fileTypes = new String[] {"mov", "avi", "dvc" };
    /**
     * Reading accepts more extensions than writing (fileTypes); both arrays are returned directly,
     * so callers share and could alter them.
     */
    String[] readableFileTypes = new String[] {"moov", "mov", "avi", "dvc", "mpg", "mpeg", "3gp", "mp4"};

    /**
     * 
     * @return A list of supported read file types, as file extensions.
     */
    public String[] getReadableFileTypes() {
    	initialize();
        return readableFileTypes;
    }

    /**
     * 
     * @return A list of supported write file types, as file extensions.
     */
    public String[] getWriteableFileTypes() {
    	initialize();
        return fileTypes;
    }
    
    /**
     *
     * @return an object that can import animations from image frames
     */
    public FrameImporter getFrameImporter(File file) {
    	initialize();
    	try {
    		return new QTFrameImporter(file);
    	} catch (Exception e) {
    		throw new RuntimeException(e.getMessage());
    	}
    }

    /** Returns the stored export settings of this name, or null.
     */
    public String getAtomData(String fileType, String settingsName, PreferenceManager prefs) {
    	String key = "qtexporter." + fileType.toLowerCase();
    	if (settingsName != null) key = settingsName.toLowerCase();
    	return prefs.getString(key, null);
    }

    /** Returns the filetype and settings as an object list: (type,settings)
     */
    public Object[] getDescription(String fileType, String settingsName, PreferenceManager prefs) {
    	return new Object[] {fileType, getAtomData(fileType, settingsName, prefs)};
    }
    
    static QTVideoCapture videoCapture;
    
    public void captureMovie(Frame agent, int width, int height, FileListener listener) {
    }
    
    /**
     * Allows the user to change movie settings.
     */
    public boolean changeMovieSettings(String fileType, String exportSettings, Frame agent, Animation animation, PreferenceManager prefs) {
    	// Only becomes true if getMovieExporter returns without throwing; the settings themselves
    	// are kept inside the exporter call.
    	boolean out = false;
    	Exception error = null;
    	
        try {
        	QTSession.open();
			Vector disposables = new Vector();
			MovieExporter me = MiscQT.getMovieExporter(fileType, exportSettings, true, disposables, prefs);
			out = true;
			disposables.add(me);
        } catch (Exception ex) {
        	error = ex;
        } finally {
        	// Closed here before the error is logged so the session never stays open on failure.
        	QTSession.close();
        }
        
        if(error!=null) {
        	ErrorManager.println(error);
        	return false;
        }
        
        return out;
    }
    
    /**@return the file written; a problem is thrown with its message.
     */
    public File exportMovie(Animation animation, FeedbackMonitor monitor, String fileTypeString, String exportSettings, boolean promptSettings, File destFile, PreferenceManager prefs) {
    	initialize();
    	Vector disposables = new Vector();
        File tempFile1 = null;
        // Lower-cased once here; later comparisons with "mov" rely on this.
        fileTypeString = fileTypeString.toLowerCase();
        
        Exception error = null;
        
        // determine if we should allow a MOV dump...
        boolean containsMusicData = false;
        // Any audio track holding "music" data forces the MOV question below, since only MOV
        // carries it.
        for(int a = 0; a<animation.getAudioTrackCount(); a++) {
        	if(animation.getAudioTrack(a).containsDataType("music")) {
        		containsMusicData = true;
        	}
        }

        // if source animation contains music data and file type is not available,
        // prompt the user to use MOV instead.
        if(containsMusicData && !fileTypeString.equalsIgnoreCase("mov")) {
        	// Closing the dialog or answering NO falls through and keeps the requested type; only
        	// CANCEL aborts.
        	int ans = JOptionPane.showConfirmDialog(null, "This animation contains MIDI data.  The only file type that \n"+
        			"supports this audio format is \"MOV\", would you like to use \"MOV\" \n"+
					"instead of \"" + fileTypeString.toUpperCase() + "\"?", "Warning", JOptionPane.YES_NO_CANCEL_OPTION);
        	
        	switch(ans) {
        		case JOptionPane.YES_OPTION: {
        			fileTypeString = "mov";
        			// A caller passing a null destFile while answering YES keeps it null here,
        			// so the save dialog below is reached.
        			if(destFile!=null) {
        			String path = destFile.getAbsolutePath();
        			String suffix = MiscIO.getSuffix(path);
        			if(suffix==null || suffix.length()==0) {
        				destFile.delete();
        			} else {
        				// Strips ".ext" including the dot, e.g. "/a/clip.avi" becomes "/a/clip",
        				// then "/a/clip.mov", "/a/clip 2.mov", "/a/clip 3.mov" until a name is
        				// free.
        				path = path.substring(0,  path.length()-suffix.length()-1);
        				destFile = new File(path + ".mov");
        				int entry = 2;
        				while(destFile.exists()) {
        					destFile = new File(path + " " + (entry++) + ".mov");
        				}
        			}
        			}
        			break;
        		}
        		case JOptionPane.CANCEL_OPTION: {
        			throw new UserCancelledException();
        		}
        	}
        }
        
        try {
            QTSession.open();
      
            // The save dialog is only shown when no destination was supplied or it was cleared
            // above.
            if (destFile==null) destFile = MiscIO.saveFileDialog(null, null, animation.getName(), fileTypeString);
            if (destFile==null) {
            	monitor.cancel();
                throw new UserCancelledException();
            }else {
            	if(destFile.exists()) destFile.delete();
            }
            
			MovieExporter me = null;
			
			// if the user selected "Best Movie" as a MOV...
			if(exportSettings!=null && fileTypeString.equals("mov") && exportSettings.equals(BEST_MOVIE)) {
				// then we don't use a MovieExporter
			} else {
				me = MiscQT.getMovieExporter(fileTypeString, exportSettings, promptSettings, disposables, prefs);
			}
			
			// The movie is first built in a temporary file; the destination is written only once
			// the whole movie, video and audio, exists.
			tempFile1 = FileManager.createTempFile(null, "movie", null, true);
			
			QTFile f = MiscQT.getQTFile(tempFile1, true);
			Movie theMovie = Movie.createMovieFile(f, StdQTConstants.kMoviePlayer, StdQTConstants.createMovieFileDeleteCurFile | StdQTConstants.createMovieFileDontCreateResFile);
			
			QTVideoData.addVideoTrack(theMovie, animation, monitor, disposables);
			
			// add all audio tracks
			if(monitor!=null) monitor.setNote("Writing Audio...");
			if(monitor!=null) monitor.setIndeterminate(true);
			
			for(int a = 0; a<animation.getAudioTrackCount(); a++) {
				// Audio is added after video; the null data-type argument adds tracks without
				// restricting to "music".
				QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(a), theMovie, true, null);
			}
			
			// finalize file to destFile...
			QTFile dest = MiscQT.getQTFile(destFile, false);
			// The movie must be active while it is flattened or converted into dest, and is
			// deactivated right after.
			theMovie.setActive(true);
			
			try {
				dest.createMovieFile(StdQTConstants.kMoviePlayer, StdQTConstants.createMovieFileDeleteCurFile | StdQTConstants.createMovieFileDontCreateResFile);
			} catch (Exception e) {
				ErrorManager.println(e);
				
				if (e instanceof QTException) {
					QTException qt = (QTException)e;
					
					// Error codes -61 and -47 are turned into user-readable messages; any other
					// failure is rethrown unchanged after logging.
					if (qt.errorCode()==-61) {
						throw new RuntimeException("An error occurred while trying to write to the file: " + dest + ".  I don't have permission to access that file/location.  Please try saving in a different location.");
					}else if(qt.errorCode()==-47) {
						throw new RuntimeException("An error occurred while trying to write to the file:\n" + dest.getAbsolutePath() + "\nThe file is busy.  If you have this file open in another application, please close it and try to export again.");
					}
					
				}else {
					System.err.println("** QT encountered the above error when trying to create the file: " + dest + ":");
					System.err.println("Exists: "+dest.exists());
					System.err.println("Absolute Path: "+dest.getAbsolutePath());
				}

				throw e;
			}
			
			// output movie to final file (or flatten it directly if the user selected "Best Movie")
			if(exportSettings!=null && exportSettings.equals(BEST_MOVIE) && fileTypeString.toLowerCase().equals("mov")) {
				// Flattening copies the media into a single self-contained MOV with no exporter;
				// me stays null on this path.
				theMovie.flatten(0, dest, StdQTConstants.kMoviePlayer, -1, createMovieFileDeleteCurFile, -1, dest.getName());				
			} else {
				MiscQT.convertMovie(dest, theMovie, monitor, me, null);
			}
			
			theMovie.setActive(false);
			
			// Objects are queued for disposal in the finally block rather than disposed here, so
			// an exception part way still releases whatever was queued.
			disposables.add(theMovie);
			if(me!=null) disposables.add(me);
			
			// if we had to, do a post MIDI MOV creation
			if(containsMusicData && fileTypeString.equalsIgnoreCase("mov")) {
				// Second pass: the exported MOV is moved aside to a temp file, reopened, the
				// "music" tracks added, and the result flattened back onto dest.
				QTFile muted_movie = new QTFile(dest);
				File muted_file = FileManager.createTempFile(null, "muted", "mov", true);
				// The temp file is deleted so renameTo can move the exported movie into that name.
				muted_file.delete();
				muted_movie.renameTo(muted_file);
				OpenMovieFile source = OpenMovieFile.asRead(MiscQT.getQTFile(muted_file, true));
				theMovie = Movie.fromFile(source);
				
				for(int a = 0; a<animation.getAudioTrackCount(); a++) {
					QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(a), theMovie, true, "music");
				}
				
				dest.createNewFile();
				theMovie.flatten(0, dest, 
						StdQTConstants.kMoviePlayer, -1, createMovieFileDeleteCurFile, -1, dest.getName());
				
				muted_file.delete();
				
				source.close();
				disposables.add(source);
				disposables.add(theMovie);
			}
			
        } catch (Exception ex) {
			// When the monitor reports done, the user closed it, so any resulting exception is
			// swallowed and the method returns null as if successful.
			if(monitor!=null && monitor.isDone()) {
				// do nothing if the user quit the export monitor...
			} else {
			    // A cancellation from the save dialog is likewise not reported as an error.
			    if (ex instanceof UserCancelledException) {
			        
			    } else {
			        error = ex;
			    }
			}
		} finally {
			// Every disposable is tried even if one fails; a failing dispose is only logged.
			for(int a = 0; a<disposables.size(); a++) {
				try {
					((QTObject)disposables.get(a)).disposeQTObject();
				} catch (QTException qte) {
					System.err.println("The following exception occurred while trying to dispose a \"" + disposables.get(a).getClass().getName() + "\" object:");
					ErrorManager.println(qte);
				}
			}
			QTSession.close();
		}
        
		if(error==null) {
			return destFile;
		} else {
			try {
				// A partly written destination is removed on error so no half-finished movie is
				// left behind.
				if(destFile!=null && destFile.exists()) {
					destFile.delete();
				}
			} catch (Exception ex) {
				ErrorManager.println(ex);
			}
			
			ErrorManager.println(error);
			if(error instanceof QTException) {
				QTException qte = (QTException)error;
				// Error -2009 gets a specific hint about export settings; other QuickTime codes
				// are shown as their name and number.
				if(qte.errorCode()==-2009) throw new RuntimeException("An error occurred while trying to export this movie: the movie somehow conflicted with your export settings.  Please check your export settings, and make sure the \"Audio\" and \"Video\" components are selected.  It is a known bug that sometimes these settings are deactivated during regular export operations.");
				throw new RuntimeException("A quicktime error occurred: " + QTException.errorCodeToString(qte.errorCode()) + " ("+qte.errorCode()+")");
			}
			else throw new RuntimeException(error.getLocalizedMessage());
		}
    }

	/**
	 * converts multiple movies to a single, flattened movie.
	 * 
	 * @param toCreate 
	 * 			 - the videofile we're creating
	 * @param sources
	 *           - the movies to combine into the final file.
	 * @param fileTypeString - a three-lettered file extension identifying the video extension you are creating
	 */
	public String convertMovie(File toCreate, File[] sources, String fileTypeString, String exportSettings, FeedbackMonitor monitor, Object exporterObject, boolean promptForQTSettings) {
		initialize();
		Exception ex = null;
		
		fileTypeString = fileTypeString.toLowerCase();		
		
		try {
			monitor.setNote("Preparing:");
			
			toCreate.createNewFile();
			
			QTSession.open();
			QTFile exportFile = new QTFile(MiscQT.getQTFile(toCreate, true));
			// sources must hold at least one file; sources[0] is the base movie and the rest are
			// appended in order.
			Movie theMovie = MiscQT.readMovie(sources[0]);
			
			MovieExporter m;
			if(exporterObject==null) {
				m = MiscQT.getMovieExporter(fileTypeString, exportSettings, promptForQTSettings, null, PreferenceManager.roaming);
			} else {
				m = (MovieExporter)exporterObject;
			}
			
			for(int a = 1; a<sources.length; a++) {
				// Progress runs from 100/(n-1) up to 100 for n sources; with one source the loop
				// never runs, so the division by zero is not reached.
				monitor.setProgress(100 * a / (sources.length-1));
				
				if(monitor.isDone()) {
					throw new Exception("User cancelled.");
				}
				
				Movie newMovie = MiscQT.readMovie(sources[a]);
				// Appends the whole of newMovie at the current end of theMovie, so the final
				// length is the sum of all source durations.
				newMovie.insertSegment(theMovie, 0, newMovie.getDuration(), theMovie.getDuration());
				newMovie.disposeQTObject();
			}
			
			if(m!=null) {
				MiscQT.convertMovie(exportFile, theMovie, monitor, m, null);
			} else {
				monitor.setNote("Processing:");
				monitor.setProgress(0);
				// Cancelling is disabled for the flatten path, which offers no way to stop part
				// way.
				monitor.cancel.setEnabled(false);
				
				theMovie.setProgressProc(MiscQT.getMovieProgress(monitor, "Writing:"));
				theMovie.flatten(StdQTConstants.flattenAddMovieToDataFork, exportFile, StdQTConstants.kMoviePlayer, -1, StdQTConstants.createMovieFileDeleteCurFile, -1, exportFile.getName());
			}
			
			theMovie.disposeQTObject();
		} catch (Exception e) {
			// As in exportMovie, a closed monitor means the user quit and no error is returned.
			if(monitor.isDone()) {
				// do nothing if the user quit the export monitor...
			} else {
				ex = e;
				e.printStackTrace();
			}
		} finally {
			QTSession.close();
		}
		
		if(ex!=null) {
			if(ex instanceof QTException) {
				return ((QTException)ex).errorCodeToString();			
			} else {
				String name = ex.getClass().getName();
				// Keeps only the simple class name, e.g. "java.io.IOException" becomes
				// "IOException".
				name = name.substring(name.lastIndexOf(".")+1);
				return (name + ": " + ex.getLocalizedMessage());
			}
		} else {
			return null;
		}
	}
}
