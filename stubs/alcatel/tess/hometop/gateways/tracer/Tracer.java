/*
 * Stand-in for the Alcatel tracer, written from its callers in this project.
 * Levels: 3 error, 4 warning, 5 notice, 6 info, 7 debug. It writes to standard
 * error the levels up to the one the system property tracer.level sets (default 4).
 */
package alcatel.tess.hometop.gateways.tracer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Tracer {

    private static final String[] NAMES = { "", "", "", "ERROR", "WARN", "NOTICE", "INFO", "DEBUG" };

    private final int maxLevel = Integer.getInteger("tracer.level", 4).intValue();

    public boolean isEnabled(int level) {
        return level <= maxLevel;
    }

    public void log(int level, String msg) {
        log(level, msg, null);
    }

    public void log(int level, String msg, Throwable t) {
        if (!isEnabled(level))
            return;
        String name = (level >= 0 && level < NAMES.length) ? NAMES[level] : String.valueOf(level);
        synchronized (System.err) {
            System.err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + name + " ["
                    + Thread.currentThread().getName() + "] " + msg);
            if (t != null)
                t.printStackTrace();
        }
    }
}
