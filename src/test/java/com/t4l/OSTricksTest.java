package com.t4l;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Web links are encoded before the Mac opens them. */
public class OSTricksTest {

	@Test
	public void encodingKeepsEscapesAndFragment() {
		assertEquals("http://www.example.com/help/first%20steps.html#saving",
				OSTricks.encodeURL("http://www.example.com/help/first%20steps.html#saving"));
	}
}
