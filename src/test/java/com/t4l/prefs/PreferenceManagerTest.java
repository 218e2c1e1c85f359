package com.t4l.prefs;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class PreferenceManagerTest {

	/**
	 * One start of a program: prints what the preferences hold, then changes them and quits
	 * without saving by hand (the preferences are saved as the program ends).
	 */
	public static void main(String[] args) {
		// Runs in a child JVM started by start(), with user.home set to the temporary folder; each
		// run is a fresh program start.
		PreferenceManager.initialize("Test Prefs.pref", "test.cfg");
		PreferenceManager p = PreferenceManager.roaming;
		System.out.print(p.getString("locale.key", "default") + " " + p.getInt("start.count", 0) + " " + p.getColor("fill", null));
		p.setString("locale.key", "en_GB");
		p.setInt("start.count", p.getInt("start.count", 0) + 1);
		p.setColor("fill", new Color(10, 20, 30));
		// Exits without an explicit save, so the test passes only if the values are written as the
		// program ends.
		System.exit(0);
	}

	/** What one start of a program changes, the next start reads back from the file in the user's home. */
	@Test
	public void preferencesSurviveARestart() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		// The first start sees only defaults; each later start sees the count one higher.
		assertEquals("default 0 null", start(home));
		assertEquals("en_GB 1 " + new Color(10, 20, 30), start(home));
		assertEquals("en_GB 2 " + new Color(10, 20, 30), start(home));
		// The file is written under the given home, never the real user's home.
		assertTrue(new File(home, ".ExampleVendor/Test Prefs.pref").length() > 0);
	}

	private static String start(File home) throws Exception {
		// Same JVM and class path as the test, headless so no display is needed; stderr is
		// discarded so only printed output is read.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
			PreferenceManagerTest.class.getName()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		// Output is drained before waitFor, so the child cannot block on a full pipe.
		for (int k; (k = in.read(b)) != -1;) out.write(b, 0, k);
		assertEquals(0, p.waitFor());
		String s = out.toString().trim();
		// Only the last line is kept, so anything printed earlier cannot break the comparison.
		return s.substring(s.lastIndexOf('\n') + 1);
	}
}
