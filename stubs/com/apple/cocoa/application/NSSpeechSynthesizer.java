/*
 * Stand-in for Cocoa-Java's com.apple.cocoa.application.NSSpeechSynthesizer: a
 * speech synthesizer with one silent voice. It accepts text to speak and keeps
 * it while "speaking"; no sound is made.
 */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;

public class NSSpeechSynthesizer {
	/** The identifier of the one voice. */
	public static final String SILENT_VOICE = "com.apple.speech.synthesis.voice.Silent";

	private String voice = SILENT_VOICE;
	private String speaking;

	public static NSArray availableVoices() {
		return new NSArray(new Object[] { SILENT_VOICE });
	}

	public static String defaultVoice() {
		return SILENT_VOICE;
	}

	public boolean startSpeakingString(String text) {
		speaking = text;
		return true;
	}

	public void stopSpeaking() {
		speaking = null;
	}

	public boolean isSpeaking() {
		return speaking != null;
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
