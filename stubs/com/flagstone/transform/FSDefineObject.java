/*
 * Stand-in for Transform SWF 2's com.flagstone.transform.FSDefineObject: a movie
 * object that defines something under an identifier (a Transform 3 DefineTag).
 */
package com.flagstone.transform;

public class FSDefineObject extends FSMovieObject {
	public FSDefineObject(DefineTag tag) {
		super(tag);
	}

	public int getIdentifier() {
		return ((DefineTag) getTag()).getIdentifier();
	}
}
