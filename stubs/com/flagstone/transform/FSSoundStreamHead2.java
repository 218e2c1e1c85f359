/*
 * Stand-in for Transform SWF 2's com.flagstone.transform.FSSoundStreamHead2: the
 * header of a streaming sound, handing on to Transform 3's SoundStreamHead2.
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.SoundStreamHead2;

public class FSSoundStreamHead2 extends FSMovieObject {
	/**
	 * The header of a stream in the given SWF format code (see FSDefineSound),
	 * played and streamed at the given rates, channels and sample sizes, with
	 * streamSampleCount samples per channel in each block.
	 */
	public FSSoundStreamHead2(int format, int playRate, int playChannels, int playSampleSize,
			int streamRate, int streamChannels, int streamSampleSize, int streamSampleCount) {
		this(new SoundStreamHead2(FSDefineSound.soundFormat(format), playRate, playChannels, playSampleSize,
				streamRate, streamChannels, streamSampleSize, streamSampleCount));
	}

	public FSSoundStreamHead2(SoundStreamHead2 head) {
		super(head);
	}
}
