package com.evvovia.common.net.http;

import java.net.URLConnection;

/**
 * Content types by file name, from the JDK's file name map.
 */
public class MimeMap {

  private static final MimeMap s_DefaultMap = new MimeMap();

  public static MimeMap getDefaultMap() {
    return s_DefaultMap;
  }

  /**
   * Returns the content type for the file name, application/octet-stream if it is unknown.
   */
  public String getContentTypeFor(String p_Path) {
    String type = URLConnection.getFileNameMap().getContentTypeFor(p_Path);
    return (type == null) ? "application/octet-stream" : type;
  }
}
