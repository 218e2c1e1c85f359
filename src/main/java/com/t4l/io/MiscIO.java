package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;
import com.t4l.util.win32.registry.Registry;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.text.Normalizer;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * Static helpers for reading, writing, finding and choosing files.
 */
public class MiscIO {

	/** The strings of the file dialogs and the missing-file messages; loaded by <code>initialize()</code>. */
	public static Strings strings;

	/** The paths of the user's special folders (null where a folder doesn't exist). */
	public static String desktop, mydocuments, myrecentdocuments, mypictures, mymusic;

	/** Directories the file chooser has already reported on. */
	public static Vector reportedPaths = new Vector();

	/** The last directory used for each dialog key. */
	private static Hashtable defaultDirectories = new Hashtable();

	/**
	 * A one-element array, so the chooser built by the initializer on the event thread can be
	 * stored here.
	 */
	private static final JFileChooser[] choosers = new JFileChooser[1];

	static {
		// On Windows the folders come from the registry. Elsewhere a home subfolder is used only
		// if it exists, and myrecentdocuments stays null.
		if (OSTricks.usingWindows) {
			desktop = Registry.getShellFolder(Registry.VALUE_DESKTOP);
			mydocuments = Registry.getShellFolder(Registry.VALUE_PERSONAL);
			myrecentdocuments = Registry.getShellFolder(Registry.VALUE_RECENT);
			mypictures = Registry.getShellFolder(Registry.VALUE_MYPICTURES);
			mymusic = Registry.getShellFolder(Registry.VALUE_MYMUSIC);
		} else {
			String home = System.getProperty("user.home");
			desktop = existing(home, "Desktop");
			mydocuments = existing(home, "Documents");
			mypictures = existing(home, "Pictures");
			mymusic = existing(home, "Music");
		}
	}

	private static String existing(String parent, String name) {
		File f = new File(parent, name);
		return f.isDirectory() ? f.getAbsolutePath() : null;
	}

	/** Loads the strings; called once the preferences (and so the language) are known. */
	public static void initialize() {
		// The strings are loaded once; later calls keep them even if the language changes.
		if (strings == null) strings = new Strings("com/t4l/io/resources/messages");
	}

	// ----- names and suffixes

	public static String getSuffix(File file) {
		return getSuffix(file.getName(), false);
	}

	public static String getSuffix(String name) {
		return getSuffix(name, false);
	}

	/** Returns the text after the last period of a file name (or "" if there is none), in lower case if asked. */
	public static String getSuffix(String name, boolean lowerCase) {
		return getSuffix(name, lowerCase, Integer.MAX_VALUE);
	}

	/** As <code>getSuffix(name, lowerCase)</code>, but a "suffix" longer than <code>maxLength</code> isn't one. */
	public static String getSuffix(String name, boolean lowerCase, int maxLength) {
		if (name == null) return "";
		// A period before the last slash belongs to a folder, so "dir.x/file" has no suffix. Both
		// kinds of slash count on every system.
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		int i = name.lastIndexOf('.');
		// This also covers names with no period. A leading period still counts: ".profile" gives
		// "profile", and "notes." gives "".
		if (i <= slash) return "";
		String s = name.substring(i + 1);
		// Example: with maxLength 4, "notes.archived" gives "".
		if (s.length() > maxLength) return "";
		return lowerCase ? s.toLowerCase() : s;
	}

	public static String getFileNameWithoutSuffix(File file) {
		return getFileNameWithoutSuffix(file.getName());
	}

	/** Returns the name without the period and the suffix. */
	public static String getFileNameWithoutSuffix(String name) {
		String suffix = getSuffix(name);
		if (suffix.length() == 0) return name;
		// The suffix and its period are removed: "a.b.txt" gives "a.b", and "notes." stays
		// "notes." because its suffix is empty.
		return name.substring(0, name.length() - suffix.length() - 1);
	}

