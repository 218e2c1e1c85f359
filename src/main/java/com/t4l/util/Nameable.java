package com.t4l.util;

/**
 * An object with a name the user can see and (maybe) change.
 */
public interface Nameable {
	/**
	 * The name as the user sees it; setName may still refuse a change.
	 */
	public String getName();

	/**
	 * Renames this object.
	 * @return whether the name was changed
	 */
	public boolean setName(String s);

	/** Whether the user may rename this object. */
	public boolean isRenameable();
}
