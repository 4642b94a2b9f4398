/*
 * Stand-in for Caltarex's public property interface, written from its callers
 * in this project.
 */
package com.caltarex.mgmt.bos;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;

public interface PropValueIF {

    public Object getValue();

    public void setValue(Object value);

    /** Writes the value back under its key in cache type 4. */
    public void store(FastCache cache) throws FastCacheException;
}
