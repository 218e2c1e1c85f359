/*
 * Loads bundles of several languages from a folder, a single bundle file or a jar into a
 * PropertiesManager with ReadProperties, and writes them out again with WriteProperties. The
 * manager maps each "basename:key" name to a Hashtable that holds the original text, its comment,
 * its basename and one text per language code. Each test builds its files in its own temporary
 * folder and checks either the loaded tables or the files and jar entries that a write leaves
 * behind. FileManager is set up once, before any test runs.
 */
package com.t4l.translate;

import static org.junit.Assert.*;

import com.t4l.io.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading and writing bundles of several languages, as the Translate window's
 * open, save and export commands do.
 */
public class PropertiesTest {
	/**
	 * A fresh folder for each test, removed once the test ends, so no test sees another test's
	 * files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs once for the whole class, before the first test's files are made.
	 */
	@BeforeClass
	public static void setUpClass() {
		// a cache folder of this program's own, as Translate.main sets up
		FileManager.initialize("Translate Test tmp.log");
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}

	/**
	 * Reads a file back with the standard Properties loader, so escapes and continued lines are
	 * decoded the way any Java program would see them.
	 */
	static Properties readProperties(File f) throws Exception {
		Properties p = new Properties();
		InputStream in = new java.io.FileInputStream(f);
		p.load(in);
		in.close();
		return p;
	}

	/** A folder with one bundle in English (default), French and Brazilian Portuguese. */
	File makeFolder() throws Exception {
		File dir = tmp.newFolder("bundles");
		write(new File(dir, "com/app/Strings.properties"),
				"# Title of the window\nwindow.title=Hello \\u00e9t\\u00e9\nmulti=one\\n\\\n\ttwo\nsave=Save\n");
		write(new File(dir, "com/app/Strings_fr.properties"), "window.title=Bonjour\n");
		write(new File(dir, "com/app/Strings_pt_BR.properties"), "save=Salvar\n");
		write(new File(dir, "com/app/Other_Name.properties"), "a=b\n");
		return dir;
	}

	@Test
	public void openFolderOfBundles() throws Exception {
		PropertiesManager pm = new PropertiesManager();
		new ReadProperties().load(makeFolder(), pm);

		assertEquals("[fr, pt_BR]", pm.getAvailableLanguages().toString());
		// Four entries in all: window.title, multi and save from Strings, plus a from Other_Name.
		// The fr and pt_BR files add only texts to keys the base file already has.
		assertEquals(4, pm.size());
		// A key's name is the bundle's path relative to the loaded folder, without language suffix
		// or extension, then a colon, then the property key.
		Hashtable h = (Hashtable)pm.get("com/app/Strings:window.title");
		assertEquals("Hello \u00e9t\u00e9", h.get(PropertiesManager.ORIGINAL_KEY));
		assertEquals("Title of the window", h.get(PropertiesManager.COMMENT_KEY));
		assertEquals("Bonjour", h.get("fr"));
		assertEquals("com/app/Strings", h.get(PropertiesManager.BASENAME_KEY));
		assertEquals("one\ntwo", ((Hashtable)pm.get("com/app/Strings:multi")).get(PropertiesManager.ORIGINAL_KEY));
		assertEquals("Salvar", ((Hashtable)pm.get("com/app/Strings:save")).get("pt_BR"));
		// "Name" is no language code, so Other_Name is a bundle of its own
		assertNotNull(pm.get("com/app/Other_Name:a"));
	}

	@Test
	public void openBundleFileReadsItsLanguages() throws Exception {
		File dir = tmp.newFolder("single");
		write(new File(dir, "Messages.properties"), "ok=OK\n");
		write(new File(dir, "Messages_de.properties"), "ok=Gut\n");
		PropertiesManager pm = new PropertiesManager();
		// The file opened is the _de file, yet the base text of Messages is loaded too, and de
		// becomes the one available language.
		new ReadProperties().load(new File(dir, "Messages_de.properties"), pm);
		assertEquals("[de]", pm.getAvailableLanguages().toString());
		assertEquals("Gut", ((Hashtable)pm.get("Messages:ok")).get("de"));

		// saving writes the bundles back beside the file
		((Hashtable)pm.get("Messages:ok")).put("es", "Bien");
		// The write is aimed at the base file's path. The new es text must then land in
		// Messages_es.properties beside it, and the base file must keep its own text.
		new WriteProperties(new File(dir, "Messages.properties").getAbsolutePath()).write(pm, false, true, null);
		assertEquals("Bien", readProperties(new File(dir, "Messages_es.properties")).getProperty("ok"));
		assertEquals("OK", readProperties(new File(dir, "Messages.properties")).getProperty("ok"));
	}

	@Test
	public void exportAllToJarAndReadBack() throws Exception {
		PropertiesManager pm = new PropertiesManager();
		new ReadProperties().load(makeFolder(), pm);
		File jar = new File(tmp.getRoot(), "App Properties.jar");
		new WriteProperties(jar.getAbsolutePath()).write(pm, false, false, null);

		PropertiesManager pm2 = new PropertiesManager();
		new ReadProperties().load(jar, pm2);
		// The whole manager must survive the jar round trip: every key, every language text and
		// the list of languages.
		assertEquals(pm, pm2);
		assertEquals(pm.getAvailableLanguages(), pm2.getAvailableLanguages());
	}

	@Test
	public void saveIntoJarKeepsItsOtherFiles() throws Exception {
		File jar = new File(tmp.getRoot(), "app.jar");
		// A jar made by hand, with one entry that is not a properties file, to check that saving
		// keeps entries the manager never loaded.
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("com/app/Main.class"));
		out.write(new byte[] {1, 2, 3});
		out.putNextEntry(new JarEntry("com/app/Strings.properties"));
		out.write("save=Save\n".getBytes("ISO-8859-1"));
		out.close();

		PropertiesManager pm = new PropertiesManager();
		new ReadProperties().load(jar, pm);
		// The language is registered with the manager first, and only then is a text given for it.
		pm.addLanguage("it");
		((Hashtable)pm.get("com/app/Strings:save")).put("it", "Salva");
		new WriteProperties(jar.getAbsolutePath()).write(pm, false, true, null);

		JarFile jf = new JarFile(jar);
		assertNotNull(jf.getEntry("com/app/Main.class"));
		assertNotNull(jf.getEntry("com/app/Strings_it.properties"));
		jf.close();
	}

	@Test
	public void exportCurrentLanguageToFolder() throws Exception {
		PropertiesManager pm = new PropertiesManager();
		new ReadProperties().load(makeFolder(), pm);
		File out = tmp.newFolder("export");
		new WriteProperties(out.getAbsolutePath()).write(pm, false, false, "fr");
		// Exporting one language writes only that language's file: the base file and the pt_BR
		// file are not written.
		assertEquals("[Strings_fr.properties]", java.util.Arrays.toString(new File(out, "com/app").list()));

		File out2 = tmp.newFolder("export2");
		new WriteProperties(out2.getAbsolutePath()).write(pm, false, false, PropertiesManager.DEFAULT_LANGUAGE);
		Properties p = readProperties(new File(out2, "com/app/Strings.properties"));
		assertEquals("Hello \u00e9t\u00e9", p.getProperty("window.title"));
		assertEquals("one\ntwo", p.getProperty("multi"));
		assertFalse(new File(out2, "com/app/Strings_fr.properties").exists());
	}
}
