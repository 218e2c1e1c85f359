/*
 * Stand-in for QuickTime for Java's quicktime.std.StdQTConstants4: further
 * constants that the code uses.
 */
package quicktime.std;

public interface StdQTConstants4 {
}
