/*
 * Keeps one static table from effect name to the renderer that draws it, filled once by a static
 * initializer with two built-in renderers, and forwards option queries and painting to the
 * renderer registered for a name. Renderer errors are written to the error log, and painting also
 * rethrows them.
 */
package com.t4l.text.effects;

import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.TreeSet;

/**
 * Used to paint built-in and user-defined text effects.
 */
public class TextEffectManager {
	
	/**
	 * Must stay above the static block, because the renderers built there read this field in their
	 * own field initializers.
	 */
	public static Strings strings = new Strings("com/t4l/text/effects/TextEffects");
	
	static Hashtable map = new Hashtable();
	
	static {
		initialize();
	}
	
	public static String[] getNames() {
		// Copying the keys into a TreeSet returns the names sorted.
		TreeSet ts = new TreeSet(map.keySet());
		return (String[])ts.toArray(new String[ts.size()]);
	}
	
	private static boolean added = false;
	
	public static void initialize() {
		if (!added) {
			added = true;
			
			addTextEffectRenderer( new BasicTextEffects() );
			addTextEffectRenderer( new TextEffects() );
		}
	}
	
	public static void addTextEffectRenderer(TextEffectRenderer r){
		String[] names = new String[0];
		try {
		    names = r.getNames();
		} catch(Throwable t) {
			System.err.println("An error occurred while getting " +
							   "the names of the supported text effects:");
			ErrorManager.println(t);
		}
		for (int i=0;i<names.length;i++) {
			// A name already claimed keeps its first renderer, so BasicTextEffects wins over
			// TextEffects for any shared name.
			if (!map.containsKey(names[i])) {
				map.put(names[i], r);
			}
		}
	}
	
	public static String[] getOptions(String type) {
		TextEffectRenderer r = (TextEffectRenderer)map.get(type);
		String[] options = new String[0];
		try {
		    // An unregistered type gives a null renderer; the resulting exception is logged and
		    // the empty array is returned.
		    options = r.getOptions(type);
		} catch(Throwable t) {
			System.err.println("An error occurred while getting the options " +
							   "for the text effect \""+
							   type+"\"");
			ErrorManager.println(t);
		}
		return options;
	}
	
	public static void paintTextEffect(Graphics2D g, VisualTextBox textBox, String type, String options, float time) {
		TextEffectRenderer r = (TextEffectRenderer)map.get(type);
		
		// Empty text returns before any renderer is called.
		if (textBox.getTextLength() == 0) {
			return;
		}
		
		Throwable thr = null;
		
		try {
			r.paintTextEffect(g, textBox, type, options, time);
		} catch(Throwable t) {
			thr = t;
		}
		
		if (thr != null) {
			// Unchecked throwables propagate unchanged; only checked ones are logged and then
			// wrapped in a RuntimeException.
			if (thr instanceof RuntimeException) {
				throw (RuntimeException)thr;
			} else if (thr instanceof Error) {
				throw (Error)thr;
			}
			System.err.println("The following error occurred while trying to " +
							   "paint the text effect \""+type+" "+options+"\":");
			ErrorManager.println(thr);
			throw new RuntimeException("An error occurred whiel trying to paint the text effect \""+
								  type + " "+options +"\".  See the error log for details.");
		}
	}
	
}
