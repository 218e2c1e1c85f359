package com.obberex.audio;

import com.t4l.error.ErrorManager;

import java.io.File;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**This class has a collection
 * AudioToolkits that it can interact with to play sounds.  When a playback method
 *  is invoked, the audioToolkits will be checked in <b>reverse</b> order until
 *  one of them is able to load the audio file.
 *
 */
public class AudioUtilities {

	private static Hashtable preferredToolkits=new Hashtable();
	private static Vector toolkits=new Vector();  //these will be checked in reverse order to find one that can play a sound
	private static boolean checked=false;
        /**This method checks for default AudioToolkits.  In particular it checks for
         * a toolkit that uses quicktime.
         */
        public static void initialize() {
		// Runs only once. Because checked is set only after both probes finish, a concurrent call
		// can still enter before it is set.
		if(checked) return;
		try {
			// The class is loaded reflectively so this file compiles and runs without that toolkit
			// present. Any failure, including missing native libraries, is ignored.
			Class toolkitClass=Class.forName("com.obberex.audio.QTAudioToolkit");
			addAudioToolkit((AudioToolkit)toolkitClass.newInstance());
			System.out.println("QTAudioToolkit added successfully.");
		} catch(Throwable t) {
		}
		try {
			// Added after the QuickTime toolkit, so it lands on top of the stack and is asked
			// before it.
			Class toolkitClass=Class.forName("com.obberex.audio.Java141Toolkit");
			addAudioToolkit((AudioToolkit)toolkitClass.newInstance());
			System.out.println("Default Java AudioToolkit added successfully.");
		} catch(Throwable t) {
		}
		checked=true;
	}

