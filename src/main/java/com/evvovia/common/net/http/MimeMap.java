package com.evvovia.common.net.http;

import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * Content types by file name, from the JDK's file name map.
 */
public class MimeMap {

  public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

  private static final MimeMap s_DefaultMap = new MimeMap(URLConnection.getFileNameMap());

  private final FileNameMap m_Map;

  protected MimeMap(FileNameMap p_Map) {
    m_Map = p_Map;
  }

  public static MimeMap getDefaultMap() {
    return s_DefaultMap;
  }

  /**
   * Returns the content type for the file name, application/octet-stream if it is unknown.
   */
  public String getContentTypeFor(String p_Path) {
    String type = m_Map.getContentTypeFor(p_Path);
    return (type == null) ? DEFAULT_CONTENT_TYPE : type;
  }
}
