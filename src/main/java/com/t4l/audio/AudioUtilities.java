/*
 * Routes audio operations for AudioEntry objects to a stack of pluggable AudioToolkit
 * implementations. The class holds only static state: an ordered toolkit list, a sorted set of
 * readable file types and a per-entry map of the toolkit that last succeeded. Most public
 * operations first call initialize(), which loads the built-in toolkits once. They then try the
 * remembered toolkit for that entry, then walk the list from its last element to its first,
 * stopping at the first success. UnsupportedOperationException quietly moves on to the next
 * toolkit, while any other Throwable is logged and the search continues.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.SuffixFileFilter;
import com.t4l.util.Strings;

import java.io.File;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
<code>AudioUtilities</code> provides a mechanism for taking advantage of third-party toolkits providing implementations of certain audio playback and manipulation capabilities.  The following <code>AudioEntry</code> traits are currently supported by this class:

<li>Recording an <code>AudioEntry</code>.</li>
<li>Playback of an <code>AudioEntry</code> instance.</li>
<li>Stopping the playback of an <code>AudioEntry</code> instance.</li>
<li>Copying, cutting, and pasting a clip from an <code>AudioEntry</code> instance.</li>
<li>Delete audio data from an <code>AudioEntry</code> instance.</li>
<li>Get the data type of an <code>AudioEntry</code> instance.</li>
<li>Names of supported file formats for <code>AudioEntry</code> instances.</li>

@see AudioToolkit
@see AudioEntry

*/
public class AudioUtilities
{
    private final static String BUNDLE_NAME = "com.t4l.audio.resources.messages";
    public final static Strings strings = new Strings(BUNDLE_NAME);
    /**
     * Maps an AudioEntry to the toolkit whose play, stop, copyClip, cutClip or pasteClip last
     * succeeded for it, so that toolkit is asked first next time; lookups rely on AudioEntry's
     * equals and hashCode.
     */
    static private Hashtable preferredToolkits = new Hashtable();
    /**
     * Ordered toolkit stack: the last element has the highest priority, because every dispatch
     * loop counts down from size()-1 to 0.
     */
    static private Vector toolkits = new Vector();
    /**
     * Set only after both reflective loads have been attempted, so later calls to initialize()
     * return at once whether or not either toolkit loaded.
     */
    static private boolean checked = false;

    public static String KEY_AUDIO = "audio";
    public static String KEY_QUALITY = "quality";

    public static String VALUE_QUALITY_HIGH = "wav.high";
    public static String VALUE_QUALITY_MED = "wav.med";
    public static String VALUE_QUALITY_LOW = "wav.low";

    /**
     * Loads the toolkits by class name so a missing class or native library only skips that
     * toolkit. Both go through addAudioToolkit(t), which appends, so the second one loaded ends up
     * on top and is tried first.
     */
    static public void
    initialize()
    {
        if (AudioUtilities.checked) {
            return;
        }

        // QTAudioToolkit.
        try {
            Class c = Class.forName("com.t4l.audio.QTAudioToolkit");
            addAudioToolkit((AudioToolkit)c.newInstance());
            System.out.println("QTAudioToolkit added successfully.");
        } catch (Throwable thr) {
            // Toolkit unavailable; skip it.
        }

        try {
            Class c = Class.forName("com.t4l.audio.Java141Toolkit");
            addAudioToolkit((AudioToolkit)c.newInstance());
            System.out.println("Default Java AudioToolkit added successfully.");
        } catch (Throwable thr) {
            // Toolkit unavailable; skip it.
        }

        AudioUtilities.checked = true;

    }

    /**
     * Registers a toolkit at the top of the stack, so it is tried before every toolkit already
     * present.
     */
    static public void
    addAudioToolkit(AudioToolkit t) {
        addAudioToolkit(t, true);
    }

    /**
     * Sorted, duplicate-free set of lower-cased type strings from every registered toolkit, filled
     * in by addAudioToolkit and queried by supportsReadingFileType.
     */
    protected static TreeSet readableTypes = new TreeSet();

