package com.t4l.gif;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
* <p>
* GIF Image compressor class encodes an array of color indices with the LZW
* algorithm as required by the GIF specification, and writes them as the
* sub-blocks of a GIF image.
* </p>
* @see com.t4l.gif.GifPixelsDecoder
*/
class GifPixelsEncoder {
  private static final int MAX_CODES = 4096;
  /**
   * 8191 slots, about twice the 4096 codes, so linear probing always finds a free slot.
   */
  private static final int HASH_SIZE = 8191;

  private int imgW, imgH;
  private byte[] pixels;
  private boolean isInterlaced;
  private int initSize;

  GifPixelsEncoder(int width, int height, byte[] pixels, boolean interlaced, int color_depth) {
    imgW = width;
    imgH = height;
    this.pixels = pixels;
    isInterlaced = interlaced;
    // GIF codes start at a minimum of 2 bits.
    initSize = Math.max(2, color_depth);
  }

  // the LZW string table: (prefix code << 8 | next index) -> code
  private int[] hashKeys = new int[HASH_SIZE];
  private int[] hashCodes = new int[HASH_SIZE];

  private int find(int key) {
    int i = (key * 31 + (key >>> 12)) % HASH_SIZE;
    if (i < 0) i += HASH_SIZE;
    while (hashKeys[i] != -1 && hashKeys[i] != key)
      i = (i + 1) % HASH_SIZE;
    return i;
  }

  void encode(OutputStream os) throws IOException {
    os.write(initSize);
    out = os;
    // For a depth of 8: clear is 256, end is 257, the first new code is 258, and codes start 9
    // bits wide.
    int clearCode = 1 << initSize;
    int eofCode = clearCode + 1;
    int nextCode = eofCode + 1;
    Arrays.fill(hashKeys, -1);
    n_bits = initSize + 1;
    writeCode(clearCode);

    int prefix = -1;
    for (int y = 0; y < imgH; y++) {
      int offset = row(y) * imgW;
      for (int x = 0; x < imgW; x++) {
        int k = pixels[offset + x] & 0xff;
        if (prefix == -1) {
          prefix = k;
          continue;
        }
        // The prefix code, always below 4096, sits above the 8-bit color index.
        int key = (prefix << 8) | k;
        int i = find(key);
        if (hashKeys[i] == key) {
          prefix = hashCodes[i];
          continue;
        }
        writeCode(prefix);
        if (nextCode < MAX_CODES) {
          hashKeys[i] = key;
          hashCodes[i] = nextCode++;
        }
        // Once code 4095 is assigned, a clear code is sent and only the single colors remain.
        if (nextCode == MAX_CODES) {
          // the table is full: start again with only the single colors
          writeCode(clearCode);
          Arrays.fill(hashKeys, -1);
          nextCode = eofCode + 1;
        }
        // The decoder learns each code one step later, so the width follows the last code it knows.
        n_bits = bits(nextCode - 1);
        prefix = k;
      }
    }
    // The last prefix is written after the loop. nextCode advances as the decoder's table would,
    // so the end code has the width the decoder expects.
    if (prefix != -1) {
      writeCode(prefix);
      if (nextCode < MAX_CODES) nextCode++;
      n_bits = bits(nextCode - 1);
    }
    writeCode(eofCode);
    // A partial last byte is sent with its unused high bits zero.
    if (bitCount > 0)
      writeByte(bitBuffer & 0xff);
    flushBlock();
    os.write(0); // Block Terminator
  }

  /** The row of the image that is written in the y-th place: interlaced images go in 4 passes. */
  private int row(int y) {
    if (!isInterlaced) return y;
    // For a height of 10 the passes take rows 0,8, then 4, then 2,6, then 1,3,5,7,9.
    int pass1 = (imgH + 7) / 8;
    if (y < pass1) return y * 8;
    y -= pass1;
    int pass2 = (imgH + 3) / 8;
    if (y < pass2) return 4 + y * 8;
    y -= pass2;
    int pass3 = (imgH + 1) / 4;
    if (y < pass3) return 2 + y * 4;
    y -= pass3;
    return 1 + y * 2;
  }

  /**
   * The width needed for a code, capped at 12: bits(511) is 9 and bits(512) is 10.
   */
  private static int bits(int code) {
    int n = 1;
    while ((1 << n) <= code) n++;
    return Math.min(12, n);
  }

  private OutputStream out;
  private int n_bits;
  private int bitBuffer;
  private int bitCount;
  /**
   * A data sub-block holds at most 255 bytes, and it is flushed whenever it fills.
   */
  private byte[] block = new byte[255];
  private int blockSize;

  private void writeCode(int code) throws IOException {
    // Codes are packed least significant bit first.
    bitBuffer |= code << bitCount;
    bitCount += n_bits;
    while (bitCount >= 8) {
      writeByte(bitBuffer & 0xff);
      bitBuffer >>>= 8;
      bitCount -= 8;
    }
  }

  private void writeByte(int b) throws IOException {
    block[blockSize++] = (byte) b;
    if (blockSize == block.length)
      flushBlock();
  }

  private void flushBlock() throws IOException {
    if (blockSize == 0) return;
    out.write(blockSize);
    out.write(block, 0, blockSize);
    blockSize = 0;
  }
}
