package com.t4l.audio.tts;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A speech entry as a document reads it, before it is put on a text box.
 */
public class TTSEntryTest {

	/** An entry on no text box gives its own name. */
	@Test
	public void entryOnNoTextBoxGivesItsName() {
		TTSEntry t = new TTSEntry();
		t.setName("Greeting");
		t.setString("Hello");
		assertEquals("Greeting", t.getName());
		assertTrue(t.toString().contains("Greeting"));
	}
}
