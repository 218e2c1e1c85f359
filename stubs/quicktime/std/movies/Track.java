/*
 * Stand-in for QuickTime for Java's quicktime.std.movies.Track: one track of a
 * movie, its media and the edits that place the media in movie time.
 */
package quicktime.std.movies;

import java.util.ArrayList;
import java.util.List;

import quicktime.QTObject;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;

public class Track extends QTObject {
	/** One edit: movie time [start, start+duration) plays media from mediaTime at rate. */
	public static class Edit {
		public int start;
		public int duration;
		public int mediaTime;
		public float rate;

		public Edit(int start, int duration, int mediaTime, float rate) {
			this.start = start;
			this.duration = duration;
			this.mediaTime = mediaTime;
			this.rate = rate;
		}
	}

	private final Movie movie;
	private final float width, height;
	private float volume;
	private boolean enabled = true;
	private Media media;
	private final List edits = new ArrayList();

	Track(Movie movie, float width, float height, float volume) {
		this.movie = movie;
		this.width = width;
		this.height = height;
		this.volume = volume;
	}

	public Movie getMovie() {
		return movie;
	}

	public Media getMedia() {
		return media;
	}

	/** Called by the media made for this track. */
	public void setMedia(Media media) {
		this.media = media;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The edits, in movie time order. */
	public List getEdits() {
		return edits;
	}

	public int getDuration() {
		int d = 0;
		for (int i = 0; i < edits.size(); i++) {
			Edit e = (Edit) edits.get(i);
			d = Math.max(d, e.start + e.duration);
		}
		return d;
	}

	/** Places mediaDuration units of the media at trackStart, moving later edits on. */
	public void insertMedia(int trackStart, int mediaTime, int mediaDuration, float mediaRate) throws StdQTException {
		if (media == null) throw new StdQTException("The track has no media", -50);
		if (mediaRate <= 0) mediaRate = 1;
		int duration = (int) Math.round((double) mediaDuration * movie.scale() / media.getTimeScale() / mediaRate);
		insertEdit(new Edit(trackStart, duration, mediaTime, mediaRate));
	}

	void insertEdit(Edit edit) {
		int i = 0;
		while (i < edits.size() && ((Edit) edits.get(i)).start < edit.start) i++;
		for (int k = i; k < edits.size(); k++) ((Edit) edits.get(k)).start += edit.duration;
		edits.add(i, edit);
	}

	/** The edits that fall within [start, start+duration), cut to it and moved by shift. */
	List clipEdits(int start, int duration, int shift) {
		List out = new ArrayList();
		int end = start + duration;
		for (int i = 0; i < edits.size(); i++) {
			Edit e = (Edit) edits.get(i);
			int s = Math.max(e.start, start), f = Math.min(e.start + e.duration, end);
			if (f <= s) continue;
			int mediaOffset = (int) Math.round((double) (s - e.start) * e.rate * media.getTimeScale() / movie.scale());
			out.add(new Edit(s + shift, f - s, e.mediaTime + mediaOffset, e.rate));
		}
		return out;
	}

	/** Removes movie time [start, start+duration), moving later edits back. */
	void deleteTime(int start, int duration) {
		List kept = clipEdits(0, start, 0);
		kept.addAll(clipEdits(start + duration, Integer.MAX_VALUE - start - duration, -duration));
		edits.clear();
		edits.addAll(kept);
	}

	/** Copies movie time [srcIn, srcIn+srcDuration) of this track into dst at dstIn. */
	public void insertSegment(Track dst, int srcIn, int srcDuration, int dstIn) throws StdQTException {
		List clipped = clipEdits(srcIn, srcDuration, dstIn - srcIn);
		double scale = (double) dst.movie.scale() / movie.scale();
		for (int i = 0; i < clipped.size(); i++) {
			Edit e = (Edit) clipped.get(i);
			dst.insertEdit(new Edit((int) Math.round(e.start * scale), (int) Math.round(e.duration * scale), e.mediaTime, e.rate));
		}
	}

	/**
	 * Only volume and enabled are copied here; QuickTime also copies the matrix and layer.
	 */
	public void copySettings(Track dst) throws StdQTException {
		dst.volume = volume;
		dst.enabled = enabled;
	}
}
