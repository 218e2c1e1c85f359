/*
 * Stand-in for Transform SWF 2's com.flagstone.transform.FSShowFrame: shows the
 * frame built so far (Transform 3's ShowFrame).
 */
package com.flagstone.transform;

public class FSShowFrame extends FSMovieObject {
	public FSShowFrame() {
		super(ShowFrame.getInstance());
	}
}
