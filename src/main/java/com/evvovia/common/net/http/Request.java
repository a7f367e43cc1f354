package com.evvovia.common.net.http;

import com.evvovia.common.io.IoHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Class that represents a HTTP request.
 */
public class Request  {

  public static final String HTTP_0_9 = "HTTP/0.9";
  public static final String HTTP_1_0 = "HTTP/1.0";
  public static final String HTTP_1_1 = "HTTP/1.1";

  public static final String REQ_GET = "GET";
  public static final String REQ_HEAD = "HEAD";
  public static final String REQ_POST = "POST";
  public static final String REQ_PUT = "PUT";
  public static final String REQ_DELETE = "DELETE";
  public static final String REQ_OPTIONS = "OPTIONS";
  public static final String REQ_TRACE = "TRACE";

  public static final String FORM_MIMETYPE = "application/x-www-form-urlencoded";

  public static final int MAX_LINE_SIZE = 4000;
  public static final String X_FORWARDED_FOR = "X-FORWARDED-FOR";

  protected HttpHeader m_Header = new HttpHeader();
  protected Hashtable<String, Object> m_Parameters;
  protected HashMap<String, Cookie> m_Cookies;
  protected String m_Method;
  protected String m_Protocol;
  protected String m_URL;

  protected String m_ServletPath;
  protected String m_PathInfo;

  /**
   * request uri = decoded raw url without the query string
   * m_URL = raw url as received, including the query string
   */
  protected String m_RequestURI;
  protected String m_QueryString;

  protected int m_ContentLength;

  protected ServletInputStreamImpl m_SIS;
  protected BufferedReader m_Reader;
  protected boolean m_GetInputStreamCalled = false;

  protected byte[] m_PostedData = new byte[0];
  protected final String m_ClientAddress;
  protected W3CLogLine m_LogLine = new W3CLogLine.Null();

  public Request(String p_ClientAddress) {
    m_ClientAddress = p_ClientAddress;
  }

  public void setLogLine(W3CLogLine p_LogLine) {
    m_LogLine = p_LogLine;
  }
  
  public W3CLogLine getLogLine() {
    return m_LogLine;
  }

  public void parse(InputStream p_IS) throws Exception {
    reset();

    if (p_IS instanceof ServletInputStreamImpl) {
      m_SIS = (ServletInputStreamImpl) p_IS;
    }else {
      m_SIS = new ServletInputStreamImpl(p_IS);
    }

    parseRequestLine();
    parseHeaderFields();
  }

  /**
   * Returns the request method.
   */
  public String getMethod() {
    return m_Method;
  }

  public String getRawUrl() {
    return m_URL;
  }

  /**
   * Returns the protocol and version.
   */
  public String getProtocol() {
    return m_Protocol;
  }

  public String getRequestURI() {
    return m_RequestURI;
  }

  public String getQueryString() {
    return m_QueryString;
  }

  public String getServletPath() {
    return m_ServletPath;
  }

  public String getPathInfo() {
    return m_PathInfo;
  }

  public HttpHeader getHttpHeader() {
    return m_Header;
  }

  /**
   * Returns the value of the specified request header
   * as a <String>. If the request did not include a header
   * of the specified name, this method returns null.
   */
  public String getHeader(String p_HeaderName) {
    return m_Header.getHeaderFieldValue(p_HeaderName);
  }

  /**
   * Returns all the header names this request contains. If the request has
   * no headers, this method returns an empty iterator.
   *
   */
  public Iterator<String> getHeaderNames() {
    return m_Header.getFieldNameIterator();
  }

  /**
   * Returns the value of the specified request header
   * as an int. If the request doesn't have a header of this name, the method
   * returns -1. If the header can't be converted to an int, the method
   * throws a NumberFormatException.
   */
  public int getIntHeader(String p_HeaderName) throws NumberFormatException {
    String val = getHeader(p_HeaderName);
    return (val==null) ? -1 : Integer.parseInt(val);
  }

  /**
   * Returns the length, in bytes, of the request body
   * and made available by the input stream, or -1 if the
   * length is not known.
   */
  public int getContentLength() {
    return m_ContentLength;
  }

  /**
   * Method returns the input stream containing the raw body data of the request
   */
  public ServletInputStreamImpl getInputStream() throws IOException, IllegalStateException {
    if (m_Reader != null) {
      throw new IllegalStateException("Unable to return InputStream, getReader() method has already been called");
    }
    m_GetInputStreamCalled = true;
    return m_SIS;
  }

  public BufferedReader getReader() throws IOException, IllegalStateException {
    if (m_GetInputStreamCalled) {
      throw new IllegalStateException("Unable to return Reader, getInputStream() method has already been called");
    }
    if (m_Reader == null) {
      m_Reader = new BufferedReader(new InputStreamReader(m_SIS));
    }
    return m_Reader;
  }

