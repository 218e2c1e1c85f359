/*
 * Stand-in for QuickTime for Java's quicktime.QTObject: the root of the objects
 * that QuickTime hands out. Disposing releases nothing.
 */
package quicktime;

public class QTObject {
	/**
	 * Releases nothing here, unlike QuickTime for Java, which frees the native object.
	 */
	public void disposeQTObject() throws QTException {
	}
}
