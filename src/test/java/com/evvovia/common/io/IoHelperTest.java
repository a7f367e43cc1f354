/*
 * Checks IoHelper's read and copy helpers against a stream that returns one byte per bulk read,
 * which forces the helpers to loop. It also checks how closing works, that closing null or a
 * failing stream does not throw, and how other throwables are turned into IOException.
 */
package com.evvovia.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class IoHelperTest {

  /** Hands out one byte a read, like a slow network stream. */
  private static InputStream trickle(String p_Data) {
    // Each bulk read is capped at one byte, so a helper that trusted a single read would return
    // too early.
    return new ByteArrayInputStream(p_Data.getBytes()) {
      @Override
      public synchronized int read(byte[] p_B, int p_Off, int p_Len) {
        return super.read(p_B, p_Off, Math.min(p_Len, 1));
      }
    };
  }

  @Test
  public void copiesWithinLimitsAndFillsShortReads() throws IOException {
    InputStream in = trickle("0123456789");
    byte[] buf = new byte[4];
    // readBuffer has to loop four times here to fill the 4 bytes.
    assertEquals(4, IoHelper.readBuffer(in, buf, 0, 4));
    assertEquals("0123", new String(buf));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The limit of 5 stops the copy after "45678", although "9" is still left in the stream.
    assertEquals(5, IoHelper.copy(in, out, 5, false, 2));
    assertEquals("45678", out.toString());

    // fewer bytes than asked are returned at the end of the stream, then -1
    assertEquals(1, IoHelper.readBuffer(in, buf, 0, 4));
    // After "0123" and "45678" only "9" is left, so the read above gets 1 byte and this one sees
    // the end of the stream.
    assertEquals(-1, IoHelper.readBuffer(in, buf, 0, 4));
  }

  @Test
  public void closesWhenAskedAndConvertsToIOException() throws IOException {
    // The array lets the anonymous subclasses record that each stream was closed.
    final boolean[] closed = new boolean[2];
    InputStream in = new ByteArrayInputStream("abc".getBytes()) {
      @Override
      public void close() {
        closed[0] = true;
      }
    };
    ByteArrayOutputStream out = new ByteArrayOutputStream() {
      @Override
      public void close() {
        closed[1] = true;
      }
    };
    // With true, both streams are expected to be closed once the 3 bytes have been copied.
    assertEquals(3, IoHelper.copy(in, out, true));
    assertTrue(closed[0] && closed[1]);
    // Closing null, or a stream whose close throws, must return quietly.
    IoHelper.close(null);
    IoHelper.close((Closeable) () -> {
      throw new IOException("ignored");
    });

    IOException io = new IOException("io");
    // An IOException is returned as it is; any other throwable is wrapped, keeping its message and
    // setting it as the cause.
    assertSame(io, IoHelper.toIOException(io));
    RuntimeException cause = new RuntimeException("rt");
    IOException wrapped = IoHelper.toIOException(cause);
    assertEquals("rt", wrapped.getMessage());
    assertSame(cause, wrapped.getCause());
    assertSame(cause, IoHelper.toIOException("msg", cause).getCause());
  }
}
