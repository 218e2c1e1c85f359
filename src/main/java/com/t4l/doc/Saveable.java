package com.t4l.doc;

/**
 * <code>Saveable</code> interface, to be implemented by a class that would like the ability to be saved.
 * <br><br>
 * To correctly implement this interface, one can implement as shown (a class
 * that has an encapsulated first saveable (the title), and a second (the date field)):
 * <br><br>
 * <blockquote><pre>
 * public boolean isDirty() {
 * 		 return first.{@link Saveable#isDirty() isDirty}() || second.{@link Saveable#isDirty() isDirty}();
 * }
 * </pre></blockquote>
 * An isDirty() method's value should become false, once the save() method is called.
 * For example, once a document has been saved, the titleBar should reset its
 * clean/dirty status.
 *
 * @see DocumentManager
 */
public interface Saveable {
	/**
	 * Causes the Saveable to be saved as applicable.
	 * Returns <code>true</code> if successful or applicable,
	 * <code>false</code> if there was an error or the user chose to cancel.
	 */
	public boolean save() throws Exception;

	/**
	 * If the Saveable requires saving, return true; otherwise, return false.
	 * If a given element is not saveable, return false.
	 */ 
	public boolean isDirty();
}
