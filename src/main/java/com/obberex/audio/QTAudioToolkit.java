/*
 * Plays, trims and inspects audio entries through QuickTime movie controllers, keeping one
 * controller per entry in a shared static table that getMovieController fills lazily and shutdown
 * empties. play waits until the entry's scheduled moment and then hands off to playClip. playClip
 * selects an interval on the controller, seeks, starts playback, and may start a watcher thread
 * for progress and looping, plus an idler thread when not on macOS. stop stamps stopLastCalledAt,
 * and waiting or watching threads compare their own start times against it to give up. Entries
 * that once fail to open make getMovieController return null afterwards.
 */
package com.obberex.audio;

import com.obberex.qt.MiscQT;
import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;
import com.t4l.io.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;

public class QTAudioToolkit implements AudioToolkit, StdQTConstants{
	
	/**
	 * Time in ms of the latest stop call for any entry; waiting and watching threads started
	 * before it end their loops.
	 */
	long stopLastCalledAt = System.currentTimeMillis();
	
	/**
	 * Maps each AudioEntry to its MovieController; static, so every toolkit instance shares the
	 * same controllers.
	 */
	static Hashtable controllers = new Hashtable();
	
	//entries QuickTime failed to open; they are skipped from then on.
	static Vector qtNonCompliantEntries = new Vector();
	
	/** 
	 * When this is false, a separate thread calls idle() on the
	 * controller while it plays.
	 */
	public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
	
	/**
	 * Volume given to each controller created later; setVolume also pushes it to the cached ones.
	 */
	float defaultVolume = 1;
	
	/** Opens the QuickTime session, so initialization errors are thrown here. */
	public QTAudioToolkit() throws QTException{
		// open() is static and guarded by a flag, so constructing several toolkits reuses one
		// session.
		open();
	}		
	
	/**
	 * Removes duration seconds from startTime by clearing that selection in a separate, uncached
	 * controller, then flattens the edited movie into a new temporary file and points the entry at
	 * it.
	 */
	public boolean deleteClip(AudioEntry audio, double startTime, double duration) throws Exception{
		Throwable error = null;
		File newFile = null;
		try{
			Movie movie = Movie.fromFile(OpenMovieFile.asRead(MiscQT.getQTFile(audio.getFile(), true)));
			final MovieController controller = createMovieController(movie);
			
			if(!controller.isEditingEnabled())
				controller.enableEditing(true);
			
			int timeScale = controller.getMovie().getTimeScale();
			
			// Seconds become ticks rounded to nearest: at time scale 600, 0.001 s gives 0.6 + 0.5,
			// truncated to 1.
			long qtStartTime = (long)(startTime * timeScale + .5);
			long qtDuration = (long)(duration * timeScale + .5);

			controller.setSelectionBegin(new TimeRecord(timeScale, qtStartTime));
			// Clamps the selection to what remains after the start: movie 6000 ticks, start 5400,
			// request 1200 gives 600.
			controller.setSelectionDuration(new TimeRecord(timeScale, Math.min(controller.getMovie().getDuration() - qtStartTime, qtDuration)));
			controller.clear();
			
			newFile = FileManager.createTempFile(null, "audio", "mov", true);
					
			QTFile qtFile = MiscQT.getQTFile(newFile, true);
			// createMovieFileDeleteCurFile replaces whatever is already at the temp path.
			movie.flatten(0, qtFile, StdQTConstants.kMoviePlayer, -1, StdQTConstants.createMovieFileDeleteCurFile, -1, audio.getName());
		
			audio.setFile(newFile);
		}catch(Throwable e){
			error = e;
		}
		// Only Exceptions are rethrown; an Error caught above is dropped and true is still
		// returned.
		if(error!=null && error instanceof Exception)
			throw (Exception)error;
		return true;		
	}		
	
