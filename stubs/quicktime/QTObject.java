/*
 * Stand-in for QuickTime for Java's quicktime.QTObject: the root of the objects
 * that QuickTime hands out. Disposing only marks the object as released.
 */
package quicktime;

public class QTObject {
	private boolean disposed;

	public void disposeQTObject() throws QTException {
		disposed = true;
	}

	/** True once disposeQTObject() has been called. */
	public boolean isDisposed() {
		return disposed;
	}
}
