package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/** This class manages the transition plug-ins and passes calls
 *  on to the plug-in that supports a given transition.
 */
public class TransitionManager {
	
	/**
	 * Shared string table loaded from the "com/t4l/transition/Transitions" resource base name;
	 * nothing in this class reads it.
	 */
	public static Strings strings = new Strings("com/t4l/transition/Transitions");
	
	/** Hashtable to hold all transition renderers stored by name.
	 */
	static Hashtable map = new Hashtable();
	
	/** Has basic transitions been populated?
	 */
	private static boolean added = false;
	
	/** Used by the loadClasses method.  Loading classes that won't
	 * load can take a while if we are continuously re-examining the
	 * classes that won't load.  We maintain a list of previously
	 * examined classes to make sure we don't do that.
	 */ 
	private static Vector previouslyTriedClasses;
	
	/** Initialize this class
	 */
	static {
		// initialize() runs before the field initializers that follow this block, and afterwards
		// added is reset to false, so the next explicit initialize() call registers every renderer
		// a second time. addTransitionRenderer keeps the first renderer for a name, so those
		// duplicates never replace the entries.
		initialize();
		added = false;
	}
	
	/** Used to lock the paint methods.  This is done to make sure only
	 *  one transition call is handled at a time.
	 */
	private static Object transitionLock = new Object();
	
	// Requires: nothing
	// Results:  1) Returns a list of all transitions of any speed.
	public static String[] getNames(boolean includeRandomTransition) {
		// Index 0 keeps Java's default of 0, which equals FAST, so this asks for all three speeds.
		int[] speeds = new int[3];
		speeds[1] = TransitionRenderer.MEDIUM;
		speeds[2] = TransitionRenderer.SLOW;
		return getNames(includeRandomTransition, true, speeds);
	}
	
	// Requires: nothing
	// Results:  1) Returns a list of all transitions supported within
	//              the provided parameters
	public static String[] getNames(boolean includeRandomTransitions, boolean includeRasterTransitions, int[] speeds) {
		// Copying the keys into a TreeSet returns names in their natural String order, independent
		// of Hashtable ordering.
		TreeSet keys = new TreeSet(map.keySet());
		Iterator i = keys.iterator();
		Vector v = new Vector();
		
		while(i.hasNext()) {
			String k = (String)i.next();
			TransitionRenderer renderer = (TransitionRenderer)map.get(k);
			String[] names = renderer.getNames(includeRasterTransitions);
			for(int j = 0; j < names.length; j++) {
				// Only a name the renderer still reports for this raster flag is listed, and only
				// if it matches its key ignoring case. The map key, not the renderer's spelling,
				// is what gets returned.
				if(names[j].equalsIgnoreCase(k)) {
					// Options are passed as null, so speed is judged on the renderer's default for
					// the name.
					int estimatedPerformance = renderer.getEstimatedPerformance(k, null);
					boolean included = false;
					for(int a = 0; a < speeds.length; a++) {
						if(speeds[a] == estimatedPerformance) {
							if(includeRandomTransitions == false) {
								// The exact class is compared, so a subclass of RandomTransition
								// still counts as non-random here.
								if(renderer.getClass().equals(RandomTransition.class) == false) {
									included = true;
								}
							} else {
								included = true;
							}
						}
					}
					if(included) v.add(k);
				}
			}
		}
		
		return (String[])v.toArray(new String[v.size()]);
	}
	
	/** Internal method to add the basic transitions to the list of transitions
	 *  that are known by this class.
	 */
	public static void initialize() {
		// Guarded by the flag so repeated calls from getOptions do not re-register renderers once
		// the flag stays true.
		if(added == false) {
			added = true;
			try {
				// Failures here are swallowed silently, unlike the renderers below, whose errors
				// are logged.
				addTransitionRenderer(new BasicTransitions());
			} catch (Throwable t) {}
			
			try {
				addTransitionRenderer(new DefaultTransitions());
			} catch(Throwable t) { ErrorManager.println(t); }
			
			try {
				addTransitionRenderer(new TiledShapeTransitions());
			} catch(Throwable t) { ErrorManager.println(t); }
			
			try {
				addTransitionRenderer(new BarsTransitions());
			} catch(Throwable t) { ErrorManager.println(t); }
			
			try {
				addTransitionRenderer(new RandomTransition());
			} catch(Throwable t) { ErrorManager.println(t); }
			
			try {
				addTransitionRenderer(new PanningTransitions());
			} catch(Throwable t) { ErrorManager.println(t); }
		}
	}
	
