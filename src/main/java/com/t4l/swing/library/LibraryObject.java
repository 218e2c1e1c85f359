/*
 * Declares what the library needs from an item it shows: its name, whether it is missing or a
 * container, its children listed or searched under a Cancellable, its parent, its display label,
 * and a comparator for sorting a container.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

/** Abstraction of an object shown in a library.
 *  
 */
public interface LibraryObject {
		public String getName();
		public boolean isMissing();
		public boolean isContainer();
		public LibraryObject[] listChildren(SortedListModel positions, Cancellable lock); 
		public int getChildCount();
		public LibraryObject[] searchChildren(String text, SortedListModel positions, boolean fullTextSearch, Cancellable lock); 
		public Object getObject();
		public LibraryObject getParent();
		public LibraryFileLabel getLibraryFileLabel();
		public Comparator getPreferredComparator(); //For sorting a container.
}
