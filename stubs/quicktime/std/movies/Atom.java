/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.Atom: names one atom in
 * an AtomContainer.
 */
package quicktime.std.movies;

public class Atom {
	/**
	 * Keeps nothing here, unlike QuickTime's Atom, which holds the number.
	 */
	public Atom(int atom) {
	}
}
