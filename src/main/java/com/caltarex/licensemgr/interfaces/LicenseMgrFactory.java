/*
 * Hands out one shared license manager, built as the kernel implementation on the first call and
 * returned on every later call.
 */
package com.caltarex.licensemgr.interfaces;

import com.caltarex.licensemgr.kernel.LicenseMgrImpl;

public class LicenseMgrFactory {

    /**
     * A private constructor leaves only static access.
     */
    private LicenseMgrFactory() {
    }

    /**
     * Singleton license manager, created on first request.
     */
    private static LicenseMgr instance = null;

    public static LicenseMgr getLicenseManager() {
        if (instance == null) {
            instance = new LicenseMgrImpl();
        }
        return instance;
    }
}
