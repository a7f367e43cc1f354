package com.evvovia.common.net.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The input stream of a connection. Lines and body bytes are read through the same buffer, so
 * one instance can serve all requests of a kept-alive connection.
 */
public class ServletInputStreamImpl extends InputStream {

  private final InputStream m_In;

  public ServletInputStreamImpl(InputStream p_In) {
    m_In = new BufferedInputStream(p_In);
  }

  /**
   * Returns the next line without its CR LF (or LF), or null at the end of the stream.
   */
  public String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = m_In.read()) != '\n') {
      if (c < 0) {
        if (line.size() == 0) {
          return null;
        }
        break;
      }
      line.write(c);
    }
    String s = line.toString("ISO-8859-1");
    return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
  }

  @Override
  public int read() throws IOException {
    return m_In.read();
  }

  @Override
  public int read(byte[] p_B, int p_Off, int p_Len) throws IOException {
    return m_In.read(p_B, p_Off, p_Len);
  }

  @Override
  public int available() throws IOException {
    return m_In.available();
  }

  @Override
  public void close() throws IOException {
    m_In.close();
  }
}
