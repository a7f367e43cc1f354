package com.evvovia.common.util;

/**
 * Process identity is fixed once, at class load. ID is "pid/parent" under Jsvc, for example
 * "1234/1", or "1234/n/a" if only the pid property is set. Otherwise ID is the random UUID.
 */
public class JvmInfo {

    private static final String UNKNOWN = "n/a";

    /**
     * Unique process identifier, according to Jsvc javadoc. Value is "n/a" if not
     * running under Jsvc.
     */
    public static final String PID = System.getProperty("commons.daemon.process.id", UNKNOWN);

    /**
     * The parent process identifier, according to Jsvc javadoc. Value is "n/a" if
     * not running under Jsvc.
     */
    public static final String PARENT_PID = System.getProperty("commons.daemon.process.parent", UNKNOWN);

    /**
     * Default random identifier of a Java process, created as a random UUID.
     */
    public static final String UUID = java.util.UUID.randomUUID().toString();

    /**
     * Identifier of a Java process. Uses the Jsvc info if running as a daemon: if
     * PID is not #UNKNOWN, then return PID and PARENT_PID separated by a slash,
     * otherwise the UUID.
     */
    public static final String ID = UNKNOWN.equals(PID) ? UUID : PID + "/" + PARENT_PID;

}
