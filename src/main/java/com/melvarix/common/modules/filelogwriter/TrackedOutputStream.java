/*
 * Wraps another output stream and counts the bytes each write passes through, so callers can read
 * how much has gone into it; flush and close go straight to the wrapped stream.
 */
package com.melvarix.common.modules.filelogwriter;

import java.io.IOException;
import java.io.OutputStream;

public class TrackedOutputStream extends OutputStream {
  
  private final OutputStream underlying;

  private long bytesWritten = 0L;
  
  public TrackedOutputStream(OutputStream underlying) {
    this.underlying = underlying;
  }

  /* UnderlyingImplementation */

  @Override
  public void write(int oneByte) throws IOException {
    underlying.write(oneByte);
    // Counting after the delegate call means a write that throws adds nothing.
    bytesWritten += 1L;
  }

  @Override
  public void write(byte[] buffer) throws IOException {
    underlying.write(buffer);
    bytesWritten += buffer.length;
  }

  @Override
  public void write(byte[] buffer, int offset, int count) throws IOException {
    underlying.write(buffer, offset, count);
    // Adds count, not buffer.length, so write(buf, 2, 5) adds 5.
    bytesWritten += count;
  }

  @Override
  public void flush() throws IOException {
    underlying.flush();
  }

  @Override
  public void close() throws IOException {
    underlying.close();
  }

  /* Accessors */
  
  public long getBytesWritten() {
    return bytesWritten;
  }
}
