/*
 * Stand-in for the Mac OS Speech Manager's com.apple.speech.synthesis.Voice: a
 * voice, known by its name. There is one silent voice.
 */
package com.apple.speech.synthesis;

public class Voice {
	/** The name of the one voice. */
	public static final String SILENT = "Silent";

	private final String name;

	Voice(String name) {
		this.name = name;
	}

	public static Voice[] getVoices() {
		return new Voice[] { new Voice(SILENT) };
	}

	public String getName() {
		return name;
	}
}
