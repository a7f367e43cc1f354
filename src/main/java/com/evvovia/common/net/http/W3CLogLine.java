package com.evvovia.common.net.http;

/**
 * The access log line of a request. {@link Null} stands for a request that is not logged.
 */
public class W3CLogLine {

  public static class Null extends W3CLogLine {
  }
}