	// Requires: nothing
	// Results:  1) The transition renderer is added to the array of
	//              transition plug ins.
	public static void addTransitionRenderer(TransitionRenderer r) {
		// If getNames throws, the renderer is registered under no name at all.
		String[] names = new String[0];
		try {
			names = r.getNames(true);
		} catch(Throwable t) {
			System.err.println("An error occurred while getting the names of the supported transitions:");
			ErrorManager.println(t);
		}
		for(int a = 0; a < names.length; a++) {
			// First registration wins: a later renderer claiming an existing name is ignored for
			// that name.
			if(map.containsKey(names[a]) == false) {
				map.put(names[a], r);
			}
		}
	}
	
	// Requires: nothing
	// Results:  1) Loads and adds the classes that implement the TransitionRenderer interface.
	public static void loadClasses(Class[] c) {
		// With an empty array before any non-empty call, the vector stays null but the loop body
		// never runs, so no null access happens.
		if(previouslyTriedClasses == null && c.length > 0) {
			previouslyTriedClasses = new Vector();
		}
		for(int a = 0; a < c.length; a++) {
			// Each class is attempted once per JVM, even if its earlier instantiation failed.
			if(previouslyTriedClasses.contains(c[a]) == false) {
				previouslyTriedClasses.add(c[a]);
				try {
					// Classes that do not implement TransitionRenderer, or lack a public
					// no-argument constructor, fail the cast or newInstance and are skipped
					// without logging.
					addTransitionRenderer((TransitionRenderer)c[a].newInstance());
				} catch(Throwable t) {}
			}
		}
	}
	
	// Requires:
	// Results: 1) Returns the options for the given transition.
	public static String[] getOptions(String type) {
		if(type == null) throw new NullPointerException("No transition name was provided.");
		// Ensures the built-in renderers are present before lookup, unlike the paint and prepare
		// methods, which do not call it.
		initialize();
		TransitionRenderer r = (TransitionRenderer)map.get(type);
		if(r == null) throw new RuntimeException("No TransitionRenderer was found that supported \""+type+"\".");
		String[] options = new String[0];
		try {
			// On failure the caller gets an empty array rather than an exception.
			options = r.getOptions(type);
		} catch(Throwable t) {
			System.err.println("An error occurred while getting the options for the transition \""+type+"\"");
			ErrorManager.println(t);
		}
		return options;
	}
	
	/** The renderer registered for type, or null; the Hashtable refuses a null key, so no type finds none. */
	private static TransitionRenderer getRenderer(String type) {
		return type == null ? null : (TransitionRenderer)map.get(type);
	}

