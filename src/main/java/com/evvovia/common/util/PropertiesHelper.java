package com.evvovia.common.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Helpers for copying, loading and reading {@link Properties}.
 */
public class PropertiesHelper {

    /**
     * Copies every property of the source, its defaults included, into the destination itself,
     * so that get() and keySet() of the destination see them.
     */
    public static void addProperties(Properties p_Dest, Properties p_Source) {
        for (String name : p_Source.stringPropertyNames()) {
            p_Dest.setProperty(name, p_Source.getProperty(name));
        }
    }

    /**
     * Loads the property file into the given properties.
     */
    public static void LoadProperties(String p_File, Properties p_Properties) throws IOException {
        InputStream in = new FileInputStream(p_File);
        try {
            p_Properties.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * @return the property as a long, or the default when it is absent
     * @throws NumberFormatException if the value is not a number
     */
    public static long getLongProp(Properties p_Properties, String p_Name, long p_Default) {
        String val = p_Properties.getProperty(p_Name);
        return (val == null) ? p_Default : Long.parseLong(val.trim());
    }
}
