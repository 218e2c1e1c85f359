package com.t4l.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PlistParserTest {

	/** The library files of iTunes and iPhoto are read this way. */
	@Test
	public void readsNestedDictionariesAndArrays() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<plist version=\"1.0\"><dict>"
			+ "<key>Application Version</key><string>7.0</string>"
			+ "<key>Tracks</key><dict><key>35</key><dict><key>Track ID</key><integer>35</integer>"
			+ "<key>Name</key><string>Song</string><key>Compilation</key><true/></dict></dict>"
			+ "<key>Playlists</key><array><dict><key>Name</key><string>Library</string></dict></array>"
			+ "</dict></plist>";
		// The top-level dict comes back as a Map.
		Map m = PlistParser.plistFromData(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("7.0", m.get("Application Version"));
		// Dict keys are always strings, so the track is found under "35" and not under a number.
		Map track = (Map) ((Map) m.get("Tracks")).get("35");
		// An integer element is read as a Long.
		assertEquals(Long.valueOf(35), track.get("Track ID"));
		// An empty true element is read as Boolean.TRUE.
		assertEquals(Boolean.TRUE, track.get("Compilation"));
		// An array element is read as a List.
		assertEquals("Library", ((Map) ((List) m.get("Playlists")).get(0)).get("Name"));
	}

	/** A value of a type the parser does not read is left out; the rest of the plist still loads. */
	@Test
	public void skipsRealValues() throws Exception {
		// The real comes before the string, so skipping it must not take the following key with
		// it.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<plist version=\"1.0\"><dict>"
			+ "<key>Volume</key><real>0.5</real>"
			+ "<key>Application Version</key><string>7.0</string>"
			+ "</dict></plist>";
		Map m = PlistParser.plistFromData(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		// Only the key after the real is checked. What Volume maps to is not asserted.
		assertEquals("7.0", m.get("Application Version"));
	}
}
