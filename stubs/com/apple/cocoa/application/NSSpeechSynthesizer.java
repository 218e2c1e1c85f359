/*
 * Stand-in for Cocoa-Java's com.apple.cocoa.application.NSSpeechSynthesizer: a
 * speech synthesizer with one silent voice. It accepts text to speak; no sound
 * is made.
 */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;

public class NSSpeechSynthesizer {
	/** The identifier of the one voice. */
	public static final String SILENT_VOICE = "com.apple.speech.synthesis.voice.Silent";

	private String voice = SILENT_VOICE;

	public static NSArray availableVoices() {
		return new NSArray(new Object[] { SILENT_VOICE });
	}

	public boolean startSpeakingString(String text) {
		return true;
	}

	public void stopSpeaking() {
	}

	public boolean setVoice(String voice) {
		if (!SILENT_VOICE.equals(voice)) return false;
		this.voice = voice;
		return true;
	}

	public String voice() {
		return voice;
	}
}
