/*
 * Stand-in for Transform SWF 2's com.flagstone.transform.FSMovieObject: one
 * object of a movie, handing on to the tag of com.flagstone:transform 3.0.2
 * that it wraps.
 */
package com.flagstone.transform;

public abstract class FSMovieObject {
	private final MovieTag tag;

	protected FSMovieObject(MovieTag tag) {
		this.tag = tag;
	}

	/** The Transform 3 tag this object stands for. */
	public MovieTag getTag() {
		return tag;
	}
}
