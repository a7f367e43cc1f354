/*
 * Stream utilities for closing quietly, bounded copying, reading until a buffer is full, and
 * wrapping any throwable as an IOException. copy pulls data through readBuffer, which keeps
 * reading until its chunk is full or the stream ends, so every write except the last carries a
 * full chunk.
 */
package com.evvovia.common.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoHelper {

  /**
   * A null argument does nothing, and any IOException thrown by close is swallowed.
   */
  public static void close(Closeable p_Closeable) {
    if (p_Closeable == null) {
      return;
    }

    try {
      p_Closeable.close();
    }catch (IOException e) {
    }
  }  

  public static long copy(InputStream p_In, OutputStream p_Out, boolean p_CloseStreams) throws IOException {
    return copy(p_In, p_Out, Long.MAX_VALUE, p_CloseStreams, 64 * 1024);
  }

  public static long copy(InputStream p_In, OutputStream p_Out, long p_ByteCount, boolean p_CloseStreams, int p_BufSize) throws IOException {
    try{
      long count = 0;
      byte[] buf = new byte[p_BufSize];
      for(int read; count<p_ByteCount;) {
        // Each chunk is the smaller of the bytes still owed and the buffer size; with 100 bytes
        // owed and a 64-byte buffer, the reads ask for 64 and then 36.
        int toRead = (int) Math.min(p_ByteCount - count, p_BufSize);

        if ((read = readBuffer(p_In, buf, 0, toRead))==-1) {
          break;
        }
        p_Out.write(buf, 0, read);
        count += read;
      }

      return count;
    }finally {
      // Runs even when a read or write throws, so flagged streams are closed on failure too.
      if (p_CloseStreams) {
        close(p_In);
        close(p_Out);
      }
    }
  }

  public static IOException toIOException(Throwable p_Cause) {
    if (p_Cause instanceof IOException) {
      return (IOException) p_Cause;
    }else {
      IOException ex = new IOException(p_Cause.getMessage());
      ex.initCause(p_Cause);
      return ex;
    }
  }

  public static IOException toIOException(String p_Message, Throwable p_Cause) {
    IOException ex = new IOException(p_Message);
    ex.initCause(p_Cause);
    return ex;
  }

  public static int readBuffer(InputStream p_IS, byte[] p_B) throws IOException {
    return readBuffer(p_IS, p_B, 0, p_B.length);
  }

  public static int readBuffer(InputStream p_IS, byte[] p_B, int p_Off, int p_Len) throws IOException {
    int n = 0;
    while (true) {
        int count = p_IS.read(p_B, p_Off + n, p_Len - n);
        // Returns -1 only when the stream ends before any byte arrived; a partly filled buffer is
        // returned as its count. A zero length returns 0 at once.
        if (count < 0) {
          if (n > 0) { // If we have already started read data then that is better to return it now
            return n;
          }else {
            return -1;
          }
        }
        n += count;
        if (n >= p_Len) {
            break;
        }
    }
    return n;
  }

}
