/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.Atom: names one atom in
 * an AtomContainer.
 */
package quicktime.std.movies;

public class Atom {
	private final int atom;

	public Atom(int atom) {
		this.atom = atom;
	}

	public int getAtom() {
		return atom;
	}
}
