package com.obberex;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.Test;

public class XMLDocTest {

	/** Values with markup characters and line breaks are written as text and read back whole. */
	@Test
	public void valuesWithMarkupAndLineBreaksReadBack() throws Exception {
		Hashtable t = new Hashtable();
		t.put("title", "Tom & Jerry <b>\nsecond line</string>");
		t.put("size", "3");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLDoc(t).write(out);
		assertEquals(t, new XMLDoc(new ByteArrayInputStream(out.toByteArray())).getHashtable());
	}
}
