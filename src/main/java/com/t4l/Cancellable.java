/*
 * Contract for work that can be cancelled and queried for cancellation.
 */
package com.t4l;

public interface Cancellable {
	public boolean isCancelled();
	public void cancel();
}