  protected void prepareParameters() {
    if (m_Parameters == null) {
      try {
        m_Parameters = Request.parseParameters(getQueryString());
      }catch (Exception ex) {
        m_Parameters = new Hashtable<String, Object>(); // TODO: Create empty hashtable type is not very nice to do. Find a solution
      }
    }
  }

  /**
   * Returns the value of a request parameter as a String, or null if the parameter does not exist.
   * Request parameters are extra information sent with the request. Here, parameters are
   * taken from the query string.
   * You should only use this method when you are sure the parameter has only one value.
   * If the parameter might have more than one value, use getParameterValues(java.lang.String).
   * If you use this method with a multivalued parameter, the value returned is equal to the
   * first value in the array returned by getParameterValues.
   * Parameters extracted from the query string have already been URL decoded.
   */
  public String getParameter(String p_Name) {
    prepareParameters();

    Object param = m_Parameters.get(p_Name);
    if (param==null) {
      return null;
    }
    if (param instanceof String) {
      return (String)param;
    }else {
      return ((String[])param)[0];
    }
  }

  public String[] getParameterValues(String p_Name) {
    prepareParameters();

    Object param = m_Parameters.get(p_Name);
    if (param instanceof String) {
      String[] ary = new String[1];
      ary[0] = (String) param;
      return ary;
    }else {
      return (String[]) param;
    }
  }

  public Enumeration<String> getParameterNames() {
    prepareParameters();
    return m_Parameters.keys();
  }

  public Cookie getCookie(String p_CookieName) {
    if (m_Cookies == null) {
      parseCookies();
    }

    return m_Cookies.get(p_CookieName);
  }

  public Cookie[] getCookies() {
    if (m_Cookies == null) {
      parseCookies();
    }

    Cookie[] cookies = new Cookie[m_Cookies.size()];
    int index = 0;
    Iterator<Cookie> iterator = m_Cookies.values().iterator();
    while (iterator.hasNext()) {
      cookies[index++] = iterator.next();
    }

    return cookies;
  }

  public byte[] getPostedData() {
    return m_PostedData;
  }

  /* *******************************************************************************************
   * Helper methods
   ******************************************************************************************* */

  public String toString() {
    String NL = "\n";
    StringBuffer buf = new StringBuffer();

    buf.append("Request: [\n").append(m_Method).append(" ");
    buf.append(m_URL).append(" ").append(m_Protocol).append(NL);
    buf.append("Connection client: ").append(m_ClientAddress).append(NL);
    buf.append(m_Header.toString(NL));
    if (isPost()) {
        buf.append("POSTED DATA:").append(new String(getPostedData())).append(NL);
    }
    buf.append(NL+"]");

    return buf.toString();
  }

  /** Parses the request line. */
  protected void parseRequestLine() throws Exception {
    String line = m_SIS.readLine();
    if (line == null) {
      throw new EOFException("Empty request received");
    }

    StringTokenizer tok = new StringTokenizer(line, " ");
    setMethod(tok.nextToken());
    setRawUrl(tok.nextToken());
    if (tok.hasMoreTokens()) {
      setProtocol(tok.nextToken());
    }else {
      setProtocol(HTTP_0_9);
    }
  }

  public void setMethod(String p_Method) throws Exception {
    if (REQ_GET.equals(p_Method)) {
      m_Method = REQ_GET;
    }else if (REQ_HEAD.equals(p_Method)) {
      m_Method = REQ_HEAD;
    }else if (REQ_POST.equals(p_Method)) {
      m_Method = REQ_POST;
    }else if (REQ_PUT.equals(p_Method)) {
      m_Method = REQ_PUT;
    }else if (REQ_DELETE.equals(p_Method)) {
      m_Method = REQ_DELETE;
    }else if (REQ_OPTIONS.equals(p_Method)) {
      m_Method = REQ_OPTIONS;
    }else if (REQ_TRACE.equals(p_Method)) {
      m_Method = REQ_TRACE;
    }else {
      throw new Exception("Unknown HTTP method ["+p_Method+"] for request "+ this);
    }
  }

  public void setRawUrl(String p_RawUrl) throws UnsupportedEncodingException, MalformedURLException {
    m_URL = p_RawUrl;
    int index = m_URL.indexOf("?");
    if (index>=0) {
      m_RequestURI = URLDecoder.decode(m_URL.substring(0, index), "UTF-8");
    }else {
      m_RequestURI = URLDecoder.decode(m_URL, "UTF-8");
    }

    if ( (index>=0) && (index+1<m_URL.length()) ) {
      m_QueryString = m_URL.substring(index+1);
    }else {
      m_QueryString = null;
    }

    parseServletPath();
    m_Parameters = null;
  }

  public void setProtocol(String p_Protocol) {
    m_Protocol = p_Protocol;
  }

