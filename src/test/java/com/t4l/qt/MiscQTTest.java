package com.t4l.qt;

import static org.junit.Assert.*;

import com.t4l.prefs.PreferenceManager;

import java.util.Properties;

import org.junit.Test;

public class MiscQTTest {

	/** Saved settings bytes of every value, kept one char per byte, load back unchanged. */
	@Test
	public void savedSettingsLoadBackByteForByte() throws Exception {
		byte[] settings = new byte[256];
		for (int i = 0; i < settings.length; i++) settings[i] = (byte) i;
		PreferenceManager prefs = new PreferenceManager("settings", new Properties());
		prefs.setString("qtexporter.mov", new String(settings, "ISO-8859-1"));
		assertArrayEquals(settings, MiscQT.loadExporter("qtexporter.mov", "mov", null, prefs).getExportSettingsFromAtomContainer().getBytes());
	}
}
