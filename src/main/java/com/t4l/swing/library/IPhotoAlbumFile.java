/*
 * Stands in for an iPhoto album as a java.io.File so that code walking files can browse it as a
 * directory. The path is built from the names of the library object's ancestors, and the name
 * comes from the library object itself. listFiles asks that object for its children and returns
 * what each child's getObject() yields, keeping the children so getName(File) can map a returned
 * file back to its library name. Queries such as exists and isDirectory answer true, while changes
 * to the file system print a message to standard error and report failure, and createNewFile and
 * getParentFile throw.
 */
package com.t4l.swing.library;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Vector;

public class IPhotoAlbumFile extends File
{	IPhotoLibraryObject obj;
	String path;
	LibraryObject[] libraryObjects;
	
	/**
	 * Constructor.
	 * @param obj The IPhotoLibraryObject used to create this
	 *     File.
	 */
	
	public IPhotoAlbumFile(IPhotoLibraryObject obj)
	{	super(getPath(obj), obj.getName());
		this.obj = obj;
		// The ancestor path is kept here because getPath() and the other overrides return this
		// field rather than the path given to the superclass.
		path = getPath(obj);
	}
	
	/**
	 * Get the album path for the specified IPhotoLibraryObject.
	 */
	
	private static String getPath(LibraryObject obj)
	{	String s = "";
		for 	(obj = obj.getParent(); 
				obj != null; 
				obj = obj.getParent())
			s = obj.getName() + File.separator + s;
		return s;
	}
	
	/**
	 * Returns true.
	 */
	
	public boolean canRead()
	{	return true;
	}
	
	public boolean canWrite()
	{	return true;
	}
	
	/**
	 * Ordering uses the ancestor path only, not the album name.
	 */
	public int compareTo(File pathname) 
	{	return getPath().compareTo(pathname.getPath());
	}
	
	public boolean createNewFile() throws IOException
	{	throw new IOException
			("This method does not apply to iPhoto albums.");
	}
	
	public boolean delete()
	{	System.err.println("The delete method does not apply to iPhoto albums.");
		return false;
	}
	
	public void deleteOnExit()
	{	System.err.println("The deleteOnExit method does not apply to iPhoto albums.");
	}
	
	/**
	 * Matches any File whose getPath() and getName() both equal this album's, so two albums with
	 * the same ancestors and name are equal, as hashCode agrees.
	 */
	public boolean equals(Object obj)
	{	if (obj == this) return true;
		if (obj instanceof File)
		{	File f = (File)obj;
			if (f.getPath().equals(getPath()) && f.getName().equals(getName())) return true;
		}
		return false;
	}
	
	public boolean exists()
	{	return true;
	}
	
	public File getAbsoluteFile()
	{	return this;
	}
	
	/**
	 * Absolute and canonical forms are the ancestor path alone, without the album name.
	 */
	public String getAbsolutePath()
	{	return getPath();
	}
	
	public File getCanonicalFile()
	{	return this;
	}
	
	public String getCanonicalPath()
	{	return getPath();
	}
	
	public String getName()
	{	return obj.getName();
	}
	
	public String getParent()
	{	return path;
	}
	
	/**
	 * Callers that use getParentFile() on albums will throw here.
	 */
	public File getParentFile()
	{	throw new RuntimeException("This method is not supported for iPhoto albums.");
	}

	public String getPath()
	{	return path;
	}
	
	/**
	 * The hash includes the name, as equals() does.
	 */
	public int hashCode()
	{	return (path + obj.getName()).hashCode();
	}
	
	public boolean isAbsolute()
	{	return true;
	}	
	
	public boolean isDirectory()
	{	return true;
	}
	
	public boolean isFile()
	{	return false;
	}
	
	public boolean isHidden()
	{	return false;
	}
	
	public long lastModified()
	{	System.err.println("The method lastModified() is not supported for an iPhoto album.  Returning zero.");
		return 0;
	}
	
	public long length()
	{	System.err.println("The method length() is not supported for an iPhoto album.  Returning zero.");
		return 0;
	}
	
