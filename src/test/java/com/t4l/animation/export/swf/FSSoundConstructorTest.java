package com.t4l.animation.export.swf;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class FSSoundConstructorTest {

	/** A 48 kHz stereo WAV becomes 44.1 kHz 16 bit PCM, cut into blocks of the asked size. */
	@Test
	public void wavIsResampledAndCutIntoStreamBlocks() throws Exception {
		// Half a second of source audio: 24000 frames at 48 kHz.
		int frames = 48000 / 2;
		// Each frame takes 4 bytes, two channels of 16 bits.
		byte[] pcm = new byte[frames * 4];
		for (int i = 0; i < frames; i++) {
			short v = (short) (10000 * Math.sin(i / 10.0));
			// Both channels get the same sample, low byte first, because the format below is
			// little endian.
			pcm[4 * i] = pcm[4 * i + 2] = (byte) v;
			pcm[4 * i + 1] = pcm[4 * i + 3] = (byte) (v >> 8);
		}
		AudioFormat format = new AudioFormat(48000, 16, 2, true, false);
		File wav = File.createTempFile("sound", ".wav");
		wav.deleteOnExit();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames), AudioFileFormat.Type.WAVE, wav);

		FSSoundConstructor sound = new FSSoundConstructor(wav.getAbsolutePath());
		assertEquals(44100, sound.getSampleRate());
		assertEquals(2, sound.getChannels());
		// Half a second at 44.1 kHz is 22050 samples in each channel.
		assertEquals(22050, sound.getSamplesPerChannel());
		assertEquals(FSSoundConstructor.PCM, sound.format);

		// The output is still stereo 16 bit, so it takes 4 bytes a frame.
		assertEquals(22050 * 4, sound.data.length);
		// output sample 1000 is source sample 1000 * 48000 / 44100 = 1088
		assertEquals(pcm[4 * 1088], sound.data[4 * 1000]);
		assertEquals(pcm[4 * 1088 + 1], sound.data[4 * 1000 + 1]);
		// A block of 44100 / 12 = 3675 samples.
		assertNotNull(sound.streamBlock(0, 44100 / 12));
		assertNotNull(sound.defineSound(1));
	}

	/** MP3 frames are found after an ID3 tag and handed out whole, never cut. */
	@Test
	public void mp3FramesAreKept() throws Exception {
		// MPEG1 layer III, 128 kbit/s, 44.1 kHz, mono: 417 bytes a frame, 1152 samples
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC0;
		// A 10-byte ID3 header, a 5-byte tag body, then three identical frames.
		byte[] file = new byte[10 + 5 + 3 * frame.length];
		// The last header byte is the low byte of the tag size, so 5 tag bytes follow the header.
		file[0] = 'I'; file[1] = 'D'; file[2] = '3'; file[9] = 5;
		for (int k = 0; k < 3; k++) System.arraycopy(frame, 0, file, 15 + k * frame.length, frame.length);
		File mp3 = File.createTempFile("sound", ".mp3");
		mp3.deleteOnExit();
		java.io.FileOutputStream out = new java.io.FileOutputStream(mp3);
		out.write(file);
		out.close();

		FSSoundConstructor sound = new FSSoundConstructor(mp3.getAbsolutePath());
		assertEquals(FSSoundConstructor.MP3, sound.format);
		assertEquals(44100, sound.getSampleRate());
		assertEquals(1, sound.getChannels());
		assertEquals(3 * 1152, sound.getSamplesPerChannel());
		// 1251 bytes: the 15 bytes of tag are not kept.
		assertEquals(3 * 417, sound.data.length);
		// 1152 samples a block take exactly one frame each
		assertEquals(4, sound.frameOffsets.length);
		// The second offset is 417, not 432, so offsets count from the first frame.
		assertEquals(417, sound.frameOffsets[1]);
	}
}
