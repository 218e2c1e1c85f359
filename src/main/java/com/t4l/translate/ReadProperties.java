package com.t4l.translate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the .properties bundles of a jar, of a folder (and its subfolders) or
 * next to a single .properties file into a PropertiesManager.
 * <P>A file named like another one plus "_" and a language code (such as
 * "Strings_fr.properties" beside "Strings.properties") holds that language's
 * text; any other file is a bundle of its own.
 * 
 */
public class ReadProperties {
	
	/**
	 * Loads the bundles of a file into a PropertiesManager.
	 * @param file a jar, a folder or a .properties file
	 * @param pm the PropertiesManager to add the properties and languages to
	 */
	public void load(File file, PropertiesManager pm) {
		// base name ("com/t4l/Strings") -> contents of the file
		Hashtable files = new Hashtable();
		// An I/O failure is only printed; the files read before it are still loaded below.
		try {
			if(file.isDirectory()) {
				readDirectory(file, "", files);
			} else if(file.getName().endsWith(".properties")) {
				readSingle(file, files);
			} else {
				// Anything that is neither a folder nor a .properties file is opened as a jar.
				readJar(file, files);
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		
		// the bundles first, so that the languages find their properties
		Vector languages = new Vector();
		// Hashtable keys come in no set order. The bundles are found in this first pass and the
		// languages are added in a second, so every bundle's entries exist before a language looks
		// for them.
		Enumeration e = files.keys();
		while(e.hasMoreElements()) {
			String name = (String)e.nextElement();
			String basename = getBasename(name, files);
			if(basename == null) {
				addBundle(name, (String)files.get(name), pm);
			} else {
				languages.add(name);
			}
		}
		for(int i = 0; i < languages.size(); i++) {
			String name = (String)languages.get(i);
			String basename = getBasename(name, files);
			// The language code is what follows the base name and its underscore:
			// "com/t4l/Strings_pt_BR" with the base "com/t4l/Strings" gives "pt_BR".
			addLanguage(basename, name.substring(basename.length() + 1), (String)files.get(name), pm);
		}
	}
	
	/**
	 * Returns the bundle a file is a language of, or null if it is a bundle itself.
	 */
	private String getBasename(String name, Hashtable files) {
		// This tries each underscore from the last one back, so the longest base name that exists
		// wins. With "a.properties" and "a_pt_BR.properties", the base "a_pt" is tried first, is
		// not found, and then "a" with "pt_BR" matches.
		int i = name.lastIndexOf('_');
		// An underscore at index 0 would leave an empty base name, so it is never tried.
		while(i > 0) {
			String basename = name.substring(0, i);
			// The rest must look like a language code: two or three lower-case letters, then an
			// optional upper-case country and an optional variant, as in "fr", "pt_BR" or
			// "es_ES_x".
			if(files.get(basename) != null && name.substring(i + 1).matches("[a-z]{2,3}(_[A-Z]{2}(_\\w+)?)?"))
				return basename;
			i = name.lastIndexOf('_', i - 1);
		}
		return null;
	}
	
	private void addBundle(String basename, String text, PropertiesManager pm) {
		Vector v = parse(text);
		for(int i = 0; i < v.size(); i++) {
			String[] p = (String[])v.get(i);
			Hashtable h = new Hashtable();
			h.put(PropertiesManager.BASENAME_KEY, basename);
			h.put(PropertiesManager.NAME_KEY, p[0]);
			h.put(PropertiesManager.ORIGINAL_KEY, p[1]);
			h.put(PropertiesManager.COMMENT_KEY, p[2]);
			// Keys are the base name, a colon and the property name, so the same name in two
			// bundles makes two entries. A name repeated in one file keeps its last value.
			pm.addEntry(basename + ":" + p[0], h);
		}
	}
	
	private void addLanguage(String basename, String language, String text, PropertiesManager pm) {
		pm.addLanguage(language);
		Vector v = parse(text);
		for(int i = 0; i < v.size(); i++) {
			String[] p = (String[])v.get(i);
			// A language file finds its entry under the same key that addBundle made.
			Hashtable h = (Hashtable)pm.get(basename + ":" + p[0]);
			if(h == null) {
				// a property that only this language has
				h = new Hashtable();
				h.put(PropertiesManager.BASENAME_KEY, basename);
				h.put(PropertiesManager.NAME_KEY, p[0]);
				// Empty original text and comment, so that these entries have every key too.
				h.put(PropertiesManager.ORIGINAL_KEY, "");
				h.put(PropertiesManager.COMMENT_KEY, "");
				pm.addEntry(basename + ":" + p[0], h);
			}
			// The text in this language is stored under its language code.
			h.put(language, p[1]);
		}
	}
	
	/**
	 * Splits the text of a .properties file into its properties.
	 * @return a Vector of String[] {name, value, comment}, in the order of the file;
	 * the comment is made of the comment lines before the property.
	 */
	private Vector parse(String text) {
		Vector ret = new Vector();
		try {
			BufferedReader in = new BufferedReader(new StringReader(text));
			StringBuffer comment = new StringBuffer();
			String line;
			while((line = in.readLine()) != null) {
				String t = line.trim();
				// Blank lines are skipped and do not end a comment, so a comment still reaches a
				// property after a blank line.
				if(t.length() == 0) continue;
				// As in .properties files, '#' and '!' start a comment line. One space after the
				// mark is dropped.
				if(t.charAt(0) == '#' || t.charAt(0) == '!') {
					t = t.substring(1);
					if(t.startsWith(" ")) t = t.substring(1);
					if(comment.length() > 0) comment.append('\n');
					comment.append(unescapeComment(t));
					continue;
				}
				// a line ending in an odd number of backslashes goes on in the next line
				StringBuffer logical = new StringBuffer(line);
				// A continued line at the end of the text simply ends there.
				while(isContinued(line) && (line = in.readLine()) != null) {
					logical.append('\n').append(line);
				}
				Properties p = new Properties();
				// Properties.load parses this one logical line, so escapes, separators and
				// continuations follow the standard format.
				p.load(new StringReader(logical.toString()));
				Enumeration e = p.propertyNames();
				// If the line gives no property, nothing is added, but the comment is still
				// dropped.
				if(e.hasMoreElements()) {
					String name = (String)e.nextElement();
					ret.add(new String[] {name, p.getProperty(name), comment.toString()});
				}
				// A comment belongs only to the property right after it.
				comment = new StringBuffer();
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Only an odd number of trailing backslashes continues a line; the others are escaped
	 * backslashes. A line ending in two backslashes is not continued, one ending in three is.
	 */
	private static boolean isContinued(String line) {
		int n = 0;
		for(int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) n++;
		return n % 2 == 1;
	}
	
	/** Undoes the \\uXXXX and \\\\ escapes that WriteProperties puts in comments. */
	private static String unescapeComment(String s) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A doubled backslash becomes a single one.
			if(c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '\\') {
				i++;
			} else if(c == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
				try {
					// For example, the digits "00e9" read in base 16 give the character 233.
					c = (char)Integer.parseInt(s.substring(i + 2, i + 6), 16);
					i += 5;
				} catch(NumberFormatException e) {}
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * path is the folder relative to the starting folder and ends in "/", so keys look like
	 * "com/t4l/Strings".
	 */
	private void readDirectory(File dir, String path, Hashtable files) throws IOException {
		File[] list = dir.listFiles();
		// listFiles gives null for a folder it cannot list; such a folder is skipped.
		if(list == null) return;
		for(int i = 0; i < list.length; i++) {
			if(list[i].isDirectory()) {
				readDirectory(list[i], path + list[i].getName() + "/", files);
			} else if(list[i].getName().endsWith(".properties")) {
				files.put(path + strip(list[i].getName()), read(new FileInputStream(list[i])));
			}
		}
	}
	
	/**
	 * Reads a .properties file and the files of its other languages beside it.
	 */
	private void readSingle(File file, Hashtable files) throws IOException {
		// The stem is the name up to its first underscore, so opening "Strings_fr.properties" also
		// reads "Strings.properties". Any .properties file whose name starts with the stem is
		// read; one that is not a language becomes a bundle of its own.
		String stem = strip(file.getName());
		if(stem.indexOf('_') != -1) stem = stem.substring(0, stem.indexOf('_'));
		// The absolute file is used so that a bare file name still has a parent folder.
		File[] list = file.getAbsoluteFile().getParentFile().listFiles();
		for(int i = 0; i < list.length; i++) {
			String name = list[i].getName();
			if(name.startsWith(stem) && name.endsWith(".properties") && list[i].isFile()) {
				files.put(strip(name), read(new FileInputStream(list[i])));
			}
		}
	}
	
	private void readJar(File file, Hashtable files) throws IOException {
		JarFile jar = new JarFile(file);
		try {
			Enumeration e = jar.entries();
			while(e.hasMoreElements()) {
				JarEntry entry = (JarEntry)e.nextElement();
				String name = entry.getName();
				if(name.endsWith(".properties") && !name.startsWith("META-INF/")) {
					files.put(strip(name), read(jar.getInputStream(entry)));
				}
			}
		} finally {
			// The jar is closed even when reading an entry fails.
			jar.close();
		}
	}
	
	/** Removes ".properties" from the end of a name. */
	private static String strip(String name) {
		// Callers pass only names that end in ".properties".
		return name.substring(0, name.length() - ".properties".length());
	}
	
	/** Reads a stream as ISO-8859-1 text, the encoding of .properties files, and closes it. */
	private static String read(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		try {
			byte[] b = new byte[4096];
			int k;
			while((k = in.read(b)) != -1) {
				// The mask turns each byte into the char of the same code from 0 to 255, which is
				// ISO-8859-1. Without it the byte -23 would become a char near 0xFFFF instead of
				// 233.
				for(int i = 0; i < k; i++) sb.append((char)(b[i] & 0xFF));
			}
		} finally {
			in.close();
		}
		return sb.toString();
	}
}
