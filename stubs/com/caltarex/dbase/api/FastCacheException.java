/*
 * Stand-in for Caltarex's FastCache exception, written from its callers in
 * this project. Codes: -6 key exists, -7 key absent, -9 key locked,
 * -24 database not reachable.
 */
package com.caltarex.dbase.api;

public class FastCacheException extends Exception {

    private final int code;

    public FastCacheException(int code) {
        super("FastCache error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
