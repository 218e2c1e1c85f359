package com.t4l.spell;

import com.swabunga.spell.engine.SpellDictionaryASpell;
import com.t4l.util.DiskHashMap;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A spelling dictionary that keeps its word lists on disk instead of in memory. Words are
 * grouped by their phonetic code, as in the map of a SpellDictionaryHashMap, and each group is
 * stored in a DiskHashMap.
 */
public class SpellDictionaryDiskBased extends SpellDictionaryASpell {
	DiskHashMap dictionary = new DiskHashMap();

	/**
	 * Copies the given dictionary to disk.
	 * 
	 * @param mainDictionary maps each phonetic code to a List of the words with that code.
	 */
	public SpellDictionaryDiskBased(Map mainDictionary) throws IOException {
		// There is no word file. The words come from mainDictionary.
		super((File) null);
		Iterator i = mainDictionary.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			// Each list is copied into a Vector, the type that addWord and getWords cast back to.
			dictionary.put(e.getKey(), new Vector((List) e.getValue()));
		}
	}

	public void addWord(String word) {
		String code = getCode(word);
		Vector v = (Vector) dictionary.get(code);
		if (v == null) v = new Vector();
		// A duplicate word is ignored and leaves the map unchanged.
		if (v.contains(word)) return;
		v.addElement(word);
		// The vector is put back after every change, as for a new code, so the map holds the
		// longer list.
		dictionary.put(code, v);
	}

	protected List getWords(String phoneticCode) {
		Vector v = (Vector) dictionary.get(phoneticCode);
		// An unknown code gives an empty list, never null.
		if (v == null) return new Vector();
		return v;
	}
}