	public void shutdown(){
		if(QTSession.isInitialized()){
			for(Enumeration e = controllers.keys(); e.hasMoreElements(); ){
				Object key = e.nextElement();
				MovieController mc = (MovieController)controllers.remove(key);
				try{ mc.deactivate(); }catch(Exception e2){ }
			}
		}
		MiscQT.shutdown();
	}
	
	/* The delay in ms between checks of the playing controller. */
	long delay = 50;

	/**
	 * Times are in seconds of media time; systemStartingTime is wall-clock ms, negative meaning
	 * now. Returns false only when the entry has no controller; playback itself continues on other
	 * threads.
	 */
	public boolean playClip(final AudioEntry audio, long systemStartingTime, double startTimeArg, double intervalStartArg, double intervalStopArg, float rate, final ChangeListener listener) throws Exception{
		Throwable error = null;
		try{
			// Whole-clip looping needs no listener; with a listener, a looping entry still repeats
			// its interval in the watcher, measured against the interval.
			final boolean actualLooping = listener==null && audio.isLooping();	//this is the actual global looping
			if(audio.isLooping())
				intervalStopArg = Math.min(audio.getNaturalDuration(), intervalStopArg);
			if(actualLooping) 
				intervalStartArg = 0;
			
			final double intervalStart = intervalStartArg;
			// Media time played is duration times rate: a 4 s duration at rate 2 caps the interval
			// at 8 s.
			final double intervalStop = Math.min(intervalStopArg, audio.getDuration() * audio.getRate());
			
			// Wraps a start time past the interval end back into the interval by whole interval
			// lengths, e.g. start 25 with interval 0 to 10 becomes 5. If the interval length is
			// zero or negative, the start is left as it is.
			while(startTimeArg > intervalStop && intervalStop > intervalStart){
				startTimeArg -= intervalStop - intervalStart;
			}
			final double startTime = startTimeArg;
			final long calledAtTime = System.currentTimeMillis();
			if(systemStartingTime < 0)
				systemStartingTime = calledAtTime;
			final long startedSystemTime = systemStartingTime;
			// Looping: start 10000 ms plus duration 2.5 s gives 12500; otherwise natural 8 s minus
			// startTime 3 gives 15000. Only the idler reads this.
			long finishTime = (long) (systemStartingTime + 1000 * audio.getDuration() + .5);
			if(!actualLooping)	//if not looping, finish when the rest of the clip has played
				finishTime = (long) (systemStartingTime + 1000 * (audio.getNaturalDuration() - startTime) + .5);
			final long estimatedFinishTime = finishTime;
			final MovieController controller = getMovieController(audio);
			if(controller==null) return false;
			if(!controller.isEditingEnabled())
				controller.enableEditing(true);
			// Keeps playback inside the selection set just below.
			controller.setPlaySelection(true);
			final int timeScale = controller.getMovie().getTimeScale();
			
			final long qtIntervalStart = (long)(intervalStart * timeScale + .5);
			long qtIntervalStop = (long)(intervalStop * timeScale + .5);
			long qtStartTime = (long)(startTime * timeScale + .5);
			
			controller.setSelectionBegin(new TimeRecord(timeScale, qtIntervalStart));
			long selectionDuration = Math.min(controller.getMovie().getDuration() - qtIntervalStart, qtIntervalStop-qtIntervalStart);
			controller.setSelectionDuration(new TimeRecord(timeScale, selectionDuration));
			// After the wrap above, startTime is at most the interval end.
			controller.goToTime(new TimeRecord(timeScale, qtStartTime));
			controller.activate();
			
			// Started only for a listener or looping entry. The outer loop runs until wall-clock
			// elapsed time reaches 99% of the clip or interval length, or a stop came after this
			// call; then it sets the rate to zero.
			final Thread watcher = new Thread(){
				public void run(){
					try{
						boolean finished = false;
						
						// Measured by wall clock, not controller position: a 2 s interval with 1.5
						// s elapsed gives 0.75.
						double realProgress;
						if(actualLooping) 
							realProgress = ((System.currentTimeMillis()-startedSystemTime)/1000.0)/audio.getDuration();
						else
							realProgress = ((System.currentTimeMillis()-startedSystemTime)/1000.0)/(intervalStop-intervalStart);
						
						while(realProgress < 0.99 && calledAtTime >= stopLastCalledAt){
							try{
								finished = false;
								System.out.println(realProgress+" ");
								// Polls every delay ms while playing; interval 2 to 6 s with
								// current time 5 s gives progress 0.75, and above 0.99 counts as
								// finished.
								while(controller.getPlayRate() > 0 && !finished){
									double current = controller.getCurrentTime()/(double)controller.getMovie().getTimeScale();
									double progress = (current-intervalStart)/(intervalStop-intervalStart);
									finished = Math.abs(progress) > .99;
									try{
										// A finished pass sends an event without a progress value;
										// otherwise the fraction is sent.
										if(listener!=null && finished)
											listener.stateChanged(new ProgressEvent(controller));
										else if(listener!=null)
											listener.stateChanged(new ProgressEvent(controller, progress));
										Thread.sleep(delay);
									}catch(Exception e){ Thread.yield(); }
								}
								// Playback that halted before 99% still sends the listener a final
								// event.
								if(!finished && listener!=null)
									listener.stateChanged(new ProgressEvent(controller));
								
								// A looping entry restarts at the interval start at rate 1, unless
								// time is used up or a stop came later.
								if(audio.isLooping()){
									if(actualLooping) 
										realProgress = ((System.currentTimeMillis()-startedSystemTime)/1000.0)/audio.getDuration();
									else
										realProgress = ((System.currentTimeMillis()-startedSystemTime)/1000.0)/(intervalStop-intervalStart);
									
									if(realProgress < 0.99f && calledAtTime >= stopLastCalledAt){
										controller.goToTime(new TimeRecord(timeScale, qtIntervalStart));
										controller.play(1);
									}
								}
							}catch(Exception ex){
								// Errors inside one pass are printed and the loop re-evaluates
								// progress instead of ending.
								ex.printStackTrace();
							}
							if(actualLooping) 
								realProgress = ((System.currentTimeMillis()-startedSystemTime)/1000.0)/audio.getDuration();
							else
								realProgress = ((System.currentTimeMillis()-startedSystemTime)/1000.0)/(intervalStop-intervalStart);
							
						}
						controller.play(0);
					}catch(QTException e){
						e.printStackTrace(); 
					}
				}
			};
			
			controller.play(rate);
			// Off macOS, idle() is pumped every delay ms while playing, or until the estimated
			// finish if no stop followed the start.
			if(!usingMac){
				Thread idler = new Thread(){
					public void run() {
						try{
							while(controller.getPlayRate()>0 || (System.currentTimeMillis()<estimatedFinishTime && startedSystemTime > stopLastCalledAt)){
								try{
									controller.idle();
								}catch(QTException e){
									ErrorManager.println(e);
								}
								try{
									Thread.sleep(delay);
								}catch(InterruptedException e2){ Thread.yield(); }
							}
						}catch(QTException e3){
							ErrorManager.println(e3);
						}
					}
				};
				idler.start();
			}
			// Without a listener or looping the watcher never runs, so nothing resets the rate
			// afterwards.
			if(listener!=null || audio.isLooping()){
				watcher.start();
			}
		}catch(Throwable e){
			error = e;
			ErrorManager.println(e);
		}
		if(error!=null && error instanceof Exception)
			throw (Exception)error;
		return true;
	}
	
