package com.t4l.io;

import java.io.File;
import java.util.Comparator;

/**
 *  Provides natural sorting for files. Compares the parent
 *  path and the file name, but not the file extension.
 *
 *@see    com.t4l.io.NaturalStringComparator
 */
public class NaturalFileComparator implements Comparator {

	NaturalStringComparator nc;

	public NaturalFileComparator()
	{
		nc = new NaturalStringComparator();
	}

	public int compare(Object obj1, Object obj2) {
		File f1 = (File) obj1;
		File f2 = (File) obj2;

		// The extension is dropped, so "a.txt" and "a.jpg" in the same folder compare as equal.
		String s1 = f1.getParent() + File.separator + MiscIO.getFileNameWithoutSuffix(f1);
		String s2 = f2.getParent() + File.separator + MiscIO.getFileNameWithoutSuffix(f2);

		return nc.compare(s1, s2);
	}

}
