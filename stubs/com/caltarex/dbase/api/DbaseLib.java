/*
 * Stand-in for Caltarex's DbaseLib, written from its callers in this project:
 * a connection to the FastCache database bound to one cache type.
 */
package com.caltarex.dbase.api;

public class DbaseLib {

    private final int type;
    private FastCache cache;

    public DbaseLib(int type) {
        this.type = type;
    }

    public void connect() throws FastCacheException {
        cache = new FastCache();
    }

    public void lock(byte[] key, boolean lock) throws FastCacheException {
        cache.lock(type, key, lock);
    }

    public void disconnect() {
        cache.close();
    }
}
