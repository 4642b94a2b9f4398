/*
 * Keeps a six-field state record (creation time, active flag, counter, locked flag, last-update
 * time, modification time) and converts it to and from a tagged text form such as
 * "_A:5_B:Y_C:2_D:N_E:7_F:9". The cache methods store that text as bytes under the key dbid +
 * ".MK" in a numbered FastCache database. loadFromCache reads that entry back through parse,
 * undoing saveToCache or updateInCache. main is a command-line wrapper that parses a given string
 * and can write it back with updateInCache.
 */
package com.caltarex.licensemgr.utils;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;

public class MasterKey
{
    /**
     * Every tag starts with this separator, and parse ends each value at the next occurrence of
     * it, so a value containing "_" would be cut short.
     */
    private static final String SEPARATOR = "_";

    private static final String TAG_CREATED_TIME = SEPARATOR + "A:";

    private static final String TAG_ACTIVE = SEPARATOR + "B:";

    private static final String TAG_COUNTER = SEPARATOR + "C:";

    private static final String TAG_LOCKED = SEPARATOR + "D:";
    
    private static final String TAG_LAST_UPDATED = SEPARATOR + "E:";

    private static final String TAG_MODIFIED_TIME = SEPARATOR + "F:";

    /**
     * The constructor leaves the three timestamps at 0; only reset or the setters give them
     * values.
     */
    private long createdTime;

    private boolean active;

    private long counter;

    private boolean locked;

    private long lastUpdated;

    private long modifiedTime;

    public MasterKey()
    {
        active = false;
        counter = 0;
        locked = false;
    }

    /**
     * Stamps createdTime, lastUpdated and modifiedTime from one shared current-millis reading so
     * they are equal, and clears the three state fields.
     */
    public void reset()
    {
        long t = System.currentTimeMillis();
        createdTime = t;
        active = false;
        counter = 0;
        locked = false;
        lastUpdated = t;
        modifiedTime = t;
    }

    /**
     * Unlike reset, leaves all three timestamps unchanged.
     */
    public void clearState()
    {
        active = false;
        counter = 0;
        locked = false;
    }
    
    /**
     * Writes the serialized form with put. A null dbid returns -4 without touching the cache,
     * success returns 0, and a FastCacheException becomes its own code. Other exceptions, such as
     * one from a null cache, propagate to the caller.
     */
    public int saveToCache(String dbid, FastCache cache, int dbase) {
        if (dbid == null) {
            return -4;
        }
        try {
            cache.put(dbase, (dbid+"."+"MK").getBytes(), this.serialize().getBytes(), 0);
            return 0;
        } catch (FastCacheException e) {
            return e.getCode();
        }
    }
    
    /**
     * Returns null when dbid is null, the cache throws FastCacheException, the stored value is
     * missing or empty, or parse rejects the text. Bytes are decoded with the platform default
     * charset, the same one the write methods use to encode.
     */
    public static MasterKey loadFromCache(String dbid, FastCache cache, int dbase) {
        if (dbid == null) {
            return null;
        }
        byte[] value = null;
        try {
            value = cache.get(dbase, (dbid+"."+"MK").getBytes());
        } catch (FastCacheException e) {
            return null;
        }
        if (value == null || value.length == 0) { 
            return null; 
        }
        String strKey = new String(value);
        MasterKey key = MasterKey.parse(strKey);
        return key;
    }
    
    /**
     * Like saveToCache, but it also rejects a null cache or an empty dbid with -4. It uses update
     * instead of put, and it maps any non-cache exception to -12 instead of letting it escape.
     */
    public int updateInCache(String dbid, FastCache cache, int dbase)
    {
        if (cache == null || dbid == null || dbid.length() == 0) {
            return -4;
        }
        byte[] key = (dbid+"."+"MK").getBytes();
        if (key == null) {
            return -4;
        }
    
        try {
            cache.update(dbase, key, this.serialize().getBytes(), 0, true);
            return 0;
        } catch (FastCacheException e) {
            return e.getCode();
        } catch (Exception e) {
            return -12;
        }
    }
    