	/** Returns "music" if a track holds music media, otherwise "sound" if a
	 * track holds sound media, otherwise null.
	 */
	public String getDataType(AudioEntry audio){
		try{
			boolean soundMedia = false;
			MovieController mc = getMovieController(audio);
			Movie m = mc.getMovie();
			// Tracks are 1-based; music wins over sound whatever the track order, and any
			// exception, including a null controller, yields null.
			for(int i = 0; i < m.getTrackCount(); i++){
				Track track = m.getIndTrack(i+1);
				Media media = track.getMedia();
				if(media instanceof SoundMedia){
					soundMedia = true; 
				}
				if(media instanceof MusicMedia)
					return "music";
			}
			if(soundMedia)
				return "sound";
		}catch(Exception e){ 
		}
		return null;
	}
	
	/**
	 * Failures on one controller are logged and the rest still get the volume.
	 */
	public void setVolume(float volume){
		defaultVolume = volume;
		for(Enumeration e = controllers.elements(); e.hasMoreElements(); ){
			MovieController mc = (MovieController)e.nextElement();
			try{
				mc.setVolume(volume);
			}catch(Exception ex){
				ErrorManager.println(ex);
			}
		}
	}
	
	/**
	 * Plays at startTime wall-clock ms plus the entry's own start offset, for len seconds.
	 * Blocking runs on the caller and rethrows playClip's exception; otherwise a new thread only
	 * logs it.
	 */
	public boolean play(final AudioEntry audio, boolean blocking, final long startTime, final double len) throws Exception{
		final Exception[] error = new Exception[1];
		Runnable runnable = new Runnable(){	//run thread
			public void run(){		 	
				long startedWaitingTime = System.currentTimeMillis();
				// Entry start 2.5 s and startTime 1000 ms give 3500.
				long shouldStartTime = (long)(audio.getStartTime()*1000 + startTime);
				while(System.currentTimeMillis() < shouldStartTime){
					try{
						Thread.sleep(shouldStartTime - System.currentTimeMillis());
					}catch(Exception e){ Thread.yield(); }
				}
				// A stop called during the wait cancels this playback.
				if(startedWaitingTime < stopLastCalledAt) return;

				// Lateness becomes a start offset so playback catches up: 120 ms late at rate 2
				// starts 0.24 s into the media, ending at (0.12 + len) times 2.
				long offset = System.currentTimeMillis() - shouldStartTime;

				try{
					double startTime = (offset/1000.0);
					float rate = audio.getRate();
					// Passes the scheduled moment as the starting time so the watcher and idler
					// measure from it.
					playClip(audio, shouldStartTime, startTime*rate, startTime*rate, (startTime+len)*rate, rate, null);
				}catch(Exception e){
					ErrorManager.println(e);
					error[0] = e;
				}
			}
		};
		if(blocking){	
			runnable.run();
			if(error[0]!=null) throw error[0];
		}else{
			Thread playThread = new Thread(runnable);
			playThread.start();
		}
		return true;
	}
	
