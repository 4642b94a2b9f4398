/*
 * Logging contract with four ascending severity levels, plain and tagged variants for messages or
 * exceptions, and a per-level enabled check.
 */
package com.caltarex.licensemgr.kernel;

public interface Logger {

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_INFO = 3;

    public void log(int level, String message);

    public void log(int level, Exception ex);

    /**
     * Same as log, but the entry carries the given imsi string as its tag.
     */
    public void logTagged(String imsi, int level, String message);

    public void logTagged(String imsi, int level, Exception ex);

    public boolean isEnabled(int level);
}
