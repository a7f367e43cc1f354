package com.evvovia.common.net.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class that represents a HTTP response: the status line and header fields are sent by
 * {@link #sendHeader()}, the body is written to {@link #getOutputStream()}.
 */
public class Response {

  private static final String CRLF = "\r\n";

  protected final OutputStream m_Out;
  protected String m_Protocol = Request.HTTP_1_1;
  protected int m_Status;
  protected String m_ReasonPhrase;
  protected String m_ContentType;
  protected long m_ContentLength;

  public Response(OutputStream p_Out) {
    m_Out = p_Out;
    reset();
  }

  public void setProtocol(String p_Protocol) {
    m_Protocol = p_Protocol;
  }

  public void setStatus(int p_Status) {
    m_Status = p_Status;
    m_ReasonPhrase = null;
  }

  public void setContentType(String p_ContentType) {
    m_ContentType = p_ContentType;
  }

  /**
   * A negative length sends no Content-Length field.
   */
  public void setContentLength(long p_ContentLength) {
    m_ContentLength = p_ContentLength;
  }

  /**
   * Returns the stream the body is written to, the one this response was created with.
   */
  public OutputStream getOutputStream() {
    return m_Out;
  }

  /**
   * Appends the status line and the header fields, each ended by CR LF.
   */
  public void writeHeader(StringBuffer p_SB) {
    p_SB.append(m_Protocol).append(' ').append(m_Status).append(' ');
    p_SB.append(m_ReasonPhrase != null ? m_ReasonPhrase : getReasonPhrase(m_Status)).append(CRLF);
    if (m_ContentType != null) {
      p_SB.append("Content-Type: ").append(m_ContentType).append(CRLF);
    }
    if (m_ContentLength >= 0) {
      p_SB.append("Content-Length: ").append(m_ContentLength).append(CRLF);
    }
  }

  /**
   * Writes the status line, the header fields and the blank line that ends them.
   */
  public void sendHeader() throws IOException {
    StringBuffer buf = new StringBuffer();
    writeHeader(buf);
    buf.append(CRLF);
    m_Out.write(buf.toString().getBytes("ISO-8859-1"));
  }

  public void sendError(int p_Status) throws IOException {
    sendError(p_Status, null);
  }

  /**
   * Sends a whole error response, its reason phrase as a plain text body, and flushes it.
   */
  public void sendError(int p_Status, String p_ReasonPhrase) throws IOException {
    setStatus(p_Status);
    m_ReasonPhrase = (p_ReasonPhrase != null) ? p_ReasonPhrase : getReasonPhrase(p_Status);
    byte[] body = (p_Status + " " + m_ReasonPhrase + CRLF).getBytes("ISO-8859-1");
    setContentType("text/plain");
    setContentLength(body.length);
    sendHeader();
    m_Out.write(body);
    m_Out.flush();
  }

  /**
   * Readies the response for the next request of the connection.
   */
  public void reset() {
    m_Status = 200;
    m_ReasonPhrase = null;
    m_ContentType = null;
    m_ContentLength = -1;
  }

  protected static String getReasonPhrase(int p_Status) {
    switch (p_Status) {
      case 200: return "OK";
      case 400: return "Bad Request";
      case 404: return "Not Found";
      case 500: return "Internal Server Error";
      default: return "";
    }
  }
}
