package com.evvovia.common.net.http;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * A cookie sent by a client.
 */
public class Cookie {

  private final String m_Name;
  private final String m_Value;

  public Cookie(String p_Name, String p_Value) {
    m_Name = p_Name;
    m_Value = p_Value;
  }

  public String getName() {
    return m_Name;
  }

  public String getValue() {
    return m_Value;
  }

  /**
   * Puts each "name=value" pair of a Cookie header value (e.g. "a=1; b=2") into the map under
   * its name. Pairs without '=' are skipped.
   */
  public static void parseCookies(HashMap<String, Cookie> p_Cookies, String p_HeaderValue) {
    StringTokenizer tok = new StringTokenizer(p_HeaderValue, ";");
    while (tok.hasMoreTokens()) {
      String pair = tok.nextToken();
      int eqPos = pair.indexOf('=');
      if (eqPos > 0) {
        String name = pair.substring(0, eqPos).trim();
        p_Cookies.put(name, new Cookie(name, pair.substring(eqPos + 1).trim()));
      }
    }
  }
}
