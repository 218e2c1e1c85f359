package com.t4l.gif;

import java.io.IOException;
import java.io.InputStream;

/**
* <p>
* GIF Image decompressor class decodes an LZW-encoded pixel
* array within a GIF-encoded InputStream and produces a byte array
* of color indices of the given size.
* </p>
* <p>
* GifPixelsDecoder implements the LZW decoding algorithm as required by the GIF
* specification.
* </p>
* @see com.t4l.gif.GifColorTable
*/
class GifPixelsDecoder {
  private int imgW, imgH;
  private boolean isInterlaced;
  private int colorDepth;

  /**
  *  Creates a new instance of GifPixelsDecoder
  */
  GifPixelsDecoder( int width, int height,
                    boolean interlaced, int color_depth) {
    imgW = width;
    imgH = height;
    isInterlaced = interlaced;
    colorDepth = color_depth;
  }

  int n_bits; // number of bits/code

  int clearCode;
  int eofCode;// - Denotes the end of code
  int initCodes;

  byte[] pixels;

  void decode(InputStream in, byte[] dest) throws Exception {
    pixels = dest;

    // The minimum code size must be from 0 to 11, so that size plus one never exceeds the 12-bit
    // code limit. The table then starts with 2^size literal codes, and codes start one bit wider.
    int initSize = in.read();
    if (initSize < 0 || initSize > 11) {
      throw new IOException("Invalid LZW minimum code size: " + initSize);
    }
    initCodes = Gif.pow(2, initSize);
    n_bits = initSize + 1;
    clearTable();

    InitCodeUnpacker(in);

    int codes;
    codes = Gif.pow(2, initSize);
    clearCode = codes;
    eofCode = clearCode + 1;
    int availableCode = eofCode + 1; // increments with each code added to the table
    int oldCode = -1;

    byte[] string;
    int inputCode = 0;
    int character = -1;

    boolean stopReading = false;

    for (; !codeEmpty() && (inputCode != -1) && !stopReading ;) {
      int offset = row * imgW + column;
      // When the image is already full, the stream position is marked so output can rewind over
      // any extra data.
      if (offset == dest.length) {
        in.mark(80);
      }
      inputCode = getNextCode();
      if ( inputCode == clearCode) {
        /** Clear the code table. */
        clearTable();
        availableCode = eofCode + 1;
        // After a clear code the width is reset for the first free code; for example with initSize
        // 8, the free code is 258, giving 9 bits.
        n_bits = (int) (Math.log(availableCode) / Math.log(2)) + 1;
        /** The code after a clear code is output directly */
        inputCode = getNextCode();
        oldCode = inputCode;
        output((byte) oldCode);
        character = oldCode;
      } else if (inputCode == eofCode) {
        stopReading = true;
        /** Skip the 0x00 sub-block terminator */
        in.mark(1);
        inputCode = in.read();
        if (inputCode != 0) in.reset();
      } else if (inputCode != -1) {
        string = (byte[]) getCode( inputCode );
        // A code not yet in the table is the KwKwK case: the previous string plus its own first
        // byte.
        if (string == null) {
          if (!isDefined(oldCode)) {
            throw new IOException("Invalid LZW code: " + inputCode);
          }
          string = appendCode(oldCode, (byte) character);
        }
        output( string );// actually write to bytes
        character = string[0];
        // Adding entries stops at 4096, so later codes reuse the full table until the next clear.
        if (isDefined(oldCode) && availableCode < data.length) {
          putCode(availableCode, oldCode, (byte) character);
          availableCode++;
        }
        oldCode = inputCode;
      }

      // The width grows when the next free code needs one more bit, capped at 12; for example, 512
      // free codes gives 10 bits.
      n_bits = Math.min(
              12,
              (int) ((Math.log(availableCode) / Math.log(2)) + 1));
    }//end for

  }//end decode()

  public static String describe(byte[] b) {
    String s = "[";
    for (int i = 0; i < b.length; i++) {
      if (i==0) {
        s += ""+b[i];
      } else {
        s += ", "+b[i];
      }
    }
    s += "]";
    return s;
  }

  int row = 0;
  int column = 0;
  private void output(byte b) {
    {
      try { pixels[row * imgW + column] = b; } catch (Exception e) {}
      column++;
      if (column == imgW) {
        column = 0;
        if (!isInterlaced) {
          row++;
        } else {
          nextInterlacedRow();
        }
      }
    }
  }

  // Advances within the GIF interlace passes: rows 0,8,16…, then 4,12…, then 2,6…, then odd
  // rows. Past the bottom, it moves to the first row of the next pass.
  private void nextInterlacedRow() {
    if (row % 4 == 0) {
      row += 8;
    } else if (row % 2 == 0) {
      row += 4;
    } else {
      row += 2;
    }
    while (row >= imgH && row > 1) {
      if (row%8 == 0) { row = 4; }
      else if (row%4 == 0) { row = 2; }
      else { row = 1; }
    }
  }

