/*
 * Closet cache key for int arrays that compares and hashes by array length only.
 */
package com.t4l;

class IntArrayKey {
	int size;

	public IntArrayKey(int size) {
		this.size = size;
	}

	public int hashCode() {
		return size;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof IntArrayKey)) {
			return false;
		}
		if (((IntArrayKey)obj).size == size) {
			return true;
		}
		return false;
	}

}
