/*
 * Turns a string or char array into reversible text and back. Each char becomes two big-endian
 * bytes, every byte is shifted by its index plus 11, and the result is written as MIME Base64
 * text. Decoding runs the same steps in reverse, so decodeString(encodeString(s)) returns s.
 */
package com.t4l.awt;

import java.io.IOException;
import java.util.Base64;

/**
 *  This file contains a bunch of functions to encrypt and decrypt using
 * the MIME encoder and decoder of <tt>java.util.Base64</tt>.
 */
public class Encrypt
{
  /**
   * User debugging function.
   */
  public static void main(String[] args)
  {
    String str = "This is a test";
    System.out.println("Testing Encrypt with string: "+str);

    try
    {
      String encoded = Encrypt.encodeString(str);
      System.out.println("Encoded: "+encoded);
      System.out.println("Decoded: "+Encrypt.decodeString(encoded));
    } catch(IOException e) { e.printStackTrace(); }
  }


  static public String encodeString(String s) throws IOException
  {
    String str = Encrypt.encodePassword(s.toCharArray());
    return str;
  }

  static public String decodeString(String s) throws IOException
  {
    char c[] = Encrypt.decodePassword(s);
    String r = new String(c);
    return r;
  }

  static public String encodePassword(char pwd[]) throws IOException
  {
    byte[] raw = charsToBytes(pwd);
    byte[] ret = scrambleBytes(raw);
    return base64Encode(ret);
  }

  static public char[] decodePassword(String pwd) throws IOException
  {
    byte raw[] = base64Decode(pwd);
    byte[] ret = unscrambleBytes(raw);
    return bytesToChars(ret);
  }

  static public byte[] charsToBytes(char[] src)
  {
    // Two bytes per char, high byte first; 'A' (0x0041) gives 0x00, 0x41.
    byte bytes[] = new byte[src.length*2];
    int ic = 0;
    for(int i=0; i < src.length; i++, ic+=2)
    {
      bytes[ic] = (byte) ((src[i] >> 8) & 0xff);
      bytes[ic+1] = (byte) (src[i] & 0xff);
    }
    return bytes;
  }

  static public char[] bytesToChars(byte[] src)
  {
    // Expects an even length; an odd trailing byte makes src[ib+1] throw
    // ArrayIndexOutOfBoundsException.
    char[] chars = new char[src.length/2];
    int ib=0;
    for(int i=0; ib < src.length; i++, ib+=2)
    {
      int byte1 = ((int) src[ib]) & 0xff;
      int byte2 = ((int) src[ib+1]) & 0xff;

      chars[i] = (char) ((byte1 << 8) + byte2);
    }
    return chars;
  }

  static public String base64Encode(byte[] src) throws IOException
  {
    // The MIME encoder breaks the output into lines of at most 76 characters separated by CRLF,
    // and the MIME decoder skips those separators.
    return Base64.getMimeEncoder().encodeToString(src);
  }

  static public byte[] base64Decode(String data) throws IOException
  {
    return Base64.getMimeDecoder().decode(data);
  }

  static public byte[] scrambleBytes(byte[] bytes)
  {
    for(int i=0; i < bytes.length; i++)
    {
      // Changes the array in place with byte wraparound: 0x00 at index 0 becomes 11, and 0x41 at
      // index 1 becomes 0x4D. unscrambleBytes subtracts the same amounts, which undoes the shift
      // exactly modulo 256.
      bytes[i] += i+11;
    }
    return bytes;
  }

  static public byte[] unscrambleBytes(byte[] bytes)
  {
    for(int i=0; i < bytes.length; i++)
    {
      bytes[i] -= i+11;
    }
    return bytes;
  }

}
