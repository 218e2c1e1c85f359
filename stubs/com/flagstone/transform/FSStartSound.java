/*
 * Stand-in for Transform SWF 2's com.flagstone.transform.FSStartSound: starts an
 * event sound (Transform 3's StartSound).
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.StartSound;

public class FSStartSound extends FSMovieObject {
	public FSStartSound(FSSound sound) {
		super(new StartSound(sound.getSoundInfo()));
	}
}
