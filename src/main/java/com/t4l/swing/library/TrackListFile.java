package com.t4l.swing.library;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

/**
 * A music track list (such as a playlist of a music library) seen as a folder:
 * it is a directory whose files are the list's tracks that are stored on this
 * machine, and whose folders are the lists it holds.
 */
public class TrackListFile extends File {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient: the track list is not serialized and is null in a deserialized copy.
	 */
	transient LibraryObject trackList;

	public TrackListFile(LibraryObject trackList) {
		// The path joins the names of all ancestor lists: a list "Mix" inside "Music" has the path
		// "Music" + separator + "Mix".
		super(trackList.getParent() == null ? trackList.getName()
				: new TrackListFile(trackList.getParent()).getPath() + separator + trackList.getName());
		this.trackList = trackList;
	}

	public LibraryObject getTrackList() {
		return trackList;
	}

	public String getName() {
		return trackList.getName();
	}

	/**
	 * Reports an existing, readable directory whatever is on disk, because the list is not a real
	 * folder.
	 */
	public boolean exists() {
		return true;
	}

	public boolean isDirectory() {
		return true;
	}

	public boolean isFile() {
		return false;
	}

	public boolean canRead() {
		return true;
	}

	/** The tracks stored on this machine, and the track lists this list holds. */
	public File[] listFiles() {
		// Lists without a position model or a way to cancel.
		LibraryObject[] children = trackList.listChildren(null, null);
		Vector v = new Vector();
		for (int a = 0; children != null && a < children.length; a++) {
			Object obj = children[a].getObject();
			// Only children whose object is a File are kept; others are skipped.
			if (obj instanceof File)
				v.add(obj);
		}
		return (File[]) v.toArray(new File[v.size()]);
	}

	public File[] listFiles(FileFilter filter) {
		File[] files = listFiles();
		Vector v = new Vector();
		for (int a = 0; a < files.length; a++) {
			if (filter == null || filter.accept(files[a]))
				v.add(files[a]);
		}
		return (File[]) v.toArray(new File[v.size()]);
	}

	public String[] list() {
		File[] files = listFiles();
		String[] names = new String[files.length];
		for (int a = 0; a < files.length; a++)
			names[a] = files[a].getName();
		return names;
	}
}
