package com.t4l.doc;

import javax.swing.event.ListDataListener;

/**
 * Provides a simple interface to DocumentManagers that support mutation.  In particular,
 * a mutable document manager can have document editors added and removed.
 * 
 */
public interface MutableDocumentManager extends DocumentManager {

	/**
	 * Listeners receive ListDataEvents, which fits the indexed list of editors that
	 * setDocumentEditor and removeDocumentEditor(int) work on.
	 */
	public void addListDataListener(ListDataListener l);
	public void removeListDataListener(ListDataListener l);
	/**
	 * adds a new DocumentEditor, and returns true if the DocumentEditor was not already added.
	 * 
	 * @param editor the editor to add.
	 * @return true if the editor could be added, or false otherwise.
	 */
	public boolean addDocumentEditor(DocumentEditor editor);
	
	/**
	 * sets the document editor in the DocumentEditor array to the provided value.
	 * @param editor the editor to set.
	 * @param index the index at which to set the editor.
	 */
	public void setDocumentEditor(DocumentEditor editor, int index);
	
	/**
	 * removes the provided document editor from the internal list
	 * of this DocumentManager's DocumentEditors.
	 * @param editor the document editor to remove
	 */
	public void removeDocumentEditor(DocumentEditor editor);
	
	/**
	 * removes the document editor at the given index from the internal list of this
	 * DocumentManager's DocumentEditors.  Throws an ArrayIndexOutOfBoundsException 
	 * if the index provided is not valid.
	 * @param index the index of the document editor to remove.
	 */
	public void removeDocumentEditor(int index);
}
