package com.evvovia.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemHelper {

    /** Shorthand constant for line separator content. */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static final String DEFAULT_INDENT = "    ";

    public static final String PASSWORD_REPLACEMENT = "*****";

    /**
     * Used with matches(), so a whole key must end in one of these words, case-insensitively. For
     * example, "db.Password" matches.
     */
    private static final String PASSWORD_REGEX = ".*(?:password|passwd|pass)";

    public static String getPropOrEnv(String p_Name) {
        String val = System.getProperty(p_Name);
        // A system property wins over an environment variable of the same name.
        if (val == null)
            val = System.getenv(p_Name);
        return val;
    }

    /**
     * @return a merged set of the System properties and the environment
     *         variables, giving precedence to the System properties.
     */
    public static Properties mergePropsAndEnv() {
        Properties envProps = new Properties();
        Set<Map.Entry<String, String>> env = System.getenv().entrySet();
        for (Map.Entry<String, String> entry : env) {
            envProps.setProperty(entry.getKey(), entry.getValue());
        }
        // Environment entries become defaults. getProperty() and stringPropertyNames() see both,
        // but get() and keySet() see only system properties.
        Properties sysProps = new Properties(envProps);
        PropertiesHelper.addProperties(sysProps, System.getProperties());
        return sysProps;
    }

    /**
     * Creates a blob from the apps' arguments. Sensitive ones are hidden.
     */
    public static String argsToString(String[] p_Args) {
        // A null array gives "[]", but an empty array gives "".
        if (p_Args == null) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        // Greedy ".*" puts the cut at the last key word followed by '=', so "-Ddb.password=secret"
        // becomes "[-Ddb.password=*****]".
        Matcher m = Pattern.compile("(" + PASSWORD_REGEX + "=)(.*)", Pattern.CASE_INSENSITIVE).matcher("");
        for (String arg : p_Args) {
            // Space separation
            if (sb.length() > 0)
                sb.append(" ");
            // Open bracket before the arg
            sb.append("[");
            if (m.reset(arg).matches()) {
                // We have a match for a PW. Replace now.
                sb.append(m.replaceAll("$1" + PASSWORD_REPLACEMENT));
            } else {
                // Just add the current arg
                sb.append(arg);
            }
            // Close bracket after the arg
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Assumes a pattern of -Dname=value. If the arg matches, then set it in the
     * system properties and we do NOT return it. Otherwise, we return it but
     * nothing is done in System properties.
     */
    public static String[] filterAndSetSysProps(String... p_Args) {
        // Null in gives null out; the order of the remaining arguments is kept.
        if (p_Args == null) {
            return null;
        }
        ArrayList<String> remaining = new ArrayList<String>();
        // The reluctant name group splits at the first '=': "-Da=b=c" sets "a" to "b=c". A name
        // needs at least one character.
        Matcher m = Pattern.compile("-D(.+?)=(.*)").matcher("");
        for (String arg : p_Args) {
            if (m.reset(arg).matches()) {
                System.setProperty(m.group(1), m.group(2));
            } else {
                remaining.add(arg);
            }
        }
        return remaining.toArray(new String[remaining.size()]);
    }

    public static String propsAndEnvToString() {
        StringBuilder sb = new StringBuilder();
        sb.append("System properties\n");
        sb.append(mapToString(System.getProperties(), DEFAULT_INDENT));
        sb.append("\n");
        sb.append("Environment variables\n");
        sb.append(mapToString(System.getenv(), DEFAULT_INDENT));
        return sb.toString();
    }

    public static String mapToString(Map<?, ?> p_Map) {
        return mapToString(p_Map, DEFAULT_INDENT);
    }

    public static String mapToString(Map<?, ?> p_Map, String p_Indent) {
        String indent = (p_Indent == null ? "" : p_Indent);
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile(PASSWORD_REGEX, Pattern.CASE_INSENSITIVE).matcher("");
        // TreeMap needs mutually comparable, non-null keys. Mixed key types throw
        // ClassCastException.
        Set<Map.Entry<Object, Object>> props = sortedMap(p_Map).entrySet();
        for (Map.Entry<Object, Object> entry : props) {
            sb.append(indent).append(entry.getKey()).append("=");
            // String.valueOf lets non-string keys be matched by their text.
            if (m.reset(String.valueOf(entry.getKey())).matches()) {
                // We have a match for a PW. Replace now.
                sb.append(PASSWORD_REPLACEMENT);
            } else {
                // Just add the current value
                sb.append(entry.getValue());
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    // More for formatting purposes.
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static TreeMap<Object, Object> sortedMap(Map<?, ?> p_Map) {
        return new TreeMap(p_Map);
    }

    /**
     * Check for an explicitly configured property file. If specified, then load
     * it. A file that cannot be read is ignored.
     */
    public static void addProps(String p_PropFileProp, Properties p_Properties) {
        // The argument is the name of a system property holding the file path. If it is unset,
        // nothing is loaded.
        String propFile = System.getProperty(p_PropFileProp);
        if (propFile == null) {
            return;
        }
        try {
            PropertiesHelper.LoadProperties(propFile, p_Properties);
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Extracts out a set of properties based on a specified prefix.
     * 
     * @param p_Source         the source
     * @param p_Prefix         the prefix to extract out of the properties
     * @param p_KeepPrefix     true if the prefix should be kept in the new
     *                         properties
     * @param p_RemoveFromSource true if the prefixed properties should be removed
     *                         from the source
     * @return the subset of properties that matches the prefix. A new properties
     *         object will be created and returned.
     */
    public static Properties extractProps(Properties p_Source, String p_Prefix, boolean p_KeepPrefix,
            boolean p_RemoveFromSource) {
        Properties extracted = new Properties();
        // The name set is a snapshot that includes defaults, so removing from the source while
        // looping is allowed. Names that exist only in defaults are extracted, but remove() does
        // not affect them.
        Set<String> names = p_Source.stringPropertyNames();
        for (String name : names) {
            if (name.startsWith(p_Prefix)) {
                if (p_KeepPrefix) {
                    extracted.setProperty(name, p_Source.getProperty(name));
                } else {
                    // For example, prefix "db." turns "db.url" into "url". An empty prefix matches
                    // every name.
                    extracted.setProperty(name.substring(p_Prefix.length()), p_Source.getProperty(name));
                }
                if (p_RemoveFromSource) {
                    p_Source.remove(name);
                }
            }
        }
        return extracted;
    }

    /**
     * Renames a property. If the from property doesnt exist, or the from name is
     * the same as the to name, then no action occurs. If from exists, then to will
     * always be set to from's value, and remove will be called on from.
     * 
     * @param p_Props the properties in
     * @param p_From  the old name
     * @param p_To    the new name
     * @return true if the property has been renamed
     */
    public static boolean renameProp(Properties p_Props, String p_From, String p_To) {
        // getProperty() also reads defaults. A value found only in defaults is copied, but stays
        // visible under the old name after remove().
        String val = p_Props.getProperty(p_From);
        if (val == null)
            return false;
        // Returns false for equal names even when the property exists.
        if (p_From.equals(p_To))
            return false;
        p_Props.setProperty(p_To, val);
        p_Props.remove(p_From);
        return true;
    }

}
