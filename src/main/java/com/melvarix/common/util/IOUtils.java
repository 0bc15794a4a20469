/*
 * Reads a whole byte stream as UTF-8 text into one String, 128 chars at a time.
 */
package com.melvarix.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * A collection of common IO operations.
 */
public class IOUtils {
  public static final Charset UTF8 = Charset.forName("UTF-8");

  private IOUtils() {}

  /**
   * Reads an UTF-8 stream.
   */
  public static String readUTF8Stream(InputStream iis) throws IOException {
    final char[] buffer = new char[128];
    StringBuilder sbuf = new StringBuilder();

    Reader reader = new InputStreamReader(iis, UTF8);
    int read;
    try {
      // read returns -1 only at end of stream; a count of 0 just appends nothing.
      while ((read = reader.read(buffer)) >= 0) {
        sbuf.append(buffer, 0, read);
      }
    } finally {
      // Closing the reader also closes iis, even when reading throws.
      reader.close();
    }

    return sbuf.toString();
  }
}
