/*
 * Closet cache key for byte arrays that compares and hashes by array length only.
 */
package com.t4l;

class ByteArrayKey {
	int size;

	public ByteArrayKey(int size) {
		this.size = size;
	}

	public int hashCode() {
		return size;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ByteArrayKey)) {
			return false;
		}
		if (((ByteArrayKey)obj).size == size) {
			return true;
		}
		return false;
	}

}
