/*
 * Stand-in for QuickTime for Java's quicktime.std.StdQTConstants4: further
 * constants (none of which the code uses by name).
 */
package quicktime.std;

public interface StdQTConstants4 {
}
