package com.t4l.translate;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the properties of a set of bundles in every language.
 * <P>Each key maps to a Hashtable that holds the bundle's base name (BASENAME_KEY),
 * the property's name (NAME_KEY), its text in the default bundle (ORIGINAL_KEY),
 * its comment (COMMENT_KEY) and its text in each language, under the language
 * code (for example "fr" or "pt_BR").
 * 
 */
public class PropertiesManager extends Hashtable {
	/** The language of the bundles without a language suffix. */
	public static final String DEFAULT_LANGUAGE = "default";
	
	/** The base name of the bundle, such as "com/t4l/Strings". */
	public static final String BASENAME_KEY = "basename";
	/** The comment written before the property in the default bundle. */
	public static final String COMMENT_KEY = "comment";
	/** The name of the property. */
	public static final String NAME_KEY = "name";
	/** The text of the property in the default bundle. */
	public static final String ORIGINAL_KEY = "original";
	
	/**
	 * The language codes seen so far, without duplicates and kept sorted.
	 */
	Vector languages = new Vector();
	
	/**
	 * Adds a property.
	 * @param key the key of the property
	 * @param entry the Hashtable of the property
	 */
	public void addEntry(Object key, Hashtable entry) {
		// An entry under a key that is already present replaces the earlier one.
		put(key, entry);
	}
	
	/**
	 * Adds a language, if it is not already available.
	 * @param language a language code such as "fr" or "pt_BR"
	 */
	public void addLanguage(String language) {
		if(!languages.contains(language)) {
			languages.add(language);
			// This sorts after every addition, so the list is always in order when it is read.
			Collections.sort(languages);
		}
	}
	
	/**
	 * @return the codes of the languages, sorted
	 */
	public Vector getAvailableLanguages() {
		// This returns the list itself, not a copy, so changing it changes this manager.
		return languages;
	}
}
