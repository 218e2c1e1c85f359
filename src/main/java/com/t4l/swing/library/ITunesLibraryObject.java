/*
 * Wraps an iTunes library as a tree for the library panel: a root with no parent lists playlists,
 * a playlist lists its tracks, and a track is a leaf holding the record from
 * ITunesUtilities.getTrack. Container status is a flag set by the constructor used: the two- and
 * three-argument forms build containers, the four-argument form a track. Children and search
 * results either go straight into a SortedListModel as labels or come back as an array, with
 * cancellation checked while they are built. The nested label class turns the track record into an
 * icon, text and an HTML tooltip.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.io.ITunesUtilities;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.SortedListModel;
import com.t4l.util.StringSearch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;

public class ITunesLibraryObject implements LibraryObject {

	String name;
	/**
	 * Playlist ID for playlists, track ID for tracks, null for the root.
	 */
	String ID;  
	/**
	 * Track record read by keys such as Name, Location, Artist and Album; null for containers.
	 */
	Map info;
	boolean isContainer = false;
	ITunesLibraryObject parent;
	LibraryPanel library;
	Comparator defaultComparator;


	public ITunesLibraryObject(LibraryPanel library, String name) {
		this.library = library;
		this.name = name;
		isContainer = true;
	}

	public ITunesLibraryObject(LibraryPanel library, String ID, ITunesLibraryObject parent) {
		this.library = library;
		this.ID = ID;
		// The playlist's display name is looked up from its ID.
		name = ITunesUtilities.getPlayListName(ID);
		this.parent = parent;
		isContainer = true;
	}

	public ITunesLibraryObject(LibraryPanel library, String name, String ID, ITunesLibraryObject parent) {
		this.library = library;
		this.parent = parent;
		this.ID = ID;
		this.info = ITunesUtilities.getTrack(ID);
		// The name argument is not stored; the track's Name field replaces it.
		this.name = (String) info.get("Name");
		isContainer = false;
	}

	public String getName() {
		if (name == null) name = "iTunes";
		return name;
	}

	public boolean isContainer() {
		return isContainer;
	}

	public LibraryObject[] listChildren(SortedListModel model, Cancellable cancellable) {
		if (isContainer() == false) return null;
		if (parent == null) {
			String[] names = ITunesUtilities.listPlayLists();
			ITunesLibraryObject[] children = new ITunesLibraryObject[names.length];
			for (int i = 0; i<names.length; i++) {
				// Root children are built from playlist IDs, so the three-argument playlist
				// constructor is used.
				children[i] = new ITunesLibraryObject(library, names[i], this);
			}
			return children;			
		} else {
			String[] names = ITunesUtilities.getPlayListTracks(ID);
			// With a model, labels are added one by one and null is returned; without one an array
			// is returned, or null if cancelled part way.
			if (model != null) {
				for (int i=0 ; i<names.length; i++) {
					if (cancellable != null && cancellable.isCancelled()) return null;
					// The track ID fills both name and ID; the record's Name then becomes the
					// name.
					ITunesLibraryObject child = new ITunesLibraryObject(library, names[i], names[i], this);
					model.add(library.createLabel(child, null));
				}
				return null;
			} else {
				ITunesLibraryObject[] children = new ITunesLibraryObject[names.length];
				for (int i = 0; i<names.length;  i++) {
					if (cancellable != null && cancellable.isCancelled()) return null;
					ITunesLibraryObject child = new ITunesLibraryObject(library, names[i], names[i], this);
					children[i] = child;
				}
				return children;
			}
		}
	}

	public int getChildCount() {
		// Tracks report -1; exceptions from the lookups reach the caller.
		if (isContainer() == false) return -1;
		if (parent == null) {
			String[] names = ITunesUtilities.listPlayLists();
			return names.length;
		} else {
			String[] names = ITunesUtilities.getPlayListTracks(ID);
			return names.length;
		}
	}

	public Object getObject() {
		if (isContainer()) {
			return new TrackListFile(this);
		} else {
			String path = (String) info.get("Location");
			if (path.startsWith("file://localhost")) {
				path = path.substring(16, path.length());
				// Decoded as UTF-8, with '+' kept as a literal plus sign.
				try {
					path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					path = URLDecoder.decode(path);
				}
				return new File(path);
			} else {
				// Any other location is treated as a URL; a malformed one leaves url null, which
				// is still wrapped in an ExtendedURL.
				URL url = null;
				try {
					url = new URL(path);
				} catch (Exception e) {
				}
				return new ExtendedURL(url);
			}
		}
	}

	public LibraryObject getParent() {
		return parent;
	}

	public LibraryFileLabel getLibraryFileLabel() {
		return new ITunesLibraryFileLabel(this, this);
	}



	/**
	 * Label for one iTunes object; containers get their icon built at once, while tracks take
	 * their file or URL and tooltip from the track record.
	 */
	static class ITunesLibraryFileLabel extends LibraryFileLabel {
		private Icon icon;
		ITunesLibraryObject lo;
		final ITunesLibraryObject owner;

		public ITunesLibraryFileLabel(ITunesLibraryObject object, ITunesLibraryObject lo) {
			super(lo);
			this.owner = object;
			this.lo = lo;
			if (lo.isContainer()) {
				initialize((File)null, null);
				text = lo.getName();
				tip = text;
				if (lo.parent == null) {
					// Relative path, checked against the working directory; when it is not a
					// directory the generic directory image is used, unscaled on Windows and
					// scaled elsewhere.
					String p = "Music Folder";
					File ipf = new File(p);
					if (ipf.isDirectory()) {
						setScalingIcon(false);
						icon = getDefaultIcon(ipf);
					} else {
						setScalingIcon(OSTricks.usingWindows?false:true);
						icon = getPreviewIcon(getDefaultDirectoryImage());
					}
				} else {
					// getLibraryFileLabel passes the same object twice, so from there a playlist
					// always takes this branch: its own playlist icon unscaled, or the directory
					// image when it has none.
					if (object.isContainer()) {
						setScalingIcon(false);
						BufferedImage b = ITunesUtilities.getPlaylistIcon(lo.ID);
						if (b == null) b = getDefaultDirectoryImage();
						icon = getPreviewIcon(b);
					} else {
						setScalingIcon(OSTricks.usingWindows?false:true);
						icon = getPreviewIcon(getDefaultDirectoryImage());
					}
				}

				setIcon(icon);
				setDisabledIcon(icon);
				setText(text);
				setToolTipText(tip);
				iconLoaded = true;
			} else {
				showText = true;
				String caption = (String) lo.getInfo().get("Name");
				String path = (String) lo.getInfo().get("Location");
				String artist = (String) lo.getInfo().get("Artist");
				String album = (String) lo.getInfo().get("Album");
				if (path.startsWith("file://localhost")) {
					// Decoded as getObject() does, so the label shows the track's own file.
					initialize((File) lo.getObject(), null);
				} else {
					URL url = null;
					try {
						url = new URL(path);
					} catch (Exception e) {
					}
					initialize((File)null, new ExtendedURL(url));
				}
				text = lo.getName();
				setText(caption);
				String tip = null;
				// Field labels come from the panel's localized strings.
				String nl = LibraryPanel.libraryStrings.getString("ITunesLibraryObject.Name");
				String al = LibraryPanel.libraryStrings.getString("ITunesLibraryObject.Artist");
				String rl = LibraryPanel.libraryStrings.getString("ITunesLibraryObject.Album");
				// Artist and album are both listed only when both are present; a track with an
				// album but no artist shows its name alone.
				if (artist != null && album != null) {
					tip = 
							("<html>"+
									"<body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4>"+
									"<b>"+nl+":</b> "+caption +
									"<br><b>"+al+":</b> "+artist+
									"<br><b>"+rl+":</b> "+album+
									"</body></html>");
				} else if (artist != null) {
					tip = 
							("<html>"+
									"<body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4>"+
									"<b>"+nl+":</b> "+caption +
									"<br><b>"+al+":</b> "+artist+
									"</body></html>");
				} else {
					tip = 
							("<html>"+
									"<body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4>"+
									"<b>"+nl+":</b> "+caption +
									"</body></html>");
				}
				tooltip = null;
				setToolTipText(tip);
			}
		}

		protected Icon makeIcon() {
			// Tracks build their icon from the thumbnail file's icon image; containers keep the
			// superclass behaviour.
			if (lo.isContainer()) return super.makeIcon();


			File thumbnail = getThumbnailFile();
			return getPreviewIcon(getFileIconImage(thumbnail));
		}



	}  


	public LibraryObject[] searchChildren(String query, SortedListModel model, boolean recursive, Cancellable cancellable) {
		// Tracks have nothing to search, so an empty array rather than null is returned; the
		// recursive flag is not read, and on cancellation the matches so far are returned.
		if (isContainer() == false) return new LibraryObject[0];
		Vector children = new Vector();
		if (parent == null) {
			String[] names = ITunesUtilities.listPlayLists();
			for (int i=0; i<names.length; i++) {
				if (StringSearch.search(query, ITunesUtilities.getPlayListName(names[i]), true)) {
					// Here names holds playlist IDs, matched through their looked-up names.
					LibraryObject lo = new ITunesLibraryObject(library, names[i], this);
					if (model != null && library != null) {
						model.add(library.createLabel(lo, null));
					} else {
						children.add(lo);
					}
				}
			}
			if (cancellable != null && cancellable.isCancelled()) return (LibraryObject[]) children.toArray(new LibraryObject[children.size()]);
		}
		// Track keys already reported, so a track matching on several fields appears once.
		Vector addedImages = new Vector();

		// At the root every track in the library is searched; inside a playlist only that
		// playlist's own tracks are.
		Set playlistTracks = parent == null ? null : new HashSet(Arrays.asList(ITunesUtilities.getPlayListTracks(ID)));
		Map images = ITunesUtilities.listTracks();
		Set imageKeys = images.keySet();
		Iterator imageIter = imageKeys.iterator();
		while (imageIter.hasNext()) {
			String name;
			String imageKey = (String) imageIter.next();
			Map image = (Map) images.get(imageKey);
			if (image != null && (playlistTracks == null || playlistTracks.contains(imageKey))) {
				Set keys = image.keySet();
				Iterator keyIter = keys.iterator();
				while (keyIter.hasNext()) {
					String key = (String) keyIter.next();
					String searchable = null;
					// Location and Track Type are never searched, nor are values that are not
					// strings.
					if (key.equalsIgnoreCase("Location")) {
					} else if (key.equalsIgnoreCase("Track Type")) {
					} else if (image.get(key) instanceof String) {
						searchable = (String) image.get(key);
					}
					if (searchable != null && StringSearch.search(query,searchable, true)) {
						name = (String) image.get("Name");
						// Found tracks take the track key as ID, with this object as parent.
						LibraryObject lo = new ITunesLibraryObject(library, name, imageKey, this);
						if (addedImages.contains(imageKey) == false) {
							addedImages.add(imageKey);
							if (model != null && library != null) {
								model.add(library.createLabel(lo, null));
							} else {
								children.add(lo);
							}
						}
					}
				}
			}
			if (cancellable != null && cancellable.isCancelled()) return (LibraryObject[]) children.toArray(new LibraryObject[children.size()]);
		}
		return (LibraryObject[]) children.toArray(new LibraryObject[children.size()]);
	}


	public Map getInfo() {
		return info;
	}

	public Comparator getPreferredComparator() {
		return null;
	}

	public boolean isMissing() {
		return false;
	}
}