	/** The type of a file: its suffix, or on a Mac its file type code if it has no suffix. */
	public static String getFileType(File file, boolean lowerCase) {
		String type = getSuffix(file.getName(), lowerCase);
		if (type.length() == 0) {
			// The Mac type is only consulted when there is no suffix, so a suffix always wins.
			String macType = getLiteralMacFileType(file);
			if (macType != null) type = lowerCase ? macType.trim().toLowerCase() : macType.trim();
		}
		return type;
	}

	public static String getFileType(URL url, boolean lowerCase) {
		return getSuffix(url.getPath(), lowerCase);
	}

	/** Returns the four-letter Mac file type of a file, or null if it has none. */
	public static String getLiteralMacFileType(File file) {
		if (!OSTricks.usingMac || file == null || !file.isFile()) return null;
		try {
			UserDefinedFileAttributeView view = Files.getFileAttributeView(file.toPath(), UserDefinedFileAttributeView.class);
			if (view == null || !view.list().contains("com.apple.FinderInfo")) return null;
			ByteBuffer b = ByteBuffer.allocate(view.size("com.apple.FinderInfo"));
			view.read("com.apple.FinderInfo", b);
			// A type that starts with a zero byte counts as none.
			String type = new String(b.array(), 0, 4, "ISO-8859-1");
			return (type.charAt(0) == 0) ? null : type;
		} catch (Exception e) {
			return null;
		}
	}

	/** The name the system shows for a file (localized folder names, for example). */
	public static String getLocalizedFilename(File file) {
		String s = FileSystemView.getFileSystemView().getSystemDisplayName(file);
		// Falls back to the plain name when the system gives none.
		return (s == null || s.length() == 0) ? file.getName() : s;
	}

	/** The localized name of one of the user's special folders, or null if the name isn't one. */
	public static String getLocalizedName(String name) {
		String[] paths = { desktop, mydocuments, mypictures, mymusic };
		for (int a = 0; a < paths.length; a++) {
			if (paths[a] != null && new File(paths[a]).getName().equals(name)) {
				String s = getLocalizedFilename(new File(paths[a]));
				// Null also when the localized name equals the plain one, so null means there is
				// nothing to translate.
				return s.equals(name) ? null : s;
			}
		}
		return null;
	}

	/** Strips accents and the characters that file systems or URLs don't allow. */
	public static String normalize(String name) {
		// NFD splits an accented letter into the letter plus a mark, so "café" becomes "cafe"
		// rather than "caf".
		String s = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		// Everything but ASCII letters, digits, space, period, underscore and hyphen is dropped.
		// The result may be empty.
		return s.replaceAll("[^A-Za-z0-9 ._\\-]", "");
	}

	/** Returns <code>file</code> if nothing is there, or else "name 2.suffix", "name 3.suffix", ... */
	public static File getUniqueFile(File file) {
		if (!file.exists()) return file;
		String suffix = getSuffix(file.getName());
		String name = getFileNameWithoutSuffix(file.getName());
		int ctr = 2;
		File f;
		do {
			// Counting starts at 2: "photo.png" tries "photo 2.png", then "photo 3.png", and so on
			// until a name is free.
			f = new File(file.getParentFile(), name + " " + (ctr++) + (suffix.length() > 0 ? "." + suffix : ""));
		} while (f.exists());
		return f;
	}

	// ----- text

	public static String replaceText(String text, String search, String replacement) {
		return replaceText(text, search, replacement, false);
	}

	/** Replaces every occurrence of <code>search</code>. */
	public static String replaceText(String text, String search, String replacement, boolean ignoreCase) {
		// An empty search would match at every index and never advance, so the text is returned
		// unchanged.
		if (text == null || search == null || search.length() == 0) return text;
		// Indexes found in the lower-case copy are applied to the original text.
		String haystack = ignoreCase ? text.toLowerCase() : text;
		String needle = ignoreCase ? search.toLowerCase() : search;
		StringBuffer sb = new StringBuffer();
		int start = 0, i;
		while ((i = haystack.indexOf(needle, start)) != -1) {
			sb.append(text.substring(start, i)).append(replacement);
			// The search resumes after the match, so inserted text is never searched again:
			// replacing "a" with "aa" in "aa" gives "aaaa".
			start = i + search.length();
		}
		return sb.append(text.substring(start)).toString();
	}