  /**
   * Parse the parameter string (eg. "a=b&c=d")
   */
  public static Hashtable<String, Object> parseParameters(String p_QueryString) throws Exception {
    String query = p_QueryString;
    Hashtable<String, Object> params = new Hashtable<String, Object>();

    if (query == null) {
      return params;
    }

    int eqPos = 0;
    int pos = 0;
    int len = query.length();
    while (pos<len) {
      eqPos = query.indexOf('=', pos);
      if (eqPos == -1) {
        return params;
      }

      String name = URLDecoder.decode(query.substring(pos, eqPos), "UTF-8");
      Object val;
      Object old;

      eqPos++;
      if ((pos = query.indexOf('&', eqPos)) == -1) {
        val = URLDecoder.decode(query.substring(eqPos), "UTF-8");
        pos = len;
      }else {
        val = URLDecoder.decode(query.substring(eqPos, pos), "UTF-8");
      }
      pos++;

      if ((old = params.get(name)) != null) {
        String[] newArray;
        int newLen;

        if (old instanceof String) {
          newLen = 2;
          newArray = new String[newLen];
          newArray[0] = (String) old;
        }else {
          String[] oldArray = (String[]) old;
          newLen = oldArray.length + 1;
          newArray = new String[newLen];
          System.arraycopy(oldArray, 0, newArray, 0, newLen - 1);
        }

        newArray[newLen - 1] = (String) val;
        val = newArray;
      }
      params.put(name, val);
    }

    return params;
  }

  protected void parseServletPath() throws MalformedURLException, UnsupportedEncodingException {
    String s = getRequestURI();

    int startIndex = 0;
    int endIndex = 0;

    if (s.startsWith("/")) {
      startIndex = 1;
    }

    endIndex = s.indexOf('/', startIndex);
    if (endIndex < 0) {
      if (startIndex == s.length()) {
        m_ServletPath = "";
      }

      endIndex = s.length();
    }

    m_ServletPath = s.substring(startIndex, endIndex);

    startIndex = s.indexOf('?', endIndex);
    if (startIndex < 0) {
      startIndex = s.length();
    }

    if (startIndex > endIndex) {
      if (startIndex > endIndex+1) {
        m_PathInfo = s.substring(endIndex+1, startIndex);
      }else {
        m_PathInfo = "";
      }
    }else {
      m_PathInfo = null;
    }
  }

  protected void parsePost() throws IOException {
    // no body to read when the content length is unknown
    if (getContentLength() < 0) {
      return;
    }
    // grow the buffer only as body bytes actually arrive
    int chunk = Math.min(getContentLength(), 64 * 1024);
    ByteArrayOutputStream post = new ByteArrayOutputStream(chunk);
    if (IoHelper.copy(m_SIS, post, getContentLength(), false, chunk) > 0) {
      m_PostedData = post.toByteArray();
    }
  }

  protected void parseHeaderFields() throws Exception {
    String line = null;
    String headerName = null;
    String headerValue = null;

    while ((line = m_SIS.readLine()) != null) {
      if (line.length() != 0) {
        int colonPos = line.indexOf(":");
        if (colonPos < 0) {
          throw new Exception("Invalid header [" + line + "]");
        }

        headerName = line.substring(0, colonPos).trim();
        if (colonPos + 1 < line.length())
          headerValue = line.substring(colonPos + 1).trim();
        else
          headerValue = "";

        m_Header.addHeaderField(headerName, headerValue);

        // Store the content length
        if ("CONTENT-LENGTH".equals(headerName.toUpperCase())) {
          m_ContentLength = Integer.parseInt(headerValue);
        }
      }else { // end of header, the next line will be either a empty line or the posted data.

        if (REQ_POST == getMethod()) {
          parsePost();
        }

        break; // end of header
      }
    }
  }

  protected void parseCookies() {
    m_Cookies = new HashMap<String, Cookie>();

    HttpHeader.Field[] cookieFields = m_Header.getHeaderFields("cookie");

    for (int i=0; i<cookieFields.length; i++) {
      try {
        Cookie.parseCookies(m_Cookies, cookieFields[i].getValue());
      }catch (Exception ex) {}
    }
  }

  public final boolean isPost() {
    return REQ_POST == getMethod();
  }

  /**
   * Returns true for GET requests whose request URI does not start with "/".
   */
  public final boolean isCacheRequest() {
    return (getMethod() == REQ_GET && !getRequestURI().startsWith("/"));
  }

  public final String getClientAddress() {
    String client = getHeader(X_FORWARDED_FOR);
    if (client == null || client.length() == 0) {
      client = m_ClientAddress;
    }
    return client;
  }

  public String getPeerAddress() {
    return m_ClientAddress;
  }

  public void reset() {
    m_ContentLength = -1;
    if(m_Cookies != null){
      m_Cookies.clear();
      m_Cookies = null;
    }
    m_GetInputStreamCalled = false;
    m_Header.clear();
    m_LogLine = null;
    m_Method = null;
    m_Parameters = null;
    m_PathInfo = null;
    m_PostedData = new byte[0];
    m_Protocol = null;
    m_QueryString = null;
    m_Reader = null;
    m_RequestURI = null;
    m_ServletPath = null;
    m_SIS = null;
    m_URL = null;
  }

}
