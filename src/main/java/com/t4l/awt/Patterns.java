/*
 * Keeps one shared FileMonitor whose watched list starts with the patterns folder found by
 * findDefaultDirectory. initialize() must run first, since global stays null until then. The
 * lookup tries a Patterns subfolder of the registry media folder on Windows, then falls back to a
 * search by name.
 */
package com.t4l.awt;

import com.t4l.OSTricks;
import com.t4l.io.FileMonitor;
import com.t4l.io.MiscIO;
import com.t4l.util.win32.registry.Registry;

import java.io.File;

/**
 * Class used to monitor the <font class=file>media\patterns</font> folder.
 */
public class Patterns extends FileMonitor {
	public static Patterns global;

	public static void initialize() {
		global = new Patterns();
	}

	protected Patterns() {
		sourceFiles.add(findDefaultDirectory());
	}

	private static boolean searchedYet = false;

	public static File findDefaultDirectory() {
		File patterns = null;

		if(OSTricks.usingWindows) {
			String path = new StringBuffer(String.valueOf(Registry.getT4LMediaFolder())).append(File.separator).append("Patterns").toString();

			if(path != null) {
				File f = new File(path);

				if(f.exists()) {
					if(f.canRead() && f.isDirectory()) {
						patterns = f;
					}
				}
			}
		}

		if(patterns == null) {
			// Only the first fallback search reports to System.out; later searches pass null.
			if(!searchedYet) {
				patterns = MiscIO.findFile("Patterns", System.out);
				searchedYet = true;
			} else {
				patterns = MiscIO.findFile("Patterns", null);
			}
		}

		// The result is returned only if it exists and is a directory; otherwise null.
		if(patterns != null) {
			if(patterns.exists() && patterns.isDirectory()) {
				return patterns;
			}

			return null;
		}

		return null;
	}
}
