/*
 * Stand-in for QuickTime for Java's quicktime.io.IOConstants: the file constants
 * (none of which the code uses by name).
 */
package quicktime.io;

public interface IOConstants {
}
