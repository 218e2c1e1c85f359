/*
 * Part of the QuickTime for Java stand-in (no such class in QuickTime): writes a
 * movie as a plain text listing of its tracks, media, samples and edits, and
 * reads such a listing, a sound file (javax.sound.sampled) or a MIDI file back
 * into a movie. Sample bytes are not written; a listed sample comes back as an
 * empty block of its listed size.
 */
package quicktime.std.movies;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import quicktime.QTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaSample;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SampleDescription;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.util.QTUtils;

public class MovieListing {
	/** The first line of every listing. */
	public static final String HEADER = "Movie listing";

	private MovieListing() {
	}

	public static void write(Movie movie, File dest) throws IOException, QTException {
		PrintWriter out = new PrintWriter(new FileWriter(dest));
		try {
			out.println(HEADER);
			out.println("movie timeScale=" + movie.getTimeScale() + " duration=" + movie.getDuration()
					+ " tracks=" + movie.getTrackCount());
			for (int i = 1; i <= movie.getTrackCount(); i++) {
				Track t = movie.getIndTrack(i);
				out.println("track " + i + " width=" + t.getWidth() + " height=" + t.getHeight() + " volume="
						+ t.getVolume() + " enabled=" + t.getEnabled() + " duration=" + t.getDuration());
				Media m = t.getMedia();
				if (m != null) {
					List samples = m.getSamples();
					out.println("media type=" + m.getMediaType() + " timeScale=" + m.getTimeScale() + " duration="
							+ m.getDuration() + " samples=" + samples.size());
					for (int k = 0; k < samples.size(); k++) {
						MediaSample s = (MediaSample) samples.get(k);
						out.println("sample time=" + s.time + " size=" + s.size + " duration=" + s.duration + " count="
								+ s.numberOfSamples + " flags=" + s.flags + " " + s.description);
					}
				}
				List edits = t.getEdits();
				for (int k = 0; k < edits.size(); k++) {
					Track.Edit e = (Track.Edit) edits.get(k);
					out.println("edit start=" + e.start + " duration=" + e.duration + " mediaTime=" + e.mediaTime
							+ " rate=" + e.rate);
				}
			}
		} finally {
			out.close();
		}
		if (out.checkError()) throw new IOException("write failed");
	}

	public static Movie read(File f) throws IOException, QTException {
		if (isListing(f)) return readListing(f);
		try {
			return readSound(f);
		} catch (Exception e) {
			// not a sound file; try MIDI
		}
		try {
			return readMidi(f);
		} catch (Exception e) {
			throw new IOException("not a movie listing, sound or MIDI file");
		}
	}

