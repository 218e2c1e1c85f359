/*
 * Stand-in for Transform SWF 2's com.flagstone.transform.FSSoundStreamBlock: one
 * block of a streaming sound, handing on to Transform 3's SoundStreamBlock.
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.SoundStreamBlock;

public class FSSoundStreamBlock extends FSMovieObject {
	public FSSoundStreamBlock(byte[] sound) {
		this(new SoundStreamBlock(sound));
	}

	public FSSoundStreamBlock(SoundStreamBlock block) {
		super(block);
	}
}