    /**
     * With addToTopOfStack false the toolkit is inserted at index 0 and becomes the last resort.
     * Its readable types are lower-cased before they go into readableTypes, so "WAV" and "wav"
     * from two toolkits become a single entry.
     */
    static public void
    addAudioToolkit(AudioToolkit t, boolean addToTopOfStack) {
        // Toolkits are tried from the end of the list backwards.
        if (addToTopOfStack) {
            AudioUtilities.toolkits.add(t);
        } else {
            AudioUtilities.toolkits.insertElementAt(t, 0);
        }

        String[] typeArray = t.getReadableFileTypes();
        for (int i=0; i<typeArray.length; i++) {
            AudioUtilities.readableTypes.add(typeArray[i].toLowerCase());
        }
    }

    /**
     * Case-insensitive exact match against the registered type strings, so the argument must equal
     * a type as a toolkit reports it and is not parsed as a path. It does not call initialize(),
     * so it sees only the toolkits registered so far. A null argument throws NullPointerException
     * at toLowerCase.
     */
    static public boolean
    supportsReadingFileType(String fileName) {
        fileName = fileName.toLowerCase();
        
        if (AudioUtilities.readableTypes.contains(fileName)) {
            return true;
        }
        
        return false;
    }

    /**
     * internalStartTime is a wall-clock time in milliseconds. Returns true when playback was
     * started or when there is nothing left to play, and false when no toolkit accepted the entry.
     */
    static public boolean
    play(AudioEntry audio, boolean playInBackground, long internalStartTime, double playUntilTime) {
        AudioUtilities.initialize();

        // Nothing left to play once the entry's end time has passed.
        double totalTime = ((double)System.currentTimeMillis()-(double)internalStartTime) / 1000.0;

        if (totalTime > (audio.getStartTime() + audio.getDuration())) {
            return true;
        }

        boolean result = false;

        // Failures of the remembered toolkit are swallowed silently and never logged; the loop
        // below may then ask that same toolkit again.
        try {
            AudioToolkit t = (AudioToolkit)AudioUtilities.preferredToolkits.get(audio);
            if (t != null) {
                // A toolkit already succeeded with this entry; try it first.
                result = t.play(audio, playInBackground, internalStartTime, playUntilTime);
                if (result) {
                    return true;
                }
            }
        } catch (Throwable e) {
            // Do nothing, continue through the method.
        }

        // Highest-priority toolkit first; the first one that returns true becomes the preferred
        // toolkit for this entry.
        for (int i=AudioUtilities.toolkits.size()-1; i>=0; i--) {
            try {
                result = ((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).play(audio, playInBackground, internalStartTime, playUntilTime);
                if (result) {
                    AudioUtilities.preferredToolkits.put(audio, AudioUtilities.toolkits.elementAt(i));
                    return true;
                }
            } catch (UnsupportedOperationException uoe) {
                // A toolkit that does not implement the operation is skipped without logging.
                continue;
            } catch (Throwable thr) {
                System.err.println(new StringBuffer("The following error occurred when the toolkit \"")
			.append(((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getClass().getName())
			.append("\" tried to play the file \"")
			.append(audio.getFile().getName())
			.append("\":")
			.toString());
                
                ErrorManager.println(thr);
            }
        }

        return false;
    }

    /**
     * Unlike readableTypes, the suffix list keeps each toolkit's original case and any duplicates,
     * in list order from bottom to top.
     */
    static public SuffixFileFilter
    getFilenameFilter() {
        AudioUtilities.initialize();
        
        Vector allTypes = new Vector();
        for (int z=0; z<AudioUtilities.toolkits.size(); z++) {
            String[] toolkitTypes = ((AudioToolkit)AudioUtilities.toolkits.get(z)).getReadableFileTypes();
            for (int i=0; i<toolkitTypes.length; i++)
                allTypes.add(toolkitTypes[i]);
        }
        
        return new SuffixFileFilter(
            (String[])allTypes.toArray(new String[allTypes.size()]),
            "Supported Audio Files"
        );
    }

    /**
     * Returns the first non-null entry from the toolkits, searched from the top, or null if every
     * toolkit returned null or failed. There is no entry yet, so the preferred-toolkit map is
     * neither read nor updated.
     */
    static public AudioEntry
    record(JFrame host) {
        AudioUtilities.initialize();

        AudioEntry result = null;
        for (int i=AudioUtilities.toolkits.size()-1; i>=0; i--) {
            try {
                result = ((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).record(host);
                if (result != null) {
                    break;
                }
            } catch (UnsupportedOperationException uoe) {
                continue;
            } catch (Throwable thr) {
                System.err.println(new StringBuffer("The following error occurred when the toolkit \"")
			.append(((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getClass().getName())
			.append("\" tried to record an audio entry.")
			.toString());
                
                ErrorManager.println(thr);
            }
        }

        return result;
    }

    /**
     * Same dispatch as play: the remembered toolkit first, then the stack from the top, and a
     * successful toolkit is remembered. Returns false if none reports success.
     */
    static public boolean
    stop(AudioEntry audio) {
        AudioUtilities.initialize();

        boolean result = false;

        try {
            AudioToolkit t = (AudioToolkit)AudioUtilities.preferredToolkits.get(audio);
            if (t != null) {
                // A toolkit already succeeded with this entry; try it first.
                result = t.stop(audio);
                if (result) {
                    return true;
                }
            }
        } catch (Throwable e) {
            // Do nothing, continue through the method.
        }

        for (int i=AudioUtilities.toolkits.size()-1; i>=0; i--) {
            try {
                result = ((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).stop(audio);
                if (result) {
                    AudioUtilities.preferredToolkits.put(audio, AudioUtilities.toolkits.elementAt(i));
                    return true;
                }
            } catch (UnsupportedOperationException uoe) {
                continue;
            } catch (Throwable thr) {
                System.err.println(new StringBuffer("The following error occurred when the toolkit \"")
			.append(((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getClass().getName())
			.append("\" tried to stop playing the file \"")
			.append(audio.getFile().getName())
			.append("\":")
			.toString());
                
                ErrorManager.println(thr);
            }
        }

        return false;
    }

    /**
     * startTime and duration are passed through unchanged; each toolkit interprets them itself. A
     * true result records that toolkit as preferred for the entry.
     */
    static public boolean
    copyClip(AudioEntry audio, double startTime, double duration) {
        AudioUtilities.initialize();

        boolean result = false;

        try {
            AudioToolkit t = (AudioToolkit)AudioUtilities.preferredToolkits.get(audio);
            if (t != null) {
                // A toolkit already succeeded with this entry; try it first.
                result = t.copyClip(audio, startTime, duration);
                if (result) {
                    return true;
                }
            }
        } catch (Throwable e) {
            // Do nothing, continue through the method.
        }

        for (int i=AudioUtilities.toolkits.size()-1; i>=0; i--) {
            try {
                result = ((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).copyClip(audio, startTime, duration);
                if (result) {
                    AudioUtilities.preferredToolkits.put(audio, AudioUtilities.toolkits.elementAt(i));
                    return true;
                }
            } catch (UnsupportedOperationException uoe) {
                continue;
            } catch (Throwable thr) {
                System.err.println(new StringBuffer("The following error occurred when the toolkit \"")
			.append(((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getClass().getName())
			.append("\" tried to copy part of the file \"")
			.append(audio.getFile().getName())
			.append("\":")
			.toString());
                
                ErrorManager.println(thr);
            }
        }

        return false;
    }
    
    /**
     * Same search and preference update as copyClip, passing the same startTime and duration.
     */
    static public boolean
    cutClip(AudioEntry audio, double startTime, double duration) {
        AudioUtilities.initialize();

        boolean result = false;

        try {
            AudioToolkit t = (AudioToolkit)AudioUtilities.preferredToolkits.get(audio);
            if (t != null) {
                // A toolkit already succeeded with this entry; try it first.
                result = t.cutClip(audio, startTime, duration);
                if (result) {
                    return true;
                }
            }
        } catch (Throwable e) {
            // Do nothing, continue through the method.
        }

        for (int i=AudioUtilities.toolkits.size()-1; i>=0; i--) {
            try {
                result = ((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).cutClip(audio, startTime, duration);
                if (result) {
                    AudioUtilities.preferredToolkits.put(audio, AudioUtilities.toolkits.elementAt(i));
                    return true;
                }
            } catch (UnsupportedOperationException uoe) {
                continue;
            } catch (Throwable thr) {
                System.err.println(new StringBuffer("The following error occurred when the toolkit \"")
			.append(((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getClass().getName())
			.append("\" tried to cut part of the file \"")
			.append(audio.getFile().getName())
			.append("\":")
			.toString());
                
                ErrorManager.println(thr);
            }
        }

        return false;
    }
    
    /**
     * Pastes at startTime through the first toolkit that reports success, remembering that toolkit
     * as preferred for the entry.
     */
    static public boolean
    pasteClip(AudioEntry audio, double startTime) {
        AudioUtilities.initialize();

        boolean result = false;

        try {
            AudioToolkit t = (AudioToolkit)AudioUtilities.preferredToolkits.get(audio);
            if (t != null) {
                // A toolkit already succeeded with this entry; try it first.
                result = t.pasteClip(audio, startTime);
                if (result) {
                    return true;
                }
            }
        } catch (Throwable e) {
            // Do nothing, continue through the method.
        }

        for (int i=AudioUtilities.toolkits.size()-1; i>=0; i--) {
            try {
                result = ((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).pasteClip(audio, startTime);
                if (result) {
                    AudioUtilities.preferredToolkits.put(audio, AudioUtilities.toolkits.elementAt(i));
                    return true;
                }
            } catch (UnsupportedOperationException uoe) {
                continue;
            } catch (Throwable thr) {
                System.err.println(new StringBuffer("The following error occurred when the toolkit \"")
			.append(((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getClass().getName())
			.append("\" tried to cut part of the file \"")
			.append(audio.getFile().getName())
			.append("\":")
			.toString());
                
                ErrorManager.println(thr);
            }
        }

        return false;
    }

    /**
     * Calls shutdown on each registered toolkit from the top of the stack down. One toolkit's
     * failure is printed and the rest are still shut down. It does not call initialize(), so
     * before any other call it does nothing.
     */
    static public void
    shutdown() {
        for (int i=AudioUtilities.toolkits.size()-1; i>=0; i--) {
            try {
                ((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).shutdown();
            } catch (Throwable thr) {
                System.err.println(new StringBuffer("The following error occurred when the toolkit \"")
			.append(((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getClass().getName())
			.append("\" tried to shutdown:")
			.toString());
                thr.printStackTrace();
            }
        }
    }

    /**
     * A positive value counts as success. Zero or a negative value from a toolkit is treated like
     * a failure and the next toolkit is asked. Returns -1 when no toolkit gives a positive
     * duration. A success here does not update the preferred-toolkit map.
     */
    static public double
    getNaturalDuration(AudioEntry audio) {
        AudioUtilities.initialize();

        double d = -1;

        try {
            AudioToolkit t = (AudioToolkit)AudioUtilities.preferredToolkits.get(audio);
            if (t != null) {
                // A toolkit already succeeded with this entry; try it first.
                d = t.getNaturalDuration(audio);
                if (d > 0) {
                    return d;
                }
            }
        } catch (Throwable e) {
            // Do nothing, continue through the method.
        }
        for (int i=AudioUtilities.toolkits.size()-1; i>=0; i--) {
            try {
                d = ((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getNaturalDuration(audio);
                if (d > 0) {
                    return d;
                }
            } catch (UnsupportedOperationException uoe) {
                continue;
            } catch (Throwable thr) {
                System.err.println(new StringBuffer("The following error occurred when the toolkit \"")
			.append(((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getClass().getName())
			.append("\" tried to play the file \"")
			.append(audio.getFile().getName())
			.append("\":")
			.toString());
                ErrorManager.println(thr);
            }
        }
        return -1;
    }

    /**
     * Returns true as soon as any toolkit deletes the range. It reads the preferred toolkit, but a
     * success here is not recorded in the map.
     */
    static public boolean
    deleteClip(AudioEntry audio, double startTime, double duration) {
        AudioUtilities.initialize();

        try {
            AudioToolkit t = (AudioToolkit)AudioUtilities.preferredToolkits.get(audio);
            if (t != null && t.deleteClip(audio, startTime, duration)) {
                return true;
            }
        } catch (Throwable e) {
            // Do nothing, continue through the method.
        }

        for (int i=AudioUtilities.toolkits.size()-1; i>=0; i--) {
            try {
                if (((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).deleteClip(audio, startTime, duration)) {
                    return true;
                }
            } catch (UnsupportedOperationException uoe) {
                continue;
            } catch (Throwable thr) {
                System.err.println(new StringBuffer("The following error occurred when the toolkit \"")
			.append(((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getClass().getName())
			.append("\" tried to delete part of the audio clip \"")
			.append(audio.getFile().getName())
			.append("\":")
			.toString());
                
                ErrorManager.println(thr);
            }
        }

        return false;
    }

    /**
     * Always passes -1L to the toolkits as the internal start time. Returns nothing, so a caller
     * cannot tell whether any toolkit played the clip; if all fail or decline, the method just
     * returns after logging.
     */
    static public void
    playClip(AudioEntry audio, double startTime, double scheduleStart, double scheduleStop, float rate, ChangeListener stopListener) {
        AudioUtilities.initialize();

        try {
            AudioToolkit t = (AudioToolkit)AudioUtilities.preferredToolkits.get(audio);
            if (t != null) {
                // A toolkit already succeeded with this entry; try it first.
                if (t.playClip(audio, -1L, startTime, scheduleStart, scheduleStop, rate, stopListener)) {
                    return;
                }
            }
        } catch (Throwable e) {
            // Do nothing, continue through the method.
        }

        for (int i=AudioUtilities.toolkits.size()-1; i>=0; i--) {
            try {
                if (((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).playClip(audio, -1L, startTime, scheduleStart, scheduleStop, rate, stopListener)) {
                    return;
                }
            } catch (UnsupportedOperationException uoe) {
                continue;
            } catch (Throwable thr) {
                System.err.println(new StringBuffer("The following error occurred when the toolkit \"")
			.append(((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getClass().getName())
			.append("\" tried to delete part of the audio clip \"")
			.append(audio.getFile().getName())
			.append("\":")
			.toString());
                
                ErrorManager.println(thr);
            }
        }
    }

    /**
     * A null result means the toolkit could not tell the type, so the next one is asked. "unknown"
     * is returned when none could, so this method never returns null.
     */
    static public String
    getDataType(AudioEntry audio) {
        AudioUtilities.initialize();

        try {
            AudioToolkit t = (AudioToolkit)AudioUtilities.preferredToolkits.get(audio);
            if (t != null) {
                // A toolkit already succeeded with this entry; try it first.
                String type = t.getDataType(audio);
                if (type != null) {
                    return type;
                }
            }
        } catch (Throwable e) {
            // Do nothing, continue through the method.
        }

        for (int i=AudioUtilities.toolkits.size()-1; i>=0; i--) {
            try {
                String type = ((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getDataType(audio);
                if (type != null) {
                    return type;
                }
            } catch (UnsupportedOperationException uoe) {
                continue;
            } catch (Throwable thr) {
                System.err.println(new StringBuffer("The following error occurred when the toolkit \"")
			.append(((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getClass().getName())
			.append("\" tried to get the data type of \"")
			.append(audio.getFile().getName())
			.append("\":")
			.toString());
                
                ErrorManager.println(thr);
            }
        }
        return "unknown";
    }

    /**
     * Lets each toolkit, from the top, try to build an entry from the file and tag; the first
     * non-null result wins. The preferred-toolkit map is not touched because the entry is new.
     * When every toolkit declines or fails, a message is printed and null is returned.
     */
    static public AudioEntry
    createAudioEntry(File specifiedVMFile, String vmSaveTag) {
        AudioUtilities.initialize();

        for (int i=AudioUtilities.toolkits.size()-1; i>=0; i--) {
            try {
                AudioEntry result = ((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).createAudioEntry(specifiedVMFile, vmSaveTag);
                if (result != null) {
                    return result;
                }
            } catch (UnsupportedOperationException uoe) {
                continue;
            } catch (Throwable thr) {
                System.err.println(new StringBuffer("The following error occurred when the toolkit \"")
			.append(((AudioToolkit)AudioUtilities.toolkits.elementAt(i)).getClass().getName())
			.append("\" tried to create an AudioEntry from \"")
			.append(specifiedVMFile.getName())
			.append("\":")
			.toString());
                
                ErrorManager.println(thr);
            }
        }
        System.err.println(new StringBuffer("No audioToolkits could read the file \"")
		.append(specifiedVMFile.getName())
		.append("\"")
		.toString());
        
        return null;
    }
}