	private static boolean isListing(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			byte[] b = new byte[HEADER.length()];
			int n = 0, r;
			while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
			return n == b.length && new String(b, "US-ASCII").equals(HEADER);
		} finally {
			in.close();
		}
	}

	private static Map fields(String line) {
		Map m = new HashMap();
		String[] s = line.trim().split(" ");
		for (int i = 0; i < s.length; i++) {
			int k = s[i].indexOf('=');
			if (k > 0) m.put(s[i].substring(0, k), s[i].substring(k + 1));
		}
		return m;
	}

	private static int intField(Map m, String key) {
		return Integer.parseInt((String) m.get(key));
	}

	private static float floatField(Map m, String key) {
		return Float.parseFloat((String) m.get(key));
	}

	private static Movie readListing(File f) throws IOException, QTException {
		BufferedReader in = new BufferedReader(new FileReader(f));
		Movie movie = new Movie();
		Track track = null;
		Map descriptions = new HashMap();
		try {
			String line;
			while ((line = in.readLine()) != null) {
				Map m = fields(line);
				if (line.startsWith("movie ")) {
					movie.setTimeScale(intField(m, "timeScale"));
				} else if (line.startsWith("track ")) {
					track = movie.addTrack(floatField(m, "width"), floatField(m, "height"), floatField(m, "volume"));
					track.setEnabled(Boolean.valueOf((String) m.get("enabled")).booleanValue());
				} else if (line.startsWith("media ") && track != null) {
					Media.newMedia((String) m.get("type"), track, intField(m, "timeScale"));
				} else if (line.startsWith("sample ") && track != null && track.getMedia() != null) {
					String d = line.substring(line.indexOf("format="));
					SampleDescription sd = (SampleDescription) descriptions.get(d);
					if (sd == null) {
						int format = QTUtils.toOSType((String) m.get("format"));
						if (m.containsKey("rate")) sd = new SoundDescription(format, floatField(m, "rate"), intField(m, "channels"), intField(m, "bits"));
						else if (m.containsKey("width")) sd = new ImageDescription(format, intField(m, "width"), intField(m, "height"), intField(m, "depth"));
						else sd = new SampleDescription(format);
						descriptions.put(d, sd);
					}
					track.getMedia().addListedSample(intField(m, "size"), intField(m, "duration"), sd, intField(m, "count"), intField(m, "flags"));
				} else if (line.startsWith("edit ") && track != null) {
					track.getEdits().add(new Track.Edit(intField(m, "start"), intField(m, "duration"), intField(m, "mediaTime"), floatField(m, "rate")));
				}
			}
		} catch (RuntimeException e) {
			throw new IOException("bad movie listing: " + e);
		} finally {
			in.close();
		}
		return movie;
	}

	private static Movie readSound(File f) throws Exception {
		AudioFileFormat aff = AudioSystem.getAudioFileFormat(f);
		AudioFormat af = aff.getFormat();
		long frames = aff.getFrameLength();
		if (frames == AudioSystem.NOT_SPECIFIED) {
			AudioInputStream in = AudioSystem.getAudioInputStream(f);
			try {
				frames = in.getFrameLength();
				if (frames == AudioSystem.NOT_SPECIFIED) {
					long bytes = 0, r;
					byte[] b = new byte[65536];
					while ((r = in.read(b)) > 0) bytes += r;
					frames = bytes / Math.max(1, af.getFrameSize());
				}
			} finally {
				in.close();
			}
		}
		String enc = af.getEncoding().toString();
		String format = enc.equals("PCM_SIGNED") ? (af.isBigEndian() ? "twos" : "sowt")
				: enc.equals("PCM_UNSIGNED") ? "raw " : enc.equals("ULAW") ? "ulaw" : enc.equals("ALAW") ? "alaw" : "sowt";
		Movie movie = new Movie();
		Track t = movie.addTrack(0, 0, 1);
		SoundMedia media = new SoundMedia(t, Math.max(1, Math.round(af.getSampleRate())));
		media.addListedSample((int) Math.min(Integer.MAX_VALUE, frames * Math.max(1, af.getFrameSize())), 1,
				new SoundDescription(QTUtils.toOSType(format), af.getSampleRate(), af.getChannels(), af.getSampleSizeInBits()),
				(int) frames, 0);
		t.insertMedia(0, 0, media.getDuration(), 1);
		return movie;
	}

	/**
	 * The MIDI file becomes one music sample the size of the whole file, with no notes read. Its
	 * duration is the sequence length in movie units, so 2,500,000 microseconds at a scale of 600
	 * gives 1500.
	 */
	private static Movie readMidi(File f) throws Exception {
		long micros = MidiSystem.getSequence(f).getMicrosecondLength();
		Movie movie = new Movie();
		Track t = movie.addTrack(0, 0, 1);
		MusicMedia media = new MusicMedia(t, movie.getTimeScale());
		int duration = (int) Math.max(1, Math.round(micros * movie.getTimeScale() / 1e6));
		media.addListedSample((int) f.length(), duration, new SampleDescription(QTUtils.toOSType("musi")), 1, 0);
		t.insertMedia(0, 0, media.getDuration(), 1);
		return movie;
	}
}
