package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.audio.AudioUtilities;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.swing.FileLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.resources.Messages;
import com.t4l.util.ExternalResourceBundle;
import com.t4l.util.StringSearch;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A library entry backed by a real file or folder; names may be localized through an
 * index.properties file in the same folder.
 */
public class FileLibraryObject implements LibraryObject
{	File file;
	Strings strings;
	BufferedImage thumbnail;
	LibraryPanel library;
	FilenameFilter combinedFilter = new CombinedFilenameFilter
		(	new FilenameFilter[]
			{	Tech4Learning.GRAPHIC_FILEFILTER,
				new SuffixFileFilter
					(	new String[]
						{	"txt",
							"rtf",
							"m4p"
						}),
				AudioUtilities.getFilenameFilter()
			},
			Messages.getString("LibraryPanel.SupportedTypesFilter"));
	boolean stringsLoaded = false;
	
	public FileLibraryObject
		(LibraryPanel library,
		 File file)
	{	this.file = file;
		this.library = library;
	}
	
	public FileLibraryObject
		(LibraryPanel library,
		 File file,
		 Strings strings)
	{	this.file = file;
		this.strings = strings;
		this.library = library;
	}
	
	public boolean isContainer()
	{	if (file.isDirectory() && (!isBundle(file))) return true;
		return false;
	}
	
	/**
	 * Create the new LibraryObject's to be display in the table.  If a model
	 * is given, labels for them are added to it instead.  The cancellable interface is used to see if
	 * the creation of these LibraryObject's has been canceled.
	 */
	 
	public LibraryObject[] listChildren(SortedListModel lm, Cancellable cancellable)
	{	Vector children = new Vector();
		// listFiles() returns null when the file cannot be listed; that is treated as an empty folder.
		File[] list = file.listFiles();
		if (list == null) list = new File[0];
		for (int i=0; i<list.length; i++)				// Add each child to the container
		{	if (cancellable.isCancelled()) return null;
			File f = list[i];
			String name = f.getName();
			if (		f.isHidden()
					|| (name.equals(FileLabel.INDEX_ICON))
					|| (isBundle(f)) ) continue;
			if (f.isDirectory()								// Add files based on desired filters
				|| ImageUtilities.accepts(f)
				|| combinedFilter.accept(f.getParentFile(), f.getName()))
			{	LibraryObject lo = new FileLibraryObject(library, f);
				FileLabel l = library.createLabel(lo, null);
					
				// With a model, labels go straight into it and the returned array stays empty;
				// after cancellation children are collected instead.
				if ((lm == null) || cancellable.isCancelled())		// No model, or cancelled
					children.add(lo);
				else lm.add(l);
			}
		}
		// A cancellation during the loop returns null rather than a partial array.
		if (cancellable.isCancelled()) return null;
		return (LibraryObject[])children.toArray(new LibraryObject[children.size()]);
	}
	
	/**
	 * Only Mac OSX deals with bundles
	 */
	private boolean isBundle(File f)
	{	if (OSTricks.usingWindows) return false;
		// Folders ending in .app or .nib are treated as single items, not containers.
		if (f.getName().endsWith(".app") || f.getName().endsWith(".nib"))
			return true;
		return false;
	}
	
	/**
	 * Get the number of LibraryObject's that would be created as children of
	 * this when listChildren() is called.  The cancel mechanism need not be 
	 * implemented, but in large folders will speed up canceling.
	 */
	
	public int getChildCount() 
	{	if (!isContainer()) return -1;
		int children = 0;
		File[] list = file.listFiles();
		if (list == null) return 0;
		for (int i=0; i<list.length; i++)				// Count each accepted child
		{	File f = list[i];
			String name = f.getName();
			if (		f.isHidden()
					|| (name.equals(FileLabel.INDEX_ICON)) )
				continue;
			// This count must apply the same filters as listChildren() to match what it creates.
			if (	(f.isDirectory() && (!isBundle(f)))
					|| ImageUtilities.accepts(f)
					|| combinedFilter.accept(f.getParentFile(), f.getName()))
			{	children++;
			}
		}
		return children;
	}
	
	/**
	 * The identifying name of the LibraryObject.
	 */
	 
	public String getName() 
	{	return formatText(file.getName(), file.getAbsolutePath());
	}
	
	/**
	 * Formats a string according to the index.properties conventions.
	 */
	private String formatText(String name, String def)
	{	if ((strings == null) && (file != null) && (!stringsLoaded))
		{	stringsLoaded = true;
			// The properties file is looked for only once per object, even when it is missing or
			// unreadable.
			File test = new File(file.getParentFile(), "index.properties");
			if (test.exists() && test.canRead())
				try { strings = new Strings(test); }
				catch (Exception e) 
				{	System.err.println
						("Unable to create Strings from " + test + 
						 " for file " + file.getAbsolutePath()); 
					e.printStackTrace(System.err);
				}
		}
		if (strings != null)
		{	String localized = strings.get(name);
			if (localized != null) return localized;
		}
		String mtest = MiscIO.getLocalizedName(name);
		if (mtest != null) return mtest;
		String text = MiscIO.getFileNameWithoutSuffix(name);
		// A name that is only a suffix falls back to the given default, here the absolute path.
		if ((text == null) || (text.length() <= 0)) text = def;
		return text;
	}
	
	/**
	 * If this represents an underlying file, returns the File that this
	 * LibraryObject represents, otherwise it returns null.
	 */
	
	public File getFile() 
	{	return file;
	}
	
	/**
	 * Returns an object which this LibraryObject represents.  This allows
	 * a user to recover the actual LibraryObject from the LibraryFileLabel.
	 */
	
