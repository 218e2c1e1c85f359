/*
 * Stand-in for Transform SWF 2's com.flagstone.transform.FSSound: how to play an
 * event sound, handing on to Transform 3's SoundInfo. Modes: Start (0),
 * Continue (1), Stop (2).
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.SoundInfo;

public class FSSound {
	public static final int Start = 0;
	public static final int Continue = 1;
	public static final int Stop = 2;

	private final SoundInfo info;

	public FSSound(int identifier, int mode) {
		SoundInfo.Mode m = mode == Stop ? SoundInfo.Mode.STOP : mode == Continue ? SoundInfo.Mode.CONTINUE : SoundInfo.Mode.START;
		info = new SoundInfo(identifier, m, 0, null);
	}

	public SoundInfo getSoundInfo() {
		return info;
	}
}
