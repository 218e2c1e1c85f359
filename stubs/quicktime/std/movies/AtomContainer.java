/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.AtomContainer: a block of
 * settings bytes, here kept as given.
 */
package quicktime.std.movies;

import quicktime.util.QTHandle;

public class AtomContainer extends QTHandle {
	public AtomContainer() {
		super(0, true);
	}

	private AtomContainer(byte[] data) {
		super(data);
	}

	public static AtomContainer fromQTHandle(QTHandle handle) {
		return new AtomContainer(handle.getBytes());
	}

	/** Sets the data of the given atom; this stand-in keeps one block of data. */
	public void setAtomData(Atom atom, byte[] data) {
		setSize(0);
		copyFromArray(0, data, 0, data.length);
	}
}
