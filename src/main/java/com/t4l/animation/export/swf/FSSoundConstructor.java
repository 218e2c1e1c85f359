package com.t4l.animation.export.swf;

import com.flagstone.transform.FSDefineSound;
import com.flagstone.transform.FSSoundStreamBlock;
import com.flagstone.transform.FSSoundStreamHead2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Turns a sound file into the sound blocks of a SWF movie: either one sound defined as a whole,
 * or a stream header followed by one block per movie frame.
 * <P>MP3 files are kept as MP3 frames. Any other file that javax.sound reads is turned into
 * 16 bit little-endian PCM at the nearest rate that SWF plays (5512, 11025, 22050 or 44100 Hz).
 */
public class FSSoundConstructor {
	/** The SWF sound formats used here. */
	public static final int PCM = 3, MP3 = 2;

	/**
	 * The rates SWF plays; readPCM picks the nearest.
	 */
	private static final int[] SWF_RATES = { 5512, 11025, 22050, 44100 };

	int format;
	int sampleRate;
	int channels;
	/** Bytes per sample of one channel; MP3 reports 2. */
	int sampleSize;
	int samplesPerChannel;

	/** The PCM samples, or the bytes of all MP3 frames. */
	byte[] data;

	/** For MP3: where each frame starts in data, plus the end as a last entry. */
	int[] frameOffsets;
	/**
	 * 1152 for MPEG-1 layer III, 576 for MPEG-2 and 2.5; set from each frame read.
	 */
	int samplesPerFrame;

	public FSSoundConstructor(String path) throws Exception {
		File file = new File(path);
		byte[] bytes = readFully(new FileInputStream(file));
		// A file with at least one valid MP3 frame at its start is kept as MP3; anything else goes
		// to javax.sound.
		if (!readMP3(bytes)) readPCM(file);
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getSamplesPerChannel() {
		return samplesPerChannel;
	}

	public int getChannels() {
		return channels;
	}

	/** The whole sound as one SWF sound definition. */
	public FSDefineSound defineSound(int identifier) {
		byte[] soundData = data;
		if (format == MP3) {
			// an MP3 sound starts with the number of samples to skip, here none
			soundData = new byte[data.length + 2];
			System.arraycopy(data, 0, soundData, 2, data.length);
		}
		return new FSDefineSound(identifier, format, sampleRate, channels, sampleSize, samplesPerChannel, soundData);
	}

	/** The header of a sound stream that sends samplesPerBlock samples with each frame. */
	public FSSoundStreamHead2 streamHeader(int samplesPerBlock) {
		// Playback and stream formats are the same, so each is given twice.
		return new FSSoundStreamHead2(format, sampleRate, channels, sampleSize, sampleRate, channels, sampleSize, samplesPerBlock);
	}

	/** The samples of one movie frame of the stream, counting blocks from 0. */
	public FSSoundStreamBlock streamBlock(int blockNumber, int samplesPerBlock) {
		if (format == MP3) {
			// Maps the block's samples onto whole MP3 frames: with 1470 per block and 1152 per
			// frame, blocks 0, 1, 2 take one frame each and block 3 takes two, keeping sound and
			// movie in step.
			int first = (int) ((long) blockNumber * samplesPerBlock / samplesPerFrame);
			int last = (int) ((long) (blockNumber + 1) * samplesPerBlock / samplesPerFrame);
			// Clamped to the end entry, so blocks past the sound come out empty.
			first = Math.min(first, frameOffsets.length - 1);
			last = Math.min(last, frameOffsets.length - 1);
			int length = frameOffsets[last] - frameOffsets[first];
			// sample count and seek samples, then the frames
			byte[] block = new byte[length + 4];
			int count = (last - first) * samplesPerFrame;
			// Sample count as 16 bits little-endian; bytes 2 and 3 stay 0, so no seek samples.
			block[0] = (byte) count;
			block[1] = (byte) (count >> 8);
			System.arraycopy(data, frameOffsets[first], block, 4, length);
			return new FSSoundStreamBlock(block);
		}
		int frameSize = channels * sampleSize;
		// frameSize covers all channels: stereo 16 bit is 4 bytes, so 1470 samples is 5880 bytes.
		// Blocks past the end come out empty.
		int start = Math.min(data.length, blockNumber * samplesPerBlock * frameSize);
		int end = Math.min(data.length, start + samplesPerBlock * frameSize);
		byte[] block = new byte[end - start];
		System.arraycopy(data, start, block, 0, block.length);
		return new FSSoundStreamBlock(block);
	}

	private static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int k;
		while ((k = in.read(b)) != -1) out.write(b, 0, k);
		in.close();
		return out.toByteArray();
	}

