package com.t4l.prefs;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PreferenceManagerTest {

	/** What one start saves, the next start reads back from the file in the user's home. */
	@Test
	public void preferencesSurviveARestart() throws Exception {
		String home = System.getProperty("user.home");
		File tmpHome = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", tmpHome.getPath());
		try {
			PreferenceManager first = new PreferenceManager("Test Prefs.pref", true, false);
			assertTrue(first.canWrite());
			first.setString("locale.key", "en_GB");
			first.setInt("actionManager.undoQueue.limit", 200);
			first.setColor("fill", new Color(10, 20, 30));
			assertTrue(first.save());

			PreferenceManager second = new PreferenceManager("Test Prefs.pref", true, false);
			assertEquals("en_GB", second.getString("locale.key", "default"));
			assertEquals(200, second.getInt("actionManager.undoQueue.limit", 50));
			assertEquals(new Color(10, 20, 30), second.getColor("fill", null));
			assertEquals("absent keys give the default", 7, second.getInt("missing", 7));
			assertTrue(new File(FilePreferenceHandler.getRoamingPrefFolder(), "Test Prefs.pref").length() > 0);
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
