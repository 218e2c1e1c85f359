/*
 * Starts a local Pics4LearningServer over a temporary folder tree and points the library at it
 * through a system property. It then walks the library: the top level lists categories, a category
 * lists its subfolders and then its images, and an image resolves to a URL that downloads the
 * file. Search works only from the top. After each test, the server is stopped, the old property
 * is restored and the tree is deleted.
 */
package com.t4l.swing.library;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.t4l.net.ExtendedURL;

import p4lserver.Pics4LearningServer;

public class Pics4LearningLibraryObjectTest {
	File root;
	Pics4LearningServer server;
	/**
	 * Read when the test instance is made, before startServer overwrites it, so stopServer can put
	 * it back.
	 */
	String oldServer = System.getProperty(Pics4LearningLibraryObject.SERVER_KEY);

	@Before
	public void startServer() throws Exception {
		// createTempFile reserves a unique name, and deleting the file frees that path to be used
		// as a folder.
		root = File.createTempFile("p4l", "");
		root.delete();
		new File(root, "Animals/Farm").mkdirs();
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Animals/Big Cat.png"));
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Animals/Farm/cow.png"));
		new File(root, "Plants").mkdirs();
		server = new Pics4LearningServer(root);
		// Port 0, with getPort read back below, lets the server take any free port.
		server.start(0);
		System.setProperty(Pics4LearningLibraryObject.SERVER_KEY, "http://localhost:" + server.getPort() + "/");
	}

	@After
	public void stopServer() {
		server.stop();
		// System.setProperty cannot take a null value, so a property that was unset is cleared
		// instead.
		if (oldServer == null) System.clearProperty(Pics4LearningLibraryObject.SERVER_KEY);
		else System.setProperty(Pics4LearningLibraryObject.SERVER_KEY, oldServer);
		// Files go first and then folders from the deepest up, because File.delete removes only
		// empty folders.
		new File(root, "Animals/Farm/cow.png").delete();
		new File(root, "Animals/Big Cat.png").delete();
		new File(root, "Animals/Farm").delete();
		new File(root, "Animals").delete();
		new File(root, "Plants").delete();
		root.delete();
	}

	static String[] names(LibraryObject[] objects) {
		String[] s = new String[objects.length];
		for (int a = 0; a < s.length; a++) s[a] = objects[a].getName();
		return s;
	}

	@Test
	public void theLibraryListsCategoriesSubcategoriesAndImagesOfTheServer() throws Exception {
		Pics4LearningLibraryObject top = new Pics4LearningLibraryObject(null);
		assertTrue(top.isContainer());
		LibraryObject[] categories = top.listChildren(null, null);
		assertArrayEquals(new String[] { "Animals", "Plants" }, names(categories));

		LibraryObject[] animals = categories[0].listChildren(null, null);
		// The subfolder Farm is listed before the image, and the image's name has lost its ".png".
		assertArrayEquals(new String[] { "Farm", "Big Cat" }, names(animals));
		assertTrue(animals[0].isContainer());
		assertFalse(animals[1].isContainer());
		// The image's parent is the same Animals object the top level listed, not a copy.
		assertSame(categories[0], animals[1].getParent());

		// an image entry is the address of the image, which downloads as the file
		URL src = ((ExtendedURL) animals[1].getObject()).getURL();
		// A width of 200 shows this is Big Cat.png and not the 10-pixel cow.
		BufferedImage bi = ImageIO.read(src);
		assertEquals(200, bi.getWidth());

		assertArrayEquals(new String[] { "cow" }, names(animals[0].listChildren(null, null)));
	}

	@Test
	public void onlyTheTopLevelSearchesAndAllWordsMustMatch() {
		Pics4LearningLibraryObject top = new Pics4LearningLibraryObject(null);
		// The lower-case query must match "Big Cat".
		assertArrayEquals(new String[] { "Big Cat" }, names(top.searchChildren("big cat", null, true, null)));
		// Search reaches images two folders down.
		assertArrayEquals(new String[] { "cow" }, names(top.searchChildren("cow", null, true, null)));
		// No single image matches both words, so nothing is found.
		assertEquals(0, top.searchChildren("big cow", null, true, null).length);
		LibraryObject animals = top.listChildren(null, null)[0];
		// Searching from a category finds nothing, even for a word that matches from the top.
		assertEquals(0, animals.searchChildren("cow", null, true, null).length);
	}
}
