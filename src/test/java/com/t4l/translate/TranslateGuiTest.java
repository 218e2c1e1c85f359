/*
 * Drives a real Translate window on the Swing event thread over a folder that each test refills
 * with a base bundle and a French bundle. Helpers poll for a condition, search the showing windows
 * for a component of a given type, and answer a file chooser. Menu actions that show a modal
 * dialog are started from another thread, or queued with invokeLater, so the test thread stays
 * free to find and answer the dialog. The tests read Translate's fields directly to check which
 * key is selected, what the text areas show and what is stored in the loaded properties.
 */
package com.t4l.translate;

import static org.junit.Assert.*;

import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarFile;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the Translate window, run from its menus on bundles made for the test.
 */
public class TranslateGuiTest {
	/**
	 * A fresh folder for each test, removed once the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set on the event thread; one test replaces it with a new window to check resuming.
	 */
	Translate t;
	File dir;

	@Before
	public void setUp() throws Exception {
		// Preferences and the file manager are set up before any Translate is built, as the window
		// reads them.
		PreferenceManager.initialize("Translate Test.pref", null);
		FileManager.initialize("Translate Test tmp.log");
		dir = tmp.newFolder("bundles");
		// Three keys in the base file (title, save, open) and two of them translated into French;
		// the tests below depend on these exact texts.
		write(new File(dir, "com/app/Strings.properties"), "# The title\ntitle=Hello\nsave=Save\nopen=Open\n");
		write(new File(dir, "com/app/Strings_fr.properties"), "title=Bonjour\nsave=Enregistrer\n");
		// Built and shown on the event thread, and invokeAndWait holds the test until the window
		// exists.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				t = new Translate();
				t.pack();
				t.setVisible(true);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// Disposes whichever window t holds at the end, including a replacement made by the test.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				t.dispose();
			}
		});
	}

	/**
	 * ISO-8859-1 is the encoding Properties.load reads; the test texts are plain ASCII.
	 */
	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}

	static Properties read(File f) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(f);
		p.load(in);
		in.close();
		return p;
	}

	/**
	 * holds may throw, so a condition can read a file that is still being written.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 50 ms and fails with "timed out" after 15 seconds. The empty invokeAndWait at
	 * the end lets events already queued on the event thread run, so the state checked next is
	 * settled.
	 */
	static void waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!c.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** Waits for a showing window that holds a component of the given type. */
	static Component find(final Class type) throws Exception {
		// A one-element array, because the anonymous condition cannot assign a local variable of
		// the method.
		final Component[] found = new Component[1];
		waitFor(new Condition() {
			public boolean holds() {
				Window[] w = Window.getWindows();
				// Stops at the first showing window that contains a match; hidden windows are
				// skipped.
				for (int i = 0; i < w.length && found[0] == null; i++) {
					if (w[i].isShowing()) {
						found[0] = find(w[i], type);
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/**
	 * Depth-first search that returns c itself when it matches, otherwise the first match among
	 * its children, or null if there is none.
	 */
	static Component find(Component c, Class type) {
		if (type.isInstance(c)) {
			return c;
		}
		if (c instanceof Container) {
			Component[] k = ((Container) c).getComponents();
			for (int i = 0; i < k.length; i++) {
				Component r = find(k[i], type);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** Picks a file in the next file chooser that is shown. */
	static void choose(final File f) throws Exception {
		// Waits for the chooser to appear, then picks the file and approves it on the event
		// thread, which closes the dialog as if OK were pressed.
		final JFileChooser c = (JFileChooser) find(JFileChooser.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				c.setSelectedFile(f);
				c.approveSelection();
			}
		});
	}

	/**
	 * Runs on the event thread and waits, so the item's listeners have finished before the test
	 * asserts anything.
	 */
	void click(final JMenuItem item) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
	}

	/**
	 * Opens the folder without a chooser, then waits until all three keys are listed and searching
	 * is enabled.
	 */
	void open() throws Exception {
		t.openDocument(dir);
		waitFor(new Condition() {
			public boolean holds() {
				return t.model.getSize() == 3 && t.searchMenuItem.isEnabled();
			}
		});
	}

	/**
	 * Finds the settings menu item whose text contains the code in brackets, such as "(fr)".
	 * getItem returns null for a separator, hence the null check. The method gives null when no
	 * item matches.
	 */
	JMenuItem languageItem(String code) {
		for (int i = 0; i < t.settingsMenu.getItemCount(); i++) {
			JMenuItem m = t.settingsMenu.getItem(i);
			if (m != null && m.getText().indexOf("(" + code + ")") != -1) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Reads a key straight from the loaded properties, under the name "com/app/Strings:" plus the
	 * key.
	 */
	Hashtable entry(String name) {
		return (Hashtable) t.currentProperties.get("com/app/Strings:" + name);
	}

	@Test
	public void openFolderAndMoveBetweenKeys() throws Exception {
		// The menu item shows a modal chooser and blocks until it closes, so it is clicked on a
		// separate thread while the test thread answers the chooser.
		new Thread() {
			public void run() {
				t.openDirectoryMenuItem.doClick();
			}
		}.start();
		choose(dir);
		waitFor(new Condition() {
			public boolean holds() {
				return t.model.getSize() == 3 && t.nextMenuItem.isEnabled();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Keys are listed sorted, so index 0 is open, 1 is save and 2 is title.
				t.keys.setSelectedIndex(0);
			}
		});
		// keys are sorted: open, save, title
		assertEquals("Open", t.originalArea.getText());
		// Two steps forward go from open through save to title.
		click(t.nextMenuItem);
		click(t.nextMenuItem);
		assertEquals("Hello", t.originalArea.getText());
		assertEquals("The title", t.commentArea.getText());
		// At the last key, next leaves the selection at index 2.
		click(t.nextMenuItem);
		assertEquals(2, t.keys.getSelectedIndex());
		click(t.prevMenuItem);
		assertEquals("Save", t.originalArea.getText());
	}

	@Test
	public void addLanguage() throws Exception {
		open();
		t.newLanguagePanel.languageBox.setSelectedItem(Locale.GERMAN);
		// invokeLater rather than invokeAndWait, since the modal dialog would block the test
		// thread until it closed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				t.addLanguageMenuItem.doClick();
			}
		});
		final JOptionPane pane = (JOptionPane) find(JOptionPane.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Setting the value on the option pane closes its dialog with OK.
				pane.setValue(new Integer(JOptionPane.OK_OPTION));
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return languageItem("de") != null;
			}
		});
		// The new language sits beside fr; the default language is not in this list.
		assertEquals("[de, fr]", t.currentProperties.getAvailableLanguages().toString());
	}

	@Test
	public void editFindAddKeywordsSaveAndResume() throws Exception {
		open();
		// edit the French text of "title"
		click(languageItem("fr"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				t.keys.setSelectedIndex(2);
			}
		});
		assertEquals("Bonjour", t.textArea.getText());
		// Only the translation can be edited; the original stays read-only.
		assertFalse(t.originalArea.isEditable());
		t.textArea.setText("Salut");
		// Moving to another key stores the edited text, so "Salut" appears in the table only after
		// this step.
		click(t.prevMenuItem);
		assertEquals("Salut", entry("title").get("fr"));
		assertEquals("Enregistrer", t.textArea.getText());

		// find a phrase of the texts, find again, clear
		t.searchPanel.setText("o");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Searching for "o" first selects open (index 0). save is skipped because neither
				// "Save" nor "Enregistrer" contains an "o", and title matches through "Hello".
				t.searchPanel.fireActionListeners(new ActionEvent(t.searchPanel, SearchPanel.CHANGE_SEARCH_EVENT, ""));
			}
		});
		assertEquals(0, t.keys.getSelectedIndex());
		click(t.searchAgainMenuItem);
		assertEquals(2, t.keys.getSelectedIndex());
		// No key after title matches, so the selection stays at 2.
		click(t.searchAgainMenuItem);
		assertEquals(2, t.keys.getSelectedIndex());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				t.searchPanel.fireActionListeners(new ActionEvent(t.searchPanel, SearchPanel.CLOSE_EVENT, ""));
			}
		});
		// Closing the search panel disables search again.
		assertFalse(t.searchAgainMenuItem.isEnabled());

		// keywords for one key, then for all
		click(t.addSearchKeys);
		assertNotNull(entry("title.keys"));
		waitFor(new Condition() {
			public boolean holds() {
				return t.model.getSize() == 4;
			}
		});
		// Adds keys entries for the other keys too: three keys plus three .keys entries make six.
		click(t.addSearchKeyAll);
		waitFor(new Condition() {
			public boolean holds() {
				return t.model.getSize() == 6;
			}
		});
		entry("save.keys").put("fr", "disque fichier");

		// save into the folder it came from
		click(t.saveMenuItem);
		final File fr = new File(dir, "com/app/Strings_fr.properties");
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return "Salut".equals(read(fr).getProperty("title")) && !t.saving;
			}
		});
		assertEquals("disque fichier", read(fr).getProperty("save.keys"));
		// A keys entry with no text is still written to the base file, with an empty value.
		assertEquals("", read(new File(dir, "com/app/Strings.properties")).getProperty("open.keys"));

		// at the next start, resume reopens the saved folder at the last key
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				t.keys.setSelectedIndex(1);
				t.dispose();
				t = new Translate();
				t.setVisible(true);
			}
		});
		assertTrue(t.resumeTranslation.isEnabled());
		click(t.resumeTranslation);
		waitFor(new Condition() {
			public boolean holds() {
				return t.model.getSize() == 6 && t.keys.getSelectedIndex() == 1;
			}
		});
		assertEquals("Salut", entry("title").get("fr"));
	}

	@Test
	public void exportToJarAndToFolder() throws Exception {
		open();
		final File jar = new File(tmp.getRoot(), "App Properties.jar");
		// Export all writes both the base bundle and the French bundle into the chosen jar.
		click(t.exportAllToJarMenuItem);
		choose(jar);
		waitFor(new Condition() {
			public boolean holds() {
				// The jar file can appear before writing ends, so the wait also needs saving to be
				// false.
				return jar.exists() && !t.saving;
			}
		});
		JarFile jf = new JarFile(jar);
		assertNotNull(jf.getEntry("com/app/Strings.properties"));
		assertNotNull(jf.getEntry("com/app/Strings_fr.properties"));
		jf.close();

		// With French selected, exporting the current language writes only the French file into
		// the folder and no base file.
		click(languageItem("fr"));
		final File folder = new File(tmp.getRoot(), "French");
		click(t.exportCurrentToFolderMenuItem);
		choose(folder);
		final File fr = new File(folder, "com/app/Strings_fr.properties");
		waitFor(new Condition() {
			public boolean holds() {
				return fr.exists() && !t.saving;
			}
		});
		assertEquals("Bonjour", read(fr).getProperty("title"));
		assertFalse(new File(folder, "com/app/Strings.properties").exists());
	}
}