  private void output(byte[] string) throws IOException {
    if (!isInterlaced) {
      int offset = row * imgW + column;

      int copy = string.length;
      if (pixels.length == offset) {
        in.reset();
      } else {
        try {
          System.arraycopy(string, 0, pixels, offset, copy);
        } catch (ArrayIndexOutOfBoundsException e) {
          System.err.println(
                    "string.length = " + string.length + " pixels.length = " + pixels.length +
                    " offset = " + offset + " copy = " + copy);
          throw e;
        }
      }
      column += copy;
      // A string may run past the end of a row, so the column is wrapped across as many rows as
      // needed.
      while (column >= imgW) {
        column -= imgW;
        row++;
      }
      return;
    }

    if (pixels.length == row * imgW + column) { 
      in.reset();
      return;
    }

    int copied = 0;
    int pass = 0;
    while (copied < string.length) {
      // Interlaced data is copied at most up to the end of the current row, because the next row
      // is not adjacent in memory.
      pass = Math.min(string.length - copied, imgW - column);
      try{
      	System.arraycopy(string, copied, pixels, row * imgW + column, pass);
      } catch(ArrayIndexOutOfBoundsException e) {
      	System.err.println(
                "string.length = " + string.length +
                " copied = " + copied + " pixels.length = " + pixels.length + " (row*imgW+column) = " + (row * imgW + column) +
                " pass = " + pass
                
                );
        throw e;
      }
      copied += pass;
      column += pass;
      if (column == imgW) {
        column = 0;
        nextInterlacedRow();
      }
    }
  }

  // LZW string table, indexed by code (at most 4096 codes)
  byte data [][] = new byte[4096][];
  private byte[] getCode(int key) { return data[key]; }
  private boolean isDefined(int key) {
    return key >= 0 && key < data.length && data[key] != null;
  }
  public void disposeTable() { for (int i=0; i < data.length; i++) { data[i] = null; } }
  /**
   * Only the literal codes keep entries; the clear and end codes and all higher codes are left
   * null until defined.
   */
  private void clearTable() {
    int i;
    // Initialize the first initCodes entries to themselves
    for (i=0; i < initCodes; i++) {
      data[i] = new byte[1];
      data[i][0] = (byte) i;
    }
    // Clear the rest until they become used
    for (; i< data.length; i++) data[i] = null;
  }
  private byte[] appendCode(int root, byte suffix) {
    byte[] n = new byte[data[root].length + 1];
    System.arraycopy(data[root], 0, n, 0, data[root].length);
    n[n.length-1] = suffix;
    return n;
  }

  private void putCode(int key, int root, byte suffix) {
    byte[] n = new byte[data[root].length + 1];
    System.arraycopy(data[root], 0, n, 0, data[root].length);
    n[n.length-1] = suffix;
    data[key] = n;
  }
  
  // bit masks for getNextCode() 
  final static int[] masks = new int[17];
  static {
    masks[1] = 0x01;
    masks[2] = 0x03;
    masks[3] = 0x07;
    masks[4] = 0x0f;
    masks[5] = 0x1f;
    masks[6] = 0x3f;
    masks[7] = 0x7f;
    masks[8] = 0xff;
    masks[9] = 0x01ff;
    masks[10] = 0x03ff;
    masks[11] = 0x07ff;
    masks[12] = 0x0fff;
    masks[13] = 0x1fff;
    masks[14] = 0x3fff;
    masks[15] = 0x7fff;
    masks[16] = 0xffff;
}
  InputStream in;
  int bitCounter;
  int bytesInSubBlock;
  boolean empty = false;
  int current;

  // Reads the first sub-block size and its first byte
  void InitCodeUnpacker( InputStream input) throws Exception {
    bitCounter = 0;
    in = input;

    bytesInSubBlock = in.read();
    if (bytesInSubBlock > 0) {
      current = in.read();
      bytesInSubBlock--;
    } else {
      empty = true;
    }
  }
  boolean codeEmpty() {
    return empty;
  }
  int getNextCode() {
    try {

      int code = 0;
      int bitsRead = 0;
      int toRead = 0;
      while( (bitsRead < n_bits) && !empty) {
        // Takes as many bits as the current byte still has, up to the remaining code width, and
        // adds them at bit position bitsRead.
        toRead = Math.min( n_bits - bitsRead, 8 - bitCounter);
        code += ((current >> bitCounter & masks[toRead]) << bitsRead);
        bitsRead += toRead;
        bitCounter += toRead;

        //  If we've read off an entire byte - try to read a new one
        if (bitCounter == 8) {
          bitCounter = 0;

          // If there are more bytes in the current sub-block
          if (bytesInSubBlock > 0) {
            current = in.read();
            bytesInSubBlock--;
          }
          // If there are not more bytes in sub-block 
          else if (bytesInSubBlock == 0) {
            bytesInSubBlock = in.read();
            // If the sub-block was 0 bytes, we're done
            if (bytesInSubBlock == 0) {
              empty = true;
            } else {
              current = in.read();
              bytesInSubBlock--;
            }
          }
        }
      }
      return code;
    }
    catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
  }
}
