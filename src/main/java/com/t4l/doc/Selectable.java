package com.t4l.doc;

/**
 * An object that keeps track of whether it is currently selected.
 * A SimpleSelectionModel flags its Selectable members as they enter and leave the selection.
 */
public interface Selectable {
	/**
	 * Sets whether this object is selected.
	 */
	public void setSelected(boolean b);

	/**
	 * Returns true if this object is selected.
	 */
	public boolean isSelected();
}
