/*
 * Checked exception raised when no valid license exists; the given key becomes its message.
 */
package com.caltarex.licensemgr.interfaces;

public class NoValidLicenseException extends Exception {

    public NoValidLicenseException(String key) {
        super(key);
    }

}
