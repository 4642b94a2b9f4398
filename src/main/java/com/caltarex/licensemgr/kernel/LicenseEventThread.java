/*
 * Keeps the license keys read from a FastCache store and turns cache events into listener
 * callbacks. The constructor first loads every readable entry into allKeys and then validates each
 * one into activeKeys. Validating a .Date key writes an expiring entry and a "D."-prefixed marker
 * back to the persistent store through checkLicense and refreshDateLicense. run loops forever,
 * blocking on cache events and notifying the LicenseWatcher objects that addWatcher registered for
 * the event's key. When the cache connection fails, every watcher receives a cancel event and
 * listening is set up again after one second.
 */
package com.caltarex.licensemgr.kernel;

import alcatel.tess.hometop.gateways.tracer.Tracer;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.licensemgr.interfaces.LicenseMgrEvent;
import com.caltarex.licensemgr.interfaces.LicenseMgrListener;
import com.caltarex.licensemgr.utils.ThroughputSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class LicenseEventThread implements Runnable {

    public static final int TYPE_INT = 0;
    public static final int TYPE_CHAR = 1;
    public static final int TYPE_BYTE = 2;

    /**
     * Maps a license key to a Hashtable of internal session id to LicenseWatcher, so one key can
     * notify many sessions.
     */
    private final Hashtable watchersByKey = new Hashtable();
    // Cache object;
    private FastCache cache = null;
    private boolean cacheEnabled = false;

    // Table of all active keys.
    private Hashtable activeKeys = new Hashtable();

    /**
     * Every entry whose value could be read at construction, valid or not; activeKeys holds the
     * subset that passed isValidLicense.
     */
    private Hashtable allKeys = new Hashtable();

    private Integer appId = null;

    /**
     * Becomes "EventThread_" plus the application id, for example "EventThread_5" for appId 5.
     */
    private String threadName = "EventThread";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSSS");

    // Needed for all licensing messages
    private Tracer tracer = null;

    private static final int SECONDS_PER_DAY = 86400;
    /**
     * A month is counted as 31 days, so one month is 2,678,400 seconds.
     */
    private static final int SECONDS_PER_MONTH = 31 * SECONDS_PER_DAY;

    // Reference on the License Manager
    private LicenseMgrImpl licenseMgr = null;

    /**
     * The order of this array fixes the order of the names returned by getFeatureKeys.
     */
    private static final String[] SUFFIXES = { ".Date", ".Free", ".Token", ".Session", ".Remote", ".Ip", ".Volatile", ".ProxyletDefinition",
            ".Throughput" };

    /*
     * Loads all cached license keys when the cache is enabled. If the database cannot be reached, the
     * cache is left unset.
     */
    LicenseEventThread(Integer appId, Tracer initTracer, boolean pEnabled) {

        threadName += "_" + appId;
        tracer = initTracer;
        if (tracer.isEnabled(7))
            tracer.log(7, "new Thread event appId[" + appId + "] cache [" + pEnabled + "]");
        // When the cache is disabled, the FastCache is still created below before returning, so
        // run can listen even though no keys are loaded.
        cacheEnabled = pEnabled;

        this.appId = appId;

        byte[] key;
        int session;
        Vector vList;
        String sKey;
        String sValue;

        try {

            // Always try to reach database
            cache = new FastCache();

            // As cache is not enabled, there is no need to go any further.
            if (!cacheEnabled)
                return;

            // A session of 0 means no listing is available, and both key tables stay empty.
            session = cache.listSetup(1, null, true);

            if (session == 0)
                return;

            vList = cache.listEntries(session);

            // An empty or null listing leaves both tables untouched.
            if ((vList != null) && (vList.size() != 0)) {

                activeKeys.clear();
                allKeys.clear();

                for (int i = 0; i < vList.size(); i++) {

                    // Set Cache entry according to format

                    key = ((FastCache.Entry) vList.elementAt(i)).getKey();
                    // Entries whose value cannot be read as a UTF string are skipped, so they are
                    // absent from both tables.
                    sValue = readStringEntry(key);

                    if (sValue == null)
                        continue;

                    sKey = new String(key);
                    CacheEntry entry = new CacheEntry(sKey, sValue);
                    allKeys.put(new String(key), entry);
                }

                // Validation runs only after allKeys is complete, because checking a .Date key
                // reads System.LicenseDate through getStoredValue.
                Enumeration enumKey = allKeys.keys();
                String licenseKey;
                CacheEntry get;

                // Check all cached keys and build active keys aside.
                while (enumKey.hasMoreElements()) {
                    licenseKey = (String) enumKey.nextElement();
                    get = (CacheEntry) allKeys.get(licenseKey);
                    sValue = get.getValue();
                    // For .Date keys this call also writes to the persistent store, so loading has
                    // side effects on the cache.
                    if (isValidLicense(licenseKey, sValue)) {

                        activeKeys.put(licenseKey, get);

                        if (tracer.isEnabled(7))
                            tracer.log(7, "Activating Key [" + licenseKey + "] with Value [" + sValue + "]");
                    }
                }
            }
        } catch (Exception ex) {

            if (tracer.isEnabled(3))
                tracer.log(3, "Unable to reach database server: " + ex.toString());
            // A null cache makes run return at once and makes the cache helpers below return null
            // or false.
            cache = null;
        }
    }

    protected final void setLicenseMgr(LicenseMgrImpl pLicenseMgr) {
        this.licenseMgr = pLicenseMgr;
    }

    /**
     * Reads from the persistent area identified by LicenseMgrImpl.PERSISTENT_ID, and returns null
     * when there is no cache.
     */
    private final byte[] getFromCache(byte[] pKey) throws FastCacheException {
        if (cache == null)
            return null;
        else
            return cache.get(LicenseMgrImpl.PERSISTENT_ID, pKey);
    }

    /*
     * Updates the persistent entry with the given time to live.
     */
    private final void updateCache(byte[] pKey, byte[] pValue, int pTimeToLive) throws FastCacheException {
        // Does nothing when there is no cache, so date bookkeeping is silently skipped.
        if (cache == null)
            return;
        else
            cache.update(LicenseMgrImpl.PERSISTENT_ID, pKey, pValue, pTimeToLive, true);
    }

    /**
     * Reports false when there is no cache, which makes checkLicense take its create-new-entry
     * path.
     */
    private final boolean checkCache(byte[] pKey) throws FastCacheException {
        if (cache == null)
            return false;
        else
            return cache.check(LicenseMgrImpl.PERSISTENT_ID, pKey);
    }

    /*
     * Evaluate new date timeToLive, update cache and return true if still valided.
     */
    private final boolean refreshDateLicense(String pKey, String pValue, int pTimeToLive) throws Exception {

        // The marker key "D." plus the date key holds, in seconds, the license date that was in
        // force when the entry's expiry was last set.
        String licenseDate = null;

        byte[] dKey = ("D." + pKey).getBytes();
        byte[] dByte = null;
        try {
            dByte = getFromCache(dKey);
        } catch (Exception ex) {
            dByte = null;
        }

        Date storedTime = null;

        // The marker is stored in seconds, so it is multiplied by 1000; for example "1000" becomes
        // a Date 1,000,000 ms after the epoch. A value that does not parse is treated as no
        // marker.
        if (dByte != null) {
            licenseDate = new String(dByte);
            try {
                storedTime = new Date(Long.parseLong(licenseDate) * 1000);
            } catch (Exception ex) {
                storedTime = null;
            }
        }

        // Without a parseable System.LicenseDate in allKeys the check fails and nothing is
        // written.
        licenseDate = getStoredValue("System.LicenseDate");

        Date currentLicDate = ThroughputSupport.parseDate(licenseDate);

        if (currentLicDate == null) {

            if (tracer.isEnabled(5))
                tracer.log(5, "Cannot retrieve all license data. Check failed");
            return false;
        }

        // The expiry is reset only when no marker exists or the marker is older than the current
        // license date. With marker 1000 s and a license date of 2000 s the entry is refreshed,
        // while with equal values the earlier expiry is kept.
        if ((storedTime == null) || (storedTime.before(currentLicDate))) {

            // The value is an absolute time: current epoch seconds plus the duration, for example
            // 1,000,000 + 259,200 = 1,259,200.
            int value = (int) (System.currentTimeMillis() / 1000) + pTimeToLive;

            if (tracer.isEnabled(5))
                tracer.log(5, "Updating date License for [" + pKey + "] to [" + pValue + "]");
            if (tracer.isEnabled(7))
                tracer.log(7, "Updating [" + pKey + "] to" + (" newTimeToLive [" + value + "]"));
            updateCache(pKey.getBytes(), pValue.getBytes(), value);
            // The marker is written with 0 in place of an expiry, unlike the key itself.
            updateCache(dKey, String.valueOf(currentLicDate.getTime() / 1000).getBytes(), 0);
        }

        return true;
    }

    /*
     * Check if date key exists and return true if still valided.
     */
    private final boolean checkLicense(String pKey, String pValue) throws Exception {

        // A value of "0" disables the date key before any cache access.
        if (pValue.equalsIgnoreCase("0"))
            return false;

        // A missing cache is replaced here so that the store can be updated.
        if (cache == null)
            cache = new FastCache();

        // Prepare for cache check
        byte[] bKey = pKey.getBytes();

        // Check date validity format
        int timeToLive = parseDuration(pValue);
        // A negative result means parseDuration rejected the format. The log trims the key at
        // ".Date", which this method only receives on .Date keys.
        if (timeToLive < 0) {
            if (tracer.isEnabled(3))
                tracer.log(3, "Invalid License date for key " + "[" + pKey.substring(0, pKey.indexOf(".Date"))
                        + "]. Please contact your support representative");
            return false;
        }

        // Verify if date key is in cache.
        if (checkCache(pKey.getBytes())) {

            // Date key found, check for refreshing
            refreshDateLicense(pKey, pValue, timeToLive);
            // The key already exists, so its expiry may be reset, and the key counts as valid
            // whatever the refresh returns.
            return true;
        }

        // Date key not found, check for Date update
        byte[] dKey = ("D." + pKey).getBytes();
        // The key is gone but its marker remains, so validity now depends on whether
        // refreshDateLicense can rebuild it.
        if (checkCache(dKey)) {

            // loginstore modified, check for updating
            return refreshDateLicense(pKey, pValue, timeToLive);
        }

        // No key found, create new entry

        int value = (int) (System.currentTimeMillis() / 1000) + timeToLive;
        // First sighting of this key: it is stored with an expiry of now plus the duration.
        updateCache(bKey, pValue.getBytes(), value);
        String licenseDate = getStoredValue("System.LicenseDate");
        Date currentDate = ThroughputSupport.parseDate(licenseDate);

        if (currentDate == null) {
            if (tracer.isEnabled(5))
                tracer.log(5, "Cannot retrieve all license data. Check failed");
            // With no known license date the marker records 0, so any later parseable license date
            // is newer and triggers a refresh.
            currentDate = new Date(0);
        }

        updateCache(dKey, String.valueOf(currentDate.getTime() / 1000).getBytes(), 0);

        return true;
    }

    /*
     * Return true only if key is supported and has a non zero value.
     */
    private final boolean isValidLicense(String pKey, String pValue) {

        // Suffix rules: the token-like keys are invalid when the value is "0", .Free and
        // .Throughput are invalid when the value is "false" in any case, and otherwise all of
        // these are valid. For example "A.Token"="5" is valid and "A.Free"="FALSE" is not.
        try {
            // Check if date exists and validate it.
            if (pKey == null)
                return false;
            else if (pKey.endsWith(".Date"))
                return checkLicense(pKey, pValue);
            else if ((pKey.endsWith(".Token") || pKey.endsWith(".Session") || pKey.endsWith(".Remote") || pKey.endsWith(".Ip") || pKey
                    .endsWith(".Volatile"))
                    && (pValue.equalsIgnoreCase("0")))
                return false;
            else if ((pKey.endsWith(".Free") || pKey.endsWith(".Throughput")) && (pValue.equalsIgnoreCase("false")))
                return false;
            else if (pKey.endsWith(".Token") || pKey.endsWith(".Session") || pKey.endsWith(".Free") || pKey.endsWith(".Ip")
                    || pKey.endsWith(".Remote") || pKey.endsWith(".Volatile") || pKey.endsWith(".Throughput"))
                return true;
            else if (pKey.endsWith(".ProxyletDefinition")) {
                // A .ProxyletDefinition key needs a non-empty value.
                if ((pValue == null) || (pValue.equalsIgnoreCase("")))
                    return false;
                else
                    return true;
            }
            // Keys with any other suffix are never active.
            return false;
        } catch (Exception ex) {
            // pValue might be null, in that case an NPE will be thrown
            return false;
        }
    }

    /*
     * Converts a duration such as "3 days" or "2 months" into seconds. Returns 0 for a null value and
     * -1 when the format is invalid.
     */
    private final int parseDuration(String pDate) {

        // Returns 0 for null input. Callers treat 0 as a valid duration, because only negative
        // results are rejected.
        int duration = 0;

        if (pDate == null)
            return duration;

        String date = pDate.trim().toLowerCase();

        int index = 0;

        if (tracer.isEnabled(7))
            tracer.log(7, "Checking date value [" + pDate + "]");

        // "day" is searched first, so a value containing both words is read as days. The unit may
        // follow the number without a space, as in "3days".
        if (date.indexOf("day") >= 0) {
            index = date.indexOf("day");
            duration = SECONDS_PER_DAY;
        } else if (date.indexOf("month") >= 0) {
            index = date.indexOf("month");
            duration = SECONDS_PER_MONTH;
        } else {
            return -1;
        }

        int number;
        try {
            // Everything before the unit must be an integer. For "3 days" the text before "day" is
            // "3 ", which trims to 3, while "days 3" leaves "" and returns -1.
            number = Integer.parseInt(date.substring(0, index).trim());
        } catch (NumberFormatException ex) {
            return -1;
        }

        if (tracer.isEnabled(7))
            tracer.log(7, "Have convert [" + pDate + "] to [" + number * duration + "] seconds;");

        // The result is 3 × 86,400 = 259,200 for "3 days" and 2 × 2,678,400 = 5,356,800 for "2
        // months". The product wraps in int arithmetic, for example 1000 months, and a wrapped
        // negative result is rejected by checkLicense.
        return number * duration;
    }

    /*
     * Runs asynchroneously, to generate all license expiration events
     */
    public final void run() {
        // The cache is null only when the constructor could not reach the database. In that case
        // no events are ever delivered.
        if (cache == null)
            return;

        // The outer loop sets up the listener again after each FastCacheException. Only that
        // exception is caught, so any other exception ends run.
        while (true) {
            try {
                // Listen on cache events for this application
                cache.setListenCriteria(appId, 132, null);
                cache.activateListener();

                for (;;) {
                    FastCache.Entry entry = cache.getEvent();

                    // Only events with code 4 and a non-null key reach the watchers.
                    if (entry.getEvent() != 4)
                        continue;

                    if (entry.getKey() == null)
                        continue;

                    String key = new String(entry.getKey());

                    if (tracer.isEnabled(7)) {
                        tracer.log(7, "Have received eventType [" + entry.getEvent() + "]" + " on key [" + key + "]");
                    }

                    // Dispatch cache events to any listening clients
                    Hashtable clients = (Hashtable) watchersByKey.get(key);
                    // Watchers stay registered after an expiry event and are removed only through
                    // removeWatcher.
                    if (clients != null) {
                        // Send expired event to every watcher
                        Enumeration internalSessionIds = clients.keys();
                        while (internalSessionIds.hasMoreElements()) {
                            Integer id = (Integer) internalSessionIds.nextElement();
                            LicenseWatcher watcher = (LicenseWatcher) clients.get(id);
                            if (tracer.isEnabled(3))
                                tracer.log(3, "License expired." + " Event type [" + LicenseMgrEvent.LICENSE_EXPIRED
                                        + "] on License [" + id + "]");
                            // One alarm is sent for each watcher before that watcher's listener is
                            // called, using the names the watcher was registered with.
                            sendAlarm(watcher.hostName, watcher.appName, watcher.instanceName, "License expired.");
                            watcher.listener.handleEvent(new LicenseEvent(LicenseMgrEvent.LICENSE_EXPIRED, "License expired", id));
                        }
                    }
                }
            } catch (FastCacheException ex) {
                // handleServerDown notifies every watcher with a cancel event before the
                // one-second pause and the new listener setup.
                this.tracer.log(3, "License Manager got fast cache exception (sleeping 1 seconde before reconnecting)", ex);
                try {
                    handleServerDown();
                } catch (Throwable theException) {
                    this.tracer.log(3, "Got exception while handling must disconnection", theException);
                }
                try {
                    // An interrupt only cuts the pause short; the loop still continues.
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    /**
     * Sends an alarm with the default type.
     * 
     * @param hostName the host name, the local host when null
     * @param appName the application name
     * @param instanceName the instance name
     * @param message the alarm message
     */
    protected final void sendAlarm(String hostName, String appName, String instanceName, String message) {
        // The default alarm type is 2, the same default that AlarmMessage sets.
        sendAlarm(hostName, appName, instanceName, message, 2);
    }

    /**
     * Sends an alarm of the given type. Failures are ignored.
     * 
     * @param hostName the host name, the local host when null
     * @param appName the application name
     * @param instanceName the instance name
     * @param message the alarm message
     * @param type the alarm type
     */
    protected final void sendAlarm(String hostName, String appName, String instanceName, String message, int type) {
        if (tracer.isEnabled(3))
            tracer.log(3, "Sending alarm " + " hostName [" + hostName + "] " + "appName [" + appName + "] "
                    + "instanceName [" + instanceName + "] " + "message [" + message + "]");

        // Any failure, including an unresolvable local host, is swallowed, so callers never learn
        // whether the alarm was sent.
        try {
            if (cache == null)
                cache = new FastCache();

            // InetAddress.toString gives the "name/address" form, which becomes the host field of
            // the alarm.
            String host = (hostName == null) ? InetAddress.getLocalHost().toString() : hostName;

            AlarmMessage alarm = new AlarmMessage(host, appName, instanceName, message);
            alarm.setType(type);

            // Max-wait No limit
            cache.getKey(14, null, 4, alarm.toByteArray(), Integer.MAX_VALUE);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends LICENSE_CANCELED to every watcher of every key. A failure for one watcher is caught so
     * the remaining watchers are still notified.
     */
    private final void handleServerDown() {

        if (tracer.isEnabled(3)) {
            tracer.log(3, "Database License Server is down.");
        }

        // Dispatch cache events to any listening clients
        Enumeration keys = watchersByKey.keys();

        while (keys.hasMoreElements()) {
            Hashtable clients = (Hashtable) watchersByKey.get(keys.nextElement());
            // Send canceled event to every watcher
            Enumeration internalSessionIds = clients.keys();
            while (internalSessionIds.hasMoreElements()) {
                try {
                    Integer id = (Integer) internalSessionIds.nextElement();
                    LicenseWatcher watcher = (LicenseWatcher) clients.get(id);
                    watcher.listener.handleEvent(new LicenseEvent(LicenseMgrEvent.LICENSE_CANCELED, "Database License server is down", id));
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns null when the cache is disabled or no key is active. Otherwise it returns the active
     * names built from pKey and each suffix; for "Foo" with Foo.Token and Foo.Date active, the
     * result is ["Foo.Date", "Foo.Token"].
     */
    protected final Vector getFeatureKeys(String pKey) {

        if (!cacheEnabled)
            return null;

        if ((activeKeys == null) || (activeKeys.size() == 0))
            return null;

        Vector branch = new Vector();

        for (int i = 0; i < SUFFIXES.length; i++) {
            if (activeKeys.get(pKey + SUFFIXES[i]) != null) {
                branch.add(pKey + SUFFIXES[i]);
            }
        }

        return branch;
    }

    /**
     * Only keys that passed validation at construction are visible here.
     */
    protected final String getActiveValue(String pKey) {

        CacheEntry entry = (CacheEntry) activeKeys.get(pKey);
        if (entry == null)
            return null;
        else
            return entry.getValue();
    }

    /**
     * Sees every readable entry, including keys that failed validation.
     */
    protected final String getStoredValue(String pKey) {

        CacheEntry entry = (CacheEntry) allKeys.get(pKey);
        if (entry == null)
            return null;
        else
            return entry.getValue();
    }

    /**
     * Returns null when nothing was loaded, otherwise a new table of key-to-value strings that
     * callers can change without touching allKeys.
     */
    public Hashtable getAllValues() {
        if ((allKeys == null) || (allKeys.size() == 0))
            return null;

        Enumeration enumKey = null;
        String key = null;

        CacheEntry entry = null;
        String value = null;

        Hashtable proxyTable = new Hashtable(allKeys.size());

        enumKey = allKeys.keys();
        while (enumKey.hasMoreElements()) {

            key = (String) enumKey.nextElement();
            entry = (CacheEntry) allKeys.get(key);
            if (entry != null) {
                value = entry.getValue();

                if (value != null) {
                    proxyTable.put(key, value);
                }
            }
        }

        return proxyTable;
    }

    /**
     * A null key or listener is ignored. Adding a second watcher with the same session id and key
     * replaces the first one.
     */
    protected final void addWatcher(final String key, final Integer internalSessionId, LicenseMgrListener listener, String hostName,
            String appName, String instanceName) {

        if ((key == null) || (listener == null))
            return;

        Hashtable clients = (Hashtable) watchersByKey.get(key);
        if (clients == null) {
            clients = new Hashtable();
            watchersByKey.put(key, clients);
        }

        if (tracer.isEnabled(7))
            tracer.log(7, "Adding watcher for internalSessionId [" + internalSessionId + "] key=" + key);

        clients.put(internalSessionId, new LicenseWatcher(listener, key, hostName, appName, instanceName));
    }

    /**
     * Per-key tables are kept even when they become empty. Unknown keys and unknown ids are
     * ignored.
     */
    protected final void removeWatcher(final String key, final Integer internalSessionId) {

        if (tracer.isEnabled(7))
            tracer.log(7, "Removing listener key " + key + " for id " + internalSessionId);

        if ((key == null) || (internalSessionId == null))
            return;

        Hashtable clients = (Hashtable) watchersByKey.get(key);

        if (clients == null) {
            return;
        } else {
            clients.remove(internalSessionId);
        }
    }

    /**
     * Holds the listener together with the host, application and instance names used for alarms
     * when its key expires.
     */
    private class LicenseWatcher {

        protected LicenseMgrListener listener = null;
        protected String key = null;
        protected String instanceName = null;
        protected String hostName = null;
        protected String appName = null;

        LicenseWatcher(LicenseMgrListener pListener, String pName, String pHostName, String pAppName, String pInstanceName) {
            listener = pListener;
            key = pName;
            hostName = pHostName;
            appName = pAppName;
            instanceName = pInstanceName;
        }
    }

    /**
     * Returns the stored value, or null on any failure, including a missing entry, which the cache
     * reports with code -7.
     */
    private String readStringEntry(byte[] pKey) {

        try {
            byte[] b = cache.get(1, pKey);

            // Values are stored in DataOutput UTF form, a two-byte length followed by the
            // characters, so readUTF decodes a single string.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
            String value = dis.readUTF();
            dis.close();
            return value;

        } catch (FastCacheException ex) {
            if (ex.getCode() == -7) {
                this.tracer.log(3, "Requested license key " + new String(pKey) + " does not exist");
            } else {
                this.tracer.log(3, "Unable to retrieve database entry: " + ex);
            }
        } catch (Throwable e) {
            this.tracer.log(3, "Unexpected exception: " + e, e);
        }
        return null;
    }

    /**
     * Serialises an alarm for the cache's getKey call. The timestamp is taken when the message is
     * constructed.
     */
    private final class AlarmMessage {
        private String message = null;
        private Date timestamp = null;

        private String appName = null;
        private String instanceName = null;
        private String hostName = null;

        private int alarmType;

        public AlarmMessage(String hostName, String appName, String instanceName, String message) {
            timestamp = new Date();
            this.message = message;
            this.appName = appName;
            this.instanceName = instanceName;
            this.hostName = hostName;
            this.alarmType = 2;
        }

        public AlarmMessage(String hostName, String appName, String instanceName, String message, int type) {
            timestamp = new Date();
            this.message = message;
            this.appName = appName;
            this.instanceName = instanceName;
            this.hostName = hostName;
            this.alarmType = type;
        }

        public void setType(int type) {
            this.alarmType = type;
        }

        public byte[] toByteArray() {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);

                // Layout: the timestamp in epoch seconds as an int, then the host, application and
                // instance names as UTF strings, the alarm type as an int, the message as a UTF
                // string, and finally the fixed int 22. writeUTF throws on a null string, which
                // makes this method return null.
                dos.writeInt((int) (timestamp.getTime() / 1000));
                dos.writeUTF(hostName);
                dos.writeUTF(appName);
                dos.writeUTF(instanceName);
                dos.writeInt(alarmType);
                dos.writeUTF(message);
                dos.writeInt(22);
                return bos.toByteArray();

            } catch (Exception e) {
                e.printStackTrace();
                if (tracer.isEnabled(3))
                    tracer.log(3, "toByteArrayfailed." + e.toString());
            }
            return null;
        }

    }

    /**
     * Pairs a key with its decoded string value. Instances are stored in allKeys and shared by
     * reference with activeKeys.
     */
    private final class CacheEntry {
        String key = null;
        String value = null;

        private CacheEntry(String pKey, String pValue) {
            key = pKey;
            value = pValue;
        }

        private String getKey() {
            return key;
        }

        private String getValue() {
            return value;
        }
    }
}
