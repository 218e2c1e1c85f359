/*
 * Sorts library labels or objects by displayed name, using natural string order without regard to
 * case.
 */
package com.t4l.swing.library;

import com.t4l.io.NaturalStringComparator;

import javax.swing.JLabel;

public class LibraryFileLabelComparator extends NaturalStringComparator
{
	public LibraryFileLabelComparator()
	{
		setCaseSensitive(false);
	}

	public int compare(Object obj1, Object obj2)
	{
		// pull text out of each.
		if (obj1 instanceof JLabel)
			obj1 = ((JLabel) obj1).getText();
		if (obj2 instanceof JLabel)
			obj2 = ((JLabel) obj2).getText();

		// pull the name out of each.
		if (obj1 instanceof LibraryObject)
		{
			obj1 = ((LibraryObject) obj1).getName();
		}
		if (obj2 instanceof LibraryObject)
		{
			obj2 = ((LibraryObject) obj2).getName();
		}

		// A JLabel contributes its text as is; any other object is compared by its toString()
		// value.
		return super.compare(obj1.toString(), obj2.toString());
	}
}
