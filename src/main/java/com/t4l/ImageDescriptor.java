package com.t4l;

/**
 * A key for cached images: two descriptors are equal when their descriptions (such as
 * "640 480 2 thumb") are equal.
 */
class ImageDescriptor {
	/**
	 * Must not be null, since hashCode and equals both call on it.
	 */
	String description;

	public ImageDescriptor(String description) {
		this.description = description;
	}

	public int hashCode() {
		return description.hashCode();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ImageDescriptor)) {
			return false;
		}
		return ((ImageDescriptor)obj).description.equals(description);
	}

	public String toString() {
		return description;
	}
}