	public static String replaceFirstText(String text, String search, String replacement) {
		// This is case-sensitive, and the text and search must not be null.
		int i = text.indexOf(search);
		if (i == -1) return text;
		return text.substring(0, i) + replacement + text.substring(i + search.length());
	}

	/** Splits text at "\r\n", "\r" or "\n". */
	public static String[] separateLines(String text) {
		// "\r\n" is tried first, so it counts as one break. split drops trailing empty lines.
		return text.split("\r\n|\r|\n");
	}

	/**
	 * Reads <code>key=value</code> pairs separated by white space.  A quoted value may hold
	 * spaces; its quotes are kept.
	 */
	public static Hashtable readTable(String s) {
		Hashtable table = new Hashtable();
		int i = 0, n = s.length();
		while (i < n) {
			// Each pass reads one pair, and the key is the last word before the next '='.
			int eq = s.indexOf('=', i);
			if (eq == -1) break;
			String key = s.substring(i, eq).trim();
			int k = key.lastIndexOf(' ');
			// Example: "junk x=1" gives the key x.
			if (k != -1) key = key.substring(k + 1);
			// The XML reader gives "=" back with blanks around it: "x = 1 y = 2"; "a = b = 1" leaves a empty.
			int start = eq + 1;
			while (start < n && Character.isWhitespace(s.charAt(start))) start++;
			int end = start;
			// A quoted value runs to the closing quote, with its quotes included. An unclosed
			// quote runs to the end of the text.
			if (end < n && s.charAt(end) == '"') {
				end = s.indexOf('"', end + 1);
				end = (end == -1) ? n : end + 1;
			} else {
				while (end < n && !Character.isWhitespace(s.charAt(end)) && s.charAt(end) != '=') end++;
				int next = end;
				while (next < n && Character.isWhitespace(s.charAt(next))) next++;
				// If the next non-blank character is '=', the word just read was the next key, so
				// this value is empty.
				if (next < n && s.charAt(next) == '=') end = start;
			}
			table.put(key, s.substring(start, end));
			// The next key search starts right after this value.
			i = end;
		}
		return table;
	}

	// ----- streams and files

	public static byte[] readInputStream(InputStream in, FeedbackMonitor monitor, long length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		readInputStream(out, in, monitor, length);
		return out.toByteArray();
	}

	/**
	 * Copies <code>length</code> bytes (or everything up to the end, if length is negative)
	 * from <code>in</code> to <code>out</code>.  Neither stream is closed.
	 */
	public static void readInputStream(OutputStream out, InputStream in, FeedbackMonitor monitor, long length) throws IOException {
		// The maximum is only set when the length is known.
		if (monitor != null && length > 0) monitor.setMaximum((int) length);
		byte[] b = new byte[4096];
		long total = 0;
		while (length < 0 || total < length) {
			// Never reads past the length, so any later bytes stay in the stream for the caller.
			int max = (length < 0) ? b.length : (int) Math.min(b.length, length - total);
			int k = in.read(b, 0, max);
			if (k == -1) {
				if (length < 0) break;
				// A stream that ends short of a known length is an error; with an unknown length,
				// the end simply stops the copy.
				throw new EOFException("Expected " + length + " bytes, read " + total + ".");
			}
			out.write(b, 0, k);
			total += k;
			if (monitor != null) {
				// Cancelling is checked after each block, so the bytes already copied stay in out.
				if (monitor.isCancelled()) throw new UserCancelledException();
				if (length > 0) monitor.setProgress((int) total);
			}
		}
	}

	/**
	 * Writes <code>length</code> bytes of <code>in</code> (everything if negative) to
	 * <code>file</code>, or to a new temp file with that suffix if <code>file</code> is null.
	 */
	public static File readFileFromInputStream(File file, InputStream in, long length, String suffix) throws IOException {
		if (file == null) file = FileManager.createTempFile(null, "data", suffix, true);
		OutputStream out = new FileOutputStream(file);
		try {
			readInputStream(out, in, null, length);
		} finally {
			out.close();
		}
		return file;
	}

