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

	/** The shipped dictionary loads, flags the misspelt words and suggests the right one. */
	@Test
	public void misspeltWordIsFlagged() throws Exception {
		// the program finds its Dictionaries folder beside itself; here that is the resource folder
		File dictionaries = new File(SpellCheck.class.getResource("/Dictionaries/en_US.dic").toURI()).getParentFile();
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

		final Vector flagged = new Vector();
		SpellChecker checker = new SpellChecker(SpellCheck.dict);
		checker.addSpellCheckListener(new SpellCheckListener() {
			public void spellingError(SpellCheckEvent event) {
				flagged.add(event.getInvalidWord());
			}
		});
		checker.checkSpelling(new StringWordTokenizer("The frames of an animashun play in order."));
		assertEquals("[animashun]", flagged.toString());
		assertTrue(SpellCheck.dict.getSuggestions("animashun", 100).toString().indexOf("animation") != -1);

		// a word added to the disk based dictionary is no longer flagged
		assertTrue(SpellCheck.dict.addWord("animashun"));
		assertTrue(SpellCheck.dict.isCorrect("animashun"));
	}
}
