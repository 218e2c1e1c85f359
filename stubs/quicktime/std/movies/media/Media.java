/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.media.Media: the sample
 * entries of one track as the code adds them: their sizes, durations, counts,
 * descriptions and flags (the bytes themselves are not kept; nothing is encoded
 * or decoded).
 */
package quicktime.std.movies.media;

import java.util.ArrayList;
import java.util.List;

import quicktime.QTObject;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

public class Media extends QTObject {
	private final Track track;
	private final int timeScale;
	private final int type;
	private final List samples = new ArrayList();
	private boolean editing;

	protected Media(Track track, int timeScale, int type) {
		this.track = track;
		this.timeScale = timeScale;
		this.type = type;
		if (track != null) track.setMedia(this);
	}

	/** Makes the media of the given four-character type ("soun", "vide", "musi" or other). */
	public static Media newMedia(String type, Track track, int timeScale) {
		if (type.equals("soun")) return new SoundMedia(track, timeScale);
		if (type.equals("vide")) return new VideoMedia(track, timeScale);
		if (type.equals("musi")) return new MusicMedia(track, timeScale);
		return new GenericMedia(track, timeScale, QTUtils.toOSType(type));
	}

	public Track getTrack() {
		return track;
	}

	public int getTimeScale() {
		return timeScale;
	}

	/** The four-character media type, such as "soun". */
	public String getMediaType() {
		return QTUtils.fromOSType(type);
	}

	public ComponentDescription getHandlerDescription() {
		return new ComponentDescription(QTUtils.toOSType("mhlr"), type);
	}

	public void beginEdits() throws StdQTException {
		editing = true;
	}

	public void endEdits() throws StdQTException {
		editing = false;
	}

	public boolean isEditing() {
		return editing;
	}

	/**
	 * Adds numberOfSamples samples of durationPerSample each, described by the
	 * given description, and returns the media time where they start.
	 */
	public int addSample(QTHandle data, int dataOffset, int dataSize, int durationPerSample,
			SampleDescription description, int numberOfSamples, int sampleFlags) throws StdQTException {
		if (durationPerSample <= 0 || numberOfSamples <= 0) throw new StdQTException("Invalid sample duration", -2009);
		if (data == null || dataOffset + dataSize > data.getSize()) throw new StdQTException("Sample data too short", -50);
		int time = getDuration();
		// the entry keeps the size of the data, not the bytes, as a listing does
		samples.add(new MediaSample(new QTHandle(dataSize, true), time, dataSize, durationPerSample, description,
				numberOfSamples, sampleFlags));
		return time;
	}

	/** Adds a sample read back from a listing, with an empty handle of the listed size. */
	public void addListedSample(int dataSize, int durationPerSample, SampleDescription description,
			int numberOfSamples, int sampleFlags) {
		samples.add(new MediaSample(new QTHandle(dataSize, true), getDuration(), dataSize, durationPerSample,
				description, numberOfSamples, sampleFlags));
	}

	/** The samples in the order they were added. */
	public List getSamples() {
		return samples;
	}

	public int getDuration() {
		int d = 0;
		for (int i = 0; i < samples.size(); i++) {
			MediaSample s = (MediaSample) samples.get(i);
			d += s.duration * s.numberOfSamples;
		}
		return d;
	}

	public int getSampleCount() {
		int c = 0;
		for (int i = 0; i < samples.size(); i++) c += ((MediaSample) samples.get(i)).numberOfSamples;
		return c;
	}

	/** The description of the index'th (from 1) sample entry. */
	public SampleDescription getSampleDescription(int index) throws StdQTException {
		if (index < 1 || index > samples.size()) throw new StdQTException("No sample description " + index, -50);
		return ((MediaSample) samples.get(index - 1)).description;
	}

	/** The sample entry that covers the given media time. */
	public MediaSample getSample(int maxSizeToGrow, int time, int maxNumberOfSamples) throws StdQTException {
		for (int i = 0; i < samples.size(); i++) {
			MediaSample s = (MediaSample) samples.get(i);
			if (time >= s.time && time < s.time + s.duration * s.numberOfSamples) {
				int n = Math.min(s.numberOfSamples, Math.max(1, maxNumberOfSamples));
				return new MediaSample(s.data, s.time, s.size, s.duration, s.description, n, s.flags);
			}
		}
		throw new StdQTException("No sample at time " + time, -50);
	}

	/** The start of the next sample after the given media time, or -1 past the last. */
	public TimeInfo getNextInterestingTime(int flags, int time, float rate) throws StdQTException {
		if ((flags & StdQTConstants.nextTimeMediaSample) != 0) {
			for (int i = 0; i < samples.size(); i++) {
				MediaSample s = (MediaSample) samples.get(i);
				for (int k = 0; k < s.numberOfSamples; k++) {
					int t = s.time + k * s.duration;
					if (rate >= 0 ? t > time : t < time) return new TimeInfo(t, s.duration);
				}
			}
		}
		return new TimeInfo(-1, 0);
	}
}