	public Object getObject() 
	{	if ((file != null) && file.isDirectory() && (!isBundle(file)))
			return new TrimmedDirectory(this, file);
		return file;
	}
	
	/**
	 * Gets the parent of this LibraryObject.  Returns null if this is the root.
	 */
	
	public LibraryObject getParent()
	{	if (file == null) return null;
		return new FileLibraryObject(library, file.getParentFile());
	}
	
	/**
	 * Gets the LibraryFileLabel for this LibraryObject.
	 */
	
	public LibraryFileLabel getLibraryFileLabel()
	{	return new FileLibraryFileLabel(this, this);
	}
	
	/**
	 * A label initialized with the file of a FileLibraryObject.
	 */
	
	static class FileLibraryFileLabel extends LibraryFileLabel
	{	final FileLibraryObject owner;
		
		public FileLibraryFileLabel
			(FileLibraryObject object,
			 FileLibraryObject lo)
		{	super(lo);
			this.owner = object;
			initialize(lo.getFile(), null);
		}
	}
	
	Cancellable cancellable = null;
	
	public LibraryObject[] searchChildren(String query, SortedListModel lm, boolean recursive, Cancellable cancellable)
	{	Vector children = new Vector();
		// The cancellable is held in a field so the recursive search can check it without passing
		// it along.
		this.cancellable = cancellable;
		simpleFileFind(children, getFile(), query, lm, recursive, new Vector());
		this.cancellable = null;
		return (LibraryObject[])children.toArray(new LibraryObject[children.size()]);
	}
	
	protected void simpleFileFind(Vector foundFiles, File base, String query, SortedListModel lm, boolean recursive, Vector fileList) 
	{	if (base == null) return;
		if (!base.exists()) return;
		if (query == null) return;
		if (foundFiles == null) return;
		if (((cancellable != null) && (cancellable.isCancelled()))) return;
		Vector fv = new Vector();
		fv.add(base);
		// The base itself is tested first, then each direct child; deeper levels are reached by
		// recursion.
		if (base.isDirectory() && (!isBundle(base)))
		{	File[] list = base.listFiles();
			if (list != null) fv.addAll(Arrays.asList(list));
		}
		for (int i=0; i<fv.size(); i++)
		{	File f = (File)(fv.get(i));
			// fileList holds absolute paths already reported, so no file is listed twice across
			// folders or property matches.
			if (!fileList.contains(f.getAbsolutePath()))
			{	boolean find = StringSearch.search(query, f.getName(), true);
				if (find)
				{	LibraryObject lo = new FileLibraryObject(library, f);
					if ((lm == null) || (library == null)) foundFiles.add(lo);
					else lm.add(library.createLabel(lo, null));
					fileList.add(f.getAbsolutePath());
				}
			}
			if (((cancellable != null) && (cancellable.isCancelled()))) return;
			
			// Search the index.properties file if it exists..
			if (f.getName().equals("index.properties"))
			{	
				
				// Values in index.properties are searched too, so a file can be found by its
				// listed keywords.
				ResourceBundle res = ExternalResourceBundle.getBundle(f, Strings.preferenceLocale);			
				Enumeration keys = res.getKeys();
				while (keys.hasMoreElements()) 
				{	String key = (String)keys.nextElement();
					String value = res.getString(key);
					if ((value != null) && (value.length() > 0))
					{	boolean find = StringSearch.search(query, value, ",", true);
						if (find)
						{	if (key.indexOf(".keys") != -1)
								key = key.substring(0, key.length() - "keys".length() - 1);
							File keyFile = new File(f.getParentFile(), key);
							if (!fileList.contains(keyFile.getAbsolutePath()))
							{	LibraryObject lo = new FileLibraryObject(library, keyFile);
								if ((lm == null) || (library == null)) foundFiles.add(lo);
								else lm.add(library.createLabel(lo, null));
								fileList.add(keyFile.getAbsolutePath());
							}
						}
					}
				}
			}
						
			// The base is skipped here because it heads its own list; recursing on it would loop
			// forever.
			if (!f.equals(base) && f.isDirectory() && (!isBundle(f)) && recursive)
				simpleFileFind(foundFiles, f, query, lm, recursive, fileList);
		}
	}
	
	/**
	 * Used in the directory listing for this LibraryObject, trims out any
	 * references to the index icon.
	 */
	
	static class TrimmedDirectory extends File
	{	File file;
		final FileLibraryObject owner;
		
		public TrimmedDirectory
			(FileLibraryObject object,
			 File file)
		{	super(file.getParentFile(), file.getName());
			owner = object;
			this.file = file;
		}
		
		public boolean isDirectory()
		{	return true;
		}

		public File[] listFiles() 
		{	return trimFiles(file.listFiles());
		}

		public File[] listFiles(FileFilter filter) 
		{	return trimFiles(file.listFiles(filter));
		}

		public File[] listFiles(FilenameFilter filter)
		{	return trimFiles(file.listFiles(filter));
		}
		
		public File[] trimFiles(File[] list)
		{	if (list == null) return null;
			Vector v = new Vector();
			for (int i=0; i<list.length; i++)
			{	File f = list[i];
				String name = f.getName();
				// Both index icon names are hidden regardless of case.
				if (	name.equalsIgnoreCase("index_icon.png")
						|| name.equalsIgnoreCase("index_icon.hng")) continue;
				v.add(f);
			}
			return (File[])v.toArray(new File[v.size()]);
		}
	}
	
	Comparator defaultComparator;
	
	public Comparator getPreferredComparator()
	{	if (defaultComparator == null)
			defaultComparator = new LibraryFileLabelComparator();
		return defaultComparator;
	}
	
	public boolean isMissing() 
	{	return !file.exists();
	}
}
