/*
 * Exercises the MiscIO helpers only through their results: file-name suffixes, text replacement,
 * the key=value table reader, file read, write, copy and compare, reading a fixed-length entry
 * from a shared stream, and a folder search. Each test builds its own input, so they don't depend
 * on running in any order. The file tests work under fresh temporary names. The search test
 * creates and removes a uniquely named folder below the working directory.
 */
package com.t4l.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;

public class MiscIOTest {

	@Test
	public void suffixesAndNames() {
		assertEquals("JPG", MiscIO.getSuffix("photo.JPG"));
		assertEquals("jpg", MiscIO.getSuffix("photo.JPG", true));
		// The only dot is in the folder name, not the file name, so there is no suffix.
		assertEquals("", MiscIO.getSuffix("folder.d/README"));
		// A suffix longer than the limit of 10 characters is expected to count as none.
		assertEquals("", MiscIO.getSuffix("a.verylongsuffix", true, 10));
		assertEquals("my.photo", MiscIO.getFileNameWithoutSuffix("my.photo.png"));
		assertEquals("README", MiscIO.getFileNameWithoutSuffix(new File("README")));
	}

	@Test
	public void replaceText() {
		assertEquals("ABCDEF", MiscIO.replaceText("AB-CD-EF", "-", ""));
		assertEquals("a<br>b<br>", MiscIO.replaceText("a\nb\n", "\n", "<br>", true));
		// The expected text holds only if the call with false leaves the capital A alone; the
		// String.replace after it then turns that A into X.
		assertEquals("xbXb", MiscIO.replaceText("abAb", "a", "x", false).replace("A", "X"));
		assertEquals("x-y-z", MiscIO.replaceFirstText("x/y-z", "/", "-"));
		// "\r\n" must count as one break and a lone "\r" as another, giving three lines with no
		// empty one between.
		assertArrayEquals(new String[] {"1", "2", "3"}, MiscIO.separateLines("1\r\n2\r3"));
	}

	/** The format XMLUtils and the filters write: quoted values keep their quotes and spaces. */
	@Test
	public void readTable() {
		// The trailing space after the last value must not end up in the table.
		Hashtable t = MiscIO.readTable("type=\"audio.entry\" name=\"My Song\" startTime=1.5 looping=true ");
		assertEquals("\"My Song\"", t.get("name"));
		assertEquals("1.5", t.get("startTime"));
		assertEquals("true", t.get("looping"));
		// A key with nothing after "=" maps to the empty string, not null, and the key after it is
		// still read.
		assertEquals("", MiscIO.readTable("horizontal= vertical=1.0").get("horizontal"));
	}

	@Test
	public void fileHelpers() throws Exception {
		File dir = Files.createTempDirectory("miscio").toFile();
		File a = new File(dir, "a.txt");
		MiscIO.writeFile(a, "hello\nworld");
		assertEquals("hello\nworld", MiscIO.readFile(a).toString());

		// Beside an existing a.txt, the first free name is numbered 2.
		File b = MiscIO.getUniqueFile(a);
		assertEquals("a 2.txt", b.getName());
		assertTrue(MiscIO.copyFile(a, b));
		assertTrue(MiscIO.areStreamsEqual(new FileInputStream(a), new FileInputStream(b)));
		// One stream is a shorter prefix of the other, and the comparison must still report a
		// difference.
		assertFalse(MiscIO.areStreamsEqual(new FileInputStream(a), new ByteArrayInputStream("hello".getBytes())));
		// The copy has now created "a 2.txt", so the next free name moves on to 3.
		assertEquals("a 3.txt", MiscIO.getUniqueFile(a).getName());
	}

	/** Entries are read one after the other from one stream, so exactly <code>length</code> bytes must be taken. */
	@Test
	public void readFileFromInputStreamTakesOnlyTheLength() throws Exception {
		InputStream in = new ByteArrayInputStream("abcdefgh".getBytes());
		File f = MiscIO.readFileFromInputStream(File.createTempFile("part", ".bin"), in, 3, "bin");
		assertEquals("abc", MiscIO.readFile(f).toString());
		// The next byte left in the stream is 'd', so no more than the three requested bytes were
		// taken.
		assertEquals('d', in.read());
		try {
			// Two bytes against a length of three must throw EOFException rather than leave a
			// short file.
			MiscIO.readFileFromInputStream(f, new ByteArrayInputStream("ab".getBytes()), 3, "bin");
			fail("a short stream must not pass as a whole entry");
		} catch (EOFException e) {
		}
	}

	@Test
	public void findFile() throws Exception {
		String name = "miscio-find-" + System.nanoTime();
		// two levels down: the build's own folder is a parent of the code folder, and those are searched directly
		File dir = new File(System.getProperty("user.dir"), "target/miscio/" + name);
		// Before the folder exists, the search gives null.
		assertNull(MiscIO.findFile(name, null));
		assertTrue(dir.mkdirs());
		try {
			assertEquals(dir.getCanonicalFile(), MiscIO.findFile(name, null).getCanonicalFile());
			// The same search with false as the third argument is expected to miss the folder the
			// two-argument call found.
			assertNull(MiscIO.findFile(name, null, false));
		} finally {
			// File.delete removes only this empty leaf; target/miscio is left in place.
			dir.delete();
		}
	}
}
