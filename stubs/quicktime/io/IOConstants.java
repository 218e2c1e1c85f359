/*
 * Stand-in for QuickTime for Java's quicktime.io.IOConstants: file permission
 * codes.
 */
package quicktime.io;

public interface IOConstants {
	int kFSCurPerm = 0;
	int kFSReadPerm = 1;
	int kFSWritePerm = 2;
}
