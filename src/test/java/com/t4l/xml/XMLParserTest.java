package com.t4l.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class XMLParserTest {

	/** Text that starts with a slash, such as a path, is kept whole. */
	@Test
	public void keepsTextStartingWithSlash() throws Exception {
		// The text begins with '/', as a closing tag does after '<', and it contains spaces. All
		// of it must be kept.
		XMLTag main = new XMLParser("<a><path>/Users/me/My Music</path></a>").getTags();
		assertEquals("/Users/me/My Music", main.getTag("a").getTag("path").getValue());
	}
}