	/**
	 * Album children are listed as ancestor path plus name, since their getPath() leaves the name
	 * out; other files give getPath() alone.
	 */
	public String[] list()
	{	File[] f = listFiles();
		String[] f2 = new String[f.length];
		for (int i=0; i<f.length; i++)
			f2[i] = (f[i] instanceof IPhotoAlbumFile) ? f[i].getPath() + f[i].getName() : f[i].getPath();
		return f2;
	}
	
	public String[] list(FilenameFilter filter)
	{	File[] f = listFiles();
		int ctr = 0;
		for (int i=0; i<f.length; i++)
			if (filter.accept(this, f[i].getName())) ctr++;
			else f[i] = null;
		String[] f2 = new String[ctr];
		ctr = 0;
		for (int i=0; i<f.length; i++)
			if (f[i] != null)
				f2[ctr++] = (f[i] instanceof IPhotoAlbumFile) ? f[i].getPath() + f[i].getName() : f[i].getPath();
		return f2;
	}
	
	/**
	 * A placeholder File substition for an item under this album.
	 */
	
	class IPhotoFile
	{	File file;
	
		IPhotoFile(File file)
		{	this.file = file;
		}
	}
	
	public File[] listFiles()
	{	libraryObjects = obj.listChildren(null, null);
		Vector v = new Vector();
		for (int i=0; i<libraryObjects.length; i++)
			v.add((File)libraryObjects[i].getObject());
		return (File[])v.toArray(new File[v.size()]);
	}
	
	/**
	 * Same two-pass filtering as list(FilenameFilter), keeping File objects instead of names.
	 */
	public File[] listFiles(FileFilter filter)
	{	File[] f = listFiles();
		int ctr = 0;
		for (int i=0; i<f.length; i++)
			if (filter.accept(f[i])) ctr++;
			else f[i] = null;
		File[] f2 = new File[ctr];
		ctr = 0;
		for (int i=0; i<f.length; i++)
			if (f[i] != null)
				f2[ctr++] = f[i];
		return f2;
	}
	
	public File[] listFiles(FilenameFilter filter)
	{	File[] f = listFiles();
		int ctr = 0;
		for (int i=0; i<f.length; i++)
			if (filter.accept(this, f[i].getName())) ctr++;
			else f[i] = null;
		File[] f2 = new File[ctr];
		ctr = 0;
		for (int i=0; i<f.length; i++)
			if (f[i] != null)
				f2[ctr++] = f[i];
		return f2;
	}
	
	public boolean mkdir() 
	{	System.err.println("The method mkdir() is not supported for an iPhoto album.");
		return false;
	}
	
	public boolean mkdirs()
	{	System.err.println("The method mkdirs() is not supported for an iPhoto album.");
		return false;
	}
	
	public boolean renameTo(File dest)
	{	System.err.println("The method renameTo() is not supported for an iPhoto album.");
		return false;
	}
	
	public boolean setLastModified(long time)
	{	System.err.println("The method setLastModified() is not supported for an iPhoto album.");
		return false;
	}
	
	public boolean setReadOnly()
	{	System.err.println("The method setReadOnly() is not supported for an iPhoto album.");
		return false;
	}
	
	public String toString()
	{	return "AlbumFile[path=\"" + path + "\",name=\"" + obj.getName() + "\"]";
	}
	
	public URI toURI()
	{	System.err.println("The method toURI() is not supported for an iPhoto album.  Returning null.");
		return null;
	}
	
	public URL toURL() throws MalformedURLException
	{	System.err.println("The method toURL() is not supported for an iPhoto album.  Returning null.");
		return null;
	}
	
	/**
	 * Returns the library name of the given child file, as found by the
	 * last call to listFiles(), or null if it is not known.
	 */
	 
	public String getName(File file)
	{	if (libraryObjects == null) return null;
		for (int i=0; i<libraryObjects.length; i++)
			if (libraryObjects[i].getObject().equals(file))
				return libraryObjects[i].getName();
		return null;
	}
}
