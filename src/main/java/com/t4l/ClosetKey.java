/*
 * Wraps a caller's key with a creation time and lifespan for Closet's expiry; hash and equality
 * follow the wrapped key, and a matching equals raises both lifespans to the larger one.
 */
package com.t4l;

class ClosetKey {
	Object key;
	long keyCreated = System.currentTimeMillis();
	long lifespan;

	public ClosetKey(Object key, long lifespan) {
		this.key = key;
		this.lifespan = lifespan;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ClosetKey)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		ClosetKey ck = (ClosetKey)obj;
		if (!ck.key.equals(key)) {
			return false;
		}
		lifespan = Math.max(lifespan, ck.lifespan);
		ck.lifespan = Math.max(lifespan, ck.lifespan);
		return true;
	}

	public int hashCode() {
		return key.hashCode();
	}
}