	private static final int[] MPEG1_BITRATES = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] MPEG2_BITRATES = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	/**
	 * Indexed by MPEG version: 0 is MPEG-2.5, 2 MPEG-2, 3 MPEG-1; 1 is reserved, hence null.
	 */
	private static final int[][] MPEG_RATES = { { 11025, 12000, 8000 }, null, { 22050, 24000, 16000 }, { 44100, 48000, 32000 } };

	/**
	 * Reads the file as MP3 (layer III) frames; returns false if it does not start with one.
	 */
	private boolean readMP3(byte[] b) {
		int pos = 0;
		// skip an ID3v2 tag
		if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
			// The tag size is four 7-bit bytes after the 10-byte header: size bytes 0, 0, 2, 1 put
			// the first frame at 10 + 257 = 267.
			pos = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
		}
		Vector offsets = new Vector();
		// Offsets count from the first frame, where data starts.
		int start = pos;
		while (pos + 4 <= b.length) {
			int h = (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
			int version = (h >> 19) & 3, layer = (h >> 17) & 3, bitrateIndex = (h >> 12) & 15, rateIndex = (h >> 10) & 3;
			// Stops at the first bytes that are not a frame header: 11 sync bits, a version that
			// is not reserved, layer III, a usable bitrate and rate. Anything after that is
			// dropped.
			if ((h & 0xffe00000) != 0xffe00000 || version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) break;
			int rate = MPEG_RATES[version][rateIndex];
			int padding = (h >> 9) & 1;
			int length;
			if (version == 3) {
				// 128 kbps at 44100 Hz gives 144000 * 128 / 44100 = 417 bytes, plus 1 when padded.
				length = 144000 * MPEG1_BITRATES[bitrateIndex] / rate + padding;
				samplesPerFrame = 1152;
			} else {
				length = 72000 * MPEG2_BITRATES[bitrateIndex] / rate + padding;
				samplesPerFrame = 576;
			}
			// A frame cut off by the end of the file is left out.
			if (pos + length > b.length) break;
			if (offsets.size() == 0) {
				// Rate and channels come from the first frame; channel mode 3 is mono.
				sampleRate = rate;
				channels = ((h >> 6) & 3) == 3 ? 1 : 2;
			}
			offsets.add(new Integer(pos - start));
			pos += length;
		}
		if (offsets.size() == 0) return false;
		format = MP3;
		sampleSize = 2;
		data = new byte[pos - start];
		System.arraycopy(b, start, data, 0, data.length);
		frameOffsets = new int[offsets.size() + 1];
		for (int a = 0; a < offsets.size(); a++) frameOffsets[a] = ((Integer) offsets.get(a)).intValue();
		frameOffsets[offsets.size()] = data.length;
		// 100 MPEG-1 frames hold 115200 samples per channel.
		samplesPerChannel = offsets.size() * samplesPerFrame;
		return true;
	}

	/**
	 * Decodes the file to 16 bit little-endian PCM and resamples it to the nearest SWF rate.
	 */
	private void readPCM(File file) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		AudioFormat f = in.getFormat();
		// At most 2 channels are kept; further source channels are skipped.
		channels = Math.min(2, f.getChannels());
		// Same rate and channels as the file; only the encoding becomes 16 bit signed
		// little-endian.
		AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(), 16, f.getChannels(), 2 * f.getChannels(), f.getSampleRate(), false);
		byte[] source = readFully(AudioSystem.getAudioInputStream(pcm, in));
		int sourceChannels = f.getChannels();
		int sourceFrames = source.length / (2 * sourceChannels);

		int rate = SWF_RATES[0];
		for (int a = 1; a < SWF_RATES.length; a++) {
			// Nearest SWF rate, ties going to the lower: 48000 Hz becomes 44100, and 16000 Hz
			// becomes 11025 (4975 away, against 6050 for 22050).
			if (Math.abs(SWF_RATES[a] - f.getSampleRate()) < Math.abs(rate - f.getSampleRate())) rate = SWF_RATES[a];
		}
		format = PCM;
		sampleRate = rate;
		sampleSize = 2;
		// 48000 source frames at 48000 Hz become 44100 at 44100 Hz.
		samplesPerChannel = (int) ((long) sourceFrames * rate / f.getSampleRate());
		data = new byte[samplesPerChannel * channels * 2];
		for (int i = 0; i < samplesPerChannel; i++) {
			// Takes the nearest earlier source frame, with no filtering.
			int j = (int) ((long) i * sourceFrames / samplesPerChannel);
			for (int c = 0; c < channels; c++) {
				// Source frames keep all their channels, so the offset uses sourceChannels while
				// the output uses channels.
				int k = (j * sourceChannels + c) * 2;
				data[(i * channels + c) * 2] = source[k];
				data[(i * channels + c) * 2 + 1] = source[k + 1];
			}
		}
	}
}
