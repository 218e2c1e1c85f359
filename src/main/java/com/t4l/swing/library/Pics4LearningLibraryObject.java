package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SortedListModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * The online image library in the library panel: its categories, subcategories
 * and images, as the library's server lists them.
 * <P>The server answers <code>query.xml</code> requests: with <code>category=root</code>
 * it lists the categories (<code>&lt;category name="..."&gt;</code> lines); with a
 * category it names that category, then lists its subcategories
 * (<code>&lt;subcategory name="..."&gt;</code> lines) and its images; with a subcategory,
 * or with <code>query=</code> words, it lists images. Each image is an
 * <code>&lt;image&gt;</code> block of <code>&lt;key&gt;value&lt;/key&gt;</code> lines: its
 * <code>name</code>, <code>src</code>, <code>thumbwidth</code> and <code>thumbheight</code>,
 * and optionally the <code>thumb</code> address of a smaller picture.
 * <P>The server's address is the setting <code>SERVER_KEY</code> (a system property, or
 * else a roaming preference), by default the library's own site.
 */
public class Pics4LearningLibraryObject implements LibraryObject {
	/** The setting that holds the address of the library's server. */
	public static final String SERVER_KEY = "library.pics4learning.server";
	public static final String DEFAULT_SERVER = "http://www.pics4learning.com";

	LibraryPanel library;
	ExtendedURL url;
	Pics4LearningLibraryObject parent;
	Comparator comparator;

	/** The address of the library's server, without a closing slash. */
	public static String getServer() {
		// A system property overrides the roaming preference; an empty value falls back to the
		// default server.
		String s = System.getProperty(SERVER_KEY);
		if (s == null && PreferenceManager.roaming != null)
			s = PreferenceManager.roaming.getString(SERVER_KEY, null);
		if (s == null || s.length() == 0)
			s = DEFAULT_SERVER;
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/** The start of every query to the server. */
	public static String getQueryBase() {
		// The query string begins with "&" and so does every parameter added later; the locale
		// reads like "en_US".
		return getServer() + "/query.xml?&locale=" + Locale.getDefault();
	}

	/** The library's top level: its categories. */
	public Pics4LearningLibraryObject(LibraryPanel library) {
		this(library, makeURL(getQueryBase() + "&category=root", "Pics4Learning"));
	}

	public Pics4LearningLibraryObject(LibraryPanel library, URL url) {
		this(library, new ExtendedURL(url));
	}

	public Pics4LearningLibraryObject(LibraryPanel library, ExtendedURL url) {
		this.library = library;
		this.url = url;
		// A child learns its parent through the "parent" entry that read() and child() put in its
		// URL.
		if (url.get("parent") instanceof Pics4LearningLibraryObject)
			parent = (Pics4LearningLibraryObject) url.get("parent");
	}

	static ExtendedURL makeURL(String address, String name) {
		try {
			ExtendedURL eu = new ExtendedURL(new URL(address));
			eu.setName(name);
			return eu;
		} catch (Exception e) {
			// A malformed address becomes an unchecked exception, carrying only the message.
			throw new RuntimeException(e.getMessage());
		}
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			// If encoding fails, the raw text goes into the query.
			return s;
		}
	}

	public String getName() {
		if (url.getName() != null)
			return url.getName();
		String s = url.getURL().getFile();
		// Without a name, the last part of the URL's file is used: "/pics/cat.jpg" gives
		// "cat.jpg".
		return s.substring(s.lastIndexOf('/') + 1);
	}

	public boolean isMissing() {
		return false;
	}

	/** Queries (categories) are containers; images are not. */
	public boolean isContainer() {
		// Any "?" makes an entry a container, so an image whose source has a query string counts
		// as one too.
		return url.getURL().toString().indexOf('?') != -1;
	}

	public LibraryObject[] listChildren(SortedListModel positions, Cancellable lock) {
		if (!isContainer())
			return null;
		return read(url.getURL(), lock);
	}

	/** The count is not known without asking the server. */
	public int getChildCount() {
		return -1;
	}

	/** Only the top level searches, for images whose words match the text. */
	public LibraryObject[] searchChildren(String text, SortedListModel positions, boolean fullTextSearch, Cancellable lock) {
		// Child queries return no results; only the top level, which has no parent, searches.
		if (parent != null || !isContainer())
			return new LibraryObject[0];
		try {
			return read(new URL(getQueryBase() + "&query=" + encode(text)), lock);
		} catch (Exception e) {
			ErrorManager.println(e);
			return new LibraryObject[0];
		}
	}

	/** The URL of the image, or of the query. */
	public Object getObject() {
		return url;
	}

	public LibraryObject getParent() {
		return parent;
	}

	public LibraryFileLabel getLibraryFileLabel() {
		return new Pics4LearningFileLabel(this);
	}

	public Comparator getPreferredComparator() {
		// Made on first use and then kept for this entry.
		if (comparator == null)
			comparator = new LibraryFileLabelComparator();
		return comparator;
	}