	public static void writeFileToOutputStream(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			readInputStream(out, in, null, -1);
		} finally {
			in.close();
		}
	}

	public static StringBuffer readFile(File file) throws IOException {
		return readFile(file.toURI().toURL());
	}

	public static StringBuffer readFile(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			// Always decoded as UTF-8, whatever the system default is.
			return new StringBuffer(new String(readInputStream(in, null, -1), "UTF-8"));
		} finally {
			in.close();
		}
	}

	public static void writeFile(File file, String text) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// Written as UTF-8, replacing any old content.
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public static boolean copyFile(File src, File dest) throws IOException {
		return copyFile(src, dest, null, null);
	}

	/** Copies a file, showing <code>note</code> in the monitor (if any). */
	public static boolean copyFile(File src, File dest, FeedbackMonitor monitor, String note) throws IOException {
		if (monitor != null && note != null) monitor.setNote(note);
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dest);
		try {
			// The length is taken from the source, so a source that shrinks during the copy raises
			// EOFException.
			readInputStream(out, in, monitor, src.length());
		} finally {
			in.close();
			out.close();
		}
		// Always true; failures come as exceptions.
		return true;
	}

	/** Writes the bytes to a new temp file. */
	public static File dumpBytes(byte[] b) throws IOException {
		File file = FileManager.createTempFile(null, "dump", "tmp", true);
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(b);
		} finally {
			out.close();
		}
		return file;
	}

	/** Whether the two streams hold the same bytes.  Both are closed. */
	public static boolean areStreamsEqual(InputStream in1, InputStream in2) throws IOException {
		in1 = new BufferedInputStream(in1);
		in2 = new BufferedInputStream(in2);
		try {
			int k;
			do {
				k = in1.read();
				// Compared byte by byte until both streams end together. If one stream is shorter,
				// it returns -1 first and the streams compare unequal.
				if (k != in2.read()) return false;
			} while (k != -1);
			return true;
		} finally {
			in1.close();
			in2.close();
		}
	}

	public static byte[] download(URL url, FeedbackMonitor monitor) throws IOException {
		URLConnection c = url.openConnection();
		InputStream in = c.getInputStream();
		try {
			// When the length is unknown (-1), everything up to the end is read and no progress
			// maximum is set.
			return readInputStream(in, monitor, c.getContentLengthLong());
		} finally {
			in.close();
		}
	}

	/** Downloads a URL to <code>file</code>, or to a temp file named after the URL if that is null. */
	public static File downloadURL(URL url, File file, FeedbackMonitor monitor) throws IOException {
		if (file == null) {
			// The URL path is decoded, so ".../my%20photo.jpg" gives the temp name "my photo" with
			// suffix "jpg".
			String name = new File(URLDecoder.decode(url.getPath(), "UTF-8")).getName();
			file = FileManager.createTempFile(null, getFileNameWithoutSuffix(name), getSuffix(name), true);
		}
		URLConnection c = url.openConnection();
		InputStream in = c.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			readInputStream(out, in, monitor, c.getContentLengthLong());
		} finally {
			in.close();
			out.close();
		}
		return file;
	}

	// ----- finding files

	public static File findFile(String name, PrintStream log) {
		return findFile(name, log, true);
	}

	/**
	 * Looks for a file or folder named <code>name</code> next to the application (the working
	 * directory and the folder the code was loaded from, and their parents) and in the user's
	 * home.  If <code>searchSubfolders</code> is true the subfolders of the working directory
	 * and of the code folder are searched too (three levels deep).  Progress is reported to
	 * <code>log</code>, if any.
	 */
	public static File findFile(String name, PrintStream log, boolean searchSubfolders) {
		Vector roots = new Vector();
		roots.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
		try {
			// The code location is either a jar or a classes folder; for a jar, its folder is
			// used. Any failure just leaves it out.
			File code = new File(MiscIO.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			code = code.isFile() ? code.getParentFile() : code;
			if (!roots.contains(code)) roots.add(code);
		} catch (Exception e) {}
		// deep marks the roots whose subfolders may be searched. Parents and the home folder,
		// added below, are only checked directly.
		int deep = roots.size();
		for (int a = 0; a < deep; a++) {
			File parent = ((File) roots.get(a)).getParentFile();
			if (parent != null && !roots.contains(parent)) roots.add(parent);
		}
		File home = new File(System.getProperty("user.home"));
		if (!roots.contains(home)) roots.add(home);
		for (int a = 0; a < roots.size(); a++) {
			File root = (File) roots.get(a);
			if (log != null) log.println("MiscIO.findFile: looking for \"" + name + "\" in " + root);
			// Depth 3 reaches root/a/b/c/name.
			File f = findFile(root, name, searchSubfolders && a < deep ? 3 : 0);
			if (f != null) {
				if (log != null) log.println("MiscIO.findFile: found " + f);
				return f;
			}
		}
		if (log != null) log.println("MiscIO.findFile: \"" + name + "\" was not found.");
		return null;
	}

	private static File findFile(File dir, String name, int depth) {
		File f = new File(dir, name);
		if (f.exists()) return f;
		if (depth <= 0) return null;
		File[] list = dir.listFiles();
		// listFiles gives null for a folder that can't be read.
		if (list == null) return null;
		// Depth-first: a match deep inside an earlier subfolder wins over a shallower one in a
		// later subfolder. Hidden folders are skipped.
		for (int a = 0; a < list.length; a++) {
			if (list[a].isDirectory() && !list[a].isHidden()) {
				f = findFile(list[a], name, depth - 1);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** The shared media folder of this name (such as "Clip Art"), or null. */
	public static File getMediaDirectory(String name) {
		return Tech4Learning.findSharedDirectory(name);
	}

	// ----- dialogs

	public static File getDefaultDirectory(String key) {
		return (File) defaultDirectories.get(key);
	}

	public static void setDefaultDirectory(String key, File dir) {
		defaultDirectories.put(key, dir);
	}

	private static JFileChooser getChooser() {
		if (choosers[0] == null) {
			try {
				// The chooser is built on the event thread, waiting for it if called from another
				// thread. Any failure is rethrown unchecked.
				if (SwingUtilities.isEventDispatchThread()) new FileChooserInitializer(choosers).run();
				else SwingUtilities.invokeAndWait(new FileChooserInitializer(choosers));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		JFileChooser c = choosers[0];
		// One chooser serves every dialog, so the filters and selection left by the last dialog
		// are cleared here.
		c.resetChoosableFileFilters();
		c.setAcceptAllFileFilterUsed(true);
		c.setSelectedFile(null);
		return c;
	}

	private static FileFilter toFileFilter(final FilenameFilter filter, final String description) {
		// A filter that is already a FileFilter is used as it is, so its own description shows.
		if (filter instanceof FileFilter) return (FileFilter) filter;
		return new FileFilter() {
			public boolean accept(File f) {
				// Folders always pass, so the user can move into them.
				return f.isDirectory() || filter.accept(f.getParentFile(), f.getName());
			}
			public String getDescription() {
				return description;
			}
		};
	}

	/** Lets the user pick a file to open; returns null if he cancels. */
	public static File openFileDialog(File file, Frame frame, FilenameFilter filter, String description) {
		JFileChooser c = getChooser();
		c.setDialogTitle(description);
		c.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (filter != null) c.setFileFilter(toFileFilter(filter, description));
		// Without a file, the last directory used under this description is opened.
		File dir = (file != null) ? file : getDefaultDirectory(description);
		if (dir != null) c.setCurrentDirectory(dir.isDirectory() ? dir : dir.getParentFile());
		if (c.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return null;
		// The directory is remembered under the description, which is also the dialog title.
		setDefaultDirectory(description, c.getCurrentDirectory());
		return c.getSelectedFile();
	}

	/** Lets the user pick a folder; returns null if he cancels. */
	public static File openFolderDialog(File folder, Frame frame, String title) {
		JFileChooser c = getChooser();
		c.setDialogTitle(title);
		c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (folder != null) c.setCurrentDirectory(folder);
		int i = c.showOpenDialog(frame);
		// The mode is set back to files, so the shared chooser is in file mode for the next
		// caller.
		c.setFileSelectionMode(JFileChooser.FILES_ONLY);
		return (i == JFileChooser.APPROVE_OPTION) ? c.getSelectedFile() : null;
	}

	/** Asks where to make a new folder of the given name; returns null if the user cancels. */
	public static File saveFolderDialog(File folder, Frame frame, String title, String name) {
		// With a null suffix, no suffix is added. The folder is only chosen here, not made.
		return saveFileDialog(folder, frame, title, name, null);
	}

	public static File saveFileDialog(File file, Frame frame, String name, String suffix) {
		return saveFileDialog(file, frame, null, name, suffix);
	}

	public static File saveFileDialog(File file, Frame frame, String title, String name, String suffix) {
		return saveFileDialog(file, frame, title, name, suffix, true);
	}

	/**
	 * Asks where to save a file, adds the suffix if the user left it off, and (if
	 * <code>confirmReplace</code>) asks before replacing a file.  Returns null if he cancels.
	 * The directory is remembered under the title.
	 */
	public static File saveFileDialog(File file, Frame frame, String title, String name, String suffix, boolean confirmReplace) {
		initialize();
		JFileChooser c = getChooser();
		c.setDialogTitle(title);
		c.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The directory is remembered under the title, or under the suffix when there is no title.
		String key = (title != null) ? title : suffix;
		File dir = (file != null) ? (file.isDirectory() ? file : file.getParentFile()) : getDefaultDirectory(key);
		if (dir != null) c.setCurrentDirectory(dir);
		String fileName = (file != null && !file.isDirectory()) ? file.getName() : name;
		// Compared without case: for the suffix png, "Photo.PNG" keeps its name and "photo"
		// becomes "photo.png".
		if (fileName != null && suffix != null && !getSuffix(fileName).equalsIgnoreCase(suffix)) fileName += "." + suffix;
		if (fileName != null) c.setSelectedFile(new File(c.getCurrentDirectory(), fileName));
		while (true) {
			if (c.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return null;
			File f = c.getSelectedFile();
			// The suffix is checked again on what the user typed, before the replace prompt, so
			// the prompt names the file that will be written.
			if (suffix != null && !getSuffix(f.getName()).equalsIgnoreCase(suffix)) f = new File(f.getParentFile(), f.getName() + "." + suffix);
			if (confirmReplace && f.exists()) {
				int i = JOptionPane.showConfirmDialog(frame, strings.get("MiscIO.ReplaceFile", f.getName()),
						title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// Answering no brings the dialog back rather than cancelling.
				if (i != JOptionPane.YES_OPTION) continue;
			}
			setDefaultDirectory(key, f.getParentFile());
			return f;
		}
	}

	/** Asks the user where the file of this name is; returns null if he cancels. */
	public static File letUserLocateFile(Frame frame, final String fileName) {
		initialize();
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Only this exact name passes, ignoring case.
				return name.equalsIgnoreCase(fileName);
			}
		};
		return openFileDialog(null, frame, filter, strings.get("MiscIO.LocateFile", fileName));
	}

	/**
	 * Tells the user if any of the media folders this application ships with (such as "Clip
	 * Art") can't be found.
	 */
	public static void showMissingFilesDialog(Frame frame, String appName, String[] folders) {
		initialize();
		StringBuffer missing = new StringBuffer();
		for (int a = 0; a < folders.length; a++) {
			// Each missing folder goes on its own indented line.
			if (getMediaDirectory(folders[a]) == null) missing.append("\n    ").append(folders[a]);
		}
		// Nothing is shown when every folder is found.
		if (missing.length() == 0) return;
		String msg = strings.get("MiscIO.MissingFiles", appName) + "\n" + missing;
		JOptionPane.showMessageDialog(frame, msg, strings.get("MiscIO.MissingFilesTitle", appName), JOptionPane.WARNING_MESSAGE);
	}
}
