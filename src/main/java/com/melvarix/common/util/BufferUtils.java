/*
 * Reads and writes big-endian (network order) 16-, 32- and 64-bit integers at a given offset in
 * byte arrays. Callers must leave room for 2, 4 or 8 bytes from pos.
 */
package com.melvarix.common.util;

public class BufferUtils {
  public static final int INTEGER_BYTES = Integer.SIZE / Byte.SIZE;

  public static void copyIntToNetByteArray(int value, byte[] out) {
    copyIntToNetByteArray(value, out, 0);
  }

  public static void copyIntToNetByteArray(int value, byte[] out, int pos) {
    // The most significant byte comes first: 0x12345678 becomes 0x12, 0x34, 0x56, 0x78.
    out[pos] = (byte)((value & 0xFF000000) >>> 24);
    out[pos + 1] = (byte)((value & 0x00FF0000) >>> 16);
    out[pos + 2] = (byte)((value & 0x0000FF00) >>> 8);
    out[pos + 3] = (byte)((value & 0x000000FF) >>> 0);
  }

  /**
   * Writes an integer into byte buffer, with half-word format specifying the size range 0...65535.
   */
  public static void copyIntToShortNetByteArray(int value, byte[] out, int pos) {
    // Only the low 16 bits are kept: 70000 (0x11170) is written as 0x11, 0x70 and reads back as
    // 4464.
    out[pos] = (byte)((value & 0x0000FF00) >>> 8);
    out[pos + 1] = (byte)((value & 0x000000FF) >>> 0);
  }

  public static void copyShortToNetByteArray(short value, byte[] out, int pos) {
    out[pos] = (byte)((value & 0x0000FF00) >>> 8);
    out[pos + 1] = (byte)((value & 0x000000FF) >>> 0);
  }

  public static int fromByteArray(byte[] bytes) {
    return readIntFromNetByteArray(bytes, 0);
  }

  /**
   * Reads a short value from byte array.
   */
  public static short readShortFromNetByteArray(byte[] bytes, int pos) {
    // The cast restores the sign: bytes 0xFF, 0xFF read as 65535 and become -1.
    return (short)readIntFromShortNetByteArray(bytes, pos);
  }

  /**
   * Reads an integer from byte buffer, with half-word format specifying the size range 0...65535.
   */
  public static int readIntFromShortNetByteArray(byte[] bytes, int pos) {
    // Masking with 0xFF stops sign extension; without it, byte 0x80 would widen to -128 and set
    // every high bit.
    return ((bytes[pos] & 0x000000FF) << 8) | (bytes[pos + 1] & 0x000000FF);
  }

  public static int readIntFromNetByteArray(byte[] bytes, int pos) {
    return
        ((bytes[pos] & 0x000000FF) << 24) |
        ((bytes[pos + 1] & 0x000000FF) << 16) |
        ((bytes[pos + 2] & 0x000000FF) << 8) |
        (bytes[pos + 3] & 0x000000FF);
  }

  /**
   * Reads a 64-bit value from a byte buffer.
   */
  public static long readLongFromNetByteArray(byte[] bytes, int pos) {
    // The long masks make each shift happen in 64 bits; with an int mask, a shift by 56 would act
    // as a shift by 24.
    return
        ((bytes[pos] & 0x00000000000000FFL) << 56) |
        ((bytes[pos + 1] & 0x00000000000000FFL) << 48) |
        ((bytes[pos + 2] & 0x00000000000000FFL) << 40) |
        ((bytes[pos + 3] & 0x00000000000000FFL) << 32) |
        ((bytes[pos + 4] & 0x00000000000000FFL) << 24) |
        ((bytes[pos + 5] & 0x00000000000000FFL) << 16) |
        ((bytes[pos + 6] & 0x00000000000000FFL) << 8) |
        (bytes[pos + 7] & 0x00000000000000FFL);
  }

  /**
   * Reverses byte order, turning 0x12345678 into 0x78563412; >>> keeps the top byte from smearing
   * its sign.
   */
  public static int swapBytes(int value) {
    return
        ((value & 0xFF000000) >>> 24) | 
        ((value & 0x00FF0000) >>> 8) | 
        ((value & 0x0000FF00) << 8) |
        ((value & 0x000000FF) << 24);
  }
}
