/*
 * Stand-in for QuickTime for Java's quicktime.std.sg.SequenceGrabber: captures
 * from its channels' stand-in devices. Previewing fills the drawing surface with
 * a blank (black) frame; recording, when stopped, writes a movie listing to the
 * output file with, for each recording channel, a track as long as the recording
 * took: blank frames at 15 per second for video, silence at 22050 Hz for sound.
 */
package quicktime.std.sg;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

public class SequenceGrabber extends Component {
	private static final int FRAMES_PER_SECOND = 15;
	private static final int SOUND_RATE = 22050;

	private final List channels = new ArrayList();
	private QDGraphics gworld;
	private QTFile output;
	private boolean preview, record;
	private long recordStart;

	public SequenceGrabber() throws QTException {
		super(0x62617267, 0); // 'barg'
	}

	void addChannel(SGChannel channel) {
		channels.add(channel);
	}

	public void disposeChannel(SGChannel channel) throws StdQTException {
		channels.remove(channel);
	}

	public void setGWorld(QDGraphics gworld, Object device) throws StdQTException {
		this.gworld = gworld;
	}

	public void setDataOutput(QTFile file, int flags) throws StdQTException {
		output = file;
	}

	/**
	 * This prepare does nothing, unlike QuickTime, where it readies the channels for preview or
	 * recording before either starts.
	 */
	public void prepare(boolean prepareForPreview, boolean prepareForRecord) throws StdQTException {
	}

	public void startPreview() throws StdQTException {
		preview = true;
		record = false;
	}

	public void startRecord() throws QTException {
		if (output == null) throw new StdQTException("No data output", -50);
		record = true;
		preview = false;
		recordStart = System.currentTimeMillis();
	}

	public boolean isPreviewMode() {
		return preview;
	}

	public boolean isRecordMode() {
		return record;
	}

	/** Grabs a frame: a blank frame in the drawing surface. */
	public void idle() throws StdQTException {
		if (gworld != null && (preview || record)) {
			Graphics2D g = gworld.getImage().createGraphics();
			g.setColor(Color.black);
			g.fillRect(0, 0, gworld.getBounds().getWidth(), gworld.getBounds().getHeight());
			g.dispose();
		}
	}

	/** True when it is time to grab again. */
	public boolean idleMore() {
		return preview || record;
	}

	/** Stops; a recording is written to the output file. */
	public void stop() throws QTException {
		boolean wasRecording = record;
		preview = false;
		record = false;
		if (wasRecording) writeRecording(System.currentTimeMillis() - recordStart);
	}

	public void release() throws StdQTException {
	}

	private void writeRecording(long millis) throws QTException {
		Movie movie = new Movie();
		for (int i = 0; i < channels.size(); i++) {
			SGChannel c = (SGChannel) channels.get(i);
			if ((c.getUsage() & StdQTConstants.seqGrabRecord) == 0) continue;
			if (c instanceof SGVideoChannel) {
				QDRect r = ((SGVideoChannel) c).getBounds();
				Track t = movie.addTrack(r.getWidth(), r.getHeight(), 0);
				VideoMedia m = new VideoMedia(t, FRAMES_PER_SECOND);
				int frames = (int) Math.max(1, millis * FRAMES_PER_SECOND / 1000);
				int size = r.getWidth() * r.getHeight() * 4 * frames;
				m.addSample(new QTHandle(size, true), 0, size, 1,
						new ImageDescription(QTUtils.toOSType("raw "), r.getWidth(), r.getHeight(), 32), frames, 0);
				t.insertMedia(0, 0, m.getDuration(), 1);
			} else if (c instanceof SGSoundChannel) {
				Track t = movie.addTrack(0, 0, ((SGSoundChannel) c).getVolume());
				SoundMedia m = new SoundMedia(t, SOUND_RATE);
				int frames = (int) Math.max(1, millis * SOUND_RATE / 1000);
				m.addSample(new QTHandle(frames * 2, true), 0, frames * 2, 1,
						new SoundDescription(QTUtils.toOSType("twos"), SOUND_RATE, 1, 16), frames, 0);
				t.insertMedia(0, 0, m.getDuration(), 1);
			}
		}
		movie.writeTo(output);
	}
}