	// Requires: nothing
	// Results: 1) The plug-in responsible for *type* is called
	//             to paint the transition.
	public static Rectangle paintTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String type, String options, float percent, boolean forceDraw) {
		TransitionRenderer r = getRenderer(type);
		if(r == null) {
			// Since r is null on this path, this always returns null; the throw below is never
			// reached, so an unknown type yields null.
			if(r == null || r.equals("")) return null;
			throw new NullPointerException("Didn't retrieve a plug-in to render the \""+type+"\" transition.");
		}
		
		Throwable error = null;
		Rectangle returnValue = null;
		
		try {
			// All renderer calls share one lock, so at most one paint, prepare, finish or opacity
			// query runs at a time across every renderer.
			synchronized(transitionLock) {
				returnValue = r.paintTransition(g, img1, img2, type, options, percent, forceDraw);
			}
		} catch(Throwable t) {
			error = t;
		}
		if(error != null) {
			// Unchecked exceptions and errors propagate unchanged; only checked throwables are
			// logged and wrapped.
			if(error instanceof java.lang.RuntimeException) throw (RuntimeException)error;
			if(error instanceof java.lang.Error) throw (Error)error;
			
			System.err.println("The following error occurred while trying to paint the transition \""+type+" "+options+"\":");
			ErrorManager.println(error);
			throw new RuntimeException("An error occurred while trying to paint the transition \""+type+" "+options+"\".  See the error log for details.");
		}
		return returnValue;
	}
	
	// Requires: nothing
	// Results: 1) The plug-in responsible for *type* is called
	//             to paint the transition.
	public static Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2, String type, String options, float percent, boolean forceDraw) {
		TransitionRenderer r = getRenderer(type);
		if(r == null) {
			// As in the BufferedImage overload, an unknown type always returns null here.
			if(r == null || r.equals("")) return null;
			throw new NullPointerException("Didn't retrieve a plug-in to render the \""+type+"\" transition.");
		}
		
		Throwable error = null;
		Rectangle returnValue = null;
		
		try {
			synchronized(transitionLock) {
				returnValue = r.paintTransition(g, img1, img2, type, options, percent, forceDraw);
			}
		} catch(Throwable t) {
			error = t;
		}
		if(error != null) {
			if(error instanceof java.lang.RuntimeException) throw (RuntimeException)error;
			if(error instanceof java.lang.Error) throw (Error)error;
			
			System.err.println("The following error occurred while trying to paint the transition \""+type+" "+options+"\":");
			ErrorManager.println(error);
			throw new RuntimeException("An error occurred while trying to paint the transition \""+type+" "+options+"\".  See the error log for details.");
		}
		return returnValue;
	}
	
	// Requires: nothing
	// Results: 1) prepares the plug-in responsible for *type* to paint the transition.
	public static void prepareTransition(String type, String options, Dimension d) {
		TransitionRenderer r = getRenderer(type);
		if(r == null) {
			// A null or empty type is a quiet no-op; any other unknown name throws.
			if(type == null || type.equals("")) return;
			throw new NullPointerException("Didn't retrieve a plug-in to render the \""+type+"\" transition.");
		}
		
		Throwable error = null;
		
		try {
			synchronized(transitionLock) {
				r.prepareTransition(type, options, d);
			}
		} catch(Throwable t) {
			error = t;
		}
		if(error != null) {
			if(error instanceof java.lang.RuntimeException) throw (RuntimeException)error;
			if(error instanceof java.lang.Error) throw (Error)error;
			
			System.err.println("The following error occurred while trying to paint the transition \""+type+" "+options+"\":");
			ErrorManager.println(error);
			throw new RuntimeException("An error occurred while trying to paint the transition \""+type+" "+options+"\".  See the error log for details.");
		}
	}
	
	// Requires: nothing
	// Results: 1) tells the plug-in responsible for *type* that
	//             the transition is finished.
	public static void finishedTransition(String type, String options, Dimension d) {
		TransitionRenderer r = getRenderer(type);
		if(r == null) {
			// A null or empty type is a quiet no-op; any other unknown name throws.
			if(type == null || type.equals("")) return;
			throw new NullPointerException("Didn't retrieve a plug-in to render the \""+type+"\" transition.");
		}
		
		Throwable error = null;
		
		try {
			synchronized(transitionLock) {
				r.finishedTransition(type, options, d);
			}
		} catch(Throwable t) {
			error = t;
		}
		if(error != null) {
			if(error instanceof java.lang.RuntimeException) throw (RuntimeException)error;
			if(error instanceof java.lang.Error) throw (Error)error;
			
			System.err.println("The following error occurred while trying to paint the transition \""+type+" "+options+"\":");
			ErrorManager.println(error);
			throw new RuntimeException("An error occurred while trying to paint the transition \""+type+" "+options+"\".  See the error log for details.");
		}
	}
	
	
	// Requires: nothing
	// Results:  1) Returns whether or not the given transition is opaque.
	public static boolean isOpaque(String type, String options) {
		TransitionRenderer r = getRenderer(type);
		if(r == null) {
			// A null or empty type reports not opaque; any other unknown name throws.
			if(type == null || type.equals("")) return false;
			throw new NullPointerException("Didn't retrieve a plug-in to render the \""+type+"\" transition.");
		}
		
		Throwable error = null;
		boolean returnValue = false;
		
		try {
			synchronized(transitionLock) {
				returnValue = r.isOpaque(type, options);
			}
		} catch(Throwable t) {
			error = t;
		}
		if(error != null) {
			if(error instanceof java.lang.RuntimeException) throw (RuntimeException)error;
			if(error instanceof java.lang.Error) throw (Error)error;
			
			// The logged text says "paint" even though this is an opacity query.
			System.err.println("The following error occurred while trying to paint the transition \""+type+" "+options+"\":");
			ErrorManager.println(error);
			throw new RuntimeException("An error occurred while trying to paint the transition \""+type+" "+options+"\".  See the error log for details.");
		}
		return returnValue;
	}
}
