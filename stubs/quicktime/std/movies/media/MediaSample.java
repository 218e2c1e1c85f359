/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.media.MediaSample: one
 * entry of samples in a media.
 */
package quicktime.std.movies.media;

import quicktime.util.QTHandle;

public class MediaSample {
	public QTHandle data;
	public int time;
	public int size;
	public int duration;
	public SampleDescription description;
	public int numberOfSamples;
	public int flags;

	public MediaSample(QTHandle data, int time, int size, int duration, SampleDescription description,
			int numberOfSamples, int flags) {
		this.data = data;
		this.time = time;
		this.size = size;
		this.duration = duration;
		this.description = description;
		this.numberOfSamples = numberOfSamples;
		this.flags = flags;
	}
}
