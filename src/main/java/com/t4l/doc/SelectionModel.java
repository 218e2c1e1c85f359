package com.t4l.doc;

import javax.swing.event.ChangeListener;

/**
 * Provides a list of objects that are to be selected.  If you
 * have a cut/copy/paste menu, for example, the selection model
 * gives you the so-called selection of selected objects to
 * manipulate in the system.
 * <br><br>
 * Next to each model could be a label that says how many are selected,
 * which would get refreshed by issuing a ChangeListener.
 * <br><br>
 * Many different selection models can be put in place, and a given 
 * object can be manipulated by multiple other objects at the same time.
 */
 

public interface SelectionModel {
	/**
	 * Called when a change occurs to the selection set.
	 * A change event should be fired.
	 * @param l the change listener to add to the list.
	 */
	public void addChangeListener(ChangeListener l);
	/**
	 * Removes a change listener off the list.  If the listener was not found,
	 * this method does nothing.
	 * @param l the listener to remove.
	 */
	public void removeChangeListener(ChangeListener l);
	/**
	 * Called when a change is going to occur to the model.  A change event should
	 * be fired when changes are about to happen.
	 * @param l the listener to add to the list.
	 */
	public void addPreChangeListener(ChangeListener l);
	/**
	 * Removes a pre-change listener off the list.  If the listener was not found,
	 * this method does nothing.
	 * @param l the listener to remove.
	 */
	public void removePreChangeListener(ChangeListener l);
	/**
	 * Sets the selection to the provided set of objects.
	 * The objects to set should be determined to be type safe
	 * by some mechanism.
	 * Returns true if the set of objects was successfully changed over,
	 * or false if the objects could not be verified as type safe.
	 * @param o the objects to return as the new selection.
	 * @return true if the object's type could be verified as safe.
	 */
	public boolean setSelection(Object[] o);
	/**
	 * Returns the selection size of the collection.  
	 * If this selection size equals zero, modes
	 * that depend on the collection should be disabled, and
	 * the getLeadingSelection should return null (if possible).
	 * @return the size of the current selection.
	 */ 
	public int getSelectionSize();
	/**
	 * Gets the current selection set of objects.
	 * @return a set of Objects constituting the selection.
	 */
	public Object[] getSelection();
	/**
	 * If a selection representing a single data point is to be returned
	 * by the collection, but out of the array of elements, the leading-most
	 * element should be returned.  For the case of files, this might be what file
	 * dialogs highlight first.
	 * @return the leading-most element of the selection set.
	 */
	public Object getLeadingSelection();
	/**
	 * returns true if the collection contains the objects in the provided object array.
	 * @return true if all the objects provided exist in the collection.
	 */
	public boolean contains(Object[] objects);
	/**
	 * Sets the current leading selected element of the collection.  If the element
	 * is not vetoed by checking, the leading object is set and true is returned, otherwise,
	 * this method returns false.
	 * @param object the object to set as leading.
	 * @return false if the object could not be added.
	 */
	public boolean setLeadingSelection(Object object);
	
	/**
	 * adds the set of objects to the current selection.  In the case of files, files
	 * are ordered in a grouping after the previous files.
	 * @param objects the objects to add.
	 */
	public void addObjects(Object[] objects);
	
	/**
	 * removes the set of objects from the current selection.
	 * @param objects the objects to remove.
	 */
	public void removeObjects(Object[] objects);
}
