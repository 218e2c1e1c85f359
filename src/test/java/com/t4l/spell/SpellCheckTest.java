package com.t4l.spell;

import static org.junit.Assert.*;

import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

public class SpellCheckTest {

	/** The shipped dictionary loads, flags the misspelt words and suggests the right ones. */
	@Test
	public void misspeltWordsGetSuggestions() throws Exception {
		// the program finds its Dictionaries folder beside itself; here that is the resource folder
		File dictionaries = new File(SpellCheck.class.getResource("/Dictionaries/en_US.dic").toURI()).getParentFile();
		// user.dir points at the folder holding Dictionaries only during initialize; finally
		// restores it even if initialize throws.
		String dir = System.getProperty("user.dir");
		System.setProperty("user.dir", dictionaries.getParent());
		try {
			SpellCheck.initialize(false);
		} finally {
			System.setProperty("user.dir", dir);
		}
		assertTrue(SpellCheck.isActive());
		assertTrue(SpellCheck.dict.isCorrect("animation"));
		assertFalse(SpellCheck.dict.isCorrect("animashun"));

		// A Vector keeps the flagged words in the order they appear in the text.
		final Vector flagged = new Vector();
		SpellChecker checker = new SpellChecker(SpellCheck.dict);
		checker.addSpellCheckListener(new SpellCheckListener() {
			public void spellingError(SpellCheckEvent event) {
				// the spelling dialog lists these suggestions for the flagged word
				flagged.add(event.getInvalidWord() + " " + event.getSuggestions());
			}
		});
		checker.checkSpelling(new StringWordTokenizer("Helo, the frames of teh animation play."));
		// Only "Helo" and "teh" are flagged; the punctuation makes no other word wrong.
		assertEquals(2, flagged.size());
		// \b keeps "Hello" from matching inside a longer word.
		assertTrue(flagged.get(0).toString(), flagged.get(0).toString().matches("Helo \\[.*\\bHello\\b.*\\]"));
		assertTrue(flagged.get(1).toString(), flagged.get(1).toString().matches("teh \\[.*\\bthe\\b.*\\]"));

		// a word added to the disk based dictionary is no longer flagged
		SpellCheck.dict.addWord("animashun");
		assertTrue(SpellCheck.dict.isCorrect("animashun"));
	}
}
