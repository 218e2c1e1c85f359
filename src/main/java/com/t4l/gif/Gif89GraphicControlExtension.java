package com.t4l.gif;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The graphic control extension that comes before a frame of a GIF89 file: the
 * frame's delay (in hundredths of a second), its disposal code, whether the viewer
 * waits for the user, and its transparent color index (-1 for none).
 */
public class Gif89GraphicControlExtension {
	int csecsDelay = 0;
	int disposalCode = 0;
	boolean waitForInput = false;
	private int transparentIndex = -1;

	public Gif89GraphicControlExtension() {
	}

	/**
	 * Copying from null leaves all the defaults in place.
	 */
	public Gif89GraphicControlExtension(Gif89GraphicControlExtension gce) {
		if (gce == null)
			return;
		csecsDelay = gce.csecsDelay;
		disposalCode = gce.disposalCode;
		waitForInput = gce.waitForInput;
		transparentIndex = gce.transparentIndex;
	}

	/**
	 * Reads the extension from the stream, which is placed just after its label (0x21 0xF9).
	 */
	Gif89GraphicControlExtension(InputStream in) throws IOException {
		int size = in.read();
		// The array has at least 4 entries, so a block shorter than 4 leaves the missing fields at
		// 0.
		int[] array = new int[Math.max(size, 4)];
		Gif.extractArray(array, in, size);
		int packedFields = array[0];
		// Packed bits 2-4 hold the disposal code, bit 1 the user-input flag and bit 0 the
		// transparency flag.
		disposalCode = (packedFields >> 2) & 7;
		waitForInput = ((packedFields >> 1) & 1) == 1;
		csecsDelay = array[1] + array[2] * 256;
		transparentIndex = (packedFields & 1) == 1 ? array[3] : -1;
		// Passes over the rest of the block, up to and including its terminator.
		Gif.skipSubBlocks(in);
	}

	public int getTransparentIndex() {
		return transparentIndex;
	}

	public void setTransparentIndex(int i) {
		transparentIndex = i;
	}

	public int getDisposalCode() {
		return disposalCode;
	}

	/**
	 * Writes this extension.  A lone frame that needs none of its settings is written
	 * without one.
	 */
	void encode(OutputStream os, boolean otherFrames) throws IOException {
		if (!otherFrames && csecsDelay == 0 && disposalCode == 0 && !waitForInput && transparentIndex == -1)
			return;
		os.write(0x21); // Extension Introducer
		os.write(0xF9); // Graphic Control Label
		os.write(4); // Block Size
		int packedFields = (disposalCode & 7) << 2;
		if (waitForInput)
			packedFields |= 2;
		if (transparentIndex != -1)
			packedFields |= 1;
		os.write(packedFields);
		Put.leShort(csecsDelay, os);
		// The index byte is still written when there is no transparency, as 0, so the block keeps
		// its 4 bytes.
		os.write(transparentIndex == -1 ? 0 : transparentIndex);
		os.write(0); // Block Terminator
	}
}