	/** @return true if the audio was stopped */
	public boolean stop(AudioEntry entry){
		if(entry==null) return false;
		// Stamped before the session check, so pending threads are cancelled even without a
		// session, which then returns true.
		stopLastCalledAt = System.currentTimeMillis();
		if(!QTSession.isInitialized()) return true;
		try{
			MovieController controller = (MovieController)controllers.get(entry);
			if(controller==null) return false;
			
			//stops playback by setting the play rate to zero
			controller.play(0);
			return true;
		}catch(Throwable t){
			ErrorManager.println(t);
		}
		return false;
	}		
	/**
	 * On init failure the session is closed and the error becomes an
	 * UnsupportedOperationException; an entry is returned only if the dialog produced an existing
	 * file.
	 */
	public AudioEntry record(JFrame host) throws UnsupportedOperationException, UnsupportedEncodingException{
		QTAudioCaptureDialog dialog = null;
		try{
			open();
			dialog = new QTAudioCaptureDialog(host);
		}catch(Exception e){
			System.err.println("The following error occurred when I tried to initialize the sound recorder:");
			ErrorManager.println(e);
			QTSession.close();
			throw new UnsupportedOperationException(e.getLocalizedMessage());
		}
		dialog.show();
		File file = dialog.getFile();
		dialog = null;
		if(file!=null && file.exists())
			return new AudioEntry(0, file, "Recorded Audio");
		return null;
	}
	public AudioEntry createAudioEntry(File file, String name) throws IOException, QTException{
		open();
		QTFile f = new QTFile(file);
		return new AudioEntry(0, f, name);
	}
	private static boolean opened = false;
	/**
	 * First call opens once; later calls reopen only if the session is no longer initialized, for
	 * example after record closed it.
	 */
	private static void open() throws QTException{
		if(!opened){
			QTSession.open();
			opened = true;
		}
		if(!QTSession.isInitialized())
			QTSession.open();
	}
	/**
	 * Copy, cut and paste are not supported and report false.
	 */
	public boolean copyClip(AudioEntry audio, double startTime, double duration){ return false; }
	public boolean cutClip(AudioEntry audio, double startTime, double duration){ return false; }
	public boolean pasteClip(AudioEntry audio, double insertionPoint){ return false; }
	
