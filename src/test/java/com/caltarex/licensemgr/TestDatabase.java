package com.caltarex.licensemgr;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.server.FastCacheServer;
import com.caltarex.licensemgr.interfaces.LicenseMgrEvent;
import com.caltarex.licensemgr.interfaces.ThroughputListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/** Starts the database stand-in for one test class, and writes and reads what the tests need. */
public final class TestDatabase {

    public static FastCacheServer server;
    public static FastCache cache;

    public static FastCache start() throws Exception {
        // Port 0 lets the system pick a free port. The property then points every later FastCache
        // in this JVM at it.
        server = FastCacheServer.start(0);
        System.setProperty("fastcache.port", String.valueOf(server.getPort()));
        cache = new FastCache();
        return cache;
    }

    /** A licence date in the form ThroughputSupport parses, days from now. */
    public static String licenseDate(int days) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Days may be negative, for a date in the past as the older-date tests need.
        return f.format(new Date((System.currentTimeMillis() / 1000 + days * 86400L) * 1000));
    }

    /** Writes a licence record into cache 1, as the licence installer does. */
    public static void record(String key, String value) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Stored as writeUTF writes it: a two-byte length, then modified UTF-8.
        new DataOutputStream(bos).writeUTF(value);
        // ttl 0 keeps the record for good, and create lets the key be new.
        cache.update(1, key.getBytes(), bos.toByteArray(), 0, true);
    }

    /** The alarms stored in cache 14, each as "host|app|instance|message". */
    public static List<String> alarms() throws Exception {
        List<String> out = new ArrayList<>();
        // Keeps every key of cache 14 and takes them all in one listing.
        Vector v = cache.listEntries(cache.listSetup(14, null, true));
        for (Object e : v) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(cache.get(14, ((FastCache.Entry) e).getKey())));
            // The ints before and after the names are read past, as only the names and message are
            // compared.
            in.readInt();
            String host = in.readUTF(), app = in.readUTF(), instance = in.readUTF();
            in.readInt();
            out.add(host + "|" + app + "|" + instance + "|" + in.readUTF());
        }
        return out;
    }

    /** A listener that keeps its events and counts requests for the throughput monitor. */
    public static class Listener implements ThroughputListener {
        public final List<LicenseMgrEvent> events = new Vector<>();
        public volatile long counter = 0;
        public volatile int asked = 0;

        public void handleEvent(LicenseMgrEvent event) {
            events.add(event);
        }

        public long getThroughputCounter(String counterKey) {
            // The throughput tests watch this count to see that polling stops after release.
            asked++;
            // Each call reports 100 more than the last, a steady rate for the monitor.
            return counter += 100;
        }

        /** Waits until an event of the type comes for the id. */
        public boolean waitFor(int type, Integer id, long millis) throws InterruptedException {
            // Polls every 50 ms until the deadline, so false means the event never came in time.
            for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
                // A copy, since events may be added from another thread while this loop runs.
                for (LicenseMgrEvent e : new ArrayList<>(events)) {
                    if (e.getEventType() == type && id.equals(e.getEventLicenseId()))
                        return true;
                }
            }
            return false;
        }
    }
}
