/*
 * Wraps an iPhoto library as a three-level tree for the library panel: a root with no parent lists
 * albums, an album lists its photos, and a photo is a leaf holding the record fetched from
 * IPhotoUtilities. Container status comes only from photoID being null, so the root and album
 * constructors build containers and the four-argument constructor builds a leaf. listChildren and
 * searchChildren either push labels straight into a SortedListModel or return an array, checking
 * the Cancellable as they go. The nested label class takes its icon, text and thumbnail file from
 * the same photo record.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.SortedListModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;

public class IPhotoLibraryObject implements LibraryObject {

	String name;
	/**
	 * Null for the root and for albums; set only for photos, and its presence alone is what makes
	 * an object a leaf.
	 */
	String photoID;  
	/**
	 * Photo record from IPhotoUtilities.getPhoto, read by keys such as Caption, ImagePath and
	 * ThumbPath; null for containers.
	 */
	Map photoInfo;
	IPhotoLibraryObject parent;
	LibraryPanel library;
	Comparator defaultComparator;

	public IPhotoLibraryObject(LibraryPanel library, String name) {
		this.library = library;
		this.name = name;
	}

	public IPhotoLibraryObject(LibraryPanel library, String name, IPhotoLibraryObject parent) {
		this.library = library;
		this.name = name;
		this.parent = parent;
	}

	public IPhotoLibraryObject(LibraryPanel library, String name, String photoID, IPhotoLibraryObject parent) {
		this.library = library;
		this.parent = parent;
		this.photoID = photoID;
		this.photoInfo = IPhotoUtilities.getPhoto(photoID);
		// The name argument is not stored: the photo's Caption becomes the name.
		this.name = (String) photoInfo.get("Caption");
	}

	public String getName() {
		// A null name, as for a root built with none, is replaced by iPhoto and kept from then on.
		if (name == null) name = "iPhoto";
		return name;
	}

	public boolean isContainer() {
		if (photoID == null) return true;
		return false;
	}

	public LibraryObject[] listChildren(SortedListModel model, Cancellable cancellable) {
		if (isContainer() == false) return null;
		if (parent == null) {
			String[] names = IPhotoUtilities.listAlbums();
			IPhotoLibraryObject[] children = new IPhotoLibraryObject[names.length];
			for (int i = 0; i<names.length; i++) {
				children[i] = new IPhotoLibraryObject(library, names[i], this);
			}
			return children;			
		} else {
			// Albums are looked up by their name, not by an ID.
			String[] names = IPhotoUtilities.listFiles(getName());
			// With a model, labels are added as each photo is built and null is returned, so
			// results must be read from the model; on cancellation the photos added so far stay
			// there.
			if (model != null) {
				for (int i=0 ; i<names.length; i++) {
					if (cancellable != null && cancellable.isCancelled()) return null;
					// Each listed value serves as both name and photoID; the constructor then
					// swaps the name for the caption.
					IPhotoLibraryObject child = new IPhotoLibraryObject(library, names[i], names[i], this);
					model.add(library.createLabel(child, null));
				}
				return null;
			} else {
				IPhotoLibraryObject[] children = new IPhotoLibraryObject[names.length];
				for (int i = 0; i<names.length;  i++) {
					if (cancellable != null && cancellable.isCancelled()) return null;
					IPhotoLibraryObject child = new IPhotoLibraryObject(library, names[i], names[i], this);
					children[i] = child;
				}
				return children;
			}
		}
	}

	private String[] getChildList() {
		if (parent == null) return null;
		return IPhotoUtilities.listFiles(getName());
	}

	public int getChildCount() {
		// -1 means no count: either a photo, or an exception thrown while listing albums or files.
		if (isContainer() == false) return -1;
		try {
			if (parent == null) {
				String[] names = IPhotoUtilities.listAlbums();
				return names.length;
			} 
			String[] names = IPhotoUtilities.listFiles(getName());
			return names.length;
		} catch (Exception e) {
			return -1;
		}
	}

	public Object getObject() {
		if (isContainer()) {
			// Containers give an IPhotoAlbumFile wrapping this object; photos give the file at
			// their ImagePath.
			return new IPhotoAlbumFile(this);
		} else {
			Map map = photoInfo;
			String path = (String) map.get("ImagePath");
			return new File(path);
		}
	}

	public LibraryObject getParent() {
		return parent;
	}

	public LibraryFileLabel getLibraryFileLabel() {
		return new IPhotoLibraryFileLabel(this, this);

	}

	static class IPhotoLibraryFileLabel extends LibraryFileLabel {
		private Icon icon;
		final IPhotoLibraryObject owner;

		public IPhotoLibraryFileLabel(IPhotoLibraryObject object, IPhotoLibraryObject lo) {
			super(lo);
			this.owner = object;
			if (lo.isContainer()) {
				initialize((File)null, null);
				text = lo.getName();
				tip = text;
				// The root shows the archive directory's default icon when the archive path is a
				// directory, otherwise the generic directory image, scaled either way.
				if (lo.parent == null) {
					String p = IPhotoUtilities.getArchivePath();
					File ipf = new File(p);
					if (ipf.isDirectory()) {
						setScalingIcon(true);
						icon = getDefaultIcon(ipf);
					} else {
						setScalingIcon(true);
						icon = getPreviewIcon(getDefaultDirectoryImage());
					}
				} else {
					// An album with its own icon image shows it unscaled; otherwise the scaled
					// directory image is used.
					BufferedImage b = IPhotoUtilities.getAlbumIcon(text);
					if (b != null) {
						setScalingIcon(false);
						icon = getPreviewIcon(b);
					} else {
						setScalingIcon(true);
						icon = getPreviewIcon(getDefaultDirectoryImage());
					}
				}

				setIcon(icon);
				setDisabledIcon(icon);
				setText(text);
				setToolTipText(tip);
				iconLoaded = true;
			} else {
				// Photos show their caption as text and tooltip, while the text and tip fields
				// hold the name.
				showText = true;
				String caption = (String) lo.getPhotoInfo().get("Caption");
				String path = (String) lo.getPhotoInfo().get("ImagePath");
				initialize(new File(path),null);
				text = lo.getName();
				tip = text;
				setText(caption);
				setToolTipText(caption);
			}
		}

		protected Icon getDefaultIcon(File dir) {
			setScalingIcon(true);
			return super.getDefaultIcon(dir);
		}

		public File getThumbnailFile() {
			// Photos prefer their ThumbPath file when it exists and can be read; containers and
			// missing thumbnails fall back to the superclass.
			if (!lo.isContainer()) {
				Map map = owner.photoInfo;
				String path = (String) map.get("ThumbPath");
				File f = new File(path);
				if (f.exists() && f.canRead()) return f;
			}
			return super.getThumbnailFile();
		}      
	}


	/**
	 * Album names and image fields are lowercased and searched for query as given; matches go to
	 * model as labels when both model and library are set, else into the returned array. The
	 * recursive flag is not read, and on cancellation the matches found so far are returned.
	 */
	public LibraryObject[] searchChildren(String query, SortedListModel model, boolean recursive, Cancellable cancellable) {
		Vector children = new Vector();
		if (parent == null) {
			String[] names = IPhotoUtilities.listAlbums();
			for (int i=0; i<names.length; i++) {
				if (names[i].toLowerCase().indexOf(query) != -1) {
					LibraryObject lo = new IPhotoLibraryObject(library, names[i], this);
					if (model != null && library != null) {
						model.add(library.createLabel(lo, null));
					} else {
						children.add(lo);
					}
				}
			}
			if (cancellable != null && cancellable.isCancelled()) return (LibraryObject[]) children.toArray(new LibraryObject[children.size()]);
		}
		// Image keys already reported, so an image matching on several fields appears once.
		Vector addedImages = new Vector();

		// Every image in the library is scanned, whichever object the search starts from.
		Map images = IPhotoUtilities.listAllFiles();
		Set imageKeys = images.keySet();
		Iterator imageIter = imageKeys.iterator();
		while (imageIter.hasNext()) {
			String name;
			String imageKey = (String) imageIter.next();
			Map image = (Map) images.get(imageKey);
			if (image != null) {
				Set keys = image.keySet();
				Iterator keyIter = keys.iterator();
				while (keyIter.hasNext()) {
					String key = (String) keyIter.next();
					String searchable = null;
					// Image paths are matched by file name without suffix, thumbnail paths not at
					// all, and every other value as a string.
					if (key.equalsIgnoreCase("ImagePath")) {
						searchable = MiscIO.getFileNameWithoutSuffix((String)image.get(key));
					} else if (key.equalsIgnoreCase("ThumbPath")) {
						searchable = null;
					} else {
						searchable = (String) image.get(key);
					}
					if (searchable != null && searchable.toLowerCase().indexOf(query) != -1) {
						name = (String) image.get("Caption");
						LibraryObject lo = new IPhotoLibraryObject(library, name, imageKey, this);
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

	
	public Map getPhotoInfo() {
		return photoInfo;
	}


	public Comparator getPreferredComparator() {
		return null;
	}

	public boolean isMissing() {
		return false;
	}
}