	/**Adds an AudioToolkit to the top of the list.
	 */
	public static void addAudioToolkit(AudioToolkit i) {
		addAudioToolkit(i,true);
	}
	protected static TreeSet readableTypes=new TreeSet();
	/**Adds an AudioToolkit to the list.
	 * @param addToTopOfStack if true then this toolkit will be given the highest priority;
	 * 	thus it will be asked first when the system needs to play an AudioEntry.
	 */
	public static void addAudioToolkit(AudioToolkit i,boolean addToTopOfStack) {
		if(addToTopOfStack) {
			// "Top of stack" is the end of the vector, which is why every lookup loop runs from
			// size()-1 down to 0.
			toolkits.add(i);
		} else {
			// Index 0 holds the lowest priority; this toolkit is asked last.
			toolkits.insertElementAt(i,0);
		}
		// The file types are merged into one shared set. Removing a toolkit could not remove its
		// types, because types that several toolkits share are stored only once.
		String[] t=i.getReadableFileTypes();
		for(int a=0;a<t.length;a++) {
			// Types are stored lower-cased so that supportsReadingFileType can compare without
			// regard to case.
			readableTypes.add(t[a].toLowerCase());
		}
	}
	public static boolean supportsReadingFileType(String type) {
		// The parameter must not be null. It is lower-cased to match the stored form.
		type=type.toLowerCase();
		if(readableTypes.contains(type)) {
			return true;
		} else {
			return false;
		}
	}
	/**This method plays an audioEntry.  The AudioEntry method should attempt to play the audio tagetted by the information loaded from the AudioEntry's constructor, which is normally invoked when the AudioEntry is first created.
	 */
	public static boolean play(AudioEntry audio,boolean block,long start,double duration) {
		initialize();
		// Returns true without asking any toolkit once the wall-clock seconds elapsed since start
		// exceed the entry's startTime plus its duration. For example, with start 10 seconds ago,
		// startTime 2.0 and a duration of 5.0, 10 > 7, so playback counts as finished.
		if((System.currentTimeMillis()-start)/1000.0>audio.startTime+audio.getDuration()) return true;
		boolean success=false;
		try {
			// The toolkit that last succeeded for this entry is asked first. Any exception it
			// throws is swallowed silently, and the full reverse scan below runs as the fallback.
			AudioToolkit t=(AudioToolkit)preferredToolkits.get(audio);
			if(t!=null) {
				success=t.play(audio,block,start,duration);
				if(success) return true;
			}
		} catch(Throwable t) {
		}
		// Iterates from the end of the vector because the end is the top of the stack, where
		// addAudioToolkit(i) puts new toolkits.
		for(int a=toolkits.size()-1;a>=0;a--) {
			try {
				success=((AudioToolkit)toolkits.elementAt(a)).play(audio,block,start,duration);
				if(success) {
					// Records the toolkit that played this entry so later play, stop, copy, cut,
					// paste, duration, delete, playClip and getDataType calls try it first. The
					// key is the AudioEntry itself, so the lookup depends on its equals and
					// hashCode.
					preferredToolkits.put(audio,toolkits.elementAt(a));
					return true;
				}
			} catch(UnsupportedOperationException e) {
				//no big deal; just continue
			} catch(Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(a).getClass().getName()+"\" tried to play the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return false;
	}


	public static void setVolume(float volume) {
		// Every toolkit receives the volume, not just the first one that accepts it.
		for(int a=0;a<toolkits.size();a++) {
			try {
				((AudioToolkit)toolkits.elementAt(a)).setVolume(volume);
			} catch(UnsupportedOperationException e) {
				//no big deal; just continue
			} catch(Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(a).getClass().getName()+"\" tried to set the volume to "+(volume*100)+"%.");
				ErrorManager.println(t);
			}
		}
	}

	/**
	 * The first toolkit, in priority order, that returns a non-null entry wins. Returns null if
	 * none does.
	 */
	public static AudioEntry record(JFrame host) {
		initialize();
		for(int a=toolkits.size()-1;a>=0;a--) {
			try {
				AudioEntry entry=((AudioToolkit)toolkits.elementAt(a)).record(host);
				if(entry!=null) return entry;
			} catch(UnsupportedOperationException e) {
				//no big deal; just continue
			} catch(Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(a).getClass().getName()+"\" tried to record an audio entry.");
				ErrorManager.println(t);
			}
		}
		return null;
		
	}
        /**Attempts to stop the playback of the object.
         */
        public static boolean stop(AudioEntry audio) {
		initialize();
		boolean success=false;
		try {
			AudioToolkit t=(AudioToolkit)preferredToolkits.get(audio);
			if(t!=null) {
				success=t.stop(audio);
				if(success) return true;
			}
		} catch(Throwable t) {
		}
		for(int a=toolkits.size()-1;a>=0;a--) {
			try {
				success=((AudioToolkit)toolkits.elementAt(a)).stop(audio);
				if(success) {
					preferredToolkits.put(audio,toolkits.elementAt(a));
					return true;
				}
			} catch(UnsupportedOperationException e) {
				//no big deal; just continue
			} catch(Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(a).getClass().getName()+"\" tried to stop playing the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return false;
	}

	
	public static boolean copyClip(AudioEntry audio,double startTime,double duration) {
		initialize();
		boolean success=false;
		try {
			AudioToolkit t=(AudioToolkit)preferredToolkits.get(audio);
			if(t!=null) {
				success=t.copyClip(audio,startTime,duration);
				if(success) return true;
			}
		} catch(Throwable t) {
		}
		for(int a=toolkits.size()-1;a>=0;a--) {
			try {
				success=((AudioToolkit)toolkits.elementAt(a)).copyClip(audio,startTime,duration);
				if(success) {
					preferredToolkits.put(audio,toolkits.elementAt(a));
					return true;
				}
			} catch(UnsupportedOperationException e) {
				//no big deal; just continue
			} catch(Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(a).getClass().getName()+"\" tried to copy part of the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return false;
	}

	public static boolean cutClip(AudioEntry audio,double startTime,double duration) {
		initialize();
		boolean success=false;
		try {
			AudioToolkit t=(AudioToolkit)preferredToolkits.get(audio);
			if(t!=null) {
				success=t.cutClip(audio,startTime,duration);
				if(success) return true;
			}
		} catch(Throwable t) {
		}
		for(int a=toolkits.size()-1;a>=0;a--) {
			try {
				success=((AudioToolkit)toolkits.elementAt(a)).cutClip(audio,startTime,duration);
				if(success) {
					preferredToolkits.put(audio,toolkits.elementAt(a));
					return true;
				}
			} catch(UnsupportedOperationException e) {
				//no big deal; just continue
			} catch(Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(a).getClass().getName()+"\" tried to cut part of the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return false;
	}
	
	public static boolean pasteClip(AudioEntry audio,double insertionPoint) {
		initialize();
		boolean success=false;
		try {
			AudioToolkit t=(AudioToolkit)preferredToolkits.get(audio);
			if(t!=null) {
				success=t.pasteClip(audio,insertionPoint);
				if(success) return true;
			}
		} catch(Throwable t) {
		}
		for(int a=toolkits.size()-1;a>=0;a--) {
			try {
				success=((AudioToolkit)toolkits.elementAt(a)).pasteClip(audio,insertionPoint);
				if(success) {
					preferredToolkits.put(audio,toolkits.elementAt(a));
					return true;
				}
			} catch(UnsupportedOperationException e) {
				//no big deal; just continue
			} catch(Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(a).getClass().getName()+"\" tried to cut part of the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return false;
	}
	/**This method allows AudioToolkits to perform any necessary shutdown
	 * procedures they might have, like closing resources or disposing of anything.
	 */
	public static void shutdown() {
		// Every toolkit is shut down, even when an earlier one throws.
		for(int a=toolkits.size()-1;a>=0;a--) {
			try {
				((AudioToolkit)toolkits.elementAt(a)).shutdown();
			} catch(Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(a).getClass().getName()+"\" tried to shutdown:");
				t.printStackTrace();
			}
		}
	}
	public static double getNaturalDuration(AudioEntry audio) {
		initialize();
		// A result of -1 means no toolkit reported a positive duration. Zero is treated as failure
		// too. Unlike play, a success here does not update the preferred toolkit.
		double d=-1;
		try {
			AudioToolkit t=(AudioToolkit)preferredToolkits.get(audio);
			if(t!=null) {
				d=t.getNaturalDuration(audio);
				if(d>0) return d;
			}
		} catch(Throwable t) {
		}
		for(int a=toolkits.size()-1;a>=0;a--) {
			try {
				d=((AudioToolkit)toolkits.elementAt(a)).getNaturalDuration(audio);
				if(d>0) return d;
			} catch(UnsupportedOperationException e) {
				//no big deal; just continue
			} catch(Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(a).getClass().getName()+"\" tried to play the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return -1;
	}
	/**
	 * Unlike play, a success here does not update the preferred toolkit.
	 */
	public static boolean deleteClip(AudioEntry audio,double startTime,double duration) {
		initialize();
		try {
			AudioToolkit t=(AudioToolkit)preferredToolkits.get(audio);
			if(t!=null) {
				if(t.deleteClip(audio,startTime,duration)) return true;
			}
		} catch(Throwable t) {
		}
		for(int a=toolkits.size()-1;a>=0;a--) {
			try {
				if(((AudioToolkit)toolkits.elementAt(a)).deleteClip(audio,startTime,duration)) return true;
			} catch(UnsupportedOperationException e) {
				//no big deal; just continue
			} catch(Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(a).getClass().getName()+"\" tried to delete part of the audio clip \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return false;
	}
        public static void playClip(AudioEntry audio,double startTime,double intervalStart,double intervalStop,float rate,ChangeListener listener) {
		initialize();
		try {
			AudioToolkit t=(AudioToolkit)preferredToolkits.get(audio);
			if(t!=null) {
                                // The -1 is passed as the second argument to every toolkit's
                                // playClip. The method returns as soon as one toolkit reports
                                // success.
                                if(t.playClip(audio,-1,startTime,intervalStart,intervalStop,rate,listener)) return;
			}
		} catch(Throwable t) {
		}
		for(int a=toolkits.size()-1;a>=0;a--) {
			try {
                                if(((AudioToolkit)toolkits.elementAt(a)).playClip(audio,-1,startTime,intervalStart,intervalStop,rate,listener)) return;
			} catch(UnsupportedOperationException e) {
				//no big deal; just continue
			} catch(Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(a).getClass().getName()+"\" tried to delete part of the audio clip \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
	}
        public static String getDataType(AudioEntry audio) {
		initialize();
		try {
			AudioToolkit t=(AudioToolkit)preferredToolkits.get(audio);
			if(t!=null) {
				String s=t.getDataType(audio);
				if(s!=null) return s;
			}
		} catch(Throwable t) {
		}
		for(int a=toolkits.size()-1;a>=0;a--) {
			try {
				String type=((AudioToolkit)toolkits.elementAt(a)).getDataType(audio);
				if(type!=null) {
					return type;
				}
			} catch(UnsupportedOperationException e) {
				//no big deal; just continue
			} catch(Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(a).getClass().getName()+"\" tried to get the data type of \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		// Returns "unknown" rather than null when no toolkit recognises the entry.
		return "unknown";
	}
        /**
         * Returns null and logs a message if no toolkit can create an entry from the file.
         */
        public static AudioEntry createAudioEntry(File file,String name) {
		initialize();
		for(int a=toolkits.size()-1;a>=0;a--) {
			try {
				AudioEntry entry=((AudioToolkit)toolkits.elementAt(a)).createAudioEntry(file,name);
				if(entry!=null) return entry;
			} catch(UnsupportedOperationException e) {
				//no big deal; just continue
			} catch(Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(a).getClass().getName()+"\" tried to create an AudioEntry from \""+file.getName()+"\":");
				ErrorManager.println(t);
			}
		}
		System.err.println("No audioToolkits could read the file \""+file.getName()+"\"");
		return null;
        }
}
