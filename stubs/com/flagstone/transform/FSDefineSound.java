/*
 * Stand-in for Transform SWF 2's com.flagstone.transform.FSDefineSound: an event
 * sound, handing on to Transform 3's DefineSound.
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.DefineSound;
import com.flagstone.transform.sound.SoundFormat;

public class FSDefineSound extends FSDefineObject {
	/**
	 * A sound of the given SWF format code (0 native PCM, 1 ADPCM, 2 MP3, 3 PCM,
	 * 5 and 6 Nellymoser, 11 Speex), rate in Hz, channel count, sample size in
	 * bytes and number of samples per channel.
	 */
	public FSDefineSound(int identifier, int format, int rate, int channels, int sampleSize, int sampleCount, byte[] sound) {
		this(new DefineSound(identifier, soundFormat(format), rate, channels, sampleSize, sampleCount, sound));
	}

	public FSDefineSound(DefineSound sound) {
		super(sound);
	}

	/** The Transform 3 format of a SWF sound format code. */
	static SoundFormat soundFormat(int code) {
		switch (code) {
		case 0: return SoundFormat.NATIVE_PCM;
		case 1: return SoundFormat.ADPCM;
		case 2: return SoundFormat.MP3;
		case 3: return SoundFormat.PCM;
		case 5: return SoundFormat.NELLYMOSER_8K;
		case 6: return SoundFormat.NELLYMOSER;
		case 11: return SoundFormat.SPEEX;
		default: throw new IllegalArgumentException("Unknown sound format " + code);
		}
	}
}
