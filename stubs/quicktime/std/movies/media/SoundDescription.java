/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.media.SoundDescription:
 * the format, rate, channels and sample size of sound samples.
 */
package quicktime.std.movies.media;

public class SoundDescription extends SampleDescription {
	private float sampleRate;
	private int numberOfChannels;
	private int sampleSize;

	public SoundDescription(int format, float sampleRate, int numberOfChannels, int sampleSize) {
		super(format);
		this.sampleRate = sampleRate;
		this.numberOfChannels = numberOfChannels;
		this.sampleSize = sampleSize;
	}

	public float getSampleRate() {
		return sampleRate;
	}

	public String toString() {
		return super.toString() + " rate=" + sampleRate + " channels=" + numberOfChannels + " bits=" + sampleSize;
	}
}
