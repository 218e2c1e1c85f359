/*
 * Builds a base messages file and a Spanish messages file in a temporary folder, then loads the
 * bundle for Spanish from the base file's path. Keys present in the Spanish file come from it, and
 * other keys come from the base file.
 */
package com.t4l.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class ExternalResourceBundleTest {

	/** Translations made with the translation tool are read from files; missing keys fall back to the base file. */
	@Test
	public void localeFileFallsBackToBaseFile() throws Exception {
		File dir = Files.createTempDirectory("bundle").toFile();
		write(new File(dir, "messages.properties"), "ok=OK\ncancel=Cancel\n");
		write(new File(dir, "messages_es.properties"), "ok=Aceptar\n");
		ResourceBundle b = ExternalResourceBundle.getBundle(new File(dir, "messages.properties"), new Locale("es"));
		assertEquals("Aceptar", b.getString("ok"));
		assertEquals("Cancel", b.getString("cancel"));
		// The same file and locale must return the very same object.
		assertSame("built once, then taken from the cache", b, ExternalResourceBundle.getBundle(new File(dir, "messages.properties"), new Locale("es")));
	}

	/**
	 * Writes with the default charset; the texts here are plain ASCII.
	 */
	private static void write(File f, String s) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(s);
		w.close();
	}
}