    public void setModifiedTime(long modifiedTime)
    {
        this.modifiedTime = modifiedTime;
    }
    
    public long getModifiedTime()
    {
        return this.modifiedTime;
    }

    public void setCreatedTime(long createdTime)
    {
        this.createdTime = createdTime;
    }

    public long getCreatedTime()
    {
        return this.createdTime;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setCounter(long counter)
    {
        this.counter = counter;
    }

    public long getCounter()
    {
        return counter;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLastUpdated(long lastUpdated)
    {
        this.lastUpdated = lastUpdated;
    }

    public long getLastUpdated()
    {
        return lastUpdated;
    }

    /**
     * Fields are written in the fixed order A to F, with booleans as Y or N and longs as decimal
     * text. For example, createdTime 5, active true and counter 2 give "_A:5_B:Y_C:2...".
     */
    public String serialize()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(TAG_CREATED_TIME).append(Long.toString(createdTime)).append(
                TAG_ACTIVE).append(active ? "Y" : "N").append(TAG_COUNTER)
                .append(Long.toString(counter)).append(TAG_LOCKED).append(
                        locked ? "Y" : "N").append(TAG_LAST_UPDATED).append(
                        Long.toString(lastUpdated)).append(TAG_MODIFIED_TIME).append(
                        Long.toString(modifiedTime));
        return sb.toString();
    }

    /**
     * Returns null for null input, a missing tag, or a numeric field that Long.parseLong rejects.
     * Tags are located with indexOf, so their order in the string does not matter, and the first
     * occurrence wins if a tag repeats.
     */
    public static MasterKey parse(String key)
    {
        if (key == null)
            return null;

        // Check A
        int idx = key.indexOf(TAG_CREATED_TIME);
        if (idx < 0)
            return null;
        long createdTime = 0;
        // Searching from idx + 1 skips the tag's own leading separator, so idx2 is the start of
        // the next tag, or -1 when this is the last field. With "_A:5_B:Y", idx 0 gives idx2 4 and
        // the value "5".
        int idx2 = key.indexOf(SEPARATOR, idx + 1);
        try
        {
            if (idx2 < 0)
            {
                createdTime = Long.parseLong(key.substring(idx
                        + TAG_CREATED_TIME.length()));
            } else
            {
                // An empty value, as in "_A:_B:Y", makes parseLong throw, so the whole parse
                // returns null.
                createdTime = Long.parseLong(key.substring(idx
                        + TAG_CREATED_TIME.length(), idx2));
            }
        } catch (Exception e)
        {
            return null;
        }

        // Check B
        idx = key.indexOf(TAG_ACTIVE);
        if (idx < 0)
            return null;
        // Any value other than a case-insensitive "Y", including an empty one, yields false rather
        // than a parse failure.
        boolean active = false;
        idx2 = key.indexOf(SEPARATOR, idx + 1);
        try
        {
            if (idx2 < 0)
            {
                active = "Y".equalsIgnoreCase(key.substring(idx
                        + TAG_ACTIVE.length()));
            } else
            {
                active = "Y".equalsIgnoreCase(key.substring(idx
                        + TAG_ACTIVE.length(), idx2));
            }
        } catch (Exception e)
        {
            return null;
        }

        // Check C
        idx = key.indexOf(TAG_COUNTER);
        if (idx < 0)
            return null;
        long counter = 0;
        idx2 = key.indexOf(SEPARATOR, idx + 1);
        try
        {
            if (idx2 < 0)
            {
                counter = Long.parseLong(key.substring(idx
                        + TAG_COUNTER.length()));
            } else
            {
                counter = Long.parseLong(key.substring(idx
                        + TAG_COUNTER.length(), idx2));
            }
        } catch (Exception e)
        {
            return null;
        }

        // Check D
        idx = key.indexOf(TAG_LOCKED);
        if (idx < 0)
            return null;
        boolean locked = false;
        idx2 = key.indexOf(SEPARATOR, idx + 1);
        try
        {
            if (idx2 < 0)
            {
                locked = "Y".equalsIgnoreCase(key.substring(idx
                        + TAG_LOCKED.length()));
            } else
            {
                locked = "Y".equalsIgnoreCase(key.substring(idx
                        + TAG_LOCKED.length(), idx2));
            }
        } catch (Exception e)
        {
            return null;
        }
        
        // Check E
        idx = key.indexOf(TAG_LAST_UPDATED);
        if (idx < 0)
            return null;
        long lastUpdated = 0;
        idx2 = key.indexOf(SEPARATOR, idx + 1);
        try
        {
            if (idx2 < 0)
            {
                lastUpdated = Long.parseLong(key.substring(idx
                        + TAG_LAST_UPDATED.length()));
            } else
            {
                lastUpdated = Long.parseLong(key.substring(idx
                        + TAG_LAST_UPDATED.length(), idx2));
            }
        } catch (Exception e)
        {
            return null;
        }
        
        // Check F
        idx = key.indexOf(TAG_MODIFIED_TIME);
        if (idx < 0)
            return null;
        long modifiedTime = 0;
        idx2 = key.indexOf(SEPARATOR, idx + 1);
        try
        {
            if (idx2 < 0)
            {
                modifiedTime = Long.parseLong(key.substring(idx
                        + TAG_MODIFIED_TIME.length()));
            } else
            {
                modifiedTime = Long.parseLong(key.substring(idx
                        + TAG_MODIFIED_TIME.length(), idx2));
            }
        } catch (Exception e)
        {
            return null;
        }

        // Every constructor default is overwritten, so the result reflects only the parsed text.
        MasterKey mk = new MasterKey();
        mk.setCreatedTime(createdTime);
        mk.setActive(active);
        mk.setCounter(counter);
        mk.setLocked(locked);
        mk.setLastUpdated(lastUpdated);
        mk.setModifiedTime(modifiedTime);
        return mk;
    }
    
    private static String usage() {
        StringBuffer buff = new StringBuffer();
        buff.append("Usage: java MasterKey <PARAMS>");
        buff.append("\n<PARAMS> can be: ");
        buff.append("\nparse <masterKeyAsString> to parse the given key");
        buff.append("\nupdate <masterKeyAsString> <componentKey> <dbid>");
        return buff.toString();
    }
    
    /**
     * Two arguments run parse and print the reserialized key. Four arguments parse args[1], then
     * call updateInCache with args[2] as the dbid and args[3] as the database number; a
     * non-numeric args[3] throws out of main. Any other count, or an unexpected first word, prints
     * usage to stderr.
     */
    public static void main(String[] args) throws Exception {
        //args can be:
        //parse masterKey
        if(args.length == 2) {
            if(!"parse".equalsIgnoreCase(args[0])) {
                System.err.println(usage());
                return;
            }
            MasterKey n = MasterKey.parse(args[1]);
            if(n == null) {
                System.err.println("Parsing failed");
            }
            else {
                System.out.println("Parsing OK: " + n.serialize());
            }
        }
        else if(args.length == 4) {
            if(!"update".equalsIgnoreCase(args[0])) {
                System.err.println(usage());
                return;
            }
            MasterKey n = MasterKey.parse(args[1]);
            if(n == null) {
                System.err.println("Parsing failed");
                return;
            }
            else {
                System.out.println("Parsing OK: " + n.serialize());
            }
            //attempting to update in FastCache
            FastCache cache = new FastCache();
            // Status 0 means success; any other value is the code from updateInCache, printed as
            // is.
            int status = n.updateInCache(args[2], cache, Integer.parseInt(args[3]));
            if(status == 0) { System.out.println("Key: " + args[2] + " successfully updated in DB"); }
            else { System.out.println("Update failed: " + status); }
        }
        else {
            System.err.println(usage());
            return;
        }
    }

}