	/**
	 * Extensions without dots; the getter returns this same array.
	 */
	String[] readableTypes = new String[]{ "wav", "aif", "aiff", "mov", "moov", "au", "mp3", "mpg3", "wave", "aifc", "midi", "mid" };
	public String[] getReadableFileTypes(){ return readableTypes; }
	
	/**
	 * Reuses the cached controller if it still activates; otherwise opens the file anew and caches
	 * a hidden, non-interactive, suspended controller. Any failure logs, marks the entry
	 * non-compliant and returns null.
	 */
	private MovieController getMovieController(AudioEntry entry){
		if(qtNonCompliantEntries.contains(entry)) return null;	//some entries reveal themselves to be QT non compliant...
		try{
			open();
			MovieController controller = (MovieController)controllers.get(entry);
			
			boolean createController = false;
			
			if(controller==null){
				createController = true;
			}else{
				try{
					controller.activate();
				}catch(Throwable e){
					createController = true;
				}
			}
			if(createController){
				Movie movie = Movie.fromFile(OpenMovieFile.asRead(MiscQT.getQTFile(entry.getFile(), true)));
				movie.preroll(0, 1);
				movie.setActive(true);
				controller = createMovieController(movie);
				controllers.put(entry, controller);
				controller.setAttached(false);
				controller.setControllerKeysEnabled(false);
				controller.setCursorSettingEnabled(false);
				controller.setDragEnabled(false);
				controller.setKeysEnabled(false);
				controller.setPlayEveryFrame(false);
				controller.setUseBadge(false);
				controller.setVisible(false);
				controller.removeActionFilter();
				controller.suspend();
			}
			// Idled on every call, cached or new, before being handed out.
			controller.idle();
			return  controller;
		}catch(Throwable t){
			ErrorManager.println(t);
			qtNonCompliantEntries.add(entry);
			return null;
		}
	}
	private MovieController createMovieController(Movie movie) throws QTException{
		MovieController controller = new MovieController(movie);
		// New controllers start at the toolkit volume, since setVolume only reaches cached ones.
		controller.setVolume(defaultVolume);
		return controller;
	}
	/**
	 * Ticks over time scale: 1200 ticks at 600 gives 2.0 s; -1 when there is no controller.
	 */
	public double getNaturalDuration(AudioEntry audio) throws Exception{
		Exception error = null;
		double duration = -1;
		try{
			MovieController controller = getMovieController(audio);
			if(controller==null) return -1;
			Movie movie = controller.getMovie();			
			int ticks = movie.getDuration();
			int ticksPerSecond = movie.getTimeScale();
			duration = (double)ticks / ticksPerSecond;
		}catch(Exception e){ error = e; }
		if(error!=null) throw error;
		return duration;
	}		
}
