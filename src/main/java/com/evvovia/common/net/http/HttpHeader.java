package com.evvovia.common.net.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The header fields of a HTTP message, in arrival order. A name may occur more than once; names
 * are matched case-insensitively.
 */
public class HttpHeader {

  protected ArrayList<Field> m_Fields = new ArrayList<Field>();

  /**
   * A single header field.
   */
  public static class Field {
    private final String m_Name;
    private final String m_Value;

    public Field(String p_Name, String p_Value) {
      m_Name = p_Name;
      m_Value = p_Value;
    }

    public String getName() {
      return m_Name;
    }

    public String getValue() {
      return m_Value;
    }
  }

  public void addHeaderField(String p_Name, String p_Value) {
    m_Fields.add(new Field(p_Name, p_Value));
  }

  /**
   * Returns the value of the first field with the given name, or null if there is none.
   */
  public String getHeaderFieldValue(String p_Name) {
    for (Field field : m_Fields) {
      if (field.getName().equalsIgnoreCase(p_Name)) {
        return field.getValue();
      }
    }
    return null;
  }

  /**
   * Returns all fields with the given name, an empty array if there is none.
   */
  public Field[] getHeaderFields(String p_Name) {
    ArrayList<Field> fields = new ArrayList<Field>();
    for (Field field : m_Fields) {
      if (field.getName().equalsIgnoreCase(p_Name)) {
        fields.add(field);
      }
    }
    return fields.toArray(new Field[fields.size()]);
  }

  /**
   * Returns the field names, each once, as first received.
   */
  public Iterator<String> getFieldNameIterator() {
    LinkedHashSet<String> names = new LinkedHashSet<String>();
    for (Field field : m_Fields) {
      names.add(field.getName());
    }
    return names.iterator();
  }

  /**
   * Returns the fields as "Name: value" lines, each ended by p_NL.
   */
  public String toString(String p_NL) {
    StringBuffer buf = new StringBuffer();
    for (Field field : m_Fields) {
      buf.append(field.getName()).append(": ").append(field.getValue()).append(p_NL);
    }
    return buf.toString();
  }

  public void clear() {
    m_Fields.clear();
  }
}
