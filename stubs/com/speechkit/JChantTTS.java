/*
 * Stand-in for SpeechKit's com.speechkit.JChantTTS: a text-to-speech object with
 * one silent engine. It keeps the numeric and string properties it is given and
 * hands them back (property 5 is the voice); playback accepts the text and makes
 * no sound.
 */
package com.speechkit;

import java.util.HashMap;
import java.util.Map;

public class JChantTTS {
	/** The name of the one engine. */
	public static final String SILENT_ENGINE = "Silent";
	private static final int VOICE_PROPERTY = 5;
	private static final int ENGINE_RESOURCE = 18;

	private final Map strings = new HashMap();
	private final Map numbers = new HashMap();
	private String playing;
	private boolean paused;

	public JChantTTS(boolean events) {
		strings.put(new Integer(VOICE_PROPERTY), SILENT_ENGINE);
	}

	public void setStringProperty(int property, String value) {
		strings.put(new Integer(property), value);
	}

	public String getStringProperty(int property) {
		return (String) strings.get(new Integer(property));
	}

	public void setNumberProperty(int property, int value) {
		numbers.put(new Integer(property), new Integer(value));
	}

	/** The number last set for the property, or 0. */
	public int getNumberProperty(int property) {
		Integer n = (Integer) numbers.get(new Integer(property));
		return n == null ? 0 : n.intValue();
	}

	/** How many resources of a kind there are: one engine. */
	public int getResourceCount(int resource, int filter) {
		return resource == ENGINE_RESOURCE ? 1 : 0;
	}

	public JChantTTSEngine getChantTTSEngine(int index) {
		if (index != 0) throw new IndexOutOfBoundsException("No engine " + index);
		return new JChantTTSEngine(SILENT_ENGINE, 0);
	}

	public void startPlayback(String text) {
		playing = text;
		paused = false;
	}

	public void stopPlayback() {
		playing = null;
		paused = false;
	}

	public void pausePlayback() {
		paused = playing != null;
	}

	/** Releases the engine. */
	public void finalize() {
		stopPlayback();
	}
}
