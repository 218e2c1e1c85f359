/*
 * Stand-in for SpeechKit's com.speechkit.JChantTTSEngine: a text-to-speech
 * engine, known by its name and speech API number.
 */
package com.speechkit;

public class JChantTTSEngine {
	private final String engine;
	private final int api;

	JChantTTSEngine(String engine, int api) {
		this.engine = engine;
		this.api = api;
	}

	public String getEngine() {
		return engine;
	}

	public int getAPI() {
		return api;
	}
}