	/** Reads the entries the server lists at this address. */
	LibraryObject[] read(URL address, Cancellable lock) {
		Vector v = new Vector();
		// A root listing is recognized only by this text appearing in the address.
		boolean isRootQuery = address.toString().indexOf("category=root") != -1;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(address.openStream(), "UTF-8"));
			try {
				String category = null;
				String line = br.readLine();
				while (line != null) {
					// A cancel returns null, not the entries read so far.
					if (lock != null && lock.isCancelled())
						return null;
					line = line.trim();
					if (line.startsWith("<category")) {
						// A category line sets the category that the subcategory lines after it
						// belong to; only in a root listing does it also become an entry.
						category = parseTag(line);
						if (isRootQuery && category != null)
							v.add(child(getQueryBase() + "&category=" + encode(category), category));
					} else if (line.startsWith("<subcategory")) {
						String sub = parseTag(line);
						// Subcategory lines that come before any category line are skipped.
						if (!isRootQuery && category != null && sub != null)
							v.add(child(getQueryBase() + "&category=" + encode(category) + "&subcategory=" + encode(sub), sub));
					} else if (line.startsWith("<image>")) {
						StringBuffer keys = new StringBuffer();
						line = br.readLine();
						// Collects the key lines up to "</image>"; if the stream ends first, the
						// lines read so far are parsed.
						while (line != null && !line.trim().startsWith("</image>")) {
							keys.append(line.trim()).append('\n');
							line = br.readLine();
						}
						ExtendedURL eu = parseKeys(keys.toString());
						if (eu != null) {
							eu.put("parent", this);
							v.add(new Pics4LearningLibraryObject(library, eu));
						}
					}
					line = br.readLine();
				}
			} finally {
				br.close();
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		return (LibraryObject[]) v.toArray(new LibraryObject[v.size()]);
	}

	LibraryObject child(String address, String name) {
		ExtendedURL eu = makeURL(address, name);
		eu.put("parent", this);
		return new Pics4LearningLibraryObject(library, eu);
	}

	/** The text between the first pair of double quotes, or null. */
	static String parseTag(String s) {
		int i = s.indexOf('"');
		int j = i < 0 ? -1 : s.indexOf('"', i + 1);
		// A line such as <category name="Animals"> gives "Animals"; a line without a closing quote
		// gives null.
		return j < 0 ? null : s.substring(i + 1, j);
	}

	/** The image of a block of keys, or null if it has no source or no numeric thumbnail size. */
	static ExtendedURL parseKeys(String keys) throws Exception {
		Hashtable table = new Hashtable();
		BufferedReader br = new BufferedReader(new StringReader(keys));
		String line = br.readLine();
		while (line != null) {
			int i = line.indexOf('>');
			// "i > 1" demands a key of at least one character; a value must end with its closing
			// tag on the same line.
			if (line.startsWith("<") && i > 1) {
				String key = line.substring(1, i);
				int j = line.indexOf("</" + key + ">", i);
				if (j != -1) {
					String data = line.substring(i + 1, j).trim();
					// spaces in links are written as %20 so the URL can be built
					if (data.startsWith("http:/") || data.startsWith("https:/"))
						data = data.replaceAll(" ", "%20");
					table.put(key, data);
				}
			}
			line = br.readLine();
		}
		if (table.get("src") == null)
			return null;
		try {
			// The sizes are only checked; a missing or non-numeric size throws
			// NumberFormatException and drops the image.
			Integer.parseInt((String) table.get("thumbwidth"));
			Integer.parseInt((String) table.get("thumbheight"));
		} catch (NumberFormatException e) {
			return null;
		}
		ExtendedURL eu = new ExtendedURL(new URL((String) table.get("src")));
		Enumeration e = table.keys();
		while (e.hasMoreElements()) {
			String k = (String) e.nextElement();
			// Every key is kept in the URL, so "thumb" and the sizes can be read later through
			// get().
			eu.put(k, table.get(k));
		}
		if (table.get("name") != null)
			eu.setName((String) table.get("name"));
		return eu;
	}

	/** The label of an entry: a folder for a category, a thumbnail for an image. */
	static class Pics4LearningFileLabel extends LibraryFileLabel {
		private static final long serialVersionUID = 1L;

		final Pics4LearningLibraryObject owner;

		Pics4LearningFileLabel(Pics4LearningLibraryObject owner) {
			super(owner);
			this.owner = owner;
			if (owner.isContainer()) {
				initialize(null, null);
				text = tip = owner.getName();
				// A folder gets the default directory image at once and is marked as loaded.
				setIcon(getPreviewIcon(getDefaultDirectoryImage()));
				setText(text);
				setToolTipText(tip);
				iconLoaded = true;
			} else {
				initialize(null, owner.url);
				text = tip = owner.getName();
				setText(text);
				setToolTipText(tip);
			}
		}

		/** The smaller picture of an image, if the server names one. */
		public URL getThumbnailURL() {
			if (owner.isContainer())
				return null;
			Object thumb = owner.url.get("thumb");
			try {
				if (thumb != null)
					return new URL(thumb.toString());
			} catch (Exception e) {
			}
			// With no "thumb" key, or one that is not a valid URL, the full image is used.
			return owner.url.getURL();
		}
	}
}
