/*
 * Stand-in for Caltarex's public property, written from its callers in this
 * project: a key of cache type 4 and its value, as a String.
 */
package com.caltarex.mgmt.bos;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;

public class PropValue implements PropValueIF {

    private static final int PUBLIC_PROPERTY_CACHE = 4;

    private final byte[] key;
    private String value;

    public PropValue(byte[] key, byte[] value) {
        this.key = key;
        this.value = new String(value);
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = (value == null) ? null : value.toString();
    }

    public void store(FastCache cache) throws FastCacheException {
        cache.update(PUBLIC_PROPERTY_CACHE, key, value.getBytes(), 0, true);
    }
}
