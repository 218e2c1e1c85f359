/*
 * Builds a track entry by hand and checks that getObject turns its file URL into a File: %20
 * decodes to a space, while the plus stays a plus instead of becoming a space as in form decoding.
 */
package com.t4l.swing.library;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ITunesLibraryObjectTest {

	@Test
	public void aLocalTrackWithAPlusInItsNameOpensThatFile() throws Exception {
		ITunesLibraryObject track = new ITunesLibraryObject(null, "Rock + Roll");
		Map info = new HashMap();
		info.put("Name", "Rock + Roll");
		info.put("Location", "file://localhost/Music/Rock%20+%20Roll.mp3");
		track.info = info;
		track.isContainer = false;
		assertEquals(new File("/Music/Rock + Roll.mp3"), track.getObject());
	}
}
