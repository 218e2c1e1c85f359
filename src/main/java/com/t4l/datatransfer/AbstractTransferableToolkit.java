package com.t4l.datatransfer;

/**
 * The common ground of the toolkits: whether a caller's list of preferred types asks
 * for a given type.
 */
public abstract class AbstractTransferableToolkit implements TransferableToolkit {
	/**
	 * Whether the preferred types include the type: a null or empty list, or one that
	 * holds <code>ClipboardManager.TYPE_ALL</code>, asks for every type.
	 */
	protected boolean supportsPreferredType(String[] preferredTypes, String type) {
		if (preferredTypes == null || preferredTypes.length == 0)
			return true;
		for (int a = 0; a < preferredTypes.length; a++) {
			// Null entries are skipped instead of failing.
			if (preferredTypes[a] == null)
				continue;
			// Types and TYPE_ALL match regardless of case.
			if (preferredTypes[a].equalsIgnoreCase(type) || preferredTypes[a].equalsIgnoreCase(ClipboardManager.TYPE_ALL))
				return true;
		}
		// Reached only when the list has entries and none of them matches.
		return false;
	}

	public String toString() {
		return getClass().getName();
	}
}
