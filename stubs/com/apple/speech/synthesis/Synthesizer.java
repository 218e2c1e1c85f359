/*
 * Stand-in for the Mac OS Speech Manager's com.apple.speech.synthesis.Synthesizer:
 * keeps the text, voice, pitch, rate and volume it is given and hands them back;
 * no sound is made.
 */
package com.apple.speech.synthesis;

public class Synthesizer {
	private Voice voice = new Voice(Voice.SILENT);
	private int pitch = 2500000, rate = 10000000, volume = 65536;
	private String speaking;
	private boolean paused;

	public void speakText(String text) {
		speaking = text;
		paused = false;
	}

	public void stopSpeech() {
		speaking = null;
		paused = false;
	}

	public void pauseSpeech() {
		paused = speaking != null;
	}

	public boolean isPaused() {
		return paused;
	}

	public Voice getVoice() {
		return voice;
	}

	/** Sets the voice of the given name, if there is one. */
	public void setVoice(String name) {
		Voice[] v = Voice.getVoices();
		for (int i = 0; i < v.length; i++) if (v[i].getName().equals(name)) voice = v[i];
	}

	public int getPitch() {
		return pitch;
	}

	public void setPitch(int pitch) {
		this.pitch = pitch;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}
}
