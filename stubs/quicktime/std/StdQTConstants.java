/*
 * Stand-in for QuickTime for Java's quicktime.std.StdQTConstants: the constants
 * that the code uses. Four-character codes are packed as in QuickTime.
 */
package quicktime.std;

public interface StdQTConstants {
	int kMoviePlayer = 0x54564F44; // 'TVOD'
	int kQTFileTypeMovie = 0x4D6F6F56; // 'MooV'
	int createMovieFileDeleteCurFile = 1 << 31;
	int createMovieFileDontCreateResFile = 1 << 28;
	int flattenAddMovieToDataFork = 1;
	int nextTimeMediaSample = 1;
	int mediaSampleNone = 0;
	int mediaSampleNotSync = 1;
	int codecFlagUpdatePrevious = 1;
	int seqGrabRecord = 1;
}
